/*
 * Reply whose additionalDecode reads nothing from the buffer, for whichever command code the
 * caller passes in.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_SaidaSimples extends BSDSR8JM_AbstractSaida {
    public BSDSR8JM_SaidaSimples(BSDSR8JM_Parametro.CodigoComando codigoComando) {
        super(codigoComando);
    }

    public void additionalDecode(BSDSR8JM_SerialByteBuffer inputBuffer) {
    }
}
