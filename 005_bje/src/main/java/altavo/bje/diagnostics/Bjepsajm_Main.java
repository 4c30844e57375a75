/*
 * Runs a fixed series of hardware diagnostics from main: certificates on cards, card readers, a
 * PIN pad, an equipment identifier from the RMA component, and installed printers. Each section's
 * results go through one shared DiagnosticLogger. The constructor creates every device object up
 * front, so an exception there stops all checks. Each check method catches its own exceptions and
 * prints only the message to standard output, so a failing check does not stop the later ones from
 * running. The log numbers the sections 11 to 15 in the order main calls them.
 */
package altavo.bje.diagnostics;

import altavo.bje.RmaClient.applet.BJES02JM_RMAApplet;
import altavo.bje.SignerApplet.BJESS1JM_SignerApplet;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_Slot;
import altavo.bje.SignerApplet.pkcs11.BJESS1JM_SlotController;
import altavo.bje.b.DiagnosticLogger;
import altavo.bsd.EMVPINPad.BSDSR8JM_Attributes;
import altavo.bsd.EMVPINPad.BSDSR8JM_EMVPINPad;

import pwx.perifericos.impressora.Pwxs6cjm_ImpressoraGenerica;

public class Bjepsajm_Main 
{
	/**
	 * The platform line separator is prefixed to section headers to leave blank lines between
	 * sections.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	
	private DiagnosticLogger		log;
	private BJESS1JM_SignerApplet	applet;
	private BJESS1JM_SlotController 	slot;
	private BSDSR8JM_EMVPINPad		pinpad;
	private BJES02JM_RMAApplet		rma;
	private Pwxs6cjm_ImpressoraGenerica	printer;
			
	public Bjepsajm_Main()
	{
		this.log = new DiagnosticLogger();
		applet = new BJESS1JM_SignerApplet();
		slot = BJESS1JM_SlotController.getInstance();
		pinpad = new BSDSR8JM_EMVPINPad();
		rma = new BJES02JM_RMAApplet();
		printer = new Pwxs6cjm_ImpressoraGenerica();
				
	}
	
	public static void main(String[] args) 
	{
		Bjepsajm_Main diag = new Bjepsajm_Main();
		diag.listReadersCertificates();
		diag.verifyReaderProperties();
		diag.verifyPinpadProperties();
		diag.checkRma();
		diag.verifyPrinter();
	}

	public void listReadersCertificates()
	{
		try
		{
			log.log(NEW_LINE + "11) Listando certificados dos cartoes:");
			log.log("--------------------------------------------------------------------------------");
			// The applet is initialised here, just before the listing, and not in the constructor.
			applet.init();
  	  		String[] resultado = applet.listCertificates("");
  	  		if(resultado.length > 0)
  	  		{
  	  			log.log("Listar foi executado com sucesso");
  	  			log.log("Numero de certificados encontrados: " + resultado.length + NEW_LINE);
  	  			for(String cert:resultado)
  	  			{
  	  				// Each entry is split on ':' and its first two fields are rejoined, so
  	  				// "name:id:extra" logs "Common Name: name:id". An entry without a colon throws
  	  				// ArrayIndexOutOfBoundsException, which ends the loop through the catch below.
  	  				String[] cfields = cert.split(":");
	  	  			log.log("Common Name: "+cfields[0]+":"+cfields[1]);
  	  			}
  	  		}
  	  		else
  	  		{
  	  			log.log("Nenhum cartao foi encontrado");
  	  		}
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void verifyReaderProperties()
	{
		try
		{
			
			int quantSlots = slot.getSlotList().size();
			log.log(NEW_LINE + NEW_LINE + "12) Verificando Propriedades das Leitoras:");
			log.log("--------------------------------------------------------------------------------");
			// The count is logged even when it is zero. The loop below fetches the slot list a
			// second time.
			log.log("Quantidade de leitoras: " + quantSlots + NEW_LINE);
			if(quantSlots > 0)
			{
				for(BJESS1JM_Slot s:slot.getSlotList())
				{
					// Only slots with a non-null holder name get the printed-name line, while the
					// reader model line is logged for every slot.
					if(s.getCardHolderName() != null)
					{
						log.log("Nome Impresso Cartao: " + s.getCardHolderName());
					}
					log.log("Modelo Leitora: " + s.getSlotName() + NEW_LINE);	
				}
			}
			else
			{
				log.log("Nenhuma leitora foi encontrada");
			}
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void verifyPinpadProperties()
	{
		try
		{
			log.log(NEW_LINE + "13) Verificando presenca de PinPad:");
			log.log("--------------------------------------------------------------------------------");
			// res holds the result of the last Open, so after the loop it is 0 only if some port
			// opened.
			int res = -1;
			// Ports COM1 through COM29 are tried in order at 19200 baud. The first port whose Open
			// returns 0 is queried, then closed, and that ends the scan.
			for(int i = 1; i < 30; i++)
			{
				String caminho = "COM" + i;
				res = pinpad.Open(caminho, 19200);
				if(res == 0)
				{	
					// GetAttributes is read only when GetInfo returns 0.
					if(pinpad.GetInfo((byte) 0x00) == 0)
					{
						BSDSR8JM_Attributes atbut = pinpad.GetAttributes();
				
						log.log("Fabricante: " + atbut.sManufacturerName);
						log.log("Modelo: " + atbut.sModelVersion);
						log.log("Versao do Firmware: " + atbut.sFirmwareVersion);
						log.log("Versao Especificacao: " + atbut.sSpecificationVersion);
						log.log("Versao da Aplicacao: " + atbut.sApplicationVersion);
						log.log("Numero de Serie: " + atbut.sSerialNumber);
					}
					else
					{
						log.log("Erro durante a busca do atributos do pinpad");
					}
					// The port is closed whether or not the attribute query succeeded.
					pinpad.Close(caminho);
					break;
				}	
			}
			if(res != 0)
			{
				log.log("Erro durante o scan de portas do pinpad");
			}
	  	  }
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	public void checkRma()
	{
		try
		{
			log.log(NEW_LINE + NEW_LINE + "14) Buscando identificacaao do equipamento via RMA:");
			log.log("--------------------------------------------------------------------------------");
			String id = rma.identify("V1");
			// A null id is logged as an error, in place of the identification line.
			if(id == null)
			{
				log.log("Erro durante a busca pelo identificador do equipamento");
			}	  	  		
			else
			{
				log.log("Identificacao do Equipamento:"+id);
			}
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}	
	}
	
	public void verifyPrinter()
	{
		try
		{
			log.log(NEW_LINE + NEW_LINE + "15) Buscando impressoras instaladas:");
			log.log("--------------------------------------------------------------------------------");
			String[] printList = printer.getNomesImpressoras();
			// A null array throws NullPointerException here, and the catch below prints only its
			// message.
			for(String p: printList)
			{
				log.log("Impressora: "+p);
			}
			// The empty case is tested after the loop, so an empty array logs only this line.
			if(printList.length == 0)
			{
				log.log("Nao ha impressoras instaladas");
			}
	  	  }
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
	}

}
