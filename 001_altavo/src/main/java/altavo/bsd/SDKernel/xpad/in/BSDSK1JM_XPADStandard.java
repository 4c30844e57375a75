package altavo.bsd.SDKernel.xpad.in;

import altavo.bsd.SDKernel.enums.in.BSDSK1JM_CardDisconnect;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_CardState;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_Scope;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_ShareMode;
import altavo.bsd.SDKernel.exception.in.BSDSK1JM_ExceptionFactory;
import altavo.bsd.SDKernel.exception.in.BSDSK1JM_XPADException;
import altavo.bsd.SDKernel.in.BSDSK1JM_APDU;
import altavo.bsd.SDKernel.in.BSDSK1JM_ByteArray;
import altavo.bsd.SDKernel.in.BSDSK1JM_ESDException;
import altavo.bsd.SDKernel.in.BSDSK1JM_ErrorCodes;
import altavo.bsd.SDKernel.in.BSDSK1JM_KernelConstants;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;
import altavo.bsd.SDKernel.structures.in.BSDSK1JM_SCardIORequest;
import altavo.bsd.SDKernel.structures.in.BSDSK1JM_SCardReaderState;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Mapeia e invoca as diversas chamadas de função e procedimento das bibliotecas
 * nativas SmartCard.
 * <p>
 * Gerencia internamente as instância do contexto, reader e card emitidos pela
 * estrutura da API PCSC.
 * 
 * @see BSDSK1JM_CardLibraryClass
 */
public class BSDSK1JM_XPADStandard
{
    /** Biblioteca que invoca as funções nativas. */
    private BSDSK1JM_CardLibraryClass cardLibrary;

    public static final int SCARD_PROTOCOL_T0 = 1;
	public static final int SCARD_PROTOCOL_T1 = 2;

	public static final int SCARD_PROTOCOL_RAW = 65536;
	public static final int SCARD_STATE_PRESENT = 32;
	public static final int SCARD_STATE_MUTE = 512;

	public static final int XPAD_READER_STATUS_BIT_PRESENT = 1;
	public static final int XPAD_READER_STATUS_BIT_SWALLOWED = 2;;
	public static final int XPAD_READER_STATUS_BIT_LATCHED = 4;
	public static final int XPAD_READER_STATUS_BIT_TRACKS = 8;
	public static final int XPAD_READER_STATUS_BIT_MUTE = 256;
	public static final int XPAD_READER_STATUS_BIT_CONNECTED = 512;
	public static final int XPAD_READER_STATUS_BIT_REMOVED = 1024;
	public static final int XPAD_READER_STATUS_BIT_EXCLUSIVE = 16384;
	public static final int XPAD_READER_STATUS_BIT_ENABLED = 32768;

	public static final byte XPAD_READER_COMMAND_DISABLE = 1;
	public static final byte XPAD_READER_COMMAND_EJECT = 2;
	public static final byte XPAD_READER_COMMAND_ENABLE = 3;
	public static final byte XPAD_READER_COMMAND_CONNECT = 4;
	public static final byte XPAD_READER_COMMAND_DISCONNECT = 5;
	public static final byte XPAD_READER_COMMAND_RESET = 6;
    
    /** Contexto recebido pela função {@link #cardEstablishContext}*/
    private Pointer m_Context;

    private String m_Reader;
    private int m_Protocol;

    /** Cartão recebido pela função {@link #cardConnect}*/
    private Pointer m_Card;
    
    /**
     * These counters grow with every exchange in TransmitAPDU, including retries and GET RESPONSE
     * calls, and are never reset here.
     */
    private int m_APDUCount = 0;
 
    private int dwBytesIn;
	private int dwBytesOut;
    
    
    /**
     * Instancia um objeto responsável pelo controle do cartão inteligente.
     * 
     * @see			   BSDSK1JM_CardLibraryClass
     * @exception BSDSK1JM_XPADException Erro durante a instanciação da classe.
     */
    public BSDSK1JM_XPADStandard() throws BSDSK1JM_XPADException
    {
        cardLibrary = new BSDSK1JM_CardLibraryClass();
    }
    
