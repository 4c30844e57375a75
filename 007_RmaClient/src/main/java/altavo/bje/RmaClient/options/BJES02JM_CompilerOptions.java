package altavo.bje.RmaClient.options;

/**
 * Classe com opcoes de compilacao.
 * 
 * Classe com opcoes de compilacao.
 * 
 * 
 * 
 */
public class BJES02JM_CompilerOptions {

	// Constantes
	/** Indicativo de modo de depuracao. */
	public static final boolean DEBUG =
	
				false;
	
	/** Construtor protegido. */
	protected BJES02JM_CompilerOptions() {
		// Only constant holder; the protected constructor keeps it from being built directly,
		// though subclasses still can.
		super();
	}
}
