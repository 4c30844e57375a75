package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe para o comando OPN, sem parâmetros.
 */
public class BSDSR8JM_PP_Open extends BSDSR8JM_AbstractEntrada {

    public BSDSR8JM_PP_Open() {
        super(BSDSR8JM_Parametro.CodigoComando.OPN);
    }

    /**
     * OPN carries no data, so the size field stays "000".
     */
    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) {
        // sem parâmetros adicionais
    }

}
