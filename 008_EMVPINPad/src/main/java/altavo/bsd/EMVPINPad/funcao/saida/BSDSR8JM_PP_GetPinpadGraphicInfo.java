package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_Util;

/**
 * Comandos: (SC) STX 0x02; (FS) FS 0x1C; (ETX) ETX 0x03; (GIX) "GIX".
 *
 * Solicita as informações gráficas do PIN-Pad. Resposta: (SC) (FS)
 * (STATUS_CODE) (FS) (STATUS_N_CODE) (FS) (GIX) (FS) (Resolução do Visor)
 * (FS) (STATUS_N_CODE)(FS) (Arquivos Suportados)
 */
public class BSDSR8JM_PP_GetPinpadGraphicInfo extends BSDSR8JM_AbstractSaida {

    private String resolucaoVisor;
    private String arquivosSuportados;

    public BSDSR8JM_PP_GetPinpadGraphicInfo() {
        super(BSDSR8JM_Parametro.CodigoComando.GIX);
    }

    public String getResolucaoVisor() {
        return resolucaoVisor;
    }

    public void setResolucaoVisor(String resolucaoVisor) {
        this.resolucaoVisor = resolucaoVisor;
    }

    public String getArquivosSuportados() {
        return arquivosSuportados;
    }

    public void setArquivosSuportados(String arquivosSuportados) {
        this.arquivosSuportados = arquivosSuportados;
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {
        // The buffer is passed to Traduz before any field is consumed; the fixed offsets below are
        // read from the buffer after that call.
        BSDSR8JM_Util.Traduz(data);
        // The 4-character fields before each value are skipped, and the values are read at fixed
        // widths of 8 and 2.
        data.consumeString(4);
        resolucaoVisor = data.consumeString(8);
        data.consumeString(4);
        arquivosSuportados = data.consumeString(2);
    }

}
