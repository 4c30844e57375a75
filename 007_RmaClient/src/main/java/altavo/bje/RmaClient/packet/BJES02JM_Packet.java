package altavo.bje.RmaClient.packet;

import altavo.bje.RmaClient.utils.BJES02JM_Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;

/**
 * Classe com implementação do protocolo.
 * 
 * Classe com implementação do protocolo.
 * 
 * 
 * 
 */
public class BJES02JM_Packet {

	// Constantes
	/** Constante com nome do campo "VMIN". */
	public static final String FIELD_VMIN = "VMIN";
	/** Constante com nome do campo "VMAX". */
	public static final String FIELD_VMAX = "VMAX";
	/** Constante com nome do campo "CSVR". */
	public static final String FIELD_CSVR = "CSVR";
	/** Constante com nome do campo "CCLI". */
	public static final String FIELD_CCLI = "CCLI";
	/** Constante com nome do campo "CHAL". */
	public static final String FIELD_CHAL = "CHAL";
	/** Constante com nome do campo "EKTR". */
	public static final String FIELD_EKTR = "EKTR";
	/** Constante com nome do campo "VERS". */
	public static final String FIELD_VERS = "VERS";
	/** Constante com nome do campo "ID00". */
	public static final String FIELD_ID00 = "ID00";
	/** Constante com nome do campo "CSR0". */
	public static final String FIELD_CSR0 = "CSR0";
	/** Constante com nome do campo "EKPA". */
	public static final String FIELD_EKPA = "EKPA";
	/** Constante com nome do campo "ECHA". */
	public static final String FIELD_ECHA = "ECHA";

	// Atributos
	/** Atributo com tipo de pacote. */
	private String tipo;
	/** Atributo com campos do pacote. */
	private Map<String, byte[]> mapaCampos = new HashMap<String, byte[]>();

	/** Construtor padrao. */
	public BJES02JM_Packet() {
		super();
	}

	/**
	 * Construtor por pacote.
	 * 
	 * Construtor por pacote.
	 * 
	 * @param pStringPacote
	 *            String com pacote.
	 * @throws IOException
	 *             Lancada em caso de falha de parsing.
	 */
	public BJES02JM_Packet(final String pStringPacote) throws IOException {
		this();
		this.parse(pStringPacote);
	}

	/**
	 * Construtor com tipo de pacote.
	 * 
	 * Construtor com tipo de pacote.
	 * 
	 * @param pPacketType
	 *            Tipo de pacote.
	 */
	public BJES02JM_Packet(final BJES02JM_PacketType pPacketType) {
		this();
		this.setPacketType(pPacketType);
	}

	/**
	 * Metodo para conferir tipo de pacote.
	 * 
	 * Metodo para conferir tipo de pacote.
	 * 
	 * @param pTypeEsperado
	 *            Tipo de pacote espeerado.
	 */
	public void assertType(final BJES02JM_PacketType pTypeEsperado) {
		// Throws NullPointerException if no type was ever set or parsed.
		if (!this.tipo.equals(pTypeEsperado.getType())) {
			throw new IllegalArgumentException("Tipo de pacote incorreto! Esperado "
					+ pTypeEsperado + " , obtido = " + this.tipo);
		}
	}

	/**
	 * Getter de tipo.
	 * 
	 * Getter de tipo.
	 * 
	 * @return Tipo.
	 */
	public String getType() {
		return this.tipo;
	}

	/**
	 * Setter de tipo de pacote.
	 * 
	 * Setter de tipo de pacote.
	 * 
	 * @param pPacketType
	 *            Tipo de pacote.
	 */
	public void setPacketType(final BJES02JM_PacketType pPacketType) {
		this.tipo = pPacketType.getType();
	}

	/**
	 * Adiciona um atributo ao mapa de campos.
	 * 
	 * Adiciona um atributo ao mapa de campos.
	 * 
	 * @param pField
	 *            Campo.
	 * @param pValue
	 *            Valor.
	 */
	public void setAttribute(final String pField, final byte[] pValue) {
		this.mapaCampos.put(pField, pValue);
	}

	/**
	 * Retorna um atributo do mapa de campos.
	 * 
	 * Retorna um atributo do mapa de campos.
	 * 
	 * @param pField
	 *            Campo.
	 * @return Valor associado.
	 */
	public byte[] getAttribute(final String pField) {
		// Absent fields fail loudly instead of returning null, so callers cannot mistake a missing
		// field for an empty one.
		if (!this.mapaCampos.containsKey(pField)) {
			throw new IllegalArgumentException("Atributo nao encontrado!");
		}
		return this.mapaCampos.get(pField);
	}

	/**
	 * Metodo de parsing.
	 * 
	 * Metodo de parsing.
	 * 
	 * @param pPacote
	 *            Pacote a ser parseado.
	 * @throws IOException
	 *             Em caso de falha.
	 */
	public void parse(final String pPacote) throws IOException {
		// The first three characters are the packet type and the rest is Base64; a string shorter
		// than three characters throws StringIndexOutOfBoundsException. Fields are reset so a
		// reparse never keeps old entries.
		this.tipo = pPacote.substring(0, 3);
		this.mapaCampos = new HashMap<>();
		// Decodifica em Base 64
		byte[] intermediario = Base64.decode(pPacote.substring(3));

		// Percorre decodificado
		for (int pos = 0; pos < intermediario.length;) {

			// Le campo
			String campo = new String(intermediario, pos, 4);

			// Le tamanho
			int high = intermediario[pos + 4] & 0xFF;
			// Each record is a 4-byte name, a 2-byte big-endian length and the value. A truncated
			// record throws ArrayIndexOutOfBoundsException rather than IOException.
			int low = intermediario[pos + 5] & 0xFF;
			// Example: high 0x01 and low 0x2C give 256 + 44 = 300 bytes of value.
			int length = (high << 8) + low;

			// Le valor
			ByteArrayOutputStream toWrite = new ByteArrayOutputStream();
			// Throws IndexOutOfBoundsException when the declared length runs past the end of the
			// decoded data.
			toWrite.write(intermediario, pos + 6, length);
			byte[] premap = toWrite.toByteArray();

			// Coloca em mapa
			this.mapaCampos.put(campo, premap);

			// Atualiza posicao
			pos += 6 + length;
		}
	}

	/**
	 * Constroi o pacote.
	 * 
	 * Constroi o pacote.
	 * 
	 * @return Pacote em forma de string.
	 * @throws IOException
	 *             Em caso de falha.
	 */
	public String build() throws IOException {
		// Field order follows HashMap iteration, so it is not guaranteed; parse does not depend on
		// order.
		StringBuffer sb = new StringBuffer();
		sb.append(this.tipo);
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		for (String key : this.mapaCampos.keySet()) {
			// Names must be exactly 4 bytes in the default charset or parse will misalign every
			// following record.
			byteArray.write(key.getBytes());
			// Values longer than 65535 bytes make this throw ArrayIndexOutOfBoundsException,
			// matching the 2-byte length in parse.
			byteArray.write(BJES02JM_Utils.convertIntToByteArray(this.mapaCampos
					.get(key).length));
			byteArray.write(this.mapaCampos.get(key));
		}
		sb.append(new String(Base64.encode(byteArray.toByteArray())));
		return sb.toString();
	}
}
