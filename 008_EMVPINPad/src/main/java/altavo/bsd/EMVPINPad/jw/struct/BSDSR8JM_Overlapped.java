package altavo.bsd.EMVPINPad.jw.struct;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Field order sets the native layout, and Internal, InternalHigh and hEvent are pointer sized, so
 * the size of the structure follows the JVM's pointer width.
 */
@Structure.FieldOrder({"Internal", "InternalHigh", "Offset", "OffsetHigh", "hEvent"})
public class BSDSR8JM_Overlapped extends Structure{
	public Pointer Internal;
	public Pointer InternalHigh;
	public int Offset;
	public int OffsetHigh;
	public Pointer hEvent;
}
