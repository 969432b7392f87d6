/*
 * Stand-in for the host platform's log factory: writes through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                logger.fine(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }
}
