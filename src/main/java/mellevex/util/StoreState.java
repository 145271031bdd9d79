package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Attributes of a study, kept in the properties file .storestate of its folder.
 */
public class StoreState
{
    private File m_file;
    private Properties m_attributes = new Properties();

    public StoreState(String siuid) {
        m_file = new File( RepositoryHandler.getLocation( RepositoryHandler.DATA, siuid ), ".storestate" );
    }

    // No file, no attributes
    public void load() throws IOException {
        if( m_file.exists() ) {
            try( InputStream in = new FileInputStream( m_file ) ) {
                m_attributes.load( in );
            }
        }
    }

    public String getAttribute(String name) {
        return m_attributes.getProperty( name );
    }
}
