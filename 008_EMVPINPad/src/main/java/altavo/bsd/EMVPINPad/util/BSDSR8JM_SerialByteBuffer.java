/*
 * Adds ASCII-style field encoding on top of the byte array. The add methods write characters,
 * digits, padded strings and numbers at the append point, and the consume methods read them back
 * in the same order through the shared read cursor. appendCRC16 ends a frame with a two-byte CRC,
 * and checkCRC16 checks a frame whose last two bytes are that CRC.
 */
package altavo.bsd.EMVPINPad.util;

import com.sun.jna.Memory;

public class BSDSR8JM_SerialByteBuffer extends BSDSR8JM_MemoryByteArray {
    public BSDSR8JM_SerialByteBuffer(){
        // Starts at 200 bytes and grows by 100 at a time.
        super(200,100);
    }
    
    public BSDSR8JM_SerialByteBuffer(int initilSize, int fixedGrowth){
        super(initilSize, fixedGrowth);
    }
//--------- bloco para fazer a ponte em lugares que tem lá patts de Char->byte->Char etc.
    public void addByteNumber(byte value){
        add( (byte)(((byte)'0')+value) );
    }
    
//--------ADD-----------------------------------------
    
    public  void addString(String value){
        for(char caractere : value.toCharArray()){
            addChar(caractere);
        }
    }
    /**
     * The cast keeps only the low 8 bits of the char.
     */
    public  void addChar(char value){
        add((byte)value);
    }
    
public  void addBoolean(boolean value){
        if(value){
            addChar('1');
        }else{
            addChar('0');
        }
    }
    
    /**
     * Pads on the right with spaces to length, so "AB" with 4 gives "AB  "; longer text is cut to
     * its first length characters and logged.
     */
    public  void addString(String value, int length, BSDSR8JM_SimpleLogger bsdLogger)throws Exception{
    
        String tmpValue = defaultFormat(value,length);
        if(tmpValue.length() > length){
            bsdLogger.info("Truncagem na addString: " + tmpValue.length()+" > "+length);
            tmpValue = tmpValue.substring(0, length);
        }
        addString(tmpValue);
    }
    private String defaultFormat(String value, int length){
        String tmpValue = String.format("%1$-"+length+"s", value);
        return tmpValue;
    }
    /**
     * Hex text longer than length is not cut.
     */
    public  void  addHexNumber(int value, int length){
        String tmpValue = Integer.toHexString(value);
        tmpValue = String.format("%1$"+length+"s", tmpValue);
        // Zero-filled on the left, e.g. 0x1A with length 4 gives "001A".
        addString(tmpValue.toUpperCase().replace(' ', '0'));
    }
    /**
     * Zero-fills to length, so 42 with 5 gives "00042"; a wider result keeps its leading
     * characters, so 12345 with 3 gives "123".
     */
    public void addNumber(int value, int length, BSDSR8JM_SimpleLogger bsdLogger) throws Exception{
        String tmpValue = String.format("%0"+length+"d", value);
        if(tmpValue.length() > length){
            bsdLogger.info("Truncagem na addNumber: " + tmpValue.length()+" > "+length);
            tmpValue = tmpValue.substring(0, length);
        }
        addString(tmpValue);
    }
    
//------------- ---CONSUME --------------------------------
    public byte consumeByteNumber() throws Exception{
        return (byte)(consumeByte()-(byte)'0');
    }
    public char consumeChar()throws Exception{
        return (char)consumeByte();
    }
    /**
     * Only '1' reads as true; any other byte gives false.
     */
    public boolean consumeBoolean()throws Exception{
        boolean value = false;
        if(consumeChar() == '1') value = true;
        return value;
    }

    public String consumeString(int length) throws Exception{
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<length;i++) sb.append(consumeChar());
        return sb.toString();
    }
    /**
     * The cursor moves past length bytes even when parsing fails, and the failure is rethrown as a
     * plain Exception that names the text.
     */
    public int consumeInt(int length) throws Exception{
        int value = 0;
        String s = "";
        try{
        s = consumeString(length);
        value = Integer.parseInt(s);
        }
        catch(NumberFormatException nfe){
            throw new Exception("Erro na estrutura do array, "+s+" não é um número");
        }
        return value;
    }
    public short consumeShort(int length) throws Exception{
        short value = 0;
        String s = "";
        try{
        s = consumeString(length);
        value = Short.parseShort(s);
        }
        catch(NumberFormatException nfe){
            throw new Exception("Erro na estrutura do array, "+s+" não é um número");
        }
        return value;
    }
    //------------- CHECK-----------------------
    public boolean checkCRC16(){
        //guarda os dois ultimos caracteres byte da string
        char calculatedCRC = calculateCRC16(offSet-2);
        // The stored CRC is high byte first, matching the order used by appendCRC16.
        return array.getByte(offSet-2) == (byte)(calculatedCRC >> 8) && array.getByte(offSet-1) == (byte)calculatedCRC;
    }
    //------------- APPEND-----------------------
    public void appendCRC16(){
        // The CRC covers the frame as it is before the two bytes are added.
        char crc16 = calculateCRC16(offSet);
        add((byte)(crc16 >> 8));
        add((byte)crc16);
    }
    //------------- OTHER-----------------------
    char calculateCRC16(int size) {
        //coeficiente do polinomio de transferência CCITT-16bits de 10001000000100001
        char CRC_MASK = 0x1021;
        // Bit-by-bit CRC with polynomial 0x1021 and start value 0, feeding each byte high bit
        // first; the char arithmetic keeps the register at 16 bits.
        char wData;
        char wCRC = '\0';
        int j=1;
        // The sum starts at index 1, so byte 0 is excluded; each byte of the frame is read once.
        for (; j < size; j++){
            wData = (char)((array.getByte(j) & 0xFF) << 8);
            for (int i = 0; i < 8; i++, wData <<= 1){
                if (((wCRC ^ wData) & 0x8000) != 0) wCRC = (char)((wCRC << 1) ^ CRC_MASK);
                else wCRC <<= 1;
            }
        }
        return wCRC;
    }
    
    public Memory getMemory(){
        return this.array;
    }
    /**
     * Copies bytes 0 to offSet-1 regardless of the read cursor.
     */
    public byte[] getBytes(){
        byte[] memoryToByteArray = new byte[getSize()];
        for(int i=0;i < memoryToByteArray.length;i++) memoryToByteArray[i] = getByte(i);
        return memoryToByteArray;
    }
    
}
