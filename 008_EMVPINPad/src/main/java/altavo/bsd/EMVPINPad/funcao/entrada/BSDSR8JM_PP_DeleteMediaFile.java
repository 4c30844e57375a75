/*
 * Encodes a DMF command that deletes media files: the constructor splits a semicolon-separated
 * name list, and additionalEncode writes each name as its own SPE_MFNAME block.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BSDSR8JM_PP_DeleteMediaFile extends BSDSR8JM_AbstractEntrada{

    private String[] nomeArquivos;

    public BSDSR8JM_PP_DeleteMediaFile(String nomeArquivos) {
        super(CodigoComando.DMF);
        this.nomeArquivos = nomeArquivos.split(";");
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {
        // Example: "a.png;b.gif" gives two blocks, each with the tag, a two-byte big-endian length
        // of 5, then the name bytes.
        for (String nome : nomeArquivos) {
            outputBuffer.add(ParametrosPrevistos.SPE_MFNAME.value);
            outputBuffer.add(ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) nome.length()).array());
            outputBuffer.add(nome.getBytes());
        }

    }

}
