package altavo.bsd.SDKernel.structures.in;

import java.util.Arrays;
import java.util.List;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * SCARD_IO_REQUEST: two DWORDs, the protocol and the length of the structure. A DWORD is 4 bytes on
 * Windows and 8 bytes (unsigned long) in pcsc-lite on 64-bit Linux, where the High fields hold the upper
 * halves (little-endian); on Windows they trail the structure, unused.
 */
public class BSDSK1JM_SCardIORequest extends Structure {
	public int dwProtocol;
	public int dwProtocolHigh;
	public int cbPciLength;
	public int cbPciLengthHigh;

	/**
	 * The order follows the size of a C long. Where NativeLong.SIZE is 8, each 4-byte field is
	 * followed by its High half, making two 8-byte DWORDs. Otherwise the two real fields sit at
	 * offsets 0 and 4, and the High fields only pad the end.
	 */
	@Override
	protected List<String> getFieldOrder() {
		if (NativeLong.SIZE == 8) {
			return Arrays.asList("dwProtocol", "dwProtocolHigh", "cbPciLength", "cbPciLengthHigh");
		}
		return Arrays.asList("dwProtocol", "cbPciLength", "dwProtocolHigh", "cbPciLengthHigh");
	}
}
