/*
 * Contract for one protocol version on the client side: the iniciar methods answer a server S00
 * packet, and the processar methods handle the server's next packet.
 */
package altavo.bje.RmaClient.in;

import altavo.bje.RmaClient.packet.BJES02JM_Packet;

public interface BJES02JM_ProtocolHandler {
	public String getVersion();
	public BJES02JM_Packet iniciarAcesso( BJES02JM_Packet packetS00, String idCalculado ) throws Exception;
	public BJES02JM_Packet iniciarCadastro( BJES02JM_Packet packetS00, String idCalculado ) throws Exception;
	public byte[] processarAcesso( BJES02JM_Packet packetS02, String idCalculado );
	public boolean processarCadastro( BJES02JM_Packet packetS99, String idCalculado );
}
