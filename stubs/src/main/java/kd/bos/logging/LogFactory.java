/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers that write through java.util.logging (by default INFO and above to stderr;
 * the level of a logger named after the class, or of the root logger, mutes them).
 */
public class LogFactory {

    private static final Map<String, Log> LOGS = new ConcurrentHashMap<>();

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return LOGS.computeIfAbsent(name, JulLog::new);
    }

    /**
     * Fills the message's places with the arguments: "{}" places in order, else String.format
     * places; arguments left over (or all of them when the format does not fit) are appended.
     */
    static String format(String message, Object... args) {
        String msg = String.valueOf(message);
        if (args == null || args.length == 0) {
            return msg;
        }
        if (msg.contains("{}")) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int used = 0;
            int at;
            while (used < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            return appendRest(sb, args, used);
        }
        if (msg.contains("%")) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return appendRest(new StringBuilder(msg), args, 0);
            }
        }
        return appendRest(new StringBuilder(msg), args, 0);
    }

    private static String appendRest(StringBuilder sb, Object[] args, int from) {
        List<String> rest = new ArrayList<>();
        for (int i = from; i < args.length; i++) {
            rest.add(String.valueOf(args[i]));
        }
        if (!rest.isEmpty()) {
            sb.append(' ').append(String.join(", ", rest));
        }
        return sb.toString();
    }

    /** A Log over a java.util.logging Logger of the same name. */
    private static final class JulLog implements Log {

        private final Logger logger;
        private final String name;

        JulLog(String name) {
            this.logger = Logger.getLogger(name);
            this.name = name;
        }

        /** Logs under the logger's name as the source (not this class). */
        private void log(Level level, String message, Throwable error) {
            logger.logp(level, name, null, message, error);
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }

        @Override
        public void info(String message) {
            log(Level.INFO, message, null);
        }

        @Override
        public void info(String message, Object... args) {
            if (logger.isLoggable(Level.INFO)) {
                log(Level.INFO, format(message, args), null);
            }
        }

        @Override
        public void warn(String message) {
            log(Level.WARNING, message, null);
        }

        @Override
        public void warn(String message, Object... args) {
            if (logger.isLoggable(Level.WARNING)) {
                log(Level.WARNING, format(message, args), null);
            }
        }

        @Override
        public void error(String message) {
            log(Level.SEVERE, message, null);
        }

        @Override
        public void error(Throwable error) {
            log(Level.SEVERE, String.valueOf(error), error);
        }

        @Override
        public void error(String message, Throwable error) {
            log(Level.SEVERE, message, error);
        }

        @Override
        public void error(String message, Object... args) {
            if (logger.isLoggable(Level.SEVERE)) {
                log(Level.SEVERE, format(message, args), null);
            }
        }
    }
}
