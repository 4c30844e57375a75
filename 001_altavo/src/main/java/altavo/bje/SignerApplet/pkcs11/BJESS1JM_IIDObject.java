/*
 * Describes one object stored by an applet: a character-array ID, a reference, a key number, a key
 * size and the object's content. Content is either supplied up front or read once from the card on
 * demand, using the offset and size set earlier and the owning applet info.
 */
package altavo.bje.SignerApplet.pkcs11;

public abstract class BJESS1JM_IIDObject
{
    public static final int MPF_OBJECT_ID_SIZE = 4;
    public static final char MPF_OBJECT_TYPE_KEY = 'k';
    public static final char MPF_OBJECT_TYPE_CERT = 'c';
    public static final char MPF_OBJECT_TYPE_CERT_VALUE = 'C';
    public static final char MPF_OBJECT_TYPE_DATA = 'o';

    protected char[] szObjectID;
    private byte bReference;
    private byte bKeyNum;
    private int wKeySizeBits;
    private boolean isDataCached;
    private byte[] objectData;
    private int offset;
    private int objectSize;

    BJESS1JM_IIDAppletInfo pAppletInfo;

    public BJESS1JM_IIDObject()
    {
    }

    public void setObjectID(char[] szObjectID)
    {
	this.szObjectID = szObjectID;
    }

    /**
     * The String keeps every char of the array, including the trailing NUL characters the
     * subclasses write.
     */
    public String getObjectID()
    {
	return new String(this.szObjectID);
    }

    public void setKeySizeBits(int wKeySizeBits)
    {
	this.wKeySizeBits = wKeySizeBits;
    }

    public int getKeySizeBits()
    {
	return this.wKeySizeBits;
    }

    public void setReference(byte bReference)
    {
	this.bReference = bReference;
    }
    
    public byte getReference()
    {
	return this.bReference;
    }

    public void setKeyNum(byte bKeyNum)
    {
	this.bKeyNum = bKeyNum;
    }
    
    public byte getKeyNum()
    {
	return this.bKeyNum;
    }

    public void setObjectData(byte[] objectData)
    {
	this.objectData = objectData;
	this.isDataCached = true;
    }
    
    /**
     * Reads offset/objectSize bytes through pAppletInfo the first time only, so offset, size and
     * pAppletInfo must be set before an uncached read. After that call, and after any
     * setObjectData call, the stored array is returned, even if it is null.
     */
    public byte[] getObjectData() throws Exception
    {
	if (!isDataCached)
	    setObjectData(pAppletInfo.TokenCmdReadBinary(offset, objectSize));

	return this.objectData;
    }

    public boolean isDataCached()
    {
	return this.isDataCached;
    }
    
    public void setOffset(int objectOffset)
    {
	offset = objectOffset;
    }
    
    public void setObjectSize(int objectSize)
    {
	this.objectSize = objectSize;
    }
    
    
}
