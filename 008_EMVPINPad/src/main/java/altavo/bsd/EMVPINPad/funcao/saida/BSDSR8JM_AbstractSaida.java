/*
 * Decodes a pad response in a fixed order. decode skips one leading byte, checks the
 * three-character command name and reads the return code. Only when that code is 0 does it hand
 * the rest to the subclass's additionalDecode. The outcome is kept in retCode and the declared
 * body length in dwMessageSize, and subclasses share both.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.BSDSR8JM_CodigosRetorno;
import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_Util;

public abstract class BSDSR8JM_AbstractSaida extends BSDSR8JM_Parametro {

    protected int retCode;
    protected int dwMessageSize;
    private String mensagem;

    public String getMensagem() {
        return this.mensagem;
    }

    public BSDSR8JM_AbstractSaida(CodigoComando codigoComando) {
        super(codigoComando);
    }


    public abstract void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception;

    /**
     * Starts at PP_EXECERR so that any exception leaves that code set before it is rethrown. The
     * body is decoded only when the return code is 0 and getSize() reports more than 10, and its
     * three-digit length is read first.
     */
    public int decode(BSDSR8JM_SerialByteBuffer inputBuffer) throws Throwable {
        this.retCode = BSDSR8JM_CodigosRetorno.PP_EXECERR;
        try {
            this.dwMessageSize = 0;
            inputBuffer.consumeByte();
            this.retCode = decodeCmdAndReturnCode(inputBuffer);
            if (this.retCode == 0 && (inputBuffer.getSize() > 10)) {
                this.dwMessageSize = inputBuffer.consumeInt(3);
                additionalDecode(inputBuffer);
            }
        } catch (Exception error) {
            this.retCode = BSDSR8JM_CodigosRetorno.PP_EXECERR;
            throw error;
        } catch (Throwable error) {
            this.retCode = BSDSR8JM_CodigosRetorno.PP_EXECERR;
            throw error;
        }
        return this.retCode;
    }

    /**
     * A matching name logs a translation of the buffer, then reads a three-digit code, or gives
     * PP_COMMERR when getSize() is below 10. An NTM name skips three digits, reads a three-digit
     * text length and that text into mensagem, and returns PP_NOTIFY. Any other name gives
     * PP_EXECERR.
     */
    protected int decodeCmdAndReturnCode(BSDSR8JM_SerialByteBuffer inputBuffer) throws Exception {
        String tmpCmdName = inputBuffer.consumeString(3);
        if (!this.codigoComando.name().equals(tmpCmdName)) {
            if (CodigoComando.NTM.name().equals(tmpCmdName)) {
                inputBuffer.consumeInt(3);
                int tamanhoTexto = inputBuffer.consumeInt(3);
                this.mensagem = inputBuffer.consumeString(tamanhoTexto);
                this.retCode = BSDSR8JM_CodigosRetorno.PP_NOTIFY;
            }
            else
            {
                this.retCode = BSDSR8JM_CodigosRetorno.PP_EXECERR;
            }
        } else {
            String s = BSDSR8JM_Util.Traduz(inputBuffer);
            this.bsdLogger.info(s);

            if (inputBuffer.getSize() < 10) {
                this.retCode = BSDSR8JM_CodigosRetorno.PP_COMMERR;
            } else {
                this.retCode = inputBuffer.consumeInt(3);
            }
        }
        return this.retCode;
    }
}
