package altavo.bsd.EMVPINPad.sdkernel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static byte array helpers. Several of them return either the array passed in or a new one, so
 * callers must always use the returned reference.
 */
public class BSDSR8JM_ByteArray {
	/**
	 * Redimensiona um array de bytes
	 * 
	 * @param array   Conteúdo do array
	 * @param novoTamanho  Novo tamanho do array. Pode ser menor, maior, ou igual ao tamanho existente.
	 * @return Retorna um array de bytes com a nova dimensão solicitada
	 */
	public static byte[] ResizeArray(byte[] array, int novoTamanho) {
	    // A null input gives a zero-filled array of the new size; a negative size throws
	    // NegativeArraySizeException.
	    if (array == null) {
	        return new byte[novoTamanho];
	    }
	    if (array.length < novoTamanho) {
	        byte[] retArray = new byte[novoTamanho];
	        for (int i = 0; i < array.length; i++) {
	            retArray[i] = array[i];
	        }
	    return retArray;
	    } else if (array.length > novoTamanho) {
	        byte[] retArray = new byte[novoTamanho];
	        for (int i = 0; i < novoTamanho; i++) {
	            retArray[i] = array[i];
	        }
	    return retArray;
	    } else {
	        // Same size returns the same instance, not a copy, so changes to the result also
	        // change the input.
	        return array;
	    }
	}


