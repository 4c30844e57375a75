package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Parâmetros do Comando GEN para obtenção de uma lista de tags EMV.
 */
public class BSDSR8JM_GetEMVTagsEntrada extends BSDSR8JM_EntradaGEN{
    
    private String tagList;
    private static final String STRING_GEN_COMMAND_04 = "04";
    
    public BSDSR8JM_GetEMVTagsEntrada(String tagList) {
        this.tagList = tagList;
    }
    
    @Override
    public void aditionalEncodeGEN(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        // The length counts the 2-character "04", the 3-digit tag count and the tag list. For
        // example, an 8-character list gives 13.
        array.addNumber(5 + tagList.length(), 3, bsdLogger); // Tamanho: Comando 04 + Tamanho da Lista de Tags + Tamanho do campo nºTags (n).
        array.addString(STRING_GEN_COMMAND_04);
        // Each tag takes two characters of the list, so "9F269F27" counts as 2 tags. Odd lengths
        // are rounded down.
        array.addNumber((tagList.length()/2), 3, bsdLogger); // Numero de tags: Tamanho String Recebido / 2.
        array.addString(tagList);
    }   
}
