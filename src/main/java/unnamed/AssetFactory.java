/*
 * Declares the factory methods that build the font renderer, screen renderer and sound players.
 */
package unnamed;

import torriVex.TorriVex;

public interface AssetFactory {

    // Some factory methods
    public TextRenderer createFont();

    public Renderer createScreen(TorriVex instance);

    public AudioManager createSound(String resourcePath, String mimeType);
}
