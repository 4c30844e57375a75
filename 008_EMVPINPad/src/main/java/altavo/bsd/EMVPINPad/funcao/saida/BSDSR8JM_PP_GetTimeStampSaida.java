/*
 * Holds the reply to the GTS command: additionalDecode takes exactly ten characters from the
 * buffer as the timestamp, and getTimeStamp returns it, or null before decoding.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_GetTimeStampSaida extends BSDSR8JM_AbstractSaida {
    private String timeStamp;

    public BSDSR8JM_PP_GetTimeStampSaida() {
        super(BSDSR8JM_Parametro.CodigoComando.GTS);
    }

    public void additionalDecode(BSDSR8JM_SerialByteBuffer inputBuffer) throws Exception {
        timeStamp = inputBuffer.consumeString(10);
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
