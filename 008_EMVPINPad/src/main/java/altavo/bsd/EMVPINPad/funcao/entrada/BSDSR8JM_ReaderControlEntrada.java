/*
 * Builds the payload of a reader control request sent as a GEN command. aditionalEncodeGEN writes
 * a fixed three-digit length of 4, then the sub-command code "01", then the operation code, then
 * the reader id, in that order. The operation comes from TipoOperacao, and its codes 1 to 4 are
 * the values written to the buffer.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe para envio ao SED do comando de controle do leitor
 * (ligar, reiniciar, desligar ou obter estado).
 *
 */
public class BSDSR8JM_ReaderControlEntrada extends BSDSR8JM_EntradaGEN {

    private static final String STRING_GEN_COMMAND_01 = "01";
    private byte readerId;
    private TipoOperacao operation;

    @SuppressWarnings("unused")
	public enum TipoOperacao {
        POWER_ON(1),
        RESET(2),
        POWER_OFF(3),
        GET_STATUS(4);

        public final byte value;

        TipoOperacao(int value) {
            this.value = (byte) value;
        }

        /**
         * Maps a raw code back to its constant. Any value outside 1 to 4 falls through the switch
         * and returns null instead of throwing.
         */
        public static TipoOperacao getInstance(byte operacao) {

            TipoOperacao instance = null;

            switch (operacao) {
                case 1:
                    instance = POWER_ON;
                    break;
                case 2:
                    instance = RESET;
                    break;
                case 3:
                    instance = POWER_OFF;
                    break;
                case 4:
                    instance = GET_STATUS;
                    break;
            }

            return instance;
        }

    }

    /**
     * operation must not be null, since encoding reads operation.value.
     */
    public BSDSR8JM_ReaderControlEntrada(byte readerId, TipoOperacao operation) {

        this.readerId = readerId;
        this.operation = operation;
    }

    @Override
    public void aditionalEncodeGEN(BSDSR8JM_SerialByteBuffer array) throws Throwable {

        // tamanho dos dados encapsulados
        array.addNumber(4, 3, bsdLogger);
        array.addString(STRING_GEN_COMMAND_01);
        array.addByteNumber(operation.value);
        array.addByteNumber(readerId);
    }
}
