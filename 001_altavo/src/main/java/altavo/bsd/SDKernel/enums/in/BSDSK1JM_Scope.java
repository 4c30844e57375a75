/*
 * Maps three context scopes to the integer codes 0 to 2, read through getScopeValue.
 */
package altavo.bsd.SDKernel.enums.in;

public enum BSDSK1JM_Scope {
	
	SCARD_SCOPE_USER(0),
	SCARD_SCOPE_TERMINAL(1),
	SCARD_SCOPE_SYSTEM(2);
	
	private int scopeValue;
	
	private BSDSK1JM_Scope(int value){
		this.scopeValue = value;
	}

	public int getScopeValue(){
		return scopeValue;
	}
}
