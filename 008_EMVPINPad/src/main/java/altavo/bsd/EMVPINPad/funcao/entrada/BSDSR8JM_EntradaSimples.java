package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que implementa um comando simples sem a adição de parâmetros
 * complexos.
 */
public class BSDSR8JM_EntradaSimples extends BSDSR8JM_AbstractEntrada {

    /**
     * Construtor que encaminha o código de comando a classe abstrata Parametro.
     *
     * @param codigoComando
     */
    public BSDSR8JM_EntradaSimples(CodigoComando codigoComando) {
        super(codigoComando);
    }

    /**
     * Nothing is added, so the frame is only SYN, the command, the size digits "000", ETB and the
     * CRC.
     */
    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer){
        // nada
    }
    
}
