/*
 * Holds a key identifier made of an AID array, a product array, an IIN array and three single
 * bytes for group, version and index. toByteArray writes them in that order, and equals compares
 * them field by field. The copy constructor clones the arrays, while the setters store the
 * caller's array references as given.
 */
package altavo.bsd.SDKernel.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BSDSK1JM_KEYID {

	// Construtor
	public BSDSK1JM_KEYID() {
		baAID = new byte[7];
		baProd = new byte[2];
		baIIN = new byte[4];
		bGroup = 0;
		bVersion = 0;
		bIndex = 0;
	}

	public BSDSK1JM_KEYID(BSDSK1JM_KEYID kidKeyID) {
		// Cloning makes sure that later writes into the source's arrays do not change this copy.
		baAID = kidKeyID.baAID.clone();
		baProd = kidKeyID.baProd.clone();
		baIIN = kidKeyID.baIIN.clone();
		bGroup = kidKeyID.bGroup;
		bVersion = kidKeyID.bVersion;
		bIndex = kidKeyID.bIndex;
	}

	public byte[] toByteArray() {
		// With the default array sizes, the output is 7 + 2 + 4 + 3 = 16 bytes; if a setter gives
		// an array of another length, the total length and the later offsets change with it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
		try {
			baos.write(baAID);
		} catch (IOException e) {
			// Each catch writes zeros to the default width of its field, so the fields that follow
			// keep their usual offsets.
			baos.write(0);
			baos.write(0);
			baos.write(0);
			baos.write(0);
			baos.write(0);
			baos.write(0);
			baos.write(0);
		}
		try {
			baos.write(baProd);
		} catch (IOException e) {
			baos.write(0);
			baos.write(0);
		}
		try {
			baos.write(baIIN);
		} catch (IOException e) {
			baos.write(0);
			baos.write(0);
			baos.write(0);
			baos.write(0);
		}
		// write(int) keeps only the low 8 bits, so each byte field adds exactly one byte.
		baos.write(bGroup);
		baos.write(bVersion);
		baos.write(bIndex);
		return baos.toByteArray();
	}

	@Override
	public boolean equals(Object o) {
		try {
			// A non-KEYID argument fails the cast and a null argument fails on field access; both
			// exceptions are caught and give false.
			BSDSK1JM_KEYID k = (BSDSK1JM_KEYID)o;
			if(!Arrays.equals(baAID, k.baAID)) {
				return false;
			}
			if(!Arrays.equals(baProd, k.baProd)) {
				return false;
			}
			if(!Arrays.equals(baIIN, k.baIIN)) {
				return false;
			}
			if(bGroup != k.bGroup) {
				return false;
			}
			if(bVersion != k.bVersion) {
				return false;
			}
			if(bIndex != k.bIndex) {
				return false;
			}
			return true;
		} catch(Exception e) {
			return false;
		}		
	}
	
	// Membros publicos
	public void setAID(byte[] baAID) { // Application Identifier
		// Only the reference is stored, so later changes to the caller's array show up in this key
		// ID.
		this.baAID = baAID;
	}
	public void setProd(byte[] baProd) { // Identificador do produto
		this.baProd = baProd;
	}
	public void setIIN(byte[] baIIN) { // Identificador de emissor
		this.baIIN = baIIN;
	}
	public void setGroup(byte bGroup) { // Identificador de Grupo
		this.bGroup = bGroup;
	}
	public void setVersion(byte bVersion) { // Identificador de versao
		this.bVersion = bVersion;
	}
	public void setIndex(byte bIndex) { // Identificador de chave
		this.bIndex = bIndex;
	}

	// Construirmos um keyID que identifique a combinacao AID/PROD/IIN,
	// depois temos GROUP/VERSION/KEYINDEX de modo a termos 256 * 256 * 256 chaves
	// VERSION: Versao da chave
	// Index: Indice da chave
	private byte[] baAID;
	private byte[] baProd;
	private byte[] baIIN;
	private byte bGroup, bVersion, bIndex;
}
