package altavo.bsd.EMVPINPad.jw;

import altavo.bsd.EMVPINPad.exception.BSDSR8JM_InvalidAccessException;
import altavo.bsd.EMVPINPad.exception.BSDSR8JM_Kernel32Exception;
import altavo.bsd.EMVPINPad.jw.struct.BSDSR8JM_CommTimeouts;
import altavo.bsd.EMVPINPad.jw.struct.BSDSR8JM_DCB;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SimpleLogger;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import java.util.logging.Level;

/**
 * Wraps one Win32 serial port handle; dwDriverHandle is null whenever no port is open, and
 * openSerial refuses to run while it is set.
 */
public class BSDSR8JM_TSDSerial {
	protected static BSDSR8JM_SimpleLogger bsdLogger;
	
	private Pointer dwDriverHandle = null;
	private int iSpeed;

	public enum BaudRate {
		S_BAUD_9600(9600),
		S_BAUD_19200(19200),
		S_BAUD_38400(38400),
		S_BAUD_57600(57600),
		S_BAUD_115200(115200);
	    
		public final int value;

		BaudRate(int value) {
			this.value = value;
		}
	}
	
	public enum ByteLength {
		S_BITS_7(7),
		S_BITS_8(8);
				
		public final byte value;
		
		ByteLength(int value) {
			this.value = (byte)value;
		}
	}
	
	public enum Parity {
		S_PARITY_NONE(0),
		S_PARITY_ODD(1),
		S_PARITY_EVEN(2);
		
		public final byte value;
		
		Parity(int value) {			
			this.value = (byte)value;			
		}
	}
	
	public enum StopBits {
		S_STOP_BITS_1(0),
		/**
		 * Values are Win32 DCB StopBits codes, where 0 means one stop bit and 2 means two; 1 would
		 * be one and a half.
		 */
		S_STOP_BITS_2(2);
		
		public final byte value;
		
		StopBits(int value) {			
			this.value = (byte)value;
		}
	}
	
	public BSDSR8JM_TSDSerial( Level logLevel ) {		
		// The logger is static and shared by all instances; only the first constructor creates it,
		// and the logLevel argument is never used.
		if ( bsdLogger == null ) {
			bsdLogger = new BSDSR8JM_SimpleLogger( BSDSR8JM_SimpleLogger.logPath, BSDSR8JM_SimpleLogger.logLevelInteger );
		} 
	}
	
	@Override
	public void finalize() {
		closeSerial();
	}
	
	/**
	 * Fecha a porta serial
	 */
	public void closeSerial() {
		if (dwDriverHandle != null) {
			if ( !BSDSR8JM_Kernel32.CloseHandle(dwDriverHandle) && !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
				bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
			}
			dwDriverHandle = null;                                    
		}
	}
	
	/**
	 * Drop data that has been received but not read. 
	 * @throws BSDSR8JM_Kernel32Exception
	 */
	public void flushSerial() throws BSDSR8JM_Kernel32Exception {		
		if (!BSDSR8JM_Kernel32.PurgeComm(
				dwDriverHandle,
				BSDSR8JM_Kernel32.PurgeFlags.PURGE_RXCLEAR)) {				
			
			if ( !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
				bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
			}
			BSDSR8JM_Kernel32Exception ex = new BSDSR8JM_Kernel32Exception("PurgeComm: Error=" + BSDSR8JM_Kernel32.GetLastError());
			bsdLogger.error( ex.getMessage() );
			throw ex;
		}
	}

	/**
	 * Wait until all output has drained. 
	 * @throws BSDSR8JM_Kernel32Exception
	 */
	public void drainSerial() throws BSDSR8JM_Kernel32Exception {
		IntByReference EvtMask = new IntByReference();
		// Requires the EV_TXEMPTY mask set in openSerial; the loop blocks on WaitCommEvent until
		// that bit appears in the event mask.
		do {			
			if (!BSDSR8JM_Kernel32.WaitCommEvent(dwDriverHandle, EvtMask)) {
				
				if ( !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
					bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
				}
				
				BSDSR8JM_Kernel32Exception ex = new BSDSR8JM_Kernel32Exception("DrainSerial: Error=" + BSDSR8JM_Kernel32.GetLastError());
				bsdLogger.error( ex.getMessage() );
				throw ex;
			}
		} while((EvtMask.getValue() & BSDSR8JM_Kernel32.EventMasks.EV_TXEMPTY) == 0);
	}
	
