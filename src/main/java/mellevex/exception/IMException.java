package mellevex.exception;

/**
 * A failure of the application that the user is told about.
 */
public class IMException extends Exception
{
    private static final long serialVersionUID = 1L;

    public IMException(String msg) {
        super( msg );
    }
}
