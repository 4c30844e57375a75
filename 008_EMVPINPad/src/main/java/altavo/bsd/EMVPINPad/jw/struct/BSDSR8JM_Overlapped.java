package altavo.bsd.EMVPINPad.jw.struct;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Field order sets the native layout, and hEvent is pointer sized, so the size of the structure
 * follows the JVM's pointer width.
 */
@Structure.FieldOrder({"Internal", "InternalHigh", "Offset", "OffsetHigh", "hEvent"})
public class BSDSR8JM_Overlapped extends Structure{
	public int Internal;
	public int InternalHigh;
	public int Offset;
	public int OffsetHigh;
	public Pointer hEvent;
}
