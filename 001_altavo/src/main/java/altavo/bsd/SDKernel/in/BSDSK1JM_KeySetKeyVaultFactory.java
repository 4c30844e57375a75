/*
 * Lazily created shared factory that returns a new key-vault key-set service for each requested
 * name and enumerates no services.
 */
package altavo.bsd.SDKernel.in;

public class BSDSK1JM_KeySetKeyVaultFactory extends BSDSK1JM_BaseServiceFactory {

	private static BSDSK1JM_KeySetKeyVaultFactory instance = null;

	@Override
	public BSDSK1JM_BaseService getServiceInstance(String pszServiceName) {
		return new BSDSK1JM_SVCKeySetKeyVault(pszServiceName);
	}

	@Override
	public String[] enumerateServices() {
		return new String[0];
	}

	public static BSDSK1JM_KeySetKeyVaultFactory SDGetKeySetKeyVaultFactory() {
		// The instance is built on the first call and the same object is returned after that.
		if(instance == null) {
			instance = new BSDSK1JM_KeySetKeyVaultFactory();
		}
		return instance;
	}
}
