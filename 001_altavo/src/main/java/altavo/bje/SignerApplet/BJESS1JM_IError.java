/*
 * Contract for keeping the last error code and detail text of an operation.
 */
package altavo.bje.SignerApplet;

public interface BJESS1JM_IError {

	void clearError();

	void setError(int errcode, String descErr);

	int getLastError();

	String getLastErrorDetail();
}
