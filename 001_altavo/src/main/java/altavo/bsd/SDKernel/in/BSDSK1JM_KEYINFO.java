package altavo.bsd.SDKernel.in;

/**
 * Fields are package-private and filled by the BSDSK1JM_KeyNode constructor. wKeyLength is
 * compared with byte counts there.
 */
public class BSDSK1JM_KEYINFO
{
	 BSDSK1JM_KEYID kidKeyID;						// Identificador da chave
	 byte bKeyType;					// Tipo de chave
	 int wKeyLength;                // Comprimento da chave
	 boolean bIsTemporary;			// Chave temporária
	 boolean bIsValid;				// Chave válida
}
