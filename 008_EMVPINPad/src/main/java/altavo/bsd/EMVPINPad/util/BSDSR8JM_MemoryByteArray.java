/*
 * Keeps a growable byte sequence in a native JNA Memory block. offSet counts the valid bytes and
 * is also where appends go, while mainIndex is a separate read cursor that consumeByte advances.
 * The add overloads append at offSet or insert before it by shifting later bytes. When the block
 * lacks room they call expandInsert, which copies into a larger Memory sized by getNewSize from
 * the growth settings. The divide methods copy sections into new instances whose offSet is already
 * set to their length, and reset only rewinds offSet and mainIndex, leaving the old bytes in the
 * block.
 */
package altavo.bsd.EMVPINPad.util;

import com.sun.jna.Memory;

import java.util.ArrayList;
import java.util.List;

public class BSDSR8JM_MemoryByteArray {
     private static final int DEFAULT_SIZE = 15;
    /**
     * A maxSize of 0 means growth has no cap.
     */
    private static final int UNLIMITED_SIZE  = 0;
    /**
     * Native block whose size is the capacity; bytes at or past offSet are not part of the
     * content.
     */
    protected Memory array;
    
    public void reset(){
        offSet=0;
        mainIndex=0;
    }

    public int getSize(){
        return offSet;
    }
    // n de bytes a mais do necesario, para caso de aumento de demanda
    private int fixedGrowth = 0;
    /**
     * Set through setMaxSize; a growth step past a positive maxSize throws
     * ArrayIndexOutOfBoundsException before array is replaced.
     */
    private int maxSize = UNLIMITED_SIZE;
    /**
     * Number of valid bytes; it is the append index for add and the bound checked by getByte and
     * replace.
     */
    protected int offSet;
    /**
     * Read cursor used only by consumeByte; adding bytes does not move it.
     */
    protected int mainIndex;
    
    public BSDSR8JM_MemoryByteArray(){
        this(DEFAULT_SIZE);
    }
    public BSDSR8JM_MemoryByteArray(int initialSize){
        array = new Memory(initialSize);
        offSet=0;
        mainIndex=0;
    }
    
    /**
     * A nonzero fixedGrowth switches growth from doubling to adding that many bytes per step.
     */
    public BSDSR8JM_MemoryByteArray(int initilSize, int fixedGrowth){
        this(initilSize);
        this.fixedGrowth = fixedGrowth;
    }
    
    public Memory getArray(){
        return this.array;
    }
    
    /**
     * Reads straight from the Memory, so it is bounded by the capacity, not by offSet.
     */
    public byte[] getSection(int offset, int size){
        byte[] section = new byte[size];
        this.array.read(offset, section, 0, size);
        return section;
    }

    public void add(byte value) {
        add(offSet, value);
    }

    public void add(int value) {
        add((byte)value);
    }
    
    public void add(byte[] values) {
        add(offSet, values);
    }

    /**
     * An index equal to offSet appends, one below offSet inserts by shifting, and one above it
     * throws; a full block goes to expandInsert before the index is checked.
     */
    public void add(int index, byte value) {
        if (offSet == array.size()) {
            expandInsert(index, value);
        }else {
            if (index == offSet) array.setByte(offSet++, value);
            else {
                if (index < offSet) insert(index, value);
                else throw new ArrayIndexOutOfBoundsException(index);
            }
    }}
    
    /**
     * Expands when the free space is smaller than values.length; with capacity 15 and offSet 12, 3
     * values fit in place but 4 do not.
     */
    public void add(int index, byte[] values) {
        if (array.size() - offSet < values.length ) expandInsert(index, values);
        else {
            if (index == offSet) addLast(values);
            else {
                if (index < offSet) insert(index, values);
                else throw new ArrayIndexOutOfBoundsException(index);
            }
    }}
    
