/*
 * Decodes a GPN response holding the encrypted PIN and its DUKPT information.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_GetPIN extends BSDSR8JM_AbstractSaida {

    private String pinCriptografado;
    private String infoDUKPT;

    public BSDSR8JM_PP_GetPIN() {
        super(BSDSR8JM_Parametro.CodigoComando.GPN);

    }

    public String getPinCriptografado() {
        return pinCriptografado;
    }
    public String getInfoDUKPT() {
        return infoDUKPT;
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception
    {
        // Two fixed fields read back to back with no length prefixes: 16 characters of encrypted
        // PIN, then 20 of DUKPT information.
        this.pinCriptografado = data.consumeString(16);
        this.infoDUKPT = data.consumeString(20);
    }
}
