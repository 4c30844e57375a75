package altavo.bsd.EMVPINPad;

import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_GetEMVTagsEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_EncryptBufferEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_FinishChipEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_GetDUKPTEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_GetInfoEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartCheckEvent;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGetCard;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGetPIN;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_StartGoOnChip;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_TableLoadInit;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_PP_TableLoadRec;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_ReaderControlEntrada;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_StartCaptureAndVerifyPIN;
import altavo.bsd.EMVPINPad.funcao.entrada.BSDSR8JM_StartSendAPDU;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_CaptureAndVerifyPIN;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_EventoChip;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_EventoMagnetico;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_EventoTeclado;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_GetEMVTagsSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_CheckEvent;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_EncryptBufferSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_FinishChipSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetCard;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetDUKPTSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetInfoGeraisSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetInfoRedeSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetPIN;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GetTimeStampSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_PP_GoOnChip;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_ReaderControlSaida;
import altavo.bsd.EMVPINPad.funcao.saida.BSDSR8JM_SendAPDU;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SimpleLogger;

import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedAction;

import netscape.javascript.JSObject;

/**
 * Applet that exposes the PIN pad to page script. Each public command logs its entry and exit,
 * catches every Throwable and returns a numeric code instead of throwing. The data a command
 * produces is left in the public fields below, for the caller to read after the command returns.
 * Most commands come in pairs of a Start step and a completing step, for example StartGetPIN then
 * GetPIN, or StartSendAPDU then SendAPDU.
 */
public class BSDSR8JM_EMVPINPad extends Applet {
	
	private static final long serialVersionUID = -4106636339549420997L;
	
	public BSDSR8JM_EMVPINPad(int iLogLevel, String sLogPath){	
		// logLevelInteger and logPath are static, so setting them here changes the values that
		// later instances and getAppletParametersToLog start from.
		BSDSR8JM_SimpleLogger.logLevelInteger = iLogLevel;
		BSDSR8JM_SimpleLogger.logPath = sLogPath;
		bsdLogger = new BSDSR8JM_SimpleLogger(BSDSR8JM_SimpleLogger.logPath, BSDSR8JM_SimpleLogger.logLevelInteger);				
		bsdLogger.info("Log level setado para " + BSDSR8JM_SimpleLogger.logLevelInteger);
		bsdLogger.info("Log Path setado para " + BSDSR8JM_SimpleLogger.logPath);
		
		// The shared pad object is created only once, so later instances do not change the log
		// level it uses.
		if (pinpad == null){
			pinpad = new BSDSR8JM_TSDPINPadGeneric(BSDSR8JM_SimpleLogger.intToLogLevel(BSDSR8JM_SimpleLogger.logLevelInteger));
		}
	}
	
	/**
	 * The no-argument form, which a browser uses to create the applet, logs at LOGLEVEL_DEFAULT
	 * with no log path.
	 */
	public BSDSR8JM_EMVPINPad(){
		this(BSDSR8JM_SimpleLogger.LOGLEVEL_DEFAULT);		
	}
	
	public BSDSR8JM_EMVPINPad(int iLogLevel){		
		BSDSR8JM_SimpleLogger.logLevelInteger = iLogLevel;
		// This form has no log path, so it replaces any path set by an earlier instance with null.
		BSDSR8JM_SimpleLogger.logPath = null;
		bsdLogger = new BSDSR8JM_SimpleLogger(BSDSR8JM_SimpleLogger.logPath, BSDSR8JM_SimpleLogger.logLevelInteger);
		bsdLogger.info("Log level setado para " + BSDSR8JM_SimpleLogger.logLevelInteger);
		bsdLogger.info("Log Path setado para " + BSDSR8JM_SimpleLogger.logPath);
		
		if (pinpad == null){
			pinpad = new BSDSR8JM_TSDPINPadGeneric(BSDSR8JM_SimpleLogger.intToLogLevel(BSDSR8JM_SimpleLogger.logLevelInteger));
		}
	}
	
	/**
	 * Runs the port opening through AccessController.doPrivileged, so it uses this applet's own
	 * protection domain instead of the intersection of every caller on the stack. That stack
	 * includes page JavaScript when the call comes from the page. run() never throws: any
	 * Throwable is logged and becomes ISDX_ERR_UNKNOWN (0x102, 258), so doPrivileged always hands
	 * back a code.
	 */
	class ExecutarOpenComPrivilegios implements PrivilegedAction<Integer>{
		String cPort;
		int baudRate;
		
		public ExecutarOpenComPrivilegios (String cPort, int baudRate){
			this.cPort = cPort;
			this.baudRate = baudRate;
		}
		
		@Override
		public Integer run (){
			int iRet = 0;
	    	try{
	    		iRet = pinpad.open(cPort, baudRate);
	    	}catch(Throwable t){
	    		iRet = ISDX_ERR_UNKNOWN;
	    		bsdLogger.error(t);
	    	}
	    	return iRet;
		}
	}
	
	/**
	 * 0x102 (258) is returned only by the privileged open action. 0x101 (257) is the error code of
	 * the methods that start from ISDX_ERR_INVALID_PARAM.
	 */
	private final int ISDX_ERR_UNKNOWN = 0x102;
	private final int ISDX_ERR_INVALID_PARAM = 0x101;
	
	private boolean boolBrowser = false;
	
	private String sOnAppletLoadHandler;
	private String sEncryptedBuffer;
	
	/**
	 * This field is static, so every instance of this class loaded by the same class loader shares
	 * one PIN pad object. The constructors, start and Abort create it only while it is still null,
	 * so the pad object keeps the log level passed by whichever code created it first.
	 */
	private static BSDSR8JM_TSDPINPadGeneric pinpad = null;
	
