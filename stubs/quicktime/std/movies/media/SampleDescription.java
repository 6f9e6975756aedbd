// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies.media;

import quicktime.QTObject;

public class SampleDescription extends QTObject {
	protected SampleDescription() {
	}
}
