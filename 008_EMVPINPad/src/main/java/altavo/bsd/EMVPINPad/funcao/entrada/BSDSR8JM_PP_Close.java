package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe para o comando CLO composto da mensagem de espera aqui definida.
 */
public class BSDSR8JM_PP_Close extends BSDSR8JM_AbstractEntrada{
    
    private String iddleMsg;
    
    public BSDSR8JM_PP_Close(String idleMsg){
        super(BSDSR8JM_Parametro.CodigoComando.CLO);
        this.iddleMsg = idleMsg;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Exception{
        // The idle message goes into a field with a fixed width of 32. How padding and truncation
        // work is decided by addString.
        outputBuffer.addString(iddleMsg, 32, bsdLogger);
    }
}
