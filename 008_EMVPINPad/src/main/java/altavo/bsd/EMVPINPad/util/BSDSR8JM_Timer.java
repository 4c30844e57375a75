/*
 * Deadline timer: the constructor or reset() sets endTime to now plus timeOut milliseconds, and
 * done() turns true once the clock passes endTime.
 */
package altavo.bsd.EMVPINPad.util;

public class BSDSR8JM_Timer {

	private long timeOut, endTime;

	public BSDSR8JM_Timer(final long timeOut) {
		this.timeOut = timeOut;
		this.reset();
	}

	public boolean done() {
		return System.currentTimeMillis() > this.endTime;
	}

	public void reset(final long timeOut) {
		this.timeOut = timeOut;
		this.endTime = System.currentTimeMillis() + timeOut;
	}

	public void reset() {
		this.reset(this.timeOut);
	}

}
