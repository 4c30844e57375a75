/*
 * Certificate descriptor whose ID is a type character, two digit characters taken from an index,
 * and a NUL terminator.
 */
package altavo.bje.SignerApplet.pkcs11;

public class BJESS1JM_IIDCertificateObject extends BJESS1JM_IIDObject
{
    
    public BJESS1JM_IIDCertificateObject(char bObjectType, int dwIndex)
    {
	this.szObjectID = new char[MPF_OBJECT_ID_SIZE];
	
	// The low four bits give the reference and the next eight give the applet, each written as one
	// hex digit; for example 0x1B gives reference 'B' and applet '1'.
	byte bReference = (byte)((dwIndex) & 0x000F);
	byte bApplet = (byte)((dwIndex >> 4) & 0x00FF);

	this.szObjectID[0] = bObjectType;
	this.szObjectID[1] = (char)(bApplet + (bApplet <= 9 ? 0x30 : 0x37));
	this.szObjectID[2] = (char)(bReference + (bReference <= 9 ? 0x30 : 0x37));
	this.szObjectID[3] = 0;

    }

}
