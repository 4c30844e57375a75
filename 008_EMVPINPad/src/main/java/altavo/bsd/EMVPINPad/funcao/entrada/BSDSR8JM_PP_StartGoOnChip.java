package altavo.bsd.EMVPINPad.funcao.entrada;

import altavo.bsd.EMVPINPad.funcao.BSDSR8JM_Parametro;
import altavo.bsd.EMVPINPad.util.BSDSR8JM_SerialByteBuffer;

public class BSDSR8JM_PP_StartGoOnChip extends BSDSR8JM_AbstractEntrada {

    private String amount;              // Valor da transação
    private String amountOther;         // Outro valor
    private boolean blackList;          // Verificar se o cartão está na lista negra
    private boolean mustConnect;        // Deve estar online
    private boolean requirePIN;         // Exige verificação do PIN
    private BSDSR8JM_PP_StartGetPIN.TipoCriptografia modoCriptografia; // Tipo de criptografia
    private byte masterKey;             // Identificador da chave mestra ou sequencial DUKPT
    private String workingKey;          // Working Key
    private boolean manageRisk;         // Gerenciamento de risco
    private int floorLimit;             // Floor Limit
    private byte targetPercentage;      // Porcentagem alvo
    private int thresholdValue;         // Threshold Value
    private byte maximumTarget;         // Percentagem Máxima Alvo
    private String extendedData;        // Informacao especifica do adquirente
    private String mandatoryTags;       // Tag específica do adquirente que devem ser preenchidos pelo router
    private String optionalTags;        // Tag específica do adquirente que pode ser preenchidos pelo router

    public BSDSR8JM_PP_StartGoOnChip(String amount, String amountOther, boolean blackList, boolean mustConnect, boolean requirePIN, BSDSR8JM_PP_StartGetPIN.TipoCriptografia modoCriptografia, byte masterKey, String workingKey, boolean manageRisk, int floorLimit, byte targetPercentage, int thresholdValue, byte maximumTarget, String extendedData, String mandatoryTags, String optionalTags) {
        super(BSDSR8JM_Parametro.CodigoComando.GOC);
        this.amount = amount;
        this.amountOther = amountOther;
        this.blackList = blackList;
        this.mustConnect = mustConnect;
        this.requirePIN = requirePIN;
        this.modoCriptografia = modoCriptografia;
        this.masterKey = masterKey;
        this.workingKey = workingKey;
        this.manageRisk = manageRisk;
        this.floorLimit = floorLimit;
        this.targetPercentage = targetPercentage;
        this.thresholdValue = thresholdValue;
        this.maximumTarget = maximumTarget;
        this.extendedData = extendedData;
        this.mandatoryTags = mandatoryTags;
        this.optionalTags = optionalTags;
    }

    @Override
    public void additionalEncode(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {
        outputBuffer.addString(amount, 12, bsdLogger);
        outputBuffer.addString(amountOther, 12, bsdLogger);
        outputBuffer.addBoolean(blackList);
        outputBuffer.addBoolean(mustConnect);
        outputBuffer.addBoolean(requirePIN);
        outputBuffer.add(modoCriptografia.value);
        // The key index is a byte, so a negative value reaches addNumber as negative.
        outputBuffer.addNumber(masterKey, 2, bsdLogger);
        outputBuffer.addString(workingKey, 32, bsdLogger);
        outputBuffer.addBoolean(manageRisk);
        outputBuffer.addHexNumber(floorLimit, 8);
        outputBuffer.addNumber(targetPercentage, 2, bsdLogger);
        outputBuffer.addHexNumber(thresholdValue, 8);
        outputBuffer.addNumber(maximumTarget, 2, bsdLogger);
        // Add extendedData
        outputBuffer.addNumber(extendedData.length(), 3, bsdLogger);
        outputBuffer.addString(extendedData);
    }

    @Override
    protected void addNewBlocks(BSDSR8JM_SerialByteBuffer outputBuffer) throws Throwable {
        // mandatoryTags and optionalTags must not be null, and their hex length should be even,
        // otherwise the byte count is rounded down.
        int len = mandatoryTags.length();
        // Block Length
        outputBuffer.addNumber(len + 3, 3, bsdLogger);
        // TagLength
        outputBuffer.addNumber(len / 2, 3, bsdLogger);
        // Tags
        outputBuffer.addString(mandatoryTags);
        // The optional block is written after the mandatory one with the same layout.
        len = optionalTags.length();
        // Block Length
        outputBuffer.addNumber(len + 3, 3, bsdLogger);
        // TagLength
        outputBuffer.addNumber(len / 2, 3, bsdLogger);
        // Tags
        outputBuffer.addString(optionalTags);
    }
}
