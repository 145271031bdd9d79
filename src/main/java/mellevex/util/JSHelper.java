package mellevex.util;

public class JSHelper
{
    // A button-like SPAN with the localized label and title; no INPUT, as it sits inside a link
    public static String getJsLocalizedButton(String labelKey, String titleKey, boolean bJs) {
        String s = "<SPAN class=Button style=\"border: 2px outset; padding: 0 6px;\" title=\"" +
            Helper.htmlEscape( LocalizedMessage.getSimpleMessage( titleKey ) ) + "\">" +
            LocalizedMessage.getSimpleMessage( labelKey ) + "</SPAN>";
        return bJs ? LocalizedMessage.jsEscape( s ) : s;
    }
}
