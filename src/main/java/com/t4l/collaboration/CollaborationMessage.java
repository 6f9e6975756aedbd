package com.t4l.collaboration;

import com.t4l.swing.TaskDescription;

import java.io.Serializable;
import java.util.UUID;

/**
 * A message sent to the members of a collaboration group. Each message gets a unique ID when it is
 * made.
 */
public class CollaborationMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Set once when the message is made. Java deserialization restores the field rather than
     * running this initializer, so a received copy keeps the sender's ID.
     */
    private final String messageID = UUID.randomUUID().toString();
    private final Collaborator source;
    private final String messageType;
    private final Serializable content;

    public CollaborationMessage(Collaborator source, String messageType, Serializable content)
    {
        this.source = source;
        this.messageType = messageType;
        this.content = content;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public Collaborator getSource()
    {
        return source;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public Serializable getContent()
    {
        return content;
    }

    @Override
    public String toString()
    {
        // The simple class name tells user messages from save messages in logs.
        return getClass().getSimpleName() + "[" + messageType + " from " + source + " id " + messageID + "]";
    }

    /**
     * A message about users: joining, leaving, requests to join and their answers, polls.
     */
    public static class CollaborationUserMessage extends CollaborationMessage
    {
        private static final long serialVersionUID = 1L;

        public CollaborationUserMessage(Collaborator source, String messageType, String text)
        {
            super(source, messageType, text);
        }

        /**
         * The cast always succeeds, because the only constructor takes the content as a String.
         */
        public String getText()
        {
            return (String) getContent();
        }
    }

    /**
     * A message about a save of the shared document; it carries the task that tracks the save.
     */
    public static class CollaborationSaveMessage extends CollaborationMessage
    {
        private static final long serialVersionUID = 1L;

        private final Collaborator[] recipients;
        private final TaskDescription taskDescription;

        /**
         * The recipients array is kept as given. The task description travels with the message, so
         * it must be serializable too.
         */
        public CollaborationSaveMessage(Collaborator source, Collaborator[] recipients, String messageType,
                Serializable content, TaskDescription taskDescription)
        {
            super(source, messageType, content);
            this.recipients = recipients;
            this.taskDescription = taskDescription;
        }

        public Collaborator[] getRecipients()
        {
            return recipients;
        }

        public TaskDescription getTaskDescription()
        {
            return taskDescription;
        }
    }
}
