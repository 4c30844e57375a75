package altavo.bsd.SDKernel.in;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

/**
 * Base key-set service that keeps its key nodes in a list in insertion order and supplies random
 * bytes.
 */
public abstract class BSDSK1JM_SVCKeySet extends BSDSK1JM_BaseService {

	protected ArrayList<BSDSK1JM_KeyNode> sdoaKeyNodes;
	private Random myRandom;

	public BSDSK1JM_SVCKeySet(String pszServiceName) {
		super(pszServiceName);
		
		this.sdoaKeyNodes = new ArrayList<BSDSK1JM_KeyNode>();
		myRandom = new SecureRandom();
	}

    /**
     * Returns size random bytes; zero gives an empty array and a negative size throws
     * NegativeArraySizeException.
     */
    public byte[] GenRandom(int size)
    {
    	byte[] bytes = new byte[size];

    	myRandom.nextBytes(bytes);

    	return bytes;
    }

	/**
	 * LookupKeyNode
	 * Given a keyID, locate the corresponding KeyNode
	 * necessary for operations involving keys
	 */
	public BSDSK1JM_KeyNode LookupKeyNode (BSDSK1JM_KEYID pKeyID)
	{
	    // Linear search that returns the first match; null entries and temporary keys are skipped,
	    // so a temporary key is never found by ID.
	    for (int iLookup =0; iLookup < (this.sdoaKeyNodes.size()); iLookup++)
	    {
	        BSDSK1JM_KeyNode  pknLookup = this.sdoaKeyNodes.get(iLookup);
	        if ((pknLookup != null) && pknLookup.GetKeyInfo().kidKeyID.equals(  pKeyID)
	            && (!pknLookup.GetKeyInfo().bIsTemporary))
	        {
	            return pknLookup;
	        }
	    }

	    return null;
	}

	/**
	 * AddKeyNode
	 * Given a newly created KeyNode, add it to our list of KeyNodes. Our
	 * KeyNode collection grows by one.
	 */
	BSDSK1JM_KeyNode AddKeyNode (BSDSK1JM_KeyNode pknKey)
	{
		// No duplicate check is made here; CreateKey does that before adding.
		this.sdoaKeyNodes.add(pknKey);

	    return pknKey;
	}

	public abstract BSDSK1JM_KeyNode CreateKey (BSDSK1JM_KEYID pKeyID, byte bKeyType, int wKeyLength, int dwKeyFlags) throws BSDSK1JM_ESDException;
	
	/**
	 * Drops every key node, temporary ones included.
	 */
	public void SDCloseService(){

	    // just clear our associated KeyNodes.
	    this.sdoaKeyNodes.clear();
	}
}
