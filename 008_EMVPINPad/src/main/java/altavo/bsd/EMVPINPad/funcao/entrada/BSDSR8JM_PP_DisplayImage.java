/*
 * Encodes a DSI command naming one media file to display. The constructor precomputes the name
 * bytes and their big-endian length, so additionalEncode only appends tag, length and name, in
 * that order.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BSDSR8JM_PP_DisplayImage extends BSDSR8JM_AbstractEntrada {

    private byte[] nomeArquivo;
    private byte[] tamanhoNomeArquivo;

    public BSDSR8JM_PP_DisplayImage(String nomeArquivo) {
        super(CodigoComando.DSI);
        // The length counts the name's characters and is taken before the name is converted to
        // bytes.
        this.tamanhoNomeArquivo = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) nomeArquivo.length()).array();
        this.nomeArquivo = nomeArquivo.getBytes();
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {

        outputBuffer.add(ParametrosPrevistos.SPE_MFNAME.value);
        outputBuffer.add(tamanhoNomeArquivo);
        outputBuffer.add(nomeArquivo);

    }
}
