/*
 * Stand-in for the platform's logging interface: only the members the service calls.
 * LogFactory hands every call on to SLF4J.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void debug(String format, Object... args);
}