	/*=================================================== Attributes ===================================================*/
	public String sNotifyMessage = "";
	/**
	 * These fields are never reset between commands. Each holds what the last command that writes
	 * it left there, and most commands write them only when the pad returns 0.
	 */
	public String sInputParameters = "";
	public String sOutputParameters = "";
	public int wReaderCount = 0; 
	public String sReaderName = ""; 
	public String sActiveReader = ""; 
	public boolean  boolActive = false; 
	public boolean  boolCardPresent = false; 
	public int lCardStatus = 0; 
	public String sCardATR = ""; 
	public int wVersionRelease = 0; 
	public int wAppStatus = 0; 
	public int wRetries = 0;
	public String sPAN = "";
	public String sPANSEQ = "";
		public String sInitializationData = "";
	public int wErrorCode = 0; 
	public String sHashOutput = ""; 
	public String sOutputData = ""; 
	public String sEncipheredPIN = "";
	public String sMagneticStripe = "";	
	public String sManufacturerName = "";
	public String sModelVersion = "";
	public String sFirmwareVersion = "";
	public String sSpecificationVersion = "";
	public String sApplicationVersion = "";
	public String sSerialNumber = "";
	public String sAcquirerName = "";
	public String sExtendedData = "";
	public String sPINBlock = "";
	public String sDUKPTInfo = "";
	public String sTimeStamp = "";
	public int iEventType = 0;
	public int iKeyCode = 0;
	public String sTrack1 = "";
	public String sTrack2 = "";
	public String sTrack3 = "";
	public int bChipStatus = 0;
	public int bCardType;
	public int bLastChipStatus;
	public int bAppType;
	public int bAcquirerID;
	public int bRegisterIndex;
	public String sApplicationLabel = "";
	public String sServiceCode = "";
	public String sCardHolderName = "";
	public String sExpiryDate = "";
	public String sIssuerCountryCode = "";
	public int bDecision = 0;
	public int bSignature = 0;
	public int bOfflinePIN = 0;
	public int bOnlinePIN = 0;
	public String sTLVDataEMV = "";
	public String sIssuerScriptResults = "";
	public int iReaderStatus = 0;
	public String sAPDUResponseData = "";
	public String sAPDUStatus = "";
	public String sATR = "";	
	
	public String sDBGAuthValidateACResults = "";
	public String sDBGAuthGenerateIADResults = "";
	public String sDBGAuthGenerateScriptResults = "";
	/*==================================================================================================================*/
	
	private String sOnPrivilegeDenialHandler;
	private String sOnRuntimeExceptionHandler;
	
	/**
	 * BSD Logger
	 */
	protected BSDSR8JM_SimpleLogger bsdLogger = null;
	
	/**
	 * Objeto para comunicação com o JavaScript da página.
	 */
	private JSObject jso = null;
	
