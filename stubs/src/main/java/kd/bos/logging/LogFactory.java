/* Stand-in for the host platform's LogFactory: loggers write to System.err, only when the system property "itc.log" is set. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                // Silent unless system property itc.log is set, which the platform's logger does
                // not check.
                if (System.getProperty("itc.log") != null) {
                    String text = String.valueOf(format);
                    for (Object arg : args) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    System.err.println("[" + name + "] " + text);
                }
            }

            @Override
            public void error(Throwable e) {
                if (System.getProperty("itc.log") != null) {
                    System.err.println("[" + name + "] " + e);
                }
            }
        };
    }
}
