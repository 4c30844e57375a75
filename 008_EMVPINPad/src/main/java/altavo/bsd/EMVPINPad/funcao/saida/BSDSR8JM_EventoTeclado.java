/*
 * Keypress event built from the two-digit key code of a check-event response.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

public class BSDSR8JM_EventoTeclado extends BSDSR8JM_AbstractEvento {


    public enum Tecla {

        OK_ENTER(0),
        F1(4),
        F2(5),
        F3(6),
        F4(7),
        BACKSPACE(8),
        CANCEL(13);

        /**
         * Wire code of the key; the gaps, 1 to 3 and 9 to 12, have no constant.
         */
        public final int value;
        Tecla(int value){
            this.value = value;
        }
    }

    private Tecla keyPress;

    public Tecla getKeyPress() {
        return this.keyPress;
    }

    public BSDSR8JM_EventoTeclado(int keyPress) throws Exception {
        this.keyPress = this.intToEnum(keyPress);
    }

    @Override
    public TipoEvento getTipo() {
        return TipoEvento.TECLADO;
    }

    /**
     * Maps each code to the constant whose value equals it, for example 13 to CANCEL. Any code
     * outside 0, 4 to 8 and 13 throws, so the constructor never yields an event without a key.
     */
    private Tecla intToEnum(int value) throws Exception
    {
        Tecla keyPress = Tecla.OK_ENTER;

        switch (value)
        {
            case 0: keyPress = Tecla.OK_ENTER; break;
            case 4: keyPress = Tecla.F1; break;
            case 5: keyPress = Tecla.F2; break;
            case 6: keyPress = Tecla.F3; break;
            case 7: keyPress = Tecla.F4; break;
            case 8: keyPress = Tecla.BACKSPACE; break;
            case 13: keyPress = Tecla.CANCEL; break;
            default:
                throw new Exception("Tecla Invalida.");
        }

        return keyPress;
    }
}
