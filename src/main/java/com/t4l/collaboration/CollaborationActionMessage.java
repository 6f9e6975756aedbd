/*
 * Tells collaborators to do, undo or redo an action, with its type set to one of the three
 * constants and a list of recipients. The do form also carries the action, its ID and the
 * resources the action published.
 */
package com.t4l.collaboration;

import java.io.Serializable;
import java.util.Map;

/**
 * A message that does, undoes or redoes an action on the shared document.
 */
public class CollaborationActionMessage extends CollaborationMessage
{
    private static final long serialVersionUID = 1L;

    /**
     * These three values are the message types passed to the constructor.
     */
    public static final String DO_ACTION = "DO_ACTION";
    public static final String UNDO_ACTION = "UNDO_ACTION";
    public static final String REDO_ACTION = "REDO_ACTION";

    /**
     * Stored and returned as the same array that was given, with no copy made.
     */
    private final Collaborator[] recipients;

    public CollaborationActionMessage(Collaborator source, String messageType, Collaborator[] recipients)
    {
        super(source, messageType, null);
        this.recipients = recipients;
    }

    public Collaborator[] getRecipients()
    {
        return recipients;
    }

    /**
     * Carries an action (as serialized bytes, or the action itself) with its ID and the resources
     * it published.
     */
    public static class CollaborationDoActionMessage extends CollaborationActionMessage
    {
        private static final long serialVersionUID = 1L;

        /**
         * Typed as Object because it may be either serialized bytes or the action object itself.
         */
        private final Object action;
        private final String actionID;
        /**
         * Maps names to the resources the action published, so members receiving the action can
         * have them along with it.
         */
        private final Map<String, Serializable> publishedResources;

        public CollaborationDoActionMessage(Collaborator source, String messageType, Collaborator[] recipients,
                Object action, String actionID, Map<String, Serializable> publishedResources)
        {
            super(source, messageType, recipients);
            this.action = action;
            this.actionID = actionID;
            this.publishedResources = publishedResources;
        }

        public Object getAction()
        {
            return action;
        }

        public String getActionID()
        {
            return actionID;
        }

        public Map<String, Serializable> getPublishedResources()
        {
            return publishedResources;
        }
    }
}
