/*
 * Logs messages through java.util.logging under a logger named after the trigger class, and
 * records the last message in a shared static field.
 */
package app.search;

import java.util.logging.Logger;

abstract public class LogUtils {

    public enum LogLevel { INFO, WARNING, SEVERE };

    private static String lastMessage = "";

    /**.
     * Logs a message through the logger of the trigger class and remembers it as the last message.
     */
    public static synchronized void log(
            final String failString,
            final LogLevel level,
            final Class triggerClass,
            final boolean repeatable)
    {
        // Both branches store the class text followed by the message, so lastMessage changes on
        // every call; for class app.Foo and message "x" it becomes "class app.Foox".
        if(repeatable || failString == null || (triggerClass + failString).equals(lastMessage)) {
            lastMessage = triggerClass + failString;
        } else {
            lastMessage = triggerClass + failString;
        }
        // A null message is recorded but not logged; a null triggerClass with a message throws on
        // the next line.
        if(null != failString) {
            Logger logger = Logger.getLogger(triggerClass.toString());
            switch (level) {
                case SEVERE:
                    logger.severe(failString);
                    break;
                case WARNING:
                    logger.warning(failString);
                    break;
                case INFO:
                    logger.info(failString);
                    break;
                default:
                    logger.info(failString);
                    break;
            }
        }
    }
}
