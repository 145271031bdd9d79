/*
 * Implements a purge action that runs once per study of a user's list, either deleting or marking
 * whole studies or deleting only objects that match field filters. Options flow from the form
 * printed by printParamInput, through processParamInput, into m_prop properties (PurgeObjects,
 * MarkOnly, KeepReport, Filter_<field>), which runAction1 and getLogInfo later read. Object purges
 * and previews build one shared SQL query from the same filters. When this device keeps no object
 * table, the work is forwarded to the study's owner device through RMISubstitute calls, and
 * preview results are converted to and from per-series lists for transfer.
 */
package mellevex.actions;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;
import com.erad.rmisubstitute.call.singlestudy.GetPurgePreviewObjectDataCall;
import com.erad.rmisubstitute.call.singlestudy.PurgeMatchingObjectsCall;
import com.erad.rmisubstitute.param.dotcom.RmiObjectData;

import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.QuickViewImages;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class DcDelete extends DcAction
{   
    /**
     * Fields offered as object filters. The TreeSet keeps them unique and iterates them in
     * alphabetical order, which is the order getObjectFilters reads them. Form parameters and
     * stored properties use these names with the Filter_ prefix.
     */
    static Set<String> OBJECT_FIELDS = new TreeSet<String>();    
    static{
        OBJECT_FIELDS.add( "CVTP" );
        OBJECT_FIELDS.add( "DOCT" );
        OBJECT_FIELDS.add( "MODA" );
        OBJECT_FIELDS.add( "SRDS" );
        OBJECT_FIELDS.add( "SPID" );
    }

    /**
     * Emits the client-side functions behind the form from printParamInput, the preview button
     * from printExtraButtons and the overlay from printMisc. The element ids used here must match
     * the ids those methods print.
     */
    @Override
    public void printScripts(IMSession session) throws IOException
    {
        super.printScripts( session );
        session.out.println("<SCRIPT language=\"JavaScript\">");

        // origAction and origTarget hold the form's submit settings while the preview is open.
        // hidePreview restores them, so it relies on showPreview having run first; otherwise both
        // are undefined.
        session.out.println("var origAction;");
        session.out.println("var origTarget;");

        session.out.println("function showPreview() {");

        session.out.println(" var listopForm = getelementbyid( 'listopForm' );");
        session.out.println(" var previewDiv = getelementbyid( 'previewDiv' );");
        session.out.println(" var transparentDiv = getelementbyid( 'transparency' );");

        session.out.println(" transparentDiv.style.display = \"block\";");
        session.out.println(" previewDiv.style.display = \"block\";");

        // A z-index of 39 places the preview above the overlay div, which printMisc prints with
        // z-index 20.
        session.out.println(" previewDiv.style.zIndex = 39;");

        // Top-left corner: 20px offset + scrolling position
        session.out.println(" var wleft = (document.all)?document.body.scrollLeft:window.pageXOffset;");
        session.out.println(" var wtop = (document.all)?document.body.scrollTop:window.pageYOffset;");
        session.out.println(" var winWidth = document.body.clientWidth;");
        session.out.println(" var winHeight = document.body.clientHeight;");
        session.out.println(" if ( typeof( window.innerWidth ) == 'number' ) {");
        session.out.println("  winWidth = window.innerWidth;");
        session.out.println("  winHeight = window.innerHeight;");
        session.out.println(" }");

        // The preview is offset 20px from the visible top-left corner and shrunk by 40px in each
        // dimension, leaving a 20px margin on every side. For example, a 1000px-wide window gives
        // a 960px-wide preview starting 20px right of the scroll position.
        session.out.println(" previewDiv.style.left = wleft + 20;");
        session.out.println(" previewDiv.style.top = wtop + 20;");

        session.out.println(" previewDiv.style.width = (winWidth - 40);");
        session.out.println(" previewDiv.style.height = (winHeight - 40);");

        // The shared list form is reused for the preview. Its action and target are redirected, so
        // submitting it loads viewobjs0.jsp with the current filter fields into the frame named
        // previewFrame instead of running the action.
        session.out.println(" origAction = listopForm.action;");
        session.out.println(" origTarget = listopForm.target;");
        session.out.println(" listopForm.action = '/cases/viewobjs0.jsp';");
        session.out.println(" listopForm.target = 'previewFrame';");
        session.out.println(" listopForm.submit();");
        session.out.println("}");

        session.out.println("function hidePreview() {");

        session.out.println("\tvar previewDiv = getelementbyid( 'previewDiv' );");
        session.out.println(" var transparentDiv = getelementbyid( 'transparency' );");
        session.out.println(" var listopForm = getelementbyid( 'listopForm' );");

        session.out.println(" listopForm.action = origAction;");
        session.out.println(" listopForm.target = origTarget;");
        session.out.println(" transparentDiv.style.display = \"none\";");
        session.out.println(" previewDiv.style.display = \"none\";");

        session.out.println("}");


        // showObjFilters and hideObjFilters switch the filter row and the preview button together.
        // The mark-only checkbox is disabled while the filters are shown. The undefined check
        // covers pages where printParamInput did not render that checkbox.
        session.out.println("function showObjFilters() {");
        session.out.println(" var trObjFilters = getelementbyid( 'objfilters' );");
        session.out.println(" var chMarkOnly = getelementbyid( 'markonly' );");
        session.out.println(" var spanPreviewButton = getelementbyid( 'previewButton' );");
        // trObjFilters.style.display = inline required for MSIE,
        // while trObjFilters.style.visibility = visible required for other browsers
        if( session.bIsMSIE ) {
            session.out.println(" trObjFilters.style.display = 'inline';");
        } else {
            session.out.println(" trObjFilters.style.visibility = 'visible';");
        }
        session.out.println(" spanPreviewButton.style.display = 'inline';");
        session.out.println(" if ( chMarkOnly != undefined ) {");
        session.out.println("  chMarkOnly.disabled = true;");
        session.out.println(" }");
        session.out.println("}");
        session.out.println("function hideObjFilters() {");
        session.out.println(" var trObjFilters = getelementbyid( 'objfilters' );");
        session.out.println(" var chMarkOnly = getelementbyid( 'markonly' );");
        session.out.println(" var spanPreviewButton = getelementbyid( 'previewButton' );");
        // trObjFilters.style.display = none required for MSIE,
        // trObjFilters.style.visibility = collapse required for FF and Chrome
        if( session.bIsMSIE ) {
            session.out.println(" trObjFilters.style.display = 'none';");
        } else {
            session.out.println(" trObjFilters.style.visibility = 'collapse';");
        }
        session.out.println(" spanPreviewButton.style.display = 'none';");
        session.out.println(" if ( chMarkOnly != undefined ) {");
        session.out.println("  chMarkOnly.disabled = false;");
        session.out.println(" }");
        session.out.println("}");

        // toggleObjects has the same body as onClickKeepReport. Checking keep-report clears
        // purge-objects and hides the filters, so these handlers never leave both options checked.
        session.out.println("function toggleObjects() {");
        session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
        session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
        // Cannot purge objects if the action is only to keep report		
        session.out.println(" if (chKeepReport.checked) {");
        session.out.println("  chPurgeObjs.checked = false;");
        session.out.println("  hideObjFilters();");
        session.out.println(" }");
        session.out.println("}");

        session.out.println("function onClickKeepReport() {");
        session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
        session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
        // Cannot purge objects if the action is only to keep report
        session.out.println(" if (chKeepReport.checked) {");
        session.out.println("  chPurgeObjs.checked = false;");
        session.out.println("  hideObjFilters();");
        session.out.println(" }");
        session.out.println("}");

        // Checking purge-objects clears keep-report and shows the filters. Unchecking it only
        // hides the filters and leaves keep-report as it is.
        session.out.println("function onClickPurgeObjects() {");
        session.out.println(" var chPurgeObjs = getelementbyid( 'purgeobjects' );");
        session.out.println(" var chKeepReport = getelementbyid( 'keepreport' );");
        session.out.println(" if (chPurgeObjs.checked) {");
        session.out.println("  chKeepReport.checked = false;");
        session.out.println("  showObjFilters();");
        session.out.println(" } else {");
        session.out.println("  hideObjFilters();");
        session.out.println(" }");
        session.out.println("}");
        session.out.println("</SCRIPT>");
    }

    /**
     * Renders the option rows from the values stored in m_prop, so a saved action reappears with
     * its options and filters prefilled.
     */
    public void printParamInput(IMSession session) throws IOException
    {
        boolean bMarkOnly = "true".equals( m_prop.getProperty( "MarkOnly" ) );
        boolean bKeepReport = "true".equals( m_prop.getProperty( "KeepReport" ) );
        boolean bPurgeObjects = "true".equals( m_prop.getProperty( "PurgeObjects" ) );
        String sStyle = null;

        // The mark-only row appears only when the user's rights contain A and the archive
        // configuration's Archive property is external. Otherwise no markonly element exists,
        // which the generated scripts allow for.
        if( session.regRights.indexOf("A")>-1 &&
            "external".equals( IMEnv.getConfigProperty( IMEnv.ARCHIVE_CONF, "Archive" ) ) ) {
            session.out.print("<TR class=BgShadow>");
            session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage( "ACTIONS_PURGE_MARK_AS_DELETABLE_ONLY" ) + ":</TD>"+
            "<TD><INPUT id=\"markonly\" type=\"checkbox\" name=\"cMarkOnly\" value=\"true\"" + (bMarkOnly ? " CHECKED" : "" ) + "></TD>" );
            session.out.println("</TR>");
        }
        session.out.print("<TR class=BgShadow>");
        session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage( "ACTIONS_PURGE_KEEP_REPORT" ) + ":</TD>"+
        "<TD><INPUT id=\"keepreport\" type=\"checkbox\" name=\"cKeepReport\" value=\"true\" onClick=\"onClickKeepReport()\"" + (bKeepReport ? " CHECKED" : "" ) + "></TD>" );
        // When both options were stored, keep-report wins over purge-objects, matching the
        // exclusion the scripts enforce in the browser.
        if ( bKeepReport )
            bPurgeObjects = false;
        session.out.println("</TR>");
        session.out.print("<TR class=BgShadow>");
        session.out.print("<TD align=right>" + LocalizedMessage.getSimpleMessage( "ACTIONS_PURGE_MATCHING_OBJ" ) + "</TD>"+
        "<TD><INPUT id=\"purgeobjects\" type=\"checkbox\" name=\"cPurgeObjects\" value=\"true\" onClick=\"onClickPurgeObjects()\"" + (bPurgeObjects ? " CHECKED" : "" ) + "></TD>" );
        // A null sStyle leaves the filter row visible. Otherwise MSIE gets display none and other
        // browsers get visibility collapse, the same properties that showObjFilters and
        // hideObjFilters flip later.
        if( !bPurgeObjects ) {
            sStyle = "visibility: collapse;";
            if( session.bIsMSIE ) {
                sStyle = "display: none";
            }
        }
        session.out.println("</TR>");
        session.out.print("<TR id=\"objfilters\"");
        if( sStyle != null ) {
            session.out.print(" style=\"" + sStyle + ";\"");
        }
        session.out.println("><TD colspan=2><TABLE cellpadding=0 cellspacing=0 border=1 style=\"border-collapse: collapse;\">");
        // Each filter input is prefilled from its Filter_<field> property, or empty when that
        // property is unset. Every inputFilter call receives its own Properties object with
        // OptLimit 0.
        IMBaseFieldManager objFieldMgr = new PurgeSelectorFieldManager( this );
        String[] aFields = IMBaseFieldManager.sortFieldsByUiName( OBJECT_FIELDS );
        for( int i=0; i<aFields.length; i++ ) {
            String field = aFields[i];
            String value = m_prop.getProperty( "Filter_" + field, "" );
            Properties m = new Properties();
            m.setProperty("OptLimit","0");
            String sFilterStr = "";
            try {
                sFilterStr = objFieldMgr.inputFilter(session, field, value, m );
            } catch( IMException e ) {} // A failing filter is left out
            session.out.print(sFilterStr);
        }
        session.out.print("</TABLE></TD>");
        session.out.println("</TR>");
    }

    /**
     * Reads each field in OBJECT_FIELDS from the request through the default field manager and
     * keeps only non-empty results, so an unfilled field adds no key. If no field is filled, the
     * result is empty, which runAction1 and purgeMatchingObjects treat as nothing to purge.
     */
    public static Properties getObjectFilters(Map<String, String[]> params) {
        Properties m = new Properties();
        for( String field : OBJECT_FIELDS ) {
            String value = IMBaseFieldManager.DEFAULTFIELDMANAGER.processFilter(field, params);
            if( value.length() > 0 ) {
                m.setProperty(field, value);
            }
        }
        return m;
    }

    /**
     * Builds the object selection shared by purging and preview. It takes all rows of the
     * configured object table for the study, excludes three SOP classes (the configured report and
     * dictation classes plus one literal UID), then adds one clause per filter. The default field
     * manager receives each filter's value before its field name.
     */
    public static String getObjectPurgeQuery(Properties filters, String siuid) {

        StringBuilder query = new StringBuilder();
        query.append("select * from ").append(IMEnvBase.getEnv("OBJECTTBL"));
        // Quotes in the study UID are doubled so it stays inside the SQL literal
        query.append(" where STYIUID='").append(siuid == null ? null : siuid.replace("'", "''")).append("'");
        query.append(" and SOPCLUID NOT IN ('").append(IMEnvBase.getEnv("PBREPORT_SOPCLASS")).append("', '").append(IMEnvBase.getEnv("PBDICTATION_SOPCLASS")).append("', '1.2.840.10008.5.1.4.1.1.88.11' )");

        // Properties enumeration order is unspecified, so the order of the and-clauses can vary
        // between calls; only the set of clauses is fixed.
        Enumeration it = filters.propertyNames();
        while (it.hasMoreElements()) {
            String name = (String) it.nextElement();
            String value = filters.getProperty(name);
            query.append(IMBaseFieldManager.DEFAULTFIELDMANAGER.getFilterAndClause(value, name));
        }
        return query.toString();
    }

    /**
     * When purge-objects is checked, this method stores that flag and the Filter_ properties, then
     * returns early. In that case mark-only and keep-report from the same request are not stored.
     * Otherwise only whichever of those two flags is checked gets set. No existing property is
     * removed here.
     */
    public void processParamInput(Map<String, String[]> listParam, IMSession s) {
        String[] checkObject = listParam.get("cPurgeObjects");
        // A parameter counts as checked only when its first value is exactly "true". A missing or
        // empty array leaves the property untouched.
        if (checkObject != null && checkObject.length > 0 && "true".equals(checkObject[0])) {
            m_prop.setProperty("PurgeObjects", "true");
            Properties m = getObjectFilters(listParam);
            Enumeration it = m.propertyNames();
            while (it.hasMoreElements()) {
                String name = (String) it.nextElement();
                String value = m.getProperty(name);
                m_prop.setProperty("Filter_" + name, value);
            }
            return;
        }
        String[] checkMarkOnly = listParam.get("cMarkOnly");
        if (checkMarkOnly != null && checkMarkOnly.length > 0 && "true".equals(checkMarkOnly[0])) {
            m_prop.setProperty("MarkOnly", "true");
        }
        String[] checkKeepReport = listParam.get("cKeepReport");
        if (checkKeepReport != null && checkKeepReport.length > 0 && "true".equals(checkKeepReport[0])) {
            m_prop.setProperty("KeepReport", "true");
        }

    }

    // Prints the hidden overlay and the preview div with its iframe
    public void printMisc(IMSession session) throws IOException {

        // Overlay size
        String sPWidth = session.bIsMSIE ? "3000px" : "100%";
        String sPHeight = session.bIsMSIE ? "5000px" : "100%";

        // Overlay and pop-up div area, hidden until showPreview() is called
        session.out.println("<div id=\"transparency\" style=\"display:none; position:absolute; left:0; top:0; width: " + sPWidth + "; height: " + sPHeight + "; background:#2e2e2e; filter:alpha(opacity=80); opacity:0.8; z-index:20;\">&nbsp;</div>");
        session.out.println("<div id=\"previewDiv\" style=\"display: none; position: absolute; left: 25px; top: 25px; border: 1px; border-style: outset; border-color: gray; width: 500px; height: 350px; background-color: #e0e0e0;\">");
        // The iframe first loads viewobjs.jsp, with the list owner and list name URL-encoded into
        // its query string.
        session.out.println("<iframe id=\"pvIFrame\" name=\"pvIFrame\" src=\"/cases/viewobjs.jsp?cUser=" + Helper.URLEncode( m_user ) + "&cList=" + Helper.URLEncode( m_list ) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" scrolling=\"no\"></iframe>");
        session.out.println("</div>");
    }

    /**
     * The preview button starts visible only when PurgeObjects is stored as true, matching the
     * initial state of the filter row printed by printParamInput. The scripts toggle it
     * afterwards.
     */
    public void printExtraButtons(IMSession session) throws IOException {
        String sStyle = "true".equals(m_prop.getProperty("PurgeObjects")) ? "inline" : "none";
        session.out.println("<span id=\"previewButton\" style=\"display: " + sStyle + ";\"><A HREF=\"javascript:showPreview();\">" + JSHelper.getJsLocalizedButton("BUTTON_PREVIEW", "BUTTON_PREVIEW_DCDELETE_TITLE", false) + "</A></SPAN>");
    }

    public String getExtension()
    {
        return "del";
    }

    /**
     * This name also forms the message key ACTIONS_PURGE in getEnableWarning and appears in the
     * run log, so changing it changes that lookup.
     */
    public String getName()
    {
        return "Purge";
    }

    /**
     * Right D is returned as the requirement for this action. The mark-only option is additionally
     * shown only to users whose rights contain A.
     */
    public String getReqRights()
    {
        return "D";
    }

    /**
     * The log text takes one of two forms. For object purges it is a header followed by one line
     * per Filter_ property, for example "Filter_MODA: CT". Otherwise it holds the mark-only and
     * keep-report flags, each defaulting to false when unset.
     */
    public OperLogEntry getLogInfo(OperLogEntry logentry) {
        String sLogTxt = "";

        if( "true".equals(m_prop.getProperty("PurgeObjects", "false")) ) {
            sLogTxt = sLogTxt + "Purge objects: true; filters for objects:";
            Enumeration it = m_prop.propertyNames();
            while( it.hasMoreElements() ) {
                String sProperty = (String)it.nextElement();
                if( sProperty.startsWith( "Filter_" ) ) {
                    sLogTxt = sLogTxt + "\n" + sProperty + ": " + m_prop.getProperty( sProperty, "" );
                }
            }
        } else {
            sLogTxt = sLogTxt + "Mark only: " + m_prop.getProperty("MarkOnly", "false");
            sLogTxt = sLogTxt + "\nKeep reports: " + m_prop.getProperty("KeepReport", "false");
        }
        logentry.setField(OperLogEntry.FIELD.ACTIONS_SPECIFICINFO, sLogTxt);
        return logentry;
    }

    public String getEnableWarning()
    {
        // Inserts the localized action name, taken from key ACTIONS_PURGE, as the single argument
        // of the warning message.
        return LocalizedMessage.getCompoundMessage( "ACTIONS_PURGE_ENABLE_WARNING", new Format[]{null}, new Object[]{LocalizedMessage.getSimpleMessage("ACTIONS_" + getName().toUpperCase())}, true );
    }

    /**
     * With PurgeObjects true, this deletes only the matching objects of the study. Otherwise it
     * either removes the references that mark the study's files as deletable, or deletes the
     * study, optionally keeping reports.
     */
    public DcAction.RunResult runAction1(IMSession session, String siuid)
    throws IOException, SQLException, IMException, RMIException
    {
        m_infolog.syslog( 6, "running "+getName()+" for "+m_user+"'s \""+m_list+"\""+
                    " list with new study: "+siuid );
        if ( "true".equals( m_prop.getProperty( "PurgeObjects" ) ) ) { // OBJECT-based purge
            Syslog.debugLog("DcDelete", "Purge Objects in "+siuid);
            Properties filters = new Properties();
            Enumeration it = m_prop.propertyNames();
            while (it.hasMoreElements()) {
                String name = (String) it.nextElement();
                if (name.startsWith("Filter_")) {
                    // substring(7) drops the seven characters of "Filter_", so Filter_MODA becomes
                    // the filter key MODA that getObjectPurgeQuery expects.
                    filters.setProperty(name.substring(7), m_prop.getProperty(name));
                }
            }
            // With no filters, the query would match every object of the study outside the
            // excluded classes. The run therefore logs an error and returns OK, not RETRY, without
            // deleting anything.
            if (filters.isEmpty()) {
                Helper.ERRORLOG("DeleteAction.purgeObjects", "Empty filter is set for "+m_user+"/"+m_list+" [skipping]");
                return RunResult.OK;
            }
            try {
                // A null context is passed. A false result becomes RETRY, and a
                // ClassNotFoundException is rethrown as IMException with its message.
                Boolean bRes = rmiPurgeMatchingObjects(null, filters,m_user,m_list, siuid);
                if (bRes.booleanValue())
                    return RunResult.OK;
                else
                    return RunResult.RETRY;
            } catch (ClassNotFoundException e) {
                throw new IMException(e.getMessage());
            }
        } else {    // Study-based purge
            Syslog.debugLog("DcDelete", "Purge "+siuid+" Mark Only: "+m_prop.getProperty("MarkOnly")+"; Keep report: "+m_prop.getProperty("KeepReport"));
            if ( "true".equals( m_prop.getProperty( "MarkOnly" ) ) ) {
                // Mark study as deletable
                String [] aImageExists = new File( RepositoryHandler.getLocation( RepositoryHandler.DATA, siuid ) ).list();
                if( aImageExists != null ) {
                    // The commit id combines commit_dev_ with the configured ExternalStore. One
                    // reference under that id is removed per file, and dot-prefixed entries are
                    // skipped.
                    String sCommitId = "commit_dev_"+IMEnv.getConfigProperty( IMEnv.ARCHIVE_CONF, "ExternalStore" );
                    for(int i=0; i<aImageExists.length; i++ ) {
                        if (aImageExists[i].startsWith(".")) continue;
                        // Remove reference to mark deletable
                        ReferenceCounter.removeReference( "OBJECTFILE", siuid+"/"+aImageExists[i], sCommitId );
                    }
                }
            }else{
                // With keep-report, the single entry !report is passed as the files to ignore when
                // deleting the study; otherwise null is passed.
                Vector ignoreFiles = null;
                if( "true".equals( m_prop.getProperty( "KeepReport" ) ) ) {
                    ignoreFiles = new Vector();
                    ignoreFiles.add( "!report" );
                }
                StudyToolbox.deleteStudies( new String[]{ siuid }, m_user, false, ignoreFiles, false);
                
            }
        }
        return RunResult.OK;
    }
    
    public String getFID() {
        return "ADEL"; 
    }


    /**
     * Groups the matching objects into preview series. Rows come sorted by series number and
     * series UID, so rows of one series are adjacent, and a new series starts whenever the
     * grouping key changes. Objects with zero frames are keyed by SOP class UID instead of series
     * UID and become non-image entries.
     */
    public static QuickViewImages getPreviewImages(Properties filters,String siuid,String user) throws SQLException {
        QuickViewImages qvi = new QuickViewImages(siuid, user,false);
        String sQuery = getObjectPurgeQuery(filters, siuid) + " order by SERNUMBER,SERIUID,SOPCLUID,IMNUMBER,FNAME";
        QuickViewImages.QuickViewSeries qvSeries = null;
        try (PreparedStatement q = IMEnv.getDB().prepareStatement(sQuery)) {
            ResultSet rs = q.executeQuery();
            while (rs.next()) {
                String suid = rs.getString("SERIUID");
                String fname = rs.getString("FNAME");
                String cuid = rs.getString("SOPCLUID");
                int frames = rs.getInt("NOOFFRAMES");
                // For example, rows (series S1, 2 frames), (S1, 1 frame), then a zero-frame object
                // of class C give series S1 with two images and series C with one non-image
                // object. A later S1 row would open another S1 series.
                String SuidOrCuid = (frames == 0 ? cuid : suid);
                if (qvSeries==null || !qvSeries.getSeriesUid().equals(SuidOrCuid)) {
                    // Series are created with empty descriptive fields and zero counts; only the
                    // grouping key is set here.
                    qvSeries = new QuickViewImages.QuickViewSeries(SuidOrCuid,"","","","",0,0);
                    qvi.addSeries(qvSeries);
                }
                if (frames==0) {
                    qvSeries.addObject(new QuickViewImages.QuickViewNonImageObject(
                        fname,
                        cuid,
                        rs.getString("SOPIUID"),
                        rs.getString("IMNUMBER")));
                } else {
                    qvSeries.addObject(new QuickViewImages.QuickViewImageObject(
                        fname,
                        cuid,
                        rs.getString("SOPIUID"),
                        rs.getString("IMNUMBER"),
                        frames,
                        rs.getInt("ICOLUMNS"),
                        rs.getInt("IROWS")));
                }
            }
            rs.close();
        }
        return qvi;
    }
    


    /**
     * Returns the owner device's preview data only when the study is not an order and this device
     * keeps no object table. In every other case it returns null, and callers then query locally.
     * If the loaded StoreState has no OwnerDevice, an IMException is raised.
     */
    public static ArrayList<ArrayList<RmiObjectData>> checkAndGetRemoteObjectData(RMIContext context, String studyIUid, Map<String, String> filters,String user)
    throws ClassNotFoundException, IMException, IOException, RMIException
    {
        if( !StudyToolbox.isOrder( studyIUid ) && DotcomConfig.selfDevice().isNoObjectTable() ) {
            StoreState ss = new StoreState( studyIUid );
            ss.load();
            String ownerDevice = ss.getAttribute( "OwnerDevice" );
            if( ownerDevice == null )
                throw new IMException( "No OwnerDevice is set for study" );

            // GetPurgePreviewObjectDataCall runs on the owner device with the same UID, filters
            // and user, and its result is cast to per-series lists.
            return (ArrayList<ArrayList<RmiObjectData>>)RMISubstitute.invokeThere(context, ownerDevice,
                            new GetPurgePreviewObjectDataCall(
                                    studyIUid, filters, user
                            )
            );
        }
        return null;
    }



    /**
     * Tries the remote path first and converts its per-series lists; if that path returns null,
     * the local query runs instead. Any Throwable in the remote part is logged through
     * defaultCatch and yields an empty preview, whereas a SQLException from the local query
     * propagates to the caller.
     */
    public static QuickViewImages rmiGetPreviewImages(RMIContext context, Properties filters,String siuid,String user)
        throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        try{
            Helper.DEBUG("rmiGetPreviewImages filters: "+Helper.toString(filters));
            // The raw Map cast changes only the static type; no entries are copied or checked.
            ArrayList<ArrayList<RmiObjectData>> res = checkAndGetRemoteObjectData(context, siuid, (Map<String,String>)(Map)filters ,user);
            if (res!=null) {
                Helper.DEBUG("rmiGetPreviewImages convert needed, res:"+Helper.toString(res));
                return convertQuickViewImagesFromRMI(res, siuid, user);
            }
        }catch(Throwable th) {
            Helper.defaultCatch(th);
            return new QuickViewImages(siuid, user,false);
        }
        return getPreviewImages(filters, siuid, user);
    }

    

    /**
     * Flattens a preview into one inner list per series, in series order, with one RmiObjectData
     * per object. Series UIDs and other series fields are not carried, so
     * convertQuickViewImagesFromRMI rebuilds series from their position alone.
     */
    public static ArrayList<ArrayList<RmiObjectData>> convertQuickViewImagesToRMI(QuickViewImages qvi) {
        ArrayList<ArrayList<RmiObjectData>> res = new ArrayList<ArrayList<RmiObjectData>>();
        Vector<QuickViewImages.QuickViewSeries> series = qvi.getSeries();
        for( QuickViewImages.QuickViewSeries s : series ) {

            ArrayList<RmiObjectData> arrSeries = new ArrayList<RmiObjectData>();
            res.add(arrSeries);

            for( QuickViewImages.QuickViewObject obj : s.getObjects() ) {
                RmiObjectData rod = new RmiObjectData();
                rod.setDocumentType(obj.getDocumentType());
                rod.setFname( obj.getFileName() );
                rod.setImageNumber( obj.getInstanceNumber() );
                rod.setSopClass( obj.getSOPClassUID() );
                rod.setSopIUid( obj.getSOPInstanceUID() );
                
                // Only image objects get columns, rows and frame count set. Other objects are
                // typed OTHER without setting these fields.
                if( obj instanceof QuickViewImages.QuickViewImageObject ) {
                    rod.setType(RmiObjectData.Type.IMAGE);
                    QuickViewImages.QuickViewImageObject o = (QuickViewImages.QuickViewImageObject)obj;
                    rod.setCols(o.getCols());
                    rod.setRows(o.getRows());
                    rod.setFrameNum(o.getFrameCount());
                } else {
                    rod.setType(RmiObjectData.Type.OTHER);
                }
                arrSeries.add(rod);
            }
        }
        return res;
    }

    /**
     * Rebuilds each series with EMPTY in every descriptive field. The frame count passed to the
     * constructor is still 0 and is replaced by the summed value once all objects are added.
     */
    public static QuickViewImages convertQuickViewImagesFromRMI(ArrayList<ArrayList<RmiObjectData>> res, String siuid, String user) {

        // Each entry of res is one series holding the data of its objects

        QuickViewImages qvi = new QuickViewImages( siuid, user,false );

        for( int i=0; i<res.size(); i++ ) {

            int totalFrameCount = 0;
            List<RmiObjectData> seriesRodList = res.get(i);

            QuickViewImages.QuickViewSeries qs = new QuickViewImages.QuickViewSeries(
                "EMPTY",
                "EMPTY",
                "EMPTY",
                "EMPTY",
                "EMPTY",
                seriesRodList.size(),
                totalFrameCount);

            for( int j=0; j<seriesRodList.size(); j++ ) {

                RmiObjectData rod = seriesRodList.get(j);
                
                String fname = rod.getFname();
                String sopClass = rod.getSopClass();
                String sopIUid = rod.getSopIUid();
                String imageNumber = rod.getImageNumber();

                int frames = rod.getFrameNum();
                // For example, objects with 3 and 1 frames give the series a frame count of 4. The
                // frame numbers of non-image entries are added as well.
                totalFrameCount += frames;
                
                int cols = rod.getCols();
                int rows = rod.getRows();

                QuickViewImages.QuickViewObject qvo;
                // Any type other than IMAGE becomes a non-image object.
                switch( rod.getType() ) {
                    case IMAGE:
                        qvo = new QuickViewImages.QuickViewImageObject( fname, sopClass, sopIUid, imageNumber, frames, cols, rows );
                        break;
                    default:
                        qvo = new QuickViewImages.QuickViewNonImageObject( fname, sopClass, sopIUid, imageNumber );
                }
                qvo.setDocumentType( rod.getDocumentType() );
                qs.addObject(qvo);
            }
            qs.setFrameCount(totalFrameCount);
            qvi.addSeries(qs);
        }
        return qvi;
    }



    /**
     * Purges locally by collecting the FNAME of every row matching the filters and passing the
     * list to StudyRemover.rmiRemoveFiles with a null context. Empty filters return FALSE without
     * querying. Otherwise TRUE is returned even when nothing matched, so after the query only an
     * exception signals failure.
     */
    static Boolean purgeMatchingObjects(Properties filters,String user,String list,String siuid)
        throws SQLException, IMException, IOException, RMIException
    {
        if ( filters.isEmpty() ) {
            Helper.ERRORLOG("DeleteAction.purgeMatchingObjects", "Empty filter was received for "+siuid+" [skipping]");
            return Boolean.FALSE;
        }

        Vector toDelete = new Vector();
        String sQuery = getObjectPurgeQuery(filters, siuid);
        try (PreparedStatement q = IMEnv.getDB().prepareStatement(sQuery)) {
            ResultSet rs = q.executeQuery();
            while (rs.next()) {
                Syslog.debugLog("DcDelete", "Purge Objects: "+siuid+"/"+rs.getString("FNAME"));
                String fileName = rs.getString("FNAME");
                toDelete.add(fileName);
            }
            rs.close();
        }
            
        // rmiRemoveFiles is skipped when no object matched. A ClassNotFoundException from it is
        // rethrown as IMException.
        if (!toDelete.isEmpty()){
            Syslog.debugLog("DcDelete", "There are objects to purge in study "+siuid+" calling removeFiles");
            try {
                String msg = "Purging objects from action " + user + "/" + list;
                StudyRemover.rmiRemoveFiles(null, siuid, user, toDelete, msg);
            } catch (ClassNotFoundException e) {
                throw new IMException(e.getMessage());
            }
        }
        Syslog.debugLog("DcDelete", "Purge returned for "+siuid);
        return Boolean.TRUE;
    }
   

    /**
     * Routes the purge the same way as checkAndGetRemoteObjectData. For a non-order study on a
     * device without an object table, PurgeMatchingObjectsCall runs on the owner device and its
     * Boolean is returned; otherwise purgeMatchingObjects runs here. A missing OwnerDevice raises
     * IMException.
     */
    public static Boolean rmiPurgeMatchingObjects(
            RMIContext context,
            Properties m,
            String user,
            String list,
            String siuid )
            throws IMException, SQLException, IOException, ClassNotFoundException, RMIException
    {
        if( !StudyToolbox.isOrder( siuid ) && DotcomConfig.selfDevice().isNoObjectTable() ) {
            StoreState ss = new StoreState( siuid );
            ss.load();
            String ownerDevice = ss.getAttribute( "OwnerDevice" );

            if( ownerDevice == null )
                throw new IMException( "No OwnerDevice is set for study" );
            return (Boolean)RMISubstitute.invokeThere( context, ownerDevice,
                            new PurgeMatchingObjectsCall( m, user, list, siuid, true ));
        }
        return purgeMatchingObjects(m,user,list,siuid);
    }

}
