package unnamed;

import torriVex.TorriVex;

public final class DefaultFactory implements ComponentFactory {
	
	
	public static final ComponentFactory create(TorriVex midlet){
		return new DefaultFactory(midlet);
	}
	
	private DefaultFactory(TorriVex midlet) {
		
	}

	public final Renderer createRenderer(TorriVex midlet) {
		return new SiegeRenderer(midlet);
	}
	public final Element createElement(String text, String label) {
		return new TextElement(text, label);
	}
	/**
	 * 
	 * @return a new instance of FontWriter
	 */
	public final TextWriter createTextWriter() {
		return new FontWriter();
	}
	
	
}
