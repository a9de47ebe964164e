// Stand-in for the host platform: the logger factory, writing "LEVEL name - message" lines to System.err.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new ErrLog(cls == null ? "null" : cls.getName());
    }

    public static Log getLog(String name) {
        return new ErrLog(name);
    }

    static boolean infoEnabled() {
        return "true".equals(System.getProperty("kd.log.info"));
    }

    private static final class ErrLog implements Log {
        private final String name;

        ErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable t) {
            synchronized (System.err) {
                System.err.println(level + " " + name + " - " + msg);
                if (t != null) t.printStackTrace(System.err);
            }
        }

        private static String format(String fmt, Object[] args) {
            if (fmt == null || args == null || args.length == 0) return String.valueOf(fmt);
            StringBuilder sb = new StringBuilder();
            int from = 0, i = 0;
            while (i < args.length) {
                int p = fmt.indexOf("{}", from);
                if (p < 0) break;
                sb.append(fmt, from, p).append(String.valueOf(args[i++]));
                from = p + 2;
            }
            return sb.append(fmt.substring(from)).toString();
        }

        public void info(String msg) {
            if (isInfoEnabled()) write("INFO", msg, null);
        }

        public void info(String fmt, Object... args) {
            if (!isInfoEnabled()) return;
            Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
            write("INFO", format(fmt, args), t);
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        public void warn(String msg) {
            write("WARN", msg, null);
        }

        public void warn(Throwable t) {
            write("WARN", String.valueOf(t), t);
        }

        public void warn(String msg, Throwable t) {
            write("WARN", msg, t);
        }

        /**
         * Debug lines are always dropped in this stub, and isDebugEnabled is fixed at false, so
         * debug output never appears; a host logger configured for the debug level would write
         * them.
         */
        public void debug(String msg) {
        }

        public boolean isInfoEnabled() {
            return infoEnabled();
        }

        public boolean isWarnEnabled() {
            return true;
        }

        public boolean isDebugEnabled() {
            return false;
        }
    }
}
