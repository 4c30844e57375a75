/*
 * Runs a fixed series of checks on smart-card certificates, card readers, a PIN pad, the equipment
 * identifier and installed printers, and writes each result to the diagnostic log file. The
 * constructor creates all the device objects before any check runs, and main then calls the checks
 * in the order of their numbered headings, 11 to 15. Every check catches its own exceptions and
 * prints only the message to standard output, so a failure in one step does not stop the later
 * steps.
 */
package altavo.bje.diagnostics;

import altavo.bje.RmaClient.applet.BJES02JM_RMAApplet;
import altavo.bje.SignerApplet.BJESS1JM_Signer;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_Slot;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;
import altavo.bje.b.DiagnosticLog;
import altavo.bsd.EMVPINPad.BSDSR8JM_Attributes;
import altavo.bsd.EMVPINPad.BSDSR8JM_EMVPINPad;

import java.util.ArrayList;

import pwx.perifericos.impressora.Pwxs6cjm_ImpressoraGenerica;

public class Bjepsajm_Main {
	/**
	 * The platform line separator, added to log lines to leave blank lines between sections.
	 */
	public final static String NEW_LINE = System.getProperty("line.separator");
		
	private DiagnosticLog objLog;
	private BJESS1JM_Signer signerObj;
	private BJESS1JM_SlotController slotObj;
	private BSDSR8JM_EMVPINPad objPinPad;
	private BJES02JM_RMAApplet objRma;
	private Pwxs6cjm_ImpressoraGenerica objPrinter;
	
	public static void main (String args[]) {
		Bjepsajm_Main app = new Bjepsajm_Main();
		
		// The call order sets the section order in the log, because each writeLine appends to the
		// same file.
		app.listReadersCertificates();		
		app.verifyReaderProperties();
		app.verifyPinpadProperties();		
		app.checkRma();
		app.verifyPrinter();
	}
	
	/**
	 * These constructors run outside any try block, so an exception thrown by one of them ends the
	 * program before any check runs.
	 */
	public Bjepsajm_Main() {
		
		objLog = new DiagnosticLog();
		this.signerObj = new BJESS1JM_Signer();	
		this.slotObj = BJESS1JM_SlotController.getInstance();
		this.objPinPad = new BSDSR8JM_EMVPINPad(); 
		this.objRma =  new BJES02JM_RMAApplet();
		this.objPrinter = new Pwxs6cjm_ImpressoraGenerica();
	}
	
	public void listReadersCertificates() {
		try {
			String certificados[] = null;
			
			objLog.writeLine(Bjepsajm_Main.NEW_LINE + "11) Listando certificados dos cartoes:");
			objLog.writeLine("--------------------------------------------------------------------------------");
									
			certificados = this.signerObj.listCertificates("");
			if (certificados.length > 0){				
				objLog.writeLine("Listar foi executado com sucesso");
				objLog.writeLine("Numero de certificados encontrados: " + certificados.length + Bjepsajm_Main.NEW_LINE);
				
				for (String str : certificados) {
					// The code reads strCert[1], so an entry with no colon throws, and the
					// remaining certificates are skipped by the catch below.
					String[] strCert = str.split(":");
					objLog.writeLine("Common Name: " + strCert[0] + ":" + strCert[1]);					
				}				
			} else {
				objLog.writeLine("Nenhum cartao foi encontrado");
			}			
		} catch (Exception e) {
			// Errors go only to the console, so a failure inside writeLine is not passed back into
			// the log file.
			System.out.println(e.getMessage());
		}
	}
	
