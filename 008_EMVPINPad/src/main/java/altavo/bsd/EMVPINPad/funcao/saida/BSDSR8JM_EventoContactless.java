/*
 * Wraps a contactless event from the PIN-pad, turning one status character into a detected or
 * not-detected state that is fixed at construction and reported under the CONTACTLESS event type.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

public class BSDSR8JM_EventoContactless extends BSDSR8JM_AbstractEvento {

    private EstadoContactless estado;

    public static enum EstadoContactless {

        CTLS_NAO_DETECTADO('0'), CTLS_DETECTADO('1');

        public final byte value;

        EstadoContactless(char value) {
            // The character is kept as its byte code, so '0' becomes 48 and '1' becomes 49.
            this.value = (byte) value;
        }
    }

    public BSDSR8JM_EventoContactless(char estado) throws Exception {
        this.estado = charToEnum(estado);
    }

    public EstadoContactless getEstado() {
        return estado;
    }

    @Override
    public TipoEvento getTipo() {
        return TipoEvento.CONTACTLESS;
    }

    private EstadoContactless charToEnum(char cEstado) throws Exception {
        EstadoContactless estado = EstadoContactless.CTLS_NAO_DETECTADO;
        switch (cEstado) {
            case '0':
                estado = EstadoContactless.CTLS_NAO_DETECTADO;
                break;
            case '1':
                estado = EstadoContactless.CTLS_DETECTADO;
                break;
            // Any character other than '0' or '1' throws, so the constructor fails instead of
            // falling back to not detected.
            default:
                throw new Exception("Este Estado do Contactless \ufffd inv\ufffdlido.");
        }
        return estado;
    }
}
