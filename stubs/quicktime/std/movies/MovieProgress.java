// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

public interface MovieProgress {
	int execute(Movie movie, int message, int whatOperation, float percentDone);
}
