<%@ page contentType="text/html; charset=UTF-8" import="mellevex.util.LocalizedMessage" %><HTML><BODY style="margin: 4px;">
<A HREF="javascript:parent.hidePreview();"><%= LocalizedMessage.getSimpleMessage( "BUTTON_CLOSE" ) %></A>
<IFRAME name="previewFrame" width="100%" height="90%" frameborder="0"></IFRAME>
</BODY></HTML>
