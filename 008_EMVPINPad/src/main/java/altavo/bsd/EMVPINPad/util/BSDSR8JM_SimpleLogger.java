/*
 * Wraps the java.util.logging logger named after this package so that it writes to one daily file.
 * Each line holds the time, the bracketed level and the message. The constructor splits the
 * requested path at its last separator, picks a writable folder and sets the logger level from an
 * integer code through intToLogLevel. It attaches a FileHandler only when that shared logger has
 * no handler yet. The logging methods run under AccessController.doPrivileged and do nothing while
 * loggerJava is null. The static fields are shared by all instances, and each constructor call
 * rewrites them.
 */
package altavo.bsd.EMVPINPad.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

public class BSDSR8JM_SimpleLogger {

    /**
     * Null means logging is disabled. Every public method checks it first, and it is reset to null
     * whenever setup throws.
     */
    private Logger loggerJava;

    /**
     * Raised by intToLogLevel for a code outside 0..5. The constructor logs one error about it and
     * then clears it.
     */
    public static boolean wrongLevel = false;
    /**
     * The level code given to the most recent constructor call, before it is mapped to a Level.
     */
    public static int logLevelInteger = 4;
    public static Level logLevel;
    /**
     * Folder, or folder plus file-name prefix, that formatDate() and ".log" are appended to when
     * building the file name.
     */
    public static String logPath;
    /**
     * Pattern for the date part of the file name, so each calendar day gets its own file.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Codes accepted by intToLogLevel. TRACE and ALL both map to Level.ALL, and LOGLEVEL_DEFAULT
     * has the same value as ERROR.
     */
    public static final int LOGLEVEL_NONE = 0; // nenhum
    public static final int LOGLEVEL_ERROR = 1;   // error()
    public static final int LOGLEVEL_WARNING = 2; // idem 1
    public static final int LOGLEVEL_INFO = 3;    // idem 1 + info()
    public static final int LOGLEVEL_TRACE = 4;   // idem 1 + info() + trace()
    public static final int LOGLEVEL_ALL = 5;   // idem 1 + info() + trace()
    public static final int LOGLEVEL_DEFAULT = 1;

    /**
     * Besides returning the Level, this writes the static logLevel. For an unknown code such as 7
     * or -1 it also sets wrongLevel.
     */
    public static Level intToLogLevel(int _logLevel) {
        switch (_logLevel) {
            case LOGLEVEL_NONE:
                logLevel = Level.OFF;
                break;
            case LOGLEVEL_ERROR:
                logLevel = Level.SEVERE;
                break;
            case LOGLEVEL_WARNING:
                logLevel = Level.WARNING;
                break;
            case LOGLEVEL_INFO:
                logLevel = Level.INFO;
                break;
            case LOGLEVEL_TRACE:
                logLevel = Level.ALL;
                break;
            case LOGLEVEL_ALL:
                logLevel = Level.ALL;
                break;
            default:
                // An unknown code logs everything, so the error reported about it is never
                // filtered out.
                logLevel = Level.ALL;
                wrongLevel = true;
        }
        return logLevel;
    }

    /**
     * Called only when the handler is created, so the file keeps the date of that moment for as
     * long as the handler lives.
     */
    private String formatDate() {
        return sdf.format(Calendar.getInstance().getTime());
    }

