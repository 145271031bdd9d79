/*
 * Base class of an action run on each study of a user's list: subclasses print the settings form,
 * read its request values into m_prop, describe themselves and do the per-study work in
 * runAction1. init must come before load or save, because the settings file path is built from the
 * user and list it stores. load fills m_prop from that file when it exists. save writes m_prop
 * back and then appends an operation log entry that the subclass completes in getLogInfo.
 */
package mellevex.actions;

import com.erad.rmisubstitute.RMIException;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * An action run per study of a user's list. Its settings are kept in
 * LISTDIR/<user>/<list>.<extension>.
 */
public abstract class DcAction
{
    public enum RunResult { OK, RETRY }

    /**
     * Settings of the action; load adds the file's keys to it, and save stores all of it.
     */
    protected Properties m_prop = new Properties();
    protected String m_user;
    protected String m_list;
    protected Syslog m_infolog = new Syslog( "DcAction" );

    public void init(String user, String list) {
        m_user = user;
        m_list = list;
    }

    private File getSettingsFile() {
        // For example user admin and list list1 give LISTDIR/admin/list1.<extension>; a null user
        // or list becomes the text null in the path.
        return new File( IMEnvBase.getEnv( "LISTDIR" ), m_user + File.separator + m_list + "." + getExtension() );
    }

    public void load() throws IOException {
        File f = getSettingsFile();
        // A missing file is no error: m_prop keeps what it already holds.
        if( f.exists() ) {
            try( InputStream in = new FileInputStream( f ) ) {
                m_prop.load( in );
            }
        }
    }

    // Writes the settings and an operation log entry
    public void save() throws IOException {
        File f = getSettingsFile();
        // Makes LISTDIR/<user> on first save; a folder that cannot be made surfaces as the
        // FileNotFoundException of the next step.
        f.getParentFile().mkdirs();
        try( OutputStream out = new FileOutputStream( f ) ) {
            m_prop.store( out, getName() );
        }
        OperLogEntry logentry = new OperLogEntry();
        logentry.setField( OperLogEntry.FIELD.USER, m_user );
        logentry.setField( OperLogEntry.FIELD.FID, getFID() );
        // The log entry is written only after the settings are stored, so an exception while
        // storing leaves the log untouched.
        getLogInfo( logentry ).write();
    }

    public void printScripts(IMSession session) throws IOException {
        session.out.println("<SCRIPT language=\"JavaScript\">");
        session.out.println("function getelementbyid(id) {");
        session.out.println(" return document.getElementById ? document.getElementById(id) : document.all[id];");
        session.out.println("}");
        session.out.println("</SCRIPT>");
    }

    public abstract void printParamInput(IMSession session) throws IOException;

    public abstract void processParamInput(Map<String, String[]> listParam, IMSession s);

    public abstract void printMisc(IMSession session) throws IOException;

    public abstract void printExtraButtons(IMSession session) throws IOException;

    public abstract String getExtension();

    public abstract String getName();

    public abstract String getReqRights();

    public abstract String getFID();

    public abstract OperLogEntry getLogInfo(OperLogEntry logentry);

    public abstract String getEnableWarning();

    public abstract RunResult runAction1(IMSession session, String siuid)
        throws IOException, SQLException, IMException, RMIException;
}
