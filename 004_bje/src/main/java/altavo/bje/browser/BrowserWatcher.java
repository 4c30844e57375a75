/*
 * Runs as a background SwingWorker that shuts down the whole JVM once the named browser no longer
 * appears among running processes. Every 30 seconds it lists processes with tasklist on Windows or
 * ps -e elsewhere and counts the lines that match.
 */
package altavo.bje.browser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.SwingWorker;

public class BrowserWatcher extends SwingWorker {
  String browserName;

  public BrowserWatcher(String browserName) {
    this.browserName = browserName;
  }

  protected Void monitorBrowser() {
    try {
      while (true) {
        int instances = 0;
        String line;
        String[] processes = new String[2];

        // For chrome, lines naming chromium-browse also count, and other names are simply checked
        // twice.
        if ("chrome".equals(browserName)) {
          processes[0] = browserName;
          processes[1] = "chromium-browse";
        }
        else {
          processes[0] = processes[1] = browserName;
        }

        String command;
        // Windows is detected when the lowercased os.name starts with win.
        if (System.getProperty("os.name").toLowerCase().indexOf("win") == 0) {
          command =
            System.getenv("windir") + "\\system32\\" + "tasklist.exe";
        }
        else {
          command = "ps -e";
        }

        Process process = Runtime.getRuntime().exec(command);

        BufferedReader input =
          new BufferedReader(new InputStreamReader(process.getInputStream()));

        while ((line = input.readLine()) != null) {
          if ((line.toLowerCase().contains(processes[0])) ||
              (line.toLowerCase().contains(processes[1]))) {
            instances++;
          }
        }

        input.close();
        process.getErrorStream().close();
        process.getOutputStream().close();
        process.waitFor();

        // exit once no browser process is left
        if (instances == 0) {
          System.exit(0);
        }

        // Polls every 30 seconds.
        Thread.sleep(30 * 1000);
      }
    }
    catch (Exception e) {
      // Any failure, including an interrupted sleep, ends monitoring without exiting the JVM.
      return null;
    }
  }

  /**
   * The worker thread's entry point, which returns only when monitoring fails.
   */
  @Override
  protected Object doInBackground() {
    return monitorBrowser();
  }
}
