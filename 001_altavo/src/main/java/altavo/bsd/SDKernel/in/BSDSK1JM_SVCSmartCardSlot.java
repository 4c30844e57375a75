/*
 * Abstract smart card slot service. Subclasses supply APDU transmission, status reads and slot
 * commands, and share a reader status bit mask with byte and APDU counters. Closing does nothing
 * at this level.
 */
package altavo.bsd.SDKernel.in;

public abstract class BSDSK1JM_SVCSmartCardSlot extends BSDSK1JM_BaseService{

	protected short wReaderStatus;

	protected int dwBytesIn;
	protected int dwBytesOut;
	protected int dwAPDUCount;

	public abstract void transmitAPDU(BSDSK1JM_APDU pAPDU) throws Exception;
	public abstract short getStatus(BSDSK1JM_ATR pATR) throws Exception;
	public abstract void controlSlot(BSDSK1JM_SCSCommand bCommand) throws Exception;

	public BSDSK1JM_SVCSmartCardSlot(String pszServiceName){
		super(pszServiceName);
	}

	@Override
	public void closeService() throws Exception {
	}
}
