/*
 * Loads the platform's PC/SC library through JNA and exposes its functions with int arguments and
 * int results. The constructor picks the library name by OS and builds a function mapper that adds
 * an "A" suffix to four string-taking functions on Windows. It then probes every entry point of
 * the WinSCard interface before binding it, so a missing export fails at construction and not at
 * first use. Each wrapper widens int arguments into NativeLong and narrows the NativeLong result
 * with intValue. Handles that come back through PointerByReference are passed to later calls as
 * Pointer.
 */
package altavo.bsd.SDKernel.xpad.in;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import altavo.bsd.SDKernel.exception.in.BSDSK1JM_XPADException;
import altavo.bsd.SDKernel.in.BSDSK1JM_ErrorCodes;
import altavo.bsd.SDKernel.in.BSDSK1JM_OSInfo;
import altavo.bsd.SDKernel.structures.in.BSDSK1JM_SCardIORequest;
import altavo.bsd.SDKernel.structures.in.BSDSK1JM_SCardReaderState;

/**
 * The platform's PC/SC library through JNA: winscard (ANSI entry points) on Windows, pcsc-lite
 * (libpcsclite.so.1) elsewhere. A DWORD or LONG is a NativeLong, 4 bytes on Windows and 8 on 64-bit
 * Linux; each call returns the low 32 bits of the PC/SC result.
 */
public class BSDSK1JM_CardLibraryClass {

	/**
	 * The constructor checks every method of this interface against the loaded library, so a
	 * method added here becomes a required native export.
	 */
	public interface WinSCard extends Library {
		NativeLong SCardEstablishContext(NativeLong dwScope, Pointer pvReserved1, Pointer pvReserved2, PointerByReference phContext);

		/**
		 * pcchReaders carries the buffer length in and the length needed or written out, as PC/SC
		 * defines it.
		 */
		NativeLong SCardListReaders(Pointer hContext, String mszGroups, Memory mszReaders, NativeLongByReference pcchReaders);

		NativeLong SCardConnect(Pointer hContext, String szReader, NativeLong dwShareMode, NativeLong dwPreferredProtocols,
				PointerByReference phCard, NativeLongByReference pdwActiveProtocol);

		NativeLong SCardReconnect(Pointer hCard, NativeLong dwShareMode, NativeLong dwPreferredProtocols,
				NativeLong dwInitialization, NativeLongByReference pdwActiveProtocol);

		NativeLong SCardStatus(Pointer hCard, Memory szReaderName, NativeLongByReference pcchReaderLen,
				NativeLongByReference pdwState, NativeLongByReference pdwProtocol, byte[] pbAtr, NativeLongByReference pcbAtrLen);

		/**
		 * The IO request structures go by reference, and their layout follows NativeLong.SIZE.
		 */
		NativeLong SCardTransmit(Pointer hCard, BSDSK1JM_SCardIORequest pioSendPci, byte[] pbSendBuffer, NativeLong cbSendLength,
				BSDSK1JM_SCardIORequest pioRecvPci, byte[] pbRecvBuffer, NativeLongByReference pcbRecvLength);

		NativeLong SCardDisconnect(Pointer hCard, NativeLong dwDisposition);

		/**
		 * rgReaderStates goes as one contiguous native array of structures, and cReaders should
		 * equal its length.
		 */
		NativeLong SCardGetStatusChange(Pointer hContext, NativeLong dwTimeout, BSDSK1JM_SCardReaderState[] rgReaderStates,
				NativeLong cReaders);

		NativeLong SCardReleaseContext(Pointer hContext);

		NativeLong SCardBeginTransaction(Pointer hCard);

		NativeLong SCardEndTransaction(Pointer hCard, NativeLong dwDisposition);
	}

	/**
	 * Bound only after every entry point was found in the library.
	 */
	private final WinSCard library;

	public BSDSK1JM_CardLibraryClass() throws BSDSK1JM_XPADException {
		final boolean windows = BSDSK1JM_OSInfo.getInstance().getOS() == BSDSK1JM_OSInfo.OS_WINDOWS;
		final String name = windows ? "winscard" : "libpcsclite.so.1";
		Map<String, Object> options = new HashMap<String, Object>();
		// The same options, and with them this mapper, are passed to Native.load, so the bound
		// methods resolve the same names that the loop below probes.
		options.put(Library.OPTION_FUNCTION_MAPPER, (FunctionMapper) (lib, method) -> entryPoint(method.getName(), windows));
		NativeLibrary nativeLibrary;
		try {
			nativeLibrary = NativeLibrary.getInstance(name, options);
		} catch (UnsatisfiedLinkError e) {
			// A library that cannot be found or loaded becomes a fatal load error that names the
			// library.
			throw new BSDSK1JM_XPADException(BSDSK1JM_ErrorCodes.SDR_FATAL_WINSCARD_LOAD_FAILED, "Nao foi possivel carregar " + name + ": " + e.getMessage());
		}
		// Probing each function here turns a missing export into SDR_FATAL_WINSCARD_CORRUPT at
		// construction.
		for (Method method : WinSCard.class.getMethods()) {
			String function = entryPoint(method.getName(), windows);
			try {
				nativeLibrary.getFunction(function);
			} catch (UnsatisfiedLinkError e) {
				throw new BSDSK1JM_XPADException(BSDSK1JM_ErrorCodes.SDR_FATAL_WINSCARD_CORRUPT, name + " sem a funcao " + function);
			}
		}
		library = Native.load(name, WinSCard.class, options);
	}

