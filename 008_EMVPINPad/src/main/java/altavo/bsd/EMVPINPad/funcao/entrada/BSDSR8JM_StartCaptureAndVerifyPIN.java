package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Esta função é destinada a exibir a digitação das teclas rasuradas, ler, criptografar e enviar
 * informações para a função APDU VerifyPIN (aquele que é usado para autenticar o titular do cartão)
 */

public class BSDSR8JM_StartCaptureAndVerifyPIN extends BSDSR8JM_EntradaGEN {

    private static final String STRING_GEN_COMMAND_03 = "03";
    private byte readerId;
    private String APDUHeader;
    private char pinEncodingMethod;
    private byte pinMinSize;
    private byte pinMaxSize;
    private String displayBefore;

    public BSDSR8JM_StartCaptureAndVerifyPIN(byte readerId, String APDUHeader, char pinEncodingMethod, byte pinMinSize,
                                             byte pinMaxSize, String displayBefore) {

        this.readerId = readerId;
        this.APDUHeader = APDUHeader;
        this.pinEncodingMethod = pinEncodingMethod;
        this.pinMaxSize = pinMaxSize;
        this.pinMinSize = pinMinSize;
        this.displayBefore = displayBefore;
    }

    @Override
    public void aditionalEncodeGEN(BSDSR8JM_SerialByteBuffer array) throws Throwable {

        array.addNumber(0 + 48, 3, bsdLogger);
        // Subcommand "03" selects PIN capture and verify inside the GEN command.
        array.addString(STRING_GEN_COMMAND_03);
        array.addByteNumber(readerId);
        array.addString(APDUHeader);
        array.addChar(pinEncodingMethod);
        array.addNumber(pinMinSize, 2, bsdLogger);
        array.addNumber(pinMaxSize, 2, bsdLogger);
        array.addString(displayBefore, 32, bsdLogger);
    }
}
