/*
 * Holds one BER-TLV encoded object as a byte array and builds, parses and edits it in place. Make
 * and MakeTL write a one- or two-byte tag and a short or 0x81/0x82 long-form length ahead of the
 * value. Every reader calls the static ParseTLV, which skips 0x00/0xFF padding and reports the
 * value offset, tag and length in a small Hashtable, so each getter reparses the buffer.
 * GetNestedTLV and GetNestedCount walk a constructed object's children by calling Extract on the
 * bytes after each child. A long user-data word travels with the object and is copied by the copy
 * constructor.
 */
package altavo.bsd.EMVPINPad.sdkernel;

import java.math.BigInteger;
import java.util.Hashtable;

public class BSDSR8JM_TLV {

	public static final int SDTLV_COMPOUND_TAG = 0x1F;
	public static final int SDTLV_CONSTRUCTED_TLV = 0x20;


	/**
	 * Extra word carried beside the encoding and not part of its bytes; the store keeps its
	 * context value here.
	 */
	private long dwUserData;

	/**
	 * The whole encoding, header followed by value; after Extract with flags 7 it also keeps any
	 * padding that came before the tag.
	 */
	protected byte[] baTLVData;

	/**
	 * Keys of the Hashtable that ParseTLV returns: RETVAL is the value offset, 0 when only padding
	 * or nothing was found, and -1 on malformed input.
	 */
	public enum TLVParseReturnType{
		RETVAL,
		DW_TAG,
		I_LENGTH
	}

	public BSDSR8JM_TLV(){

	}
	
	public BSDSR8JM_TLV(byte[] baBuffer)
	{
		// Stores the caller's array itself, not a copy, so later changes to either are shared.
		SetBuffer(baBuffer);
	}
	
	public BSDSR8JM_TLV(BSDSR8JM_TLV tlvTLV)
	{
		// Clones the bytes so the new object can be edited without touching the source; the store
		// needs this because it reuses one parser object.
		baTLVData = tlvTLV.baTLVData.clone();
		dwUserData = tlvTLV.dwUserData;
	}
	
	public BSDSR8JM_TLV(int dwTag, byte[] baValue)
	{
		Make(dwTag, baValue);
	}
	
	/**
	 * The DER INTEGER (tag 02) of big-endian two's-complement bytes, in minimal form.
	 */
	public static BSDSR8JM_TLV ToSDX509Integer(byte[] baValue) {
		// BigInteger drops redundant sign bytes: 00 00 80 becomes 00 80, encoded as 02 02 00 80,
		// and FF FF 80 becomes 80.
		return new BSDSR8JM_TLV(0x02, new BigInteger(baValue).toByteArray());
	}

	public void Make(int dwTag, byte[] baValue) {
		// Tag 0 yields an empty encoding, which IsNull then reports as null.
		if (dwTag == 0)
		{
			baTLVData = new byte[0];
			return;
		}
					
		byte[] baTempBuffer = MakeTL(dwTag, baValue.length);
		
		int iOffset = baTempBuffer.length;
		baTLVData = BSDSR8JM_ByteArray.ResizeArray(baTLVData, iOffset + baValue.length);
		baTLVData = BSDSR8JM_ByteArray.SetBytes(baTLVData, 0, baTempBuffer);
		if (baValue.length > 0)
			baTLVData = BSDSR8JM_ByteArray.SetBytes(baTLVData, iOffset, baValue);		
	}
	
	// Builds the tag and length header for a value of the given length
	private static byte[] MakeTL(int dwTag, int iLen) {
		// Five bytes cover two tag bytes plus three length bytes, trimmed to the used count at the
		// end. Tag 0x9F02 with length 200 gives 9F 02 81 C8; with length 300 it gives 9F 02 82 01
		// 2C.
		byte[] pbaBuffer = new byte[5];
		int iOffset = 0;

		// Two-byte tag: write its first byte
		if (((dwTag >> 8) & SDTLV_COMPOUND_TAG) == SDTLV_COMPOUND_TAG)
			pbaBuffer[iOffset++] = (byte) (dwTag >> 8);

		// A tag is written as two bytes only when the low five bits of its high byte are all set;
		// otherwise only this low byte is written.
		pbaBuffer[iOffset++] = (byte) dwTag;

		// Long form length: 0x81 for one length byte, 0x82 for two
		if (iLen > 127)
		{
			if (iLen <= 255)
			{
				pbaBuffer[iOffset++] = (byte) 0x81;
			}
			else
			{
				pbaBuffer[iOffset++] = (byte) 0x82;
				pbaBuffer[iOffset++] = (byte) (iLen >> 8);
			}
		}

		// Low eight bits of the length; for lengths up to 127 this is the only length byte.
		pbaBuffer[iOffset++] = (byte) iLen;
		return BSDSR8JM_ByteArray.ResizeArray(pbaBuffer, iOffset);
	}
	
