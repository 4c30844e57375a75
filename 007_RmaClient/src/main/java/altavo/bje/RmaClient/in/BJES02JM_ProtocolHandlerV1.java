/*
 * Implements version V1 of the client handshake as two flows. For access, iniciarAcesso answers
 * S00 with a C01 packet carrying the locally stored client certificate, and processarAcesso then
 * takes S02 and returns the server's challenge decrypted with the client's private key. For
 * registration, iniciarCadastro answers S00 with an R01 packet carrying a new CSR, and
 * processarCadastro then takes S99 and stores the issued certificate together with the CSR's
 * private key. Both iniciar methods create the session key kTrans that the matching processar
 * method needs, so the two calls of a flow must go to the same instance, in that order.
 */
package altavo.bje.RmaClient.in;

import altavo.bje.RmaClient.exception.BJES02JM_NaoCertificadoException;
import altavo.bje.RmaClient.packet.BJES02JM_Packet;
import altavo.bje.RmaClient.packet.BJES02JM_PacketType;
import altavo.bje.RmaClient.utils.BJES02JM_Utils;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.cms.CMSException;

public class BJES02JM_ProtocolHandlerV1 implements BJES02JM_ProtocolHandler{

    /**
     * Created by iniciarCadastro and read by processarCadastro to get the private key that matches
     * the CSR; null until registration starts.
     */
    private BJES02JM_CSRGenerator csrGenerator;

    /**
     * Session key produced by gerarEncriptarKTransComCSVR and later used to decrypt the EKPA
     * field; every successful iniciar call overwrites it.
     */
    private SecretKey kTrans;