    public BSDSR8JM_SimpleLogger(String _logPath, final int _logLevelInteger) {
        synchronized (this) {
            String complemento = "";
            // Splits at the last separator and keeps it in complemento. For "logs/app",
            // definitivePath becomes "logs" and complemento becomes "/app". The writable check
            // then tests "logs", and the file becomes "logs/app" + yyyyMMdd + ".log".
            if (_logPath != null) {
                if (_logPath.contains("\\")) {
                    complemento = _logPath.substring(_logPath.lastIndexOf("\\"), _logPath.length());
                    _logPath = _logPath.substring(0, _logPath.lastIndexOf("\\"));
                } else if (_logPath.contains("\\\\")) {
                    complemento = _logPath.substring(_logPath.lastIndexOf("\\\\"), _logPath.length());
                    _logPath = _logPath.substring(0, _logPath.lastIndexOf("\\\\"));
                } else if (_logPath.contains("/")) {
                    complemento = _logPath.substring(_logPath.lastIndexOf("/"), _logPath.length());
                    _logPath = _logPath.substring(0, _logPath.lastIndexOf("/"));
                }
            }

            // Final copies are needed so the anonymous PrivilegedAction can capture them.
            final String definitivePath = _logPath;
            final String complementoDefinitivo = complemento;
            try {
                // The returned handler is not used. The logger keeps its own reference once
                // addHandler has run.
                AccessController.doPrivileged(new PrivilegedAction<FileHandler>() {
                    public FileHandler run() {
                        FileHandler fh = null;
                        try {
                            if (definitivePath != null) {
                                // Falls back to TEMP, then c:/temp. With no writable directory, no
                                // handler is attached and loggerJava stays null. The TEMP and
                                // c:/temp fallbacks drop complemento, and the date names the file
                                // inside that folder.
                                if (FileSystemView.getFileSystemView().createFileObject(definitivePath).canWrite()) {
                                    // Rejoins the prefix, so the file name starts with the last
                                    // path segment rather than sitting inside it.
                                    logPath = definitivePath.concat(complementoDefinitivo);
                                } else if (FileSystemView.getFileSystemView().createFileObject(System.getenv().get("TEMP") + "\\").canWrite()) {
                                    logPath = System.getenv().get("TEMP") + "\\";
                                } else if (FileSystemView.getFileSystemView().createFileObject("c:/temp").canWrite()) {
                                    logPath = ("c:/temp/");
                                } else {
                                    return fh;
                                }

                            } else if (definitivePath == null) {
                                if (FileSystemView.getFileSystemView().createFileObject(System.getenv().get("TEMP") + "\\").canWrite()) {
                                    logPath = System.getenv().get("TEMP") + "\\";
                                } else if (FileSystemView.getFileSystemView().createFileObject("c:\\temp").canWrite()) {
                                    logPath = ("c:\\temp\\");
                                } else {
                                    return fh;
                                }
                            }

                            final String pathLogger = logPath;
                            // The same Logger object is returned for the package name, so a level
                            // set here also changes what earlier instances write.
                            loggerJava = Logger.getLogger(BSDSR8JM_SimpleLogger.class.getPackage().getName());

                            logLevelInteger = _logLevelInteger;
                            // Runs on every construction, even when no new handler is added below.
                            loggerJava.setLevel(intToLogLevel(logLevelInteger));
                            Handler[] handlers = loggerJava.getHandlers();
                            // A second instance reuses the first handler, so a different path, or
                            // a later date, given to it is ignored.
                            if (handlers.length == 0) {
                                // The second argument opens the file in append mode, so reopening
                                // on the same day adds to the existing file.
                                fh = new FileHandler(pathLogger + formatDate() + ".log", true);
                                Formatter fmtr = new Formatter() {
                                    // The formatter's own time pattern. It stamps the moment of
                                    // formatting, not the record's timestamp.
                                    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                                    @Override
                                    public String format(LogRecord record) {

                                        StringBuilder sb = new StringBuilder(sdf.format(new Date(System.currentTimeMillis())));
                                        sb.append(' ');
                                        sb.append('[');
                                        // The record's own level, e.g. [SEVERE] for error.
                                        sb.append(record.getLevel().getName());
                                        sb.append(']');
                                        sb.append(' ');
                                        // The raw message is written with no parameter
                                        // substitution. Every caller in this class passes an
                                        // already built string.
                                        sb.append(record.getMessage());
                                        sb.append('\n');

                                        return sb.toString();
                                    }
                                };
                                fh.setFormatter(fmtr);
                                loggerJava.addHandler(fh);
                            }
                        } catch (Throwable t) {
                            loggerJava = null;
                            t.printStackTrace();
                        }
                        return fh;
                    }
                });
                // Reported only after setup so that it can reach the new file. error() drops it if
                // loggerJava is null.
                if (wrongLevel) {
                    error("Level pedido via JS nao esta entre os valores existentes no sistema.");
                    wrongLevel = false;
                }
            } catch (Throwable t) {
                loggerJava = null;
                t.printStackTrace();
            }
        } // syncronized (this)
    }

