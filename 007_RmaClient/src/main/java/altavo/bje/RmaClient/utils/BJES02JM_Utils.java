package altavo.bje.RmaClient.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Classe de utilidades.
 * 
 * Classe de utilidades.
 * 
 * 
 * 
 */
public class BJES02JM_Utils {

	// Constantes
	/** Constante com tamanho maximo de cada arquivo de Log. */
	public static final int FILE_SIZE = 10 * 1024 * 1024;

	// Atributo
	/** Atributo com Logger. */
	private static Logger logger = null;

	/** Atributo com indicativo se eh applet. */
	private static boolean isApplet = false;

	/** Ultima exception vinda de algum metodo. */
	private static Exception exception;

	/**
	 * Construtor protegido.
	 * 
	 * Construtor protegido.
	 */
	protected BJES02JM_Utils() {
		super();
	}

	/**
	 * Setter do atributo isApplet.
	 * 
	 * Setter do atributo isApplet.
	 * 
	 * @param pIsApplet
	 *            Indicativo de Applet.
	 */
	public static void setIsApplet(final boolean pIsApplet) {
		isApplet = pIsApplet;
	}

	/**
	 * Getter do atributo isApplet.
	 * 
	 * Getter do atributo isApplet.
	 * 
	 * @return Indicativo de Applet.
	 */
	public static boolean getIsApplet() {
		return isApplet;
	}

	/**
	 * Converte um inteiro para um array de 2 bytes.
	 * 
	 * Converte um inteiro para um array de 2 bytes.
	 * 
	 * @param pInput
	 *            Entrada.
	 * @return Array de saida.
	 */
	public static byte[] convertIntToByteArray(final int pInput) {
		byte[] retArray;
		// Only 0 to 65535 fit in the two bytes; anything else throws rather than wrapping.
		if (pInput < 0 || pInput > 65535) {
			throw new ArrayIndexOutOfBoundsException();
		}
		retArray = new byte[2];
		// Big-endian: 300 gives hiByte 1 and loByte 44, stored as {0x01, 0x2C}.
		final int loByte = pInput % 256;
		retArray[1] = (byte) loByte;
		final int hiByte = (pInput / 256) % 256;
		retArray[0] = (byte) hiByte;
		return retArray;
	}

	/**
	 * Converte uma String em hexadecinal de um array de bytes.
	 * 
	 * Converte uma String em hexadecinal de um array de bytes.
	 * 
	 * @param pInput
	 *            String de entrada.
	 * @return Array resultante.
	 */
	public static final byte[] convertHexaStringToBytes(String pInput) {
		if (pInput == null) {
			return null;
		}
		// Limpa a String
		pInput = pInput.replace(" ", "");
		final byte[] retArray = new byte[pInput.length() / 2];
		for (int i = 0; i < retArray.length; i++) {
			String strByte = pInput.substring(i * 2, i * 2 + 2);
			// parseInt throws NumberFormatException on non-hex characters.
			retArray[i] = (byte) Integer.parseInt(strByte, 16);
		}
		return retArray;
	}

	/**
	 * Converte um array de bytes em uma String Hexadecimal.
	 * 
	 * Converte um array de bytes em uma String Hexadecimal.
	 * 
	 * @param pInputArray
	 *            Array de entrada.
	 * @return String de saida.
	 */
	public static final String convertBytesToStringHexa(final byte[] pInputArray) {
		return BJES02JM_Utils.convertBytesToStringHexa(pInputArray, Character.valueOf(' '));
	}

