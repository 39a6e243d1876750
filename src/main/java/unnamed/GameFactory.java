/*
 * Supplies the game's assets: each call returns a new object, a bitmap font, a sound player for
 * one resource and MIME type, or a loading screen.
 */
package unnamed;

import torriVex.TorriVex;

public final class GameFactory implements AssetFactory {
	
    private GameFactory(TorriVex torriVex) {
	}

	public static final AssetFactory create(TorriVex torriVex) {
		return new GameFactory(torriVex);
	}

	public final TextRenderer createFont() {
		return new BitmapFont();
	}

	public final AudioManager createSound(final String resourcePath, final String mimeType) {
		return new SoundPlayer(resourcePath, mimeType);
	}

	public final Renderer createScreen(TorriVex torriVex) {
		return new LoadingState(torriVex);
	}
}
