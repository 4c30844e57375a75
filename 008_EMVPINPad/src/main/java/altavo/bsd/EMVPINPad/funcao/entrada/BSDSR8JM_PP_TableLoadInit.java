package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe para envio da função TLI (Table Load Init). Pode ser enviado em
 * qualquer momento para verificar sequencia da tabela, ou então para forçar
 * a atualização dos registros.
 */
public class BSDSR8JM_PP_TableLoadInit extends BSDSR8JM_AbstractEntrada {

    private byte idRedeAdquirente;  // identificador da rede adquirente
    private String timeStamp;       // time stamp a ser verificado

    /**
     * Construtor da Classe utilizando valor pré-calculado
     * @param idRedeAdquirente identificador da rede adquirente
     * @param timeStamp time stamp a ser verificado
     */
    @SuppressWarnings("WeakerAccess")
    public BSDSR8JM_PP_TableLoadInit(byte idRedeAdquirente, String timeStamp) {
        super(BSDSR8JM_Parametro.CodigoComando.TLI);

        this.idRedeAdquirente   = idRedeAdquirente;
        this.timeStamp          = timeStamp;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer array) throws Throwable {

        array.addNumber(idRedeAdquirente, 2, bsdLogger);
        array.addString(timeStamp);
    }
}
