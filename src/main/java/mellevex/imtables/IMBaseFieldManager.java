package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Filter fields of the object table: their input rows, their request values and their SQL.
 */
public class IMBaseFieldManager
{
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

    // Field names sorted by their localized FIELD_<name>
    public static String[] sortFieldsByUiName(Set<String> fields) {
        String[] aFields = fields.toArray( new String[0] );
        Arrays.sort( aFields, Comparator.comparing( ( String f ) -> LocalizedMessage.getSimpleMessage( "FIELD_" + f ) ) );
        return aFields;
    }

    // One table row: the UI name and a text input cFilter_<name> holding the value
    public String inputFilter(IMSession session, String field, String value, Properties opts) throws IMException {
        return "<TR><TD align=right>" + LocalizedMessage.getSimpleMessage( "FIELD_" + field ) + ":</TD>" +
            "<TD><INPUT type=\"text\" name=\"cFilter_" + field + "\" value=\"" + Helper.htmlEscape( value ) + "\"></TD></TR>";
    }

    public String processFilter(String field, Map<String, String[]> params) {
        String[] aValue = params.get( "cFilter_" + field );
        if( aValue == null || aValue.length == 0 || aValue[0] == null ) {
            return "";
        }
        return aValue[0].trim();
    }

    // Quotes in the value are doubled so it stays inside the SQL literal
    public String getFilterAndClause(String value, String field) {
        return " and " + field + "='" + value.replace( "'", "''" ) + "'";
    }
}