	/**
	 * Send a Buffer of bytes to Serial 
	 * @param pbaBuffer Pointer to the buffer
	 * @param iBufferLen Length of the buffer
	 * @throws Throwable if the data transmission fails. 
	 */
	public void writeBuffSerial(Memory pbaBuffer, int iBufferLen) throws Throwable  {		
		try {
			int iOffset = 0;
			
			while (iBufferLen > 0) {
				IntByReference dwBytesSent = new IntByReference(0);
				// share(iOffset, iBufferLen) views the unsent tail, so after a partial write of 3
				// bytes out of 10 the next call sends bytes 3..9.
				Pointer pBufferSection = pbaBuffer.share(iOffset, iBufferLen);
				if (!BSDSR8JM_Kernel32.WriteFile(dwDriverHandle,
						pBufferSection, iBufferLen, dwBytesSent, null)) {
					
					if ( !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
						bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
					}
					
					BSDSR8JM_Kernel32Exception ex = new BSDSR8JM_Kernel32Exception("WriteFile: Error=" + BSDSR8JM_Kernel32.GetLastError());
					bsdLogger.error( ex.getMessage() );
					throw ex;
				}

				// WriteFile may return success having sent fewer bytes than asked, so the loop
				// repeats until the count reaches zero; a zero-length buffer sends nothing.
				iBufferLen -= dwBytesSent.getValue();
				iOffset += dwBytesSent.getValue();
			}
		} catch ( Throwable t ) {
			bsdLogger.error( "N\ufffdo conseguiu escrever na Serial." );
			bsdLogger.error( t );
			throw t;
		} 
	}
	
	/**
	 * Send a byte to Serial 
	 * @param b Byte to Send
	 * @throws BSDSR8JM_Kernel32Exception
	 */
	public void writeByteSerial(byte b) throws BSDSR8JM_Kernel32Exception {
		IntByReference dwBytesSent = new IntByReference(0);
		ByteByReference signal = new ByteByReference(b);
		
		if (!BSDSR8JM_Kernel32.WriteFile(dwDriverHandle,
				signal.getPointer(), 1, dwBytesSent, null)) {
					
			if ( !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
				bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
			}
			
			BSDSR8JM_Kernel32Exception ex = new BSDSR8JM_Kernel32Exception("WriteFile: Error=" + BSDSR8JM_Kernel32.GetLastError());
			bsdLogger.error( ex.getMessage() );
			throw ex;
		}
	}
	
	/**
	 * Read 1 byte from Serial
	 * @param lpBuffer A pointer to the buffer that receives the data read from a file or device. 
	 * This buffer must be valid for the duration of the read operation and must not be moved in memory. 
	 * @return return true if there is a data read, false if no data to be read.
	 */
	public boolean readByteSerial(ByteByReference lpBuffer) {		
		IntByReference lpNumberOfBytesRead = new IntByReference(0);
		try {
			// The ReadFile return value is ignored; success is judged only by the byte count,
			// which stays 0 if the call throws.
			BSDSR8JM_Kernel32.ReadFile(dwDriverHandle,
					lpBuffer.getPointer(), 1, lpNumberOfBytesRead);
		} catch (Throwable e) {
			
			if ( !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
				bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
			}
			
			bsdLogger.error( e );
		}
		
		// With the timeouts set in openSerial, ReadFile returns after about 50 ms with no data, so
		// false means nothing arrived and not an error.
		return (lpNumberOfBytesRead.getValue() > 0);
	}
	
