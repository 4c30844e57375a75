package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe para definir o Cabeçalhho para todos os parametros em blocos de mensagens do Comando GEN.
 * A opção "04" é fixa.
 */
public abstract class BSDSR8JM_EntradaGEN extends BSDSR8JM_AbstractEntrada{
    /**
     * This fixed option is written before every GEN subclass payload, ahead of the subclass's own
     * length field.
     */
    private static final String STRING_BANRISUL = "04";
    
    public BSDSR8JM_EntradaGEN() {
        super(BSDSR8JM_Parametro.CodigoComando.GEN);
    }
    
    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        // The order is fixed: the option first, then the subclass fields. Both are counted in the
        // block size.
        array.addString(STRING_BANRISUL);
        aditionalEncodeGEN(array);
    }
    
    /**
     * Método que será facilmente implementado em cada instância diferente. Ensina apenas
     * o que o GEN vai fazer. Abaixo dele as instruções adicionais.
     *
     * @param array A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable. 
     */
    public abstract void aditionalEncodeGEN(BSDSR8JM_SerialByteBuffer array) throws Throwable;
}
