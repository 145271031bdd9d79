package mellevex.imsession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * What a page knows of its request. The rights come from users.conf for the user named by the
 * cUser parameter, which stands in for sign-in.
 */
public class IMSession
{
    public JspWriter out;
    public boolean bIsMSIE;
    public String regRights;

    public IMSession(HttpServletRequest request, JspWriter out) {
        this.out = out;
        String sAgent = request.getHeader( "User-Agent" );
        bIsMSIE = sAgent != null && ( sAgent.contains( "MSIE" ) || sAgent.contains( "Trident" ) );
        String sUser = request.getParameter( "cUser" );
        String sRights = ( sUser == null ) ? null : IMEnv.getConfigProperty( "users.conf", sUser );
        regRights = ( sRights == null ) ? "" : sRights.trim();
    }
}
