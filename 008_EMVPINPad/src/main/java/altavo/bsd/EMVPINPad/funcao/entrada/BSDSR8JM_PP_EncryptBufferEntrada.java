/*
 * Supplies the body of the ENB command frame. The base class encode writes SYN, the command code
 * and three reserved size bytes, calls additionalEncode below, then fills in the block size and
 * appends ETB and CRC16.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que oferece cada etapa separada na montagem de um Comando ENB.
 */
public class BSDSR8JM_PP_EncryptBufferEntrada extends BSDSR8JM_AbstractEntrada{
    
    private byte bKeyMode;
    private byte bMasterKey;
    private String sWorkingKey;
    private String sBuffer;
    
    public BSDSR8JM_PP_EncryptBufferEntrada(byte bKeyMode, byte bMasterKey, String sWorkingKey, String sBuffer){
        super(BSDSR8JM_Parametro.CodigoComando.ENB);
        this.bKeyMode = bKeyMode;
        this.bMasterKey = bMasterKey;
        this.sWorkingKey = sWorkingKey;
        this.sBuffer = sBuffer;
    }
    
    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
        // Field order here is the wire order. If each width-bounded call writes exactly its width,
        // the body is 1+2+32+16 = 51 bytes and the size field becomes 051.
        outputBuffer.addNumber(bKeyMode, 1, bsdLogger);
        outputBuffer.addNumber(bMasterKey, 2, bsdLogger);
        outputBuffer.addString(sWorkingKey, 32, bsdLogger);
        outputBuffer.addString(sBuffer, 16, bsdLogger);
    }
}
