/*
 * Drives a PIN pad over a serial line with a framed protocol. Each command object encodes itself
 * into outputBuffer, which is written out and must be answered by ACK or NAK. Each reply is read
 * from a SYN through an ETB plus two CRC bytes into inputBuffer and decoded by a response object.
 * The field stPINStatus is a small state machine: open moves CLOSED to OPEN, the start methods
 * send a command and move to PROCESSING, and the matching receive methods poll for the reply,
 * which returns the state to OPEN or NOTIFY. Most public methods catch every Throwable and return
 * an int code from BSDSR8JM_CodigosRetorno. When goOnChip reported a denial, finishChip runs
 * issuer scripts locally through APDU exchanges instead of sending its command.
 */
package altavo.bsd.EMVPINPad;

import altavo.bsd.EMVPINPad.exception.BSDSR8JM_Kernel32Exception;
import altavo.bsd.EMVPINPad.exception.BSDSR8JM_SendReceiveException;
import altavo.bsd.EMVPINPad.exception.BSDSR8JM_SignalTimeoutException;
import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_AbstractEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_EntradaSimples;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_GetEMVTagsEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_Close;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_DisplayEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_EncryptBufferEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_FinishChipEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_GetDUKPTEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_GetInfoEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_GetTimeStampEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_Open;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartCheckEvent;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGetCard;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGetPIN;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGoOnChip;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_TableLoadInit;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_TableLoadRec;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_ReaderControlEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_StartCaptureAndVerifyPIN;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_StartSendAPDU;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_AbstractSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_CaptureAndVerifyPIN;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_GetEMVTagsSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_CheckEvent;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_FinishChipSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetCard;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetDUKPTSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetPIN;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetTimeStampSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GoOnChip;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_ReaderControlSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_SaidaSimples;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_SendAPDU;
import altavo.bsd.EMVPINPad.jw.BSDSR8JM_TSDSerial;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_MemoryByteArray;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_Timer;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_Util;
import altavo.bsd.EMVPINPad.util.Util;

