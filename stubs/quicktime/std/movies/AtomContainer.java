// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std.movies;

import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.util.QTHandle;

/**
 * Every member throws StdQTException, where QuickTime for Java builds and reads trees of atoms.
 */
public class AtomContainer extends QTHandle {
	public AtomContainer() throws StdQTException {
		throw QTSession.unavailable();
	}

	public static AtomContainer fromQTHandle(QTHandle handle) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Atom findChildByIndex_Atom(Atom parent, int type, int index) throws StdQTException {
		throw QTSession.unavailable();
	}

	public QTHandle getAtomData(Atom atom) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Atom insertChild(Atom parent, int type, int id, int index) throws StdQTException {
		throw QTSession.unavailable();
	}

	public void setAtomData(Atom atom, byte[] data) throws StdQTException {
		throw QTSession.unavailable();
	}

	public Atom insertChild(Atom parent, int type, int id, int index, int data) throws StdQTException {
		throw QTSession.unavailable();
	}
}
