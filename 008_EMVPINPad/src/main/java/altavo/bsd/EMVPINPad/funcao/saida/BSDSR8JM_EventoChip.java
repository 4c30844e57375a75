/*
 * Chip event that records whether a card is present, built from the single status character of a
 * check-event response.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

public class BSDSR8JM_EventoChip extends BSDSR8JM_AbstractEvento {

    public enum EstadoChip {

        CHIP_AUSENTE('0'),
        CHIP_PRESENTE('1');

        /**
         * The status character stored as a byte, for example '1' becomes 49.
         */
        public final byte value;
        EstadoChip(char value){
            this.value = (byte)value;
        }
    }

    private EstadoChip estado;

    public EstadoChip getEstado() {
        return this.estado;
    }

    public BSDSR8JM_EventoChip(char estado) throws Exception {
        this.estado = this.charToEnum(estado);
    }

    @Override
    public TipoEvento getTipo() {
        return TipoEvento.CHIP;
    }
    /**
     * Maps '0' to absent and '1' to present. Any other character throws, so a constructed event
     * always holds one of the two states.
     */
    private EstadoChip charToEnum(char cEstado) throws Exception
    {
        EstadoChip estado = EstadoChip.CHIP_AUSENTE;

        switch (cEstado)
        {
            case '0': estado =  EstadoChip.CHIP_AUSENTE; break;
            case '1': estado = EstadoChip.CHIP_PRESENTE; break;
            default:
                throw new Exception("Este Estado do Chip \uFFFD inv\uFFFDlido.");
        }

        return estado;
    }
}
