/*
 * Decodes a CKE response body into one event object, chosen by a leading type character.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_CheckEvent extends BSDSR8JM_AbstractSaida {

    /**
     * Null until additionalDecode succeeds; after that it holds a keyboard, magnetic or chip
     * event.
     */
    public BSDSR8JM_AbstractEvento evento;

    public BSDSR8JM_PP_CheckEvent() {
        super(BSDSR8JM_Parametro.CodigoComando.CKE);
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {

        // '0' reads a two-digit key code. '1' skips each track's length field and reads three
        // tracks at fixed widths of 76, 37 and 104. '2' reads one chip-status character. Any other
        // character, '3' included, throws.
        switch (data.consumeChar()) {
            case '0':
                int keyPress = data.consumeInt(2);
                this.evento = new BSDSR8JM_EventoTeclado(keyPress);
                break;
            case '1':
                data.consumeInt(2);
                String trilha1 = data.consumeString(76);
                data.consumeInt(2);
                String trilha2 = data.consumeString(37);
                data.consumeInt(3);
                String trilha3 = data.consumeString(104);
                this.evento = new BSDSR8JM_EventoMagnetico(trilha1, trilha2, trilha3);
                break;
            case '2':
                this.evento = new BSDSR8JM_EventoChip(data.consumeChar());
                break;
            default:
                throw new Exception("Tipo de evento inv\uFFFDlido");
        }
    }
}
