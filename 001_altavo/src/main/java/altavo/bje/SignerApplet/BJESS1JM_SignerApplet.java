package altavo.bje.SignerApplet;

import altavo.bje.SignerApplet.pkcs11.BJESS1JM_KeyContainer;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;

import java.applet.Applet;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

/**
* Signer Applet class
 */
public class BJESS1JM_SignerApplet extends Applet
implements BJESS1JM_ISigner, BJESS1JM_IError 
{
    private static final long serialVersionUID = 3177114651210020781L;
    /**
     * The root logger is used, so the level and ConsoleHandler set in init apply to every logger
     * in the JVM that lacks its own settings.
     */
    private static Logger logger = Logger.getLogger("");
    private JSObject jso = null;

    private String sOnPrivilegeDenialHandler;
    private String sOnRuntimeExceptionHandler;
    private String sOnAppletLoadHandler;

    /** Variável para armazenar o criptograma gerado pela applet (Cartão) **/
    public String sCriptogramData = null;
    
    /** field definitions **/
    private BJESS1JM_SlotController slotController;
    private BJESS1JM_KeyContainer selectedKeyContainer;
    private ArrayList<BJESS1JM_KeyContainer> certificateList;

    /** signer wrapper **/
    private BJESS1JM_Signer signer;    
            
    public void init()
    {
    	// register
    	logger.addHandler(new ConsoleHandler());
        
        // logging disabled until the LogLevel parameter is read
    	logger.setLevel( Level.OFF );
    	
    	// handshake
        try
        {
	    	// If no browser window can be reached here, jso stays null and every JavaScript
	    	// callback, including the load and exception handlers, is skipped for the life of the
	    	// applet.
	    	this.jso = JSObject.getWindow( this );          
                // process applet parameters (fills jscript events table)
                processAppletParameters();
        }
        catch( Exception e ) 
        {        	
        	logger.log(Level.WARNING, "Cannot instantiate JSObject. Exception handler events will be disabled.");
        	logger.log(Level.FINE, "Exception: ", e);
        }
        
        // init signer
        try {
            // If signer creation is denied, signer stays null and every later delegating method
            // throws a NullPointerException; the page is told only through the privilege-denial
            // handler.
            this.signer = new BJESS1JM_Signer();
        } catch (AccessControlException acExc) {
        	logger.log(Level.SEVERE, "", acExc);
            // This runs after processAppletParameters, so the handler name is already read; if jso
            // could not be obtained the call is only logged.
            launchExternalExceptionHandler(this.sOnPrivilegeDenialHandler, acExc.getMessage());
        }
        
	    // Launching java to JavaScript callback
        if ( this.jso != null ) 
        {
        	// The load handler is called last, so page script only reacts once the signer exists
        	// or its denial was reported.
        	sOnAppletLoadHandler = getParameter("OnAppletLoadHandler");
        	
        	// check if applet load handler event exists
        	if (sOnAppletLoadHandler != null)
        	{
        		this.jso.call( sOnAppletLoadHandler, new String[] {  } );
        	}
        	else
        	{
        		// applet not linked?
            	logger.log(Level.WARNING, "OnAppletLoadHandler missing!");
        	}
        }
    }

    /** logging level 'Level.OFF' disables logging **/
    // 'Level.xxx' values:
    // .OFF
    // .SEVERE (high)
    // .WARNING
    // .INFO (distribution)
    // .FINE (debug)
    // (* see Level.* for more details)
	private void processAppletParameters()
	{
            // try to parse Log Level
            try
            {
                String logLevel = getParameter("LogLevel");
                // A missing LogLevel parameter makes Level.parse throw, which lands in the catch
                // and keeps logging off.
                logger.setLevel( Level.parse(logLevel) );
            }
            catch(Exception e) 
            {
            	logger.log(Level.WARNING, "...", e);
                // Logging stays off for a bad level, so the warning just above is usually not
                // shown.
                logger.setLevel( Level.OFF );
            }

	   /*
	    * <param name="OnPrivilegeDenialHandler" value="function invoked the
	    * applet does not have sufficient privileges required for regular
	    * operation">
	    */
            // Check if user supplied the javascript exception callback method name
            this.sOnPrivilegeDenialHandler = getParameter("OnPrivilegeDenialHandler");
            if (this.sOnPrivilegeDenialHandler == null) 
            {
            	logger.log(Level.WARNING, "'OnPrivilegeDenialHandler' method not supplied.");
            	logger.log(Level.INFO, "  Please specify a handler using clause <param name='OnPrivilegeDenialHandler' value='JavaScript method name'> inside the applet tag.");
            }	

            /*  
	      * <param name="OnRuntimeExceptionHandler" value="function invoked
	      * when the applet throws uncovered (runtime) exceptions">
	      */
	      // Check if user supplied the javascript exception callback method name
	      this.sOnRuntimeExceptionHandler = getParameter("OnRuntimeExceptionHandler");
	      if (this.sOnRuntimeExceptionHandler == null) 
	      {
	    	logger.log(Level.WARNING, "'OnRuntimeExceptionHandler' method not supplied.");
            logger.log(Level.INFO, "  Please specify a handler using clause <param name='OnRuntimeExceptionHandler' value='JavaScript method name'> inside the applet tag.");	      }	
	}
	
	
    /**
     * This method is called to invoke exception handling javascript method
     * (defined by user)
     * 
     * @param sJScriptMethodName
     * @param sExceptionMessage
     */
    private void launchExternalExceptionHandler(final String sJScriptMethodName, final String sExceptionMessage) 
    {
            logger.log(Level.INFO, "Calling external JavaScript method "+sJScriptMethodName+" ("+sExceptionMessage+") ... ");
            
            // Launching java to javascript callback
            if ( this.jso != null )
            {
                try 
                {
                    // Call exception handler
                	if ( sJScriptMethodName != null )
                	{
                		// The message is passed as the only argument to the named page function; a
                		// null message is still sent as a null element.
                		jso.call(sJScriptMethodName, new String[] { sExceptionMessage });
                	}
                	else
                	{
                    	logger.log(Level.INFO, "Exception ignored because there is no handler registered");
                	}
                } 
                catch (Exception e) 
                {
                    // Errors raised by the page function itself are logged here and not passed
                    // back, so a failing handler never breaks the caller.
                    logger.log(Level.SEVERE, "Could not call method '"+sJScriptMethodName+"'.");
                    // do RT log
                    logger.log(Level.SEVERE, e.getMessage());
                }
            }
    }

    /** clear error from last method call **/
    public void clearError() {
        // All error state lives in the signer; these calls fail with a NullPointerException if it
        // could not be built in init.
        this.signer.clearError();
    }

    /** set error for a given method call **/
    public void setError(int errorCode, String errorDetail) {
        this.signer.setError(errorCode, errorDetail);
    }

    /** return internal error code **/
    public int getLastError() {
        return this.signer.getLastError();
    }

    /** return detailed internal error description **/
    public String getLastErrorDetail() {
        return this.signer.getLastErrorDetail();
    }
    
    public boolean checkCardPresence(int timeout)
    {
    	return this.signer.checkCardPresence(timeout);
    }

    public BJESS1JM_SlotController.SlotStatusInfo getSlotStatusInfo(boolean bUpdate)
    {
    	return this.signer.getSlotStatusInfo(bUpdate);
    }

    public String[] listCertificates(String filter) {
        return this.signer.listCertificates(filter);
    }

    public boolean selectCertificate(int certificadoIndex) {
        return this.signer.selectCertificate(certificadoIndex);
    }

    public BJESS1JM_CertificateInfo getCertificateInfo(int certificadoIndex) {
        return this.signer.getCertificateInfo(certificadoIndex);
    }

    public boolean verifyPIN(String secretCode) {
        return this.signer.verifyPIN(secretCode);
    }

    public void cardLogout() {
        this.signer.cardLogout();
    }

    public String signData(String dataToBeSigned, int inputDataFormat, int outputDataFormat, boolean bAppendInput) {
        return this.signer.signData(dataToBeSigned, inputDataFormat, outputDataFormat, bAppendInput);
    }

    public String signXMLData(String dataToBeSigned, String nodes[], int inputDataFormat, int outputDataFormat, boolean enveloped) {
        return this.signer.signXMLData(dataToBeSigned, nodes, inputDataFormat, outputDataFormat, enveloped);
    }

    /** Performs a signature for a given transaction, using the host provided challenge **/
    public String signTransaction(String stringChallenge, boolean hexChallengeInput)
    {
    	return this.signer.signTransaction(stringChallenge, hexChallengeInput);
    }

    public BJESS1JM_APDUResponse executeAPDUScript(String APDUScript, String pinValue, boolean doInstallment )
    {
    	return this.signer.executeAPDUScript(APDUScript, pinValue, doInstallment );
    }

    public int changeSecretCode(String secretCode, String newSecretCode) {
        return this.signer.changeSecretCode(secretCode, newSecretCode);
    }/**
     * Returns hex certificate
     * @param certificadoIndex certificate index
     * @return hex certificate
     */
    @Override
	public String getHexCertificate(int certificadoIndex)
	{
    	return this.signer.getHexCertificate(certificadoIndex);
	}
    /**
     * Returns user PIN Try count for a given certificate
     * @param certificadoIndex certificate index
     * @return user PIN Try count
     */
    @Override
	public int getPTC(int certificadoIndex)
	{
    	return this.signer.getPTC(certificadoIndex);
	}

	@Override
	public BJESS1JM_Signer.CertificateData getCertificateData(int certificadoIndex)
	{
		return this.signer.getCertificateData(certificadoIndex);
	}

}
