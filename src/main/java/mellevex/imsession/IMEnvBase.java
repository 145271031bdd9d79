package mellevex.imsession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings of the program: properties files in the config folder, which is the system property
 * "mellevex.conf", else "conf" under the working directory. Files are read on each call.
 */
public class IMEnvBase
{
    static Properties load(String sConf) {
        Properties prop = new Properties();
        File f = new File( System.getProperty( "mellevex.conf", "conf" ), sConf );
        if( f.exists() ) {
            try( InputStream in = new FileInputStream( f ) ) {
                prop.load( in );
            } catch( IOException e ) {
                throw new UncheckedIOException( e );
            }
        }
        return prop;
    }

    // Value from env.conf
    public static String getEnv(String name) {
        return load( "env.conf" ).getProperty( name );
    }
}
