/*
 * Holds what is known about one applet: its metadata buffer and size, key info bytes, the list of
 * object descriptors, and memory size, private key count and modulus length. Objects registered
 * through addObject get a back-reference to this instance. That reference is how an object fetches
 * its content later: its lazy read goes through TokenCmdReadBinary and on to the applet handler.
 */
package altavo.bje.SignerApplet.pkcs11;

import java.util.ArrayList;

public class BJESS1JM_IIDAppletInfo
{
    public byte[] metadataBuffer;
    public int metadataSize;
    public byte[] appletKeyInfoArray;
    public ArrayList<BJESS1JM_IIDObject> objectInfoArray = new ArrayList<BJESS1JM_IIDObject>();
    public byte[] iidMetaHeader = new byte[4];

    public boolean isMetadataModified;

    private int dwMemorySize;
    private byte dwPrivateKeyCount;
    private int dwModulusLength;

    private BJESS1JM_AppletHandler appletHandler;

    public BJESS1JM_IIDAppletInfo(BJESS1JM_AppletHandler appletHandler)
    {
        this.appletHandler = appletHandler;
    }
	
    /**
     * Inserts at index 0, so the most recently added object comes first in objectInfoArray. With
     * null objectData the object stays uncached and is read from the card on its first
     * getObjectData call. Either way isMetadataModified is set.
     */
    public void addObject(byte bReference, byte[] objectData, BJESS1JM_IIDObject objectInfo)
    {
	if (objectInfo == null)
	    throw new NullPointerException("ppObjectInfo");

	objectInfo.pAppletInfo = this;
	objectInfo.setReference(bReference);

	if (objectData != null)
	    objectInfo.setObjectData(objectData);

	isMetadataModified = true;
	objectInfoArray.add(0, objectInfo);
    }

    byte[] TokenCmdReadBinary(int dwCardOffset, int dwDataLength) throws Exception
    {
    	return this.appletHandler.IIDTokenCmdReadBinary(dwCardOffset, dwDataLength);
    }

    public void setMemorySize(int memSize)
    {
	this.dwMemorySize = memSize;
    }
    
    public int getMemorySize()
    {
	return this.dwMemorySize;
    }
    
    public void setPrivateKeyCount(byte privateKeyCount)
    {
	this.dwPrivateKeyCount = privateKeyCount;
    }
    
    public int getPrivateKeyCount()
    {
	return dwPrivateKeyCount;
    }
    
    public void setModulusLength(int modulusLength)
    {
	this.dwModulusLength = modulusLength;
    }
    
    public int getModulusLength()
    {
	return dwModulusLength;
    }
}
