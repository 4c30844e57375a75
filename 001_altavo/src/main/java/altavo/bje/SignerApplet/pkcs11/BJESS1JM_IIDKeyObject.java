/*
 * Key descriptor whose ID is 'k', one digit for the key number (12 gives 'C') and NUL padding.
 */
package altavo.bje.SignerApplet.pkcs11;

public class BJESS1JM_IIDKeyObject extends BJESS1JM_IIDObject
{
    public BJESS1JM_IIDKeyObject(int bKeyNum)
    {
	this.szObjectID = new char[MPF_OBJECT_ID_SIZE];

	this.szObjectID[0] = MPF_OBJECT_TYPE_KEY;
	this.szObjectID[1] = (char)(bKeyNum <= 9 ? 0x30+bKeyNum : 0x41+bKeyNum-10);
	this.szObjectID[2] = 0;
    }
    
}