import com.sun.jna.ptr.ByteByReference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public class BSDSR8JM_TSDPINPadGeneric extends BSDSR8JM_TSDSerial {

	private static final int SDAPDU_MAX_LC_T0    = 255;
	/**
	 * Le used when a script APDU ends in a zero Le byte; executeScriptInternal turns that byte
	 * into 256.
	 */
	private static final int SDAPDU_MAX_LE_T0    = 256;
	/**
	 * Size of the APDU header (class, instruction and two parameter bytes) that
	 * executeScriptInternal copies into the command string before any Lc byte.
	 */
	private static final int SDAPDU_HDR_SIZE     = 4;
	/**
	 * Reader id passed with every script APDU that executeScriptInternal builds.
	 */
	private static final byte PP_READER_ID_MAIN  = 0;
	
	/**
	 * Sample run: open COM3 at 19200, read a time stamp, start a card read with it, poll for the
	 * card, then abort and close.
	 */
	public static void main(String[] args) {
		
		try{

			BSDSR8JM_TSDPINPadGeneric pin = new BSDSR8JM_TSDPINPadGeneric(Level.FINE);
			if(pin.open("COM3",19200) !=0) 
				throw new Exception("N\ufffdo consegui abrir porta!!!");
			
			BSDSR8JM_PP_GetTimeStampSaida saida = new BSDSR8JM_PP_GetTimeStampSaida();
			
			pin.getTimeStamp((byte) 0x04, saida);
			
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss"); 
			
			pin.startGetCard(new BSDSR8JM_PP_StartGetCard((byte) 0x04, "000000000000", "110420", sdf.format(new Date(System.currentTimeMillis())), saida.getTimeStamp(), "0401"));
			BSDSR8JM_PP_GetCard saidaGetCard = new BSDSR8JM_PP_GetCard();
			int ret;
			// Each getCard call waits 2000 for a reply; the loop goes on while it returns 1 or 2
			// and stops on any other code.
			do {
				ret = pin.getCard(saidaGetCard, 2000);
			} while (ret == 1 || ret == 2) ;

			// abortProcessing leaves the state OPEN, so close sends its Close command rather than
			// being refused as PROCESSING.
			pin.abortProcessing(); 
			pin.close("idle");
			
		}catch(Throwable t){
			bsdLogger.error(t);

		}
	}
	
	/**
	 * Window in which sendCommand waits for ACK or NAK after each transmission, and for which
	 * abortProcessing listens for EOT.
	 */
	private static final short PP_TIMEOUT_ACK_DEFAULT      = 2000;
	/**
	 * Timeout handed to readSerialBytes for the rest of a packet, counted from just after its SYN
	 * to the second CRC byte.
	 */
	private static final short PP_TIMEOUT_PACKET_DATA      = 2000;
	/**
	 * Default wait for the SYN that starts a reply; the polling receive methods pass their own
	 * value instead.
	 */
	private static final short PP_TIMEOUT_RESPONSE_DEFAULT = 2500;
	private static final short RETRIES_RX = 1;
	/**
	 * sendCommand transmits a command at most this many times: the test retry++ < 3 passes for
	 * retry 0, 1 and 2.
	 */
	private static final short RETRIES_TX = 3;


	
	/**
	 * CLOSED before open and after close; OPEN when a command may be sent; PROCESSING after a
	 * start command was acknowledged; NOTIFY after a reply decoded as PP_NOTIFY.
	 */
	enum TPPPinStatus {	CLOSED,	NOTIFY,	OPEN, PROCESSING }
	/**
	 * Flag passed to BSDSR8JM_TLV.Extract when executeScriptInternal walks the script buffer.
	 */
	private final byte SDTLV_EXTRACTFLAG_TAGLENVAL = 0x07;
	protected TPPPinStatus stPINStatus;
	private BSDSR8JM_SerialByteBuffer outputBuffer;
	private BSDSR8JM_SerialByteBuffer inputBuffer;
	/**
	 * Set by goOnChip when the decision is NEGADA and cleared by getCard, sendAPDU and finishChip;
	 * finishChip reads it to choose between local scripts and its command.
	 */
	private boolean boolCanExecScript = false;

	public BSDSR8JM_TSDPINPadGeneric(Level logLevel){

		super(logLevel);
		
		// stPINStatus has no initializer, so a new instance starts CLOSED unless the superclass
		// constructor already gave it a value.
		if (stPINStatus == null){
			stPINStatus = TPPPinStatus.CLOSED;
		}
		outputBuffer = new BSDSR8JM_SerialByteBuffer();
		inputBuffer = new BSDSR8JM_SerialByteBuffer();

	}

	/**
	 * Sends CAN and reports 0 if an EOT arrives. Returns PP_NOTOPEN when the port was never opened
	 * and PP_EXECERR when writing fails.
	 */
	int abortProcessing() {
		int retValue = BSDSR8JM_CodigosRetorno.PP_TIMEOUT;
		
		try{
		    bsdLogger.infoEntrada("");
			  
			if (stPINStatus == TPPPinStatus.CLOSED)
				retValue = BSDSR8JM_CodigosRetorno.PP_NOTOPEN;
			else
			{
				// The state becomes OPEN before anything is sent, so later commands are accepted
				// even when no EOT comes back.
				stPINStatus = TPPPinStatus.OPEN;
				try {
					// Stale input is flushed first so that only bytes sent after the CAN can count
					// as the EOT.
					flushSerial();
					writeByteSerial(BSDSR8JM_Parametro.TipoSinal.CAN.value);
					drainSerial();
				}
				catch (BSDSR8JM_Kernel32Exception pinSerialEx) {
					retValue = BSDSR8JM_CodigosRetorno.PP_EXECERR;
				}

				// The loop always runs the whole window; any EOT seen during it sets the result to
				// 0.
				BSDSR8JM_Timer lTimer = new BSDSR8JM_Timer(PP_TIMEOUT_ACK_DEFAULT);
				ByteByReference bbRef = new ByteByReference();
				while (!lTimer.done()) {
					if (readByteSerial(bbRef)) {
						if( bbRef.getValue()  == BSDSR8JM_Parametro.TipoSinal.EOT.value) {
							retValue = 0;
						}
					}
				}
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retValue = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
	
		bsdLogger.infoSaida("");
		return retValue;
	}

	/**
	 * Only reads; pairs with startCheckEvent, which sent the request and left the state
	 * PROCESSING, so a missing SYN returns PP_PROCESSING.
	 */
	public int checkEvent(BSDSR8JM_PP_CheckEvent saida){
		
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal =  receiveResponse(saida);
		    
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR; 
		}		
		
		bsdLogger.infoSaida(""); 
		return retVal;
	}

	/**
	 * One-shot DSP command whose reply is decoded by a BSDSR8JM_SaidaSimples built for the same
	 * command code.
	 */
	public int display(String msg){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");

			retVal =  executeCommand (new BSDSR8JM_PP_DisplayEntrada(BSDSR8JM_Parametro.CodigoComando.DSP, msg ));

		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida(""); 
		return retVal;
	}

	/**
	 * Returns PP_NOFUNC without touching the device.
	 */
	public int displayEx(String msg) {
		return BSDSR8JM_CodigosRetorno.PP_NOFUNC;
	}
	
	/**
	 * Builds a BSDSR8JM_SaidaSimples for the same command code so that the pad's reply is still
	 * read and decoded.
	 */
	public int executeCommand(BSDSR8JM_AbstractEntrada entrada){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			BSDSR8JM_AbstractSaida saida = new BSDSR8JM_SaidaSimples(entrada.getCodigoComando());			
		    
			retVal = executeCommand( entrada,   saida, null);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
		
	}

	/**
	 * Send and receive in one call without changing the state on send; receiveResponse then sets
	 * OPEN or NOTIFY from the decoded reply.
	 */
	public int executeCommand( BSDSR8JM_AbstractEntrada entrada, BSDSR8JM_AbstractSaida saida){
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand( entrada,   saida, null);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}
	/**
	 * Gatekeeper for every send. Only OPEN lets the command out; PROCESSING and NOTIFY return
	 * their own codes, and CLOSED falls to the default branch with PP_INVCALL.
	 */
	private int executeCommand( BSDSR8JM_AbstractEntrada entrada, BSDSR8JM_AbstractSaida saida, TPPPinStatus stNewPINStatus) {
	
		int commandSent = BSDSR8JM_CodigosRetorno.PP_INVCALL;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			switch (stPINStatus)
			{
				case PROCESSING:
					commandSent = BSDSR8JM_CodigosRetorno.PP_PROCESSING;
					break;

				case OPEN:
					
					// Any failure of sendCommand, including PP_EXECERR, is reported here as
					// PP_COMMERR.
					commandSent = sendCommand(entrada);				
					if (commandSent == 0) {
						// The new state is applied once the pad has sent ACK and before the reply
						// is read. Start commands pass a null response, so their reply is left for
						// a later polling call.
						if (stNewPINStatus != null)
							stPINStatus = stNewPINStatus;
						if (saida != null)
							commandSent = receiveResponse(saida);
					}
					else 
						commandSent = BSDSR8JM_CodigosRetorno.PP_COMMERR;
		
					
					break;
		
				case NOTIFY:
					commandSent = BSDSR8JM_CodigosRetorno.PP_NOTIFY;
					break;
		
				// Reached only in CLOSED, so the PP_INVCALL set at the start is returned.
				default:
					bsdLogger.info("Pode ser problema na maquina de estados do sistema ou Close inicial");
					break;
			}
		
		}catch(Throwable t){
			bsdLogger.error(t);

			commandSent = BSDSR8JM_CodigosRetorno.PP_INVCALL;
		}
	
		bsdLogger.infoSaida("");
		return commandSent;
	}

	/**
	 * Send and decode through the two-argument executeCommand; refused unless the state is OPEN.
	 */
	public int getEMVTags(BSDSR8JM_GetEMVTagsEntrada entrada, BSDSR8JM_GetEMVTagsSaida saida) {

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(entrada, saida);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}

	public int encryptBuffer(BSDSR8JM_PP_EncryptBufferEntrada infoEntrada,BSDSR8JM_AbstractSaida infoSaida) {

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(infoEntrada, infoSaida);
			
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}

	/**
	 * Like getEMVTags: one round trip through executeCommand, with the reply decoded into
	 * infoSaida.
	 */
	public int getInfo(BSDSR8JM_PP_GetInfoEntrada infoEntrada, BSDSR8JM_AbstractSaida infoSaida) {

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(infoEntrada, infoSaida);
			
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}

	/**
	 * Polls for the reply to startGetKey; the reply goes to a throwaway BSDSR8JM_SaidaSimples, so
	 * only the return code reaches the caller.
	 */
	public int getKey(int timeOutResponse) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal =  receiveResponse(new BSDSR8JM_SaidaSimples(BSDSR8JM_Parametro.CodigoComando.GKY),timeOutResponse);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}

	/**
	 * Polls for the reply to startGetPin, waiting timeOutResponse for its SYN before returning
	 * PP_PROCESSING.
	 */
	public int getPin(BSDSR8JM_PP_GetPIN saida,int timeOutResponse) {

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal =  receiveResponse(saida,timeOutResponse);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}

	/**
	 * Same round trip as getEMVTags, with the reply decoded into saida.
	 */
	public int getDUKPT(BSDSR8JM_PP_GetDUKPTEntrada entrada, BSDSR8JM_PP_GetDUKPTSaida saida) {

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(entrada, saida);
			
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}

	/**
	 * Opens the port as 8 data bits, no parity and 1 stop bit, then sends Open. Any result other
	 * than 0 or PP_ALREADYOPEN closes the port and returns to CLOSED.
	 */
	public int open(String pszCommPort, int iBaudRate){
		
		int wStatus = 0;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    // Converts the int rate to the superclass BaudRate type before the port is opened.
		    BaudRate bRate = super.intToBaudRate(iBaudRate);
		    
			try {
				openSerial(pszCommPort, 
						   bRate,
						   ByteLength.S_BITS_8,
						   Parity.S_PARITY_NONE,
						   StopBits.S_STOP_BITS_1);
			} catch (Exception e){
				// A port error returns here directly, skipping the exit log and leaving the state
				// unchanged.
				return BSDSR8JM_CodigosRetorno.PP_PORTERR;
		}
			
			// Must be OPEN before the retry below, because abortProcessing refuses to act while
			// CLOSED.
			stPINStatus = TPPPinStatus.OPEN;
			BSDSR8JM_PP_Open cmdOpen = new BSDSR8JM_PP_Open();
			wStatus = sendCommand( cmdOpen);
			// PP_COMMERR means no ACK came after every retry; the pad may still be busy with an
			// earlier command, so it is aborted and Open is sent once more.
			if (wStatus == BSDSR8JM_CodigosRetorno.PP_COMMERR) // Timeout de comunicação
			{
				// Tenta abortar um estado PROCESSING
				abortProcessing();
				wStatus = sendCommand(cmdOpen);
			}
		
			if (wStatus != 0 && wStatus != BSDSR8JM_CodigosRetorno.PP_ALREADYOPEN)
			{
				stPINStatus = TPPPinStatus.CLOSED;
				closeSerial();
			}

		}catch(Throwable t){
			bsdLogger.error(t);
			wStatus = BSDSR8JM_CodigosRetorno.PP_EXECERR; 
		}		

		bsdLogger.infoSaida("");
		return wStatus;
	}

	/**
	 * Sends Close, then always marks the state CLOSED and closes the port, whatever the command
	 * returned.
	 */
	public int close(String idleMsg){

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			// From NOTIFY, executeCommand returns PP_NOTIFY without sending Close; from CLOSED it
			// returns PP_INVCALL.
			if (stPINStatus != TPPPinStatus.PROCESSING)
				retVal = executeCommand(new BSDSR8JM_PP_Close(idleMsg));
			else
			{
				// Aborting first moves PROCESSING to OPEN, which executeCommand needs before it
				// will send Close.
				abortProcessing();
				retVal = executeCommand(new BSDSR8JM_PP_Close(idleMsg));
			}
		
			// Set even when Close failed, so the instance can be opened again.
			stPINStatus = TPPPinStatus.CLOSED;

			closeSerial();
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		

		bsdLogger.infoSaida("");
		return retVal;		
	}

	/**
	 * The buffer is reset before each readSignal appends the SYN, so the CRC check covers only
	 * that packet. With RETRIES_RX = 1, a bad packet is answered with one NAK, and a second failure
	 * throws.
	 */
	private void readResponsePacket(long sinTimeOut,long timeOut) throws TimeoutException
	                                                                    ,BSDSR8JM_SendReceiveException
	                                                                    ,BSDSR8JM_Kernel32Exception{


		int retries = RETRIES_RX;

		inputBuffer.reset();
		readSignal(sinTimeOut);
		while (!readSerialBytes (timeOut)) {
			if (retries-- == 0) {
				String msg = "Maximum retries reached";
				bsdLogger.info(msg);
				throw new BSDSR8JM_SendReceiveException(msg);
			}
			flushSerial();
			writeByteSerial(BSDSR8JM_Parametro.TipoSinal.NAK.value);
			bsdLogger.trace("TX: [NAK]");
			inputBuffer.reset();
			readSignal(sinTimeOut);
		}

	}
	/**
	 * Appends bytes after the SYN until an ETB, then exactly two more bytes as the CRC. Returns
	 * true when checkCRC16 passes and false when it fails; throws when the timer ends first.
	 */
	private boolean readSerialBytes (long timeOut) throws TimeoutException {

		ByteByReference bbRef = new ByteByReference();
		BSDSR8JM_Timer myTimer = new BSDSR8JM_Timer(timeOut);
		boolean received = false;
		boolean finished = false;
		// Counts down the two CRC bytes that follow ETB; the second one ends the packet.
		int contCRC = 2;

		do {
			if (readByteSerial(bbRef)) {
				inputBuffer.add(bbRef.getValue());
				// Bytes before ETB, and the ETB itself, are only stored; the CRC check runs after
				// the second trailing byte.
				if (finished) {
					if (--contCRC == 0) {
						if (inputBuffer.checkCRC16()) {
							received = true;
						}
						else {
							bsdLogger.trace("****CRC ERROR*****");
						}
						return received;
					}
				}
				else if(bbRef.getValue() == BSDSR8JM_Parametro.TipoSinal.ETB.value) {
					// Data bytes equal to ETB would also end the packet here.
					finished = true;
				}
			}
		} while (!myTimer.done());

		String msg = "Tempo limite de comunicacao esgotado.";
		bsdLogger.error(msg);
		throw new TimeoutException(msg);

	}

	/**
	 * Skips bytes until a SYN and stores that SYN as the first byte of inputBuffer. An EOT throws
	 * a send/receive error; a timeout throws BSDSR8JM_SignalTimeoutException, which
	 * receiveResponse reads as still processing.
	 */
	private void readSignal (long sinTimeOut) throws BSDSR8JM_SignalTimeoutException, BSDSR8JM_SendReceiveException {

		ByteByReference bbRef = new ByteByReference();
		BSDSR8JM_Timer myTimer = new BSDSR8JM_Timer(sinTimeOut);

		do {
			if (readByteSerial(bbRef)) {
				if (bbRef.getValue() == BSDSR8JM_Parametro.TipoSinal.SYN.value){
					inputBuffer.add(bbRef.getValue());
					return;
				}
				else if (bbRef.getValue() == BSDSR8JM_Parametro.TipoSinal.EOT.value) {
					bsdLogger.trace("RX: [ETB]");
					bsdLogger.error("Dados inesperados na comunicacao serial.");
					throw new BSDSR8JM_SendReceiveException("Dados inesperados na comunicacao serial.");
				}
				else{
					// Any other byte, such as a late ACK, is dropped.
					bsdLogger.trace(String.format("RX: [IGN:0x%02x]", bbRef.getValue()));
				}
			}
			
		} while (!myTimer.done()); 

		throw new BSDSR8JM_SignalTimeoutException();

	}

	/**
	 * Waits PP_TIMEOUT_RESPONSE_DEFAULT for the SYN.
	 */
	private int receiveResponse(BSDSR8JM_AbstractSaida saida) {
		
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");

			retVal = receiveResponse(saida, PP_TIMEOUT_RESPONSE_DEFAULT);
			
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Message from the last NOTIFY reply, kept for getNotify.
	 */
	private String tmpNotifyMsg;
	/**
	 * Reads one packet, decodes it into saida and sets the state from the result. Every exception
	 * becomes a return code, so callers see no throws.
	 */
	private int receiveResponse(BSDSR8JM_AbstractSaida saida, int timeOutResponse){
	
		int retValue = 0;
		
		try
		{
		    bsdLogger.infoEntrada("");
		    
			readResponsePacket(timeOutResponse, PP_TIMEOUT_PACKET_DATA);
			bsdLogger.info( "Decode: ");
			
		    String s = BSDSR8JM_Util.Traduz(inputBuffer);

			bsdLogger.info("RX:" + s);
			// The decoder reads the whole frame from inputBuffer, starting with its SYN.
			retValue = saida.decode(inputBuffer);
			// NOTIFY keeps the message and blocks new commands until getNotify moves the state
			// back to PROCESSING; every other decoded result, errors included, returns to OPEN.
			if (retValue == BSDSR8JM_CodigosRetorno.PP_NOTIFY) {
				tmpNotifyMsg = saida.getMensagem();
				stPINStatus = TPPPinStatus.NOTIFY;
			}
			else {
				stPINStatus = TPPPinStatus.OPEN;
			}

		}
		catch (BSDSR8JM_SignalTimeoutException ste) {
			// No SYN in time while PROCESSING means the pad is still working, so the poll returns
			// PP_PROCESSING and the state stays. In any other state it is a communication error.
			if (stPINStatus == TPPPinStatus.PROCESSING)
				retValue = BSDSR8JM_CodigosRetorno.PP_PROCESSING;
			else {
				retValue = BSDSR8JM_CodigosRetorno.PP_COMMERR;
				bsdLogger.info(ste);
			}
		} 
		catch (TimeoutException te) {
			retValue = BSDSR8JM_CodigosRetorno.PP_COMMERR;
			bsdLogger.error( te);
		} 
		catch (BSDSR8JM_SendReceiveException e) {
			retValue = BSDSR8JM_CodigosRetorno.PP_COMMERR;
			bsdLogger.error(e);
		} 
		catch (BSDSR8JM_Kernel32Exception e) {
			retValue = BSDSR8JM_CodigosRetorno.PP_EXECERR;
			bsdLogger.error(e);
		}
		catch(Throwable t){
			retValue = BSDSR8JM_CodigosRetorno.PP_EXECERR;
			bsdLogger.error(t);
		}
		
		bsdLogger.infoSaida(" - retValue = " + retValue);	 
		return retValue;
		
	}
	
	/**
	 * Encodes the command, writes it and waits for ACK, resending after NAK or silence up to
	 * RETRIES_TX times. Returns 0 on ACK, PP_COMMERR when no ACK ever came and PP_EXECERR on an
	 * exception.
	 */
	public int sendCommand(BSDSR8JM_AbstractEntrada entrada){
		
		short retValue = 0;
		int retry = 0;
		boolean boolExit = false;
		
		try{
		    bsdLogger.infoEntrada(" 1 "); 
		    
		    // Old input is flushed so that an earlier ACK or NAK is not read as the answer to this
		    // command.
		    flushSerial();

			// The frame is encoded once and the same bytes are resent on every retry.
			entrada.encode(outputBuffer);
					
		    String s = BSDSR8JM_Util.Traduz(outputBuffer);
			bsdLogger.info("TX:" + s);
			bsdLogger.info("TX Unido:" + s);
			
			while (!boolExit && retry++ < RETRIES_TX) {
				boolean boolTimeout = false;	
						
				// A frame of exactly 64 bytes is written as two 32-byte halves taken with
				// divide(true) and divide(false); every other size goes out in one write followed
				// by drainSerial.
				if(outputBuffer.getSize() == 64) {
					int metadeTam = outputBuffer.getSize()/2;
					
					 BSDSR8JM_MemoryByteArray mensagemDividida1 = outputBuffer.divide(true,bsdLogger);
					 BSDSR8JM_MemoryByteArray mensagemDividida2 = outputBuffer.divide(false,bsdLogger);
					 
					 writeBuffSerial(mensagemDividida1.getArray(),metadeTam);
					 
					 String md1 = Util.Traduz(mensagemDividida1.getArray());
					 
					 bsdLogger.info("TX separado 1:" + md1);
					 
					 writeBuffSerial(mensagemDividida2.getArray(),metadeTam);
					 
					 String md2 = Util.Traduz(mensagemDividida2.getArray());
					 
					 bsdLogger.info("TX separado 2:" + md2);
					 
				}else{

					 writeBuffSerial(outputBuffer.getMemory(),outputBuffer.getSize());
					 drainSerial();
				}
				
				// A fresh window starts for each transmission, so three silent attempts take about
				// three windows.
				BSDSR8JM_Timer lTimer = new BSDSR8JM_Timer(PP_TIMEOUT_ACK_DEFAULT);
				while (!boolTimeout) {
					ByteByReference bByte = new ByteByReference();
					if (readByteSerial(bByte)) {
						if (bByte.getValue() == BSDSR8JM_Parametro.TipoSinal.ACK.value) {
							bsdLogger.trace("RX: [ACK]");
							boolExit = true;
							retValue = 0;
							break;
						}
						else if (bByte.getValue() == BSDSR8JM_Parametro.TipoSinal.NAK.value) {
							bsdLogger.trace("RX: [NAK]");
							// NAK leaves the inner loop without a timeout, and the outer loop
							// resends if attempts remain.
							break;
						}
					}
					boolTimeout = lTimer.done();
				}
				// Only a timeout on the last attempt sets the code here; the check below covers
				// every path that ended without ACK.
				if (boolTimeout)
					retValue = BSDSR8JM_CodigosRetorno.PP_COMMERR; 
			}
			if (!boolExit) {
				bsdLogger.info("Maximum TX retries achieved");
				retValue = BSDSR8JM_CodigosRetorno.PP_COMMERR;
			}
		}catch(Throwable t){
			retValue = BSDSR8JM_CodigosRetorno.PP_EXECERR;

			bsdLogger.error(t);
			bsdLogger.error(t.getMessage());
		}
		
		bsdLogger.infoSaida(" 1 - retValue= " + retValue);
		return retValue;
	}

	/**
	 * Sends the command and moves to PROCESSING on ACK; captureAndVerifyPin collects the reply.
	 */
	public int startCaptureAndVerifyPin(BSDSR8JM_StartCaptureAndVerifyPIN entrada) {
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal = executeCommand(entrada, null, TPPPinStatus.PROCESSING);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Polls for the reply to startCaptureAndVerifyPin, returning PP_PROCESSING while no SYN
	 * arrives within timeOutResponse.
	 */
	public int captureAndVerifyPin(BSDSR8JM_CaptureAndVerifyPIN saida, int timeOutResponse) {
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal = receiveResponse(saida, timeOutResponse);
			
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Builds the event request from the three choices and sends it, moving to PROCESSING on ACK;
	 * checkEvent reads the reply.
	 */
	public int startCheckEvent(boolean pressionamentoTecla, boolean passagemCartao, 
							   BSDSR8JM_PP_StartCheckEvent.ControlaCartaoChip eventoChip){
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    BSDSR8JM_PP_StartCheckEvent entrada = new BSDSR8JM_PP_StartCheckEvent(pressionamentoTecla, passagemCartao, eventoChip);
		    
			retVal = executeCommand(entrada, null, TPPPinStatus.PROCESSING);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends the card request and moves to PROCESSING on ACK; getCard then polls for the card data.
	 */
	public int startGetCard(BSDSR8JM_PP_StartGetCard entrada) {
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(entrada, null, TPPPinStatus.PROCESSING);
				bsdLogger.trace	("startGetCard: " + retVal);
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends the chip request and moves to PROCESSING on ACK; goOnChip polls for its reply.
	 */
	public int startGoOnChip(BSDSR8JM_PP_StartGoOnChip entrada) {
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(entrada, null, TPPPinStatus.PROCESSING);

				
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * After the reply the decision is read from saida; NEGADA arms boolCanExecScript so that
	 * finishChip runs the issuer scripts itself.
	 */
	public int goOnChip(BSDSR8JM_PP_GoOnChip saida, int timeOutResponse) {
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal = receiveResponse(saida, timeOutResponse);
			
		    if (saida.getDecisaoTomada() == BSDSR8JM_PP_GoOnChip.TipoDecisao.NEGADA){
		    	boolCanExecScript = true;
		    }
		    
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Clearing boolCanExecScript here means a new card read drops any denial left from an earlier
	 * goOnChip.
	 */
	public int getCard(BSDSR8JM_PP_GetCard saida, int timeOutResponse) {

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    boolCanExecScript = false;
		    
		    retVal = receiveResponse(saida, timeOutResponse);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends GKY and moves to PROCESSING on ACK; getKey polls for the key.
	 */
	public int startGetKey(){
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
			bsdLogger.infoEntrada("");
			
			retVal = executeCommand(new BSDSR8JM_EntradaSimples(BSDSR8JM_Parametro.CodigoComando.GKY), 
									null, TPPPinStatus.PROCESSING);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends the PIN request and moves to PROCESSING on ACK; getPin polls for the reply.
	 */
	public int startGetPin(BSDSR8JM_PP_StartGetPIN entrada) {
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(entrada, null, TPPPinStatus.PROCESSING);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends one APDU and moves to PROCESSING on ACK; sendAPDU reads the card's answer.
	 */
	public int startSendAPDU(BSDSR8JM_StartSendAPDU entrada){
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal = executeCommand(entrada, null, TPPPinStatus.PROCESSING);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Clears boolCanExecScript on every call, including the calls executeScriptInternal makes
	 * while finishChip runs scripts.
	 */
	public int sendAPDU(BSDSR8JM_SendAPDU saida, int timeOutResponse){

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    boolCanExecScript = false;
		    
		    retVal = receiveResponse(saida, timeOutResponse);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends the APDU and reads its answer in one call, never entering PROCESSING, unlike
	 * startSendAPDU followed by sendAPDU.
	 */
	public int exchangeAPDU(BSDSR8JM_StartSendAPDU entrada, BSDSR8JM_SendAPDU saida){

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal = executeCommand(entrada, saida);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends RMC with the message and moves to PROCESSING on ACK; removeCard polls for the answer.
	 */
	public int startRemoveCard(String msg) {

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(new BSDSR8JM_PP_DisplayEntrada(BSDSR8JM_Parametro.CodigoComando.RMC, msg), 
									null, TPPPinStatus.PROCESSING);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Polls for the RMC reply; only the return code reaches the caller.
	 */
	public int removeCard(int timeOutResponse){

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		 
		    retVal = receiveResponse(new BSDSR8JM_SaidaSimples(BSDSR8JM_Parametro.CodigoComando.RMC), timeOutResponse);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * One send-and-receive round trip; refused unless the state is OPEN.
	 */
	public int readerControl(BSDSR8JM_ReaderControlEntrada entrada, BSDSR8JM_ReaderControlSaida saida){

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
		    retVal = executeCommand(entrada, saida);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * When boolCanExecScript is set, the command is not sent. Tag 71 scripts run, then tag 72
	 * scripts, and saida is filled with a NEGADA decision and empty TLV and extended data.
	 * Otherwise the command goes to the pad as usual.
	 */
	public int finishChip(BSDSR8JM_PP_FinishChipEntrada entrada, BSDSR8JM_PP_FinishChipSaida saida){


		int retVal = 0;
		int iRet = 0;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			if (boolCanExecScript) {
				
				// Emptied first because executeScriptInternal appends to whatever results saida
				// already holds, so the 71 and 72 entries follow each other in one string.
				saida.setIssuerScriptResults("");
				
				// Tenta executar script 71
				if (entrada.getTlvDataEMV() != null && entrada.getTlvDataEMV().trim().length() > 0) {
					// A non-zero status from the 71 pass is kept unless the 72 pass also fails.
					iRet = executeScriptInternal(entrada.getTlvDataEMV(), 0x0071, saida);
					
					if (iRet != 0){
						retVal = iRet;
					}
					
					// Tenta executar script 72
					iRet = executeScriptInternal(entrada.getTlvDataEMV(), 0x0072, saida);
					// The 72 status replaces the 71 status when both fail.
					if (iRet != 0){
						retVal = iRet;
					}
					
					
					// Limpa flag
					boolCanExecScript = false;			
				}
				
				// The decision is forced to NEGADA even when there was no TLV data and no script
				// ran; in that case the flag stays set.
				saida.setDecisaoTomada(BSDSR8JM_PP_GoOnChip.TipoDecisao.NEGADA);
 			    saida.setTlvDataEMV("");
 			    saida.setExtendedData("");
 			    
				// Returns early, skipping the exit log.
				return retVal;
			}
			else{
				// Normal path: FinishChip is sent only when the state is OPEN.
				retVal = executeCommand(entrada, saida);
			}
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Builds the request from the acquirer network byte and decodes the reply into saida.
	 */
	public int getTimeStamp(byte redeAdquirente, BSDSR8JM_PP_GetTimeStampSaida saida) {
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			BSDSR8JM_PP_GetTimeStampEntrada entrada = new BSDSR8JM_PP_GetTimeStampEntrada(redeAdquirente);
			retVal = executeCommand(entrada, saida);
			
		}catch(Throwable t){
			bsdLogger.error(t);

			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Table loading runs as tableLoadInit, then one tableLoadRec per record, then tableLoadEnd,
	 * each a single acknowledged command with a simple reply.
	 */
	public int tableLoadInit(BSDSR8JM_PP_TableLoadInit entrada){

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(entrada);
			
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	public int tableLoadRec(BSDSR8JM_PP_TableLoadRec entrada){

		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			retVal = executeCommand(entrada);
			
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Sends the TLE code with no data.
	 */
	public int tableLoadEnd(){
	
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		
		try{
		    bsdLogger.infoEntrada("");
		    
			BSDSR8JM_EntradaSimples entrada = new BSDSR8JM_EntradaSimples(BSDSR8JM_Parametro.CodigoComando.TLE);
			retVal = executeCommand(entrada);
			
		}catch(Throwable t){
			bsdLogger.error(t);


			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}

	/**
	 * Walks the TLV data in szBuffer and runs every tag 86 command inside each template whose tag
	 * is iTagType, one APDU at a time. It adds a 5-byte result entry per template to saida's
	 * issuer script results. Returns 0, or PP_ERRCARD when the TLV or APDU data cannot be parsed.
	 */
	public int executeScriptInternal(String szBuffer, int iTagType, BSDSR8JM_PP_FinishChipSaida saida){
	
		BSDSR8JM_SerialByteBuffer baTemp = new BSDSR8JM_SerialByteBuffer();
		BSDSR8JM_TLV tlvTemp = new BSDSR8JM_TLV();
		BSDSR8JM_SerialByteBuffer baIssuerScriptResults = new BSDSR8JM_SerialByteBuffer();

		int iAmount;
		int wStatus = 0;

		String szSW = ""; 
		String szAPDUData = "";
		
		try{
			// The hex text is turned into bytes. Earlier results are loaded so that new entries
			// follow them.
			baTemp = BSDSR8JM_Util.getStringToSerialByteBuffer(szBuffer);

			baIssuerScriptResults = BSDSR8JM_Util.getStringToSerialByteBuffer(saida.getIssuerScriptResults());
			// iAmount is the size of the TLV just extracted, so each pass moves to the next
			// top-level TLV.
			for (int iOffset = 0; iOffset < baTemp.getSize(); iOffset += iAmount) {

				// Extrai uma tag (genérica)
				iAmount = tlvTemp.Extract(baTemp.getSection(iOffset, baTemp.getSize() - iOffset), SDTLV_EXTRACTFLAG_TAGLENVAL);

				// A negative size is a parse error; results from earlier templates stay in saida.
				if (iAmount < 0) {
					bsdLogger.info("iAmount < 0");
					return BSDSR8JM_CodigosRetorno.PP_ERRCARD;
				}
				else if (iAmount == 0){
					return 0;
				}

				// Templates of the other script tag are skipped whole.
				if (tlvTemp.GetTag() != iTagType){
					continue;
				}
				
				// The nested TLVs are the template's commands (tag 86) and its identifier (9F18);
				// other tags are ignored.
				int iCountTLV = tlvTemp.GetNestedCount();

				if (iCountTLV < 0 ) {
					bsdLogger.info("iCountTLV < 0 : N\ufffdo h\ufffd nenhum sub-grupo TLV aninhado. ");
					return BSDSR8JM_CodigosRetorno.PP_ERRCARD;
				}

				// Inicializa buffer de resultados de script
				baIssuerScriptResults.add(0x20);
				baIssuerScriptResults.add(0x00);
				baIssuerScriptResults.add(0x00);
				baIssuerScriptResults.add(0x00);
				baIssuerScriptResults.add(0x00);

				// Each template's entry is 0x20 plus four zero bytes. iSeqCommands counts the
				// commands tried, up to 16, so a failing command can be named in the entry's first
				// byte.
				int iSeqCommands = 0; 
				
				for (int iCount = 0; iCount < iCountTLV; iCount++) {
					
					BSDSR8JM_TLV tlvExtract = tlvTemp.GetNestedTLV(iCount);

					if (tlvExtract.GetTag() == 0x00086) { // Tag 86

						BSDSR8JM_SerialByteBuffer baAPDU = new BSDSR8JM_SerialByteBuffer();
						int iLe = 0;
						int iLc = 0;
						szAPDUData = "";
						
						// Sequência do comando, limitada a 16
						if (iSeqCommands < 16){
							// With more than 16 commands the count stays at 16, so the status byte
							// never goes past 0x20 in its low digit.
							iSeqCommands++;
						}
						
						// header do APDU
						baAPDU.add(tlvExtract.GetValue());
						// The first four bytes become the header string. A value shorter than four
						// bytes gives a shorter section.
						String szAPDU = BSDSR8JM_Util.convertBytesToStringHexa(baAPDU.getSection(0, SDAPDU_HDR_SIZE));
						if (baAPDU.getSize() > SDAPDU_HDR_SIZE) {
							int iOffSetAPDU = SDAPDU_HDR_SIZE;
							// The byte after the header is read as Lc. Example: 84 24 00 00 08
							// plus 8 data bytes (13 in all) gives Lc 8, and the offset reaches 13
							// with no byte left, so Le is 0.
							int iLen = baAPDU.getByte(iOffSetAPDU++);
							if (iLen > 0) {
								// Lc counts only when the value holds that many data bytes; the
								// next byte, if any, is read as Le.
								if (iOffSetAPDU + iLen <= baAPDU.getSize()) {
									iLc = iLen;
									iOffSetAPDU += iLen;
									if (iOffSetAPDU < baAPDU.getSize()) {
										iLen = baAPDU.getByte(iOffSetAPDU++);
									}
									else
									{
										// No byte left after the data: Le becomes 0 below.
										iLen = -1; // Sem byte de Le
									}
								}
							}
							// Valida próximo byte após Lc
							if (iOffSetAPDU != baAPDU.getSize()) {
								// Reached when extra bytes follow Lc data and Le, or when Lc
								// claims more data than exists. Example: header, 05 and three
								// bytes leaves the offset at 5 of 8.
								bsdLogger.info("iOffSetAPDU != baAPDU.getSize()");
								return BSDSR8JM_CodigosRetorno.PP_ERRCARD;
							}
							// A lone zero after the header (header plus 00) is Le 256, as in the
							// example with only a header and Le. A byte such as 0x10 gives Le 16,
							// and no Le byte gives 0.
							if (iLen == 0)
								iLe = SDAPDU_MAX_LE_T0;
							else if (iLen > 0)
								iLe = iLen;
							else // iLen < 0
								iLe = 0;
						}

						// Data starts after the header and the Lc byte, at offset 5, and runs for
						// iLc bytes.
						if (iLc > 0)
							szAPDUData = BSDSR8JM_Util.convertBytesToStringHexa(baAPDU.getSection(SDAPDU_HDR_SIZE + 1, iLc));

						
						BSDSR8JM_StartSendAPDU entrada = new BSDSR8JM_StartSendAPDU(PP_READER_ID_MAIN, szAPDU, szAPDUData, iLe);
			           
			            
						// Each command is a start and receive pair: sent in PROCESSING, then read
						// with the default response timeout.
						wStatus = startSendAPDU(entrada);
						
						if (wStatus  == 0) {
							BSDSR8JM_SendAPDU saidaAPDU = new BSDSR8JM_SendAPDU(); 
							
							wStatus = sendAPDU(saidaAPDU, PP_TIMEOUT_RESPONSE_DEFAULT);
							
							// SW1SW2 is refreshed only when the send succeeded; a failed send
							// already fails the test below through wStatus.
							szSW = saidaAPDU.getSW1SW2();
						}

						// Only the exact status text 9000 counts as success.
						if (wStatus != 0 || !("9000".equals(szSW))) {
							// Comando não executado com sucesso
							baIssuerScriptResults.replace(baIssuerScriptResults.getSize() - 5, (byte)(0x10 + iSeqCommands));
							// The first byte of the entry becomes 0x10 plus the command number;
							// for example, a third command that fails gives 0x13. The break skips
							// the template's remaining TLVs, including a later 9F18.
							break;
						}
					}
					else if (tlvExtract.GetTag() == 0x09f18) {

						BSDSR8JM_SerialByteBuffer baValueTag = new BSDSR8JM_SerialByteBuffer();
						baValueTag.add(tlvExtract.GetValue());

						// The 9F18 value fills the last 4 bytes of the entry, after its status byte.
						baIssuerScriptResults.replace(baIssuerScriptResults.getSize() - 4, baValueTag.getBytes());
						
					}
				}

				// Written after every matching template, so a buffer with two 71 templates leaves
				// two entries.
				saida.setIssuerScriptResults(BSDSR8JM_Util.convertSerialByteBufferToStringHexa(baIssuerScriptResults));				
			}
						

			// An APDU failure does not change the return value; it shows only in the status byte
			// of the result entry.
			return 0;
			
		}catch(Throwable t){
			bsdLogger.error(t);


			// Any exception, such as bad hex text, is reported as a card error.
			return BSDSR8JM_CodigosRetorno.PP_ERRCARD;
		}
	}

	/**
	 * Moves the state from NOTIFY back to PROCESSING so that polling can go on: executeCommand
	 * keeps refusing new commands and receive timeouts return PP_PROCESSING. Returns the message
	 * stored when the NOTIFY arrived.
	 */
	public String getNotify() {
		stPINStatus = TPPPinStatus.PROCESSING;
		return tmpNotifyMsg;
	}

}
