package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class IMEnv extends IMEnvBase
{
    public static final String ARCHIVE_CONF = "archive.conf";

    private static Connection m_db = null;

    // Value of key from the file conf of the config folder
    public static String getConfigProperty(String conf, String key) {
        return load( conf ).getProperty( key );
    }

    // One connection, opened from DBURL and shared by all callers
    public static synchronized Connection getDB() throws SQLException {
        if( m_db == null ) {
            m_db = DriverManager.getConnection( getEnv( "DBURL" ) );
        }
        return m_db;
    }
}
