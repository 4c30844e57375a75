/*
 * Reads a PIN capture-and-verify result: it skips one byte, then keeps the next four characters as
 * the status string.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_CaptureAndVerifyPIN extends BSDSR8JM_SaidaGEN {

    private String status;

    public String getStatus() {
        return status;
    }

    @Override
    public void additionalDecodeGEN(BSDSR8JM_SerialByteBuffer data) throws Exception {

        data.consumeByte();

        this.status = data.consumeString(4);
    }
}
