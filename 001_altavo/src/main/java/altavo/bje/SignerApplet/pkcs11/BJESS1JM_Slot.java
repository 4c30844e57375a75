package altavo.bje.SignerApplet.pkcs11;

import altavo.bsd.SDKernel.in.BSDSK1JM_APDU;
import altavo.bsd.SDKernel.in.BSDSK1JM_APDUReturn;
import altavo.bsd.SDKernel.in.BSDSK1JM_ByteArray;
import altavo.bsd.SDKernel.in.BSDSK1JM_EAPSException;
import altavo.bsd.SDKernel.in.BSDSK1JM_ESDException;
import altavo.bsd.SDKernel.in.BSDSK1JM_ErrorCodes;
import altavo.bsd.SDKernel.in.BSDSK1JM_KernelConstants;
import altavo.bsd.SDKernel.in.BSDSK1JM_SCSCommand;
import altavo.bsd.SDKernel.in.BSDSK1JM_SVCSmartCardSlot;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

public class BJESS1JM_Slot {

    /**
     * The possible status of a smart card
     */
    public enum SlotStatus {

        statusUnknown, slotError, slotEmpty, tokenPresent, tokenConnected, tokenMute, tokenMalfunction, tokenInvalid, tokenRemoved,};
    private static int seqCounterMaster = 1;
    public int seqCounter;
    private BJESS1JM_SlotController slotController;
    private String slotName;
    private String cardHolderName;
    private BSDSK1JM_SVCSmartCardSlot slotReader;
    public BJESS1JM_AppletHandler appletHandler;

    /**
     * Search for a particular key container
     *
     * @param containerID The identifier of the container
     * @return The index of the found container or -1 if not found.
     */
    protected int findContainerByID(byte[] containerID)
    {
        for (int containerIndex = 0; containerIndex < keyContainerList.size(); containerIndex++) {
            byte[] testContainerID = keyContainerList.get(containerIndex).getContainerID();
            // The null check lets a container whose ID is null match a null search key.
            // Arrays.equals already treats two nulls as equal, so the extra test gives the same
            // result.
            if (Arrays.equals(testContainerID, containerID) || testContainerID == null && containerID == null) {
                return containerIndex;
            }
        }
        return -1;
    }

    /**
     * Parse the serialized attribute list of an Object
     *
     * @param objectData The serialized data
     * @return A hash table of attributes: each attribute ID has the value
     * byte[] (it is an attribute object which embeds the attribute ID).
     */
    protected Hashtable<Integer, byte[]> parseObjectAttributes(byte[] objectData)
    {
        Hashtable<Integer, byte[]> attributeTable = new Hashtable();
        // Each record is a 4-byte attribute ID, then a 2-byte length, then that many value bytes.
        // For example, ID 258 with length 3 takes 9 bytes in total. The loop only stops once the
        // offset reaches the end, so the data must end exactly on a record boundary. A later
        // record with the same ID replaces the earlier one in the table.
        for (int dataOffset = 0; dataOffset < objectData.length;) {

            // Read the attribute ID
            int attrID = BSDSR8JM_Utils.byteArrayToInteger(objectData, dataOffset, 4);
            dataOffset += 4;

            // Read the attribute data length
            int attrLength = BSDSR8JM_Utils.byteArrayToInteger(objectData, dataOffset, 2);
            dataOffset += 2;

            // Read the attribute data
            byte[] attrValue = BSDSK1JM_ByteArray.GetSection(objectData, dataOffset, attrLength);
            dataOffset += attrLength;

            // Put the attribute in the table
            attributeTable.put(attrID, attrValue);
        }
        return attributeTable;
    }

