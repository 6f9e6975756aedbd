/*
 * Fronts a handler and a dispatcher that it owns, and gives both the same collaboration group.
 * Most methods forward to the handler, while undo and redo go to the dispatcher. perform routes
 * each action by its buffering flag. A buffered action is performed on the handler at once and
 * held in bufferedAction. Any other action first flushes that held action and then goes to the
 * dispatcher, so the held action is dispatched ahead of it. A static block keeps undoLimit in step
 * with a roaming preference.
 */
package com.t4l.action;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.locking.Lock;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.window.WindowManager;

import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.TimerTask;

/**
 * Central entry point for performing, undoing and redoing actions.
 */
public class ActionManager {

	public static enum ActionType { DO, UNDO, REDO, EXTRA }

	final ActionHandler handler = new ActionHandler();
	final ActionDispatcher dispatcher = new ActionDispatcher();
	
	/**
	 * Goes through setCollaborationGroup so that the handler and the dispatcher start with the
	 * same group.
	 */
	public ActionManager(CollaborationGroup group) {
		setCollaborationGroup(group);
	}

	public String getQueueStateID() {
		return handler.getQueueStateID();
	}
	
	public CollaborationGroup getCollaborationGroup() {
		return handler.getCollaborationGroup();
	}
	
	public void addActionHook(Action action, ActionHook hook) {
		handler.addActionHook(action, hook);
	}
	
	public void removeActionHook(Action action, ActionHook hook) {
		handler.removeActionHook(action, hook);
	}
	
	/**
	 * The wrapper hook ignores both the context and the action it is given, and just runs the
	 * runnable.
	 */
	public void addActionHook(Action action, final Runnable runnable) {
		addActionHook(action, new ActionHook() {
			@Override
			public void run(Action.ActionContext context, Action action) {
				runnable.run();
			}
		});
	}
	
	public void runHooks(Action.ActionContext context, Action action) {
		handler.runHooks(context, action);
	}
	
	/**
	 * Both parts must share one group, because bufferAction takes the local collaborator from the
	 * dispatcher's group while the handler records the action.
	 */
	public void setCollaborationGroup(CollaborationGroup group) {
		handler.setCollaborationGroup(group);
		dispatcher.setCollaborationGroup(group);
	}	
	
	public Action popSelfAction() {
		return handler.popSelfAction();
	}
	
	public Action.InitiatingActionContext newActionContext() {
		return handler.newActionContext();
	}
	
	public Action.InitiatingActionContext getActionContext() {
		return handler.getActionContext();
	}
	
