/*
 * Finds where the browser native-messaging host manifest is registered and returns its path, or
 * null if none is found. On Windows it reads the default value of a fixed key under
 * HKEY_LOCAL_MACHINE, using the registry view chosen by the access flags passed in. On Linux it
 * checks two fixed manifest files, and on any other OS one fixed file. SignatureVerifier runs it
 * through run() under AccessController.doPrivileged.
 */
package altavo.bje;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.platform.win32.WinReg.HKEYByReference;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.security.PrivilegedAction;

class NativeHostLocator implements PrivilegedAction<String> {
    /**
     * Extra registry access flags ORed into KEY_READ when the key is opened, such as a WOW64 view
     * flag; 0 keeps the view that matches the JVM's own bitness. Only the Windows branch uses it.
     */
    private final int access;
    final SignatureVerifier owner;

    NativeHostLocator(SignatureVerifier owner, int access) {
        this.owner = owner;
        this.access = access;
    }
    public String locateManifest() {

        // Stays null unless a lookup succeeds, so every failure path below leads to a null return.
        String manifestLocation = null;
        int errorCode = 0;

        /**
         * check host path from registry on windows
         */

        if (System.getProperties().get("os.name").toString().toLowerCase().startsWith("win")) {
            try {
                HKEYByReference pHandle = new HKEYByReference();
                // A non-zero rc means the key could not be opened, for example when the host is
                // not registered in this registry view. The exception is swallowed by the outer
                // catch, so the caller just sees null.
                int rc = Advapi32.INSTANCE.RegOpenKeyEx(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Google\\Chrome\\NativeMessagingHosts\\br.com.banrisul.bjeps9jm_addonsserver", 0, WinNT.KEY_READ | access, pHandle);
                if (rc != 0) {
                    throw new Exception("Erro RegQueryValueEx: " + rc);
                }
                try {

                    // parâmetros para RegQueryValueEx
                    IntByReference lpcbData = new IntByReference();
                    IntByReference lpType = new IntByReference();

                    // Check the size of the value
                    errorCode = Advapi32.INSTANCE.RegQueryValueEx(pHandle.getValue(), "", 0, lpType, (char[])null, lpcbData);
                    // With a null buffer, this first call only reports the value's type and its
                    // size in bytes. ERROR_INSUFFICIENT_BUFFER is accepted as well as success,
                    // because a size query can return either.
                    if (errorCode != WinError.ERROR_SUCCESS && errorCode != WinError.ERROR_INSUFFICIENT_BUFFER) {
                        throw new Exception("Erro RegQueryValueEx: " + errorCode);
                    }

                    // IMPORTANT: Check the value type.
                    if (lpType.getValue() != WinNT.REG_SZ && lpType.getValue() != WinNT.REG_EXPAND_SZ) {
                        // Only string types are read into a char buffer, so any other type is
                        // treated as a failure.
                        throw new Exception("Unexpected registry type " + lpType.getValue() + ", expected REG_SZ or REG_EXPAND_SZ");
                    }

                    // Now with buffer size received, retrieve the value
                    char[] value = new char[lpcbData.getValue()];
                    // The array gets as many chars as the reported byte count, and the second call
                    // fills it with the value.
                    errorCode = Advapi32.INSTANCE.RegQueryValueEx(pHandle.getValue(), "", 0, lpType, value, lpcbData);
                    if (errorCode != WinError.ERROR_SUCCESS && errorCode != WinError.ERROR_INSUFFICIENT_BUFFER) {
                        throw new Exception("Erro RegQueryValueEx: " + errorCode);
                    }

                    // Native.toString stops at the first NUL char, so trailing terminators and
                    // unused buffer space are dropped.
                    manifestLocation = Native.toString(value);

                } finally {
                    // The key is closed even when a read above failed. An exception thrown here
                    // replaces any earlier one, but the empty catch below swallows both.
                    rc = Advapi32.INSTANCE.RegCloseKey(pHandle.getValue());
                    if (rc != 0) {
                        throw new Exception("Erro RegCloseKey: " + rc);
                    }
                }
            } catch (Exception ex) {
            }

        }

        /**
         * check host path from locations on linux
         */
        else if (System.getProperties().get("os.name").toString().toLowerCase().startsWith("linux")) {
            // The first path is tried first; the second is consulted only when the first file does
            // not exist.
            File hostManifest = new File("/etc/opt/chrome/native-messaging-hosts/br.com.banrisul.bjeps9jm_addonsserver");
            if (hostManifest.exists()) {
                manifestLocation = hostManifest.getAbsolutePath();
            } else {
                hostManifest = new File("/etc/chromium/native-messaging-hosts/br.com.banrisul.bjeps9jm_addonsserver");
                if (hostManifest.exists()) {
                    manifestLocation = hostManifest.getAbsolutePath();
                }
            }
        } else {
            // Any OS name that starts with neither "win" nor "linux" is checked against this
            // single path.
            File hostManifest = new File("/Library/Google/Chrome/NativeMessagingHosts/br.com.banrisul.bjeps9jm_addonsserver");
            if (hostManifest.exists()) {
                manifestLocation = hostManifest.getAbsolutePath();
            }
        }
        return manifestLocation;
    }

    @Override
    public String run() {
        // Lets AccessController.doPrivileged run the lookup with this class's permissions.
        return locateManifest();
    }

}
