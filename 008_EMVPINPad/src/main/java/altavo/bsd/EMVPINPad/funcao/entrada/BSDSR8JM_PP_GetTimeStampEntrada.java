/*
 * Supplies the GTS command body, which is only the acquirer network code.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que oferece cada etapa separada na montagem de um Comando GTS.
 */
public class BSDSR8JM_PP_GetTimeStampEntrada extends BSDSR8JM_AbstractEntrada{
    
    private byte redeAdquirente;
    
    public BSDSR8JM_PP_GetTimeStampEntrada(byte redeAdquirente){
        super(BSDSR8JM_Parametro.CodigoComando.GTS);
        this.redeAdquirente = redeAdquirente;
    }
    
    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
        // The byte is widened to int and written as a two-wide number field, so with a two-byte
        // field the block size becomes 002.
        outputBuffer.addNumber(redeAdquirente, 2, bsdLogger);
    }
}
