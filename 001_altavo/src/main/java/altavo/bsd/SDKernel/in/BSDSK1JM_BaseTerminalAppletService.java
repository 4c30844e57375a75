/*
 * Manages one smart-card reader slot for a terminal. Open picks a reader by name or takes the
 * first listed one, gets a slot service from the factory and opens it, then calls the subclass
 * hook OnReaderOpen. CheckCardPresence is polled to read the slot status, fire the removal and
 * insertion hooks and keep the card-present flag and ATR current. GetATR and
 * SecureChannelExecScript need an open slot and a card seen as present. SecureChannelExecScript
 * sends the commands of a script to the card and returns a rebuilt response TLV, leaving a
 * five-byte result for getIssuerScriptResults. Close calls OnReaderClose and releases the slot so
 * Open can run again.
 */
package altavo.bsd.SDKernel.in;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;
import altavo.bsd.SDKernel.enums.in.BSDSK1JM_Scope;
import altavo.bsd.SDKernel.exception.in.BSDSK1JM_XPADException;
import altavo.bsd.SDKernel.xpad.in.BSDSK1JM_XPADStandard;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BSDSK1JM_BaseTerminalAppletService extends BSDSK1JM_BaseService {

    /**
     * Logger.getLogger("") is the root logger, so these warnings go to the root handlers.
     */
    private static Logger logger = Logger.getLogger("");

    private BSDSK1JM_BaseServiceFactory psfSmartCardSlotFactory;
    /**
     * Null means no reader is open; most public methods check this and throw NOT_OPENED.
     */
    private BSDSK1JM_SVCSmartCardSlot psvcslotReader;
    private String strActiveReader;
    /**
     * Cache of reader names. ListReaders fills it, and it is refilled only when empty. Close and
     * failed enumeration empty it, so the next lookup lists the readers again.
     */
    private ArrayList<String> oaReaders = new ArrayList<String>();
    BSDSK1JM_ATR atrCardATR;
    /**
     * Only CheckCardPresence changes this flag, and the constructor starts it at false.
     */
    boolean boolCardPresent;
    private byte[] aidSelected;

    protected abstract void OnReaderOpen() throws Exception;

    protected abstract void OnReaderClose();

    protected abstract void OnCardInsert(boolean bInserted) throws Exception;

    protected abstract void OnCardRemove();

    public BSDSK1JM_BaseTerminalAppletService(BSDSK1JM_BaseServiceFactory psfSmartCardSlotFactory) {
        super("TerminalAppletService");
        this.psfSmartCardSlotFactory = psfSmartCardSlotFactory;
        this.aidSelected = null;
        this.atrCardATR = null;
        this.psvcslotReader = null;
        this.strActiveReader = "";
        this.boolCardPresent = false;
    }

    /**
     * A null, empty or "DEFAULT" name takes reader index 0. A second Open without a Close fails
     * with ALREADY_OPENED.
     */
    public void Open(String pszReaderName) throws BSDSK1JM_EAPSException {
        try {
            if (this.psvcslotReader != null) {
                throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_ALREADY_OPENED);
            }

            String strReaderName;

            if ((pszReaderName == null) || ("DEFAULT".equals(pszReaderName)) || ("".equals(pszReaderName))) {
                strReaderName = GetReaderName(0);
            } else {
                strReaderName = pszReaderName;
            }

            // The factory result is cast to the slot type. A null result becomes INVALID_PARAM,
            // which the first catch passes through.
            this.psvcslotReader = ((BSDSK1JM_SVCSmartCardSlot) this.psfSmartCardSlotFactory.getServiceInstance(strReaderName));
            if (this.psvcslotReader == null) {
                throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_PARAM);
            }

            this.psvcslotReader.openService("");
            this.strActiveReader = strReaderName;
            this.aidSelected = null;
            // The active reader name is set before OnReaderOpen. A subclass hook that fails falls
            // into the generic catch below, which drops the slot.
            OnReaderOpen();
        } catch (BSDSK1JM_EAPSException e) {
            // Passed on unchanged, so errors from GetReaderName such as EMPTY_READER_LIST keep
            // their own code and do not become READER_NOT_FOUND.
            throw e;
        } catch (BSDSK1JM_ESDException e) {
            logger.log(Level.WARNING, "", e);

            // The slot reference is dropped so a later Open is not refused as already opened. Two
            // library load codes get their own errors, and any other kernel error is reported as
            // READER_NOT_FOUND.
            if (this.psvcslotReader != null) {
                this.psvcslotReader = null;
            }

            if (e.getSdrErrorCode() == BSDSK1JM_ErrorCodes.SDR_FATAL_WINSCARD_LOAD_FAILED) {
                throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_LIBRARY_LOAD_FAILED);
            }

            if (e.getSdrErrorCode() == BSDSK1JM_ErrorCodes.SDR_FATAL_WINSCARD_CORRUPT) {
                throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_LIBRARY_CORRUPT);
            }
            logger.log(Level.WARNING, "", e);
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_READER_NOT_FOUND);
        } catch (Exception e) {
            logger.log(Level.WARNING, "", e);
            this.psvcslotReader = null;
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_READER_NOT_FOUND);
        }
    }

    /**
     * Lists the readers if the cache is empty. Valid indexes run from 0 to size minus 1. With two
     * readers, index 2 throws INVALID_INDEX.
     */
    public String GetReaderName(int iReaderIndex) throws BSDSK1JM_EAPSException {
        if (this.oaReaders.size() == 0) {
            ListReaders();
        }
        if (this.oaReaders.size() == 0) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_EMPTY_READER_LIST);
        }

        if ((iReaderIndex < 0) || (iReaderIndex >= this.oaReaders.size())) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_INDEX);
        }

        return this.oaReaders.get(iReaderIndex);
    }

    public BSDSK1JM_ATR GetATR() throws BSDSK1JM_EAPSException {


        if (this.psvcslotReader == null) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_NOT_OPENED);
        }
        if (!this.boolCardPresent) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_CARD_NOT_YET_PRESENT);
        }
        return this.atrCardATR;

    }

    public String GetActiveReader() throws BSDSK1JM_EAPSException {
        if (this.psvcslotReader == null) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_NOT_OPENED);
        }
        return this.strActiveReader;

    }

    /**
     * Never throws. A failed enumeration shows up as a count of 0.
     */
    public int GetReaderCount() {
        if (this.oaReaders.size() <= 0) {
            ListReaders();
        }
        return this.oaReaders.size();

    }

    /**
     * Opens a system-scope context, lists the readers and releases the context. Any exception
     * leaves the cache empty, so callers see a failure as no readers at all.
     */
    private void ListReaders() {
        try {
            this.oaReaders.clear();
            BSDSK1JM_XPADStandard xPad = new BSDSK1JM_XPADStandard();
            xPad.cardEstablishContext(BSDSK1JM_Scope.SCARD_SCOPE_SYSTEM);
            String[] readers = xPad.cardListReaders();
            xPad.cardReleaseContext();
            for (String readerName : readers) {
                this.oaReaders.add(readerName);
            }
        } catch (BSDSK1JM_XPADException e) {
            this.oaReaders.clear();
        } catch (Exception exc) {
            this.oaReaders.clear();

        }
    }

    public void CheckCardPresence() throws Exception {
        short wStatus = 0;

        if (this.psvcslotReader == null) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_NOT_OPENED);
        }

        wStatus = this.psvcslotReader.getStatus(null);
        // The removed or mute bit, or a cleared present bit while a card was recorded, count as a
        // removal. The slot is then reset on Linux or Mac and disconnected elsewhere before
        // presence is read again.
        if (((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_REMOVED) != 0)
                || ((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE) != 0)
                || (((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT) == 0) && this.boolCardPresent))
        {

            // OnCardRemove runs while boolCardPresent still holds its old value. It is cleared
            // only after the hook returns.
            this.aidSelected = null;
            OnCardRemove();
            this.boolCardPresent = false;
            if (BSDSK1JM_OSInfo.getInstance().isLinuxOrMac()) {
                this.psvcslotReader.controlSlot(BSDSK1JM_SCSCommand.SDSCS_COMMAND_RESET);

            } else {
                this.psvcslotReader.controlSlot(BSDSK1JM_SCSCommand.SDSCS_COMMAND_DISCONNECT);
            }
        }

        // Presence is recomputed from the first status read. The connect below runs only while the
        // connected bit is clear, so a card already in that state is not reconnected.
        this.boolCardPresent = ((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT) != 0);
        if ((this.boolCardPresent) && ((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) == 0))
        {
            this.psvcslotReader.controlSlot(BSDSK1JM_SCSCommand.SDSCS_COMMAND_CONNECT);

            // A new ATR object is filled by a second status read after the connect. If the mute
            // bit is set, the ATR is discarded and OnCardInsert(true) runs. If the connected bit
            // is set, OnCardInsert(false) runs. When both bits are set, both hooks fire in that
            // order. When neither is set, no hook fires and the new ATR is kept.
            this.atrCardATR = new BSDSK1JM_ATR();
            wStatus = this.psvcslotReader.getStatus(this.atrCardATR);
            if ((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE) != 0) {
                this.atrCardATR = null;
                OnCardInsert(true);
            }
            if ((wStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) != 0) {
                OnCardInsert(false);
            }
        }

    }

    public BSDSK1JM_SVCSmartCardSlot GetReader() {
        return this.psvcslotReader;
    }

    /**
     * Throws ALREADY_CLOSED when nothing is open. OnReaderClose runs while the slot is still
     * usable, and then the reader cache is emptied so the next Open lists the readers again.
     */
    public void Close() throws Exception {
        if (this.psvcslotReader == null) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_ALREADY_CLOSED);
        }
        OnReaderClose();
        this.aidSelected = null;
        this.strActiveReader = "";
        this.oaReaders.clear();
        if (this.psvcslotReader != null) {
            ((BSDSK1JM_SVCSmartCardSlotPCSC) this.psvcslotReader).closeService();

            this.psvcslotReader = null;
        }
    }

    /**
     * Null until the first script run. Each run resets it to five zero bytes. Byte 0 holds the
     * command count and outcome, and bytes 1 to 4 take the value of a tag 40728 entry.
     */
    byte[] baIssuerScriptResults = null;

    public byte[] getIssuerScriptResults() {

        return this.baIssuerScriptResults;
    }

    /**
     * The result array is reset before the checks, so a run that fails a precondition still leaves
     * five zero bytes. The outer tag must be 113 or 114 with at least one nested TLV.
     */
    public byte[] SecureChannelExecScript(byte[] baScriptBuffer)
            throws Exception { BSDSR8JM_TLV tlvScript = new BSDSR8JM_TLV();
        int iCount = 0;

        ArrayList<BSDSR8JM_TLV> tlvsResponse = new ArrayList<BSDSR8JM_TLV>(0);
        this.baIssuerScriptResults = new byte[]{0, 0, 0, 0, 0};

        if (this.psvcslotReader == null) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_NOT_OPENED);
        }
        if (!this.boolCardPresent) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_CARD_NOT_YET_PRESENT);
        }
        tlvScript.SetBuffer(baScriptBuffer);

        if ((tlvScript.GetTag() != 113) && (tlvScript.GetTag() != 114)) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_PARAM);
        }
        iCount = tlvScript.GetNestedCount();
        if (iCount <= 0) {
            throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_PARAM);
        }
        int iExecCount = 0;
        for (int iIndex = 0; iIndex < iCount; iIndex++) {
            BSDSR8JM_TLV tlvInner = tlvScript.GetNestedTLV(iIndex);

            // The value of a tag 134 entry is sent as a command APDU. The APDU buffer after
            // transmission is wrapped as tag 135 and kept for the response, in script order.
            if (tlvInner.GetTag() == 134) {

                BSDSK1JM_APDU apduCommand = new BSDSK1JM_APDU();
                apduCommand.SetBuffer(tlvInner.GetValue(), true);
                // The counter stops at 15 so the count fits the low four bits of byte 0. With
                // twenty successful commands, byte 0 ends as 16 + 15 = 31.
                if (iExecCount < 15) {
                    iExecCount++;
                }
                this.psvcslotReader.transmitAPDU(apduCommand);
                BSDSR8JM_TLV tlv = new BSDSR8JM_TLV();
                tlv.Make(135, apduCommand.GetBuffer());
                tlvsResponse.add(tlv);
                // Any status word other than success stops the script and marks byte 0 with 0x20
                // plus the count, for example 0x23 after the third command. Success gives 0x10 plus
                // the count.
                if (apduCommand.GetSW() != BSDSK1JM_KernelConstants.SDAPDU_SW_SUCCESS) {
                    this.baIssuerScriptResults[0] = ((byte) (32 + iExecCount));
                    break;
                }
                this.baIssuerScriptResults[0] = ((byte) (16 + iExecCount));
            } else {
                // A 4-byte tag 40728 entry is echoed into the response and written at offset 1.
                // Offset 1 plus 4 bytes fits the 5-byte array, so SetBytes writes in place. A
                // 40728 entry of any other length is skipped. Any other tag aborts with
                // INVALID_PARAM, even if earlier commands were already sent.
                if ((tlvInner.GetTag() == 40728) && (tlvInner.GetLength() == 4))

                {
                    tlvsResponse.add(tlvInner);
                    this.baIssuerScriptResults = BSDSK1JM_ByteArray.SetBytes(this.baIssuerScriptResults, 1, tlvInner.GetValue());
                } else {
                    if (tlvInner.GetTag() == 40728) {
                        continue;
                    }
                    throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_PARAM);
                }

            }
        }
        // somar starts from null and returns the first buffer as is, then appends the rest. The
        // joined responses are wrapped in the same outer tag as the input script.
        byte[] finalBuffer = null;
        for (BSDSR8JM_TLV tlv : tlvsResponse) {
            finalBuffer = BSDSK1JM_ByteArray.somar(finalBuffer, tlv.GetBuffer());
        }
        BSDSR8JM_TLV finalTLV = new BSDSR8JM_TLV();
        finalTLV.Make(tlvScript.GetTag(), finalBuffer);

        return finalTLV.GetBuffer();

    }
}
