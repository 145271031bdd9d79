package com.erad.rmisubstitute;

/**
 * A remote call that failed, or whose answer was an exception.
 */
public class RMIException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RMIException(String msg) {
        super( msg );
    }
}
