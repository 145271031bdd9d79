package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of messages.properties, looked up by key.
 */
public class LocalizedMessage
{
    private static final ResourceBundle m_messages = ResourceBundle.getBundle( "messages" );

    // The key itself when it has no text
    public static String getSimpleMessage(String key) {
        return m_messages.containsKey( key ) ? m_messages.getString( key ) : key;
    }

    // A null format formats its argument the default way; bJs escapes the text for a JavaScript string
    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean bJs) {
        MessageFormat mf = new MessageFormat( getSimpleMessage( key ) );
        mf.setFormatsByArgumentIndex( formats );
        String s = mf.format( args );
        return bJs ? jsEscape( s ) : s;
    }

    static String jsEscape(String s) {
        return s.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\"", "\\\"" ).replace( "\n", "\\n" );
    }
}