	/**
	 * Checked exceptions from the dispatcher are rethrown wrapped in a RuntimeException, so
	 * callers see only unchecked failures.
	 */
	public boolean redo() {
		try {
			return dispatcher.redo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean removeAction(Action action) {
		return handler.removeAction(action);
	}
	

	public void reset() {
		handler.reset();
	}
	
	public void revertPerformed() {
		handler.revertPerformed();
	}
	
	public void savePerformed() {
		handler.savePerformed();
	}
	
	public void setDocumentEditor(DocumentEditor doc) {
		handler.setDocumentEditor(doc);
	}
	
	public void setForcedDirty(boolean newState) {
		handler.setForcedDirty(newState);
	}

	@Override
	public String toString() {
		return handler.toString();
	}

	public void undo() {
		try {
			dispatcher.undo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Deprecated
	public void waitForActionsToFinish() {
		handler.waitForActionsToFinish();
	}

	public Action waitForAction(String actionID) {
		return handler.waitForAction(actionID, -1L);
	}

	public Action waitForAction(String actionID, long optionalTimeout) {
		return handler.waitForAction(actionID, optionalTimeout);
	}

	public DocumentEditor getDocumentEditor() {
		return handler.getDocumentEditor();
	}

	public int getPendingActionCount() {
		return handler.getPendingActionCount();
	}

	public int getPerformedActionCount() {
		return handler.getPerformedActionCount();
	}

	public int getUndoneActionCount() {
		return handler.getUndoneActionCount();
	}

	public boolean isDirty() {
		return handler.isDirty();
	}

	public Action peek() {
		return handler.peek();
	}

	// The "glue" method that binds local and network handling together.
    // Locally buffered actions are held back, everything else goes to the
    // dispatcher
    public void perform(final Action ac) throws LockedException {
        try {
        	DocumentEditor docEditor = getDocumentEditor();
    		boolean headless = GraphicsEnvironment.isHeadless();
    		
    		// The mode is filled in only when there is an editor, the environment is not headless
    		// and the root frame is an ApplicationFrame. Any error while reading the mode is
    		// logged and the action still goes ahead.
    		if(docEditor != null && !headless && docEditor.getRootFrame() instanceof ApplicationFrame) {
    			// A mode already set on the action is left unchanged.
    			if(ac.getActionMode() == null) {
		    		try { 
		    			ac.setActionMode(((ApplicationFrame)docEditor.getRootFrame()).getVisualCanvasPanel().getMode()); 
		    		} catch(Throwable t) { ErrorManager.println(t); }
    			}
    		}

    		if (ac.isBufferedLocally()) {
    			bufferAction(ac);
    		} else {
    			// Flushing first keeps the order. For example, if A is held and a non-buffered B
    			// arrives, A reaches the dispatcher before B.
    			flushBufferedAction();
    			if(Debugger.isDebugging())
    				System.out.println("ActionManager:: submitting for "+ ac.getActionID());
    			dispatcher.perform(ac);
    		}
        } catch (LockedException e) {
        	throw e;
        } catch (Exception e) {
        	throw new RuntimeException(e);
        }
    }

    /**
     * The default is 50. ActionHandlerHistory trims its oldest done actions once the count of
     * non-transparent actions goes past this value.
     */
    public static long undoLimit = 50L;
    static {
    	// Without roaming preferences the value stays at its default of 50.
    	if (PreferenceManager.roaming != null) {
			PropertyChangeListener tmp = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// A null event or a null property name is treated like a change to the
					// undo-limit key, so the value is read again.
					String name = evt == null ? null : evt.getPropertyName();
					if (name == null
							|| name.equals(UndoLimitPreference.prefKey))
						undoLimit = PreferenceManager.roaming.getLong(
								UndoLimitPreference.prefKey, 50);
				}
			};
			// Calling the listener once with null loads the stored value right away, before any
			// change event arrives.
			tmp.propertyChange(null);
			PreferenceManager.roaming.addPropertyChangeListener(tmp);
		}
    }
    
    /**
     * Holds the latest locally buffered action that has not yet been dispatched. It is null when
     * nothing is pending.
     */
    Action bufferedAction;

    public void addActionListener(ActionManagerListener l) {
        handler.addActionListener(l);
    }
    
    public void removeActionListener(ActionManagerListener l) {
        handler.removeActionListener(l);
    }    
    
    public void addLockingListener(CollaborationGroup.LockingListener l) {
    	handler.addLockingListener(l);
    }
    
    public void addPreActionListener(ActionManagerListener l) {
    	handler.addPreActionListener(l);
    }    
    

    public boolean canRedo() {
    	return handler.canRedo();
    }

    public boolean canUndo() {
    	return handler.canUndo();
    }

    public static void cleanMemory() {
    	final TimerTask cleanMemory = new TimerTask() {
            @Override
            public void run() {
                System.out.println("ActionManager running gc");
                long start = System.currentTimeMillis();
                System.gc();
                System.runFinalization();
                System.out.println("cleanMemory: " + (System.currentTimeMillis() - start)
                        + "ms");
            }
        };
    	// The collection task is scheduled only while the application is not quitting.
    	if(!WindowManager.isTryingToQuit()) {
    		BackgroundRunnableScheduler.scheduleTimedRunnable(cleanMemory, 1, false);
    	}
    }
    
    public void release() {
    	// The dispatcher is released before the handler.
    	dispatcher.release();
    	handler.release();
    }
    
	// ------------------------------------------------------------------------------
	//  Partials
	// ------------------------------------------------------------------------------
	
	public boolean acquireLocks(long transactionID, Collection<? extends Lock> locks) {
		return handler.acquireLocks(transactionID, locks);
	}
	
	public boolean releaseLocks(long transactionID, Collection<? extends Lock> locks) {
		return handler.releaseLocks(transactionID, locks);
	}
	
	public boolean areLocksAvailable(long lockID, Collection<? extends Lock> locks) {
		return handler.areLocksAvailable(lockID, locks);
	}

	public boolean hasLocks(long lockID, final Collection<? extends Lock> locks) {
		return handler.hasLocks(lockID, locks);
	}	
	
	// ------------------------------------------------------------------------------
	//  Buffering
	// ------------------------------------------------------------------------------	
	
	protected void bufferAction(final Action ac) throws Exception {
		// Perform locally right away; it is dispatched when the buffer is
		// flushed
		handler.perform(ac, dispatcher.collaborationGroup.getSelf());
		// The handler has already performed ac. If ac cannot concatenate with the held action, the
		// held one is flushed. If it can, the held one is replaced without being dispatched. For
		// example, with A held and B joined onto it, only B is dispatched later.
		if(bufferedAction != null && !ac.concatenate(getActionContext(), bufferedAction)) {
			flushBufferedAction();
		}
		bufferedAction = ac;
	}

    public void flushBufferedAction() throws Exception {
    	if(bufferedAction!=null) {
    		try {
    			// The flags are changed before dispatch so the dispatcher handles the action as a
    			// buffer flush rather than as a new local buffer.
    			bufferedAction.setBufferedLocally(false);
    			bufferedAction.setFlushingBuffer(true);
    			dispatcher.perform(bufferedAction);
    		} finally {
    			// The buffer is cleared even if dispatch throws, so a failed action is not sent
    			// again on the next flush.
    			bufferedAction = null;
    		}	
    	}
    }	
}
