package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Comandos: (SC) STX (FS) FS (ETX) ETX (LMF) "LMF".
 *
 * Solicita a listagem de todos os arquivos de mídia carregados.
 *
 * Resposta: (SC) (FS) (STATUS_CODE) (FS) (STATUS_N_CODE) (FS) (LMF) (FS)
 * (QNT_ARQUIVOS) (FS) (STATUS_N_CODE) (FS) (SEPARADO POR FS) (FS)
 * (STATUS_N_CODE)
 */
public class BSDSR8JM_PP_ListMediaFile extends BSDSR8JM_AbstractSaida {

    public BSDSR8JM_PP_ListMediaFile() {
        super(BSDSR8JM_Parametro.CodigoComando.LMF);
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer inputBuffer) throws Exception {
    }
}
