/*
 * Study helpers working on the repository folder and the object table. deleteStudies reads each
 * study's object rows, splits their file names into kept and deleted, and hands the deleted ones
 * to StudyRemover. It removes what is left in the folder, and the folder itself, only when nothing
 * was kept.
 */
package mellevex.jsputil;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class StudyToolbox
{
    // An order has no folder in the repository until it is acquired
    public static boolean isOrder(String siuid) {
        // Decided by the folder alone: any study whose DATADIR/<siuid> is not a directory counts
        // as an order.
        return !new File( RepositoryHandler.getLocation( RepositoryHandler.DATA, siuid ) ).isDirectory();
    }

    /**
     * Removes the objects of each study, except the files named in ignoreFiles, and except the
     * report objects when ignoreFiles holds "!report". When nothing was kept, the folder goes too.
     */
    public static void deleteStudies(String[] studies, String user, boolean bFlag1, Vector ignoreFiles, boolean bFlag2)
        throws SQLException, IMException
    {
        String sReportClass = IMEnvBase.getEnv( "PBREPORT_SOPCLASS" );
        for( String siuid : studies ) {
            Vector<String> toDelete = new Vector<String>();
            boolean bKept = false;
            try( PreparedStatement q = IMEnv.getDB().prepareStatement( "select FNAME, SOPCLUID from " + IMEnvBase.getEnv( "OBJECTTBL" ) + " where STYIUID=?" ) ) {
                q.setString( 1, siuid );
                ResultSet rs = q.executeQuery();
                while( rs.next() ) {
                    String fname = rs.getString( "FNAME" );
                    // With ignoreFiles null every object is deleted; "!report" is a marker, not a
                    // file name, and keeps each row whose SOP class equals PBREPORT_SOPCLASS.
                    if( ignoreFiles != null && ( ignoreFiles.contains( fname ) ||
                        ( ignoreFiles.contains( "!report" ) && sReportClass.equals( rs.getString( "SOPCLUID" ) ) ) ) ) {
                        bKept = true;
                    } else {
                        toDelete.add( fname );
                    }
                }
            }
            // Runs even when toDelete is empty, and then only logs a count of 0.
            try {
                StudyRemover.rmiRemoveFiles( null, siuid, user, toDelete, "Deleting study for " + user );
            } catch( ClassNotFoundException e ) {
                throw new IMException( e.getMessage() );
            }
            File dir = new File( RepositoryHandler.getLocation( RepositoryHandler.DATA, siuid ) );
            File[] aLeft = dir.listFiles();
            // Files without a table row, such as .storestate, go too when nothing is kept;
            // listFiles gives null for a missing folder, and then nothing is deleted.
            if( !bKept && aLeft != null ) {
                for( File f : aLeft ) {
                    f.delete();
                }
                dir.delete();
            }
        }
    }
}