    /**
     * Changes the shared package logger, so every instance is affected. It does nothing while
     * logging is disabled.
     */
    public void setLevel(Level logLevel) {
        if (loggerJava != null) {
            loggerJava.setLevel(logLevel);
        }
    }

    /**
     * Returns Level.OFF when logging is disabled.
     */
    public Level getLevel() {
        Level retVal = Level.OFF;
        if (loggerJava != null) {
            retVal = loggerJava.getLevel();
        }
        return retVal;
    }

    /**
     * Logs at SEVERE: the exception class, its message and each stack frame from ImprimePilha. A
     * failure while logging is passed back into error(Throwable).
     */
    public void error(final Throwable t) {
        final Throwable tFinal = t;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.severe("Em " + tFinal.getClass() + " com o problema: " + tFinal.getMessage() + " Pilha: " + ImprimePilha(tFinal.getStackTrace()));
                    } catch (Throwable t) {
                        error(t);
                    }
                    return tFinal.getMessage();
                }
            });
        }
    }

    public void error(String msg) {
        final String msgFinal = msg;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.severe(msgFinal);
                    } catch (Throwable t) {
                        error(t);
                    }
                    return msgFinal;
                }
            });
        }
    }

    /**
     * Same text as error(Throwable), but at INFO, so it is written for codes 3 to 5 or for an
     * unknown code.
     */
    public void info(Throwable e) {
        final Throwable tFinal = e;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.info("Em " + tFinal.getClass() + " com o problema: " + tFinal.getMessage() + " Pilha: " + ImprimePilha(tFinal.getStackTrace()));
                    } catch (Throwable t) {
                        error(t);
                    }
                    return tFinal.getMessage();
                }
            });
        }
    }

    public void info(String msg) {
        final String msgFinal = msg;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.info(msgFinal);
                    } catch (Throwable t) {
                        error(t);
                    }
                    return msgFinal;
                }
            });
        }
    }

    /**
     * Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller. A call from
     * abrir() logs "Entrada de abrir " followed by msg. The name is looked up even when logging is
     * disabled.
     */
    public void infoEntrada(String msg) {
        final String msgFinal = "Entrada de " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + msg;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.info(msgFinal);
                    } catch (Throwable t) {
                        error(t);
                    }
                    return msgFinal;
                }
            });
        }
    }

    /**
     * Uses the same stack index 2 as infoEntrada to name the calling method, with the prefix
     * "Saida de".
     */
    public void infoSaida(String msg) {
        final String msgFinal = "Saida de " + Thread.currentThread().getStackTrace()[2].getMethodName() + " " + msg;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.info(msgFinal);
                    } catch (Throwable t) {
                        error(t);
                    }
                    return msgFinal;
                }
            });
        }
    }

    /**
     * Logs at FINEST, which passes only at Level.ALL, that is, for codes 4, 5 or an unknown code.
     */
    public void trace(Throwable t) {
        final Throwable tFinal = t;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.finest("Em " + tFinal.getClass() + " com o problema: " + tFinal.getMessage() + " Pilha: " + ImprimePilha(tFinal.getStackTrace()));
                    } catch (Throwable t) {
                        error(t);
                    }
                    return tFinal.getMessage();
                }
            });
        }
    }

    public void trace(String msg) {
        final String msgFinal = msg;
        if (loggerJava != null) { // apenas se habilitados.
            AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    try {
                        loggerJava.finest(msgFinal);
                    } catch (Throwable t) {
                        error(t);
                    }
                    return msgFinal;
                }
            });
        }
    }
   
    /**
     * Builds one line per stack frame, each with a fixed label before
     * StackTraceElement.toString(). The block opens and closes with a quote, newline, quote
     * marker.
     */
    private String ImprimePilha(StackTraceElement[] pilha) {
        StringBuilder pilhaDescrita = new StringBuilder("");
        pilhaDescrita.append("'\n'");
        for (int lcv = 0; lcv < pilha.length; lcv++) {
            pilhaDescrita.append( "Descri\ufffd\ufffdo: " + (pilha[lcv]).toString() + '\n');
        }
        pilhaDescrita.append("'\n'");
        return pilhaDescrita.toString();
    }
}
