/*
 * Reads EMV tag data: a three-digit count followed by twice that many characters, for example 005
 * followed by ten characters.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_GetEMVTagsSaida extends BSDSR8JM_SaidaGEN {

    private String tlvBuffer;

    public String getTlvBuffer() {
        return this.tlvBuffer;
    }

    @Override
    public void additionalDecodeGEN(BSDSR8JM_SerialByteBuffer data) throws Exception {

        this.tlvBuffer = data.consumeString(data.consumeInt(3) * 2);
    }

}
