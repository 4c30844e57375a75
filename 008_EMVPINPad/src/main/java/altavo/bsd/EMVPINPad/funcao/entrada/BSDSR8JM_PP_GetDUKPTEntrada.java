/*
 * Supplies the GDU command body: the encryption mode followed by the DUKPT key index.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que oferece cada etapa separada na montagem de um Comando GDU.
 */
public class BSDSR8JM_PP_GetDUKPTEntrada extends BSDSR8JM_AbstractEntrada{
    
    private BSDSR8JM_PP_StartGetPIN.TipoCriptografia modoCriptografia;
    private int indiceDUKPT;
    
    public BSDSR8JM_PP_GetDUKPTEntrada(BSDSR8JM_PP_StartGetPIN.TipoCriptografia modoCriptografia, int indiceDUKPT){
        super(BSDSR8JM_Parametro.CodigoComando.GDU);
        this.modoCriptografia = modoCriptografia;
        this.indiceDUKPT = indiceDUKPT;
    }
    
    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        // The mode goes through add as the value held by the enum, not through addNumber, while
        // the index is written as a two-wide number field.
        array.add(modoCriptografia.value);
        array.addNumber(indiceDUKPT, 2, bsdLogger);
    }
}
