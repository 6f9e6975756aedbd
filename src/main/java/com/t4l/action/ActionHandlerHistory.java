package com.t4l.action;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.locking.Lock;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class ActionHandlerHistory {
	private static final class ActionTicketToAction implements
			Function<ActionTicket, Action> {
		@Override
		public Action apply(ActionTicket ticket) {
			return ticket.action;
		}
	}

	private static final class ActionTicketGenerator implements
			Function<Action, ActionTicket> {
		private final Collaborator source;

		private ActionTicketGenerator(Collaborator source) {
			this.source = source;
		}

		@Override
		public ActionTicket apply(Action action) {
			// A ticket built here equals a stored one only when both the action and the
			// collaborator match, so removeAll and removeAllUndone find nothing if the source
			// differs from the one recorded.
			return new ActionTicket(action, source);
		}
	}

	private static final class ActionIDFilter implements
			Predicate<ActionTicket> {
		private final String id;

		public ActionIDFilter(String id) {
			this.id = id;
		}

		@Override
		public boolean apply(ActionTicket ticket) {
			// Compares with the filter's id as receiver, so an action whose getActionID() is null
			// never matches, but a null filter id throws.
			return id.equals(ticket.action.getActionID());
		}
	}

	// Saved state of a performed action, used to decide whether the document
	// is dirty
	private static class ActionStateRecord {
		private final String actionID;
		private final long lastCompleted;
		private final boolean isTransparent;

		public ActionStateRecord(String actionID, long lastCompleted,
				boolean isTransparent) {
			this.actionID = actionID;
			this.lastCompleted = lastCompleted;
			this.isTransparent = isTransparent;
		}

		public String getActionID() {
			return actionID;
		}

		public long getLastCompleted() {
			return lastCompleted;
		}

		public boolean isTransparent() {
			return isTransparent;
		}

	}

	public static class ActionTicket {
		public final Action action;
		public final Collaborator source;
		
		public ActionTicket(Action action, Collaborator source) {
			this.action = action;
			this.source = source;
		}
		/**
		 * Equality covers both the action and the collaborator, which lets tickets be removed from
		 * doneByAll and doneByUser by value.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(action, source);
		}
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof ActionTicket){
				ActionTicket rhs = (ActionTicket) obj;
				return (Objects.equal(action, rhs.action) && Objects.equal(source, rhs.source));
			} else return false;
		}
	}

	/**
	 * Rebuilt by savePerformed and emptied by reset and revertPerformed; isDirty compares
	 * doneByAll against it position by position.
	 */
	private Vector<ActionStateRecord> actionState = new Vector<ActionStateRecord>();

	/**
	 * Only ever added to, so isActionDone stays true after the action is popped, removed, trimmed
	 * or the history is reset.
	 */
	private Set<String> allDoneActionIDs = new HashSet<String>();

	private Map<String, Throwable> actionsWithErrors = new HashMap<String, Throwable>();

	// IDs of actions that were skipped for locking reasons
	private Set<String> actionsSkippedForLocking = new HashSet<String>();

	// A list of all actions performed, from oldest to most recent
	private final Vector<ActionTicket> doneByAll = new Vector<ActionTicket>();
	/**
	 * Per-collaborator view of the same tickets as doneByAll, oldest first; it can lose tickets
	 * (invalidation, invalidateAllUndoRedo) that doneByAll keeps.
	 */
	private final ListMultimap<String, ActionTicket> doneByUser = ArrayListMultimap
			.create();

	// True if an action has been trimmed off because it exceeded the action
	// manager's undo limit
	private boolean forcedDirty = false;

	// A list of all actions that were undone; the most recent one is at the
	// end and is redone first
	private final Vector<ActionTicket> undoneByAll = new Vector<ActionTicket>();
	// Collaborator ID -> an ordered list of ticket objects
	private final ListMultimap<String, ActionTicket> undoneByUser = ArrayListMultimap
			.create();

	public synchronized Action getAction(String id) {
		Predicate<ActionTicket> withID = new ActionIDFilter(id);

		// Looks in done actions first and then undone ones; the first ticket with a matching ID
		// wins.
		ActionTicket found = Iterables.find(this.doneByAll, withID, null);
		if (found == null) {
			found = Iterables.find(this.undoneByAll, withID, null);
		}
		if (found == null) {
			return null;
		}
		return found.action;
	}

	public synchronized void add(Action action, Collaborator source,
			Action.ActionContext context) {

		ActionTicket ticket = new ActionTicket(action, source);
		this.doneByAll.add(ticket);
		doneByUser.put(source.getCollaboratorID(), ticket);

		allDoneActionIDs.add(action.getActionID());
		// Trim after adding, so the new ticket counts toward the undo limit and only the oldest
		// entries are dropped.
		trimDoneVector();

		// Now prune out any actions that are no longer possible due to this
		invalidateUndoRedo(action, source.getCollaboratorID(), context);
	}

	public synchronized boolean isActionWithError(String actionID) {
		return actionsWithErrors.containsKey(actionID);
	}

	public synchronized Throwable getErrorForAction(String actionID) {
		return actionsWithErrors.get(actionID);
	}

	public synchronized void addActionWithError(Action action, Throwable t) {
		actionsWithErrors.put(action.getActionID(), t);
	}

	public synchronized boolean isSkippedAction(String actionID) {
		return actionsSkippedForLocking.contains(actionID);
	}

	public synchronized void addSkippedActions(Collection<? extends Action> skipped) {
		for (Action a : skipped) {
			actionsSkippedForLocking.add(a.getActionID());
		}
	}

	/**
	 * Prunes out any actions of other collaborators that are no longer possible
	 * because their locks conflict with the specified action
	 * 
	 * @param action
	 *            The newly registered action, which may prevent undoing of
	 *            older actions
	 */
	public synchronized void invalidateUndoRedo(Action action,
			String sourceID, 
			Action.ActionContext context
			) {
		invalidateUserVectors(action, sourceID, context, doneByUser);
		invalidateUserVectors(action, sourceID, context, undoneByUser);
	}
	
	public synchronized void invalidateUndoRedo(Collection<? extends Lock> locks,
			String sourceID, 
			Action.ActionContext context
			) {
		invalidateUserVectors(locks, sourceID, context, doneByUser);
		invalidateUserVectors(locks, sourceID, context, undoneByUser);
	}

	private synchronized void invalidateUserVectors(final Action action,
			String sourceID, Action.ActionContext context,
			ListMultimap<String, ActionTicket> toInvalidate) {
		// The locks come from the action within the given context, so the same action can
		// invalidate different tickets in different contexts.
		Collection<? extends Lock> locks = action.getRequiredLocks(context);

		invalidateUserVectors(locks, sourceID, context, toInvalidate);
	}

	private synchronized void invalidateUserVectors(Collection<? extends Lock> locks,
			String sourceID, Action.ActionContext context,
			ListMultimap<String, ActionTicket> toInvalidate) {
		// Copy the keys because the values for some users may be replaced
		List<String> collaborators = Lists.newArrayList(toInvalidate.keySet());

		// Let's go vector by vector
		for (String collaboratorID : collaborators) {
			// Skip the user who actually initiated the action
			if (collaboratorID.equals(sourceID)) continue;

			List<ActionTicket> tickets = toInvalidate.get(collaboratorID);

			// Keeps only the tickets after the last conflicting one. For example, with tickets A,
			// B, C and a conflict at B, only C survives, because undoing past B is no longer
			// possible.
			List<ActionTicket> newTickets = Lists.newArrayList();
			for (ActionTicket ticket : tickets) {
				if (Lock.conflicts(locks, ticket.action.getRequiredLocks(context))) {
					// A conflict discards everything collected before it
					newTickets.clear();
				} else {
					newTickets.add(ticket);
				}
			}
			// Replacing with an empty list drops the key, which is why the key set was copied
			// before the loop.
			toInvalidate.replaceValues(collaboratorID, newTickets);
		}
	}

	public synchronized void addUndone(Action action,
			Collaborator source,
			Action.ActionContext context) {
		ActionTicket ticket = new ActionTicket(action, source);
		this.undoneByAll.add(ticket);
		undoneByUser.put(source.getCollaboratorID(), ticket);

		// A redo entry from one user also invalidates other users' conflicting undo and redo
		// entries.
		invalidateUndoRedo(action, source.getCollaboratorID(), context);
	}

	public synchronized boolean canRedo(Collaborator source) {
		return getActionsToRedo(source).size() > 0;
	}

	public synchronized boolean canUndo(Collaborator source) {
		return getActionsToUndo(source).size() > 0;
	}

	public synchronized void clearUndo(Collaborator source) {
		final List<ActionTicket> removed = undoneByUser.removeAll(source.getCollaboratorID());

		// Takes the same tickets out of the global list so that the undone count and peekUndo
		// match.
		undoneByAll.removeAll(removed);
	}

	// This method gets the list of actions that would be redone if the user
	// pressed redo
	public synchronized Collection<Action> getActionsToRedo(Collaborator source) {
		List<Action> actionsToRedo = Lists.newArrayList();
		List<ActionTicket> uu = undoneByUser.get(source.getCollaboratorID());
		if (uu.size() == 0) {
			return actionsToRedo;
		}
		// The most recent undone action always comes first, followed by the transparent actions
		// just before it, newest to oldest.
		actionsToRedo.add(Iterables.getLast(uu).action);
		// Now go backwards adding transparent actions, stopping at the first
		// non-transparent action
		for (int ai = uu.size() - 2; ai >= 0; ai--) {
			ActionTicket ticket = uu.get(ai);
			if (!ticket.action.isTransparent())
				break;
			actionsToRedo.add(ticket.action);
		}
		return actionsToRedo;
	}

	// This method gets the list of actions that would be undone if the user
	// pressed undo
	public synchronized Collection<Action> getActionsToUndo(Collaborator source) {
		List<ActionTicket> actionTicketsToUndo = Lists.newArrayList();

		List<ActionTicket> doneBySource = doneByUser.get(source
				.getCollaboratorID());

		if (doneBySource.size() > 0) {
			// Walks back from the newest, including transparent actions, and stops after the first
			// non-transparent one is added. For example, [X, T1, T2] with T transparent gives T2,
			// T1, X.
			for (int d = doneBySource.size() - 1; d >= 0; d--) {
				actionTicketsToUndo.add(doneBySource.get(d));
				if (!doneBySource.get(d).action.isTransparent()) {
					break;
				}
			}
		}

		return Collections2.transform(actionTicketsToUndo, new ActionTicketToAction());
	}

	public synchronized int getPerformedActionCount() {
		return doneByAll.size();
	}

	public synchronized int getUndoneActionCount() {
		return undoneByAll.size();
	}

	public synchronized boolean isActionDone(String actionID) {
		return allDoneActionIDs.contains(actionID);
	}

	public synchronized boolean isDirty() {
		final boolean debugThis = false;
		{
			if (forcedDirty) {
				if (debugThis)
					System.out.println(" isDirty() = true (forcedDirty==true)");
				return true;
			}
		}
		int actionStateSize = 0;
		if (actionState != null) {
			actionStateSize = actionState.size();
		}
		int doneSize = doneByAll.size();

		// Ignore trailing transparent actions on both sides
		for (; doneSize > 0 && doneByAll.get(doneSize - 1).action.isTransparent(); doneSize--);
		for (; actionStateSize > 0
				&& actionState.get(actionStateSize - 1).isTransparent(); actionStateSize--);
		
		boolean transparentOnly = (actionStateSize == doneSize);

		if (!transparentOnly) {
			if (debugThis)
				System.out.println(" isDirty() = true (actionStateSize=" + actionStateSize + " doneSize="
						+ doneSize + ")");
			return true;
		}

		// The counts match here; now check that each saved position holds the same action ID.
		if (actionState != null) {
			for (int a = 0; a < actionState.size(); a++) {
				ActionStateRecord savedAction = actionState.get(a);
				// If fewer actions are done now declare dirty
				if (a >= doneByAll.size()) {
					if (debugThis) {
						System.out.println(" isDirty() = true (a = " + a
								+ " actionState.size() = " + actionState.size()
								+ " done.size() = " + doneByAll.size() + ")");
					}
					return true;
				}
				Action doneAction = doneByAll.get(a).action;
				// Is it a different action?
				if (!Objects.equal(doneAction.getActionID(), savedAction.getActionID())) {
					if (debugThis) {
						System.out.println(" isDirty() = true (savedAction ID "
								+ savedAction.getActionID()
								+ " doneAction instanceof "
								+ doneAction.getClass().getName() + ")");
					}
					return true;
				}
				// Is it the same action but executed again at a later time?
				if (doneAction.getLastCompleted() != savedAction.lastCompleted
						&& !doneAction.isTransparent()) {
					if (debugThis) {
						System.out.println(" isDirty() = true (action[" + a
								+ "] instanceof "
								+ doneAction.getClass().getName() + ")");
					}
				}
			}
		}
		if (debugThis) {
			System.out.println(" isDirty() = false");
		}
		return false;
	}

	public synchronized Action peek() {
		if (doneByAll.size() == 0)
			return null;
		return doneByAll.lastElement().action;
	}

	public synchronized Action peekUndo() {
		if (undoneByAll.size() == 0)
			return null;
		return undoneByAll.lastElement().action;
	}

	public synchronized Action pop(Collaborator source) {
		List<ActionTicket> doneBySource = doneByUser.get(source
				.getCollaboratorID());
		if (doneBySource.size() == 0)
			return null;

		final ActionTicket poppedTicket = doneBySource.remove(doneBySource
				.size() - 1);

		// Removes by ticket equality, so it removes the first equal ticket in doneByAll, which may
		// be an older entry of the same action and source.
		this.doneByAll.remove(poppedTicket);

		return poppedTicket.action;
	}

	public synchronized Action popUndo(final Collaborator source) {
		List<ActionTicket> undoneBySource = undoneByUser.get(source
				.getCollaboratorID());
		if (undoneBySource.size() == 0)
			return null;

		final ActionTicket poppedTicket = undoneBySource.remove(undoneBySource
				.size() - 1);
		this.undoneByAll.remove(poppedTicket);

		return poppedTicket.action;
	}
	
	public synchronized boolean remove(Action a) {
		Predicate<ActionTicket> withID = new ActionIDFilter(a.getActionID());

		ActionTicket ticket = Iterables.find(doneByAll, withID, null);
		if (ticket != null) {
			this.doneByAll.remove(ticket);
			// Removes from the per-user list too, so a later pop or undo for that user cannot
			// return the removed action.
			this.doneByUser.remove(ticket.source.getCollaboratorID(), ticket);
			return true;
		}

		ticket = Iterables.find(undoneByAll, withID, null);
		if (ticket != null) {
			this.undoneByAll.remove(ticket);
			this.undoneByUser.remove(ticket.source.getCollaboratorID(), ticket);
			return true;
		}
		return false;
	}	

	/**
	 * Removes a collection of performed actions of the given source. This
	 * doesn't check whether an action is removable - it can remove any action.
	 */
	synchronized void removeAll(Collection<Action> actionsToUndo, Collaborator source) {
		// The transform is lazy, so tickets are created again on each pass over the collection;
		// equality by action and source makes this harmless.
		Collection<ActionTicket> ticketsToRemove = Collections2.transform(actionsToUndo, 
				new ActionTicketGenerator(source));

		doneByAll.removeAll(ticketsToRemove);
		for (ActionTicket ticket : ticketsToRemove) {
			this.doneByUser.remove(source.getCollaboratorID(), ticket);
		}
	}

	/**
	 * Removes a collection of undone actions of the given source.
	 * 
	 * @param actionsToRedo
	 */
	synchronized void removeAllUndone(Collection<Action> actionsToRedo, Collaborator source) {
		Collection<ActionTicket> ticketsToRemove = Collections2.transform(actionsToRedo,
				new ActionTicketGenerator(source));

		undoneByAll.removeAll(ticketsToRemove);
		for (ActionTicket ticket : ticketsToRemove) {
			this.undoneByUser.remove(source.getCollaboratorID(), ticket);
		}
	}

	public synchronized void reset() {
		doneByAll.clear();
		doneByUser.clear();
		undoneByAll.clear();
		undoneByUser.clear();
		// forcedDirty is not cleared here, unlike in revertPerformed.
		actionState.clear();
	}

	public synchronized void revertPerformed() {
		if (actionState != null) {
			actionState.clear();
		}
		doneByAll.clear();
		doneByUser.clear();
		undoneByAll.clear();
		undoneByUser.clear();
		setForcedDirty(false);
	}


	public synchronized void savePerformed() {
		setForcedDirty(false);
		// A new vector replaces the old one instead of clearing it, so earlier records are not
		// changed.
		actionState = new Vector<ActionStateRecord>();
		for (int a = 0; a < doneByAll.size(); a++) {
			Action action = doneByAll.get(a).action;
			ActionStateRecord stateRecord = new ActionStateRecord(
					action.getActionID(),
					action.getLastCompleted(),
					action.isTransparent());
			
			this.actionState.add(stateRecord);
		}
	}

	public synchronized void setForcedDirty(boolean newState) {
		this.forcedDirty = newState;
	}

	private void trimDoneVector() {
		// If we are under the limit already then return
		if (doneByAll.size() < ActionManager.undoLimit)
			return;

		// Count the number of non-transparent actions. Transparent actions
		// don't count toward the limit, so we can't just compare the vector
		// size to the undo limit.
		int v = 0;

		for (int i = 0; i < doneByAll.size(); i++) {
			if (!doneByAll.get(i).action.isTransparent()) {
				v++;
			}
		}

		// If the number of non-transparent actions is greater than the limit
		// then trim it
		if (v > ActionManager.undoLimit) {
			long needToTrim = v - ActionManager.undoLimit;
			while (needToTrim > 0 && doneByAll.size() > 0) {
				Action action = doneByAll.get(0).action;
				if (!action.isTransparent()) {
					needToTrim--;
					// Losing a non-transparent action means the saved state can no longer be
					// matched, so the document is marked dirty until the next save or revert.
					setForcedDirty(true);
				}
				// Transparent actions at the front are removed too, but they do not reduce
				// needToTrim.
				ActionTicket removed = doneByAll.remove(0);
				doneByUser.remove(removed.source.getCollaboratorID(), removed);
			}
		}
	}

	/**
	 * Invalidate all undo/redo collaborator data for all collaborators for all
	 * items on record
	 */
	public void invalidateAllUndoRedo() {
		// Only the per-user lists are emptied; the global lists and counts remain, so no one can
		// undo or redo while peek still works.
		doneByUser.clear();
		undoneByUser.clear();
	}
}