	public byte[] GetBuffer() {
		return baTLVData;
	}
	
	public void SetBuffer(byte[] baBuffer) {
		baTLVData = baBuffer;
	}
	
	public boolean IsNull() {
		if (baTLVData == null)
			return true;
		
		if (baTLVData.length == 0)
			return true;
		
		return false;
	}
	
	public int GetTag() throws BSDSR8JM_ESDException {
		Hashtable<TLVParseReturnType, Integer> resultParse = ParseTLV(baTLVData, BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);
		int  iOffset = resultParse.get(TLVParseReturnType.RETVAL);
		int  dwTag = resultParse.get(TLVParseReturnType.DW_TAG);
		
		// A result of 0 means an empty or all-padding buffer, which has no tag.
		if (iOffset <= 0)
			throw new BSDSR8JM_ESDException(BSDSR8JM_ErrorCodes.SDR_ERROR_INVALID_DATA);
	
		return dwTag;
	}
	
	public byte[] GetValue() throws BSDSR8JM_ESDException	{
		if (baTLVData == null)
			return null;
		
		Hashtable<TLVParseReturnType, Integer> resultParse = ParseTLV(baTLVData, BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);
		int  iOffset = resultParse.get(TLVParseReturnType.RETVAL);
		int  iLength = resultParse.get(TLVParseReturnType.I_LENGTH);
		
		if (iOffset <= 0)
			throw new BSDSR8JM_ESDException(BSDSR8JM_ErrorCodes.SDR_ERROR_INVALID_DATA);
	
		return BSDSR8JM_ByteArray.GetSection(baTLVData, iOffset, iLength);
	}
	
	// Flag 1 parses the tag only, other flags also parse the length;
	// flag 7 also checks that the value fits and only padding follows it
	public static Hashtable<TLVParseReturnType,Integer> ParseTLV(byte[] baBuffer, byte bParseFlag) {
		// RETVAL is the index just past the header, counted from the buffer start including
		// skipped padding. Example: 00 5A 02 12 34 skips one pad byte, reads tag 5A (0x5A & 0x1F
		// is 0x1A, so one byte), length 2, and returns offset 3.
		int iOffset = 0;
		int dwTag = 0;
		int iLength = 0;

		// Skip leading 0x00 / 0xFF padding bytes
		while ((iOffset < baBuffer.length) && ((baBuffer[iOffset] == 0) || (baBuffer[iOffset] == (byte) 0xFF)))
			iOffset++;

		if (iOffset >= baBuffer.length)
			return createParseTLVReturn(0, dwTag, iLength);

		dwTag = BSDSR8JM_Utils.byteToInteger(baBuffer[iOffset++]);
		if ((dwTag & SDTLV_COMPOUND_TAG) == SDTLV_COMPOUND_TAG)
		{
			if (iOffset >= baBuffer.length)
				return createParseTLVReturn(-1, dwTag, iLength);

			dwTag = (dwTag << 8) | BSDSR8JM_Utils.byteToInteger(baBuffer[iOffset++]);
		}

		if (bParseFlag != 1)
		{
			if (iOffset >= baBuffer.length)
				return createParseTLVReturn(-1, dwTag, iLength);

			iLength = BSDSR8JM_Utils.byteToInteger(baBuffer[iOffset++]);
			if ((iLength & 0x80) != 0)
			{
				// In long form the low seven bits give the count of length bytes that follow; only
				// 0, 1 or 2 are accepted, so lengths above 65535 cannot be parsed, and 0x80 yields
				// length zero.
				if (iOffset + (iLength & 0x7F) > baBuffer.length)
					return createParseTLVReturn(-1, dwTag, iLength);

				switch (iLength & 0x7F)
				{
					case 0:
						iLength = 0;
						break;
					case 1:
						iLength = BSDSR8JM_Utils.byteToInteger(baBuffer[iOffset++]);
						break;
					case 2:
						iLength = BSDSR8JM_Utils.byteArrayToInteger(baBuffer, iOffset, 2);
						iOffset += 2;
						break;
					default:
						return createParseTLVReturn(-1, dwTag, iLength);
				}
			}
		}

		if (bParseFlag == 7)
		{
			if (iOffset + iLength > baBuffer.length)
				return createParseTLVReturn(-1, dwTag, iLength);

			if (iOffset >= 0)
			{
				// Anything after the value other than 0x00/0xFF padding fails the parse, so flag 7
				// accepts exactly one TLV per buffer.
				int iTrimPos = iOffset + iLength;
				while ((iTrimPos < baBuffer.length) && ((baBuffer[iTrimPos] == 0) || (baBuffer[iTrimPos] == (byte) 0xFF)))
					iTrimPos++;

				if (iTrimPos != baBuffer.length)
					return createParseTLVReturn(-1, dwTag, iLength);
			}
		}

		return createParseTLVReturn(iOffset, dwTag, iLength);
	}
	
