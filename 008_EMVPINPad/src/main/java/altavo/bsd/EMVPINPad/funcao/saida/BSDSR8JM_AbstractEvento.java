/*
 * Base for decoded pad events; each subclass reports its kind through getTipo, an enum carrying a
 * numeric code.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

public abstract class BSDSR8JM_AbstractEvento {


    public enum TipoEvento {

        TECLADO(0),
        MAGNETICO(1),
        CHIP(2),
        CONTACTLESS(3);

        public final int value;

        TipoEvento(int value) {
            this.value = value;
        }
    }

    public abstract TipoEvento getTipo();
}