    /**
     * Parse and identify all certificate and key objects in the card.
     *
     * This function makes the key containers array available for use. The
     * BJESS1JM_KeyContainer class parses certificates and keyobjects.
     *
     * @throws Exception
     */
    protected void parseCardObjects() throws Exception
    {
        // The list is rebuilt from scratch on every parse, so containers from an earlier card do
        // not survive.
        this.keyContainerList = new ArrayList();
        try {
            // Select the PKI Applet
            this.appletHandler.selectApplet(false);

            // Pass 1: Collect the certificate value objects
            Hashtable<String, BJESS1JM_IIDObject> certValueObjects = new Hashtable();
            // Pass 1 must finish before pass 2, because a lowercase 'c' attribute object looks up
            // its value object by the uppercase form of its own ID.
            for (BJESS1JM_IIDObject info : this.appletHandler.appletInfo.objectInfoArray) {
                if (info.getObjectID().charAt(0) == BJESS1JM_IIDObject.MPF_OBJECT_TYPE_CERT_VALUE) {
                    certValueObjects.put(info.getObjectID(), info);
                }
            }

            // Pass 2: Identify the certificates and keys
            for (BJESS1JM_IIDObject info : this.appletHandler.appletInfo.objectInfoArray) {

                // Only objects with a lowercase type carry attributes:
                //  c (certificate attributes)
                //  k (key attributes)
                char objectType = info.getObjectID().charAt(0);
                if (!Character.isLowerCase(objectType)) {
                    continue;
                }

                // Process the attributes
                Hashtable<Integer, byte[]> attributeTable = this.parseObjectAttributes(info.getObjectData());
                // The CKA_ID attribute is the container ID. Objects without it all share the
                // container with ID {0}, so keys and certificates that lack the attribute end up
                // grouped together.
                byte[] containerID = attributeTable.get(BJESS1JM_KeyContainer.CKA_ID);
                if (containerID == null) {
                    containerID = new byte[]{0};
                }

                // Locate the container for this certificate/key
                BJESS1JM_KeyContainer keyContainer;
                int containerIndex = this.findContainerByID(containerID);
                if (containerIndex < 0) {
                    keyContainer = new BJESS1JM_KeyContainer(this, containerID);
                    keyContainerList.add(keyContainer);
                }
                else {
                    keyContainer = keyContainerList.get(containerIndex);
                }

                // Process the object according to its type
                switch (objectType) {

                    case BJESS1JM_IIDObject.MPF_OBJECT_TYPE_CERT:

                        // Process certificate attributes

                        String objectID = info.getObjectID().toUpperCase();
                        // certValue is null when there is no uppercase counterpart, and it is
                        // passed on as null.
                        BJESS1JM_IIDObject certValue = certValueObjects.get(objectID);
                        keyContainer.processCertificateAttributes(certValue, attributeTable);

                        break;

                    case BJESS1JM_IIDObject.MPF_OBJECT_TYPE_KEY:
                        keyContainer.processKeyAttributes(info.getKeyNum(), attributeTable);
                        break;

                }
            }
        }
        finally {
            // The applet is deselected even when selection or parsing throws.
            this.appletHandler.deselectApplet();
        }
    }

    /**
     * Initialize the slot object
     *
     * @param slotController The slot controller (parent)
     * @param slotName The provider specific name for this slot.
     * @param slotReader The smart card slot service associated with the device.
     */
    public BJESS1JM_Slot(BJESS1JM_SlotController slotController, String slotName, BSDSK1JM_SVCSmartCardSlot slotReader) throws Exception
    {
        this.slotName = slotName;
        this.slotReader = slotReader;
        this.slotController = slotController;
        this.keyContainerList = new ArrayList();
        this.aidIID = BSDSK1JM_ByteArray.SetBytes(this.aidIID, 0, new byte[]{(byte) 0xA0, 0x00, 0x00, 0x01, 0x54, 0x49, 0x44});
        // The shared counter gives each slot object a distinct sequence number in creation order.
        // It is not synchronized.
        this.seqCounter = BJESS1JM_Slot.seqCounterMaster++;
        this.appletHandler = new BJESS1JM_AppletHandler(slotReader);
        if (slotReader != null) {
            slotReader.openService("");
        }
    }

