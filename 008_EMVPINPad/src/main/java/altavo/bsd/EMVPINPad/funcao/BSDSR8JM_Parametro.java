package altavo.bsd.EMVPINPad.funcao;

import altavo.bsd.EMVPINPad.util.BSDSR8JM_SimpleLogger;

/**
 * Classe que encapsula os parâmetros de uma determinada função, e define a
 * codificação dos mesmos para transformação em bloco de comunicação.
 */
public abstract class BSDSR8JM_Parametro{
    /**
     * Códigos enumerados ASCII de comandos de 3 letras reconhecidos pelo Poscon.
     */
    public enum CodigoComando{
        /**
         * The name of each constant is sent as the three ASCII command letters, so every constant
         * must be exactly three characters long.
         */
        OPN,
        CLO,   
        DSP,  
        DEX,   
        GKY,   
        GPN,  
        RMC,   
        GEN,
        CKE,   
        GCR,   
        GOC,   
        FNC,   
        GIN,  
        ENB,    
        TLI,   
        TLR,   
        TLE,   
        GDU,    
        GTS,   
        NTM
    }

    /**
     * Códigos enumerados de Sinais de Controle reconhecidos pelo Poscon.
     */
    public enum TipoSinal{
        EOT(0x04),
        ACK(0x06),
        NAK(0x15),
        SYN(0x16),
        ETB(0x17),
        CAN(0x18);

        /**
         * Holds the control byte as it is put on the wire. Every value here fits in one signed
         * byte, so the cast keeps it unchanged.
         */
        public final byte value;
        TipoSinal(int value){
            this.value = (byte) value;
        }
    }

    /**
     * Código de comando do bloco de comunicação atual.
     */
    protected CodigoComando codigoComando;

    /**
     * Para recuperar o código de comando do bloco de comunicação atual.
     */
    public CodigoComando getCodigoComando() {
        // Subclasses set this in their constructors. The encoder reads its name() to write the
        // command letters.
        return codigoComando;
    }

    /**
     * Objeto Logger para uso em todas as classes, evitando a multiplicidade do mesmo por objeto.
     */
    protected static BSDSR8JM_SimpleLogger bsdLogger;

    /**
     * Construtor da classe que guarda o código do comando e cria o logger compartilhado, se ainda não existir.
     *
     * @param codigoComando - Código de Comando.
     */
    public BSDSR8JM_Parametro(CodigoComando codigoComando){
        this.codigoComando = codigoComando;
        // The logger is static and made once, by the first constructor call. It is later shared by
        // every parameter object. This null check is not synchronized.
        if(bsdLogger == null){
            bsdLogger = new BSDSR8JM_SimpleLogger(BSDSR8JM_SimpleLogger.logPath, BSDSR8JM_SimpleLogger.logLevelInteger);
        }
    }
}
