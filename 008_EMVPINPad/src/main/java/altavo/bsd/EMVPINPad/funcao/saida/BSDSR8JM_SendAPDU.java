/*
 * Decodes the GEN reply to an APDU into the status word and the response data, and the setters let
 * callers replace either value after decoding.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_SendAPDU extends BSDSR8JM_SaidaGEN {
    private String szSW1SW2;
    private String szAPDUData;

    public String getSW1SW2() {
        return szSW1SW2;
    }

    public String getAPDUData() {
        return szAPDUData;
    }

    public void setSW1SW2(String sw1sw2) {
        szSW1SW2 = sw1sw2;
    }

    public void setAPDUData(String szAPDUData) {
        this.szAPDUData = szAPDUData;
    }

    public void additionalDecodeGEN(BSDSR8JM_SerialByteBuffer data) throws Exception {
        // Skips one byte, reads four characters for SW1SW2, then reads the data with a doubled
        // length prefix: for example, a prefix of 3 reads 6 characters.
        data.consumeByte();
        szSW1SW2 = data.consumeString(4);
        szAPDUData = data.consumeString(data.consumeInt(3) * 2);
    }
}
