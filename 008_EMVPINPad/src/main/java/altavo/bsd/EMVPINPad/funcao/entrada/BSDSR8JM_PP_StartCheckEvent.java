/*
 * Supplies the CKE command body: which events the pad should watch for, written as a key-press
 * flag, a card-swipe flag and one chip-mode byte for insertion or removal.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * classe que oferece cada etapa separada na montagem de um Comando CKE.
 */
public class BSDSR8JM_PP_StartCheckEvent extends BSDSR8JM_AbstractEntrada {

    private boolean pressionamentoTecla;
    private boolean passagemCartao;
    private ControlaCartaoChip eventoChip;

    /**
     * Enum para as opções disponíves de eventos do cartão Chip.
     */
    public enum ControlaCartaoChip {
        /**
         * The stored wire values are the digit characters '0' to '2', so the bytes are 48 to 50.
         */
        IGNORA_CARTAO('0'),
        VERIFICA_INSERCAO('1'),
        VERIFICA_REMOCAO('2');

        public final byte value;

        ControlaCartaoChip(char value) {
            this.value = (byte) value;
        }

        /**
         * Takes the numeric values 0 to 2, not the stored character bytes. Passing a value field
         * back, such as 49 for VERIFICA_INSERCAO, throws.
         */
        public static ControlaCartaoChip getInstance(byte value) throws Exception {
            ControlaCartaoChip instance = null;
            switch (value) {
                case (0):
                    instance = IGNORA_CARTAO;
                    break;
                case (1):
                    instance = VERIFICA_INSERCAO;
                    break;
                case (2):
                    instance = VERIFICA_REMOCAO;
                    break;
                default:
                    throw new Exception("Parametro Invalido.");
            }
            return instance;
        }
    }

    public BSDSR8JM_PP_StartCheckEvent(boolean pressionamentoTecla,
            boolean passagemCartao,
            BSDSR8JM_PP_StartCheckEvent.ControlaCartaoChip eventoChip) {
        super(BSDSR8JM_Parametro.CodigoComando.CKE);

        this.pressionamentoTecla = pressionamentoTecla;
        this.passagemCartao = passagemCartao;
        this.eventoChip = eventoChip;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) {
        // A null eventoChip throws NullPointerException on the third write, and this method does
        // not log it before it leaves.
        outputBuffer.addBoolean(this.pressionamentoTecla);
        outputBuffer.addBoolean(this.passagemCartao);
        outputBuffer.add(this.eventoChip.value);
    }
}
