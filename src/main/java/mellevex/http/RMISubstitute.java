/*
 * Carries a Callable from one device to another over HTTP. invokeThere serializes the call, posts
 * it to the device URL from dotcom.conf and reads back one serialized object. On the receiving
 * side doPost deserializes the Callable, runs it, and writes back its result or the exception it
 * threw. Both ends therefore need the class of the call and of its result on their class path, and
 * a Throwable that comes back is raised on the caller as an RMIException.
 */
package mellevex.http;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remote calls between devices running this program: the serialized call is posted to the
 * device's URL, run there by doPost, and its result or exception is sent back.
 */
public class RMISubstitute extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    public static Object invokeThere(RMIContext context, String device, Callable call)
        throws IMException, RMIException, IOException, ClassNotFoundException
    {
        String sUrl = DotcomConfig.getDevice( device ).getUrl();
        if( sUrl == null ) {
            throw new IMException( "Unknown device: " + device );
        }
        Object res;
        try {
            HttpURLConnection c = (HttpURLConnection)new URL( sUrl ).openConnection();
            c.setDoOutput( true );
            // The stream is written and closed before getInputStream, which sends the request and
            // waits for the response.
            try( ObjectOutputStream out = new ObjectOutputStream( c.getOutputStream() ) ) {
                out.writeObject( call );
            }
            try( ObjectInputStream in = new ObjectInputStream( c.getInputStream() ) ) {
                res = in.readObject();
            }
        } catch( IOException e ) {
            throw new RMIException( "Call to " + device + " failed: " + e );
        }
        if( res instanceof Throwable ) {
            throw new RMIException( device + ": " + res );
        }
        return res;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object res;
        try( ObjectInputStream in = new ObjectInputStream( request.getInputStream() ) ) {
            // Any exception from reading or running the call, ClassNotFoundException included,
            // becomes the answer instead of failing the request.
            res = ( (Callable)in.readObject() ).call();
        } catch( Exception e ) {
            res = e;
        }
        response.setContentType( "application/octet-stream" );
        try( ObjectOutputStream out = new ObjectOutputStream( response.getOutputStream() ) ) {
            out.writeObject( res );
        }
    }
}
