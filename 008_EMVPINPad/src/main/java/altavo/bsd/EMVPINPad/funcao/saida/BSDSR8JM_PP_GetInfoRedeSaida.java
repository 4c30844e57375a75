/*
 * Decodes a GIN response carrying the network name, the network application version, proprietary
 * information and trailing extended data.
 */
package altavo.bsd.EMVPINPad.funcao.saida;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_GetInfoRedeSaida extends BSDSR8JM_AbstractSaida {

    private String nomeRede;
    private String versaoAppRede;
    private String infoProprietariaRede;
    private int sizeExtendedData;
    private String extendedData;

    public String getNomeRede()
    {
        return nomeRede;
    }

    public String getVersaoAppRede()
    {
        return versaoAppRede;
    }

    public String getInfoProprietariaRede()
    {
        return infoProprietariaRede;
    }

    public int getSizeExtendedData()
    {
        return sizeExtendedData;
    }

    public String getExtendedData()
    {
        return extendedData;
    }

    public BSDSR8JM_PP_GetInfoRedeSaida() {
        super(BSDSR8JM_Parametro.CodigoComando.GIN);
    }

    @Override
    public void additionalDecode(BSDSR8JM_SerialByteBuffer data) throws Exception {
        this.nomeRede = data.consumeString(20);
        this.versaoAppRede = data.consumeString(13);

        this.infoProprietariaRede = data.consumeString(7);

        // The extended data takes whatever remains of the declared body after the 40 fixed
        // characters (20 + 13 + 7); for example, a dwMessageSize of 55 leaves 15 characters.
        this.extendedData = data.consumeString(this.dwMessageSize - 40);
    }
}
