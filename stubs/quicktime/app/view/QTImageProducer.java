// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class QTImageProducer extends QTObject implements ImageProducer {
	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void addConsumer(ImageConsumer ic) {
	}

	/**
	 * Always false, even after addConsumer; ImageProducer says registered consumers give true.
	 */
	public boolean isConsumer(ImageConsumer ic) {
		return false;
	}

	public void removeConsumer(ImageConsumer ic) {
	}

	public void startProduction(ImageConsumer ic) {
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}
}
