<%@ page contentType="text/html; charset=UTF-8" import="java.util.Properties,mellevex.actions.DcDelete,mellevex.jsputil.QuickViewImages,mellevex.util.Helper,mellevex.util.LocalizedMessage" %><%
// The objects of cStudy that the filters of the list operation form select
Properties filters = DcDelete.getObjectFilters( request.getParameterMap() );
QuickViewImages qvi = DcDelete.rmiGetPreviewImages( null, filters, request.getParameter( "cStudy" ), request.getParameter( "cUser" ) );
%><HTML><BODY>
<TABLE border=1 cellspacing=0 cellpadding=2 style="border-collapse: collapse;">
<TR class=BgShadow><TH><%= LocalizedMessage.getSimpleMessage( "LABEL_OBJECT" ) %></TH><TH><%= LocalizedMessage.getSimpleMessage( "LABEL_SOP_CLASS" ) %></TH><TH><%= LocalizedMessage.getSimpleMessage( "LABEL_INSTANCE_NUMBER" ) %></TH><TH><%= LocalizedMessage.getSimpleMessage( "LABEL_FRAMES" ) %></TH><TH><%= LocalizedMessage.getSimpleMessage( "LABEL_SIZE" ) %></TH></TR>
<% for( QuickViewImages.QuickViewSeries s : qvi.getSeries() ) { %>
<TR class=BgShadow><TD colspan=5><B><%= Helper.htmlEscape( s.getSeriesUid() ) %></B></TD></TR>
<% for( QuickViewImages.QuickViewObject o : s.getObjects() ) { %>
<TR><TD><%= Helper.htmlEscape( o.getFileName() ) %></TD><TD><%= Helper.htmlEscape( o.getSOPClassUID() ) %></TD><TD><%= Helper.htmlEscape( o.getInstanceNumber() ) %></TD>
<% if( o instanceof QuickViewImages.QuickViewImageObject ) { QuickViewImages.QuickViewImageObject img = (QuickViewImages.QuickViewImageObject)o; %><TD><%= img.getFrameCount() %></TD><TD><%= img.getCols() %> x <%= img.getRows() %></TD>
<% } else { %><TD></TD><TD></TD><% } %></TR>
<% } } %>
</TABLE>
</BODY></HTML>
