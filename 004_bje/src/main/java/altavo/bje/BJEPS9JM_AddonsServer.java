/*
 * Runs a message loop over standard input and output that lets a browser extension call into Java
 * modules that are checked by a signature verifier before loading. Each message carries a length
 * prefix and an escaped JSON request naming a component, a class and an element. The loop loads
 * the component's jar and its dependencies into one class loader, creates the class once and keeps
 * the instance in a shared map for later messages. It then reads a public field, returns the
 * package version, or invokes a method with converted parameters. The result or the error message
 * goes back as a length-prefixed JSON reply, and errors are also logged when a log file could be
 * opened.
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

public class BJEPS9JM_AddonsServer 
{
  /**
   * Base directory of the modules; module names are appended to it directly, with no separator
   * added.
   */
  public static final String programPath = SignatureVerifier.defaultModulesDir;
  /**
   * Instances created so far, keyed by component|className; they live for the whole process, so
   * each module class is created once and its state carries across messages.
   */
  private static Map<String, Object> classes = new HashMap<String, Object>();
  
  public static void main(final String[] args) 
  {
    String responseToOutput = null;
    BJEPS9JM_JsonParseObject pResult = null;
    FileOutputStream logStream = null;
    Object instance = null;
    BrowserWatcher watcher = null;
    
    try
    {
      try 
      {
        File fLogPath = null;
        
        // An os.name starting with win selects the system temp directory, with the file name
        // appended to it directly.
        if(System.getProperty("os.name").toLowerCase().indexOf("win") == 0) 
        {
          final String sTempPath = System.getProperty("java.io.tmpdir");          
          fLogPath = new File(sTempPath.concat("BjeLog.txt"));
        }
        else
        {
          fLogPath = new File("/tmp/BjeLog.txt");
        }
        
        // Opened in append mode; if opening fails, logStream stays null and every later log call
        // is skipped without error.
        logStream = new FileOutputStream(fLogPath,true);
      } 
      catch (FileNotFoundException | NullPointerException |  SecurityException ex) {   }
      
      SignatureVerifier myVerifier = new SignatureVerifier();      
      // Installation is verified once, before any message is read.
      myVerifier.verifyInstallation();
      
      while (true) 
      {        
        responseToOutput = "";
        // Each message is prefixed with its length as a 4-byte int in native byte order
        final byte[] byteLen = new byte[4];        
        System.in.read(byteLen, 0, 4);
        final ByteBuffer bytebuff = ByteBuffer.wrap(byteLen);
        bytebuff.order(ByteOrder.nativeOrder());
        
        try 
        {
          final int inputLength = bytebuff.getInt();
          
          // A zero or negative length ends the process with status 0.
          if (inputLength <= 0) 
          {
            System.exit(0);
          }
          
          final byte[] data = new byte[inputLength];
          // readFully blocks until all inputLength bytes arrive, so each pass handles exactly one
          // message.
          new DataInputStream(System.in).readFully(data);
          final String inputString = new String(data, StandardCharsets.UTF_8);
          
          // The payload is a quoted JSON string: the outer quotes are dropped, then each
          // backslash-quote becomes a quote and each pair of backslashes becomes one, which yields
          // the request JSON.
          final String s = inputString.substring(1, inputString.length() - 1);
          final String sNew = s.replaceAll("\\\\\"", "\"").replaceAll("\\\\\\\\", "\\\\");
          
          try 
          {
            pResult = JsonConverter.parseJson(sNew.trim());
          }
          catch(JsonSyntaxException e) 
          {
            // If parsing fails, quotes left escaped by a second level of escaping are unescaped
            // once more; a second failure falls to the catch below and becomes an error reply.
            pResult = JsonConverter.parseJson(sNew.replaceAll("\\\\\"", "\"").trim());
          }
          
          // The watcher is created only from the first message, using that message's browser
          // value.
          if(watcher == null) 
          {
            watcher = new BrowserWatcher(pResult.getBrowser());    
            watcher.execute();
          }          
          
          // For component mod.jar and class a.B the key is mod.jar|a.B; with neither given it
          // stays | and no class is loaded.
          String key = "|";
          final String component = pResult.getComponent();          
          final String className = pResult.getClassName();          
          
          if(component != null) 
          {
            key = component + key;
          }
          
          if(className != null) 
          {
            key = key + className;
          }
          
          instance = ReflectionHelper.findByKey(classes, key);
          
          if (instance == null && !key.equals("|")) 
          {
            // modulePath rejects names that leave the modules directory before anything is loaded;
            // the verifier checks the module next, and its dependency list is read only after
            // that.
            final String componentPath = modulePath(pResult.getComponent());
            myVerifier.verifyModule(pResult.getComponent());            
            
            ArrayList<String> lDependencies = myVerifier.getDependencies();
            // Slot 0 holds the component and slots 1 to n its dependencies in list order, so two
            // dependencies give three URLs searched by one class loader.
            URL[] urls = new URL[lDependencies.size() + 1];
            urls[0] = ReflectionHelper.toUrl(componentPath);
            
            for(int i = 1; i <= lDependencies.size(); i++)
            {
              urls[i] = ReflectionHelper.toUrl(modulePath(lDependencies.get(i - 1)));
            }          
            
            final URLClassLoader loader = new URLClassLoader(urls);
            final Class<?> clazz = loader.loadClass(pResult.getClassName());
            instance = clazz.newInstance();
            // Cached under the key, so later messages with the same component and class reuse this
            // object.
            classes.put(key, instance);
          }

          // An attribute is read with getField, which finds public fields, inherited ones
          // included.
          if (pResult.getElementType().equals("attribute")) 
          {
            final Object retObj = instance.getClass().getField(pResult.getElement()).get(instance);
            responseToOutput = JsonConverter.toJson2(retObj);
          }          
          else if(instance == null && pResult.getElement().equals("getPackageVersion"))
          {
            // Reached only when no instance exists, which happens when the key stayed |.
            final Object version = VersionLoader.getVersion();              
            responseToOutput = JsonConverter.toJson2(version);
          }
          else 
          {
            // Each parameter gives an argument and a signature type: Integer with 5 gives int and
            // 5, and an unlisted type keeps the string with String as its type, so (Integer 5,
            // Text abc) looks for a method taking (int, String).
            final BJEPS9JM_Parameter[] pParameters = pResult.getParameters();
            final Class<?>[] clazzParameters = new Class<?>[pParameters.length];
            final Object[] toReturn = new Object[pParameters.length];            
            for (int i = 0; i < clazzParameters.length; ++i) 
            {              
              toReturn[i] = ReflectionHelper.convertParamValue(pParameters[i].getParamType(), pParameters[i].getParamValue());              
              clazzParameters[i] = ReflectionHelper.resolveParamType(pParameters[i].getParamType(), pParameters[i].getParamValue());
            }
            // getDeclaredMethod needs exact parameter types and searches only this class, not its
            // superclasses.
            final Method method = instance.getClass().getDeclaredMethod(pResult.getElement(), clazzParameters);  
            final Object retObj = method.invoke(instance, toReturn);    
            responseToOutput = JsonConverter.toJson2(retObj);                                    
          }          

          // A successful reply carries retCode 00 with the serialised result as response.
          responseToOutput = "{ \"retCode\": \"00\",   \"response\": " + responseToOutput + " }";          
        }        
        catch(ValidationException vExc) 
        {
          // A ValidationException leaves the loop for the outer handler, which logs it and lets
          // main return.
          throw vExc;      
        }
        catch (Exception ex) 
        {
          StringBuffer msgExcecao = new StringBuffer();
          // Create new array of exception traces
          final StackTraceElement[] trace = ex.getStackTrace();   
          final String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
          
          // When an invoked method threw, its cause's trace is logged first, followed by the
          // reflection wrapper's own trace.
          if(ex instanceof InvocationTargetException)
          {
            InvocationTargetException itExc = (InvocationTargetException)ex;            
            Throwable t = itExc.getTargetException();
            
            if(t != null) 
            {                 
              for (StackTraceElement temp : t.getStackTrace()) 
              {
                msgExcecao.append(temp.toString().concat("\r\n"));
              }
            }
          }
          
          if(trace != null) 
          {                                  
            for (StackTraceElement temp : trace) 
            {
              msgExcecao.append(temp.toString().concat("\r\n"));
            }
          }
          
          LogWriter.writeLog(logStream, "Exception Trace: " + msgExcecao);
          LogWriter.writeLog(logStream, "Exception Message: " + exceptionMessage);
          // the message is serialised like a result, so it stays a valid JSON string
          responseToOutput = "{ \"retCode\": \"99\",   \"response\": " + JsonConverter.toJson2(exceptionMessage) + " }";
        }
                    
        // The length prefix counts the UTF-8 bytes that follow it.
        final byte[] response = responseToOutput.getBytes(StandardCharsets.UTF_8);
        // The reply length goes out as 4 bytes in native order, matching how requests are read.
        final ByteBuffer output = ByteBuffer.allocate(4);
        output.order(ByteOrder.nativeOrder());
        output.putInt(response.length);
        final byte[] result = output.array();
        
        System.out.write(result, 0, 4);          
        System.out.write(response, 0, response.length);
        // Flushing hands each reply to the reader before the next request is awaited.
        System.out.flush();
      }
    }
    catch(Exception exLog) 
    {
      // Errors reaching here, such as an I/O failure while reading or writing a message, end the
      // loop; they are only logged and main returns.
      StringBuffer msgExcecao = new StringBuffer();
      final StackTraceElement[] trace = exLog.getStackTrace();
      final String exceptionMessage = exLog.getMessage() != null ? exLog.getMessage() : "";
      
      if(trace != null) 
      {                                  
        for (final StackTraceElement temp : trace) 
        {
          msgExcecao.append(temp.toString().concat("\r\n"));
        }
        
        LogWriter.writeLog(logStream, "Exception Trace: " + msgExcecao);
      }
      
      LogWriter.writeLog(logStream, "Exception Message: " + exceptionMessage);
    }
  }

  /**
   * Appends name to programPath and checks, after resolving dot segments and links, that the
   * result stays under the modules directory; a name such as ../x resolves to the parent and
   * throws IOException. The unresolved concatenated path is what gets returned.
   */
  private static String modulePath(final String name) throws IOException
  {
    final String path = BJEPS9JM_AddonsServer.programPath.concat(name);
    final File base = new File(BJEPS9JM_AddonsServer.programPath).getCanonicalFile();
    final File file = new File(path).getCanonicalFile();
    if (!file.toPath().startsWith(base.toPath()))
    {
      throw new IOException("Modulo fora do diretorio de modulos: " + name);
    }
    return path;
  }
}