	/**
	 * Read byteToRead bytes and return it in a buffer
	 * @param lpBuffer A pointer to the buffer that receives the data read from a file or device. 
	 * This buffer must be valid for the duration of the read operation and must not be moved in memory. 
	 * @param bytesToRead
	 * @return the number of bytes read, 0 if no data to be read.
	 */
	public int readBytesSerial(Memory lpBuffer, int bytesToRead) {
		IntByReference lpNumberOfBytesRead = new IntByReference(0);
		try {
			// Returns fewer than bytesToRead when the read timeout expires; callers must loop for
			// a full frame.
			BSDSR8JM_Kernel32.ReadFile(dwDriverHandle,
					lpBuffer, bytesToRead, lpNumberOfBytesRead);
		} catch (Throwable e) {
			
			if ( !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
				bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
			}
			
			bsdLogger.error( e );
		}
		
		return lpNumberOfBytesRead.getValue();
	}
	
	/**
	 * 
	 * @param szPortName Porta COM usada pela serial
	 * @param iSpeed Velocidade da Porta Serial (19200, 9600 etc)
	 * @param bByteLength Bits por byte transmitido (7 ou 8)
	 * @param bParity Paridade (0=None, 1=Odd ou 2=Even) 
	 * @param bStopBits Stop Bits (0 or 2)
	 * @throws BSDSR8JM_InvalidAccessException
	 * @throws BSDSR8JM_Kernel32Exception
	 */
	public void openSerial(String szPortName, BaudRate iSpeed,
			ByteLength bByteLength, Parity bParity,
			StopBits bStopBits) throws BSDSR8JM_InvalidAccessException,
			BSDSR8JM_Kernel32Exception {
		BSDSR8JM_DCB ourDCB = new BSDSR8JM_DCB();
		int dwLastErr = 0;
		
		bsdLogger.info( "COM Port: " + szPortName );
		
		if (dwDriverHandle != null) {
			bsdLogger.error( "openSerial: Port already open." );
			throw new BSDSR8JM_InvalidAccessException(0);
		}
		
		try {
			dwDriverHandle = BSDSR8JM_Kernel32.CreateFile(szPortName,
					BSDSR8JM_Kernel32.GenericRights.GENERIC_READ | BSDSR8JM_Kernel32.GenericRights.GENERIC_WRITE,
					0, BSDSR8JM_Kernel32.CreationDisposition.OPEN_EXISTING, 0);
		} catch (Throwable e) {
			
			if ( !BSDSR8JM_Kernel32.cargaKernel32_dll ) {
				bsdLogger.error( BSDSR8JM_Kernel32.excecaoFalhaCargaKernel32_dll );
			}
			
			bsdLogger.error( e );
			dwDriverHandle = null;
		}
		 
		
		if (dwDriverHandle == null) {			
			bsdLogger.info( "openSerial: Unable to open serial(null) " + szPortName );
			throw new BSDSR8JM_InvalidAccessException(1);
		} else if (dwDriverHandle
				.equals(Pointer.createConstant(4294967295L)) || dwDriverHandle.equals(Pointer.createConstant(-1L))) {
			
			bsdLogger.info( "openSerial: Unable to open serial(0xFFFFFFFFl) " + szPortName );
			
			dwDriverHandle = null;
			throw new BSDSR8JM_InvalidAccessException(1);
		}

		// Each setup step records only the last error code and carries on, so several failures
		// report just the final one; any nonzero code closes the port below.
		if (!BSDSR8JM_Kernel32.SetupComm(dwDriverHandle, 1024,
				1024)) {
			dwLastErr = BSDSR8JM_Kernel32.GetLastError();
		}
		if (!BSDSR8JM_Kernel32.GetCommState(dwDriverHandle,
				ourDCB)) {
			dwLastErr = BSDSR8JM_Kernel32.GetLastError();
		}
		// Config Serial com varialves passdas
		setupOurDCB(iSpeed, bByteLength, bParity, bStopBits, ourDCB);
		
		if (!BSDSR8JM_Kernel32.SetCommState(dwDriverHandle,
				ourDCB)) {
			dwLastErr = BSDSR8JM_Kernel32.GetLastError();
		}

		BSDSR8JM_CommTimeouts ctoTimeouts = new BSDSR8JM_CommTimeouts();
		if (!BSDSR8JM_Kernel32.GetCommTimeouts(dwDriverHandle,
				ctoTimeouts)) {
			dwLastErr = BSDSR8JM_Kernel32.GetLastError();
		}
		// -1 = MAXDWORD
		ctoTimeouts.ReadIntervalTimeout = -1;
		ctoTimeouts.ReadTotalTimeoutMultiplier = 0;
		ctoTimeouts.ReadTotalTimeoutConstant = 50;
		// A write that cannot finish in 2000 ms ends early, and writeBuffSerial then resends the
		// remainder.
		ctoTimeouts.WriteTotalTimeoutConstant = 2000;
		
		if (!BSDSR8JM_Kernel32.SetCommTimeouts(dwDriverHandle,
				ctoTimeouts)) {
			dwLastErr = BSDSR8JM_Kernel32.GetLastError();
		}

		if (!BSDSR8JM_Kernel32.SetCommMask(
				dwDriverHandle,
				BSDSR8JM_Kernel32.EventMasks.EV_TXEMPTY)) {
			dwLastErr = BSDSR8JM_Kernel32.GetLastError();
		}
		
		if (dwLastErr != 0) {
			// closeSerial resets dwDriverHandle, so the object can be opened again after a setup
			// failure.
			closeSerial();
			BSDSR8JM_Kernel32Exception ex = new BSDSR8JM_Kernel32Exception("openSerial: Setup error: "	+ dwLastErr);			
			throw ex;
		}
	}

