/*
 * Decodes a GCR response describing the card that was read: its type and read status, application
 * and network identifiers, the three tracks, the PAN and other chip fields, the balance and
 * extended data. additionalDecode reads every field at a fixed width in a single pass, so the
 * order of its reads must match the response layout exactly. When the dedicated PAN field is
 * empty, the PAN falls back to the part of track 2 before '='.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_GetCard extends BSDSR8JM_AbstractSaida {

    public enum TipoCartao {

        MAGNETICO(0),
        MOEDEIRO_VISA_CASH_TIBC_V1(1),
        MOEDEIRO_VISA_CASH_TIBC_V3(2),
        EMV(3),
        EASY_ENTRY_TIBC_V1(4),
        CTLS_SIMULANDO_TARJA(5),
        CTLS_EMV(6);

        public final byte value;

        TipoCartao(int value){
            this.value = (byte)value;
        }

        /**
         * Maps the numeric type code to the constant of equal value; codes outside 0 to 6 throw.
         */
        public static TipoCartao getInstance(int ret) throws Exception
        {
            TipoCartao val = null;
            switch (ret)
            {
                case 0: val = MAGNETICO; break;
                case 1: val = MOEDEIRO_VISA_CASH_TIBC_V1; break;
                case 2: val = MOEDEIRO_VISA_CASH_TIBC_V3; break;
                case 3: val = EMV; break;
                case 4: val = EASY_ENTRY_TIBC_V1; break;
                case 5: val = CTLS_SIMULANDO_TARJA; break;
                case 6: val = CTLS_EMV; break;
                default:
                    throw new Exception("Tipo de cartao Invalido");
            }

            return val;
        }
    }

    public enum StatusLeitura {

        BEM_SUCEDIDA(0),
        ERRO_PASSIVEL_FALLBACK(1),
        REQUISICAO_NAO_SUPORTADA(2);

        public final byte value;

        StatusLeitura(int value){
            this.value = (byte)value;
        }

        /**
         * Same mapping for the one-byte status, 0 to 2; anything else throws.
         */
        public static StatusLeitura getInstace(byte ultimaLeitura) throws Exception {
            StatusLeitura ret = null;
            switch (ultimaLeitura)
            {
                case 0: ret = BEM_SUCEDIDA; break;
                case 1: ret = ERRO_PASSIVEL_FALLBACK; break;
                case 2: ret = REQUISICAO_NAO_SUPORTADA; break;
                default:
                    throw new Exception("Status de Leitura Invalido.");
            }

            return  ret;
        }
    }

    private TipoCartao cartaoLido;
    private StatusLeitura statusUltimaLeitura;
    private short tipoApp;
    private short idRede;
    private short indiceTabela;
    private String trilha1;
    private String trilha2;
    private String trilha3;

    public TipoCartao getCartaoLido() {
        return cartaoLido;
    }

    public StatusLeitura getStatusUltimaLeitura() {
        return statusUltimaLeitura;
    }

    public short getTipoApp() {
        return tipoApp;
    }

    public short getIdRede() {
        return idRede;
    }

    public short getIndiceTabela() {
        return indiceTabela;
    }

    public String getTrilha1() {
        return trilha1;
    }

    public String getTrilha2() {
        return trilha2;
    }

    public String getTrilha3() {
        return trilha3;
    }

    private String pan = null;

    public String getPan() {
        return pan;
    }

    public String getPanSeqNumber() {
        return panSeqNumber;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getAppExpDate() {
        return appExpDate;
    }

    public String getNumeroExtCartao() {
        return numeroExtCartao;
    }

    public int getSaldo() {
        return saldo;
    }

    public String getIssuerCountryCode() {
        return issuerCountryCode;
    }

    public String getExtendedData() {
        return extendedData;
    }

    private String panSeqNumber;
    private String appLabel;
    private String serviceCode;
    private String cardHolderName;
    private String appExpDate;
    private String numeroExtCartao;
    private int saldo;
    private String issuerCountryCode;
    private String extendedData;

    public BSDSR8JM_PP_GetCard() {
        super(BSDSR8JM_Parametro.CodigoComando.GCR);
    }

    // Mostra apenas os 4 ultimos digitos do pan no log
    private static String mascaraPan(String pan) {
        // Null, or four characters or fewer, gives just "****"; otherwise the last four remain, so
        // "1234567890123" becomes "****0123".
        if (pan == null || pan.length() <= 4) {
            return "****";
        }
        return "****" + pan.substring(pan.length() - 4);
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {

        String panAux = null;

        // The card type is a two-digit number and the read status a single byte; three two-digit
        // shorts follow.
        this.cartaoLido = TipoCartao.getInstance(data.consumeInt(2));
        this.statusUltimaLeitura = StatusLeitura.getInstace(data.consumeByteNumber());
        this.tipoApp = data.consumeShort(2);
        this.idRede = data.consumeShort(2);
        this.indiceTabela = data.consumeShort(2);

        // Each track is preceded by a length field that is read and discarded, and the track
        // itself always fills its full fixed width, 76 characters here.
        data.consumeInt(2);
        this.trilha1 = data.consumeString(76).trim();

        data.consumeInt(2);
        this.trilha2 = data.consumeString(37).trim();
        // Without '=' the whole track becomes element 0, and an empty track still yields one empty
        // element, so trilhas[0] is always present.
        String[] trilhas = this.trilha2.split("="); // 0 = pan, 1 = data

        panAux = trilhas[0].toString().trim();
        // Only logs: lengths of 12 or less, or 19 or more, are reported, but decoding continues
        // with the value.
        if (panAux.length() <= 12 || panAux.length() >= 19)
        {
            this.bsdLogger.info("Tamanho do pan esta incorreto. Rever cart\uFFFDo inserido.");
        }
        this.bsdLogger.info("panAux: " + mascaraPan(panAux));

        data.consumeInt(3);
        this.trilha3 = data.consumeString(104).trim();

        // The PAN field is 19 characters after a skipped two-digit length. When it trims to empty,
        // "0" or "00", the track-2 PAN is used instead.
        data.consumeInt(2);
        this.pan = data.consumeString(19).trim();
        this.bsdLogger.info("Pan normal: " + mascaraPan(this.pan));
        if (this.pan == null || this.pan.length() == 0 || " ".equals(this.pan) || "0".equals(this.pan) || "00".equals(this.pan))
        {
            this.pan = panAux;
            this.bsdLogger.info("Pan da trilha 2 utilizado: " + mascaraPan(this.pan));
        }

        // The fields that follow are fixed-width and kept untrimmed, except the extended card
        // number that comes after its skipped length.
        this.panSeqNumber = data.consumeString(2);
        this.appLabel = data.consumeString(16);
        this.serviceCode = data.consumeString(3);
        this.cardHolderName = data.consumeString(26);
        this.appExpDate = data.consumeString(6);
        data.consumeInt(2);
        this.numeroExtCartao = data.consumeString(19).trim();
        // The balance is an eight-digit number. Extended data is the last field, sized by its own
        // three-digit prefix.
        this.saldo = data.consumeInt(8);
        this.issuerCountryCode = data.consumeString(3);
        this.extendedData = data.consumeString(data.consumeInt(3));
    }
}
