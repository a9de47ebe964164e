// Stand-in for the host platform: the logger interface.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String fmt, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void warn(String msg);

    void warn(Throwable t);

    void warn(String msg, Throwable t);

    void debug(String msg);

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isDebugEnabled();
}
