/*
 * Holds one APDU as a byte buffer: either a command built from header, data, Lc and Le, or a raw
 * response whose last two bytes are the status word. ReformatCommand does the core work. It saves
 * the current data field, lays the buffer out again for new Lc and Le in short or extended form,
 * and writes the length bytes back. The constructor and the Lc and Le cases of SetLength go
 * through it. iLc and iLe must describe the buffer, because ReformatCommand uses them to find the
 * data it keeps.
 */
package altavo.bsd.SDKernel.in;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

public class BSDSK1JM_APDU {
	
	public static final int SDAPDU_HDR_SIZE = 4;
	
	private byte[] baAPDUData;
	
	
	/**
	 * Length of the command data field; 0 means no Lc byte and no data.
	 */
	private int iLc = 0;
	
	
	  /**
	   * Expected response length; 0 means no Le byte is written.
	   */
	  private int iLe = 0;
	
	
	
	public BSDSK1JM_APDU(){
		
	}
	
	/**
	 * Example: CLA 0x80, INS 0x50, 8 data bytes and Le 256 use the short form: 4 header + 1 Lc + 8
	 * data + 1 Le = 14 bytes.
	 */
	public BSDSK1JM_APDU(byte bCLA, byte bINS, byte bP1, byte bP2, byte[] byteAPDUData, int iLe){
		MakeCommand(bCLA, bINS, bP1, bP2, byteAPDUData, iLe);
	}
	
	/**
	 * The layout is sized first, then the header and data are written into it. Data goes at offset
	 * 7 after a 3-byte Lc in the extended form (Lc above 255 or Le above 256), otherwise at offset 5.
	 */
	private void MakeCommand(byte bCLA, byte bINS, byte bP1, byte bP2, byte[] baData, int iNewLe)	{
		int iNewLc = (baData != null ? baData.length : 0);
		ReformatCommand(iNewLc, iNewLe);
		SetCommandHeader(bCLA, bINS, bP1, bP2);
		if(baData != null && baData.length > 0) {
		      if (iNewLc > 255 || iNewLe > 256) {
		        baAPDUData = BSDSK1JM_ByteArray.SetBytes(baAPDUData, 7, baData);
		      } else {
		        baAPDUData = BSDSK1JM_ByteArray.SetBytes(baAPDUData, 5, baData);
		      }
		    }
		  }
	
	
	