	@Override
	public void start(){
		boolBrowser = true;
		
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
							
			// Must run before the load handler call below, because it reads OnAppletLoadHandler.
			getAppletParameters();
			if (pinpad == null){
				pinpad = new BSDSR8JM_TSDPINPadGeneric(BSDSR8JM_SimpleLogger.intToLogLevel(BSDSR8JM_SimpleLogger.logLevelInteger));
			}
			
			try{
				try{
					// When no JSObject can be obtained, jso stays null and the load handler is
					// skipped, but start still completes.
					jso = JSObject.getWindow(this);
				} catch(Throwable t){
					bsdLogger.error("N\ufffdo \ufffd poss\ufffdvel instanciar o JSObject. O Exception handler ser\ufffd desativado.");
					bsdLogger.error(t);
				}
			}catch(Throwable t){
				bsdLogger.error("N\ufffdo \ufffd poss\ufffdvel obter os parametros(param) do applet.");
				bsdLogger.error(t);
			} 
			
			// Chama a função JavaScript informada no parâmetro OnAppletLoadHandler
			if (jso != null && sOnAppletLoadHandler != null){
				jso.call(sOnAppletLoadHandler, new String[]{});
			}
			
		}catch(Throwable t){
			bsdLogger.error(t);
		}
		bsdLogger.infoSaida("");
	}
	
	/**
	 * Método para estabelecer uma comunicação com o PinPad.<br>
	 * @param sCommPort Variável com o valor da porta de comunicação pela qual comunicaremos com o PinPad.
	 * Exemplo: COM1:
	 * @param iBaud Valor do Baudrate da comunicação pela porta serial.
	 * Exemplo: 115200
	 * @return Retorna a configuração das variáveis de retorno:
	 * <br><b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Erro não especificado
	 */
	public int Open(String sCommPort, int iBaud){
		// Starts at PP_EXECERR, so any failure before the pad answers is reported with that code.
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			// Remove o ':' final do nome da porta (ex.: "COM1:")
			if(sCommPort.endsWith(":")){
				sCommPort = sCommPort.substring(0, sCommPort.length() - 1);
			}
			
			
			ExecutarOpenComPrivilegios openAction = new ExecutarOpenComPrivilegios(sCommPort, iBaud);
			// The action returns a boxed primitive, so intValue() never sees null here.
			retVal = AccessController.doPrivileged(openAction).intValue();
			
			// boolActive always mirrors the result of the latest Open, so a failed reopen clears
			// it even after an earlier Open succeeded.
			if(retVal == 0){
				this.boolActive = true;
			}else{
				this.boolActive = false;
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		
		bsdLogger.infoSaida("");
		return retVal;
	}
		
	/**
	 * Método que obtém qualquer mensagem/status do fabricante do PIN PAD e a guarda em sNotifyMessage.<br>
	 * @return <b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Erro não especificado
	 */
	public int GetNotify(){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			this.sNotifyMessage = pinpad.getNotify();
			retVal = 0;
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método que aborta qualquer operação em andamento no PIN Pad.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int Abort(){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			// Creates the shared pad object if it is missing, so the abort never runs against a
			// null reference.
			if (pinpad == null){
				pinpad = new BSDSR8JM_TSDPINPadGeneric(BSDSR8JM_SimpleLogger.intToLogLevel(BSDSR8JM_SimpleLogger.logLevelInteger));
			}
			retVal = pinpad.abortProcessing();
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método que obtém informações gerais ou da rede no PIN Pad.
	 * @param bInfoID Recebe o ID da informação solicitada.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int GetInfo(byte bInfoID) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			BSDSR8JM_PP_GetInfoEntrada.TipoInfo tipo = BSDSR8JM_PP_GetInfoEntrada.TipoInfo.getInstance(bInfoID);
			final BSDSR8JM_PP_GetInfoEntrada infoEntrada = new BSDSR8JM_PP_GetInfoEntrada(tipo);
			
			// Each branch blanks the fields owned by the other kind of info, so no values from a
			// previous GetInfo of the other kind remain. Unlike most methods here, these fields
			// are written even when retVal is non-zero.
			if(tipo == BSDSR8JM_PP_GetInfoEntrada.TipoInfo.GERAIS){
				final BSDSR8JM_PP_GetInfoGeraisSaida infoSaida = new BSDSR8JM_PP_GetInfoGeraisSaida();
				retVal = pinpad.getInfo(infoEntrada, infoSaida);			
			
				this.sManufacturerName = infoSaida.getNomeFabricante();
				this.sApplicationVersion = infoSaida.getVersaoAppBasica();
				this.sFirmwareVersion = infoSaida.getVersaoFirmware();
				this.sModelVersion = infoSaida.getModeloVersaoHardware();
				this.sSerialNumber = infoSaida.getNumeroSerie();
				this.sSpecificationVersion = infoSaida.getVersaoEspecificacao();
				this.sAcquirerName = "";
				this.sExtendedData = "";
			}else{
				final BSDSR8JM_PP_GetInfoRedeSaida infoSaida = new BSDSR8JM_PP_GetInfoRedeSaida();
				retVal = pinpad.getInfo(infoEntrada, infoSaida);
				this.sManufacturerName = "";
				this.sFirmwareVersion = "";
				this.sModelVersion = "";
				this.sSerialNumber = "";
				this.sSpecificationVersion = "";
				this.sAcquirerName = infoSaida.getNomeRede();
				// sApplicationVersion is filled by both kinds of info. For network info it holds
				// the application version followed directly by the proprietary info, with no
				// separator.
				this.sApplicationVersion = infoSaida.getVersaoAppRede() + infoSaida.getInfoProprietariaRede();
				this.sExtendedData = infoSaida.getExtendedData();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método que fecha uma comunicação com o PIN Pad.
	 * @param sMessage2x16 Enviar a mensagem que será exibida no PIN Pad. Mensagem de 2x16 caracteres.
	 * @return Retorna a configuração das variáveis de retorno:
	 * <br><b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Não especificado
	 */
	public int Close(String sMessage2x16){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.close(sMessage2x16);
			// boolActive is cleared only on a successful close; a failed close leaves it as it
			// was.
			if (retVal == 0){
				this.boolActive = false;
			}
			
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método escrever uma mensagem no display do PIN Pad.<br>
	 * @param sMessage2x16 Enviar a mensagem que será exibida no PIN Pad. Mensagem de 2x16 caracteres.
	 * @return Retorna a configuração das variáveis de retorno:
	 * <br><b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Não especificado
	 */
	public int Display(String sMessage2x16){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.display(sMessage2x16);			
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método escrever uma mensagem no display do PIN Pad.<br>
	 * Delega para {@link #Display(String)}.
	 * @param sMessageFreeFormat Enviar a mensagem que será exibida no PIN Pad.
	 * @return Retorna a configuração das variáveis de retorno:
	 * <br><b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Não especificado
	 */
	public int DisplayEx(String sMessageFreeFormat){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			bsdLogger.infoEntrada("");
			// The free-format message is passed unchanged to Display, which logs its own entry and
			// exit and converts its own failures into a code.
			retVal = this.Display(sMessageFreeFormat);
			
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método responsável por enviar os parâmetros que irão iniciar o processo de carga das tabelas com um determinado ID do adquirente e o Timestamp.
	 * @param bAcquirerID Identificador da rede adquirente.
	 * @param sTimeStamp Identificador com um timestamp.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int TableLoadInit(byte bAcquirerID, String sTimeStamp){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.tableLoadInit(new BSDSR8JM_PP_TableLoadInit(bAcquirerID, sTimeStamp));
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método responsável por enviar o registro que será carregado nas tabelas.
	 * @param sRegister Registro da tabela.
	 * @return Retorna a configuração das variáveis de retorno:
	 * <br><b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Não especificado
	 */
	public int TableLoadRec(String sRegister){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.tableLoadRec(new BSDSR8JM_PP_TableLoadRec(sRegister));
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método responsável por Finalizar a carga das tabelas.
	 * @return Retorna a configuração das variáveis de retorno:
	 * <br><b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Não especificado
	 */
	public int TableLoadEnd(){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.tableLoadEnd();
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		
		return retVal;
	}	

	/**	 
	 * Inicia a captura de tecla pressionada no PIN Pad.<br>
	 * 
	 * @return <b>0</b> - Operação efetuada com sucesso
	 * <br><b>16</b> - Erro não especificado
	 */
	public int StartGetKey() {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.startGetKey();
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método que aguarda ou verifica pressionamento de tecla no PIN Pad. <br>
	 * Este método complementa a função StartGetKey.
	 * @param iMilliTimeout Tempo de Timeout para pressionar a tecla.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int GetKey(int iMilliTimeout) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.getKey(iMilliTimeout);			
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}	
	
	/**
	 * Inicia a captura da digitação da senha pelo PIN Pad.
	 * @param bMode Indica o modo de criptografia do PIN
	 * @param bMasterKeyIndex Índice da Master Key (0 a 15)
	 * @param sWorkingKey Working Key criptografada
	 * @param sPAN Número do cartão.
	 * @param bMinimumLength Número mínimo de caracteres digitados (0 a 15).
	 * @param bMaximumLength Número máximo de caracteres digitáveis (0 a 15).
	 * @param sMessage2x16 Mensagem de 2x16 caracteres.
	 * @return Retorno do PIN Pad, ou <b>257</b> para parâmetro inválido ou erro.
	 */
	public int StartGetPIN(byte bMode, byte bMasterKeyIndex, String sWorkingKey, String sPAN, byte bMinimumLength, byte bMaximumLength, String sMessage2x16){
		// Rejected input and any Throwable both yield ISDX_ERR_INVALID_PARAM, so the caller cannot
		// tell the two apart by the code.
		int retValue = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			// Efetua criticas de entrada
			if (
					(bMasterKeyIndex >= 00 && bMasterKeyIndex < 0x10)
					&& (bMinimumLength >= 00 && bMinimumLength < 0x10)
					&& (bMaximumLength >= 00 && bMaximumLength < 0x10)
			){
				final BSDSR8JM_PP_StartGetPIN entrada = new BSDSR8JM_PP_StartGetPIN(
							BSDSR8JM_PP_StartGetPIN.TipoCriptografia.getInstance(bMode)
							, bMasterKeyIndex
							, sWorkingKey
							, sPAN
							, bMinimumLength
							, bMaximumLength
							, sMessage2x16					
					);
				retValue = pinpad.startGetPin(entrada);
			}
			
		} catch(Throwable t){
			bsdLogger.error(t);
			retValue = ISDX_ERR_INVALID_PARAM;
		}
		
		bsdLogger.infoSaida("");
		return retValue;
	}

	/**
	 * Obtém a senha digitada pelo operador.
	 * @param iMilliTimeout Tempo de Timout da operação.
	 * @return Retorno do PIN Pad, ou <b>257</b> em caso de erro.
	 */
	public int GetPIN(int iMilliTimeout){
		int retVal = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_PP_GetPIN saida = new BSDSR8JM_PP_GetPIN();
			retVal = pinpad.getPin(saida, iMilliTimeout);	
			
			// Both fields are written whatever the pad returned, so after a failure they hold what
			// the output object carries rather than the previous PIN block.
			sDUKPTInfo = saida.getInfoDUKPT();
			sPINBlock = saida.getPinCriptografado();
			
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = ISDX_ERR_INVALID_PARAM;
		}		
		
		bsdLogger.infoSaida("");
		
		return retVal;
	}
	
	/**
	 * Obtém informações referentes ao DUKPT.
	 * @param bMode Indica o modo de criptografia do PIN
	 * @param bDUKPTIndex Indica o índice da Dukpt.
	 * @return Retorno do PIN Pad, ou <b>257</b> em caso de erro.
	 */
	public int GetDUKPT(byte bMode, byte bDUKPTIndex) {	
		
		int retValue = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_PP_GetDUKPTEntrada entrada = new BSDSR8JM_PP_GetDUKPTEntrada(
					BSDSR8JM_PP_StartGetPIN.TipoCriptografia.getInstance(bMode)
					, bDUKPTIndex 
				);
			final BSDSR8JM_PP_GetDUKPTSaida saida = new BSDSR8JM_PP_GetDUKPTSaida();
			retValue = pinpad.getDUKPT(entrada, saida);
			
			// sDUKPTInfo keeps its previous value unless the pad returns 0.
			if(retValue == 0){
				this.sDUKPTInfo = saida.getInfoDUKPT();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retValue = ISDX_ERR_INVALID_PARAM;
		}
		
		bsdLogger.infoSaida("");
		return retValue;
	}
	
	/**
	 * Realiza a criptografia de um buffer.
	 * @param bKeyMode Indica o modo da criptografia
	 * @param bMasterKey Índice da Master Key
	 * @param sWorkingKey Working Key criptografada
	 * @param sBuffer Buffer a ser criptografado
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int EncryptBuffer(int bKeyMode, int bMasterKey, String sWorkingKey, String sBuffer) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_PP_EncryptBufferSaida bufferSaida = new BSDSR8JM_PP_EncryptBufferSaida();
			
			// Both int arguments are narrowed to byte, which keeps only the low 8 bits: 200
			// becomes -56 and 256 becomes 0.
			retVal = pinpad.encryptBuffer(
										new BSDSR8JM_PP_EncryptBufferEntrada((byte)bKeyMode, (byte)bMasterKey, sWorkingKey, sBuffer)
										, bufferSaida);
			// Stored whatever retVal is, so after a failed call getEncryptedBuffer returns
			// whatever the output object holds.
			sEncryptedBuffer = bufferSaida.getSEncrypted();
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		
		return retVal;
	}
	
	/**
	 * Inicia o processo de remoção do cartão, exibindo a mensagem informada no PIN Pad.
	 * @param sMessage2x16 Mensagem de 2x16 caracteres.
	 * @return Retorno do PIN Pad, ou <b>257</b> em caso de erro.
	 */
	public int StartRemoveCard(String sMessage2x16){
		int retVal = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.startRemoveCard(sMessage2x16);
			// Only a successful start clears boolCardPresent; RemoveCard leaves it unchanged.
			if(retVal == 0){
				this.boolCardPresent = false;
			}	
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = ISDX_ERR_INVALID_PARAM;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Aguarda a remoção do cartão do PIN Pad.
	 * @param iMilliTimeout Tempo de Timeout em milissegundos.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int RemoveCard(int iMilliTimeout) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			retVal = pinpad.removeCard(iMilliTimeout);
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}	
	

	/**
	 * Obtém o TimeStamp de carga das tabelas EMV.
	 * @param bAcquirerID ID da adquirente.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int GetTimeStamp(byte bAcquirerID){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_PP_GetTimeStampSaida saida = new BSDSR8JM_PP_GetTimeStampSaida();
			retVal = pinpad.getTimeStamp(bAcquirerID, saida );
			
			if(retVal == 0){
				this.sTimeStamp = saida.getTimeStamp();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método que ativa a captura de eventos do PIN Pad.
	 * @param bCheckKey Indica se é pra tratar o evento de teclado.
	 * <br><b>0</b> - false
	 * <br><b>qualquer valor</b> - true
	 * @param bCheckMagStripe Indica se é pra tratar o evento de tarja magnética.
	 * <br><b>0</b> - false
	 * <br><b>qualquer valor</b> - true
	 * @param bCheckChip Indica o tratamento do evento de chip.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int StartCheckEvent(byte bCheckKey, byte bCheckMagStripe, byte bCheckChip){
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			// Both flags default to enabled, and only an exact zero disables one, so negative
			// bytes also enable.
			boolean pressionamentoTecla = true;
			boolean passagemCartao = true;
			final BSDSR8JM_PP_StartCheckEvent.ControlaCartaoChip eventoChip = BSDSR8JM_PP_StartCheckEvent.ControlaCartaoChip.getInstance(bCheckChip);
			
            if ( bCheckKey == 0 )
				 pressionamentoTecla = false;

            if ( bCheckMagStripe == 0 )
				 passagemCartao = false;
            
			retVal = pinpad.startCheckEvent(pressionamentoTecla, passagemCartao, eventoChip);
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");	
		return retVal;
	}
	
	/**
	 * Obtém o retorno do {@link BSDSR8JM_EMVPINPad#EncryptBuffer(int, int, String, String)} e o limpa em seguida.
	 * @return Buffer criptografado pela função {@link BSDSR8JM_EMVPINPad#EncryptBuffer(int, int, String, String)}, ou null se já foi lido ou não há buffer.
	 */
	public String getEncryptedBuffer(){
		// One-shot read: every call clears the buffer to null, so a second read returns null until
		// EncryptBuffer runs again.
		String ret = this.sEncryptedBuffer;
		sEncryptedBuffer = null;		
		return ret;
	}
		
	/**
	 * Verifica os eventos ativados por StartCheckEvent e atualiza iEventType e os dados do evento.
	 * @param iMilliTimeout Tempo em milissegundos.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int CheckEvent(int iMilliTimeout){		
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			final BSDSR8JM_PP_CheckEvent saida = new BSDSR8JM_PP_CheckEvent();
					
			retVal = pinpad.checkEvent(saida);
			
			if(retVal == 0){
				// Only the fields that belong to the reported event type are updated. The others
				// keep the values left by earlier events or by GetCard, so read them according to
				// iEventType. A type not listed below updates nothing except iEventType.
				this.iEventType = saida.evento.getTipo().value;
				switch (saida.evento.getTipo()) {					
					case TECLADO:
						final BSDSR8JM_EventoTeclado eventoTeclado = (BSDSR8JM_EventoTeclado)saida.evento;
						this.iKeyCode = eventoTeclado.getKeyPress().value;
					break;
					case MAGNETICO:
						final BSDSR8JM_EventoMagnetico eventoMagnetico = (BSDSR8JM_EventoMagnetico)saida.evento;										
						this.sTrack1 = eventoMagnetico.getTrilha1();
						this.sTrack2 = eventoMagnetico.getTrilha2();
						this.sTrack3 = eventoMagnetico.getTrilha3();
					break;
					case CHIP:
						final BSDSR8JM_EventoChip eventoChip = (BSDSR8JM_EventoChip)saida.evento;															
						this.bChipStatus =  eventoChip.getEstado().value;
					break;
					default:
					break;
				}
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}				
		
		bsdLogger.infoSaida("");
		return retVal;
	} 
	
	/**
	 * Método para iniciar a captura de dados de cartão.
	 * @param bAcquirerID Identificador da rede adquirente.
	 * @param sInitialValue12 Valor inicial.
	 * @param	sDate6 AAMMDD: Data.
	 * @param	sTime6 HHMMSS: Hora.
	 * @param sTimeStamp10 Timestamp
	 * @param	sAcquirerApplicationArrayAsString Lista de aplicações da adquirente.
	 * @return Retorno do PIN Pad, ou <b>16</b> em caso de erro não especificado.
	 */
	public int StartGetCard(byte bAcquirerID, String sInitialValue12, String sDate6, String sTime6, String sTimeStamp10, String sAcquirerApplicationArrayAsString) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_PP_StartGetCard entrada = new BSDSR8JM_PP_StartGetCard(bAcquirerID, sInitialValue12, sDate6, sTime6, sTimeStamp10, sAcquirerApplicationArrayAsString);
			retVal = pinpad.startGetCard(entrada);		
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		
		return retVal;
	}

	/**
	 * Método para obter os dados do cartão.
	 * @param iMilliTimeout Em milissegundos determina até quanto o método irá esperar pelo cartão.
	 */
	public int GetCard(int iMilliTimeout) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_PP_GetCard saida = new BSDSR8JM_PP_GetCard();
			retVal = pinpad.getCard(saida, iMilliTimeout);
		
			if(retVal == 0){
				this.sApplicationLabel = saida.getAppLabel();
				this.sCardHolderName = saida.getCardHolderName();
				this.sExpiryDate = saida.getAppExpDate();
				// GetInfo, ProcessChip and FinishChip also write sExtendedData, so it holds the
				// value of whichever wrote it last.
				this.sExtendedData = saida.getExtendedData();
				this.sIssuerCountryCode = saida.getIssuerCountryCode();
				this.sPAN = saida.getPan();
				this.sPANSEQ = saida.getPanSeqNumber();
				this.sServiceCode = saida.getServiceCode();
				this.sTrack1 = saida.getTrilha1();
				this.sTrack2 = saida.getTrilha2();
				this.sTrack3 = saida.getTrilha3();
				bAcquirerID = saida.getIdRede();
				this.bAppType = saida.getTipoApp();
				this.bCardType = saida.getCartaoLido().value;
				this.bLastChipStatus = saida.getStatusUltimaLeitura().value;
				this.bRegisterIndex = saida.getIndiceTabela();				
			}
		
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
	
		bsdLogger.infoSaida("");
		
		return retVal;
	}
	
	/**
	 * Retorna sempre 0x12.
	 */
	public int ResumeGetCard(){
		// Never reaches the pad: script that calls it always gets PP_NOFUNC.
		return BSDSR8JM_CodigosRetorno.PP_NOFUNC;
	}
	
	/**
	 * Método para iniciar o processo de GoOnChip.
	 */
	public int StartProcessChip(String sAmount, String sAmountOther,
		byte bBlackList, byte bMustConnect, 
		byte bRequirePIN, byte bKeyMode, byte bMasterKey, String sWorkingKey, 
		byte bManageRisk, int iFloorLimit, byte bTargetPercentage, int iThresholdValue, byte bMaximumTarget, String sExtendedData, 
		String sMandatoryTags, String sOptionalTags) {
		
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			// Any non-zero byte counts as true, negative values included.
			final boolean blackList = bBlackList != 0;
			final boolean mustConnect = bMustConnect != 0;
			final boolean requirePIN = bRequirePIN != 0;
			final BSDSR8JM_PP_StartGetPIN.TipoCriptografia keyMode = BSDSR8JM_PP_StartGetPIN.TipoCriptografia.getInstance(bKeyMode);
			final boolean manageRisk = bManageRisk != 0;
			
			final BSDSR8JM_PP_StartGoOnChip entrada = new BSDSR8JM_PP_StartGoOnChip(			
				sAmount, sAmountOther, 
				blackList, mustConnect,
				requirePIN, keyMode, bMasterKey, sWorkingKey,			
				manageRisk, iFloorLimit, bTargetPercentage,	iThresholdValue, bMaximumTarget, 
				sExtendedData, sMandatoryTags, sOptionalTags
			);			
			retVal = pinpad.startGoOnChip(entrada);
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método para executar o processo de GoOnChip no chip.
	 */
	public int ProcessChip(int iMilliTimeout){
		int retVal = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_PP_GoOnChip saida = new BSDSR8JM_PP_GoOnChip();
			retVal = pinpad.goOnChip(saida, iMilliTimeout);					
	
			if (retVal == 0){
				bDecision = saida.getDecisaoTomada().value;
				// The pad's booleans are exposed to script as the ints 0x01 and 0x00.
				bSignature = ( saida.isRequerAssinatura() ? 0x01 : 0x00);
				bOfflinePIN = ( saida.isPinVerificadoOffline() ? 0x01 : 0x00);
				bOnlinePIN = ( saida.isPinParaVerificacaoOnline() ? 0x01 : 0x00);
				// GetPIN fills the same sPINBlock and sDUKPTInfo fields, so a successful
				// ProcessChip replaces its values.
				sPINBlock = saida.getPinCriptografado();
				sDUKPTInfo = saida.getInfoDUKPT();
				sTLVDataEMV = saida.getTlvDataEMV();
				sExtendedData = saida.getDadosEspecificosRede();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = ISDX_ERR_INVALID_PARAM;
		}
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Método para finalizar o processo de GoOnChip.
	 */
	public int  FinishChip(byte bCommStatus, byte bIssuerType, String sAuthRespCode, String sTLVDataEMV, String sExtendedData, String sMandatoryTags) {
		int retValue = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			// A non-zero bCommStatus is passed as a communication failure, and a non-zero
			// bIssuerType as emissorPartialGrade. The methods do not distinguish among non-zero
			// values.
			final boolean falhaComunicacao = bCommStatus != 0;
			final boolean emissorPartialGrade = bIssuerType != 0;
			
			final BSDSR8JM_PP_FinishChipEntrada entrada = new BSDSR8JM_PP_FinishChipEntrada(
					falhaComunicacao, emissorPartialGrade, sAuthRespCode, sTLVDataEMV, sExtendedData, sMandatoryTags);
			final BSDSR8JM_PP_FinishChipSaida saida = new BSDSR8JM_PP_FinishChipSaida();
			retValue = pinpad.finishChip(entrada, saida);
			
			if (retValue == 0){
				bDecision = saida.getDecisaoTomada().value;
				this.sTLVDataEMV = saida.getTlvDataEMV();
				this.sIssuerScriptResults = saida.getIssuerScriptResults();
				this.sExtendedData = saida.getExtendedData();				
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retValue = ISDX_ERR_INVALID_PARAM;
		}
		bsdLogger.infoSaida("");
		
		return retValue;
	}
	
	/**
	 * Método para controlar leitor de cartão.
	 * @param bReaderID Identificador do leitor.
	 * @param bOperation Operação a ser executada no leitor.
	 * @return Retorno do PIN Pad, ou <b>257</b> em caso de erro.
	 */
	public int ReaderControl(byte bReaderID, byte bOperation){
		int retValue = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");

			final BSDSR8JM_ReaderControlEntrada entrada = new BSDSR8JM_ReaderControlEntrada(bReaderID, BSDSR8JM_ReaderControlEntrada.TipoOperacao.getInstance(bOperation)); 
			final BSDSR8JM_ReaderControlSaida saida = new BSDSR8JM_ReaderControlSaida();
			retValue = pinpad.readerControl(entrada, saida);
			// iReaderStatus and sATR change only when the pad returns 0.
			if(retValue == 0){
				iReaderStatus = saida.getStatus();
				sATR = saida.getAtr();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retValue = ISDX_ERR_INVALID_PARAM;
		}		
		
		bsdLogger.infoSaida("");
		
		return retValue;
	}
	
	/**
	 * Inicia a rotina de enviar um comando APDU.
	 * @param bReaderID Identificador do leitor.
	 * @param sAPDUHeader Cabeçalho APDU, em hexadecimal
	 * @param sAPDUData Campo dados APDU, em hexadecimal
	 * @param iLe Tamanho max Esperado da Resposta
	 * @return Retorno do PIN Pad, ou <b>257</b> em caso de erro.
	 */
	public int StartSendAPDU(byte bReaderID, String sAPDUHeader, String sAPDUData, int iLe) {
		int retValue = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_StartSendAPDU entrada = new BSDSR8JM_StartSendAPDU(bReaderID, sAPDUHeader, sAPDUData, iLe);
			retValue = pinpad.startSendAPDU(entrada);
		}catch(Throwable t){
			bsdLogger.error(t);
			retValue = ISDX_ERR_INVALID_PARAM;
		}
		
		bsdLogger.infoSaida("");
		
		return retValue;
	}
	
	/**
	 * Obtém a resposta do comando APDU iniciado por StartSendAPDU.
	 * @param iMilliTimeout Tempo de Timeout
	 * @return Retorno do PIN Pad, ou <b>0x0010</b> em caso de erro não especificado.
	 */
	public int SendAPDU(int iMilliTimeout) {
		int retVal = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_SendAPDU saida = new BSDSR8JM_SendAPDU();
			retVal = pinpad.sendAPDU(saida, iMilliTimeout);
			
			if(retVal == 0){
				sAPDUStatus = saida.getSW1SW2();
				sAPDUResponseData = saida.getAPDUData();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}		
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Envia um comando APDU e obtém a resposta numa única chamada.
	 * @param bReaderID Identificador do leitor.
	 * @param sAPDUHeader Cabeçalho APDU.
	 * @param sAPDUData Campo dados APDU.
	 * @param iLe Tamanho max Esperado da Resposta.
	 * @return Retorno do PIN Pad, ou <b>0x10</b> em caso de erro não especificado.
	 */
	public int ExchangeAPDU(byte bReaderID, String sAPDUHeader, String sAPDUData, int iLe) {
		int retVal = ISDX_ERR_INVALID_PARAM;
		try {
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			// Takes the same input as StartSendAPDU, but the exchange completes in one call with
			// no separate wait step. The response fields are written only on success.
			final BSDSR8JM_StartSendAPDU entrada = new BSDSR8JM_StartSendAPDU(bReaderID, sAPDUHeader, sAPDUData, iLe);			 
			final BSDSR8JM_SendAPDU saida = new BSDSR8JM_SendAPDU();
			retVal = pinpad.exchangeAPDU(entrada, saida);
			
			if(retVal == 0){
				sAPDUStatus = saida.getSW1SW2();
				sAPDUResponseData = saida.getAPDUData();
			}		
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Inicia a captura e verificação da senha para Smart Card.
	 * @param bReaderID
	 * @param sAPDUHeader
	 * @param cPINEncodingMethod
	 * @param bMinPINSize
	 * @param bMaxPINSize
	 * @param sMessage2x16
	 * @return
	 * <br><b>0</b> Operação efetuada com sucesso.
	 */
	public int StartCaptureAndVerifyPIN(byte bReaderID, String sAPDUHeader, char cPINEncodingMethod, byte bMinPINSize, byte bMaxPINSize, String sMessage2x16) {
		int retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_StartCaptureAndVerifyPIN entrada = new BSDSR8JM_StartCaptureAndVerifyPIN(bReaderID, sAPDUHeader, cPINEncodingMethod, bMinPINSize, bMaxPINSize, sMessage2x16);
			retVal = pinpad.startCaptureAndVerifyPin(entrada);		
		}catch(Throwable t){
			bsdLogger.error(t);
			retVal = BSDSR8JM_CodigosRetorno.PP_EXECERR;
		}
		
		bsdLogger.infoSaida("");
		return retVal;
	}
	
	/**
	 * Função chamada após a execução da função StartCaptureAndVerifyPIN.
	 * @param iMilliTimeout
	 * @return Retorno do PIN Pad, ou <b>0x101</b> em caso de erro.
	 */
	public int CaptureAndVerifyPIN(int iMilliTimeout) {
		int retValue = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_CaptureAndVerifyPIN saida = new BSDSR8JM_CaptureAndVerifyPIN();
			retValue = pinpad.captureAndVerifyPin(saida, iMilliTimeout);
			
			if(retValue == 0){
				// The capture status goes into sAPDUStatus. SendAPDU and ExchangeAPDU fill the
				// same field with SW1SW2, so each of these overwrites the others.
				this.sAPDUStatus = saida.getStatus();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retValue = ISDX_ERR_INVALID_PARAM;
		}
		bsdLogger.infoSaida("");
		return retValue;
	}
	
	/**
	 * Método para poder obter informações de tags.
	 * @param sTagList
	 * @return Retorno do PIN Pad, ou <b>0x101</b> em caso de erro.
	 */
	public int GetEMVTags(String sTagList){
		int retValue = ISDX_ERR_INVALID_PARAM;
		try{
			getAppletParametersToLog();
			bsdLogger.infoEntrada("");
			
			final BSDSR8JM_GetEMVTagsSaida saida = new BSDSR8JM_GetEMVTagsSaida();
			retValue = pinpad.getEMVTags(new BSDSR8JM_GetEMVTagsEntrada(sTagList), saida);
			
			if(retValue == 0){
				// ProcessChip and FinishChip also write sTLVDataEMV, so it holds the output of
				// whichever of these last succeeded.
				sTLVDataEMV = saida.getTlvBuffer();
			}
		}catch(Throwable t){
			bsdLogger.error(t);
			retValue = ISDX_ERR_INVALID_PARAM;
		}
		
		bsdLogger.infoSaida("");
		return retValue;
	}
	
	/**
	 * Método para obter os atributos em uma única tacada.
	 * @return Conjuto todos os atributos da classe, ou null em caso de erro.
	 */
	public BSDSR8JM_Attributes GetAttributes(){
		// Builds the result from this instance's current field values. Any Exception yields null
		// rather than a partial object, but an Error still propagates.
		try {
			return new BSDSR8JM_Attributes(this);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Carrega os parâmetros relacionados ao nível e ao path do log.
	 */
	private void getAppletParametersToLog(){		
		// Acts only while this instance has no logger. A LogLevel parameter that is not a number,
		// such as "abc", falls to the NumberFormatException handler below. That handler uses
		// LOGLEVEL_DEFAULT and whatever static logPath earlier code left, because LogPath has not
		// been read yet at that point.
		try{
			if(this.bsdLogger == null){
				// Usa o LogLevel informado no HTML, se houver
				final String logLevel = this.getParameter("LogLevel");
				if (logLevel != null){
					BSDSR8JM_SimpleLogger.logLevelInteger = Integer.parseInt(logLevel);
				}

				BSDSR8JM_SimpleLogger.logPath = this.getParameter("LogPath");
				this.bsdLogger = new BSDSR8JM_SimpleLogger(BSDSR8JM_SimpleLogger.logPath, BSDSR8JM_SimpleLogger.logLevelInteger);
				this.bsdLogger.info("Log level setado para " + BSDSR8JM_SimpleLogger.logLevelInteger);				
				this.bsdLogger.info("Log Path setado para " + BSDSR8JM_SimpleLogger.logPath);
			}
		} catch (NumberFormatException e){			
			BSDSR8JM_SimpleLogger.logLevelInteger = BSDSR8JM_SimpleLogger.LOGLEVEL_DEFAULT;
			this.bsdLogger = new BSDSR8JM_SimpleLogger(BSDSR8JM_SimpleLogger.logPath, BSDSR8JM_SimpleLogger.logLevelInteger);
			bsdLogger.error("O Level nao e um numero pertence ao conjunto de Levels existentes. (Esta mensagem poder\ufffd ficar repetida devido as chamadas independentes do Applet)");
		} catch (Throwable t){
			this.bsdLogger.error(t);
		}
	}	
	
	/**
	 * Carrega os parâmetros iniciais do applet que deverá ser executado durante seu ciclo de vida.
	 */
	private void getAppletParameters() {
		
		try{
			// A missing handler name is logged as an error but does not stop loading.
			this.sOnPrivilegeDenialHandler = getParameter("OnPrivilegeDenialHandler");
			if(sOnPrivilegeDenialHandler == null){
				bsdLogger.error("'OnPrivilegeDenialHandler' method not supplied." );
				bsdLogger.info("  Please specify a handler using clause <param name='OnPrivilegeDenialHandler' value='JavaScript method name'> inside the applet tag." );
			}
			
			this.sOnRuntimeExceptionHandler = getParameter("OnRuntimeExceptionHandler");
			if(sOnRuntimeExceptionHandler == null){
				bsdLogger.error("'OnRuntimeExceptionHandler' method not supplied." );
				bsdLogger.info("  Please specify a handler using clause <param name='OnRuntimeExceptionHandler' value='JavaScript method name'> inside the applet tag." );
			}
			
			this.sOnAppletLoadHandler = getParameter("OnAppletLoadHandler");			
		} catch (Throwable t){
			this.bsdLogger.error("Erro na carga dos par\ufffdmetros do applet.");
			this.bsdLogger.error(t);
		}
		
		bsdLogger.infoSaida("");
	}

}
