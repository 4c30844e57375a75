package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Esta função é destinada a exibir a digitação das teclas rasuradas, ler e criptografar as teclas a
 * partir da Working Key ou de uma chave DUKPT, retornando a informação codificada na saída da função
 * GPN (Get PIN).
 *
 */
public class BSDSR8JM_PP_StartGetPIN extends BSDSR8JM_AbstractEntrada {

    /**
     * Each constant stores its digit as the ASCII byte, so MASTER_KEY_WORKING_DES sends 0x30 and
     * DUKPT_3DES sends 0x33 on the wire.
     */
    @SuppressWarnings("WeakerAccess")
    public enum TipoCriptografia {

        MASTER_KEY_WORKING_DES('0'),
        MASTER_KEY_WORKING_3DES('1'),
        DUKPT_DES('2'),
        DUKPT_3DES('3');

        public final byte value;

        TipoCriptografia(char value) {
            this.value = (byte) value;
        }

        public static TipoCriptografia getInstance(byte bTpCripto) throws Exception {
            return getInstance(bTpCripto, false);
        }

        @SuppressWarnings("WeakerAccess")
        public static TipoCriptografia getInstance(byte bTpCripto, boolean onlyDUKPTTypes) throws Exception {

            TipoCriptografia tpCripto = null;

            // converte o valor numérico (0-3) para o caractere ASCII correspondente
            char cTpCripto = (char) ('0' + bTpCripto);

            switch (cTpCripto) {
                case '0': {
                    tpCripto = MASTER_KEY_WORKING_DES;
                    break;
                }
                case '1': {
                    tpCripto = MASTER_KEY_WORKING_3DES;
                    break;
                }
                case '2': {
                    tpCripto = DUKPT_DES;
                    break;
                }
                case '3': {
                    tpCripto = DUKPT_3DES;
                    break;
                }
                default: {
                    throw new Exception("Este tipo de criptografia nao e suportado.");
                }
            }

            // With onlyDUKPTTypes set, the two master key modes are rejected after the lookup, so
            // only 2 and 3 are accepted.
            if (onlyDUKPTTypes && (tpCripto == MASTER_KEY_WORKING_DES || tpCripto == MASTER_KEY_WORKING_3DES)) {
                throw new Exception("Este tipo de criptografia nao e suportado.");
            }

            return tpCripto;
        }
    }

    private TipoCriptografia modoCriptografia;   // modo de criptografia
    private int indiceMasterKeyOuDUKPT;          // identificador da chave mestra ou sequencial DUKPT
    private String workingKey;                   // working key
    private String pan;                          // PAN
    private int tamanhoMinimoDado;               // Tamanho mínimo do PIN digitado
    private int tamanhoMaximoDado;               // Tamanho máximo do PIN digitado
    private String mensagem;                     // Mensagem para o display

    @SuppressWarnings("WeakerAccess")
    public BSDSR8JM_PP_StartGetPIN(
            TipoCriptografia modoCriptografia,   // modo de criptografia
            int indiceMarterKeyOuDUKPT,          // índice da chave mestra ou sequencial DUKPT
            String workingKey,                   // working key
            String pan,                          // PAN
            int tamanhoMinimoDado,               // Tamanho mínimo do PIN digitado
            int tamanhoMaximoDado,               // Tamanho máximo do PIN digitado
            String mensagem                      // Mensagem para o display
    ) {
        super(BSDSR8JM_Parametro.CodigoComando.GPN);

        this.modoCriptografia = modoCriptografia;
        this.indiceMasterKeyOuDUKPT = indiceMarterKeyOuDUKPT;
        this.workingKey = workingKey;
        this.pan = pan;
        this.tamanhoMinimoDado = tamanhoMinimoDado;
        this.tamanhoMaximoDado = tamanhoMaximoDado;
        this.mensagem = mensagem;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer array) throws Throwable {
        array.add(modoCriptografia.value);
        array.addNumber(indiceMasterKeyOuDUKPT, 2, bsdLogger);
        array.addString(workingKey, 32, bsdLogger);
        array.addNumber(pan.length(), 2, bsdLogger);
        // The PAN is padded with spaces on the right to 19 characters, so "4111" goes out as
        // "4111" followed by 15 spaces; a longer PAN is not cut by format and would lengthen the
        // frame.
        array.addString(String.format("%-19s", pan));
        // Fixed one digit value 1 sent between the PAN and the PIN length limits.
        array.addNumber(1, 1, bsdLogger);
        array.addNumber(tamanhoMinimoDado, 2, bsdLogger);
        array.addNumber(tamanhoMaximoDado, 2, bsdLogger);
        array.addString(mensagem, 32, bsdLogger);
    }
}