	/**
	 * All three keys are always filled, because callers unbox each one.
	 */
	private static Hashtable<TLVParseReturnType, Integer> createParseTLVReturn(int retval, int dwTag, int iLength) {
		Hashtable<TLVParseReturnType, Integer> hashTable = new Hashtable<TLVParseReturnType, Integer>();
		hashTable.put(TLVParseReturnType.RETVAL, retval);
		hashTable.put(TLVParseReturnType.DW_TAG, dwTag);
		hashTable.put(TLVParseReturnType.I_LENGTH, iLength);
		return hashTable;
	}
	
	public long GetUserData() {
		return dwUserData;
	}
	
	public void SetUserData(long dwUserData) {
		this.dwUserData = dwUserData;
	}
	
	public boolean IsConstructed() throws BSDSR8JM_ESDException {
		int	dwTag = GetTag();
		long	dwTemp;

		// For two-byte tags the constructed bit sits in the first byte: 0x70 and 0xBF0C are
		// constructed, 0x9F02 is not.
		dwTemp = (dwTag >= 256)?(dwTag >> 8):dwTag;
		if ((dwTemp & SDTLV_CONSTRUCTED_TLV) !=0)
			return true;
	
		return false;
	}

	
	
	public boolean IsValid() {
		Hashtable<TLVParseReturnType, Integer> resultParse = ParseTLV(baTLVData, BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);
		int  iOffset = resultParse.get(TLVParseReturnType.RETVAL);
		// Unlike GetTag, an empty or all-padding buffer (RETVAL 0) counts as valid here.
		if (iOffset < 0)
			return false;
		else
			return true;
	}
	
	public int Extract(byte[] baBuffer, byte bParseFlags) {		
		// Masking clears the 4 bit, so ParseTLV never runs its trailing-padding check; Extract is
		// handed the rest of a stream, where later TLVs follow the value and would fail that
		// check.
		Hashtable<TLVParseReturnType, Integer> resultParse = ParseTLV(baBuffer, (byte) (bParseFlags & 0x03));
		int  iOffset = resultParse.get(TLVParseReturnType.RETVAL);
		int  dwTag   = resultParse.get(TLVParseReturnType.DW_TAG);
		int  iLength = resultParse.get(TLVParseReturnType.I_LENGTH);
		
		if (iOffset <= 0)
			return iOffset;
	
		// With flags 7 the header, value and any leading padding are copied, and the return points
		// just past the value.
		if (bParseFlags == 7)
		{
			if (iOffset + iLength > baBuffer.length)
				return -1;
						
			SetBuffer(BSDSR8JM_ByteArray.CreateByteArray(baBuffer, 0, iOffset + iLength));
			iOffset += iLength;
		}
		else
		{
			// Other flags keep only tag and length: the value becomes zeros of the parsed length,
			// and the return is the value offset rather than its end.
			Make(dwTag, new byte[iLength]);
		}
	
		return iOffset;
	}
	
	public int GetLength() throws BSDSR8JM_ESDException	{
		Hashtable<TLVParseReturnType, Integer> resultParse = ParseTLV(baTLVData, BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);
		int  iOffset = resultParse.get(TLVParseReturnType.RETVAL);
		
		if (iOffset <= 0)
			throw new BSDSR8JM_ESDException(BSDSR8JM_ErrorCodes.SDR_ERROR_INVALID_DATA);

		int  iLength = resultParse.get(TLVParseReturnType.I_LENGTH);
		return iLength;
	}
	
