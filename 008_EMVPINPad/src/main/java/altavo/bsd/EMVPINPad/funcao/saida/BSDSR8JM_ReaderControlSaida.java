/*
 * Decodes the GEN reply for reader control into a status and an ATR string.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_ReaderControlSaida extends BSDSR8JM_SaidaGEN {
    private short status;
    private String atr;

    public short getStatus() {
        return status;
    }

    public String getAtr() {
        return atr;
    }

    public void additionalDecodeGEN(BSDSR8JM_SerialByteBuffer data) throws Exception {
        // Skips one byte and reads a one-width status, then the ATR with a doubled length prefix:
        // for example, a prefix of 12 reads 24 characters.
        data.consumeByte();
        this.status = data.consumeShort(1);
        this.atr = data.consumeString(data.consumeInt(2) * 2);
    }
}
