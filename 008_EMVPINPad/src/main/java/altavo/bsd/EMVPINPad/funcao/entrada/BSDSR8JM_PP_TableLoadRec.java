package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Este comando é usado para enviar registro de carga de tabelas para o SED.
 * Esta classe envia sempre um único registro por comando.
 */
public class BSDSR8JM_PP_TableLoadRec extends BSDSR8JM_AbstractEntrada {

    /**
     * The record count is always 1, so a caller with several records sends one TLR per record.
     */
    private final int QTD_PADRAO_REGISTROS = 1; // quantidade fixa em 1 registro
    private String registro;                    // conteúdo do registro de tabela

    /**
     * Construtor da Classe utilizando valor pré-calculado
     * @param registro conteúdo do registro de tabela
     */
    @SuppressWarnings("WeakerAccess")
    public BSDSR8JM_PP_TableLoadRec(String registro) {
        super(BSDSR8JM_Parametro.CodigoComando.TLR);

        this.registro = registro;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer array) throws Throwable {

        array.addNumber(QTD_PADRAO_REGISTROS, 2, bsdLogger);
        array.addString(registro);
    }
}
