/*
 * Encodes the FNC command, which sends two data areas. additionalEncode writes the first body
 * before the base class computes the block size, and addNewBlocks writes the mandatory-tag block
 * afterwards. That block is therefore not counted in the first size field and carries its own
 * length prefix.
 */
package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

/**
 * Classe que oferece cada etapa separada na montagem de um Comando FNC.
 */
public class BSDSR8JM_PP_FinishChipEntrada extends BSDSR8JM_AbstractEntrada{
    
    /**
     * Falha de Comunicação.
     */
    private boolean falhaComunicacao;
    
    /**
     * Transação Parcial de Chip.
     */
    private boolean emissorPartialGrade;
    
    /**
     * Auth Response Code.
     */
    private String authResponseCode;
    
    /**
     * Dados EMV em formato TLV.
     */
    private String tlvDataEMV;
    
    /**
     * Dados estendidos.
     */
     private String extendedData;

    /**
     * Lista obrigatória de Tags.
     */
     private String mandatoryTags;
     
     
     public boolean isFalhaComunicacao(){
        return falhaComunicacao;
    }

    public boolean isEmissorPartialGrade(){
        return emissorPartialGrade;
    }

    public String getAuthResponseCode(){
        return authResponseCode;
    }

    public String getTlvDataEMV(){
        return tlvDataEMV;
    }

    public String getExtendedData() {
        return extendedData;
    }
    
    public String getMandatoryTags(){
        return mandatoryTags;
    }
    
    public BSDSR8JM_PP_FinishChipEntrada(boolean falhaComunicacao,
                                         boolean emissorPartialGrade,
                                         String authResponseCode,
                                         String tlvDataEMV,
                                         String extendedData,
                                         String mandatoryTags){
        super(BSDSR8JM_Parametro.CodigoComando.FNC);
        this.falhaComunicacao = falhaComunicacao;
        this.emissorPartialGrade = emissorPartialGrade;
        this.authResponseCode = authResponseCode;
        this.tlvDataEMV = tlvDataEMV;
        this.extendedData = extendedData;
        this.mandatoryTags = mandatoryTags;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
          // Any failure is logged through the shared logger and rethrown so encode aborts,
          // including a NullPointerException from a null string field.
          try {
                outputBuffer.addBoolean(falhaComunicacao);
                outputBuffer.addBoolean(emissorPartialGrade);
                outputBuffer.addString(authResponseCode, 2, bsdLogger);
                // The TLV length counts bytes at two hex characters per byte, e.g. 9F2701 gives 3.
                // Integer division drops an odd trailing character from the count.
                outputBuffer.addNumber(tlvDataEMV.length() / 2, 3, bsdLogger); // tamanho em bytes do bloco de dados TLV
                outputBuffer.addString(tlvDataEMV);
                // Unlike the TLV field, extended data is counted in characters, not halved.
                outputBuffer.addNumber(extendedData.length(), 3, bsdLogger); // tamanho do bloco de dados estendidos
                outputBuffer.addString(extendedData);              
          }catch(Throwable t) {
              bsdLogger.error(t); 
              throw t;
          }
    }
    
    @Override
    protected void addNewBlocks(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable{
          try{
                // The block length adds 3 for the tag-count field. For the tags 9F269F27, len is
                // 8, so 11 is written, then the count 4, then the eight characters.
                int len = mandatoryTags.length();
                outputBuffer.addNumber(len + 3, 3, bsdLogger);
                outputBuffer.addNumber(len / 2, 3, bsdLogger);
                outputBuffer.addString(mandatoryTags);
          }catch(Throwable t) {
              bsdLogger.error(t); 
              throw t;
          }
    }
}
