// Stand-in for the platform's kd.bos.logging.Log: writes to java.util.logging, filling "{}" marks with the arguments.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    private void log(Level level, Object msg, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = msg instanceof Throwable ? (Throwable) msg : null;
        String text = thrown != null ? String.valueOf(thrown.getMessage()) : String.valueOf(msg);
        for (Object arg : args) {
            if (arg instanceof Throwable && thrown == null) {
                thrown = (Throwable) arg;
            } else {
                int at = text.indexOf("{}");
                text = at < 0 ? text : text.substring(0, at) + arg + text.substring(at + 2);
            }
        }
        logger.log(level, text, thrown);
    }

    public void debug(Object msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(Object msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(Object msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(Object msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }
}
