/*
 * Stand-in for the platform's log factory: gives a Log that hands each call on to an SLF4J logger
 * of the same class (slf4j-simple prints to stderr).
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        final Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void warn(String message) {
                logger.warn(message);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.error(message, e);
            }

            @Override
            public void debug(String format, Object... args) {
                logger.debug(format, args);
            }
        };
    }
}
