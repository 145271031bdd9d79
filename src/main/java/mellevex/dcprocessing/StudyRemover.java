/*
 * Removes the given objects of one study: for each file name it deletes the file in the study's
 * data folder and the object table row with that study and name, then logs how many names it was
 * given.
 */
package mellevex.dcprocessing;

import com.erad.rmisubstitute.RMIContext;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

public class StudyRemover
{
    // Deletes each named file of the study folder and its object table row
    public static void rmiRemoveFiles(RMIContext context, String siuid, String user, Vector files, String msg)
        throws SQLException, ClassNotFoundException
    {
        File dir = new File( RepositoryHandler.getLocation( RepositoryHandler.DATA, siuid ) );
        // One statement is prepared and reused for every file, and try-with-resources closes it
        // even when an update throws.
        try( PreparedStatement q = IMEnv.getDB().prepareStatement( "delete from " + IMEnvBase.getEnv( "OBJECTTBL" ) + " where STYIUID=? and FNAME=?" ) ) {
            for( Object file : files ) {
                // The result of delete is not checked, so the row is removed even when the file
                // was already missing.
                new File( dir, (String)file ).delete();
                q.setString( 1, siuid );
                q.setString( 2, (String)file );
                q.executeUpdate();
            }
        }
        Syslog.debugLog( "StudyRemover", msg + ": " + files.size() + " objects of " + siuid + " removed for " + user );
    }
}
