/*
 * Callbacks fired by the slot controller for slot status changes and key-container insertion or
 * removal.
 */
package altavo.bje.SignerApplet.pkcs11;

public interface BJESS1JM_SlotObserver {
	public void keyContainerInserted(BJESS1JM_KeyContainer keyContainer);
	public void keyContainerRemoved(BJESS1JM_KeyContainer keyContainer);
	public void slotChanged(BJESS1JM_Slot slot);
}
