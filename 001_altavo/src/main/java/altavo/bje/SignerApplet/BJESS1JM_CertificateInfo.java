/*
 * Wraps one key container and turns its certificate into raw bytes, hex text or Base64 text, and
 * reads the user PIN try counter of the container's slot. Failures are not thrown. getCertificate
 * records a code and detail through the error methods and returns an empty string, while
 * getRawCertificate returns null and getPTC returns -1. getCertificate clears the error state on
 * entry, so getLastError must be read after that call and before the next one.
 */
package altavo.bje.SignerApplet;

import altavo.bje.SignerApplet.pkcs11.BJESS1JM_KeyContainer;
import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_Utils;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.bouncycastle.util.encoders.Base64;

/**
* Class to hold the certificate details
 */
public class BJESS1JM_CertificateInfo implements BJESS1JM_IError {

    /**
     * Container given at construction; every certificate and PIN read in this class goes through
     * it.
     */
    private BJESS1JM_KeyContainer keyContainer;
    private int lastError;
    private String lastErrorDetail;

    /** Constructor for local use only (applet) **/
    public BJESS1JM_CertificateInfo(
            BJESS1JM_KeyContainer keyContainer) {
        this.keyContainer = keyContainer;
    }

    /** Returns raw certificate bytes **/
    public byte[] getRawCertificate() {
        // Any exception from the container is swallowed and becomes null, so callers must check
        // for null.
        try {
            return keyContainer.getRawCertificate();
        } catch (Exception e) {
            return null;
        }
    }

    /** build hex or base64 (string) certificate **/
    public String getCertificate(int certFormat,
            BJESS1JM_KeyContainer selectedKeyContainer) {
        try {
            // Clearing first means a successful call leaves code 0 and a null detail.
            clearError();
            // A null argument sets code 999 and returns an empty string without reading any
            // certificate.
            if (selectedKeyContainer == null) {
                setError(999, "getCertificate() - no container selected");
                return "";
            }

            // Accepts the ISigner format ids HEX (1) and BASE64 (2). TEXT (0) or any other value
            // reaches the default branch, which sets code 100 and returns an empty string.
            switch (certFormat) {
                case BJESS1JM_ISigner.HEX:
                    return BSDSR8JM_Utils.convertBytesToStringHexa(keyContainer
                            .getRawCertificate());
                case BJESS1JM_ISigner.BASE64:
                    return new String(Base64.encode(keyContainer
                            .getRawCertificate()));
                default:
                    // set error
                    setError(100,
                            "getCertificate() - Invalid Parameter: certFormat");
                    break;
            }
        } catch (Exception e) {
            // set error
            setError(999, "getCertificate() - exception: " + e);
        }
        // invalid format or exception
        return "";
    }

    /** Returns user PIN try counter */
    public int getPTC() {
        // The slot read runs inside doPrivileged, so it uses this code's own permissions rather
        // than those of its callers.
        Integer ptcTries = AccessController
                .doPrivileged(new PrivilegedAction<Integer>() {
                    public Integer run() {
                        // wrap in a try,catch block
                        int ptcTries = -1;
                        try {
                            // get PTC
                            ptcTries = keyContainer.getSlot().getUserPINState();
                        } catch (Exception e) {
                            // invalid ptc
                            ptcTries = -1;
                        }
                        // return ptc
                        return ptcTries;
                    }
                });
        // return value
        return ptcTries.intValue();
    }

    public void clearError() {
        lastError = 0;
        lastErrorDetail = null;
    }

    public void setError(int errorCode, String errorDetail) {
        this.lastError = errorCode;
        this.lastErrorDetail = errorDetail;
    }

    public int getLastError() {
        return this.lastError;
    }

    public String getLastErrorDetail() {
        // Joins the detail and the code, e.g. "getCertificate() - Invalid Parameter: certFormat
        // (code=100)".
        return this.lastErrorDetail + " (code=" + this.lastError + ")";
    }

}
