/*
 * Binds kernel32 functions for serial-port I/O through JNA direct mapping: the static block
 * registers the class's native methods against the DLL at a fixed system path. The three private
 * natives take an OVERLAPPED or security structure and are wrapped by public overloads that pass
 * null, which makes the calls synchronous. The usual Win32 order is to open with CreateFile,
 * configure with SetupComm, the CommState and CommTimeouts pairs and SetCommMask, then read,
 * write, wait or purge, and release with CloseHandle.
 */
package altavo.bsd.EMVPINPad.jw;

import altavo.bsd.EMVPINPad.jw.struct.BSDSR8JM_CommTimeouts;
import altavo.bsd.EMVPINPad.jw.struct.BSDSR8JM_DCB;
import altavo.bsd.EMVPINPad.jw.struct.BSDSR8JM_Overlapped;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public class BSDSR8JM_Kernel32 {


    /**
     * Stays true unless loading or registering the DLL throws. In that case the throwable is kept
     * in excecaoFalhaCargaKernel32_dll, so the class still initializes and callers can check
     * before calling a native.
     */
    static boolean cargaKernel32_dll = true;
    static Throwable excecaoFalhaCargaKernel32_dll;

    static {
        try {
           Native.register(NativeLibrary.getInstance("c:\\windows\\system32\\kernel32.dll"));
        }catch (Throwable ex){
            cargaKernel32_dll = false;
            excecaoFalhaCargaKernel32_dll = ex;
        }
    }

    /**
     * Access bits for dwDesiredAccess, combined with OR: for example, GENERIC_READ | GENERIC_WRITE
     * gives 0xC0000000. The fields have package access only.
     */
    public static class GenericRights {
        final static int GENERIC_READ    = 0x80000000;
        final static int GENERIC_WRITE   = 0x40000000;
        final static int GENERIC_EXECUTE = 0x20000000;
        final static int GENERIC_ALL     = 0x10000000;
    }

    /**
     * Alternative values for dwCreationDisposition rather than bits; only one is passed per call.
     */
    public static class CreationDisposition {
        final static int CREATE_NEW        = 1;
        final static int CREATE_ALWAYS     = 2;
        final static int OPEN_EXISTING     = 3;
        final static int OPEN_ALWAYS       = 4;
        final static int TRUNCATE_EXISTING = 5;
    }

    private static native Pointer CreateFileA (String lpFileName,
                                               int dwDesiredAccess,
                                               int dwShareMode,
                                               Structure lpSecurityAttributes, // not used
                                               int dwCreationDisposition,
                                               int dwFlagsAndAttributes,
                                               Pointer hTemplateFile); // not used


    /**
     * Calls the ANSI CreateFileA with no security attributes and no template. On failure Win32
     * returns INVALID_HANDLE_VALUE rather than null, and GetLastError gives the reason.
     */
    public static Pointer CreateFile(String lpFileName,
                              int dwDesiredAccess,
                              int dwShareMode,
                              int dwCreationDisposition,
                              int dwFlagsAndAttributes) {

        return CreateFileA(lpFileName, dwDesiredAccess, dwShareMode, null,
                dwCreationDisposition, dwFlagsAndAttributes, null);
    }

    private static native boolean ReadFile(Pointer hFile,
                                           Pointer lpBuffer,
                                           int nNumberOfBytesToRead,
                                           IntByReference lpNumberOfBytesRead,
                                           Structure lpOverlapped);

    /**
     * A null OVERLAPPED makes the read synchronous. The count actually read lands in
     * lpNumberOfBytesRead and can be smaller than requested when the comm timeouts expire.
     */
    public static boolean ReadFile(Pointer hFile,
                           Pointer lpBuffer,
                           int nNumberOfBytesToRead,
                           IntByReference lpNumberOfBytesRead) {

        return ReadFile(hFile, lpBuffer, nNumberOfBytesToRead,
                lpNumberOfBytesRead, null);
    }

    /**
     * This native is public, so callers supply the OVERLAPPED argument themselves, and null gives
     * a synchronous write.
     */
    public static native boolean WriteFile(Pointer hFile,
                                           Pointer lpBuffer,
                                            int nNumberOfBytesToWrite,
                                           IntByReference lpNumberOfByetsWritten,
                                            BSDSR8JM_Overlapped lpOverlapp);
    public static native boolean SetupComm(
            Pointer hFile,
            int dwInQueue,
            int dwOutQueue
    );

    /**
     * Fills the DCB with the current port settings, so that SetCommState can apply it after only
     * the wanted fields change.
     */
    public static native boolean GetCommState(
            Pointer hFile,
            BSDSR8JM_DCB dcb
    );

    public static native boolean SetCommState(
            Pointer hFile,
            BSDSR8JM_DCB dcb
    );

    public static native int GetLastError();

    public static native boolean GetCommTimeouts (
            Pointer hFile,
            BSDSR8JM_CommTimeouts lpCommTimeouts
    );


    public static native boolean SetCommTimeouts (
            Pointer hFile,
            BSDSR8JM_CommTimeouts lpCommTimeouts
    );

    public static native boolean SetCommMask (
                Pointer hFile,
                int dvEvtMask
            );

    public static native boolean PurgeComm (
            Pointer hFile,
            int dwFlags
    );


    /**
     * Flags for PurgeComm, combined with OR: for example, PURGE_TXCLEAR | PURGE_RXCLEAR gives
     * 0x000C and clears both buffers.
     */
    static class PurgeFlags {

        final static int PURGE_TXABORT  = 0x0001;
        final static int PURGE_RXABORT  = 0x0002;
        final static int PURGE_TXCLEAR  = 0x0004;
        final static int PURGE_RXCLEAR  = 0x0008;

    }

    /**
     * Event bits for SetCommMask. WaitCommEvent writes into lpEvtMask which of the enabled events
     * occurred.
     */
    static class EventMasks {
        final static int  EV_RXCHAR  = 0x0001  ;
        final static int  EV_RXFLAG  = 0x0002  ;
        final static int  EV_TXEMPTY  = 0x0004 ;
        final static int  EV_CTS     = 0x0008  ;
        final static int  EV_DSR     = 0x0010  ;
        final static int  EV_RLSD    = 0x0020  ;
        final static int  EV_BREAK   = 0x0040  ;
        final static int  EV_ERR     = 0x0080  ;
        final static int  EV_RING    = 0x0100  ;
        final static int  EV_PERR    = 0x0200  ;
        final static int  EV_RX80FULL  = 0x0400 ;
        final static int  EV_EVENT1  = 0x0800  ;
        final static int  EV_EVENT2  = 0x1000  ;
    }



    private static native boolean WaitCommEvent (
                Pointer hFile,
                IntByReference lpEvtMask,
                Structure lpOverlapped
        );

    /**
     * With a null OVERLAPPED the call blocks until one of the events enabled by SetCommMask
     * happens.
     */
    public static boolean WaitCommEvent (
            Pointer hFile,
            IntByReference lpEvtMask
    ) {
        return WaitCommEvent(hFile, lpEvtMask, null);
    }


    public static native boolean CloseHandle(Pointer hObject);

   
}