	/**
	 * Running ReformatCommand again with the current lengths keeps the layout before the four
	 * header bytes overwrite offsets 0 to 3.
	 */
	private  void SetCommandHeader(byte bCLA, byte bINS, byte bP1, byte bP2){
		ReformatCommand(iLc, iLe);
		baAPDUData = BSDSK1JM_ByteArray.SetBytes(baAPDUData, 0, new byte[] {bCLA, bINS, bP1, bP2});
	}
	
	
	/**
	 * Extended form applies when Lc is above 255 or Le is above 256. Lc then takes three bytes (0,
	 * high, low), and Le takes two, or three when there is no data. Example: Lc 300 and Le 0 give
	 * 4 + 3 + 300 = 307 bytes, with data at offset 7.
	 */
	private void ReformatCommand(int iNewLc, int iNewLe) {
    int iLength = BSDSK1JM_APDU.SDAPDU_HDR_SIZE;
    int iOffsetData = 0;
    int iOffsetLe = 0;
    byte[] baData = new byte[0];
    boolean boolExtended = false;

    if (iLc > 0) {
      // The old data is read at the offset implied by the old iLc and iLe, so those fields may
      // change only after this read.
      baData = BSDSK1JM_ByteArray.GetSection(baAPDUData, (iLc > 255 || iLe > 256 ? 7 : 5), iLc);
      // When Lc shrinks, the saved data is cut to the new length. When it grows, only the old
      // bytes are written back.
      if (iNewLc < iLc) baData = BSDSK1JM_ByteArray.ResizeArray(baData, iNewLc);
    }

    iLc = iNewLc;
    iLe = iNewLe;

    boolExtended = (iLc > 255 || iLe > 256);

    if (iLc > 0) {
      iLength++;
      if (boolExtended) {
        iLength += 2;
      }
      iOffsetData = iLength;
      iLength += iLc;
    }

    // Le follows the data, or directly follows the header when there is no data.
    iOffsetLe = iLength;

    if (iLe > 0) {
      iLength++;

      if (boolExtended) {
        iLength++;
        // An extended Le with no data needs an extra leading zero. Example: Lc 0 and Le 512 give 4
        // + 3 = 7 bytes, ending 00 02 00.
        if (iLc == 0) {
          iLength++;
        }
      }
    }

    baAPDUData = BSDSK1JM_ByteArray.ResizeArray(baAPDUData, iLength);

    if (iLc > 0) {
      if (boolExtended) {
        // Example: Lc 300 is written as 00 01 2C.
        baAPDUData = BSDSK1JM_ByteArray.SetBytes(baAPDUData, BSDSK1JM_APDU.SDAPDU_HDR_SIZE, new byte[] {0, (byte) (iLc >> 8), (byte) iLc});
      } else {
    	baAPDUData = BSDSK1JM_ByteArray.SetByte(baAPDUData, BSDSK1JM_APDU.SDAPDU_HDR_SIZE, (byte) iLc);
      }
    }

    if (baData.length > 0) {
      baAPDUData = BSDSK1JM_ByteArray.SetBytes(baAPDUData, iOffsetData, baData);
    }
    
    if (iLe > 0) {
      if (boolExtended) {
        if (iLc == 0) {
          baAPDUData = BSDSK1JM_ByteArray.SetByte(baAPDUData, iOffsetLe++, (byte) 0);
        }

        baAPDUData = BSDSK1JM_ByteArray.SetByte(baAPDUData, iOffsetLe++, (byte) (iLe >> 8));
      }
      // In the short form, Le 256 is written as (byte) 256 = 0x00.
      baAPDUData = BSDSK1JM_ByteArray.SetByte(baAPDUData, iOffsetLe++, (byte) iLe);
    }
  }
	
	
	/**
	 * Combines the last two bytes into the status word and narrows it to short, so values above
	 * 0x7FFF, such as 0x9000, come back negative.
	 */
	public short GetSW() throws Exception {
		if(baAPDUData.length < 2)
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH);
		return (short)BSDSR8JM_Utils.byteArrayToInteger(baAPDUData, baAPDUData.length-2, 2);
	}
	
	public byte[] GetBuffer() {
		return baAPDUData;
	}
	
	public int GetLength() {
		return baAPDUData.length;
	}
	
	// 0: whole buffer, 1: Lc, 2: Le, 3: response data without status word
	public int GetLength(byte bWhichLen) throws BSDSK1JM_ESDException{
		switch(bWhichLen){
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_APDU:
			return baAPDUData.length;
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_LC:
			return iLc;
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_LE:
			return iLe;
		// Response data length is the whole buffer minus the two status-word bytes.
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_LA:
			if(baAPDUData.length < 2)
				throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH);
			return baAPDUData.length-2;
		default:
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_PARAM);
		}
	}
	
	/**
	 * The whole-buffer and response cases clear iLc and iLe and only resize; the response case
	 * adds 2 bytes for the status word. The Lc and Le cases rebuild the layout and keep the other
	 * length.
	 */
	public void SetLength(byte bWhichLength, int iLength) throws BSDSK1JM_ESDException {
		if(iLength < 0)
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH);
		switch(bWhichLength){
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_APDU:
			iLc = 0;
			iLe = 0;
			baAPDUData = BSDSK1JM_ByteArray.ResizeArray(baAPDUData, iLength);
			break;
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_LC:
			ReformatCommand(iLength, iLe);
			break;
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_LE:
			ReformatCommand(iLc, iLength);
			break;
		case BSDSK1JM_KernelConstants.SDAPDU_LEN_LA:
			iLc = 0;
			iLe = 0;
			baAPDUData = BSDSK1JM_ByteArray.ResizeArray(baAPDUData, iLength+2);
			break;
		default:
			throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_PARAM);
			
		}
	}
	
	/**
	 * A length mismatch only prints a warning. The copy uses appendLength, so a value larger than
	 * appendBuffer throws an index exception. iLc and iLe are left as they were.
	 */
	public void append(byte[] appendBuffer, int appendLength){
		final int oldLen = baAPDUData == null?0:baAPDUData.length;
		if(appendLength != appendBuffer.length)
			System.err.println("Warning! size <> dataToAppend.length in TSDAPDU.append");
		
		baAPDUData = BSDSK1JM_ByteArray.ResizeArray(baAPDUData, oldLen+appendLength);
		for(int i =0; i < appendLength; i++)
			baAPDUData[i+oldLen] = appendBuffer[i];
	}
	
	
	public void setBytes(byte[] appendBuffer, int appendLength, int offset){
		baAPDUData = BSDSK1JM_ByteArray.SetFirstNBytes(baAPDUData, offset, appendBuffer, appendLength);
		
	}
	
	
	/**
	 * Takes the buffer by reference and parses only short-form commands. The byte at offset 4 is
	 * Lc when it is nonzero and the data fits; otherwise it is read as Le.
	 */
	public void SetBuffer(byte[] byteAPDUData, boolean boolIsAPDUCommand) throws BSDSK1JM_ESDException {
		int iOffset, iLen;

		iLc = 0;
		iLe = 0;
		baAPDUData = byteAPDUData;

		// Responses, and commands of four bytes or less, keep Lc and Le at 0.
		if(boolIsAPDUCommand && byteAPDUData.length > BSDSK1JM_APDU.SDAPDU_HDR_SIZE) {
			iOffset = BSDSK1JM_APDU.SDAPDU_HDR_SIZE;
			iLen = BSDSR8JM_Utils.byteToInteger(byteAPDUData[iOffset++]);
			if(iLen > 0 && iOffset + iLen <= byteAPDUData.length) {
				iLc = iLen;
				iOffset += iLen;
				if(iOffset < byteAPDUData.length) {
					iLen = BSDSR8JM_Utils.byteToInteger(byteAPDUData[iOffset++]);
				}
				else {
					iLen = -1;
				}
			}
			// Extended encodings or leftover bytes end up here. The new buffer, and any Lc already
			// parsed, stay in place when this throws.
			if(iOffset != byteAPDUData.length) {
				throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_DATA);
			}

			// Example: header plus a single 00 byte gives Lc 0 and Le 256. Header plus 02 3F 00
			// gives Lc 2 and no Le.
			if(iLen == 0) {
				iLe = 256;
			}
			else if(iLen > 0) {
				iLe = iLen;
			}
			else {
				iLe = 0;
			}
		}
	}
}
