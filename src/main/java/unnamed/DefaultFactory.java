/*
 * Creates the game's assets: create returns a new factory, and each create method builds a fresh
 * LoadingState screen, SoundPlayer or FontWriter on every call.
 */
package unnamed;

import torriVex.TorriVex;

public final class DefaultFactory implements AssetFactory {
	
	
	public static final AssetFactory create(TorriVex midlet){
		return new DefaultFactory(midlet);
	}
	
	private DefaultFactory(TorriVex midlet) {
		
	}

	public final Renderer createScreen(TorriVex midlet) {
		return new LoadingState(midlet);
	}
	public final AudioManager createSound(String resourcePath, String mimeType) {
		return new SoundPlayer(resourcePath, mimeType);
	}
	/**
	 * 
	 * @return a new instance of FontWriter
	 */
	public final TextRenderer createFont() {
		return new FontWriter();
	}
	
	
}
