package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * This class performs the dirty work by being a wrapper around the player API.
 */
public final class SoundPlayer
        implements AudioManager 
{

    public Player player = null;

    // Constructor
    public SoundPlayer(String resource, String type) {
        InputStream inputStream = null;
        if (resource != null) {
            // assigning the file itself to the InputStream 
            inputStream = this.getClass().getResourceAsStream(resource);
            try {
                // creating the player
                player = Manager.createPlayer(inputStream, type);
                // pre-fetching the resource
                player.prefetch();
            }
            // catch any exception occurred
            catch (MediaException me) {
                System.out.println("Media Exception ! ");
            }
            catch (IOException e) {
                System.out.println("IO Exception ! ");
            }
            // a phone or PC without a sound output has no line to play on
            catch (IllegalArgumentException e) {
                System.out.println("No sound output ! ");
            }
        } else {
            player = null;
        }
    }

    /*******************************************
     *
     * METHODS
     *
     ******************************************/
    // Starting sound
    public final void play(int times) {
        // if player is not already playing
        if (player != null && player.getState() != Player.STARTED) {
            // set loop count for the player
            player.setLoopCount(times);
            try {
                // starting the player
                player.start();
            }
            catch (MediaException me) {
                System.out.println("Media Exception ! ");
            }
        }
    }
}