    public void closeReader()
    {
        try {
            this.appletHandler.clearCacheAndStatus();
            if (this.slotReader != null) {
                this.slotReader.closeService();
                this.slotReader = null;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * The name of this slot
     *
     * @return the slot name (provider specific)
     */
    public String getSlotName()
    {
        return this.slotName;
    }

    /**
     * Provides access to the slot reader object
     *
     * @return The slot reader object
     */
    public BSDSK1JM_SVCSmartCardSlot getSlotReader()
    {
        return this.slotReader;
    }

    /**
     * The slot controller associated with this reader
     *
     * @return The slot controller
     */
    public BJESS1JM_SlotController getSlotController()
    {
        return this.slotController;
    }

    /**
     * Check if this slot has a token inserted
     *
     * @return true is a token is present.
     */
    public boolean isTokenPresent()
    {
        try {
            int readerStatus = this.slotReader.getStatus(null);
            return (readerStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT) != 0;
        }
        catch (Exception ex) {
            return false;
        }
    }
    private SlotStatus tokenConnectedStatus;

    public SlotStatus getSlotStatus()
    {
        // If the reader is null or not valid:
        if (this.slotReader == null)
            return BJESS1JM_Slot.SlotStatus.slotError;

        // Read the slot status
        int readerStatus;
        try {
            readerStatus = this.slotReader.getStatus(null);
        }
        catch (Exception ex) {

            // Mark the slot as inactive if an error occours reading its status
            this.slotReader = null;

            // Report the status
            return BJESS1JM_Slot.SlotStatus.slotError;
        }

        // Check the status
        if ((readerStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_REMOVED) != 0)
            return BJESS1JM_Slot.SlotStatus.tokenRemoved;

        // Bits are checked in priority order: removed, connected, mute, present. While the reader
        // reports connected, the status comes from the outcome of the last connectToken, which can
        // be null if connectToken never ran.
        if ((readerStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) != 0)
            return this.tokenConnectedStatus;

        if ((readerStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_MUTE) != 0)
            return BJESS1JM_Slot.SlotStatus.tokenMute;

        if ((readerStatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_PRESENT) != 0)
            return BJESS1JM_Slot.SlotStatus.tokenPresent;

        // Report that the reader was empty
        this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.slotEmpty;
        return BJESS1JM_Slot.SlotStatus.slotEmpty;
    }

    protected byte[] getISDData(int tag) throws Exception
    {
        // GET DATA with class byte 0x80. The tag is split into P1 (high byte) and P2 (low byte),
        // so 0x5F20 gives P1=0x5F and P2=0x20. An Le of 256 asks for the full response.
        BSDSK1JM_APDUReturn apduReturn = this.appletHandler.sendAPDU((byte) 0x80, (byte) 0xCA, (byte) (tag >> 8), (byte) tag,
                null, 256);
        if (!apduReturn.isStatusOK()) {
            throw new BSDSK1JM_ESDException(BSDSK1JM_ErrorCodes.SDR_ERROR_GENERIC, "APDU GET_DATA returned %04X", apduReturn.getIStatus());
        }

        BSDSR8JM_TLV tlvTag = new BSDSR8JM_TLV();
        tlvTag.SetBuffer(apduReturn.baResult);
        return tlvTag.GetValue();
    }
    private byte[] aidIID = null;

    public SlotStatus connectToken()
    {
        try {

            boolean isConnected = false;

            try {
                this.slotReader.controlSlot(BSDSK1JM_SCSCommand.SDSCS_COMMAND_CONNECT);
                int readerstatus = this.slotReader.getStatus(null);
                isConnected = (readerstatus & BSDSK1JM_KernelConstants.SDSCS_STATUS_BIT_CONNECTED) != 0;
            }
            catch (Exception ex) {
                return BJESS1JM_Slot.SlotStatus.slotError;
            }
            // Connection is a chain of steps: read the cardholder name from the ISD, identify the
            // card through the IID applet, then parse its objects. Each step runs only while the
            // status is still tokenConnected, and the first failure fixes the final status.
            if (isConnected) {

                // The token is reported connected:
                this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.tokenConnected;

                // Lock the token from now on...
                this.lockToken();

                try {
                    // Select the ISD applet and read the cardholder name (tag 5F20)
                    try {
                        this.appletHandler.selectByAID(new byte[]{(byte) 0xA0, 0x00, 0x00, 0x01, 0x54, 0x53, 0x44});
                        byte[] cardHolderBytes = this.getISDData(0x5F20);
                        cardHolderName = new String(cardHolderBytes);
                    }
                    catch (Exception e) {

                        // We don't recognize the card as a valid smart card
                        this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.tokenInvalid;

                    }

                    // If the card is still connected at this stage:
                    if (this.tokenConnectedStatus == BJESS1JM_Slot.SlotStatus.tokenConnected) {

                        // Identify the card through its IID applet
                        try {
                            this.appletHandler.identifyCard(this.aidIID);
                        }
                        catch (Exception e) {

                            // An error reported by the applet means a known card that is
                            // malfunctioning. Any other error means the card is not recognised.
                            if (e instanceof BSDSK1JM_EAPSException) {

                                // The applet reported an error
                                this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.tokenMalfunction;
                            }
                            else {

                                // We don't recognize the card as a valid smart card
                                this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.tokenInvalid;
                            }
                        }
                    }

                    // If the card is still connected at this stage:
                    if (this.tokenConnectedStatus == BJESS1JM_Slot.SlotStatus.tokenConnected) {

                        // Parse and identify keys and certificates present in the card
                        try {
                            this.parseCardObjects();
                        }
                        catch (Exception e) {
                            this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.tokenMalfunction;
                        }

                        // A card without any key container is reported as malfunctioning
                        if (this.keyContainerList.size() == 0) {
                            this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.tokenMalfunction;
                        }
                    }


                    // On Error...
                    if (this.tokenConnectedStatus != BJESS1JM_Slot.SlotStatus.tokenConnected) {

                        // Add a single default container named after the slot
                        this.keyContainerList.add(new BJESS1JM_KeyContainer(this, this.getSlotName().getBytes()));
                    }
                }
                finally {

                    // Unlock the token
                    if (this.getSlotStatus() != BJESS1JM_Slot.SlotStatus.tokenRemoved) {
                        this.unlockToken();
                    }
                }
            }
        }
        finally {

            // If the card was pulled during connection, the cached state is flushed before the
            // status is reported.
            if (this.getSlotStatus() == BJESS1JM_Slot.SlotStatus.tokenRemoved) {
                this.disconnectToken();
            }
        }

        return this.getSlotStatus();
    }

    /**
     * Disconnect (reset) a token that has been previously connected.
     *
     * This function disconnects the token and flushes all cached
     * information about it from memory.
     *
     * @return The slot status after disconnecting, or slotError on failure
     */
    public SlotStatus disconnectToken()
    {
        try {

            // Disconnect cleaning the memory...
            this.tokenConnectedStatus = BJESS1JM_Slot.SlotStatus.tokenPresent;
            this.keyContainerList = new ArrayList();
            this.appletHandler.clearCacheAndStatus();
            this.slotReader.controlSlot(BSDSK1JM_SCSCommand.SDSCS_COMMAND_DISCONNECT);
            this.appletHandler.unlockCard();
        }
        catch (Exception ex) {
            return BJESS1JM_Slot.SlotStatus.slotError;
        }
        return this.getSlotStatus();
    }

    /**
     * Locks the token associated with this slot
     *
     * @return true if we managed to lock the token
     */
    public boolean lockToken()
    {
        try {
            this.appletHandler.lockCard();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Unlocks the token associated with this slot
     */
    public void unlockToken()
    {
        try {
            this.appletHandler.unlockCard();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Allow the user to login and access private keys on this token.
     *
     * @param secretCode The secret code (PIN) of the user
     * @return True on successful login, false on failure.
     */
    public boolean loginUser(String secretCode)
    {
        try {

            // Locate the public key if it is not cached yet
            if (this.appletHandler.publicKey == null) {

                // Locate the public key
                for (BJESS1JM_KeyContainer keyContainer : this.keyContainerList) {

                    // Key and certificate must match
                    if (keyContainer.hasPrivateKey() && keyContainer.hasCertificate()) {
                        this.appletHandler.publicKey = (RSAPublicKey) keyContainer.getCertificate().getPublicKey();
                        break;
                    }
                }
            }

            // Perform the user verification
            this.appletHandler.verifySecretCode(secretCode);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Return the lifecycle state of the onboard applet
     *
     * @return The lifecycle state.
     * The value "-1" means that there was an error fetching the state.
     */
    public int getApplicationState()
    {
        try {
            return this.appletHandler.getApplicationState();
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Read the user PIN try counter from the card (data tag 9F17)
     *
     * @return The PIN try counter.
     * The value "-1" means that there was an error getting the PIN state.
     */
    public int getUserPINState()
    {
        try {
            byte[] sdbaPTC = this.appletHandler.getData((short) 0x9F17);
            if (sdbaPTC.length != 1)
                return -1;

            // The single byte is sign-extended, so values from 0x80 upward come back negative.
            return sdbaPTC[0];
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Set the user identification PIN on the card
     *
     * @param newSecretCode The new user PIN
     */
    public void setUserPIN(String newSecretCode) throws Exception
    {

        // Lock the card
        this.lockToken();
        try {
            this.appletHandler.changeSecretCode(newSecretCode);
        }
        finally {

            // Unlock the card
            this.unlockToken();
        }
    }

    /**
     * Logout a user from a token
     */
    public void logout()
    {
        this.appletHandler.logout();
    }

    /**
     * Return the cardholder name as reported on the smart card
     *
     * @return The cardholder name
     */
    public String getCardHolderName()
    {
        return this.cardHolderName;
    }

    /**
     * Keep an updated list of the key containers present on the card
     */
    public ArrayList<BJESS1JM_KeyContainer> keyContainerList;

    /**
     * Return the list of all key containers available in this card.
     *
     * @return A collection of key containers
     */
    public Collection<BJESS1JM_KeyContainer> getKeyContainers()
    {
        return this.keyContainerList;
    }
    byte[] baAPDUResponseScript = null;

    public byte[] getAPDUResponseScript()
    {
        return this.baAPDUResponseScript;
    }

    public byte[] executeAPDUScript(byte[] baScriptBuffer, byte scriptTag, boolean breakOnError)
            throws Exception
    {
        ArrayList<BSDSR8JM_TLV> tlvsResponse = new ArrayList(0);
        // Five result bytes: byte 0 holds the status flags and execution count, bytes 1 onward
        // take the value of a 9F18 return code. With no 9F18 TLV they stay zero.
        byte[] baIssuerScriptResults =
        {
            0, 0, 0, 0, 0
        };
        int iExecCount;
        // Cleared first so that a failed run leaves no response from an earlier script behind.
        this.baAPDUResponseScript = null;
        try {

            // Decode the APDU script TLV:
            BSDSR8JM_TLV tlvScript = new BSDSR8JM_TLV();
            tlvScript.SetBuffer(baScriptBuffer);
            // The outer tag must equal the caller's expected script tag, and the script must hold
            // at least one nested TLV. Otherwise error 257 is thrown before any APDU is sent.
            if (tlvScript.GetTag() != scriptTag) {
                throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_PARAM);
            }

            // Get the number of inner TLVs:
            int iCount = tlvScript.GetNestedCount();
            if (iCount <= 0) {
                throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_PARAM);
            }
            iExecCount = 0;

            // Process then
            scriptLoop:
            for (int iIndex = 0; iIndex < iCount; iIndex++) {

                // Get a TLV
                BSDSR8JM_TLV tlvInner = tlvScript.GetNestedTLV(iIndex);
                switch (tlvInner.GetTag()) {

                    // APDU script TLV:
                    case 0x86:

                        // The inner value is a APDU
                        BSDSK1JM_APDU apduCommand = new BSDSK1JM_APDU();
                        apduCommand.SetBuffer(tlvInner.GetValue(), true);

                        // The execution counter saturates at 15
                        if (iExecCount < 0x0F) {
                            iExecCount++;
                        }

                        // Execute the APDU
                        this.slotReader.transmitAPDU(apduCommand);

                        // Process the APDU response.
                        BSDSR8JM_TLV tlv = new BSDSR8JM_TLV();
                        // Tag 87 wraps the APDU buffer after transmission, which holds the card's
                        // reply.
                        tlv.Make(0x87, apduCommand.GetBuffer());
                        tlvsResponse.add(tlv);

                        // Any status word other than 9000 marks a failed execution
                        if (apduCommand.GetSW() != BSDSK1JM_KernelConstants.SDAPDU_SW_SUCCESS) {

                            // Bit 0x20 marks a failed APDU and 0x10 a successful one; the low
                            // nibble carries the saturated execution count, so the third command
                            // failing gives 0x23. Only the last executed APDU decides this byte,
                            // and with breakOnError a failed APDU ends the script.
                            baIssuerScriptResults[0] = (byte) (0x20 + iExecCount);
                            if (breakOnError) {
                                break scriptLoop;
                            }
                        }
                        else {

                            baIssuerScriptResults[0] = (byte) (0x10 + iExecCount);
                        }
                        break;

                    // Process a positive returnCode TLV
                    case 0x9F18:

                        // Add the return code
                        tlvsResponse.add(tlvInner);

                        // Update the execution flags with the return code
                        baIssuerScriptResults = BSDSK1JM_ByteArray.SetBytes(baIssuerScriptResults, 1, tlvInner.GetValue());

                        break;

                    // All other codes are prohibited...
                    default:
                        // Any nested tag other than 86 or 9F18 aborts the whole script with error
                        // 257. APDUs already sent are not undone, and no response script is
                        // stored.
                        throw new BSDSK1JM_EAPSException(BSDSK1JM_KernelConstants.APS_ERR_INVALID_PARAM);
                }
            }

            // Create the response script TLV:
            byte[] finalBuffer = null;
            // Response TLVs are joined in the order the script produced them, 87 entries and 9F18
            // entries interleaved as received. The finished buffer is wrapped in a TLV carrying
            // the same tag as the incoming script.
            for (BSDSR8JM_TLV tlv : tlvsResponse) {
                finalBuffer = BSDSK1JM_ByteArray.somar(finalBuffer, tlv.GetBuffer());
            }
            BSDSR8JM_TLV finalTLV = new BSDSR8JM_TLV();
            finalTLV.Make(tlvScript.GetTag(), finalBuffer);
            this.baAPDUResponseScript = finalTLV.GetBuffer();

        }
        catch (Throwable e) {
            throw e;
        }

        // OK Report back
        return baIssuerScriptResults;
    }
}
