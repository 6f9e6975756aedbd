package com.t4l.collaboration;

/**
 * A collaboration failure caused by the network or transport underneath it.
 */
public class CollaborationIOException extends CollaborationException
{
    private static final long serialVersionUID = 1L;

    public CollaborationIOException(String message)
    {
        super(message);
    }

    /**
     * Wraps the underlying failure, such as a JMSException, as its cause.
     */
    public CollaborationIOException(Throwable cause)
    {
        super(cause);
    }
}
