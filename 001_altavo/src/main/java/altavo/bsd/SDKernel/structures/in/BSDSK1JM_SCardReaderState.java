package altavo.bsd.SDKernel.structures.in;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * SCARD_READERSTATE: the reader name, user data, current and event state, and the card's ATR. The DWORDs
 * are NativeLong, 4 bytes on Windows and 8 in pcsc-lite on 64-bit Linux.
 */
@Structure.FieldOrder({"szReader", "pvUserData", "dwCurrentState", "dwEventState", "cbAtr", "rgbAtr"})
public class BSDSK1JM_SCardReaderState extends Structure {
	public String szReader;
	public Pointer pvUserData;
	public NativeLong dwCurrentState = new NativeLong(0);
	public NativeLong dwEventState = new NativeLong(0);
	public NativeLong cbAtr = new NativeLong(0);
	public byte[] rgbAtr = new byte[36];

	// The int widens to NativeLong with sign extension, so a state with bit 31 set fills the upper
	// half of an 8-byte DWORD.
	public void setCurrentState(int state) {
		dwCurrentState = new NativeLong(state);
	}

	// Only the low 32 bits are returned; upper bits of an 8-byte DWORD are dropped.
	public int getEventState() {
		return dwEventState.intValue();
	}
}
