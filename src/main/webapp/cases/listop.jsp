<%@ page contentType="text/html; charset=UTF-8" import="mellevex.actions.DcDelete,mellevex.imsession.IMSession,mellevex.util.Helper,mellevex.util.LocalizedMessage" %><%
// The list operation page of the Purge action: its settings form, Save and Run
IMSession imSession = new IMSession( request, out );
String sUser = request.getParameter( "cUser" );
String sList = request.getParameter( "cList" );
String sStudy = request.getParameter( "cStudy" );
DcDelete action = new DcDelete();
%><HTML><HEAD><TITLE><%= LocalizedMessage.getSimpleMessage( "ACTIONS_PURGE" ) %></TITLE>
<%
if( imSession.regRights.indexOf( action.getReqRights() ) < 0 ) {
    out.println( "</HEAD><BODY>" + LocalizedMessage.getSimpleMessage( "LABEL_NO_RIGHTS" ) + "</BODY></HTML>" );
    return;
}
action.init( sUser, sList );
String sResult = null;
if( request.getParameter( "cSave" ) != null ) {
    // processParamInput only sets flags, so it starts from no settings
    action.processParamInput( request.getParameterMap(), imSession );
    action.save();
} else {
    action.load();
    if( request.getParameter( "cRun" ) != null ) {
        try {
            sResult = action.runAction1( imSession, sStudy ).toString();
        } catch( Exception e ) {
            sResult = e.getMessage();
        }
    }
}
action.printScripts( imSession );
%><SCRIPT language="JavaScript">
function confirmSave() {
 return confirm('<%= action.getEnableWarning() %>');
}
</SCRIPT>
</HEAD><BODY>
<FORM id="listopForm" method=POST>
<INPUT type="hidden" name="cUser" value="<%= Helper.htmlEscape( sUser ) %>">
<INPUT type="hidden" name="cList" value="<%= Helper.htmlEscape( sList ) %>">
<TABLE>
<TR class=BgShadow><TD align=right><%= LocalizedMessage.getSimpleMessage( "LABEL_STUDY" ) %>:</TD><TD><INPUT type="text" name="cStudy" size=60 value="<%= Helper.htmlEscape( sStudy ) %>"></TD></TR>
<% action.printParamInput( imSession ); %>
</TABLE>
<% action.printExtraButtons( imSession ); %>
<INPUT type="submit" name="cSave" value="<%= LocalizedMessage.getSimpleMessage( "BUTTON_SAVE" ) %>" onClick="return confirmSave()">
<INPUT type="submit" name="cRun" value="<%= LocalizedMessage.getSimpleMessage( "BUTTON_RUN" ) %>">
</FORM>
<% if( sResult != null ) { %><P id="result"><%= LocalizedMessage.getSimpleMessage( "LABEL_RESULT" ) %>: <%= Helper.htmlEscape( sResult ) %></P><% } %>
<% action.printMisc( imSession ); %>
</BODY></HTML>
