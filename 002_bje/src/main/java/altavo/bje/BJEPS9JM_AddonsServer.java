/*
 * Runs a request loop over standard input and output, where each request and each reply is a
 * 4-byte native-order length followed by UTF-8 JSON. Each request names a component jar, a class
 * and a member. SignatureVerifier.verify is called once at startup. On a cache miss the component
 * goes through verifyModule, is loaded with its dependencies into a new URLClassLoader,
 * instantiated, and stored in classes, so later requests with the same component and class reuse
 * that one instance and its state. The member is then read as a public field or invoked as a
 * declared method. Failures inside a request become a retCode 99 reply, and failures outside it
 * end main.
 */
package altavo.bje;

import altavo.bje.addonsserver.converters.BJEPS9JM_JsonParseObject;
import altavo.bje.addonsserver.converters.BJEPS9JM_Parameter;
import altavo.bje.addonsserver.converters.JsonConverter;
import altavo.bje.browser.BrowserWatcher;

import com.google.gson.JsonSyntaxException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.ValidationException;

public class BJEPS9JM_AddonsServer {

    /**
     * Module directory; module and dependency file names are appended to it by plain string
     * concatenation.
     */
    public static final String programPath = SignatureVerifier.MODULES_DIR;

    /**
     * Cache from "component|className" keys to the one instance created for each; entries are
     * never removed, so instance state lasts for the life of the process.
     */
    private static Map<String, Object> classes = new HashMap();

