/*
 * Encodes an MLR command carrying one block of file content as a SPE_DATAIN parameter: the tag, a
 * two-byte big-endian byte count, then the converted data.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BSDSR8JM_PP_MediaLoadRec extends BSDSR8JM_AbstractEntrada {

    private String dados;

    public BSDSR8JM_PP_MediaLoadRec(String dados) {
        super(CodigoComando.MLR);
        this.dados = dados;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {
        // The count is half the string length, so 512 characters give 256; the cast keeps only 16
        // bits.
        short shortBloco = (short) (dados.length() / 2);       // Tamanho dos dados em bytes.
        outputBuffer.add(ParametrosPrevistos.SPE_DATAIN.value);
        outputBuffer.add(ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(shortBloco).array());
        outputBuffer.add(BSDSR8JM_Util.getStringToBytes(dados));
    }


}
