/*
 * Supplies the GIN command body, a single two-character info code chosen by the caller through
 * TipoInfo.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que define as opções de uso do Comando GIN, onde o parâmetro <TipoInfo> é
 * composto apenas por 1 único parâmetro.
 */
public class BSDSR8JM_PP_GetInfoEntrada extends BSDSR8JM_AbstractEntrada{
    
    /**
     * Each constant holds the two ASCII digits sent on the wire, from 00 to 04.
     */
    public enum TipoInfo{
        GERAIS("00"),
        AMEX("01"),
        REDECARD("02"),
        VISANET("03"),
        BANRISUL("04");
        
        public final String value;       
        TipoInfo(String value){
            this.value = value;
        }
        
        /**
         * Maps a numeric byte to a constant. Only 0 to 3 have their own case, so any other value,
         * such as 4, 7 or a negative byte, yields BANRISUL.
         */
        public static TipoInfo getInstance(byte tpInfo){
            TipoInfo info = null;
            switch(tpInfo){
                case(0):
                    info = GERAIS;
                    break;
                case(1):
                    info = AMEX;
                    break;
                case(2):
                    info = REDECARD;
                    break;
                case(3):
                    info = VISANET;
                    break;
                default:
                    info = BANRISUL;
                    break;
            }
        return info;
        } 
    }
    private TipoInfo tpInfo;
    
    /**
     * As informações pretendidas estão no parâmetro informado no construtor da classe.
     * @param tpInfo
     */
    public BSDSR8JM_PP_GetInfoEntrada(BSDSR8JM_PP_GetInfoEntrada.TipoInfo tpInfo){
        super(BSDSR8JM_Parametro.CodigoComando.GIN);
        this.tpInfo = tpInfo;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
        try{
            // A null tpInfo throws here and, like any other failure, is logged and rethrown.
            outputBuffer.addString(tpInfo.value);
        }catch (Throwable t) {
            bsdLogger.error(t); 
            throw t;
        }  
    }
}
