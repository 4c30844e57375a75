/*
 * Decodes the reply to the GOC command into the decision, several PIN flags, a count, two
 * fixed-width strings and two length-prefixed strings. additionalDecode reads every field from the
 * buffer in a fixed order, so the sequence of consume calls is the reply's layout. The getters
 * return the fields, which keep their default values until decoding runs. An unknown decision
 * character stops decoding with an exception.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_GoOnChip extends BSDSR8JM_AbstractSaida {
    public enum TipoDecisao {
        APROVADA(0), NEGADA(1), REQUER_AUTORIZACAO_ONLINE(2);

        public final int value;

        TipoDecisao(int value) {
            this.value = value;
        }

        /**
         * Maps the decision digit to a constant: '0' approved, '1' denied, '2' online
         * authorization. Every other character throws, so the initial NEGADA is never what gets
         * returned.
         */
        public static TipoDecisao getInstance(char charDecisao) throws Exception {
            TipoDecisao decisao = NEGADA;
            switch (charDecisao) {
                case '0':
                    decisao = APROVADA;
                    break;
                case '1':
                    decisao = NEGADA;
                    break;
                case '2':
                    decisao = REQUER_AUTORIZACAO_ONLINE;
                    break;
                default:
                    throw new Exception("Este Tipo de Decisao n\ufffdo existe.");
            }

            return decisao;
        }
    }

    private TipoDecisao decisaoTomada;
    private boolean requerAssinatura;
    private boolean pinVerificadoOffline;
    private byte numeroApresentacoesInvalidas;
    private boolean pinOfflineBloqueado;
    private boolean pinParaVerificacaoOnline;
    private String pinCriptografado;
    private String infoDUKPT;
    private String tlvDataEMV;
    private String dadosEspecificosRede;

    public TipoDecisao getDecisaoTomada() {
        return decisaoTomada;
    }

    public boolean isRequerAssinatura() {
        return requerAssinatura;
    }

    public boolean isPinVerificadoOffline() {
        return pinVerificadoOffline;
    }

    public byte getNumeroApresentacoesInvalidas() {
        return numeroApresentacoesInvalidas;
    }

    public boolean isPinOfflineBloqueado() {
        return pinOfflineBloqueado;
    }

    public boolean isPinParaVerificacaoOnline() {
        return pinParaVerificacaoOnline;
    }

    public String getPinCriptografado() {
        return pinCriptografado;
    }

    public String getInfoDUKPT() {
        return infoDUKPT;
    }

    public String getTlvDataEMV() {
        return tlvDataEMV;
    }

    public String getDadosEspecificosRede() {
        return dadosEspecificosRede;
    }

    public BSDSR8JM_PP_GoOnChip() {
        super(BSDSR8JM_Parametro.CodigoComando.GOC);
    }

    public void additionalDecode(BSDSR8JM_SerialByteBuffer inputBuffer) throws Exception {
        this.decisaoTomada = TipoDecisao.getInstance(inputBuffer.consumeChar());
        this.requerAssinatura = inputBuffer.consumeBoolean();
        this.pinVerificadoOffline = inputBuffer.consumeBoolean();
        // Each consume call advances the buffer, so this count has to stay between the second and
        // third flags or every later field would shift.
        this.numeroApresentacoesInvalidas = inputBuffer.consumeByteNumber();
        this.pinOfflineBloqueado = inputBuffer.consumeBoolean();
        this.pinParaVerificacaoOnline = inputBuffer.consumeBoolean();
        // The 16- and 20-character fields are read whatever the flags above say, because the
        // layout does not depend on them.
        this.pinCriptografado = inputBuffer.consumeString(16);
        this.infoDUKPT = inputBuffer.consumeString(20);
        // The length prefix is doubled before reading, so a prefix of 5 takes 10 characters. The
        // network data on the next line uses its prefix unchanged.
        this.tlvDataEMV = inputBuffer.consumeString(inputBuffer.consumeInt(3) * 2);
        this.dadosEspecificosRede = inputBuffer.consumeString(inputBuffer.consumeInt(3));
    }
}
