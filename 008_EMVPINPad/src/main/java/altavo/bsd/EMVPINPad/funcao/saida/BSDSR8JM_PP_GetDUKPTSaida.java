/*
 * Decodes a GDU response whose body is a single 20-character DUKPT information string.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_GetDUKPTSaida extends BSDSR8JM_AbstractSaida {

    private String infoDUKPT;

    public BSDSR8JM_PP_GetDUKPTSaida() {
        super(BSDSR8JM_Parametro.CodigoComando.GDU);
    }

    public String getInfoDUKPT() {
        return this.infoDUKPT;
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {
        // Fixed width with no length prefix; the characters are kept untrimmed.
        this.infoDUKPT = data.consumeString(20) ;
    }

}
