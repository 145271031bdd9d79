/*
 * Tests the Purge action DcDelete against an in-memory H2 database, a temporary data folder and
 * config folders written per test, and switches the active config through the mellevex.conf system
 * property. Helpers build studies as files plus OBJECTTBL rows, read back folder listings and
 * query results, turn previews into text, and fake a session whose page output is caught in page.
 * The remote test runs an embedded Jetty server in which the RMISubstitute servlet acts as the
 * owner device.
 */
package mellevex.actions;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import mellevex.actions.DcAction.RunResult;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.QuickViewImages;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class DcDeleteTest
{
    @TempDir Path tmp;
    Path data;
    /**
     * Gathers everything written to the mocked JspWriter; tests clear it between pages.
     */
    StringBuilder page = new StringBuilder();

    @BeforeEach
    void setUp() throws Exception {
        data = tmp.resolve( "data" );
        // Default config: this device is A and the archive is external with store EXT, which the
        // Mark only checks of the form and mark-only tests expect.
        use( conf( "conf", "Self=A\n", "Archive=external\nExternalStore=EXT\n" ) );
        // DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM ends, and IMEnv shares one
        // connection, so rows from earlier tests must be removed.
        IMEnv.getDB().createStatement().execute( "delete from OBJECTTBL; delete from REFCOUNT" );
    }

    // A config folder: the env.conf of all tests, and the given dotcom.conf and archive.conf
    Path conf(String name, String dotcom, String archive) throws IOException {
        Path dir = Files.createDirectories( tmp.resolve( name ) );
        // DATADIR, LISTDIR and OPERLOG point into tmp, and the names REPORT and DICT become SOP
        // class values in the study rows below.
        Files.writeString( dir.resolve( "env.conf" ), "OBJECTTBL=OBJECTTBL\nPBREPORT_SOPCLASS=REPORT\nPBDICTATION_SOPCLASS=DICT\n" +
            "DBURL=jdbc:h2:mem:purge;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'\n" +
            "DATADIR=" + data + "\nLISTDIR=" + tmp.resolve( "lists" ) + "\nOPERLOG=" + tmp.resolve( "operlog.txt" ) + "\n" );
        Files.writeString( dir.resolve( "dotcom.conf" ), dotcom );
        Files.writeString( dir.resolve( "archive.conf" ), archive );
        // admin gets rights AD and operator only D; the form test shows Mark only for admin alone.
        Files.writeString( dir.resolve( "users.conf" ), "admin=AD\noperator=D\n" );
        return dir;
    }

    static void use(Path conf) {
        // IMEnvBase rereads its files on each lookup, so the switch works on the next call, but
        // the database connection stays the one opened first.
        System.setProperty( "mellevex.conf", conf.toString() );
    }

    // A study folder with one file and one row per object given as "file,SOP class,series,frames,modality"
    void study(String siuid, String... objects) throws Exception {
        Path dir = Files.createDirectories( data.resolve( siuid ) );
        // SERNUMBER is fixed at 1 and IMNUMBER is the position; SOPIUID is siuid.<index>, so the
        // second object of 1.1 gets 1.1.1.
        PreparedStatement q = IMEnv.getDB().prepareStatement( "insert into OBJECTTBL (STYIUID,SOPIUID,IMNUMBER,SERNUMBER,FNAME,SOPCLUID,SERIUID,NOOFFRAMES,MODA) values (?,?,?,1,?,?,?,?,?)" );
        for( int i=0; i<objects.length; i++ ) {
            String[] a = objects[i].split( "," );
            Files.writeString( dir.resolve( a[0] ), a[0] );
            q.setString( 1, siuid );
            q.setString( 2, siuid + "." + i );
            q.setInt( 3, i );
            // Binds the five comma parts to FNAME, SOPCLUID, SERIUID, NOOFFRAMES and MODA; an
            // object with fewer parts throws ArrayIndexOutOfBoundsException.
            for( int j=0; j<5; j++ ) {
                q.setString( 4 + j, a[j] );
            }
            q.executeUpdate();
        }
    }

    List<String> files(String siuid) {
        // Sorted so comparisons do not depend on listing order; a missing folder gives null and
        // the sort throws.
        String[] a = data.resolve( siuid ).toFile().list();
        Arrays.sort( a );
        return Arrays.asList( a );
    }

    static List<String> query(String sql) throws Exception {
        List<String> res = new ArrayList<String>();
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery( sql );
        while( rs.next() ) {
            res.add( rs.getString( 1 ) );
        }
        return res;
    }

    /**
     * Each series becomes seriesUid/frameCount: then its file names, with * after image objects
     * and | closing the series, as in s1/0:a1* a2* |.
     */
    static String summary(QuickViewImages qvi) {
        StringBuilder sb = new StringBuilder();
        for( QuickViewImages.QuickViewSeries s : qvi.getSeries() ) {
            sb.append( s.getSeriesUid() ).append( "/" ).append( s.getFrameCount() ).append( ":" );
            for( QuickViewImages.QuickViewObject o : s.getObjects() ) {
                sb.append( o.getFileName() ).append( o instanceof QuickViewImages.QuickViewImageObject ? "* " : " " );
            }
            sb.append( "|" );
        }
        return sb.toString();
    }

    DcDelete action(String... props) {
        // The pairs go straight into m_prop, without passing through processParamInput.
        DcDelete action = new DcDelete();
        action.init( "admin", "list1" );
        for( int i=0; i<props.length; i+=2 ) {
            action.m_prop.setProperty( props[i], props[i+1] );
        }
        return action;
    }

    IMSession session(String user, String agent) {
        HttpServletRequest request = mock( HttpServletRequest.class );
        when( request.getParameter( "cUser" ) ).thenReturn( user );
        when( request.getHeader( "User-Agent" ) ).thenReturn( agent );
        // Default answer for every JspWriter method: the arguments are appended to page, so
        // println adds no line break to the text.
        JspWriter out = mock( JspWriter.class, inv -> {
            for( Object arg : inv.getArguments() ) {
                page.append( arg );
            }
            return null;
        } );
        // The agent sets bIsMSIE: MSIE and Trident count, Firefox does not.
        return new IMSession( request, out );
    }

    @Test
    void settingsForm() throws Exception {
        // The quote in the MODA value must come back as &quot; in the input.
        action( "KeepReport", "true", "PurgeObjects", "true", "Filter_MODA", "C\"T" ).printParamInput( session( "admin", "Firefox" ) );
        String s = page.toString();
        assertTrue( s.contains( "id=\"markonly\"" ) );
        assertTrue( s.contains( "onClick=\"onClickKeepReport()\" CHECKED" ) );
        assertTrue( s.contains( "onClick=\"onClickPurgeObjects()\">" ) );
        // With a Firefox agent the filter row carries a collapse style, while the Trident session
        // below expects the row without one.
        assertTrue( s.contains( "<TR id=\"objfilters\" style=\"visibility: collapse;;\">" ) );
        assertTrue( s.contains( "name=\"cFilter_MODA\" value=\"C&quot;T\"" ) );
        // Sorted by UI name: Conversion type, Document type, Modality, Procedure step ID, Series description
        int[] at = { s.indexOf( "cFilter_CVTP" ), s.indexOf( "cFilter_DOCT" ), s.indexOf( "cFilter_MODA" ), s.indexOf( "cFilter_SPID" ), s.indexOf( "cFilter_SRDS" ) };
        // Each index must be found and come after the one before, so the rows appear in that
        // order.
        for( int i=1; i<at.length; i++ ) {
            assertTrue( at[i-1] > 0 && at[i-1] < at[i] );
        }

        page.setLength( 0 );
        // Same archive but user operator: the Mark only input is absent.
        action( "PurgeObjects", "true" ).printParamInput( session( "operator", "Trident/7.0" ) );
        assertFalse( page.toString().contains( "markonly" ) );
        assertTrue( page.toString().contains( "onClick=\"onClickPurgeObjects()\" CHECKED" ) );
        assertTrue( page.toString().contains( "<TR id=\"objfilters\">" ) );

        page.setLength( 0 );
        // With an internal archive even admin gets no Mark only input.
        use( conf( "internal", "Self=A\n", "Archive=internal\n" ) );
        action().printParamInput( session( "admin", "MSIE 8.0" ) );
        assertFalse( page.toString().contains( "markonly" ) );
        assertTrue( page.toString().contains( "style=\"display: none;\"" ) );
    }

    @Test
    void saveStoresSettingsAndLogsThem() throws Exception {
        DcDelete action = action();
        // As the reloaded settings show, MODA is trimmed, the empty SRDS is dropped, and
        // KeepReport is not stored while PurgeObjects is set.
        action.processParamInput( Map.of( "cPurgeObjects", new String[]{ "true" }, "cKeepReport", new String[]{ "true" },
            "cFilter_MODA", new String[]{ " CT " }, "cFilter_SRDS", new String[]{ "" } ), null );
        action.save();
        DcDelete loaded = action();
        loaded.load();
        // A TreeMap gives a sorted, stable text to compare.
        assertEquals( "{Filter_MODA=CT, PurgeObjects=true}", new java.util.TreeMap<Object, Object>( loaded.m_prop ).toString() );

        action = action();
        action.processParamInput( Map.of( "cMarkOnly", new String[]{ "true" }, "cKeepReport", new String[]{ "true" } ), null );
        action.save();
        String log = Files.readString( tmp.resolve( "operlog.txt" ) );
        // The first entry has FID ADEL and the filter lines; USER and FID come first because
        // OperLogEntry writes in FIELD order.
        assertTrue( log.contains( "USER: admin\nFID: ADEL\nACTIONS_SPECIFICINFO: Purge objects: true; filters for objects:\nFilter_MODA: CT\n" ) );
        assertTrue( log.contains( "ACTIONS_SPECIFICINFO: Mark only: true\nKeep reports: true\n" ) );
    }

    @Test
    void previewGroupsObjectsAndLeavesReportsOut() throws Exception {
        study( "1.1", "a1,CT,s1,1,CT", "a2,CT,s1,3,CT", "b1,CT,s2,1,CT", "p1,PDF,s3,0,OT", "r1,REPORT,s4,0,SR",
            "d1,DICT,s4,0,AU", "t1,1.2.840.10008.5.1.4.1.1.88.11,s4,0,SR", "m1,MR,s5,1,MR" );
        QuickViewImages qvi = DcDelete.getPreviewImages( new Properties(), "1.1", "admin" );
        // Every object of s4 is left out, p1's series shows as PDF instead of s3, and each series
        // shows 0 frames.
        assertEquals( "s1/0:a1* a2* |s2/0:b1* |PDF/0:p1 |s5/0:m1* |", summary( qvi ) );
        Properties filters = new Properties();
        filters.setProperty( "MODA", "CT" );
        assertEquals( "s1/0:a1* a2* |s2/0:b1* |", summary( DcDelete.getPreviewImages( filters, "1.1", "admin" ) ) );
        // The quotes are taken as part of the value, so nothing matches and the preview is empty.
        filters.setProperty( "SRDS", "x' or 'a'='a" );
        assertEquals( "", summary( DcDelete.getPreviewImages( filters, "1.1", "admin" ) ) );
        QuickViewImages back = DcDelete.convertQuickViewImagesFromRMI( DcDelete.convertQuickViewImagesToRMI( qvi ), "1.1", "admin" );
        // After the round trip through RMI data the series read EMPTY and frames are summed per
        // series: s1 has 1+3=4, s2 1, p1's 0, s5 1.
        assertEquals( "EMPTY/4:a1* a2* |EMPTY/1:b1* |EMPTY/0:p1 |EMPTY/1:m1* |", summary( back ) );
    }

    @Test
    void objectPurgeRemovesOnlyMatchingObjects() throws Exception {
        study( "1.2", "a1,CT,s1,1,CT", "m1,MR,s2,1,MR", "r1,REPORT,s3,0,CT" );
        // Only a1 goes: m1 is MR, and r1 stays although its modality is CT, because its class is
        // REPORT.
        assertEquals( RunResult.OK, action( "PurgeObjects", "true", "Filter_MODA", "CT" ).runAction1( null, "1.2" ) );
        assertEquals( List.of( "m1", "r1" ), files( "1.2" ) );
        assertEquals( List.of( "m1", "r1" ), query( "select FNAME from OBJECTTBL order by FNAME" ) );
        // An object purge with no filter removes nothing.
        assertEquals( RunResult.OK, action( "PurgeObjects", "true" ).runAction1( null, "1.2" ) );
        assertEquals( List.of( "m1", "r1" ), files( "1.2" ) );
    }

    @Test
    void previewAndObjectPurgeCloseTheirStatements() throws Exception {
        study( "1.6", "a1,CT,s1,1,CT" );
        List<PreparedStatement> made = new ArrayList<>();
        Connection db = spy( IMEnv.getDB() );
        // The spy on the shared connection records each statement prepared through it.
        doAnswer( call -> { PreparedStatement q = (PreparedStatement)call.callRealMethod(); made.add( q ); return q; } ).when( db ).prepareStatement( anyString() );
        // IMEnv keeps its real methods except getDB, which hands out the spy until the try block
        // ends.
        try( MockedStatic<IMEnv> env = mockStatic( IMEnv.class, CALLS_REAL_METHODS ) ) {
            env.when( IMEnv::getDB ).thenReturn( db );
            DcDelete.getPreviewImages( new Properties(), "1.6", "admin" );
            assertEquals( RunResult.OK, action( "PurgeObjects", "true", "Filter_MODA", "CT" ).runAction1( null, "1.6" ) );
        }
        // The preview and the purge together prepare three statements, and each must be closed by
        // then.
        assertEquals( 3, made.size() );
        for( PreparedStatement q : made ) assertTrue( q.isClosed() );
    }

    @Test
    void markOnlyRemovesCommitReferences() throws Exception {
        study( "1.3", "a1,CT,s1,1,CT" );
        Files.writeString( data.resolve( "1.3/.storestate" ), "" );
        // a1 and .storestate are held by commit_dev_EXT, and a1 is also held by other.
        IMEnv.getDB().createStatement().execute( "insert into REFCOUNT values ('OBJECTFILE','1.3/a1','commit_dev_EXT')," +
            "('OBJECTFILE','1.3/.storestate','commit_dev_EXT'),('OBJECTFILE','1.3/a1','other')" );
        // Mark only removes only a1's commit_dev_EXT reference; the other rows and all files
        // remain.
        assertEquals( RunResult.OK, action( "MarkOnly", "true", "KeepReport", "true" ).runAction1( null, "1.3" ) );
        assertEquals( List.of( "1.3/.storestate commit_dev_EXT", "1.3/a1 other" ), query( "select REFKEY||' '||REFID from REFCOUNT order by 1" ) );
        assertEquals( List.of( ".storestate", "a1" ), files( "1.3" ) );
    }

    @Test
    void deleteStudyRemovesItOrKeepsTheReport() throws Exception {
        study( "1.4", "a1,CT,s1,1,CT", "r1,REPORT,s2,0,SR" );
        study( "1.5", "a1,CT,s1,1,CT", "r1,REPORT,s2,0,SR" );
        // With no settings the whole study goes, folder included.
        assertEquals( RunResult.OK, action().runAction1( null, "1.4" ) );
        assertFalse( Files.exists( data.resolve( "1.4" ) ) );
        // KeepReport keeps r1 as file and as row, so the folder stays.
        assertEquals( RunResult.OK, action( "KeepReport", "true" ).runAction1( null, "1.5" ) );
        assertEquals( List.of( "r1" ), files( "1.5" ) );
        assertEquals( List.of( "1.5 r1" ), query( "select STYIUID||' '||FNAME from OBJECTTBL" ) );
    }

    @Test
    void remotePreviewAndPurgeRunOnTheOwnerDevice() throws Exception {
        // Config of owner device B; the caller's config is written once the server is started, as
        // it needs the port.
        Path owner = conf( "owner", "Self=B\n", "" );
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back from the connector.
        Server server = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet( new ServletHolder( new RMISubstitute() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The owner device reads its own config folder
                calls.incrementAndGet();
                use( owner );
                super.doPost( request, response );
            }
        } ), "/rmi" );
        server.setHandler( context );
        server.start();
        try {
            // A has no object table of its own and reaches B at /rmi on the local server.
            Path caller = conf( "caller", "Self=A\nA.NoObjectTable=true\nB.Url=http://127.0.0.1:" +
                ( (ServerConnector)server.getConnectors()[0] ).getLocalPort() + "/rmi\n", "" );
            // Both devices share one database and DATADIR, so B finds these rows and files.
            study( "1.6", "a1,CT,s1,2,CT", "m1,MR,s2,1,MR" );
            Files.writeString( data.resolve( "1.6/.storestate" ), "OwnerDevice=B\n" );
            study( "1.7", "a1,CT,s1,1,CT" );
            Properties filters = new Properties();
            filters.setProperty( "MODA", "CT" );

            // Each server call leaves mellevex.conf on the owner config, so the caller config is
            // set again before each step.
            use( caller );
            // The preview of 1.6 runs on B: only a1 matches MODA CT and comes back with its 2
            // frames.
            assertEquals( "EMPTY/2:a1* |", summary( DcDelete.rmiGetPreviewImages( null, filters, "1.6", "admin" ) ) );
            use( caller );
            assertEquals( RunResult.OK, action( "PurgeObjects", "true", "Filter_MODA", "CT" ).runAction1( null, "1.6" ) );
            // One server call for the preview and one for the purge.
            assertEquals( 2, calls.get() );
            assertEquals( List.of( ".storestate", "m1" ), files( "1.6" ) );

            use( caller );
            // Study 1.7 has no .storestate: its preview is empty, while its purge fails.
            assertEquals( "", summary( DcDelete.rmiGetPreviewImages( null, filters, "1.7", "admin" ) ) );
            IMException e = assertThrows( IMException.class, () -> action( "PurgeObjects", "true", "Filter_MODA", "CT" ).runAction1( null, "1.7" ) );
            assertEquals( "No OwnerDevice is set for study", e.getMessage() );
        } finally {
            // Stopped even when an assertion fails.
            server.stop();
        }
    }
}