	/**
	 * Soma 2 arrays de bytes
	 * 
	 * @param array1   Primeiro array de bytes
	 * @param array2  Segundo array de bytes
	 * @return Retorna um novo array de bytes com o tamanho dos 2 parâmetros somados e com seus dados sequencialmente.
	 */
	public static byte[] somar(byte[] array1, byte[] array2)
	{
	    // When one input is null the other is returned as is, not copied, and it may itself be
	    // null.
	    if (array1 == null) {
	        return array2;
	    } else if (array2 == null) {
	        return array1;
	    } else {
	        byte[] result = new byte[array1.length + array2.length];
	        int position = 0;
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
	}

	/**
	 * Soma vários arrays de bytes
	 * 
	 * @param args   Múltiplos arrays de byte. Arrays nulos são ignorados.
	 * @return Retorna um novo array de bytes com o tamanho dos N parâmetros somados e com seus dados sequencialmente.
	 */
	public static byte[] somarVarios(byte[]... args) throws IOException
	{
	    // Null entries are skipped, so all-null or empty input gives an empty array rather than
	    // null.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    for (byte[] byteArray : args)
	    {
	        if (byteArray != null) {
	            baos.write(byteArray);
	        }
	    }
	    return baos.toByteArray();
	}


	/**
	 * Limpa um array, atribuindo 0x00 às suas posições
	 * 
	 * @param baCachedSecretCode Array a ser limpo
	 */  
	public static void ClearArray(byte[] baCachedSecretCode)
	{
	    if (baCachedSecretCode != null) {
	        for (int i = 0; i < baCachedSecretCode.length; i++) {
	            baCachedSecretCode[i] = 0;
	        }
	    }
	}

	
	/**
	 * Semelhante a Buffer.BlockCopy na linguagem C#.
	 * Ele escreve(copia) os bytes contidos em origem_BlockCopy a partir do offset destinationOffset
	 * em destino. Se destino for pequeno demais, um novo array redimensionado é usado.
	 * 
	 * @param destino   Array de memória a ser escrito.
	 * @param destinationOffset  Offset inicial para escrita em destino
	 * @param origem_BlockCopy Bytes a serem copiados.
	 * @return Retorna destino, ou um novo array redimensionado, já alterado.
	 */  
	public static byte[] SetBytes(byte[] destino, int destinationOffset, byte[] origem_BlockCopy) {
	    byte[] result;
	    // Null source returns destino unchanged, which may be null.
	    if (origem_BlockCopy == null) {
	        return destino;
	    }
	    // Grows only when the write would go past the end; for example length 4, offset 3 and 2
	    // source bytes resize to 5.
	    if (destinationOffset + origem_BlockCopy.length > (destino != null ? destino.length : 0)) {
	        result = ResizeArray(destino, destinationOffset + origem_BlockCopy.length);
	    } else {
	        result = destino;
	    }
	    for (int i = 0; i < origem_BlockCopy.length; i++) {
	        // A negative offset is not checked and throws ArrayIndexOutOfBoundsException here.
	        result[(int)((long)destinationOffset + i)] = origem_BlockCopy[i];
	    }
	    return result;
	}

	/**
	 * Semelhante a Buffer.BlockCopy na linguagem C#.
	 * Ele escreve(copia) os N primeiros bytes contidos em baOrigem a partir do offset destinationOffset
	 * em destino. Se destino for pequeno demais, um novo array redimensionado é usado.
	 * 
	 * @param destino   Array de memória a ser escrito.
	 * @param destinationOffset  Offset inicial para escrita em destino
	 * @param baOrigem Bytes a serem copiados.
	 * @param countOfBytesToMove  Quantidade de bytes a serem copiados, contados a partir do início da origem (sempre posição 0)
	 * @return Retorna destino, ou um novo array redimensionado, já alterado.
	 */  
	public static byte[] SetFirstNBytes(byte[] destino, int destinationOffset, byte[] baOrigem, int countOfBytesToMove) {
	    byte[] result;
	    if (baOrigem == null) {
	        return destino;
	    }
	    // The count is capped at the source length, so an oversized count copies the whole source.
	    if (countOfBytesToMove > baOrigem.length) {
	        countOfBytesToMove = baOrigem.length;
	    }
	    if (destinationOffset + countOfBytesToMove > (destino != null ? destino.length : 0)) {
	        result = ResizeArray(destino, destinationOffset + countOfBytesToMove);
	    } else {
	        result = destino;
	    }
	    for (int i = 0; i < countOfBytesToMove; i++) {
	        result[(int)((long)destinationOffset + i)] = baOrigem[i];
	    }
	    return result;
	}

	/**
	 * Semelhante a Buffer.SetByte na linguagem C#.
	 * Ele escreve o byte para dentro de destino, na posição destinationOffset informada.
	 * Se destino for pequeno demais, um novo array redimensionado é usado.
	 * 
	 * @param destino   Array de memória a ser escrito.
	 * @param destinationOffset  Posição para escrita em destino
	 * @param b Byte a ser escrito.
	 * @return Retorna destino, ou um novo array redimensionado, já alterado.
	 */  
	public static byte[] SetByte(byte[] destino, int destinationOffset, byte b) {
	    byte[] result;
	    // Writing past the end grows the array to offset+1; a null destino becomes a new array of
	    // that size.
	    if (destinationOffset + 1 > (destino != null ? destino.length : 0)) {
	        result = ResizeArray(destino, destinationOffset + 1);
	    } else {
	        result = destino;
	    }
	    result[destinationOffset] = b;
	    return result;
	}

	/**
	 * Extrai bytes contíguos de um array pela especificação de iInitialOffset e iSize.
	 * 
	 * @param array   Array de bytes raw.
	 * @param iInitialOffset Offset inicial do array para iniciar a extração para o array de retorno
	 * @param iSize  Quantidade de bytes contíguos para extrair do array de parâmetro.
	 * @return Retorna um novo array de bytes raw deste tamanho, contendo os dados solicitados do array informado.
	 */  
	public static byte[] GetSection(byte[] array, int iInitialOffset, int iSize)
	{
	    // No bounds check: if offset+size is larger than the input, ArrayIndexOutOfBoundsException
	    // is thrown partway through.
	    byte[] result = new byte[iSize];
	    for (int i = 0; i < iSize; i++)
	    {
	        result[i] = array[i + iInitialOffset];
	    }
	    return result;
	}

	/**
	 * Cria um array de bytes, extraindo-os a partir de um array parâmetro.
	 * 
	 * @param baBuffer   Array de bytes do qual se deseja criar uma fatia
	 * @param iBufferOffset  Offset para extrair do array de parâmetro
	 * @param iBufferLen Quantidade de bytes contíguos para extrair do array de parâmetro.
	 * @return Retorna um novo array de bytes raw deste tamanho, contendo os dados solicitados do array informado.
	 */  
	public static byte[] CreateByteArray(byte[] baBuffer, int iBufferOffset, int iBufferLen)
	{
	    // Same behaviour as GetSection, including the exception on out-of-range input.
	    byte[] array = new byte[iBufferLen];
	    for (int i = 0; i < iBufferLen; i++)
	    {
	        array[i] = baBuffer[i + iBufferOffset];
	    }
	    return array;
	}

	/**
	 * A partir de um array de bytes, retorna todos os bytes contidos a partir 
	 * da posição informada
	 * 
	 * @param baBuffer   Array de bytes raw.
	 * @param offsetInicial Posição inicial para extrair os bytes restantes do array.
	 * @return Todos os bytes de baBuffer a partir da posição desejada
	 */  
	public static byte[] getBytesAfterOffset(byte[] baBuffer, int offsetInicial)
	{
	    if (baBuffer == null) {
	        return null;
	    }
	    // An offset at or past the end returns null, not an empty array; for example length 5,
	    // offset 5 gives null.
	    if (offsetInicial >= baBuffer.length) {
	        return null;
	    }
	    byte[] result = new byte[(int)((long)baBuffer.length - offsetInicial)];
	    for (int i = offsetInicial; i < baBuffer.length; i++) {
	        result[i - offsetInicial] = baBuffer[i];
	    }
	    return result;
	}

	/**
	 * Move bytes dentro de uma cópia do array raw informado
	 * 
	 * @param source   Array de bytes raw no qual se deseja mover uma seqüência de bytes.
	 * @param destinationPosition Posição para destino de escrita dentro da cópia
	 * @param sourcePosition Posição a partir da qual serão copiados os bytes
	 * @param length Quantidade de bytes a ser copiada; a cópia para ao atingir a extremidade do array
	 * @return Uma cópia de source com os bytes movidos
	 */  
	public static byte[] memmove(byte[] source, int destinationPosition, int sourcePosition, int length) {
	    if (source == null) {
	        return null;
	    }
	    // The copy is always made, so the input is never changed, even when the loop stops early.
	    byte[] result = source.clone();
	    try {
	        // The loop is bounded by the length of the array, not by the positions, so overruns
	        // from either offset throw and are caught, leaving a partial copy.
	        for (int i = 0; i < length && i < result.length; i++) {
	            result[destinationPosition + i] = source[i + sourcePosition];
	        }
	    } catch (Exception ex) {
	        //não faz nada, deixa a cópia do array parcial
	    }
	    return result;
	}

	/**
	 * Encontra a partir da posição informada, todos os bytes contíguos até o final do array
	 * caso a posição seja menor que o tamanho do array.
	 * 
	 * @param baBuffer   Array de bytes.
	 * @param iPos Posição a partir da qual se deseja retornar todo o conteúdo do array até seu final
	 * @return Todos os bytes a partir da posição informada até o final do array
	 */  
	public static byte[] GetFinalBytesFrom(byte[] baBuffer, int iPos)
	{
	    if (baBuffer == null) {
	        return null;
	    }
	    // Length 6, iPos 2 gives 4 bytes; iPos at or past the end gives null.
	    if (iPos < baBuffer.length) {
	    byte[] retArray = new byte[(int)((long)baBuffer.length - iPos)];
	        for (int i = 0; i < retArray.length; i++) {
	            retArray[i] = baBuffer[iPos + i];
	        }
	        return retArray;
	    } else {
	        return null;
	    }
	}
}
