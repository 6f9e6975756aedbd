package com.t4l.collaboration;

/**
 * Thrown when the owner of a group does not let this user in: either the request was denied or
 * no answer came in time.
 */
public class CollaborationUserNotApprovedException extends CollaborationException
{
    /**
     * Catch this type to handle both a denial and a timeout. Catch a subclass to tell them apart.
     */
    private static final long serialVersionUID = 1L;

    public CollaborationUserNotApprovedException(String message)
    {
        super(message);
    }

    /** The owner denied the request. */
    public static class Denied extends CollaborationUserNotApprovedException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Takes no arguments; the message text is fixed.
         */
        public Denied()
        {
            super("The request was denied");
        }
    }

    /** The owner did not answer the request in time. */
    public static class TimedOut extends CollaborationUserNotApprovedException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Takes no arguments; the message text is fixed.
         */
        public TimedOut()
        {
            super("The request timed out");
        }
    }
}
