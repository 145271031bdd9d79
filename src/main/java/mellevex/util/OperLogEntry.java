/*
 * Collects the fields of one operation and appends them, under a timestamp line, to the OPERLOG
 * file. Fields can be set in any order but are written in FIELD order, because the map is an
 * EnumMap; setting a field twice keeps the last value.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * One entry of the operation log file OPERLOG.
 */
public class OperLogEntry
{
    public enum FIELD { USER, FID, ACTIONS_SPECIFICINFO }

    private Map<FIELD, String> m_fields = new EnumMap<FIELD, String>( FIELD.class );

    public void setField(FIELD field, String value) {
        m_fields.put( field, value );
    }

    // Appends the entry, dated, to OPERLOG
    public void write() throws IOException {
        StringBuilder sb = new StringBuilder( new Date().toString() ).append( "\n" );
        for( Map.Entry<FIELD, String> e : m_fields.entrySet() ) {
            sb.append( e.getKey() ).append( ": " ).append( e.getValue() ).append( "\n" );
        }
        // A relative OPERLOG is resolved against the working directory, so even a bare file name
        // has a parent folder to create.
        Path log = Paths.get( IMEnvBase.getEnv( "OPERLOG" ) ).toAbsolutePath();
        Files.createDirectories( log.getParent() );
        Files.writeString( log, sb, StandardOpenOption.CREATE, StandardOpenOption.APPEND );
    }
}
