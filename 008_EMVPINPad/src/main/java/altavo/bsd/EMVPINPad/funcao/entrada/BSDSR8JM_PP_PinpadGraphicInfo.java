/*
 * Encodes a GIX command with one SPE_IDLIST parameter that requests the PP_DSPGRSZ and PP_MFSUP
 * items.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BSDSR8JM_PP_PinpadGraphicInfo extends BSDSR8JM_AbstractEntrada {

    public BSDSR8JM_PP_PinpadGraphicInfo() {
        super(CodigoComando.GIX);
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {
        outputBuffer.add(ParametrosPrevistos.SPE_IDLIST.value);
        // A fixed length of 4 is written before the two item identifiers, whatever their encoded
        // size.
        outputBuffer.add(ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) 4).array());
        outputBuffer.add(BSDSR8JM_Parametro.InfoData.PP_DSPGRSZ.value);
        outputBuffer.add(BSDSR8JM_Parametro.InfoData.PP_MFSUP.value);
    }

}
