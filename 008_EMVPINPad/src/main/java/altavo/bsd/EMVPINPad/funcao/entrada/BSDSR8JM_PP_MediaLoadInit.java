/*
 * Builds an MLI command that announces a media file before its data is sent. The constructor turns
 * the name, content string and numeric type into fixed byte fields. additionalEncode then writes a
 * SPE_MFNAME block followed by a SPE_MFINFO block holding size, CRC, type and padding.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BSDSR8JM_PP_MediaLoadInit extends BSDSR8JM_AbstractEntrada{

    private byte[] tamanhoNomeArquivo;
    private byte[] nomeArquivo;
    private byte[] tamanhoArquivo;
    private byte[] crc;
    private byte[] tipoArquivo;
    /**
     * Three zero bytes written at the end of the SPE_MFINFO block.
     */
    public static final byte[] RUF = {0,0,0};


    public BSDSR8JM_PP_MediaLoadInit(String nomeArquivo, String conteudoArquivo, int tipoArquivo) {
        super(CodigoComando.MLI);
        this.tamanhoNomeArquivo = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) nomeArquivo.length()).array();
        this.nomeArquivo = nomeArquivo.getBytes();

        // The content string holds two characters per byte, so a 2048-character string gives a
        // size of 1024, written as four big-endian bytes.
        int tamanhoArquivo = conteudoArquivo.length() / 2;
        this.tamanhoArquivo = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(tamanhoArquivo).array();

        // The CRC is computed over the converted bytes rather than the string, and the cast to
        // short keeps only its low 16 bits, stored big-endian.
        short retCrc = (short) crc16ccitt(BSDSR8JM_Util.getStringToBytes(conteudoArquivo));
        ByteBuffer bufferShort = ByteBuffer.allocate(2);
        bufferShort.order(ByteOrder.BIG_ENDIAN);
        bufferShort.putShort(retCrc);

        byte[] crc = bufferShort.array();
        this.crc = crc;

        // Codes 1, 2 and 3 select PNG, JPG and GIF; any other value falls back to the RUF type
        // constant.
        switch (tipoArquivo) {
            case 1:
                this.tipoArquivo = BSDSR8JM_Parametro.TipoArquivo.PNG.value;
                break;
            case 2:
                this.tipoArquivo = BSDSR8JM_Parametro.TipoArquivo.JPG.value;
                break;
            case 3:
                this.tipoArquivo = BSDSR8JM_Parametro.TipoArquivo.GIF.value;
                break;
            default:
                this.tipoArquivo = BSDSR8JM_Parametro.TipoArquivo.RUF.value;
                break;
        }

    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {

        outputBuffer.add(ParametrosPrevistos.SPE_MFNAME.value);
        outputBuffer.add(tamanhoNomeArquivo);
        outputBuffer.add(nomeArquivo);
        outputBuffer.add(ParametrosPrevistos.SPE_MFINFO.value);
        // A fixed length field for the SPE_MFINFO block, written as a literal ahead of its
        // contents.
        outputBuffer.add(new byte[] {0,0x0a});
        outputBuffer.add(tamanhoArquivo);
        outputBuffer.add(crc);
        outputBuffer.add(tipoArquivo);
        outputBuffer.add(RUF);
    }
}
