/*
 * Static helpers: log shortcuts that prefix their tag, null-tolerant conversion and HTML escaping,
 * and UTF-8 URL encoding.
 */
package mellevex.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Helper
{
    public static void ERRORLOG(String where, String msg) {
        Syslog.debugLog( "ERROR " + where, msg );
    }

    public static void DEBUG(String msg) {
        Syslog.debugLog( "DEBUG", msg );
    }

    public static String toString(Object o) {
        // Null becomes the text "null".
        return String.valueOf( o );
    }

    // Logs the throwable with its stack
    public static void defaultCatch(Throwable th) {
        // Goes to standard error directly, not through Syslog.
        th.printStackTrace();
    }

    public static String URLEncode(String s) {
        return URLEncoder.encode( s, StandardCharsets.UTF_8 );
    }

    // Text put into a page or an attribute value
    public static String htmlEscape(String s) {
        // The ampersand is replaced first, so the entities added after it are not escaped twice;
        // single quotes are left as they are.
        return ( s == null ) ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