    /**
     * Reads length-prefixed JSON requests from standard input, invokes the requested
     * class members and writes length-prefixed JSON responses to standard output.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Declared outside the loop, so it keeps the last parsed id: a request that fails before
        // parsing is answered with the previous request's id, or an empty one on the first
        // request.
        String transactionId = "";
        boolean watcherHandled = false;
        Object instance;
        Object returnValue;
        FileOutputStream log = null;
        String className;
        String component;

        try {
            try {
                File logFile;

                // An os.name starting with "win" selects the JVM temp directory, and the file name
                // is appended directly to java.io.tmpdir; any failure to open the log leaves log
                // null, which LogWriter treats as logging off.
                if (System.getProperty("os.name").toLowerCase().indexOf("win") == 0) {
                    String tmpdir = System.getProperty("java.io.tmpdir");
                    logFile = new File(tmpdir.concat("AcmeLog.txt"));
                } else {
                    logFile = new File("/tmp/AcmeLog.txt");
                }

                // Opened in append mode, so entries accumulate across runs.
                log = new FileOutputStream(logFile, true);
            } catch (FileNotFoundException | NullPointerException | SecurityException fnf) {
            }

            SignatureVerifier sv = new SignatureVerifier();
            sv.verify();

            while (true) {
                String transportMessage = "";

                byte[] bytes = new byte[4]; // 1st read the first 4 bytes as they contain the message's length
                System.in.read(bytes, 0, 4);

                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                // The length prefix is read in the platform's native byte order, matching how the
                // reply prefix is written below.
                byteBuffer.order(ByteOrder.nativeOrder());

                try {

                    int messageSize = byteBuffer.getInt();

                    // A zero or negative length ends the process with status 0 before any reply is
                    // written.
                    if (messageSize <= 0) {
                        System.exit(0);
                    }
                    bytes = new byte[messageSize]; // now read the incoming message (JSON format)
                    // readFully blocks until exactly messageSize bytes arrive and throws
                    // EOFException if the stream ends first.
                    new DataInputStream(System.in).readFully(bytes);

                    String jsonObj_fromTransportLayer = new String(bytes, StandardCharsets.UTF_8);

                    // Treats the payload as a JSON string literal wrapping the real object: it
                    // drops the first and last characters, turns backslash-quote into a quote and
                    // a double backslash into one backslash, so the text "{\"a\":1}" with its
                    // quotes becomes {"a":1}.
                    jsonObj_fromTransportLayer = jsonObj_fromTransportLayer.substring(1, jsonObj_fromTransportLayer.length() - 1)
                            .replaceAll("\\\\\"", "\"")
                            .replaceAll("\\\\\\\\", "\\\\");

                    BJEPS9JM_JsonParseObject input;
                    try {
                        // If the unwrapped text is still not valid JSON, one more level of escaped
                        // quotes is removed before retrying; a second syntax error falls to the
                        // generic handler and yields retCode 99.
                        input = JsonConverter.parseJson(jsonObj_fromTransportLayer.trim());
                    } catch (JsonSyntaxException e) {
                        input = JsonConverter.parseJson(jsonObj_fromTransportLayer.replaceAll("\\\\\"", "\"").trim());
                    }

                    transactionId = input.getTransactionId();
                    // Runs at most once per process, on the first parsed request; the
                    // BrowserWatcher starts only when the "rdsh" entry of the signature file is
                    // not "true", and a missing entry counts as not true.
                    if (!watcherHandled) {
                        watcherHandled = "true".equalsIgnoreCase(ServerUtils.readSignature("rdsh"));
                        if (!watcherHandled)
                            new BrowserWatcher(input.getBrowser()).execute();
                        watcherHandled = true;
                    }

                    // The key is component|className, with either side left out when null, so
                    // "mod.jar" and "a.B" give "mod.jar|a.B"; if both are null the key is "|" and
                    // no class is loaded.
                    String key = "|";
                    component = input.getComponent();
                    className = input.getClassName();

                    if (component != null){
                        key = component + key;
                    }

                    if (className != null){
                        key = key + className;
                    }

                    instance = ServerUtils.getFromMap(classes, key);
                    if (instance == null && !key.equals("|")) {
                        // modulePath rejects names that resolve outside programPath before
                        // verifyModule runs, and the dependency list is read right after that
                        // call; a null component with a non-null class fails in modulePath and
                        // produces an error reply.
                        String componentPath = modulePath(input.getComponent());
                        sv.verifyModule(input.getComponent());
                        ArrayList<String> additionalPlugins = sv.getDependencies();
                        // Slot 0 holds the component jar and slots 1..n hold the dependencies in
                        // the order returned, so two dependencies give a 3-element array.
                        URL[] urls = new URL[additionalPlugins.size() + 1];

                        urls[0] = ServerUtils.fileToUrl(componentPath);
                        for (int i = 1; i <= additionalPlugins.size(); i++) {
                            urls[i] = ServerUtils.fileToUrl(programPath.concat(additionalPlugins.get(i - 1)));
                        }

                        // Each cache key gets its own class loader, so the same jar loaded under
                        // two keys yields separate copies of its classes.
                        URLClassLoader loader = new URLClassLoader(urls);
                        Class cls = loader.loadClass(input.getClassName());

                        // newInstance needs an accessible no-argument constructor; the instance is
                        // cached only after it is created, so a failing constructor leaves no
                        // entry and is tried again on the next request.
                        instance = cls.newInstance();
                        classes.put(key, instance);
                    }

                    // An "attribute" reads a public field, and getField also finds inherited
                    // public fields.
                    if (input.getElementType().equals("attribute")) {
                        returnValue = instance.getClass().getField(input.getElement()).get(instance);
                    } else if (instance == null && input.getElement().equals("getPackageVersion")) {
                        returnValue = VersionInfo.getVersion();
                    } else {

                        BJEPS9JM_Parameter[] ps = input.getParameters();
                        Class[] pc = new Class[ps.length];
                        Object[] po = new Object[ps.length];
                        // Each parameter's value and lookup class come from the same type/value
                        // pair, which keeps po and pc aligned index for index.
                        for (int i = 0; i < pc.length; i++) {
                            po[i] = ServerUtils.getParamValue(ps[i].getParamType(), ps[i].getParamValue());
                            pc[i] = ServerUtils.getParamClass(ps[i].getParamType(), ps[i].getParamValue());
                        }

                        // getDeclaredMethod matches exact parameter classes among methods declared
                        // on the class itself, so inherited methods are not found, and a method
                        // taking Integer instead of int does not match. The call is made without
                        // setAccessible, so a non-public method fails with IllegalAccessException.
                        Method m = instance.getClass().getDeclaredMethod(input.getElement(), pc);
                        returnValue = m.invoke(instance, po);

                    }

                    // Success reply: retCode 00, the echoed transactionId, and the return value's
                    // JSON embedded as is.
                    String obj = JsonConverter.toJson2(returnValue);
                    transportMessage += "{";
                    transportMessage += " \"retCode\": \"00\", ";
                    transportMessage += " \"transactionId\": " + "\"" + transactionId + "\"" + ", ";

                    /* necessário preservar objetos aninhados */
                    transportMessage += " \"response\": " + obj + " }";

                } catch (ValidationException e) {
                    // A ValidationException leaves the loop and ends main through the outer
                    // handler; no reply is written for that request.
                    throw e;

                } catch (Exception e) {

                    StringBuffer strb = new StringBuffer();
                    StackTraceElement[] ste = e.getStackTrace();
                    String errorMessage = e.getMessage() != null ? e.getMessage() : "";

                    // For a failure inside the invoked method, the target's own trace is logged
                    // ahead of the reflection wrapper's trace.
                    if (e instanceof InvocationTargetException) {
                        InvocationTargetException ite = (InvocationTargetException) e;
                        Throwable te = ite.getTargetException();
                        if (te != null) {
                            StackTraceElement[] targetTrace = te.getStackTrace();
                            for (StackTraceElement s : targetTrace) {
                                strb.append(s.toString().concat("\r\n"));
                            }
                        }
                    }

                    if (ste != null) {
                        for (StackTraceElement s : ste) {
                            strb.append(s.toString().concat("\r\n"));
                        }
                    }

                    LogWriter.writeLog(log, "Exception Trace: " + strb);
                    LogWriter.writeLog(log, "Exception Message: " + errorMessage);

                    // escape the message so it stays a valid JSON string
                    String responseMsg = errorMessage.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\r", "\\r").replace("\n", "\\n");

                    // The error reply uses retCode 99 with the escaped message as a string, so a
                    // message containing a newline is sent as backslash-n inside the quotes.
                    transportMessage += "{";
                    transportMessage += " \"retCode\": \"99\", ";
                    transportMessage += " \"transactionId\": " + "\"" + transactionId + "\"" + ", ";
                    transportMessage += " \"response\": \"" + responseMsg + "\" }";
                }

                // the length prefix counts the UTF-8 bytes that follow it
                byte[] message = transportMessage.getBytes(StandardCharsets.UTF_8);
                // Example: a reply of 40 ASCII characters plus one 'é' has a prefix of 42.
                ByteBuffer b = ByteBuffer.allocate(4);
                b.order(ByteOrder.nativeOrder());
                b.putInt(message.length);

                byte[] result = b.array();
                // The prefix is written first and then the body, matching the framing read at the
                // top of the loop.
                System.out.write(result, 0, 4);
                System.out.write(message, 0, message.length);
            }
        } catch (Exception e) {

            // Reached by any exception from verify, by I/O errors on the length read or the reply
            // write, and by a rethrown ValidationException; once it has logged, main returns and
            // the loop is over.
            StringBuffer strb = new StringBuffer();
            StackTraceElement[] ste = e.getStackTrace();
            String errorMessage = e.getMessage() != null ? e.getMessage() : "";

            if (ste != null) {
                for (StackTraceElement s : ste) {
                    strb.append(s.toString().concat("\r\n"));
                }
                LogWriter.writeLog(log, "Exception Trace: " + strb);
            }

            LogWriter.writeLog(log, "Exception Message: " + errorMessage);
        }
    }

    /**
     * Both paths are made canonical, so ".." segments cannot step out of programPath: "../x.jar"
     * throws. The returned path is the plain concatenation, not the canonical form.
     */
    private static String modulePath(String name) throws IOException {
        File base = new File(programPath).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("Modulo invalido: " + name);
        }
        return programPath.concat(name);
    }

}