	public void verifyReaderProperties(){
		try {
			ArrayList<BJESS1JM_Slot> objArraySlot = null;
			int numReaders;
						
			numReaders = this.slotObj.getSlotList().size();

			objLog.writeLine(Bjepsajm_Main.NEW_LINE + Bjepsajm_Main.NEW_LINE + "12) Verificando Propriedades das Leitoras:");
			objLog.writeLine("--------------------------------------------------------------------------------");
			// The count is logged even when it is zero, before the no-reader message.
			objLog.writeLine("Quantidade de leitoras: " + numReaders + Bjepsajm_Main.NEW_LINE);
									
			if (numReaders > 0){
				objArraySlot = this.slotObj.getSlotList(); 
				for (BJESS1JM_Slot objSlot : objArraySlot){
					// The holder name line is written only when a name is present, but the reader
					// model line is written for every slot.
					if (objSlot.getCardHolderName() != null){
						objLog.writeLine("Nome Impresso Cartao: " + objSlot.getCardHolderName());
					}

					objLog.writeLine("Modelo Leitora: " + objSlot.getSlotName() + Bjepsajm_Main.NEW_LINE);					
				}
			} else {
				objLog.writeLine("Nenhuma leitora foi encontrada");
			}		
		} catch (Exception e) {			
			System.out.println(e.getMessage());
		}		
	}
	
	public void verifyPinpadProperties () {
		String port;
		int errorCode = -1;
		int portCounter = -1;
		// With the loop condition below, ports COM1 through COM29 are tried, 29 in all.
		int maxScannedPorts = 30;
		
		try {
			objLog.writeLine(Bjepsajm_Main.NEW_LINE + "13) Verificando presenca de PinPad:");
			objLog.writeLine("--------------------------------------------------------------------------------");
			
			// Stops at the first COM port where the pinpad opens
			for (portCounter = 1; portCounter < maxScannedPorts; portCounter++) {
				port = "COM" + portCounter;
				// Only a return of 0 counts as opened; any other value moves the scan on to the
				// next port.
				errorCode = objPinPad.Open(port, 19200);
				if (errorCode == 0) {
					if (objPinPad.GetInfo((byte)0) == 0) {						
						
						BSDSR8JM_Attributes objAtributes = objPinPad.GetAttributes();
						objLog.writeLine("Fabricante: " + objAtributes.sManufacturerName);
						objLog.writeLine("Modelo: " + objAtributes.sModelVersion);
						objLog.writeLine("Versao do Firmware: " + objAtributes.sFirmwareVersion);
						objLog.writeLine("Versao Especificacao: " + objAtributes.sSpecificationVersion);
						objLog.writeLine("Versao da Aplicacao: " + objAtributes.sApplicationVersion);
						objLog.writeLine("Numero de Serie: " + objAtributes.sSerialNumber);
					} else {
						objLog.writeLine("Erro durante a busca do atributos do pinpad");
					}
					
					// The port is closed whether or not the attributes were read, and scanning
					// stops at this first port that opened.
					objPinPad.Close(port); 
					break;				
				}
			}
			
			// After the loop errorCode is 0 only if some port opened; otherwise it holds the
			// result from COM29, so this message appears only when every port failed to open.
			if (errorCode != 0) {
				objLog.writeLine("Erro durante o scan de portas do pinpad");
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public void checkRma() {
		try {
			String stParametro = "V1";
			String stRetorno;
			
			objLog.writeLine(Bjepsajm_Main.NEW_LINE + Bjepsajm_Main.NEW_LINE + "14) Buscando identificacaao do equipamento via RMA:");
			objLog.writeLine("--------------------------------------------------------------------------------");
			stRetorno = this.objRma.identify(stParametro);
			
			// A null identifier is logged as an error, in place of the identification line.
			if (stRetorno == null) {
				objLog.writeLine("Erro durante a busca pelo identificador do equipamento");
			}
			else {
				objLog.writeLine("Identificacao do Equipamento:" + stRetorno);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());						
		}
	}
	
	public void verifyPrinter() {
		try {			
			String[] arrayImpressoras;  
				
			objLog.writeLine(Bjepsajm_Main.NEW_LINE + Bjepsajm_Main.NEW_LINE + "15) Buscando impressoras instaladas:");				
			objLog.writeLine("--------------------------------------------------------------------------------");

			arrayImpressoras = this.objPrinter.getNomesImpressoras();
			for (String strImpressora : arrayImpressoras) {
				objLog.writeLine("Impressora: " + strImpressora);				
			}
			
			// This check follows the loop, so the empty message is written only when no printer
			// names were logged.
			if (arrayImpressoras.length == 0) {
				objLog.writeLine("Nao ha impressoras instaladas");
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());						
		}
	}
}
