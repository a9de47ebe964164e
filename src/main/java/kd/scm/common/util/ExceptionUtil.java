/*
 * Turns operation results and exceptions into plain text for messages and logs. Both methods are
 * static and build a new string on each call.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * 异常信息工具类
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * 操作结果的错误信息，一条一行。A null or empty list gives "".
     */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        StringBuilder sb = new StringBuilder();
        if (infos == null) {
            return sb.toString();
        }
        for (IOperateInfo info : infos) {
            // Null entries are skipped without leaving an empty line.
            if (info == null) {
                continue;
            }
            // The newline only goes between messages, so the text never ends with one.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // A null message is appended as the text "null".
            sb.append(info.getMessage());
        }
        return sb.toString();
    }

    /**
     * 异常堆栈文本；null gives "".
     */
    public static String getStackTrace(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // Try-with-resources closes the PrintWriter, which flushes the trace into the StringWriter
        // before it is read below.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            e.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
