/*
 * The checked exception thrown by the collaboration classes, with the four standard Exception
 * constructors.
 */
package com.t4l.collaboration;

/**
 * Thrown when a collaboration network, group or transport fails.
 */
public class CollaborationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CollaborationException()
    {
        super();
    }

    public CollaborationException(String message)
    {
        super(message);
    }

    public CollaborationException(Throwable cause)
    {
        super(cause);
    }

    public CollaborationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
