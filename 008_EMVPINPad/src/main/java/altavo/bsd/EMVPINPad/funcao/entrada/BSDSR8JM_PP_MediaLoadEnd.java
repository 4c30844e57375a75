/*
 * Encodes an MLE command that carries only its command code, since additionalEncode appends no
 * parameter blocks.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_MediaLoadEnd extends BSDSR8JM_AbstractEntrada {

    public BSDSR8JM_PP_MediaLoadEnd() {
        super(CodigoComando.MLE);
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {

    }


}
