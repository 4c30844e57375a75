/*
 * Stores a service name; openService and closeService are empty in this class.
 */
package altavo.bsd.SDKernel.in;

public class BSDSK1JM_BaseService {
	protected String strServiceName;
	
	public BSDSK1JM_BaseService(String pszServiceName){
		strServiceName = pszServiceName;
	}
	
	public void openService(String pszConnectString) throws Exception {
	}
	
	public void closeService() throws Exception {
		
	}
}
