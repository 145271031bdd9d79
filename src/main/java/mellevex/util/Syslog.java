/*
 * Writes tagged log lines to standard error; an instance adds its tag and the level, as in
 * DcAction[3]: msg.
 */
package mellevex.util;

/**
 * Log lines, written to standard error.
 */
public class Syslog
{
    private String m_tag;

    public Syslog(String tag) {
        m_tag = tag;
    }

    public void syslog(int level, String msg) {
        debugLog( m_tag + "[" + level + "]", msg );
    }

    public static void debugLog(String tag, String msg) {
        System.err.println( tag + ": " + msg );
    }
}
