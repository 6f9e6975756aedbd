/*
 * Keeps a liveness signal between a group's owner and its members. When the local collaborator
 * owns the group, the constructor schedules a job that broadcasts an empty HeartbeatMessage to all
 * collaborators at a fixed rate. Otherwise it schedules a job that, every client interval, checks
 * whether handleMessage has set the shared heartbeatReceived flag since the previous check, and
 * then clears it. The flag is written on the message thread and cleared on the keep-alive thread,
 * which is why it is atomic. stop must be called to end both the base service and the scheduler.
 */
package com.t4l.collaboration;

import com.google.common.base.Objects;
import com.t4l.debug.Debugger;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollaborationHeartbeatService extends
        AbstractCollaborationService<CollaborationHeartbeatService.HeartbeatMessage>
{
    private final CollaborationGroup group;
    
    private final class SendHeartbeatJob implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The debug mask only skips the send; the schedule keeps running, so heartbeats
                // resume as soon as the mask is cleared.
                if (Debugger.getMask(Debugger.Mask.DISABLE_HEARTBEATS))
                    return;
                
                // Catching CollaborationException keeps one failed send from ending the fixed-rate
                // schedule, since a scheduled task that throws is not run again.
                getTransportLayer().sendMessage(CollaborationGroup.createTransportMessage(group.getSelf(),
                        CollaborationGroup.ALL_COLLABORATORS, new HeartbeatMessage()));
            }
            catch (CollaborationException e)
            {
                // TODO: do something with exceptions.
                e.printStackTrace(); 
            }
        }

    }

    private final class CheckHeartbeatJob implements Runnable
    {
        /**
         * Latches after the first missed interval and is never reset, so the down notice is posted
         * at most once per job, even if heartbeats resume and stop again.
         */
        boolean hasSentMessage = false;
        
        @Override
        public void run()
        {
            if (Debugger.getMask(Debugger.Mask.DISABLE_HEARTBEATS))
                return;
            
            // With a 5000 ms client interval, checks run at 5000, 10000, and so on; a heartbeat
            // arriving anywhere in the preceding 5000 ms window makes the check pass.
            if (heartbeatReceived.get() == false)
            {
                if (!hasSentMessage)
                {
                    try
                    {
                        System.err.println("heartbeat not found " + CollaborationHeartbeatService.this);
                        
                        CollaborationMessage.CollaborationUserMessage m = new CollaborationMessage.CollaborationUserMessage(
                                group.getSelf(), "NETWORK_PERMANENTLY_DOWN", "");
                        
                        // Sent to self so that local listeners of the group learn that the owner
                        // has gone quiet.
                        group.sendMessage(group.getSelf(), m);
                        
                        hasSentMessage = true;
                    }
                    catch (CollaborationException e)
                    {
                        // TODO: do something with exceptions.
                        e.printStackTrace();
                    }
                }
            }
            
            // Clearing after every check means each interval needs its own heartbeat; an old one
            // cannot satisfy later checks.
            heartbeatReceived.set(false);
        }
    }

    /**
     * Carries no data; its arrival alone is the signal. It is Serializable because it travels over
     * the transport layer.
     */
    public static class HeartbeatMessage implements Serializable
    {
        private static final long serialVersionUID = 1L;

        @Override
        public String toString()
        {
            return Objects.toStringHelper(this).toString();
        }
    }

    /**
     * A single thread runs whichever one job the constructor scheduled for this role.
     */
    private final ScheduledExecutorService keepAliveService = Executors
            .newSingleThreadScheduledExecutor(new NamedThreadFactory("CollaborationHeartbeat.KeepAlive"));
    private final AtomicBoolean heartbeatReceived = new AtomicBoolean(false);
    private final long hostIntervalMillis;
    private final long clientIntervalMillis;

    public CollaborationHeartbeatService(CollaborationGroup collaborationGroup,
            CollaborationTransportLayer heartbeatTransportLayer, Executor heartbeatThread, long hostIntervalMillis,
            long clientIntervalMillis)
    {
        super(collaborationGroup.getGroupID(), collaborationGroup.getSelf(), heartbeatTransportLayer,
                HeartbeatMessage.class, heartbeatThread);

        this.group = collaborationGroup;
        this.hostIntervalMillis = hostIntervalMillis;
        this.clientIntervalMillis = clientIntervalMillis;

        // The role is chosen once, and scheduling starts before the constructor returns. The owner
        // sends immediately, with a delay of 0, while a member's first check waits a full client
        // interval, which gives the first heartbeat time to arrive.
        if (this.group.isSelfOwned())
            startOwnerThread();
        else
            startMemberThread();
    }

    @Override
    protected void handleMessage(TransportMessage received, HeartbeatMessage payload)
    {
        // Any heartbeat counts, whoever sent it; the received message and payload are ignored.
        handleHeartbeat();
    }

    protected void handleHeartbeat()
    {
        heartbeatReceived.set(true);
    }

    protected void startOwnerThread()
    {
        keepAliveService.scheduleAtFixedRate(new SendHeartbeatJob(), 0, hostIntervalMillis, TimeUnit.MILLISECONDS);
    }

    protected void startMemberThread()
    {
        // Fixed delay, unlike the owner's fixed rate, measures each interval from the end of the
        // previous check.
        keepAliveService.scheduleWithFixedDelay(new CheckHeartbeatJob(), clientIntervalMillis, clientIntervalMillis,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop()
    {
        super.stop();
        // shutdown lets a job that is already running finish, but starts no further runs.
        this.keepAliveService.shutdown();
    }

}