    public BJES02JM_Packet iniciarAcesso( BJES02JM_Packet packetS00, String clientId ) throws Exception {
        try {
            packetS00.assertType( BJES02JM_PacketType.S00 );

            BJES02JM_KeyStoreHandler keyStoreHandler = new BJES02JM_FileKeyStoreHandler();

            Certificate localCertificate = keyStoreHandler.obterCertificadoLocal( clientId );
            // If no certificate is stored for this id, no session key is generated and
            // BJES02JM_NaoCertificadoException is thrown instead of a packet.
            if ( localCertificate != null ) {
                byte[] encryptedKTrans = gerarEncriptarKTransComCSVR( packetS00.getAttribute( BJES02JM_Packet.FIELD_CSVR ) );

                BJES02JM_Packet packetC01 = new BJES02JM_Packet( BJES02JM_PacketType.C01 );
                packetC01.setAttribute( BJES02JM_Packet.FIELD_CCLI, localCertificate.getEncoded() );
                packetC01.setAttribute( BJES02JM_Packet.FIELD_EKTR, encryptedKTrans );
                packetC01.setAttribute( BJES02JM_Packet.FIELD_VERS, getVersion().getBytes() );
                packetC01.setAttribute( BJES02JM_Packet.FIELD_ID00, clientId.getBytes() );

                return packetC01;
            }
            else {
                throw new BJES02JM_NaoCertificadoException();
            }
        }
        catch ( InvalidKeyException e ) {
            // Each catch only logs the exception and rethrows the same object, so the caller still
            // sees the original type.
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( NoSuchAlgorithmException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( NoSuchProviderException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( CertStoreException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( CertificateException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( InvalidAlgorithmParameterException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( CertPathValidatorException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( FileNotFoundException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( InvalidKeySpecException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( NoSuchPaddingException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( UnsupportedEncodingException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( IllegalBlockSizeException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( BadPaddingException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
        catch ( CMSException e ) {
            BJES02JM_Utils.saveStackTrace( e );
            throw e;
        }
    }

    public BJES02JM_Packet iniciarCadastro( BJES02JM_Packet packetS00, String clientId ) throws Exception {

        packetS00.assertType( BJES02JM_PacketType.S00 );

        // The generator is kept in a field because processarCadastro needs its private key after
        // the server issues the certificate. This method has no catch, so its failures propagate
        // without being logged.
        csrGenerator = new BJES02JM_CSRGenerator( clientId );

        BJES02JM_Packet packetR01 = new BJES02JM_Packet( BJES02JM_PacketType.R01 );
        byte[] encryptedKTrans = gerarEncriptarKTransComCSVR( packetS00.getAttribute( BJES02JM_Packet.FIELD_CSVR ) );

        packetR01.setAttribute( BJES02JM_Packet.FIELD_CSR0, csrGenerator.getCSR().getBytes() );
        packetR01.setAttribute( BJES02JM_Packet.FIELD_EKTR, encryptedKTrans );
        packetR01.setAttribute( BJES02JM_Packet.FIELD_VERS, getVersion().getBytes() );
        packetR01.setAttribute( BJES02JM_Packet.FIELD_ID00, clientId.getBytes() );

        return packetR01;
    }

    public byte[] processarAcesso( BJES02JM_Packet packetS02, String clientId ) {
        try {
            packetS02.assertType( BJES02JM_PacketType.S02 );

            BJES02JM_CryptoHelper cryptoHelper = BJES02JM_CryptoHelper.getInstance();
            BJES02JM_KeyStoreHandler keyStoreHandler = new BJES02JM_FileKeyStoreHandler();

            byte[] encryptedKPass = packetS02.getAttribute( BJES02JM_Packet.FIELD_EKPA );
            // kPass arrives encrypted under kTrans and serves as the password of the local key
            // store entry, so this step needs the kTrans set by an earlier iniciarAcesso on this
            // same instance.
            byte[] kPass = cryptoHelper.tripleDESDecrypt( kTrans, encryptedKPass );
            char[] charKPass = BJES02JM_Utils.convertByteArrayToCharArray( kPass );

            byte[] encryptedChallenge = packetS02.getAttribute( BJES02JM_Packet.FIELD_ECHA );
            Key privatekey = keyStoreHandler.obterChavePrivada( clientId, charKPass );
            // The decrypted challenge is returned for the caller to send back. Any exception in
            // these steps is logged and turns into a null result.
            byte[] decryptedChallenge = cryptoHelper.RSADecrypt( privatekey, encryptedChallenge );

            return decryptedChallenge;

        }
        catch (Exception e) {
            BJES02JM_Utils.saveStackTrace( e );
        }

        return null;
    }

    public boolean processarCadastro( BJES02JM_Packet packetS99, String clientId ) {
        try {
            packetS99.assertType( BJES02JM_PacketType.S99 );

            BJES02JM_CryptoHelper cryptoHelper = BJES02JM_CryptoHelper.getInstance();
            BJES02JM_KeyStoreHandler keyStoreHandler = new BJES02JM_FileKeyStoreHandler();

            byte[] cCli = packetS99.getAttribute( BJES02JM_Packet.FIELD_CCLI );
            X509Certificate clientCert = BJES02JM_CertHelper.getInstance().buildCertificateFromBinary( cCli );
            // The certificate is written before the key, so if a later step fails, false is
            // returned but the certificate stays stored.
            keyStoreHandler.gravarCertificado( clientCert, clientId );

            byte[] encryptedKPass = packetS99.getAttribute( BJES02JM_Packet.FIELD_EKPA );
            byte[] kPass = cryptoHelper.tripleDESDecrypt( kTrans, encryptedKPass );
            char[] charKPass = BJES02JM_Utils.convertByteArrayToCharArray( kPass );

            // The private key is stored with a one-element chain holding only the client
            // certificate, under the password recovered from EKPA.
            keyStoreHandler.gravarChavePrivada( csrGenerator.getPrivateKey(), new Certificate[]{ clientCert }, clientId, charKPass );

            return true;
        }
        catch ( Exception e ) {
            BJES02JM_Utils.saveStackTrace( e );
        }

        return false;
    }

    @Override
    public String getVersion() {
        // Sent in the VERS field of both C01 and R01.
        return "V1";
    }

    /**
     * Validates the server chain, generates a fresh kTrans and returns it encrypted with the
     * server's RSA key. What gets encrypted is the output of get2DESFrom3DES applied to the key's
     * encoding, not the raw encoding. If validation throws, kTrans keeps its previous value.
     */
    private byte[] gerarEncriptarKTransComCSVR( byte[] certificateChain ) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CertificateException, InvalidAlgorithmParameterException, CertPathValidatorException, FileNotFoundException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        BJES02JM_PKCS7Processor processor = new BJES02JM_PKCS7Processor( certificateChain  );

        RSAPublicKey csvrPublicKey = processor.getCsvrPublicKey();

        BJES02JM_CryptoHelper cryptoHelper = BJES02JM_CryptoHelper.getInstance();

        kTrans = cryptoHelper.genDESKey();

        byte[] encryptedKTrans = cryptoHelper.RSAEncrypt( csvrPublicKey, cryptoHelper.get2DESFrom3DES( kTrans.getEncoded() ) );

        return encryptedKTrans;
    }

}
