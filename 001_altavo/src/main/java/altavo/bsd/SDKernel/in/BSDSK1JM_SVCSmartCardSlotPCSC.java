/*
 * Drives one PC/SC smart card reader through an XPAD wrapper and keeps its state in the
 * wReaderStatus bit mask. openService establishes a system-scope context and sets the ENABLED bit.
 * getStatus then polls the reader and recomputes the PRESENT, SWALLOWED, MUTE, CONNECTED and
 * REMOVED bits. controlSlot turns slot commands into bit changes plus calls to ManageSCardConnect,
 * the one place that connects, reconnects or disconnects the card handle. transmitAPDU refreshes
 * the status first and sends only while CONNECTED is set. Every command except NULL, DISABLE and
 * ENABLE requires the ENABLED bit to be set already.
 */
package altavo.bsd.SDKernel.in;

import altavo.bsd.SDKernel.enums.in.BSDSK1JM_CardDisconnect;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_CardState;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_Scope;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_ShareMode;
import altavo.bsd.SDKernel.exception.in.BSDSK1JM_XPADException;
import altavo.bsd.SDKernel.xpad.in.BSDSK1JM_XPADStandard;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BSDSK1JM_SVCSmartCardSlotPCSC extends BSDSK1JM_SVCSmartCardSlot {
	
	/**
	 * Logs to the root logger.
	 */
	private static Logger logger = Logger.getLogger("");
	
	/**
	 * Stays null if XPAD setup in the constructor failed; every service method goes through it.
	 */
	private BSDSK1JM_XPADStandard xpadStandard = null;
	
	public BSDSK1JM_SVCSmartCardSlotPCSC(String pszServiceName){
		super(pszServiceName);

		// A failure creating the XPAD layer is logged at SEVERE and not rethrown, so construction
		// itself completes.
		try{
			this.xpadStandard = new BSDSK1JM_XPADStandard(pszServiceName);
		}catch(BSDSK1JM_XPADException exc){
			logger.log(Level.SEVERE, "", exc);
		}
	}
	
	@Override
	public void openService(String pszConnectString) throws Exception {
	    // Reset first so that a failed open leaves no stale bits.
	    this.wReaderStatus = 0;

	    try
	    {
	        this.xpadStandard.cardEstablishContext(BSDSK1JM_Scope.SCARD_SCOPE_SYSTEM);

	        // ENABLE makes no change to the connection in ManageSCardConnect; it only passes the
	        // command check there.
	        this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_ENABLE);

	        // mark the reader as enabled
	        this.wReaderStatus = BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_ENABLED;

	        // do an initial smart card status check
	        this.getStatus(null);
	    }
	    catch (Exception exc)
	    {
	        // Any failure during open releases what was set up, then rethrows the same exception
	        // to the caller.
	        this.closeService();

	        throw exc;
	    }
	}
	
	@Override
	public void closeService() throws Exception {
	    // DISABLE disconnects with eject when a card handle exists, and it runs while the context
	    // is still held.
	    this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_DISABLE);
	    this.xpadStandard.cardReleaseContext();
	    // Zero clears ENABLED, so later getStatus calls return at once without querying the
	    // reader.
	    this.wReaderStatus = 0;
	}

	@Override
	public short getStatus(BSDSK1JM_ATR pATR) throws Exception {
	    // Remains null unless the card was connected and cardStatus succeeded; the ATR is copied
	    // only from a non-null result.
	    java.util.Hashtable<String, Object> status = null;

	    // a reader that is not enabled is not queried
		if ((this.wReaderStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_ENABLED) == 0)
	    {
	        // return with no change
	        return this.wReaderStatus;
	    }
		
	    // determine the current state of this specific reader
	    int dwEventState = this.xpadStandard.cardGetStatusChange(0);

	    // clear bits that we will be re-asserting
	    this.wReaderStatus &= ~(BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_SWALLOWED | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE);

	    // A mute card cannot stay connected, so CONNECTED is dropped before the connected-only
	    // query below.
	    if ((dwEventState & BSDSK1JM_CardState.SCARD_STATE_MUTE.getState())!= 0)
	    {
	    	this.wReaderStatus &= ~BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED;
	        this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE;
	    }

	    if ((this.wReaderStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) != 0)
	    {
	        try
	        {
	            // see if the card present is available
	            status = this.xpadStandard.cardStatus();
	        }
	        catch (Exception exc)
	        {
	            // the card cannot be queried: drop the connected state
	            this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_ENABLE);
	            // The card handle could not be queried, so the card is treated as removed; REMOVED
	            // stays set until a CONNECT, RESET or DISCONNECT command clears it.
	            this.wReaderStatus &= ~BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED;
	            this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_REMOVED;
	        }
	    }

	    // Example: status ENABLED|CONNECTED with an event state lacking the present bit ends as
	    // ENABLED|REMOVED; with the bit set it ends as ENABLED|CONNECTED|SWALLOWED|PRESENT.
	    if ((dwEventState & BSDSK1JM_XPADStandard.SCARD_STATE_PRESENT)!= 0)
	    {
	        // if the card state is still present, then acquire any status information the
	        // state memory indicates may have changed
	        if ((pATR != null) && ((this.wReaderStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) != 0) && (status != null))
	            pATR.setBytes((byte[]) status.get("atr"));

	        // SWALLOWED and PRESENT are asserted together whenever the reader reports a card.
	        this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_SWALLOWED;
	        this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT;
	    }
	    else if ((this.wReaderStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) != 0)
	    {
	        this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_REMOVED;
	        this.wReaderStatus &= ~BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED;
	    }

	    return this.wReaderStatus;
	}

	/**
	 * ManageSCardConnect
	 *
	 * Handles all direct manipulation of the connection to the smart card reader.
	 */
	private void ManageSCardConnect (BSDSK1JM_SCSCommand command) throws Exception
	{
	    // A fresh connection offers T0 or T1; a reconnect below widens this with RAW.
	    int 		dwProtocols 	 = BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T0 | BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T1;
	    BSDSK1JM_ShareMode 	dwShareMode = BSDSK1JM_ShareMode.SCARD_SHARE_SHARED;
	    // Default disposition; each command below that disconnects or reconnects overrides it.
	    BSDSK1JM_CardDisconnect dwAction 	 = BSDSK1JM_CardDisconnect.SCARD_LEAVE_CARD;

	    boolean 					bConnect 				= false;
	    boolean 					bDisconnect 			= false;
	    boolean 					boolOK 					= true;

	    // Stays empty, so the generic error thrown at the end carries an empty message.
	    java.lang.String 				szString 				= "";

	    // Command mapping: DISABLE and EJECT disconnect with eject, and DISCONNECT disconnects
	    // leaving the card. CONNECT connects leaving the card, RESET connects or reconnects with
	    // reset, and ENABLE does nothing. NULL, CONFISCATE, LATCH, LOCK_READER and UNLOCK_READER
	    // clear boolOK and end in SDR_ERROR_GENERIC.
	    if (command == BSDSK1JM_SCSCommand.SDSCS_COMMAND_DISABLE)
	    {
	        // disconnect the reader
	        bDisconnect = true;
	        dwAction = BSDSK1JM_CardDisconnect.SCARD_EJECT_CARD;
	    }
	    else
	    {
	    	if (command == BSDSK1JM_SCSCommand.SDSCS_COMMAND_EJECT)
	    	{
	            // disconnect the reader
	            bDisconnect = true;
	            dwAction = BSDSK1JM_CardDisconnect.SCARD_EJECT_CARD;
	    	}
	    	else
	    	{
	    		if (command == BSDSK1JM_SCSCommand.SDSCS_COMMAND_ENABLE)
	    		{
	                // enabling needs no change to the connection
	    		}
	    		else
	    		{
	    			if (command == BSDSK1JM_SCSCommand.SDSCS_COMMAND_CONNECT)
	    			{
	                    bConnect = true;
	                    dwAction = BSDSK1JM_CardDisconnect.SCARD_LEAVE_CARD;
	    			}
	    			else
	    			{
	    				if (command == BSDSK1JM_SCSCommand.SDSCS_COMMAND_DISCONNECT)
	    				{
	                        // disconnect the reader
	                        bDisconnect = true;
	                        dwAction = BSDSK1JM_CardDisconnect.SCARD_LEAVE_CARD;
	    				}
	    				else
	    				{
	    					if (command == BSDSK1JM_SCSCommand.SDSCS_COMMAND_RESET)
	    					{
	                            bConnect = true;
	                            dwAction = BSDSK1JM_CardDisconnect.SCARD_RESET_CARD;
	    					}
	    					else
	    						boolOK = false;
	    				}
	    			}
	    		}
	    	}
	    }

	    // Disconnecting is skipped when no card handle exists, so DISABLE or EJECT without a
	    // connection returns quietly.
	    if ((boolOK) && (bDisconnect) && (this.xpadStandard.getCard() != null))
	    {
	        try
	        {
	            this.xpadStandard.cardDisconnect(dwAction);
	        }
	        catch (BSDSK1JM_XPADException xpae)
	        {
	            // A failed disconnect is reported as SDR_ERROR_GENERIC, not as the XPAD exception.
	            boolOK = false;
	        }
	    }

	    if ((boolOK) && (bConnect))
	    {
	        // With no handle a fresh shared connection is opened. With one, the existing handle is
	        // reconnected using dwAction, which resets the card for RESET and leaves it for
	        // CONNECT.
	        if (this.xpadStandard.getCard() == null)
	        {
	            // connect to the reader
	            this.xpadStandard.cardConnect(dwShareMode, dwProtocols);
	        }
	        else
	        {
	            // reconnect with the wider protocol mask
	            dwProtocols = BSDSK1JM_XPADStandard.SCARD_PROTOCOL_RAW | BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T0 | BSDSK1JM_XPADStandard.SCARD_PROTOCOL_T1;

	            // Exceptions from connect or reconnect are not caught here and reach the caller
	            // directly.
	            this.xpadStandard.cardReconnect(dwShareMode, dwProtocols, dwAction);
	        }
	    }

	    if (!boolOK)
	    {
	        throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_GENERIC, szString);
	    }
	}
	
	/**
	 * Polls the reader through getStatus before every transmit and refuses with
	 * SDR_ERROR_ACCESS_CONDITIONS unless CONNECTED is still set, so a card removed since the last
	 * poll is caught before sending.
	 */
	@Override
	public void transmitAPDU(BSDSK1JM_APDU pAPDU) throws Exception {
	    // determine if the card is connected
	    if ((this.getStatus(null) & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) == 0)
	    {
	        // the card is not available.  return w/an error
	        throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_ACCESS_CONDITIONS);
	    }
	    
	    this.xpadStandard.TransmitAPDU(pAPDU);
	}

	@Override
	public void controlSlot(BSDSK1JM_SCSCommand bCommand) throws Exception {
		short 		wStatus;
		
		switch (bCommand)
	    {
	        case SDSCS_COMMAND_NULL:
	            // only status check requested
	            break;

	        // The status is zeroed before disconnecting, so the reader counts as disabled even
	        // when the disconnect throws.
	        case SDSCS_COMMAND_DISABLE:
	            // disable the reader
	            this.wReaderStatus = 0;
	            this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_DISABLE);
	            break;

	        case SDSCS_COMMAND_ENABLE:
	        	
	            // ENABLE on an already enabled reader does nothing. Otherwise the status becomes
	            // exactly ENABLED, dropping every other bit.
	            if ((this.wReaderStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_ENABLED) == 0)
	            {
	                // enable the reader only if it is not enabled yet
	                this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_ENABLE);
	                this.wReaderStatus = BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_ENABLED;
	            }
	            break;

	        // Every remaining command refreshes the status first and is refused with
	        // SDR_ERROR_ACCESS_CONDITIONS unless the reader is enabled.
	        default:
	            // other cases, determine the status first
	            wStatus = this.getStatus(null);

	            // see if the reader is enabled
	            if ((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_ENABLED) == 0)
	            {
	                // return with no change and an error

		            throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_ACCESS_CONDITIONS, "");
	            }

	            // perform the specified command
	            switch (bCommand)
	            {
	                case SDSCS_COMMAND_CONNECT:
	                    // Stale connection bits are cleared first; PRESENT comes from the
	                    // getStatus call just made.
	                    this.wReaderStatus &= ~(BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_REMOVED);

	                    // only initiate a re-connect if a card is actually present
	                    if ((this.wReaderStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT) != 0)
	                    {
	                        // on failure, mark the card as unusable
	                        try
	                        {
	                            this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_CONNECT);
	                            this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED;
	                        }
	                        catch (Exception exc)
	                        {
	                            // A failed connect is not rethrown. The card is flagged MUTE and
	                            // the method returns normally with CONNECTED clear.
	                            this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE;

	                            this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_ENABLE);
	                        }
	                    }
	                    break;

	                case SDSCS_COMMAND_DISCONNECT:
	                    // The bits are cleared before the attempt, so they stay cleared even if
	                    // the disconnect throws.
	                    this.wReaderStatus &= ~(BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_REMOVED);

	                    // attempt a disconnect
	                    this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_DISCONNECT);
	                    break;

	                case SDSCS_COMMAND_LOCK_READER:
	                    // LOCKED is set only after the transaction has begun; an exception from
	                    // the begin call leaves it clear.
	                    this.xpadStandard.cardBeginTransaction();
	                    this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_LOCKED;
	                    break;

	                case SDSCS_COMMAND_UNLOCK_READER:
	                    this.xpadStandard.cardEndTransaction(BSDSK1JM_CardDisconnect.SCARD_LEAVE_CARD);
	                    // LOCKED is cleared only when ending the transaction succeeds.
	                    this.wReaderStatus &= ~BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_LOCKED;
	                    break;

	                case SDSCS_COMMAND_RESET:
	                    this.wReaderStatus &= ~(BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_REMOVED);

	                    // only initiate a re-connect if a card is actually present
	                    if ((this.wReaderStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT) != 0)
	                    {
	                        // on failure, mark the card as unusable
	                        try
	                        {
	                            // Same flow as CONNECT, but an existing handle is reconnected with
	                            // a card reset.
	                            this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_RESET);
	                            this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED;
	                        }
	                        catch (Exception exc)
	                        {
	                            this.wReaderStatus |= BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE;

	                            this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_ENABLE);
	                        }
	                    }
	                    break;

	                // After ejecting, the status is set to exactly ENABLED, so PRESENT, LOCKED and
	                // the other bits stay cleared until the next getStatus.
	                case SDSCS_COMMAND_EJECT:
	                    this.wReaderStatus &= ~(BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED | BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_ENABLED);

	                    // disconnect and eject the card
	                    this.ManageSCardConnect(BSDSK1JM_SCSCommand.SDSCS_COMMAND_EJECT);

	                    // return the status to enabled
	                    this.wReaderStatus = BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_ENABLED;
	                    break;

	                // CONFISCATE and LATCH land here; NULL never does, because the outer switch
	                // handles it first.
	                case SDSCS_COMMAND_NULL:
					default:

	                    // we don't support this command
	                    throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_INVALID_PARAM, "");
	            }
	            
	            break;
	    }
	}
}
