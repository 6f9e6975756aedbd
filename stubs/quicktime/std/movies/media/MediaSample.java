// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.util.QTHandle;

public class MediaSample {
	public QTHandle data;
	public int duration;
	public int flags;
	public int numberOfSamples;
	public int time;
}
