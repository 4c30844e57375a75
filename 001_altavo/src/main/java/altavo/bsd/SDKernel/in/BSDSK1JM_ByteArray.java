/*
 * Static helpers for the byte buffers behind the TLV and APDU code: resizing, joining, writing at
 * an offset with growth, slicing, tail copies and zeroing. The Set methods may return a new,
 * larger array or the caller's own array written in place, so callers must keep the return value.
 * Each method treats null input in its own way, as noted at each one.
 */
package altavo.bsd.SDKernel.in;

import altavo.bsd.EMVPINPad.sdkernel.BSDSR8JM_TLV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BSDSK1JM_ByteArray {

    /**
     * A null array gives a zero-filled array of the new size. A shorter array is copied and padded
     * with zeros, so [1,2,3] at size 5 gives [1,2,3,0,0]. A longer array is cut to size. An array
     * of exactly that size is returned as the same object.
     */
    public static byte[] ResizeArray(byte[] array, int novoTamanho) {
        if (array == null) {
            return new byte[novoTamanho];
        } else if (array.length < novoTamanho) {
            var retArray = new byte[novoTamanho];

            for (int i = 0; i < array.length; i++) {
                retArray[i] = array[i];
            }

            return retArray;

        } else if (array.length > novoTamanho) {
            var retArray = new byte[novoTamanho];

            for (int i = 0; i < novoTamanho; i++) {
                retArray[i] = array[i];
            }

            return retArray;
        }

        return array;
    }

    /**
     * If either array is null, the other one is returned itself rather than a copy, and two nulls
     * give null.
     */
    public static byte[] somar(byte[] array1, byte[] array2) {
        if (array1 == null) {
            return array2;
        } else if (array2 == null) {
            return array1;
        }

        byte[] result;
        result = new byte[array1.length + array2.length];
        int position = 0;
        // copying both the arrays
        // into result[]
        for (int i = 0; i < array1.length; i++) {
            result[position] = array1[i];
            position++;
        }

        for (int i = 0; i < array2.length; i++) {
            result[position] = array2[i];
            position++;
        }

        return result;
    }

    /**
     * Null arguments are skipped, so no arguments, or only nulls, give an empty array.
     */
    public static byte[] somarVarios(byte[]... args) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (byte[] byteArray : args) {
            if (byteArray != null) {
                baos.write(byteArray);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Zeroes the caller's array in place. A null array is ignored.
     */
    public static void ClearArray(byte[] baCachedSecretCode) {
        if (baCachedSecretCode != null) {
            for (int i = 0; i < baCachedSecretCode.length; i++) {
                baCachedSecretCode[i] = 0;
            }
        }
    }

    /**
     * The array grows only when offset plus source length passes its end. With a 5-byte
     * destination, offset 1 and 4 source bytes write in place, while offset 3 grows it to 7. A
     * null destination is created at the needed size.
     */
    public static byte[] SetBytes(byte[] destino, int offset, byte[] origem) {
        if (origem == null) {
            return destino;
        }

        byte[] result;

        if (offset + origem.length > (destino != null ? destino.length : 0)) {
            result = ResizeArray(destino, offset + origem.length);
        } else {
            result = destino;
        }

        for (int i = 0; i < origem.length; i++) {
            result[offset + i] = origem[i];
        }

        return result;
    }

    /**
     * The count is clamped to the source length, so asking for more bytes than the source has
     * copies only what is there.
     */
    public static byte[] SetFirstNBytes(byte[] destino, int offset, byte[] origem, int tamanhoOrigem) {
        if (origem == null) {
            return destino;
        }

        if (tamanhoOrigem > origem.length) {
            tamanhoOrigem = origem.length;
        }

        byte[] result;

        if (offset + tamanhoOrigem > (destino != null ? destino.length : 0)) {
            result = ResizeArray(destino, offset + tamanhoOrigem);
        } else {
            result = destino;
        }

        for (int i = 0; i < tamanhoOrigem; i++) {
            result[offset + i] = origem[i];
        }

        return result;
    }

    /**
     * A null or short destination grows to offset + 1. For example, null with offset 2 gives
     * [0,0,byteToSet].
     */
    public static byte[] SetByte(byte[] destino, int offset, byte byteToSet) {
        byte[] result;

        if (offset + 1 > (destino != null ? destino.length : 0)) {
            result = ResizeArray(destino, offset + 1);
        } else {
            result = destino;
        }

        result[offset] = byteToSet;
        return result;
    }

    /**
     * No bounds check. A range past the end of the source throws ArrayIndexOutOfBoundsException,
     * and a negative size throws NegativeArraySizeException.
     */
    public static byte[] GetSection(byte[] array, int iInitialOffset, int iSize) {
        byte[] result = new byte[iSize];
        for (int i = 0; i < iSize; i++) {
            result[i] = array[i + iInitialOffset];
        }

        return result;
    }

    public static byte[] CreateByteArray(byte[] baBuffer, int offset, int iBufferLen) {
        byte[] array = new byte[iBufferLen];

        for (int i = 0; i < iBufferLen; i++) {
            array[i] = baBuffer[i + offset];
        }

        return array;
    }

    /**
     * Wraps the buffer as a TLV with tag 6, the value the CMS code names SDX509_TAG_OID.
     */
    public static byte[] getObjectBytes(byte[] baBuffer) {
        BSDSR8JM_TLV tlvObject = new BSDSR8JM_TLV(6, baBuffer);
        return tlvObject.GetBuffer();
    }

    /**
     * Returns null, not an empty array, when the offset is at or past the end. GetFinalBytesFrom
     * behaves the same way.
     */
    public static byte[] getBytesAfterOffset(byte[] baBuffer, int offsetInicial) {

        if (baBuffer == null) {
            return null;
        }

        if (offsetInicial >= baBuffer.length) {
            return null;
        }

        byte[] result = new byte[baBuffer.length - offsetInicial];

        for (int i = offsetInicial; i < baBuffer.length; i++) {
            result[i - offsetInicial] = baBuffer[i];
        }

        return result;

    }

    /**
     * Works on a clone, so the source is never modified. Reads come from the original, so
     * overlapping ranges copy the old bytes. An index out of range stops the copy early and
     * returns the clone with whatever was written up to that point.
     */
    public static byte[] memmove(byte[] source, int destinationPosition, int sourcePosition, int length) {
        if (source == null) {
            return null;
        }

        byte[] result = source.clone();
        try {
            for (int i = 0; (i < length) && (i < result.length); i++) {
                result[i + destinationPosition] = source[i + sourcePosition];
            }
        } catch (Exception exc) {

        }
        return result;
    }

    public static byte[] GetFinalBytesFrom(byte[] baBuffer, int pos) {
        if (baBuffer == null) {
            return null;
        }

        if (pos < baBuffer.length) {
            var retArray = new byte[(baBuffer.length - pos)];

            for (int i = 0; i < retArray.length; i++) {
                retArray[i] = baBuffer[pos + i];
            }
            return retArray;
        } else {
            return null;
        }
    }

}
