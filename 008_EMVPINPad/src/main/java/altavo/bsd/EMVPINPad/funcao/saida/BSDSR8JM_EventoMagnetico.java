/*
 * Magnetic-stripe event holding the three track strings.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

public class BSDSR8JM_EventoMagnetico extends BSDSR8JM_AbstractEvento {


    private String trilha1;
    private String trilha2;
    private String trilha3;

    public String getTrilha1() {
        return this.trilha1;
    }

    public String getTrilha2() {
        return this.trilha2;
    }

    public String getTrilha3() {
        return this.trilha3;
    }

    /**
     * Each track is trimmed here, so none may be null, and padded fixed-width fields come back
     * without surrounding spaces.
     */
    public BSDSR8JM_EventoMagnetico(String trilha1, String trilha2, String trilha3) {

        this.trilha1 = trilha1.trim();
        this.trilha2 = trilha2.trim();
        this.trilha3 = trilha3.trim();
    }

    @Override
    public TipoEvento getTipo() {
        return TipoEvento.MAGNETICO;
    }
}