    /**
     * Cuts the content into 32-byte slices from byte 0. slicesNumber is (size/64)*2, so a size of
     * 130 gives 4 slices covering bytes 0 to 127 and leaves out the last 2 bytes. The first slice
     * is built even when that count is 0. Any exception, such as fewer than 32 bytes to copy, is
     * logged and null is returned.
     */
    public List<BSDSR8JM_MemoryByteArray> divide(BSDSR8JM_SimpleLogger bsdLogger){
      try{
        List<BSDSR8JM_MemoryByteArray> ls = new ArrayList<>();
         int part=0;
         int slicesNumber = (this.getSize()/64)*2;
         BSDSR8JM_MemoryByteArray slice1;
         int sliceSize = 32;
         
         slice1 = new BSDSR8JM_MemoryByteArray(sliceSize);
         slice1.offSet=sliceSize;
         slice1.mainIndex=0;
         slice1.array.write(0, this.getSection(0, this.getSize()), 0, 32 );
         ls.add(slice1);
         
         for(part=1; part< slicesNumber; part++){
             BSDSR8JM_MemoryByteArray newSlice = new BSDSR8JM_MemoryByteArray(sliceSize);
             newSlice.offSet=sliceSize;
             newSlice.mainIndex=0;
             // Each pass copies the whole content again, then writes sliceSize bytes taken from
             // position part*sliceSize of that copy.
             newSlice.array.write(0, this.getSection(0, this.getSize()), part*sliceSize, sliceSize);
             ls.add(newSlice);
             
         }
        
        return ls;
      }catch(Throwable t){
        bsdLogger.error("Exceção na divide. (List<BSDSR8JM_MemoryByteArray>)" );
        bsdLogger.error(t);
        return null;
      }
    }

    /**
     * Builds both halves and returns the first when parteInicial is true, else the second; with
     * size 7 the first holds bytes 0 to 2 and the second bytes 3 to 6. Errors are logged and give
     * null.
     */
    public BSDSR8JM_MemoryByteArray divide(boolean parteInicial, BSDSR8JM_SimpleLogger bsdLogger) {
        try {
            BSDSR8JM_MemoryByteArray mensagemDividida1 = null;
            BSDSR8JM_MemoryByteArray mensagemDividida2 = null;
            long tamanhoParOuImpar = getSize() % 2;
            int metadeTam;
            int tam1;
            int tam2;
            if (tamanhoParOuImpar == 0L) {
                metadeTam = getSize() / 2;
                // Each half is written directly into its Memory, with offSet at the half's size.
                mensagemDividida1 = new BSDSR8JM_MemoryByteArray(metadeTam);
                mensagemDividida1.offSet = metadeTam;
                mensagemDividida1.mainIndex = 0;

                mensagemDividida1.array.write(0, this.getSection(0, metadeTam), 0, metadeTam);
                mensagemDividida2 = new BSDSR8JM_MemoryByteArray(metadeTam);
                mensagemDividida2.offSet = metadeTam;
                mensagemDividida2.mainIndex = 0;

                mensagemDividida2.array.write(0, this.getSection(metadeTam, metadeTam), 0, metadeTam);
            } else {
                metadeTam = getSize() / 2;
                // a segunda metade recebe o byte extra
                tam1 = metadeTam;
                tam2 = metadeTam + 1;
                mensagemDividida1 = new BSDSR8JM_MemoryByteArray(tam1);
                mensagemDividida1.offSet = tam1;
                mensagemDividida1.mainIndex = 0;
                mensagemDividida1.array.write(0, this.getSection(0, metadeTam), 0, metadeTam);
                mensagemDividida2 = new BSDSR8JM_MemoryByteArray(tam2);
                mensagemDividida2.offSet = tam2;
                mensagemDividida2.mainIndex = 0;
                mensagemDividida2.array.write(0, this.getSection(metadeTam, metadeTam + 1), 0, metadeTam + 1);
            }

            if (!parteInicial) {
                return mensagemDividida2;
            } else {
                return mensagemDividida1;
            }
        } catch (Throwable t) {
            bsdLogger.error("Exceção na divide." );
            bsdLogger.error(t);
            return null;
        }

    }

    /**
     * The caller must already have checked that the values fit below the capacity.
     */
    private void addLast(byte[] values) {
        for (int i = 0; i < values.length; i++) array.setByte(offSet++, values[i]);
    }

