package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que oferece cada etapa separada na montagem de um Comando GCR.
 */
public class BSDSR8JM_PP_StartGetCard extends BSDSR8JM_AbstractEntrada {   
    private byte redeArquirente; // Valor define a rede adquirente.
    private byte tipoAplicacao; // Valor define a aplicação do comando GCR.
    private String valorTransacao; // Valor total da transação.
    private String dataTransacao; // Data a ser considerada na transação.
    private String horaTransacao; // Hora a ser considerada na transação.   
    private String timestampTabelas; // Timestamp das tabelas.
    private String appArray; // Lista de aplicações, 4 caracteres por entrada.

    public BSDSR8JM_PP_StartGetCard(byte redeArquirente,
            String valorTransacao,
            String dataTransacao,
            String horaTransacao,
            String timestampTabelas,
            String appArray) {
        super(BSDSR8JM_Parametro.CodigoComando.GCR);
        this.redeArquirente = redeArquirente;
        this.valorTransacao = valorTransacao;
        this.dataTransacao = dataTransacao;
        this.horaTransacao = horaTransacao;
        this.timestampTabelas = timestampTabelas;
        this.appArray = appArray;
        // This defaults to 99 when the application list is empty, and to 0 otherwise.
        this.tipoAplicacao = 99;

        if (appArray.length() > 0) {
            this.tipoAplicacao = 0;
        }
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer array) throws Throwable{
        array.addNumber(redeArquirente, 2, bsdLogger);
        array.addNumber(tipoAplicacao, 2, bsdLogger);
        array.addString(valorTransacao, 12, bsdLogger);
        array.addString(dataTransacao, 6, bsdLogger);
        array.addString(horaTransacao, 6, bsdLogger);
        array.addString(timestampTabelas, 10, bsdLogger);
        // Each entry takes 4 characters, so 12 characters gives a count of 03. A leftover partial
        // entry is not counted.
        array.addNumber((appArray.length() / 4), 2, bsdLogger);
        array.addString(appArray);
    }
}