	/**
	 * Converte um array de bytes em uma String Hexadecimal.
	 * 
	 * Converte um array de bytes em uma String Hexadecimal.
	 * 
	 * @param pInputArray
	 *            Array de entrada.
	 * @param pSeparator
	 *            Separador entre bytes (Null para nenhum).
	 * @return String de saida.
	 */
	public static final String convertBytesToStringHexa(final byte[] pInputArray,
			final Character pSeparator) {
		if (pInputArray == null) {
			// Returns the literal text "null" for logging, not a null reference.
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		boolean hasBegun = false;
		for (byte b : pInputArray) {
			if (hasBegun && pSeparator != null) {
				sb.append(pSeparator);
			}
			// Negative bytes sign-extend, e.g. -1 gives FFFFFFFF, so only the last two digits are
			// kept; single digits get a leading zero.
			String carac = Integer.toHexString(b).toUpperCase();
			int caracLength = carac.length();
			if (caracLength == 1) {
				sb.append('0');
			} else if (caracLength > 2) {
				carac = carac.substring(caracLength - 2);
			}
			sb.append(carac);
			hasBegun = true;
		}
		return sb.toString();
	}

	/**
	 * Converte um array de bytes para um array de char.
	 * 
	 * Converte um array de bytes para um array de char.
	 * 
	 * 
	 * @param pInput
	 *            Array de entrada.
	 * @return Array de saida.
	 */
	public static char[] convertByteArrayToCharArray(final byte[] pInput) {
		if (pInput == null) {
			return null;
		}
		char[] output = new char[pInput.length];
		for (int i = 0; i < output.length; i++) {
			// Each byte is sign-extended, so bytes above 0x7F become chars 0xFF80 to 0xFFFF, not
			// 0x80 to 0xFF.
			output[i] = (char) pInput[i];
		}
		return output;
	}

	/**
	 * Converte um array de char para um array de bytes.
	 * 
	 * Converte um array de char para um array de bytes.
	 * 
	 * 
	 * @param pInput
	 *            Array de entrada.
	 * @return Array de saida.
	 */
	public static byte[] convertCharArrayToByteArray(final char[] pInput) {
		if (pInput == null) {
			return null;
		}
		byte[] output = new byte[pInput.length];
		for (int i = 0; i < output.length; i++) {
			// Keeps only the low 8 bits of each char; the two conversions round-trip byte arrays
			// but not arbitrary chars.
			output[i] = (byte) pInput[i];
		}
		return output;
	}

	/**
	 * Grava a mensagem de log na saida padrao (applet) ou no arquivo de log.
	 * 
	 * Grava a mensagem de log na saida padrao (applet) ou no arquivo de log.
	 * 
	 * @param pMessage
	 *            Mensagem de log a ser gravada.
	 */
	public static void printMessage(final String pMessage) {
		// Logging never throws to the caller; any failure is only stored in the exception field.
		try {
			if (isApplet) {
				System.out.println(pMessage);
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				BJES02JM_Utils.createLogger();
				logger.info(formatter.format(new Date()) + " - " + pMessage
						+ System.getProperty("line.separator"));
			}
		} catch (final Exception ex) {
			BJES02JM_Utils.exception = ex;
		}
	}

	/**
	 * Grava o stack trace na saida de erro (applet) ou no arquivo de log.
	 * 
	 * Grava o stack trace na saida de erro (applet) ou no arquivo de log.
	 * 
	 * 
	 * @param pException
	 *            Exception a ser tratada.
	 */
	public static void saveStackTrace(final Exception pException) {
		try {
			if (isApplet) {
				pException.printStackTrace();
			} else {
				final SimpleDateFormat formatter = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss");
				StringBuffer buff = new StringBuffer();
				final StackTraceElement[] trace = pException.getStackTrace();
				final String message = (pException.getMessage() != null) ? pException
						.getMessage() : "";
				// The message and the stack trace are logged as two separate severe records with
				// separate timestamps.
				if (trace != null) {
					for (final StackTraceElement t : trace) {
						buff.append(t.toString().concat(
								System.getProperty("line.separator")));
					}
				}
				createLogger();
				logger.severe(formatter.format(new Date()) + " - " + message
						+ System.getProperty("line.separator"));
				logger.severe(formatter.format(new Date()) + " - " + buff
						+ System.getProperty("line.separator"));
			}
		} catch (final Exception ex) {
			BJES02JM_Utils.exception = ex;
		}
	}

	/**
	 * Cria Logger, se nao existir, com arquivo de log.
	 * 
	 * Cria Logger, se nao existir, com arquivo de log.
	 * 
	 * @throws SecurityException
	 *             Lancada em caso de falta de permissao.
	 * @throws IOException
	 *             Lancada em caso de falha ao abrir o arquivo de log.
	 */
	private static void createLogger() throws SecurityException, IOException {
		// Cria arquivo de log
		String file;
		// Only OS names starting with "win" use the temp directory; concat adds no separator, so
		// this depends on tmpdir ending in one.
		if (System.getProperty("os.name").toLowerCase().indexOf("win") == 0) {
			file = System.getProperty("java.io.tmpdir").concat("BJES02JM_RmaClient.txt");
		} else {
			file = "/tmp/BJES02JM_RmaClient.txt";
		}
		// Cria Logger
		if (logger == null) {
			// A single file of at most FILE_SIZE (10 MiB) in append mode; with a count of 1 the
			// handler starts the file over when full. It is made first, so that a failure leaves
			// logger null and the next call tries again.
			FileHandler handler = new FileHandler(file, FILE_SIZE, 1, true);
			logger = Logger.getLogger(BJES02JM_Utils.class.getName());
			// Stops records from also reaching the console through the root logger.
			logger.setUseParentHandlers(false);
			logger.addHandler(handler);
		}
	}
}
