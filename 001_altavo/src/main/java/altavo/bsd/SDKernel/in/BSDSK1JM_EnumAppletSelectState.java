/*
 * Lists the three states tracked for an applet: unselected, selected and PIN verified.
 */
package altavo.bsd.SDKernel.in;

public enum BSDSK1JM_EnumAppletSelectState {
	NOT_SELECTED,
	SELECTED,
	PIN_VERIFIED;
}
