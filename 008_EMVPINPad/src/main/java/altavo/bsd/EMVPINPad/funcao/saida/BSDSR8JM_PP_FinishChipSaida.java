/*
 * Decodes an FNC response into the decision taken, EMV TLV data, issuer script results and
 * extended data. The setters let callers fill the same fields directly.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_FinishChipSaida extends BSDSR8JM_AbstractSaida {

    private BSDSR8JM_PP_GoOnChip.TipoDecisao decisaoTomada;
    private String tlvDataEMV;
    private String issuerScriptResults;
    private String extendedData;

    public void setIssuerScriptResults(String issuerScriptResults) {
        this.issuerScriptResults = issuerScriptResults;
    }

    public void setDecisaoTomada(BSDSR8JM_PP_GoOnChip.TipoDecisao decisaoTomada) {
        this.decisaoTomada = decisaoTomada;
    }

    public void setTlvDataEMV(String tlvDataEmv) {
        this.tlvDataEMV = tlvDataEmv;
    }

    public void setExtendedData(String extendedData) {
        this.extendedData = extendedData;
    }

    public BSDSR8JM_PP_GoOnChip.TipoDecisao getDecisaoTomada() {
        return this.decisaoTomada;
    }

    public String getTlvDataEMV() {
        return this.tlvDataEMV;
    }

    public String getIssuerScriptResults() {
        return this.issuerScriptResults;
    }

    public String getExtendedData() {
        return this.extendedData;
    }

    /**
     * Defaults to NEGADA and empty strings, so the getters return usable values when the return
     * code is nonzero and additionalDecode never runs.
     */
    public BSDSR8JM_PP_FinishChipSaida() {
        super(BSDSR8JM_Parametro.CodigoComando.FNC);
        this.decisaoTomada = BSDSR8JM_PP_GoOnChip.TipoDecisao.NEGADA;
        this.tlvDataEMV = "";
        this.issuerScriptResults = "";
        this.extendedData = "";
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer inputBuffer) throws Exception {
        // Fields come in this order: one decision character, then TLV data with a doubled
        // three-digit count, then script results with a doubled two-digit count, then extended
        // data whose three-digit length is used as is. For example, 012 yields 24 TLV characters.
        this.decisaoTomada = BSDSR8JM_PP_GoOnChip.TipoDecisao.getInstance(inputBuffer.consumeChar());
        this.tlvDataEMV = inputBuffer.consumeString(inputBuffer.consumeInt(3) * 2);
        this.issuerScriptResults = inputBuffer.consumeString(inputBuffer.consumeInt(2) * 2);
        this.extendedData = inputBuffer.consumeString(inputBuffer.consumeInt(3));
    }
}
