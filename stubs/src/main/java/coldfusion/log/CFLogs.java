/*
 * Stand-in for the host server's CFLogs: the server's named logs, here written
 * through java.util.logging.
 */
package coldfusion.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CFLogs {

    public static final Log APPLICATION_LOG = new Log("application");
    public static final Log PRINT_LOG = new Log("print");

    private CFLogs() {
    }

    public static final class Log {

        private final Logger logger;

        Log(String name) {
            logger = Logger.getLogger(name);
        }

        public void error(Object message) {
            logger.log(Level.SEVERE, String.valueOf(message));
        }

        public void warn(Object message) {
            logger.log(Level.WARNING, String.valueOf(message));
        }

        public void warn(Object message, Throwable cause) {
            logger.log(Level.WARNING, String.valueOf(message), cause);
        }

        public void debug(Object message) {
            logger.log(Level.FINE, String.valueOf(message), message instanceof Throwable ? (Throwable) message : null);
        }
    }
}
