// Stand-in for the host platform: the platform's runtime exception carrying an ErrorCode.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (args == null || args.length == 0) return msg;
        if (msg != null && msg.contains("{0}")) return MessageFormat.format(msg, args);
        return msg + ": " + args[0];
    }
}
