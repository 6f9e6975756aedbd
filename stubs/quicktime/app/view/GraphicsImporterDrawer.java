// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.app.view;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer extends QTObject {
	public GraphicsImporterDrawer(GraphicsImporter importer) throws StdQTException {
		throw QTSession.unavailable();
	}
}
