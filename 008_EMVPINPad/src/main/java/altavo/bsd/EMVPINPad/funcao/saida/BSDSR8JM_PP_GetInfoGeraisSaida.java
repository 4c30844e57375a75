/*
 * Decodes a GIN response into the manufacturer, hardware model, firmware version, specification
 * version, basic application version and serial number.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_GetInfoGeraisSaida extends BSDSR8JM_AbstractSaida {

    /**
     * Each field holds the raw text from the response, padding included, since nothing is trimmed.
     */
    private String nomeFabricante;
    private String modeloVersaoHardware;
    private String versaoFirmware;
    private String versaoEspecificacao;
    private String versaoAppBasica;
    private String numeroSerie;

    public String getNomeFabricante()
    {
        return nomeFabricante;
    }

    public String getModeloVersaoHardware()
    {
        return modeloVersaoHardware;
    }

    public String getVersaoFirmware()
    {
        return versaoFirmware;
    }

    public String getVersaoEspecificacao()
    {
        return versaoEspecificacao;
    }

    public String getVersaoAppBasica()
    {
        return versaoAppBasica;
    }

    public String getNumeroSerie()
    {
        return numeroSerie;
    }

    public BSDSR8JM_PP_GetInfoGeraisSaida() {
        super(BSDSR8JM_Parametro.CodigoComando.GIN);
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {

        // The six fields are fixed-width and contiguous: 20, 20, 20, 4, 16 and 20 characters, 100
        // in all. The order of the reads must match the response.
        this.nomeFabricante = data.consumeString(20);
        this.modeloVersaoHardware = data.consumeString(20);
        this.versaoFirmware = data.consumeString(20);
        this.versaoEspecificacao = data.consumeString(4);
        this.versaoAppBasica = data.consumeString(16);
        this.numeroSerie = data.consumeString(20);
    }
}
