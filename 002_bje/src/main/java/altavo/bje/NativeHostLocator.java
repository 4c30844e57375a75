/*
 * Finds the file path of a browser native-messaging host manifest for the current operating
 * system. It runs as a PrivilegedAction so that a caller can invoke it through
 * AccessController.doPrivileged. On Windows it reads the default value of a fixed
 * HKEY_LOCAL_MACHINE key, OR-ing the constructor flag into the access mask to pick the registry
 * view. On Linux it checks two fixed manifest paths in order, and on any other system it checks
 * one fixed path. It returns null when nothing is found.
 */
package altavo.bje;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.security.PrivilegedAction;

class NativeHostLocator implements PrivilegedAction<String> {
	/**
	 * Extra access bits OR'd with KEY_READ when the key is opened: zero for the process's default
	 * registry view, or a WOW64 flag to select the other view.
	 */
	final int flag;
	final SignatureVerifier outer;
	
	NativeHostLocator(SignatureVerifier outer, int flag){
		this.outer = outer;
		this.flag = flag;
	}
	
	public String findHostPath(){
		String registeredLoaderPath = null; 
		WinReg.HKEYByReference phKey = null;
		int rc;
		
		boolean isWindows = System.getProperties().get("os.name").toString().toLowerCase().startsWith("win");
		if( isWindows){
			try {
				// Open the key
				phKey = new WinReg.HKEYByReference();
				rc = Advapi32.INSTANCE.RegOpenKeyEx(WinReg.HKEY_LOCAL_MACHINE , "SOFTWARE\\Google\\Chrome\\NativeMessagingHosts\\br.com.banrisul.bjeps9jm_addonsserver", 0, SignatureVerifier.KEY_READ | flag, phKey);
				if (rc != W32Errors.ERROR_SUCCESS) {
					throw new Exception("Erro RegQueryValueEx: " + rc);
				}
				try {
					IntByReference lpcbData = new IntByReference();
					IntByReference lpType = new IntByReference();
					// The first query passes a null buffer so that Windows reports only the value
					// type and its size in bytes; both success and ERROR_INSUFFICIENT_BUFFER are
					// accepted here.
					rc = Advapi32.INSTANCE.RegQueryValueEx(phKey.getValue(), "", 0, lpType, (char[])null, lpcbData);
					if (rc != W32Errors.ERROR_SUCCESS && rc != W32Errors.ERROR_INSUFFICIENT_BUFFER) {
						throw new Exception("Erro RegQueryValueEx: " + rc);
					}
					// A value of any type other than REG_SZ or REG_EXPAND_SZ throws, so binary or
					// numeric data is never turned into a path.
					switch (lpType.getValue()) {
 
					// Only string values are accepted
					case WinNT.REG_EXPAND_SZ:
					case WinNT.REG_SZ:
						break;
					default:
						throw new Exception("Unexpected registry type " + lpType.getValue() + ", expected REG_SZ or REG_EXPAND_SZ");
					}
					// lpcbData holds a byte count, so a char array of that length is at least as
					// large as the wide string needs.
					char[] data = new char[lpcbData.getValue()];
					rc = Advapi32.INSTANCE.RegQueryValueEx(phKey.getValue(), "", 0, lpType, data, lpcbData);
 
					if (rc != W32Errors.ERROR_SUCCESS && rc != W32Errors.ERROR_INSUFFICIENT_BUFFER) {
						throw new Exception("Erro RegQueryValueEx: " + rc);
					}
					// Native.toString stops at the first NUL, which drops the terminator and any
					// unused tail of the buffer.
					registeredLoaderPath = Native.toString(data);
				} finally {
 
					// Close the key
					rc = Advapi32.INSTANCE.RegCloseKey(phKey.getValue());
					if (rc != W32Errors.ERROR_SUCCESS) {
						throw new Exception("Erro RegCloseKey: " + rc);
					}
				}
			} catch (Exception ex) {
			}
		}else{
			// On Linux the first path is preferred, and the second one is checked only when the
			// first does not exist.
			if(System.getProperties().get("os.name").toString().toLowerCase().startsWith("linux")){
				File path = new File("/etc/opt/chrome/native-messaging-hosts/br.com.banrisul.bjeps9jm_addonsserver");
				if(path.exists()){
					registeredLoaderPath = path.getAbsolutePath();
				}else{
					File alternativePath = new File("/etc/chromium/native-messaging-hosts/br.com.banrisul.bjeps9jm_addonsserver");
					if(alternativePath.exists()){
						registeredLoaderPath = alternativePath.getAbsolutePath();
					}
				}
			}else{
				// Any system that is neither Windows nor Linux gets this single fixed location.
				File path = new File("/Library/Google/Chrome/NativeMessagingHosts/br.com.banrisul.bjeps9jm_addonsserver");
				if(path.exists()){
					registeredLoaderPath = path.getAbsolutePath();
				}
			}
		}
		return registeredLoaderPath;
	}
	
	/**
	 * Runs the lookup itself, so that AccessController.doPrivileged evaluates it with this class's
	 * permissions.
	 */
	@Override
	public String run() {
		return findHostPath();
	}

}
