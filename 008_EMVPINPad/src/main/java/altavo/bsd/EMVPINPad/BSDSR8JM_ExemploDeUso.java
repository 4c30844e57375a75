/*
 * Runs one pass through the pinpad: open a serial port, encrypt a test buffer, start and read a
 * card, finish the chip step with a fixed host response, then close. Each return code is compared
 * with 0 only to choose whether to display a message; a nonzero code never stops the later steps.
 * Any Throwable prints its trace and exits with status 1.
 */
package altavo.bsd.EMVPINPad;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BSDSR8JM_ExemploDeUso {

	public static void main(String[] args) {
		
		try{
		System.out.print("teste");
		// The constructor arguments are a numeric value and a log path prefix.
		BSDSR8JM_EMVPINPad bsdPinpad = new BSDSR8JM_EMVPINPad(5, "c:/soft/bsd/log/TesteTF");
		
		  int ret = bsdPinpad.Open("COM3", 19200);
			if(ret==0) bsdPinpad.DisplayEx("Open OK");
			String sWorkingKey = "E60ED396846892402FCD29D0E59D33CC";
			String sBuffer = "BB06D10E1CB7C57C";
			// The encrypted result is read through getEncryptedBuffer, and only when EncryptBuffer
			// returns 0.
			if((ret = bsdPinpad.EncryptBuffer(1, 14, sWorkingKey, sBuffer)) == 0){
				System.out.print("12\n");
				System.out.print(bsdPinpad.getEncryptedBuffer()+"\n");
			}

			// Data no formato ddMMyy
			String dataTransacao = "220711";
			String horaTransacao = null;

			// Hora no formato hhmmss
			Calendar now = Calendar.getInstance();
			// "HH" is the 24-hour clock, so 14:05:09 formats as 140509.
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("HHmmss");
			horaTransacao = simpleDateformat.format(now.getTime());

			// The date is fixed while the time comes from the clock, so every run pairs that date
			// with the current time.
			ret = bsdPinpad.StartGetCard((byte)0x04, "000000000000", dataTransacao, horaTransacao, "1000000000", "0401");
			if(ret==0) bsdPinpad.DisplayEx("StartGetCard OK");
			ret = bsdPinpad.GetCard(10000000);
			if(ret==0) bsdPinpad.DisplayEx("GetCard OK");
			
			byte bCommStatus = 0;
			byte bIssuerType = 0;
			String szTLVDataEMV = "91082CEC8CFA03880000721E9F18040000000286158424000210946CD3034C10A015E922994A455319D1";
			String szAuthRespCode = "00";
			String szMandatoryTags = "9F269F279F029F039F1A955F2A9A9C9F379F109F35829F3684";
			String szExtendedData = "";
			// The arguments follow the call's order, not their declaration order: the response
			// code comes before the TLV data.
			ret = bsdPinpad.FinishChip(bCommStatus, bIssuerType, szAuthRespCode, szTLVDataEMV, szExtendedData, szMandatoryTags);
			if(ret==0) bsdPinpad.DisplayEx("FinishChip Correct");
			
			ret = bsdPinpad.Close("Close Teste.");

		}catch(Throwable t){
			t.printStackTrace();
			System.exit(1);
		}
		
	}

}
