// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.app.time;

public class TaskAllMovies {
	/** Starts the task that services all open movies; without QuickTime no movie can be open, so there is nothing to service. */
	public static void addMovieAndStart() {
	}
}
