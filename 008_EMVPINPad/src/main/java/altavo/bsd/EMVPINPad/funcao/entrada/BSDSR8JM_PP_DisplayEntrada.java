package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe generificada para Mensagens opcionais no Display como ("Erro"). 
 */
public class BSDSR8JM_PP_DisplayEntrada extends BSDSR8JM_AbstractEntrada{
    
    private String msg;
    
    public BSDSR8JM_PP_DisplayEntrada(BSDSR8JM_Parametro.CodigoComando codigoComando, String msg){
        super(codigoComando);
        this.msg = msg; 
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Exception{
        // The width is fixed at 32 whatever command code this instance carries.
        outputBuffer.addString(msg, 32, bsdLogger); // c.f. tabela de parâmetros do Comando DSP.
    }
}
