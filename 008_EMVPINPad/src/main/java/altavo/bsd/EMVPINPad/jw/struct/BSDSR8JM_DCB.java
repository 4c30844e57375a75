/*
 * Mirrors a native serial-port settings structure for JNA, with FieldOrder fixing the layout. The
 * flag setters pack boolean and enum options into the single int f32bits rather than into separate
 * fields. Boolean setters go through setBit, while the DTR and RTS setters write their two-bit
 * fields directly with ligaBit and desligaBit. Each setter touches only its own bits, so they can
 * be called in any order after construction.
 */
package altavo.bsd.EMVPINPad.jw.struct;

import com.sun.jna.Structure;

@Structure.FieldOrder({"DCBlength", "BaudRate", "f32bits", "wReserved", "XonLim", "XoffLim", "ByteSize", "Parity", "StopBits", "XonChar", "XoffChar", "ErrorChar", "EofChar", "EvtChar", "wReserved1"})
public class BSDSR8JM_DCB extends Structure
{
	public int DCBlength;
	public int BaudRate;
	// Packed flag word written by the setf methods, bits 0 to 14. For example, setfBinary(true)
	// followed by setfDtrControl(DTR_CONTROL_ENABLE) leaves 0x11.
	public int f32bits;
	public short wReserved;
	public short XonLim;
	public short XoffLim;
	public byte ByteSize;
	public byte Parity;
	public byte StopBits;
	public byte XonChar;
	public byte XoffChar;
	public byte ErrorChar;
	public byte EofChar;
	public byte EvtChar;
	public short wReserved1;

	public enum DTRControlFlowValues
	{
		DTR_CONTROL_DISABLE,
		DTR_CONTROL_ENABLE,
		DTR_CONTROL_HANDSHAKE
	}

	public enum RTSControlFlowValues
	{
		RTS_CONTROL_DISABLE,
		RTS_CONTROL_ENABLE,
		RTS_CONTROL_HANDSHAKE,
		RTS_CONTROL_TOGGLE
	}
	
	public BSDSR8JM_DCB() {
		f32bits = 0;
		
		BaudRate = 0;
		ByteSize = 0;
		DCBlength = 0;
		EofChar = 0;
		ErrorChar = 0;
		EvtChar = 0;
		Parity = 0;
		StopBits = 0;
		wReserved = 0;
		wReserved1 = 0;
		XoffChar = 0;
		XoffLim = 0;
		XonChar = 0;
		XonLim = 0;
	}

	public void setfBinary(boolean value)
	{
		setBit(0, value);
	}

	public void setfParity(boolean value)
	{
		setBit(1, value);
	}

	public void setfOutxCtsFlow(boolean value)
	{
		setBit(2, value);
	}

	public void setfOutxDsrFlow(boolean value)
	{
		setBit(3, value);
	}

	// Writes a two-bit value into bits 4 and 5: DISABLE gives 0, ENABLE gives 0x10 and HANDSHAKE
	// gives 0x20. Both bits are written each time, so an earlier mode never lingers. A null
	// argument throws NullPointerException from the switch.
	public void setfDtrControl(DTRControlFlowValues fDtrControl)
	{
		switch(fDtrControl)
		{
		case DTR_CONTROL_DISABLE:
			desligaBit(5);
			desligaBit(4);
			break;

		case DTR_CONTROL_ENABLE:
			desligaBit(5);
			ligaBit(4);
			break;

		case DTR_CONTROL_HANDSHAKE:
			ligaBit(5);
			desligaBit(4);
			break;
		}
	}

	public void setfDsrSensitivity(boolean value)
	{
		setBit(6, value);
	}

	public void setfTXContinueOnXoff(boolean value)
	{
		setBit(7, value);
	}

	public void setfOutX(boolean value)
	{
		setBit(8, value);
	}

	public void setfInX(boolean value)
	{
		setBit(9, value);
	}

	public void setfErrorChar(boolean value)
	{
		setBit(10, value);
	}

	public void setfNull(boolean value)
	{
		setBit(11, value);
	}

	// Uses the same scheme as the DTR setter, on bits 12 and 13, and TOGGLE sets both, giving
	// 0x3000.
	public void setfRtsControl(RTSControlFlowValues fRtsControl)
	{
		switch(fRtsControl)
		{
		case RTS_CONTROL_DISABLE:
			desligaBit(13);
			desligaBit(12);
			break;

		case RTS_CONTROL_ENABLE:
			desligaBit(13);
			ligaBit(12);
			break;

		case RTS_CONTROL_HANDSHAKE:
			ligaBit(13);
			desligaBit(12);
			break;

			case RTS_CONTROL_TOGGLE:
				ligaBit(13);
				ligaBit(12);
				break;
		}
	}

	public void setfAbortOnError(boolean value)
	{
		setBit(14, value);
	}

	// Shared by every single-bit setter; true ORs the mask in and false ANDs its complement.
	private void setBit(int bitPos, boolean value)
	{
		if (value)
			ligaBit(bitPos);
		else
			desligaBit(bitPos);
	}

	private void ligaBit(int bitpos)
	{
		f32bits |= 1 << bitpos;
	}

	private void desligaBit(int bitpos)
	{
		f32bits &= ~(1 << bitpos);
	}
}
