/*
 * Base for GEN replies: additionalDecode reads a shared length field into dwParamLen and then
 * passes the buffer to the subclass's additionalDecodeGEN, which starts right after that field.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public abstract class BSDSR8JM_SaidaGEN extends BSDSR8JM_AbstractSaida {
    protected int dwParamLen;

    public BSDSR8JM_SaidaGEN() {
        super(BSDSR8JM_Parametro.CodigoComando.GEN);
    }

    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {
        this.dwParamLen = data.consumeShort(3);
        this.additionalDecodeGEN(data);
    }

    public abstract void additionalDecodeGEN(BSDSR8JM_SerialByteBuffer data) throws Exception;
}
