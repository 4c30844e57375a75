/*
 * Lets page scripts drive device identification, access and registration through the public
 * methods of this applet, each of which first requires the OS name to contain "windows" and then
 * hands the string to one shared controller. Most calls run inside AccessController.doPrivileged,
 * so the controller acts with the applet's own permissions instead of those of the calling script;
 * iniciarCadastro is the exception and runs with the caller's. The controller is created in both
 * the constructor and init, and init also flags the utilities as running inside an applet.
 */
package altavo.bje.RmaClient.applet;

import altavo.bje.RmaClient.in.BJES02JM_PKCS7Processor;
import altavo.bje.RmaClient.in.BJES02JM_RMAClientController;
import altavo.bje.RmaClient.utils.BJES02JM_Utils;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JApplet;

public class BJES02JM_RMAApplet extends JApplet {
	private BJES02JM_RMAClientController rmaClientController = null;

	public BJES02JM_RMAApplet() {
		rmaClientController = new BJES02JM_RMAClientController();
		BJES02JM_PKCS7Processor.initialize();
	}

	@Override
	public void init() {
		rmaClientController = new BJES02JM_RMAClientController();
		BJES02JM_PKCS7Processor.initialize();
		System.out.println("applet load");
		BJES02JM_Utils.setIsApplet(true);
	}

	/**
	 * verifica se o S.O., pelo menos, parece ser windows
	 */
	private void verifyOS() {
		// Case-insensitive substring test: "Windows 10" becomes "windows 10" and passes, while
		// "Linux" throws IllegalArgumentException before any controller call is made.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows") == -1){
			throw new IllegalArgumentException("SO Invalido: [" + osName + "]");
		}
	}

	public String identify(final String vID) throws Exception{
		// Copied into a final local so the anonymous action can capture it.
		final BJES02JM_RMAClientController tmpRmaClientController = rmaClientController;
		verifyOS();
        return AccessController.doPrivileged(new PrivilegedAction<String>(){
            public String run(){
                return tmpRmaClientController.identify(vID);
            }
        });
	}

	public String iniciarAcesso(String content) throws Exception{
		verifyOS();
		IniciarAcessoPrivilegedAction action = new IniciarAcessoPrivilegedAction(content);
        // PrivilegedAction.run cannot throw checked exceptions, so the action stores any failure
        // and this method rethrows it after doPrivileged returns, discarding the null result.
        String result = AccessController.doPrivileged(action);
        if (action.getLastException() != null){
        	throw action.getLastException();
        }
		return result;
	}

	public String processarAccesso(final String content) {
		final BJES02JM_RMAClientController tmpRmaClientController = rmaClientController;
		verifyOS();
        return AccessController.doPrivileged(new PrivilegedAction<String>(){
            public String run(){
                return new String(tmpRmaClientController.processarAccesso(content));
            }
        });
	}

	public String iniciarCadastro(String content) throws Exception{
		verifyOS();
        return rmaClientController.iniciarCadastro(content);
	}

	public boolean processarCadastro(final String content) {
		final BJES02JM_RMAClientController tmpRmaClientController = rmaClientController;
		verifyOS();
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>(){
            public Boolean run(){
                return tmpRmaClientController.processarCadastro(content);
            }
        }).booleanValue();
	}

	private class IniciarAcessoPrivilegedAction implements PrivilegedAction<String>{
		private String content;
		private Exception lastException = null;

		public IniciarAcessoPrivilegedAction(String theContent) {
			content = theContent;
		}

		public Exception getLastException() {
			return lastException;
		}

		public String run(){
			try{
				return rmaClientController.iniciarAcesso(content);
			}catch (Exception e){
				lastException = e;
				return null;
			}
		}
	}
}
