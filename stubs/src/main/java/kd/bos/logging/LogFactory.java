/*
 * Stand-in for the host platform's log factory: writes through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String message) {
                // Info messages go to FINE here, which java.util.logging's default INFO threshold
                // hides, unlike the platform logger, which logs them at info level.
                logger.fine(message);
            }

            public void info(String format, Object... args) {
                logger.fine(() -> {
                    String message = format;
                    for (Object arg : args) {
                        message = message.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    return message;
                });
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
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
