/*
 * Encodes a GEN "02" request that passes an APDU to a reader. It writes a three-digit length, the
 * sub-command, the reader id, the header, Lc, the data when there is any, and then Le.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Enviar APDU para o SED.
 */

public class BSDSR8JM_StartSendAPDU extends BSDSR8JM_EntradaGEN {

    private static final String STRING_GEN_COMMAND_02 = "02";
    private byte bReaderID;
    private String pszAPDUHeader;
    private String pszAPDUData;
    private int iLe;

    public BSDSR8JM_StartSendAPDU(byte bReaderID, String pszAPDUHeader,
                                  String pszAPDUData, int iLe) {

        this.bReaderID = bReaderID;
        this.pszAPDUHeader = pszAPDUHeader;
        this.pszAPDUData = pszAPDUData;
        this.iLe = iLe;
    }

    @Override
    public void aditionalEncodeGEN(BSDSR8JM_SerialByteBuffer array) throws Throwable {

        // Lc counts bytes at two characters per byte, so "00A4" gives 2 and a null body gives 0.
        int iLc = pszAPDUData == null ? 0 : pszAPDUData.length()/2;

        // tamanho dos dados encapsulados
        array.addNumber(7*2 + 2*iLc + 3, 3, bsdLogger);
        array.addString(STRING_GEN_COMMAND_02);
        array.addByteNumber(bReaderID);
        array.addString(pszAPDUHeader);
        array.addNumber(iLc, 3, bsdLogger);

        // When Lc is zero no data is written, so Le follows Lc directly.
        if(iLc > 0){
            array.addString(pszAPDUData);
        }

        array.addNumber(iLe, 3, bsdLogger);
    }
}
