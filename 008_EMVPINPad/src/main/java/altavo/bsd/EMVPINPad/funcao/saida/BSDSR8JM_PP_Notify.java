/*
 * Decodes a reply that is either the awaited command's own answer or an NTM notification.
 * decodeCmdAndReturnCode sets retCode from the header, and additionalDecode reads a
 * length-prefixed message only when retCode is PP_NOTIFY.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.BSDSR8JM_CodigosRetorno;
import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_Notify extends BSDSR8JM_AbstractSaida {
    private String mensagem;

    public BSDSR8JM_PP_Notify(BSDSR8JM_Parametro.CodigoComando codigoComando) {
        super(codigoComando);
    }

    public String getMensagem() {
        return mensagem;
    }

    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {
        // retCode 2: notification message follows
        if (this.retCode == BSDSR8JM_CodigosRetorno.PP_NOTIFY) {
            this.mensagem = data.consumeString(data.consumeInt(3));
        }

    }

    /**
     * Reads the 3-character command name. On a match, consumeInt(3) becomes retCode. On NTM no
     * code is read and retCode is forced to PP_NOTIFY. On any other name only an error is logged,
     * and retCode keeps its previous value.
     */
    protected int decodeCmdAndReturnCode(BSDSR8JM_SerialByteBuffer data) throws Exception {
        String tmpCmdName = data.consumeString(3);
        if (!this.codigoComando.name().equals(tmpCmdName)) {
            if (BSDSR8JM_Parametro.CodigoComando.NTM.name().equals(tmpCmdName)) {
                this.retCode = BSDSR8JM_CodigosRetorno.PP_NOTIFY;
            } else {
                this.bsdLogger.error("Decode do codComando com erro!");
            }
        } else {
            this.retCode = data.consumeInt(3);
        }

        return this.retCode;
    }
}
