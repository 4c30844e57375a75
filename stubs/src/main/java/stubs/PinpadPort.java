/*
 * Stand-in wiring for tests and runs: a pty pair made by socat, one end linked as a COM port in the
 * folder that KERNEL32_COM_DIR names (read by the kernel32 stand-in), the stand-in pinpad on the other.
 */
package stubs;

import java.io.File;
import java.io.IOException;

public class PinpadPort {

	/** Links the port name to a new stand-in pinpad; the pair lasts as long as this JVM. */
	public static void start(String port) throws IOException, InterruptedException {
		File dir = new File(System.getenv("KERNEL32_COM_DIR"));
		dir.mkdirs();
		File link = new File(dir, port), device = new File(dir, port + ".pinpad");
		link.delete();
		device.delete();
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,ignoreeof,link=" + link,
				"pty,raw,echo=0,ignoreeof,link=" + device).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		for (int i = 0; i < 100 && !device.exists(); i++) {
			Thread.sleep(50);
		}
		Pinpad.start(device.getPath());
	}
}
