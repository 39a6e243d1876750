package unnamed;

/**
 * A sound the canvas plays, made by the factory's createSound.
 */
public interface AudioManager {

    public void play(int times);
}