	/**
	 * Unknown speeds fall back to 19200 and are logged, never thrown; 9600 is only the initial
	 * value and is overwritten in every branch.
	 */
	protected BaudRate intToBaudRate(int iSpeed) {
		BaudRate bRate = BaudRate.S_BAUD_9600;
		switch (iSpeed) {
		case 9600:
			bRate = BaudRate.S_BAUD_9600;
			break;
		case 19200:
			bRate = BaudRate.S_BAUD_19200;
			break;
		case 38400:
			bRate = BaudRate.S_BAUD_38400;
			break;
		case 57600:
			bRate = BaudRate.S_BAUD_57600;
			break;
		case 115200:
			bRate = BaudRate.S_BAUD_115200;
			break;
		default:
			bsdLogger.error( "Parametro baud_rate invalido. inicializado com padrao(19200)..." );
			bRate = BaudRate.S_BAUD_19200;
			break;
		}
		return bRate;
	}
		
	/**
	 * Configura DCB da porta serial com os atributos informados
	 * @param iSpeed
	 * @param bByteLength
	 * @param bParity
	 * @param bStopBits
	 * @param ourDCB Estrutura DCB a ser configurada.
	 */
	private void setupOurDCB(BaudRate iSpeed, ByteLength bByteLength, Parity bParity,
			StopBits bStopBits, BSDSR8JM_DCB ourDCB) {
		ourDCB.BaudRate = iSpeed.value;
		// Parity checking is enabled even when bParity is none; the Parity field decides what is
		// actually checked.
		ourDCB.setfParity( true );
		ourDCB.setfOutxCtsFlow(false);
		ourDCB.setfOutxDsrFlow(false);
		ourDCB.setfDtrControl(BSDSR8JM_DCB.DTRControlFlowValues.DTR_CONTROL_DISABLE);
		ourDCB.setfDsrSensitivity(false);
		ourDCB.setfTXContinueOnXoff(false);
		ourDCB.setfOutX(false);
		ourDCB.setfInX(false);
		ourDCB.setfErrorChar(false);
		ourDCB.setfNull(false);
		ourDCB.setfRtsControl(BSDSR8JM_DCB.RTSControlFlowValues.RTS_CONTROL_DISABLE);
		// Error abort is disabled so a line error does not halt further reads and writes until
		// cleared.
		ourDCB.setfAbortOnError(false);
		ourDCB.ByteSize = bByteLength.value;
		ourDCB.Parity = bParity.value;
		ourDCB.StopBits = bStopBits.value;
	}	

}
