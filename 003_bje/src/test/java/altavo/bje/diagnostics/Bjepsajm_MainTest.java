package altavo.bje.diagnostics;

import altavo.bje.diagnostics.checks.DiagnosticsChecks;

public class Bjepsajm_MainTest extends DiagnosticsChecks {

	static Bjepsajm_Main main;

	@Override
	protected void check(int number) {
		if (main == null) {
			main = new Bjepsajm_Main();
		}
		switch (number) {
			case 11: main.listReadersCertificates(); break;
			case 12: main.verifyReaderProperties(); break;
			case 13: main.verifyPinpadProperties(); break;
			case 14: main.checkRma(); break;
			default: main.verifyPrinter();
		}
	}

	@Override
	protected String logName() {
		return "BanrisulDiagnostico.txt";
	}
}
