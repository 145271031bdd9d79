/*
 * Deletes the REFCOUNT rows that match one reference type, key and holder id, so other holders of
 * the same key keep their rows.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ReferenceCounter
{
    public static void removeReference(String type, String key, String refId) throws SQLException {
        try( PreparedStatement q = IMEnv.getDB().prepareStatement( "delete from REFCOUNT where REFTYPE=? and REFKEY=? and REFID=?" ) ) {
            q.setString( 1, type );
            q.setString( 2, key );
            q.setString( 3, refId );
            q.executeUpdate();
        }
    }
}
