package altavo.bsd.SDKernel.in;

public class BSDSK1JM_SVCKeySetKeyVault extends BSDSK1JM_SVCKeySet{
	
	public BSDSK1JM_SVCKeySetKeyVault(String pszServiceName){
		super(pszServiceName);
	}

	/**
	 * Flag bit 0x4000 asks for replacement; without it an existing non-temporary key with the same
	 * ID is rejected with INVALID_PARAM.
	 */
	@Override
	public BSDSK1JM_KeyNode CreateKey (BSDSK1JM_KEYID pKeyID, byte bKeyType, int wKeyLength, int dwKeyFlags) throws BSDSK1JM_ESDException
	{
	    // if the caller doesn't request a replacement, make sure the key doesn't
	    // already exist
	    if (((dwKeyFlags & 0x4000) == 0) && (LookupKeyNode (pKeyID) != null))
	        throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_PARAM, "key already exists");

	    // a replacement takes the place of the key it replaces
	    sdoaKeyNodes.remove(LookupKeyNode (pKeyID));

	    // manufacture a key
	    BSDSK1JM_KeyVaultKeyNode pknNewKey = new BSDSK1JM_KeyVaultKeyNode(this, pKeyID, bKeyType, wKeyLength, dwKeyFlags);

	    // The new node goes to the end of the list.
	    AddKeyNode(pknNewKey);

	    return pknNewKey;
	}
}