	public int GetValueOffset() {
		Hashtable<TLVParseReturnType, Integer> retHash = ParseTLV(baTLVData, BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLEN);
		// The parse result is passed through unchecked, so callers can get 0 or -1.
		return retHash.get(TLVParseReturnType.RETVAL);
	}
	
	public void Append(byte[] baValue) throws BSDSR8JM_ESDException {
		int  iOldLength = GetLength();
		// The old value start is taken from the buffer end, so the buffer must end with the value.
		int  iOldOffset = baTLVData.length - iOldLength;
		int  iNewLength = iOldLength + baValue.length;

		// The rebuilt header may be longer: a value growing from 127 to 130 bytes changes the
		// length from 7F to 81 82.
		byte[] baTempBuffer = MakeTL(GetTag(), iNewLength);
		

		int iOffset = baTempBuffer.length;
		baTLVData = BSDSR8JM_ByteArray.ResizeArray(baTLVData, iOffset + iNewLength);

		// The old value is shifted right before the header is written; in the other order a longer
		// header would overwrite the value's first bytes.
		if (iOffset > iOldOffset)
			BSDSR8JM_ByteArray.memmove(baTLVData, iOffset, iOldOffset, iOldLength);

		baTLVData = BSDSR8JM_ByteArray.SetBytes(baTLVData, 0, baTempBuffer);
		if (iNewLength > 0)
			baTLVData = BSDSR8JM_ByteArray.SetBytes(baTLVData, iOffset + iOldLength, baValue);
	}
	
	public BSDSR8JM_TLV GetNestedTLV(int iIndex) throws BSDSR8JM_ESDException {
		BSDSR8JM_TLV tlvOut = new BSDSR8JM_TLV();
		int iOffset = GetValueOffset();

		if (IsConstructed() == false)
			throw new BSDSR8JM_ESDException(BSDSR8JM_ErrorCodes.SDR_ERROR_INVALID_DATA);

		while (iOffset < baTLVData.length)
		{
			// Each child is parsed from the bytes left after the previous one, and Extract's
			// return is how far to advance.
			int iExtract = tlvOut.Extract(BSDSR8JM_ByteArray.GetSection(baTLVData, iOffset, baTLVData.length - iOffset), BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);
			if (iExtract < 0)
				throw new BSDSR8JM_ESDException(BSDSR8JM_ErrorCodes.SDR_ERROR_INVALID_DATA);
			if (iExtract == 0)
				break;

			if (iIndex == 0)
				return tlvOut;

			iOffset += iExtract;
			iIndex--;
		}

		// An index past the last child yields an empty TLV rather than an exception.
		return new BSDSR8JM_TLV();
	}
	
	public int GetNestedCount() throws BSDSR8JM_ESDException
	{
		int iOffset;
		int iExtract;
		int iCount = 0;
		int iLength;
		byte[] pbaValueBuffer;

		if (IsConstructed())
		{
			iLength = GetLength();
			pbaValueBuffer = GetValuePtr();

			iOffset = 0;

			BSDSR8JM_TLV tlvTemp = new BSDSR8JM_TLV();

			while (iOffset < iLength)
			{
				iExtract = tlvTemp.Extract(BSDSR8JM_ByteArray.CreateByteArray(pbaValueBuffer, iOffset, iLength - iOffset), BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);
				// A malformed child makes the count -1; primitive objects count as 0.
				if (iExtract < 0)
					return -1;

				if (iExtract == 0)
					break;

				iOffset += iExtract;
				iCount++;
			}
		}

		return iCount;
	}
	
	private byte[] GetValuePtr() throws BSDSR8JM_ESDException {
		Hashtable<TLVParseReturnType, Integer> resultParse = ParseTLV(baTLVData, BSDSR8JM_KernelConstants.SDTLV_EXTRACTFLAG_TAGLENVAL);
		int  iOffset = resultParse.get(TLVParseReturnType.RETVAL);
		if (iOffset <= 0)
			throw new BSDSR8JM_ESDException(BSDSR8JM_ErrorCodes.SDR_ERROR_INVALID_DATA);

		// Everything after the header, so any bytes beyond the value are included.
		return BSDSR8JM_ByteArray.getBytesAfterOffset(baTLVData, iOffset);
	}
}
