/*
 * Keeps a list of TLV copies parsed from concatenated encodings, each carrying a context number in
 * its user data. Adding a tag first nulls every earlier entry with that tag in any context, so
 * each tag appears at most once, but deleted slots stay in the list and GetCount includes them.
 * With flattening, a constructed object is stored and then its children are added after it
 * recursively. LocateTag scans in list order and returns an empty TLV when nothing matches.
 */
package altavo.bsd.EMVPINPad.sdkernel;

import java.util.ArrayList;

public class BSDSR8JM_TLVStore {
	
	public static final long SDTLV_CONTEXT_NONE = 0;
	/**
	 * A wildcard for lookups and deletions that matches every stored context.
	 */
	public static final long SDTLV_CONTEXT_ANY = 0xFFFFFFFFL;

	
	/**
	 * Entries are TLV objects, or null for deleted slots.
	 */
	private ArrayList oaObjects = new ArrayList();
	
	private void AddBuffer(byte[] baBuffer, boolean boolFlatten, long dwContext ) throws BSDSR8JM_ESDException {
		int iOffset = 0;
		int iNewOffset;
		BSDSR8JM_TLV tlvTemp = new BSDSR8JM_TLV();

		while (iOffset < baBuffer.length)
		{
			// Skip leading zero bytes
			while ((iOffset < baBuffer.length) && ((baBuffer[iOffset] == 0)) )
				iOffset++;


			// Extract's result is relative to the copied section, so adding iOffset gives an
			// absolute position; a result of 0 means only padding remains.
			iNewOffset = iOffset + tlvTemp.Extract(BSDSR8JM_ByteArray.CreateByteArray(baBuffer, iOffset, baBuffer.length - iOffset), BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);

			if (iNewOffset == iOffset)
				break;

			if ((iNewOffset < iOffset) || (tlvTemp.IsValid() == false))
				throw new BSDSR8JM_ESDException(BSDSR8JM_ErrorCodes.SDR_ERROR_INVALID_DATA);

			AddTLV(tlvTemp, dwContext);
			// Children are added after their parent and replace any earlier entries with the same
			// tag.
			if ((boolFlatten) && (tlvTemp.IsConstructed()))
				AddBuffer(tlvTemp.GetValue(), boolFlatten, dwContext);

			iOffset = iNewOffset;
		}
		
	}
	
	private int AddTLV(BSDSR8JM_TLV tlvTLV, long dwContext) throws BSDSR8JM_ESDException {
		// The copy is needed because the caller reuses tlvTemp on its next Extract.
		BSDSR8JM_TLV pNewTLV = new BSDSR8JM_TLV(tlvTLV);

		{
			// Delete any existing tag of this type, whatever its context
			DeleteTag(tlvTLV.GetTag(), SDTLV_CONTEXT_ANY);			
		}

		pNewTLV.SetUserData(dwContext);
		oaObjects.add(oaObjects.size(), pNewTLV);

		return oaObjects.size();
	}
	
	private boolean DeleteTag(int dwTag, long dwContext) throws BSDSR8JM_ESDException {
		
		boolean bFound = false;
		for (int iIndex = 0; iIndex < GetCount(); iIndex++)
		{
			Object object = oaObjects.get(iIndex);
			if(object != null & object instanceof BSDSR8JM_TLV){
				BSDSR8JM_TLV pTLV = (BSDSR8JM_TLV) object;
				// Tag 0 matches every tag, so it clears all entries in the given context.
				if ((dwTag == 0 || pTLV.GetTag() == dwTag) && 
						((dwContext == SDTLV_CONTEXT_ANY) || (dwContext == pTLV.GetUserData())))
				{							
					// Slots are nulled rather than removed, so indices stay stable while this loop
					// runs.
					oaObjects.set(iIndex, null);
					bFound = true;
				}					
			}
		}
		

		return bFound;
	}
	
	public int GetCount()	{
		return oaObjects.size();
	}
	
	public void AddBuffer(byte[] baBuffer, boolean boolFlatten ) throws BSDSR8JM_ESDException {
		AddBuffer(baBuffer, boolFlatten, SDTLV_CONTEXT_NONE);
	}
	
	public BSDSR8JM_TLV LocateTag(int dwTag, long dwContext) throws BSDSR8JM_ESDException
	{		
		for (int iIndex = 0; iIndex < GetCount(); iIndex++)
		{
			Object object = oaObjects.get(iIndex);
			if(object != null & object instanceof BSDSR8JM_TLV){
				BSDSR8JM_TLV pTLV = (BSDSR8JM_TLV) object;
				if ((pTLV.GetTag() == dwTag) && ((dwContext == SDTLV_CONTEXT_ANY) || (dwContext == pTLV.GetUserData())))
				{
					return pTLV;
				}	
			}
		}
		
		return new BSDSR8JM_TLV();
	}
	
	public BSDSR8JM_TLV LocateTag(int dwTag ) throws BSDSR8JM_ESDException {
		return LocateTag(dwTag, SDTLV_CONTEXT_ANY);
	}
	
}
