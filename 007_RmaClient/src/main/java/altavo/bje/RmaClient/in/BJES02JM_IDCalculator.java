package altavo.bje.RmaClient.in;

/**
 * IDs start with getVersionIdentifier, so values from different calculation schemes can be told
 * apart.
 */
public interface BJES02JM_IDCalculator {

	/**
	 * Retorna o ID
	 * @return O ID
	 * @throws Exception quando alguma coisa der errado
	 */
	public String getID() throws Exception;
	
	/**
	 * Retorna o prefixo de versao
	 */
	public String getVersionIdentifier();

}
