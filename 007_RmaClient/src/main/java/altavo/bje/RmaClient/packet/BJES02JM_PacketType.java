package altavo.bje.RmaClient.packet;

/**
 * Enum com tipos de pacotes.
 * 
 * Enum com tipos de pacotes.
 * 
 * 
 * 
 */
public enum BJES02JM_PacketType {

	// Constantes
	/** Tipo de pacote S00. */
	S00("S00"),
	/** Tipo de pacote C01. */
	C01("C01"),
	/** Tipo de pacote R01. */
	R01("R01"),
	/** Tipo de pacote S02. */
	S02("S02"),
	/** Tipo de pacote S99. */
	S99("S99");

	// Atributos
	/** Atributo com tipo de pacote em String. */
	private String tipo;

	/**
	 * Construtor com tipo de pacote.
	 * 
	 * Construtor com tipo de pacote.
	 * 
	 * @param pString
	 *            Tipo de pacote.
	 */
	private BJES02JM_PacketType(final String pString) {
		// The string must be exactly three characters, because parse takes the type as the first
		// three characters of the packet.
		this.tipo = pString;
	}

	/**
	 * Getter de tipo.
	 * 
	 * Geetr de tipo.
	 * 
	 * @return Tipo.
	 */
	public String getType() {
		return this.tipo;
	}

}
