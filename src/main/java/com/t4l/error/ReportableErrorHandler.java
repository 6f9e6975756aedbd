package com.t4l.error;

import com.t4l.NonReportableException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;

/**
 * Decides which errors the user is offered to report (by sending the session log).
 */
public class ReportableErrorHandler {
	/**
	 * Whether t is worth reporting: false when there is none, or when it (or a cause of it)
	 * is a cancellation or an error already explained to the user.
	 */
	public static boolean reportThrowable(Throwable t) {
		if (t == null)
			return false;
		// Walks the whole cause chain, so a cancellation wrapped in another exception is still not
		// reported.
		for (Throwable t2 = t; t2 != null; t2 = t2.getCause()) {
			if (t2 instanceof UserCancelledException || t2 instanceof com.obberex.UserCancelledException
					|| t2 instanceof NonReportedException || t2 instanceof NonReportableException
					|| t2 instanceof UserFriendlyException)
				return false;
			// Stops the walk at a throwable that returns itself as its cause.
			if (t2.getCause() == t2)
				break;
		}
		return true;
	}
}