	public BSDSK1JM_XPADStandard(String pszServiceName) throws BSDSK1JM_XPADException {
		this();
		// The reader name set here is the one used by connect, status and status-change calls.
		this.m_Reader = pszServiceName;
	}

    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardEstablishContext(int, int, int, PointerByReference)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * Establishes a smart card resource manager context
     * </td></tr>
     * </table>
     * 
     * @param scope uint value that can have one of the following values:
     * <tt><table border=1>
     * <tr><td>SCARD_SCOPE_USER</tr></td>
     * <tr><td>SCARD_SCOPE_TERMINAL</tr></td>
     * <tr><td>SCARD_SCOPE_SYSTEM</tr></td>
     * </table></tt>
     * </td></tr>
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     */
    public void cardEstablishContext(BSDSK1JM_Scope scope) throws BSDSK1JM_XPADException
    {
    	int dwScope = scope.getScopeValue();
        int retVal;
        PointerByReference phContext = new PointerByReference();

        retVal = cardLibrary.SCardEstablishContext(dwScope, 0, 0, phContext);
        if (retVal != 0) {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
        			"A funcao SCardEstablishContext deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                            + "Parametros: dwScope=" + dwScope + "; phContext=" + phContext);
        }
        // The context is stored only on success, so a failed call keeps any earlier context.
        m_Context = phContext.getValue();
        
        return;
    }
    
    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardListReaders(Pointer, String, Memory, NativeLongByReference)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * Provides the list of readers within a set of named reader groups.
     * </td></tr>
     * </table>
     * 
     * @return The names of the readers, or an empty array if no reader is available.
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     */
	public String[] cardListReaders() throws BSDSK1JM_XPADException {
		int retVal;
		NativeLongByReference pnStringSize = new NativeLongByReference();

		// Two-call pattern: the first call passes no buffer and only learns the byte size needed
		// for the reader list in pnStringSize.
		retVal = cardLibrary.SCardListReaders(this.m_Context, null, null, pnStringSize);
		
        if (retVal != 0)
        {
			// Having no reader is not an error here. The caller gets an empty array, which
			// readCardFirstReaderName turns into the no-reader error.
			if (retVal == BSDSK1JM_XPADException.SCARD_E_NO_READERS_AVAILABLE.longValue()) {
				return new java.lang.String[0];
			} else {			
                throw BSDSK1JM_ExceptionFactory.createException(retVal,
                        "A funcao SCardListReadersA deveria retornar 0 " +
                        "mas retornou um valor inesperado: " + retVal + ". "
                        + "Parametros: context=" + this.m_Context + "; "
                        + "readerLists=" + null + "; "
                                + "nStringSize=" + pnStringSize.getValue().intValue());
            }
        }

		// The buffer is sized exactly from the first call. If a reader is added between the two
		// calls, the second call can fail with a size error, which is thrown.
		Memory memReaders = new Memory(pnStringSize.getValue().intValue());

		retVal = cardLibrary.SCardListReaders(this.m_Context, null, memReaders, pnStringSize);
		
        if (retVal != 0)
        {
			
			if (retVal == BSDSK1JM_XPADException.SCARD_E_NO_READERS_AVAILABLE.longValue()) {
				return new java.lang.String[0];
			} else {
		                throw BSDSK1JM_ExceptionFactory.createException(retVal,
		                		"A funcao SCardListReaderGroups deveria retornar 0 " +
		                "mas retornou um valor inesperado: " + retVal + ". "
		                + "Parametros: context=" + this.m_Context + "; "
		                + "readerLists=" + getMemoryToString(memReaders) + "; "
	                + "nStringSize=" + pnStringSize.getValue().intValue());
		        }
       }
        
		List<String> readers = new ArrayList<String>();
        
            // The buffer holds null-separated reader names
            int offset = 0;
            String reader;
                // The list is a run of null-terminated names ending in an extra null. Stopping
                // when offset + 1 reaches the size skips that final terminator. Example:
                // "A\0BB\0\0" has size 6 and gives offsets 0 and 2, then stops at 5.
                while (((offset + 1) < pnStringSize.getValue().intValue())) {
                reader = memReaders.getString(offset);
                readers.add(reader);
                // The step adds one for the terminator. This assumes one byte per character, which
                // holds for the single-byte strings read by getString.
                offset += reader.length() + 1;
			}

		return readers.toArray(new String[] {});
	}

    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardConnect(Pointer, String, int, int, PointerByReference, NativeLongByReference)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * Establishes a connection between the calling application and a smart card contained
     * by a specific reader, within a given communication context.
     * </td></tr>
     * </table>
     * 
     * @param shareMode shareMode is an unsigned long int indicating whether there can be
     * multiple connections to the card. An enumeration of type
     * {@link BSDSK1JM_ShareMode} can be used instead.
     * 
     * @param preferredProtocols is a bitwise mask of acceptable protocols for the connection. Possible values
     * can be used by summing or using bitwise '|' one or more of the following values:
     * <tt><table border=1>
     * <tr><td>SCARD_PROTOCOL_T0</tr></td>
     * <tr><td>SCARD_PROTOCOL_T1</tr></td>
     * </table></tt>
     * 
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     *
     * @see {@link BSDSK1JM_CardLibraryClass#SCardConnect(Pointer, String, int, int, PointerByReference, NativeLongByReference)} 
     */
    public void cardConnect(BSDSK1JM_ShareMode shareMode, int preferredProtocols) throws BSDSK1JM_XPADException
    {
        int retVal;
        int dwShareMode = shareMode.getShareMode();
        PointerByReference pCard = new PointerByReference();
        NativeLongByReference pProtocol = new NativeLongByReference();

        retVal = cardLibrary.SCardConnect(this.m_Context, this.m_Reader, dwShareMode, preferredProtocols, pCard, pProtocol);

        if (retVal != 0) {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
        			"A funcao SCardConnectA deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                            + "Parametros: context=" + this.m_Context + "; reader=" + this.m_Reader
                            + "; shareMode=" + shareMode + "; preferredProtocols=" + preferredProtocols);
        }

        m_Card = pCard.getValue();
        // The negotiated protocol chooses the PCI structure in TransmitAPDU.
        m_Protocol = pProtocol.getValue().intValue();
        
        return;
    }
    
    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardStatus(Pointer, Memory, NativeLongByReference, NativeLongByReference, NativeLongByReference, byte[], NativeLongByReference)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * Provides the current status of a smart card in a reader. You can call it any time after 
     * a successful call to {@link #cardConnect(BSDSK1JM_ShareMode, int)}
     * and before successful call to {@link #cardDisconnect(BSDSK1JM_CardDisconnect)}
     * It does not affect the state of the reader or reader driver.
     * </td></tr>
     * </table>
     * 
     * @return map with results:
     * 
     * <ul>
     *      <li>"status" - Current state of the smart card in the reader.
     *          This is a bitwise OR of one or more of the following values:
     *              <tt><table border=1>
     *              <tr><td>SCARD_STATE_UNKNOWN</tr></td>
     *              <tr><td>SCARD_STATE_ABSENT</tr></td>
     *              <tr><td>SCARD_STATE_PRESENT</tr></td>
     *              <tr><td>SCARD_STATE_SWALLOWED</tr></td>
     *              <tr><td>SCARD_STATE_POWERED</tr></td>
     *              <tr><td>SCARD_STATE_NEGOTIABLE</tr></td>
     *              <tr><td>SCARD_STATE_SPECIFIC</tr></td>
     *              </table></tt>
     *      </li>
     * 
     *      <li>"protocol" - Current protocol, if any. See {@link #cardConnect(BSDSK1JM_ShareMode, int)}</li>
     * 
     *      <li>"atr" - Array of bytes with ATR of the smart card in the reader.</li>
     * <ul>
     * 
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     * @see {@link BSDSK1JM_CardLibraryClass#SCardStatus(Pointer, Memory, NativeLongByReference, NativeLongByReference, NativeLongByReference, byte[], NativeLongByReference)}
     */
    public Hashtable<String,Object> cardStatus() throws BSDSK1JM_XPADException {
        int retVal;
        
        NativeLongByReference pReaderLen = new NativeLongByReference();
        NativeLongByReference pState = new NativeLongByReference();
        NativeLongByReference pProtocol = new NativeLongByReference();
        
        // A 32-byte buffer is offered for the ATR. pATRLen goes in as that capacity and comes back
        // holding the real length, which sizes the copy below.
        byte[] byteATR = new byte[32];
        NativeLongByReference pATRLen = new NativeLongByReference(
                new NativeLong(byteATR.length)
            );

		// This buffer is filled but never handed to SCardStatus; the call passes null for the
		// reader name. Only pReaderLen is passed as the name length.
		int memSize = this.m_Reader.length() + 2;
        Memory memReaderNames = new Memory(memSize);
        memReaderNames.setString(0, m_Reader);
        pReaderLen.setValue(new NativeLong(memSize));
        
		retVal = cardLibrary.SCardStatus(m_Card, null, pReaderLen, pState, pProtocol, byteATR, pATRLen);

        if (retVal != 0) {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
        			"A funcao SCardStatusA deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                            + "Parametros: hCard=" + m_Card + "; szReaderName=" + null);
        }
        
        // Only the bytes the card reported are returned, so the "atr" entry holds no trailing zero
        // padding.
        byte[] result = new byte[pATRLen.getValue().intValue()];
        
        for (int i = 0; i < result.length; i++) {
            result[i] = byteATR[i];
        }
        
        Hashtable<String,Object> retHash = new Hashtable<String,Object>();
        retHash.put("status",    new Integer(pState.getValue().intValue()));
        retHash.put("protocol",  new Integer(pProtocol.getValue().intValue()));
        retHash.put("atr",       result);

        return retHash;
    }
    
    /** 
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardTransmit(Pointer, BSDSK1JM_SCardIORequest, byte[], int, BSDSK1JM_SCardIORequest, byte[], NativeLongByReference)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * Function <tt>SCardTransmit</tt> sends a service request to the smart card and expects to receive data back from the card.
     * </td></tr>
     * </table>
     * 
     * @param pcbaCommand command to transmit.
     * @param pSCardIO protocol control information (PCI) for the send protocol.
     * 
     * @return array of bytes with the response from the card.
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     */
    private byte[] cardTransmit(byte[] pcbaCommand, BSDSK1JM_SCardIORequest pSCardIO) throws BSDSK1JM_XPADException {
        int retVal;

		// The 514-byte receive buffer holds up to 512 data bytes plus the two status bytes.
		// pRecvLength goes in as capacity and comes back as the received length.
		byte[] pbRecvBuffer = new byte[514];
		NativeLongByReference pRecvLength = new NativeLongByReference(
			new NativeLong(514L));
        
        int dwCommandLen = pcbaCommand.length;

		retVal = cardLibrary.SCardTransmit(m_Card, pSCardIO, pcbaCommand, dwCommandLen, null, pbRecvBuffer, pRecvLength);

        if (retVal != 0) {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
        			"A funcao SCardTransmit deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                            + "Parametros: hCard=" + m_Card + "; pcbaCommand=" +
                            BSDSR8JM_Utils.convertBytesToStringHexa(pcbaCommand) + "; dwCommandLen=" + dwCommandLen);
        }

        // The result is cut to the received length, so callers can read the status word from the
        // last two bytes.
        byte[] result = new byte[pRecvLength.getValue().intValue()];

        for (int i = 0; i < result.length; i++) {
            result[i] = pbRecvBuffer[i];
        }
        
        return result;
    }
    
    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardDisconnect(Pointer, int)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * The <tt>SCardDisconnect</tt> function terminates a connection previously opened between
     * the calling application and a smart card in the target reader. 
     * </td></tr>
     * </table>
     * @param disposition action to take on the card in the connected reader on close:
     * <tt><table border=1>
     * <tr><td>SCARD_LEAVE_CARD</tr></td>
     * <tr><td>SCARD_RESET_CARD</tr></td>
     * <tr><td>SCARD_UNPOWER_CARD</tr></td>
     * <tr><td>SCARD_EJECT_CARD</tr></td>
     * </table></tt>
     * 
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     * 
     * @see {@link BSDSK1JM_CardLibraryClass#SCardDisconnect(Pointer, int)}
     */
    public void cardDisconnect(BSDSK1JM_CardDisconnect disposition) throws BSDSK1JM_XPADException
    {
        int retVal;
        int hDisposition = disposition.getAction();
    	retVal = cardLibrary.SCardDisconnect(this.m_Card, hDisposition);
        if (retVal != 0)
        {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
                "A funcao SCardDisconnect deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                        + "Parametros: Card=" + this.m_Card + "; "
                        + "hDisposition=" + hDisposition);
        }
        // The handle is cleared only after a successful disconnect. After a failure m_Card still
        // points at the old card, and ManageSCardConnect will try to reconnect it.
        m_Card = null;
        return;
    }

    public int getReaderStatusX(int hCard, int hContext, int initialReaderStatus, String readerName) throws BSDSK1JM_XPADException
	{
		int wReaderStatus = initialReaderStatus;

		// The reader status word only changes when the enabled bit is set; otherwise
		// initialReaderStatus is returned unchanged.
		if ((wReaderStatus & XPAD_READER_STATUS_BIT_ENABLED) != 0)
		{
			// A timeout of zero makes the status query return at once instead of blocking until
			// the reader changes.
			int newEventState = this.cardGetStatusChange(0);
			
			// Present, swallowed and mute are cleared first so they only reflect the fresh event
			// state read above, never a value carried over from the caller.
			wReaderStatus &= ~(XPAD_READER_STATUS_BIT_PRESENT | XPAD_READER_STATUS_BIT_SWALLOWED | XPAD_READER_STATUS_BIT_MUTE);

			// A mute card drops the connected bit and sets the reader mute bit, so the status
			// reports mute and not connected.
			if ((newEventState & SCARD_STATE_MUTE) != 0)
			{
				wReaderStatus &= ~XPAD_READER_STATUS_BIT_CONNECTED;
				wReaderStatus |= XPAD_READER_STATUS_BIT_MUTE;
			}

			// Only a word still marked connected is checked against the card handle, to find out
			// whether the card went away while the connection was held.
			if ((wReaderStatus & XPAD_READER_STATUS_BIT_CONNECTED) != 0)
			{
				int dwReaderLen = m_Reader.length() + 1;
				NativeLong pcchReaderLen = new NativeLong(dwReaderLen);
				NativeLong pdwState = new NativeLong(0);
				NativeLong pdwProtocol = new NativeLong(0);
				byte[] byteAtr = new byte[32];
				NativeLong pbcAtrLen = new NativeLong(-1);

				int retVal = cardLibrary.SCardStatus(m_Card, null, new NativeLongByReference(pcchReaderLen), new NativeLongByReference(pdwState), new NativeLongByReference(pdwProtocol), byteAtr, new NativeLongByReference(pbcAtrLen));
				
                long lResult = retVal;

				// When the status call reports the card as removed, the enable command runs
				// ManageSCardConnect, which sets no connect or disconnect flag for that command.
				// The word then moves from connected to removed.
				if (lResult == BSDSK1JM_XPADException.SCARD_W_REMOVED_CARD.longValue()) {
					this.ManageSCardConnect(XPAD_READER_COMMAND_ENABLE);
					wReaderStatus &= ~XPAD_READER_STATUS_BIT_CONNECTED;
					wReaderStatus |= XPAD_READER_STATUS_BIT_REMOVED;
				}
			}

			// SCARD_STATE_PRESENT in the event state sets both the present and swallowed bits.
			// Example: 0x8200 with a present event becomes 0x8203.
			if ((newEventState & SCARD_STATE_PRESENT) != 0) {
				wReaderStatus |= XPAD_READER_STATUS_BIT_SWALLOWED;
				wReaderStatus |= XPAD_READER_STATUS_BIT_PRESENT;
			} else if ((wReaderStatus & XPAD_READER_STATUS_BIT_CONNECTED) != 0) {
				wReaderStatus |= XPAD_READER_STATUS_BIT_REMOVED;
				wReaderStatus &= ~XPAD_READER_STATUS_BIT_CONNECTED;
			}

		}

		return wReaderStatus;
	}

	public void ManageSCardConnect(byte bCommand)throws BSDSK1JM_XPADException {
		int dwProtocols = 0;
		BSDSK1JM_ShareMode shareMode = null;
		BSDSK1JM_CardDisconnect dwAction = null;
		
		boolean bConnect = false;
		boolean bDisconnect = false;

		// Commands outside the listed cases, including enable, leave both flags false, so the
		// method does nothing.
		switch (bCommand) {
			case BSDSK1JM_XPADStandard.XPAD_READER_COMMAND_DISABLE:
				bDisconnect = true;
				dwAction = BSDSK1JM_CardDisconnect.SCARD_EJECT_CARD;
				break;

			case BSDSK1JM_XPADStandard.XPAD_READER_COMMAND_EJECT:
				bDisconnect = true;
				dwAction = BSDSK1JM_CardDisconnect.SCARD_EJECT_CARD;
				break;

			case BSDSK1JM_XPADStandard.XPAD_READER_COMMAND_CONNECT:
				bConnect = true;
				dwAction = BSDSK1JM_CardDisconnect.SCARD_LEAVE_CARD;
				shareMode = BSDSK1JM_ShareMode.SCARD_SHARE_SHARED;
				dwProtocols = BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T0 | BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T1;
				break;

			case BSDSK1JM_XPADStandard.XPAD_READER_COMMAND_DISCONNECT:
				bDisconnect = true;
				dwAction = BSDSK1JM_CardDisconnect.SCARD_RESET_CARD;
				break;

			case BSDSK1JM_XPADStandard.XPAD_READER_COMMAND_RESET:
				bConnect = true;
				dwAction = BSDSK1JM_CardDisconnect.SCARD_RESET_CARD;
				shareMode = BSDSK1JM_ShareMode.SCARD_SHARE_EXCLUSIVE;
				dwProtocols = BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T0 | BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T1;
				break;
		}

		// The disconnect runs before any connect, and only when a card handle is held. This avoids
		// passing a null handle to SCardDisconnect.
		if (bDisconnect) {
			if (this.m_Card != null) {
				this.cardDisconnect(dwAction);
				this.m_Card = null;
			}
		}

		// With a live handle, the connect and reset commands reconnect with their share mode and
		// action instead of opening a second connection. Reset thereby resets the card and takes
		// exclusive access.
		if(bConnect) {
			if (this.m_Card == null) {
				this.cardConnect(shareMode, dwProtocols);
			} else {
				this.cardReconnect(shareMode, dwProtocols, dwAction);
			}
		}
	}

    public void cardReconnect(BSDSK1JM_ShareMode shareMode, int preferredProtocols, BSDSK1JM_CardDisconnect cardAction) throws BSDSK1JM_XPADException
    {
        int retVal;
        int dwShareMode = shareMode.getShareMode();
        IntByReference protocolByRef = new IntByReference();
        int action = cardAction.getAction();

        retVal = cardLibrary.SCardReconnect(this.m_Card, dwShareMode, preferredProtocols, action, protocolByRef);

        if (retVal != 0)
        {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
                "A funcao SCardReconnect deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                        + "Parametros: context=" + this.m_Context + "; "
                        + "reader=" + this.m_Reader + "; "
                        + "shareMode=" + shareMode + "; preferredProtocols=" + preferredProtocols);
        }

        this.m_Protocol = protocolByRef.getValue();
        
        return;
    }
    
    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardGetStatusChange(Pointer, int, BSDSK1JM_SCardReaderState[], int)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * The function blocks execution until the current availability of the cards in a specific set
     * of readers changes.
     * </td></tr>
     * </table>
     * 
     * @param timeout maximum amount of time, in milliseconds, to wait for an action.
     * A value of zero causes the function to return immediately.
     * 
     * @return state of the reader.
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     * 
     * @see {@link BSDSK1JM_CardLibraryClass#SCardGetStatusChange(Pointer, int, BSDSK1JM_SCardReaderState[], int)} 
     */
    public int cardGetStatusChange(int timeout) throws BSDSK1JM_XPADException {
        
    	BSDSK1JM_SCardReaderState state = new BSDSK1JM_SCardReaderState();
        state.szReader = this.m_Reader;
        state.setCurrentState(BSDSK1JM_CardState.SCARD_STATE_UNAWARE.getState());
        
        BSDSK1JM_SCardReaderState[] states = new BSDSK1JM_SCardReaderState[1];
        states[0] = state;

        long retVal;
    	retVal = cardLibrary.SCardGetStatusChange(this.m_Context, timeout, states, states.length);
        if (retVal != 0L)
        {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
        		    "A funcao SCardGetStatusChangeA deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                            + "Parametros: context=" + this.m_Context + "; "
                            + "timeout=" + timeout + "; "
                            + "readerName=" + this.m_Reader);
                }
        // With the state set to unaware, the call reports the current reader state at once instead
        // of waiting for a change.
        return states[0].getEventState();
        
    }
    
    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardReleaseContext(Pointer)}.
     * <table border=1 cellpadding=5>
     * <tr><td>
     * The <tt>SCardReleaseContext</tt> function closes an established resource manager context,
     * freeing any resources allocated under that context, including
     * releasing all locks and canceling any action related to the context.
     * </td></tr>
     * </table>
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     * @see {@link BSDSK1JM_CardLibraryClass#SCardReleaseContext(Pointer)}
     */
    public void cardReleaseContext() throws BSDSK1JM_XPADException
    {
        long retVal;

    	// The context field is cleared before the return code is checked, so even a failed release
    	// leaves no context. The error text therefore always shows context=null.
    	retVal = cardLibrary.SCardReleaseContext(this.m_Context);
        m_Context = null;

        if (retVal != 0L)
        {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
                "A funcao SCardReleaseContext deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                        + "Parametros: context=" + this.m_Context );
        }
        
        return;
    }
    
    /**
     *  Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardBeginTransaction(Pointer)}
     *  <table border=1 cellpadding=5>
     * <tr><td>
     * Establishes a temporary exclusive access mode for doing a series of commands in a transaction.
     * You might want to use transaction APIs to set up a series of operations on the card
     * so that other applications can't interfere with the current series of operations.
     * The transaction SmartCardAPI provides is relative to other applications accessing the
     * same card; transaction APIs do not manage thread access to the same card context.
     * </td></tr>
     * </table>
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     * @see {@link BSDSK1JM_CardLibraryClass#SCardBeginTransaction(Pointer)}
     */
    public void cardBeginTransaction() throws BSDSK1JM_XPADException
    {
    	long retVal;
        
        retVal = cardLibrary.SCardBeginTransaction(this.m_Card);

        if (retVal != 0L)
        {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
                "A funcao SCardBeginTransaction deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                        + "Parametros: card=" + this.m_Card);
        }
        
        return;
    }

    /**
     * Wrapper para função {@link BSDSK1JM_CardLibraryClass#SCardEndTransaction(Pointer, int)}
     * <table border=1 cellpadding=5>
     * <tr><td>
     * Completes a transaction in a smart card reader 
     * </td></tr>
     * </table>
     * @param 	cardAction Action to take on the card in the connected reader on close:
     * <table border=1>
     * <tr><td>SCARD_EJECT_CARD</tr></td>
     * <tr><td>SCARD_LEAVE_CARD</tr></td>
     * <tr><td>SCARD_RESET_CARD</tr></td>
     * <tr><td>SCARD_UNPOWER_CARD</tr></td>
     * </table>
     * @exception BSDSK1JM_XPADException Erro durante a execução do método.
     * @see {@link BSDSK1JM_CardLibraryClass#SCardEndTransaction(Pointer, int)}
     */
    public void cardEndTransaction(BSDSK1JM_CardDisconnect cardAction) throws BSDSK1JM_XPADException
    {
    	long retVal;

        int action = cardAction.getAction();
        
        retVal = cardLibrary.SCardEndTransaction(this.m_Card, action);
        if (retVal != 0)
        {
        	throw BSDSK1JM_ExceptionFactory.createException(retVal,
                "A funcao SCardEndTransaction deveria retornar 0 mas retornou um valor inesperado: " + retVal + ". "
                        + "Parametros: card=" + this.m_Card + ", cardAction=" + cardAction);
        }
        
        return;
    }

    /**
     * Transmit command to instaced card.
     * <p>
     * Makes a transmission in T0 protocol and if the card responds checking if
     * the return indicates that we want more data and perform the request.
     * <p>
     * @param command Command to transmit.
     * @return Card Response.
     * @throws BSDSK1JM_XPADException Error during execution of the method.
     */
    public String transmit(String command) throws BSDSK1JM_XPADException {
            byte[] pcbaCommand = BSDSR8JM_Utils.getStringToBytes(command);

            BSDSK1JM_SCardIORequest pSCardIO = new BSDSK1JM_SCardIORequest();
            // transmit always uses T0 regardless of the negotiated m_Protocol. cbPciLength 8 is
            // the size of the protocol control structure.
            pSCardIO.dwProtocol = SCARD_PROTOCOL_T0;
            pSCardIO.cbPciLength = 8;
            
            byte[] mainResult = cardTransmit(pcbaCommand, pSCardIO);

            // SW1 0x61: more response bytes available, fetch them with GET RESPONSE
            if (mainResult[mainResult.length - 2] == 0x61) {
                // GET RESPONSE (CLA 00, INS C0, P1 00, P2 00) with Le taken from SW2, which is
                // the count of bytes still waiting.
                byte[] secondCommand = { 0x00, (byte) 0xc0, 0x00, 0x00, mainResult[mainResult.length - 1]  };

                byte[] secondResult = cardTransmit(secondCommand, pSCardIO);

                // The returned hex joins the whole first reply, including its 61xx status, with
                // the second reply.
                return  BSDSR8JM_Utils.convertBytesToStringHexa(mainResult) +
                        BSDSR8JM_Utils.convertBytesToStringHexa(secondResult);
            }  

            return BSDSR8JM_Utils.convertBytesToStringHexa(mainResult);
    }

    /**
     * Transmit APDU to currently connected card.
     * @param pAPDU	   APDU to be transmited.
     * @throws BSDSK1JM_ESDException Error during execution of the method.
     */
    public void TransmitAPDU(BSDSK1JM_APDU pAPDU) throws Exception
    {
            byte[]	   baCommandBuffer =				 new byte[515];
            byte[]	   baRespBuffer =				 new byte[514];
            int			 dwCmdBufferLen;
            int			 dwRespBufferLen;
            BSDSK1JM_SCardIORequest pSCardIO;

            switch (m_Protocol)
            {
            case SCARD_PROTOCOL_T0:
                pSCardIO = new BSDSK1JM_SCardIORequest();
                pSCardIO.dwProtocol  = SCARD_PROTOCOL_T0;
                pSCardIO.cbPciLength = 8;

                // Under T0 a command cannot carry both outgoing data and an expected response
                // length. When both are present the expected length is dropped, and the data is
                // then fetched through GET RESPONSE.
                if (pAPDU.GetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_LE) > 0 && pAPDU.GetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_LC) > 0 )
                            pAPDU.SetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_LE, 0);
                // Under T0 the expected length is capped at 0x100 (256), the largest single-byte
                // Le can express.
                if (pAPDU.GetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_LE) > 0x100)
                            pAPDU.SetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_LE, 0x100);

                break;

            case SCARD_PROTOCOL_T1:
                pSCardIO = new BSDSK1JM_SCardIORequest();
                pSCardIO.dwProtocol  = SCARD_PROTOCOL_T1;
                pSCardIO.cbPciLength = 8;
                break;

            default:
                // Only T0 and T1 are handled. Any other negotiated protocol, including 0 before
                // cardConnect, fails before anything is sent.
                throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_DATA);
            }

            // Setup the command buffer and then transmit!
            dwCmdBufferLen = pAPDU.GetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_APDU);
            // The command may not exceed the 515-byte command buffer.
            if (dwCmdBufferLen > baCommandBuffer.length)
            {
                    throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_LENGTH);
            }

            baCommandBuffer = BSDSK1JM_ByteArray.SetFirstNBytes(baCommandBuffer, 0, pAPDU.GetBuffer(), dwCmdBufferLen);
            baRespBuffer = cardTransmit(pAPDU.GetBuffer(), pSCardIO);
            dwRespBufferLen = baRespBuffer.length;

            // Update stats.
            m_APDUCount++;
            dwBytesOut += dwCmdBufferLen;
            dwBytesIn += dwRespBufferLen;

            // A two-byte reply of 6Cxx means the card asked for a different Le of xx. The command
            // is sent again with that Le, and the counters are updated for that extra exchange.
            if (dwRespBufferLen == 2 && baRespBuffer[0] == 0x6C)
            {
                    baCommandBuffer[4] = baRespBuffer[1];
                    dwRespBufferLen = baRespBuffer.length;
                    baRespBuffer = cardTransmit(BSDSK1JM_ByteArray.GetSection(baCommandBuffer, 0, dwCmdBufferLen), pSCardIO);
                    dwRespBufferLen = baRespBuffer.length;

                    // Update stats again.
                    m_APDUCount++;
                    dwBytesOut += dwCmdBufferLen;
                    dwBytesIn += dwRespBufferLen;
            }

            // OK if there are more bytes then we need to make a GET_RESPONSE call!
            if (baRespBuffer[dwRespBufferLen - 2] == 0x61)
            {
                int dwTotalResponseLength = 0;
                byte[] baCmdGetResponseBuffer;

                do
                {
                    baCmdGetResponseBuffer = new byte[5];
                    baCmdGetResponseBuffer[0] = 0x00;  // CLA
                    baCmdGetResponseBuffer[1] = (byte) 0xC0;  // INS
                    baCmdGetResponseBuffer[2] = 0x00;  // P1
                    baCmdGetResponseBuffer[3] = 0x00;  // P2
                    baCmdGetResponseBuffer[4] = 0x00;  // LE

                    // if this is not the first time through then we have bytes to copy
                    // from the last serial IO
                    if (dwRespBufferLen > 2)
                    {
                            pAPDU.SetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_APDU, dwTotalResponseLength + dwRespBufferLen - 2);
                            pAPDU.setBytes(baRespBuffer, dwRespBufferLen - 2, dwTotalResponseLength);
                            dwTotalResponseLength += dwRespBufferLen - 2;
                    }

                    dwCmdBufferLen = baCmdGetResponseBuffer.length;
                    // Le for the next GET RESPONSE is the xx from the previous 61xx status.
                    baCmdGetResponseBuffer[4] = baRespBuffer[dwRespBufferLen - 1];
                    
                    baRespBuffer = cardTransmit(baCmdGetResponseBuffer, pSCardIO);
                    dwRespBufferLen = baRespBuffer.length;

                    // Update stats again.
                    m_APDUCount++;
                    dwBytesOut += dwCmdBufferLen;
                    dwBytesIn += dwRespBufferLen;
                }
                while (baRespBuffer[dwRespBufferLen - 2] == 0x61);
                
                // Now update the APDU, return control to user with full buffer from vitual APDU atomic transaction.
                pAPDU.SetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_APDU, dwTotalResponseLength + dwRespBufferLen);
                pAPDU.setBytes(baRespBuffer, dwRespBufferLen, dwTotalResponseLength);
            }
            else
            {
            	// Without chaining the APDU holds the single reply, including its status bytes.
            	pAPDU.SetLength(BSDSK1JM_KernelConstants.SDAPDU_LEN_APDU, dwRespBufferLen);
                pAPDU.setBytes(baRespBuffer, dwRespBufferLen, 0);
            }
    }

    /**
     * Returns the null-terminated string stored at the start of the memory block.
     * 
     * @param memory Memory block to read.
     * @return	The string read, or <tt>null</tt> if memory is <tt>null</tt>.
     */
    private static final String getMemoryToString(Memory memory) {
        // A null buffer gives null so the error message can still be built.
        if (memory == null) {
                return null;
        }
        return memory.getString(0);
    }

	public void readCardFirstReaderName() throws BSDSK1JM_XPADException {
		String[] readers = cardListReaders();
		if (readers.length == 0) {
			throw BSDSK1JM_ExceptionFactory.createException(BSDSK1JM_XPADException.SCARD_E_NO_READERS_AVAILABLE,
					"Nenhuma leitora encontrada.");
		}
		this.m_Reader = readers[0];
	}
	
	/**
	 * Retorna instância do contexto recebido pela função {@link #cardEstablishContext}.
	 * @return Instância do Contexto.
	 */
	public Pointer getContext() {
		return this.m_Context;
	}
	
	/**
	 * Retorna instância do cartão recebido pela função {@link #cardConnect}.
	 * @return Instância do cartão.
	 */
	public Pointer getCard() {
		return this.m_Card;
	}

	public int getProtocol() {
		return this.m_Protocol;
	}
}
