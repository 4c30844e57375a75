/*
 * Decodes an ENB response whose body is a fixed 16-character encrypted value, kept as sEncrypted.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_EncryptBufferSaida extends BSDSR8JM_AbstractSaida {

    private String sEncrypted;

    public String getSEncrypted() {
        return this.sEncrypted;
    }

    public BSDSR8JM_PP_EncryptBufferSaida() {
        super(BSDSR8JM_Parametro.CodigoComando.ENB);
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer inputBuffer) throws Exception {
        // No length prefix is read; exactly 16 characters are taken whatever dwMessageSize says.
        this.sEncrypted = inputBuffer.consumeString(16);
    }
}