	/** On Windows, the ANSI entry point of a function that takes strings. */
	private static String entryPoint(String function, boolean windows) {
		// matches needs the whole name to fit the pattern. On Windows SCardConnect becomes
		// SCardConnectA, while SCardTransmit, which takes no strings, stays unchanged on both
		// systems.
		return windows && function.matches("SCard(ListReaders|Connect|Status|GetStatusChange)") ? function + "A" : function;
	}

	public int SCardEstablishContext(int dwScope, int pvReserved1, int pvReserved2, PointerByReference phContext) {
		// The int reserved arguments are ignored and null is sent for both. On 64-bit Linux the
		// result loses its upper 32 bits, as every wrapper's result does.
		return library.SCardEstablishContext(new NativeLong(dwScope), null, null, phContext).intValue();
	}

	public int SCardListReaders(Pointer hContext, String mszGroups, Memory mszReaders, NativeLongByReference pcchReaders) {
		return library.SCardListReaders(hContext, mszGroups, mszReaders, pcchReaders).intValue();
	}

	public int SCardConnect(Pointer hContext, String szReader, int dwShareMode, int dwPreferredProtocols, PointerByReference phCard,
			NativeLongByReference pdwActiveProtocol) {
		return library.SCardConnect(hContext, szReader, new NativeLong(dwShareMode), new NativeLong(dwPreferredProtocols), phCard,
				pdwActiveProtocol).intValue();
	}

	public int SCardReconnect(Pointer hCard, int dwShareMode, int dwPreferredProtocols, int dwInitialization, IntByReference pdwActiveProtocol) {
		// the active protocol is a DWORD, wider than the caller's int on 64-bit Linux
		NativeLongByReference protocol = new NativeLongByReference();
		int retVal = library.SCardReconnect(hCard, new NativeLong(dwShareMode), new NativeLong(dwPreferredProtocols),
				new NativeLong(dwInitialization), protocol).intValue();
		// The protocol is written even when the call fails, so the caller then gets whatever the
		// reference holds, 0 unless the native call set it.
		pdwActiveProtocol.setValue(protocol.getValue().intValue());
		return retVal;
	}

	public int SCardStatus(Pointer hCard, Memory szReaderName, NativeLongByReference pcchReaderLen, NativeLongByReference pdwState,
			NativeLongByReference pdwProtocol, byte[] pbAtr, NativeLongByReference pcbAtrLen) {
		return library.SCardStatus(hCard, szReaderName, pcchReaderLen, pdwState, pdwProtocol, pbAtr, pcbAtrLen).intValue();
	}

	public int SCardTransmit(Pointer hCard, BSDSK1JM_SCardIORequest pioSendPci, byte[] pbSendBuffer, int cbSendLength,
			BSDSK1JM_SCardIORequest pioRecvPci, byte[] pbRecvBuffer, NativeLongByReference pcbRecvLength) {
		// pcbRecvLength should carry the receive buffer size in and get back the number of bytes
		// received.
		return library.SCardTransmit(hCard, pioSendPci, pbSendBuffer, new NativeLong(cbSendLength), pioRecvPci, pbRecvBuffer,
				pcbRecvLength).intValue();
	}

	public int SCardDisconnect(Pointer hCard, int dwDisposition) {
		return library.SCardDisconnect(hCard, new NativeLong(dwDisposition)).intValue();
	}

	public int SCardGetStatusChange(Pointer hContext, int dwTimeout, BSDSK1JM_SCardReaderState[] rgReaderStates, int cReaders) {
		// The timeout and the reader count are widened to NativeLong like every other DWORD.
		return library.SCardGetStatusChange(hContext, new NativeLong(dwTimeout), rgReaderStates, new NativeLong(cReaders)).intValue();
	}

	public int SCardReleaseContext(Pointer hContext) {
		return library.SCardReleaseContext(hContext).intValue();
	}

	public int SCardBeginTransaction(Pointer hCard) {
		return library.SCardBeginTransaction(hCard).intValue();
	}

	public int SCardEndTransaction(Pointer hCard, int dwDisposition) {
		return library.SCardEndTransaction(hCard, new NativeLong(dwDisposition)).intValue();
	}
}
