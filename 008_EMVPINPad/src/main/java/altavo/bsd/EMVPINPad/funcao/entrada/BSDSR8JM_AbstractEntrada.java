package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que define a parte que pode ser comum a parâmetros de comandos de entrada, tanto
 * simples quanto compostos.
 */
public abstract class BSDSR8JM_AbstractEntrada extends BSDSR8JM_Parametro {
    /**
     * Número de bytes fixos no início do buffer que não entram na blocagem:
     * SYN (1 byte) + código de comando (3 bytes) + bytes de blocagem reservados (3 bytes) = 7.
     */
    private static int ZERO_SIZE_BUFFER = 7;

    /**
     * Construtor que encaminha o código de comando a classe abstrata Parametro.
     * @param codigoComando
     */
    public BSDSR8JM_AbstractEntrada(CodigoComando codigoComando){
        super(codigoComando);
    }
    
    /**
     * Método que reserva espaço para o tamanho do bloco, preenchido com zeros, garantindo
     * que os dados subsequentes sejam inseridos corretamente enquanto a unidade de dados é
     * montada em memória. O valor real é inserido posteriormente por setBlockSize.
     *
     * @param array A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable.
     */
    private void reserveBlockSize(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        // Writes three placeholder digits at offsets 4 to 6, right after SYN and the command.
        // setBlockSize later overwrites them in place.
        array.addNumber(0, 3, bsdLogger);
    }
    
    /**
     * Método que apenas ajusta o tamanho do bloco, calculado depois de todo o
     * buffer montado, garantindo assim que mudanças aos blocos sejam facilmente incluídas.
     *
     * @param outputBuffer A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable.
     */
    private void setBlockSize(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
        // The block size counts only the bytes added after the first 7. When additionalEncode adds
        // nothing, the zero placeholder stays.
        if(outputBuffer.getSize() > ZERO_SIZE_BUFFER){
            // Se o total de bytes em buffer for maior que o valor definido
            int resultado = outputBuffer.getSize() - ZERO_SIZE_BUFFER;
            // This assumes the payload is under 1000 bytes. For example, 12 payload bytes become
            // "012". At 1000 or more, format gives four digits, and the fourth digit would be
            // dropped.
            String blockSize = String.format("%03d", resultado);
            byte[] blockSizeArray = new byte[3];
            blockSizeArray[0] = (byte) blockSize.charAt(0);
            blockSizeArray[1] = (byte) blockSize.charAt(1);
            blockSizeArray[2] = (byte) blockSize.charAt(2);
            // Offset 4 is the first of the three reserved digits, after SYN at 0 and the command
            // letters at 1 to 3.
            outputBuffer.replace(4, blockSizeArray);
        }
    }
    
    /**
     * Monta no buffer a unidade de comunicação completa do comando: SYN, código de comando,
     * tamanho do bloco, dados adicionais, blocos extras, ETB e CRC16.
     *
     * @param outputBuffer A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable.
     */
    public void encode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
        // Reseta o buffer (caso necessário) para evitar um preenchimento em cima de um já existente.
        outputBuffer.reset();
        
        // Primeiro código a ser colocado no buffer.
        addSYN(outputBuffer);
        
        // Segundo código a ser colocado no buffer.
        addCodigoComando(outputBuffer);
        
        // Reserva o espaço do tamanho do bloco.
        reserveBlockSize(outputBuffer);
        
        // Caso queiramos colocar algo mais a ser definido em cada (ou de) comando(s).
        additionalEncode(outputBuffer);
        
        // Código de Blocagem a ser ajustado ao tamanho do buffer.
        setBlockSize(outputBuffer);
        
        // Adiciona blocos extras, quando o comando os define.
        addNewBlocks(outputBuffer);

        // Identifica o final do bloco de comunicação.
        addETB(outputBuffer);

        // Acrescenta o CRC16 final.
        outputBuffer.appendCRC16();
        
        // A unidade de bytes agora está montada e pronta para ser comunicada.
    }

    /**
     * Método opcional para indentificar o ínicio de um adicional buffer de bloco
     * depois de inseridos os demais blocos.
     *
     * @param outputBuffer A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable.
     */
    protected void addNewBlocks(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
        //do nothing
    }

    /**
     * Método para definir elementos adicinais de um código de comando.
     *
     * @param outputBuffer
     * @throws Throwable.
     */
    public abstract void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable;

    /**
     * Identifica o inicio de conexão com o Poscon através do sinal de controle.
     *
     * @param array A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable.
     */
    private void addSYN(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        // SYN must be byte 0, because setBlockSize and ZERO_SIZE_BUFFER depend on this fixed
        // layout.
        array.add(TipoSinal.SYN.value);
    }
    
    /**
     * Insere o código de função no buffer para transmissão. O nome do enumerado é
     * usado como código de comando ASCII de 3 letras.
     * 
     * @param array A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable.
     */
    private void addCodigoComando(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        
        // The enum name is sent as is, for example GEN becomes the bytes 'G','E','N'.
        String codComando = this.codigoComando.name();
        
        char primeiraLetra = codComando.charAt(0);
        char segundaLetra = codComando.charAt(1);
        char terceiraLetra = codComando.charAt(2);
        array.add((byte) primeiraLetra);
        array.add((byte) segundaLetra);
        array.add((byte) terceiraLetra);
    }

    /**
     * Método que define o fim de um determinado bloco de transmissão ao Poscon.
     * 
     * @param array A unidade de bytes a ser comunicado ao Poscon.
     * @throws Throwable.
     */
    private void addETB(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        // ETB comes after any extra blocks and before the CRC16 that encode appends last.
        array.add(TipoSinal.ETB.value);
    }
}
