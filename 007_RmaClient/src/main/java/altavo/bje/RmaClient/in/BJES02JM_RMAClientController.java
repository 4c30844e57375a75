/*
 * Turns packet strings exchanged with the server into protocol handler calls and keeps the state
 * needed between those calls. identify must run first, because it computes the client id that
 * every later call passes on. An iniciar method then creates a fresh protocol handler. The
 * matching processar method has to follow on the same controller, because it reuses that handler
 * and the session key held inside it.
 */
package altavo.bje.RmaClient.in;

import altavo.bje.RmaClient.packet.BJES02JM_Packet;
import altavo.bje.RmaClient.utils.BJES02JM_Utils;

import java.io.IOException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BJES02JM_RMAClientController {

    private String idCalculado;

    private BJES02JM_ProtocolHandler protocolHandler;

    private BJES02JM_IDCalculator calcID;


    /**
     * Registers the BC provider, which the certificate and crypto code request by name; adding it
     * again when it is already installed has no effect.
     */
    public BJES02JM_RMAClientController() {
        Security.addProvider( new BouncyCastleProvider() );
    }

    public String identify( String vID ) {

        String retorno = null;

        try {

            // For any vID other than V1 the calculator is null, so getID throws
            // NullPointerException. The error is logged, null is returned and idCalculado keeps
            // its previous value.
            calcID = getIDCalculator( vID );
            idCalculado = calcID.getID();
            retorno = idCalculado;

        } catch (Exception e) {

            BJES02JM_Utils.saveStackTrace( e );

        }

        return retorno;
    }

    public String iniciarAcesso( String content ) throws Exception {

        String retorno = null;

        // Only IOException is caught here, and it turns into a null result; any other exception
        // from the handler propagates to the caller.
        try {

            BJES02JM_Packet packet = new BJES02JM_Packet( content );

            byte[] minVer = packet.getAttribute( BJES02JM_Packet.FIELD_VMIN );
            byte[] maxVer = packet.getAttribute( BJES02JM_Packet.FIELD_VMAX );

            // Each call replaces the handler, so a later processar call works with the session key
            // of the most recent iniciar call.
            protocolHandler = getProtocolHandler( minVer, maxVer );

            BJES02JM_Packet retPacket = protocolHandler.iniciarAcesso( packet, idCalculado );

            retorno = retPacket.build();

        } catch (IOException e) {

            BJES02JM_Utils.saveStackTrace( e );

        }

        return retorno;
    }

    public String iniciarCadastro( String content ) throws Exception {

        String retorno = null;

        try {

            BJES02JM_Packet packet = new BJES02JM_Packet( content );
            byte[] minVer = packet.getAttribute( BJES02JM_Packet.FIELD_VMIN );
            byte[] maxVer = packet.getAttribute( BJES02JM_Packet.FIELD_VMAX );

            protocolHandler = getProtocolHandler( minVer, maxVer );

            BJES02JM_Packet retPacket = protocolHandler.iniciarCadastro( packet, idCalculado );

            retorno = retPacket.build();

        } catch (IOException e) {

            BJES02JM_Utils.saveStackTrace( e );

        }

        return retorno;
    }

    public byte[] processarAccesso( String content ) {

        byte[] retorno = null;

        try {

            BJES02JM_Packet packet = new BJES02JM_Packet( content );

            // If no iniciar method has run yet, protocolHandler is still null and this line throws
            // NullPointerException.
            retorno = protocolHandler.processarAcesso( packet, idCalculado );

        } catch (IOException e) {

            BJES02JM_Utils.saveStackTrace( e );

        }

        return retorno;
    }

    public boolean processarCadastro( String content ) {

        boolean retorno = false;

        try {

            BJES02JM_Packet packet = new BJES02JM_Packet( content );

            retorno = protocolHandler.processarCadastro( packet, idCalculado );

        } catch (IOException e) {
            BJES02JM_Utils.saveStackTrace( e );
        }

        return retorno;
    }

    private BJES02JM_ProtocolHandler getProtocolHandler( byte[] minProtocolVersion, byte[] maxProtocolVersion ) {

        return new BJES02JM_ProtocolHandlerV1();
    }

    private BJES02JM_IDCalculator getIDCalculator( String vID ) {

        if ( "V1".equals( vID ) ) {
            return new BJES02JM_IDCalculatorV1();
        }

        return null;
    }
}