    /**
     * Copies each old byte into a block grown by one step and places value when the new index
     * reaches index; the loop runs offSet+1 times, so offSet grows by one.
     */
    private void expandInsert(int index, byte value) {
        Memory newArray = new Memory(getNewSize());
        int newOffSet = 0, auxI = 0;
        for (; newOffSet <= offSet; newOffSet++) {
            if (newOffSet == index) newArray.setByte(newOffSet, value);
            else {
                newArray.setByte(newOffSet, array.getByte(auxI));
                auxI++;
        }}
        array = newArray;
        offSet = newOffSet;
    }

    /**
     * Writes all of values at index and moves newOffSet past them, so the new offSet is the old
     * one plus values.length.
     */
    private void expandInsert(int index, byte[] values) {
        Memory newArray = new Memory(getNewSize(values));
        int newOffSet = 0, auxI = 0;
        for (; newOffSet < offSet + values.length; newOffSet++) {
            if (newOffSet == index) {
                replace(index, newArray, values);
                newOffSet += values.length - 1;
            } else {
                newArray.setByte(newOffSet, array.getByte(auxI));
                auxI++;
        }}
        array = newArray;
        offSet = newOffSet;
    }

    /**
     * The test is strictly greater, so at least one byte stays free after the new values.
     */
    private boolean fit(long newSize, long newValues) {
        return newSize - offSet > newValues;
    }

    public byte getByte(int index) {
        if (index < offSet) return array.getByte(index);
        else throw new ArrayIndexOutOfBoundsException(index);
    }

    private long getNewSize() {
        return getNewSize(array.size());
    }

    /**
     * Repeats growth steps until the values fit; doubling from capacity 15 with offSet 12 and 5
     * new values stops at 30, since 18 > 5.
     */
    private long getNewSize(byte[] values) {
        long newSize = array.size();
        do newSize = getNewSize(newSize);
        while (!fit(newSize, values.length));
        return newSize;
    }

    /**
     * Adds fixedGrowth, or doubles when it is 0: 200 with growth 100 becomes 300, and 15 with
     * doubling becomes 30.
     */
    private long getNewSize(long size) {
        long newSize = size + fixedGrowth;
        if (isGeometric()) newSize = size * 2;
        if (maxSize > UNLIMITED_SIZE && newSize > maxSize) throw new ArrayIndexOutOfBoundsException("O array excedeu seu tamanho maximo(" + maxSize + ")! (tamanho requisitado = " + newSize + ")");
        return newSize;
    }

    private void insert(int index, byte value) {
        shift(index, 1);
        array.setByte(index, value);
    }

    private void insert(int position, byte[] values) {
        shift(position, values.length);
        replace(position, values);
    }

    public boolean isGeometric() {
        return fixedGrowth == 0;
    }

    public void replace(int position, byte[] values) {
        // Rejects a write that would pass offSet; the range may end at the last valid byte.
        if (position + values.length > offSet) throw new ArrayIndexOutOfBoundsException(position);
        replace(position, array, values);
    }

    public void replace(int position, byte value) {
        if (position >= offSet) throw new ArrayIndexOutOfBoundsException(position);
        array.setByte(position, value);
    }

    /**
     * Has no bound check; expandInsert uses it to fill the new block before that block replaces
     * array.
     */
    public void replace(int position, Memory target, byte[] values) {
        target.write(position, values, 0, values.length);
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Raises offSet first, then copies from the end toward position so overlapping bytes are read
     * before they are overwritten; with offSet 5, shift(2,1) moves bytes 2..4 to 3..5.
     */
    private void shift(int position, long size) {
        offSet += size;
        for (int i = offSet - 1; i >= position + size; i--) array.setByte(i, array.getByte(i - size));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("");
        if (offSet > 0) {
            sb.append('{');
            for (int i = 0; i < offSet; i++) {
                sb.append(array.getByte(i));
                sb.append(',');
            }
            sb.replace(sb.length() - 1, sb.length(), "");
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException once mainIndex reaches offSet, and the cursor still
     * advances.
     */
    public byte consumeByte() throws Exception {
        return getByte(mainIndex++);
    }
}
