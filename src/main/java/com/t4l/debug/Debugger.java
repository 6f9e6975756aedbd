/*
 * Holds a process-wide set of debug flags and a debugging switch, and notifies registered
 * listeners whenever either changes. Static initializers register listeners that react to
 * particular flags (hotkey install, one-shot DOM cache check, verbose event queue). They also add
 * a global F6 key hook, and then load saved flags from roaming preferences as a long bitmask via
 * longToMask. Flag changes go through setMask or setDebugging, which call fireChangeListeners, so
 * each listener re-reads the flags it cares about. The remaining static helpers dump images,
 * shapes and component borders, with printImage and showImage gated on the DEBUG flag.
 */
package com.t4l.debug;

import com.obberex.graphics.GraphicsWriterDebugger;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.DomDocument;
import com.t4l.util.WeakReferenceKey;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains static methods for enabling/disabling certain
 * features that are only used in debugging, such as printing debugging
 * info.
 */
public class Debugger
{
	/**
	 * Only setDebugging can turn this off; setMask(EnumSet) sets it when the new set is non-empty
	 * but never clears it, and setMask(Mask, boolean) leaves it untouched.
	 */
	private static boolean isDebugging = false;
	
	// the order of the Mask values determines the bits used by maskToLong() and longToMask()
	public static enum MaskGroup { ACTION, IMAGE, LOCKING, PERFORMANCE, COLLABORATION };
	/**
	 * There are 33 constants, so every ordinal fits in the 64 bits used by maskToLong; inserting
	 * or reordering constants changes which flags a previously saved "debugger.flags" value turns
	 * on.
	 */
	public static enum Mask
	{
		DEBUG,
		BMP, REPAINT, WINDOW_MANAGER, CLIPBOARD, UNREGISTER,
		MEMORY(MaskGroup.PERFORMANCE), ZIP, ENLARGE_AND_CROP, 
		IMAGE_OUTPUT(MaskGroup.IMAGE), SHUTDOWN_CHECKOUT_IMAGE(MaskGroup.IMAGE),
		CLOSET_TIMER_DISABLED, 
		ACTION_LOG(MaskGroup.ACTION), 
		SELECTION, 
		WARP_IMAGE, 
		ROBOT,
		LOCALIZATION, 
		VERBOSE_EVENT_QUEUE, 
		VCP_FPS(MaskGroup.PERFORMANCE), SLIDESHOW_FPS(MaskGroup.PERFORMANCE),
		RASTERIZE_PRINTING, EDITING_PANEL, RENDERING_FOREMOST, CHECK_DOM_CACHED_STATE,
		LOCK_MANAGER(MaskGroup.LOCKING), LOCK_MANAGER_SAMPLING(MaskGroup.LOCKING), 
		SHOW_LAYER_IMAGE_BLOCKS(MaskGroup.ACTION),
		ACTION_PRINT_TREE(MaskGroup.ACTION),
		SUPPRESS_AWT_WARNINGS,
		ACTION_SLOWDOWN(MaskGroup.ACTION),
		COLLABORATION_LOG_DISCOVERY(MaskGroup.COLLABORATION),
		COLLABORATION_LOG_COLLAB(MaskGroup.COLLABORATION),
		DISABLE_HEARTBEATS(MaskGroup.COLLABORATION);

		/**
		 * Null for constants declared without a group, such as DEBUG.
		 */
		private final MaskGroup maskGroup;
		Mask() { this(null); }
		Mask(MaskGroup group) { maskGroup = group; }
		public MaskGroup getMaskGroup() { return maskGroup; }
	}
	/**
	 * The live flag set; setMask(Mask, boolean) mutates it in place, while setMask(EnumSet)
	 * replaces it with the caller's own set object.
	 */
	private static EnumSet<Mask> mask = EnumSet.noneOf(Mask.class);
	
	static {
		// Runs on every flag or debugging change, so while RENDERING_FOREMOST stays set, each
		// change installs the F4 hotkey on whichever frame is foremost at that moment.
		addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) 
			{
				if(Debugger.getMask(Mask.RENDERING_FOREMOST)) {
					Frame foremost = WindowManager.getForemostFrame();
					if(foremost != null) {
						GraphicsWriterDebugger.installDebugHotkey(foremost, KeyEvent.VK_F4);
					} else {
						System.err.println("the WindowManager had no foremost frame");
					}
				}
			}
		});
	}
	static {
		addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) 
			{
				if(Debugger.getMask(Mask.CHECK_DOM_CACHED_STATE)) {
					// Clearing the flag before the check makes it one-shot: setMask fires the
					// listeners again re-entrantly, and that nested pass sees the flag off, so the
					// check runs once.
					Debugger.setMask(Mask.CHECK_DOM_CACHED_STATE, false);
					DomDocument.checkCachedStates();
				}
			}
		});
	}
	static {
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				// The cast holds because the listener is registered with KEY_EVENT_MASK, so only
				// key events arrive here.
				KeyEvent e = (KeyEvent) event;
				// F6 runs the DOM cache check whenever debugging is on, independent of the
				// CHECK_DOM_CACHED_STATE flag.
				if(Debugger.isDebugging() && e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_F6) {
					DomDocument.checkCachedStates();
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);
	}
	
	static {
		// Without roaming preferences the EDT monitor is created by default; only an explicit
		// false for "monitorEDT" suppresses it.
		boolean monitorEDT = (PreferenceManager.roaming == null ? true : PreferenceManager.roaming.getBoolean("monitorEDT", true));
		if(monitorEDT) {
			new AWTBlockChangeListener();
		}
	}
	
	static {
		addChangeListener(new RobotChangeListener(), true);
	}
	
	static {
		// Runs before the verbose-event-queue listener further down is registered, so saved flags
		// reach only the listeners added above; a saved VERBOSE_EVENT_QUEUE does not start the
		// queue at class load. Any saved flag also turns isDebugging on.
		if(PreferenceManager.roaming != null)
			setMask(longToMask(PreferenceManager.roaming.getLong("debugger.flags", 0)));
	}
	
	public static void setMask(EnumSet<Mask> newMask) {
		// Equal sets are a no-op, so listeners fire only on an actual change.
		if(mask.equals(newMask))
			return;
		mask = newMask;
		// OR-ing keeps debugging on once enabled; an empty set does not switch it off.
		isDebugging = (isDebugging || !mask.isEmpty());
		fireChangeListeners();
	}
	
	public static void addDebugBorders(JComponent c) { addDebugBorders(c, 0); }
	
	/**
	 * Border colours cycle with depth: level 0 green, 1 blue, 2 dark gray, 3 green again.
	 */
	private static void addDebugBorders(JComponent c, int level) 
	{
		try {
			if(level%3 == 0)
				c.setBorder(new LineBorder(Color.green));
			else if(level%3 == 1)
				c.setBorder(new LineBorder(Color.blue));
			else if(level%3 == 2)
				c.setBorder(new LineBorder(Color.darkGray));
		} catch(RuntimeException e) {
			// If setting the border throws, that component's children are skipped too.
			return;
		}
		for(int index = 0;index < c.getComponentCount();index++)
			if(c.getComponent(index) instanceof JComponent) {
				JComponent jc = (JComponent) c.getComponent(index);
				addDebugBorders(jc, level+1);
			}
	}
	
	public static void setMask(Mask modifier, boolean state) {
		// Adding a present flag or removing an absent one returns without firing listeners.
		if(state == mask.contains(modifier)) return;
		if(state) mask.add(modifier);
		else mask.remove(modifier);
		fireChangeListeners();
	}
	
	public static boolean getMask(Mask modifier) { return mask.contains(modifier); }
	/**
	 * Returns a copy, so callers cannot change the live set through it.
	 */
	public static EnumSet<Mask> getMask() { return EnumSet.copyOf(mask); }
	
	public static boolean isDebugging() { return isDebugging; }
	
	public static void askPassword(Frame host) {
		PasswordDialog d = new PasswordDialog(host);
		// The dialog is modal, so this blocks until Cancel or OK hides it.
		d.setVisible(true);
		// After Cancel this is the dialog's initial empty string, which fails the comparison and
		// shows the error.
		String password = d.getPassword();
		if(password.equalsIgnoreCase("xanadu"))
			setDebugging(true);
		else
			MessageDialog.showErrorDialog(host, "The password you entered was incorrect.");
	}
	
	/**
	 * Fires listeners even when the value does not change.
	 */
	public static void setDebugging(boolean b) { isDebugging = b; fireChangeListeners(); }
	
	/**
	 * Created lazily by addChangeListener; holds ChangeListener objects for permanent
	 * registrations and WeakReferenceKey wrappers for instance ones.
	 */
	private static Vector listeners;
	
	public static void addStaticChangeListener(ChangeListener l) { addChangeListener(l, true); }
	public static void addInstanceChangeListener(ChangeListener l) { addChangeListener(l, false); }
	/**
	 * Instance listeners are wrapped in a WeakReferenceKey, which fireChangeListeners unwraps as a
	 * Reference and skips once it yields null.
	 */
	private static void addChangeListener(ChangeListener l, boolean permanent) {
		if(listeners == null)
			listeners = new Vector();
		if(permanent)
			listeners.add(l);
		else listeners.add(new WeakReferenceKey(l));
	}
		
	/**
	 * Tries both forms because the caller does not say how the listener was registered.
	 */
	public static void removeChangeListener(ChangeListener l) {
		if(listeners == null) return;
		listeners.remove(l);
		listeners.remove(new WeakReferenceKey(l));
	}

	private static void fireChangeListeners() {
		if(listeners == null) return;
		// The size is re-read each pass, so a listener added during firing is called in the same
		// pass; cleared references are skipped but stay in the list.
		for(int index = 0;index < listeners.size();index++) {
			Object element = listeners.get(index);
			ChangeListener l = null;
			if(element instanceof ChangeListener)
				l = (ChangeListener) element;
			else l = (ChangeListener) ((Reference) element).get();
			if(l != null) {
				// A failing listener only prints its stack trace; later listeners still run.
				try {
					// Each event's source is a fresh Object, so listeners must read state through
					// getMask or isDebugging rather than the event.
					l.stateChanged(new ChangeEvent(new Object()));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// the old signature for printImage()
	@Deprecated public static void printImage(BufferedImage image) { printImage(image,0,0,image.getWidth(),image.getHeight()); }

	/**
	 * convert the given mask into a long bitmask.  To ensure that the 
	 * mask converts properly, no more than 64 flags should be present
	 * in the Mask enum.
	 */
	static long maskToLong(EnumSet<Mask> masks) {
		Mask[] all = Mask.values();
		long longBitmask = 0;
		// Bit i stands for the constant with ordinal i; e.g. {DEBUG, REPAINT} has ordinals 0 and
		// 2, giving 1 | 4 = 5.
		for(int i = 0; i < all.length && i < 64; i++) {
			long bit = (1L << i);
			if(masks.contains(all[i]))
				longBitmask |= bit;
		}
		// Round-trips through longToMask and only prints a warning on mismatch; the bitmask is
		// returned either way.
		Set<Mask> result = Debugger.longToMask(longBitmask);
		if(!result.equals(masks)) {
			System.err.println("Could not set all masks in maskToLong");
		}
		return longBitmask;
	}
	
	/**
	 * return an EnumSet that corresponds to the given longValue, with
	 * E[0] corresponding to the low order bit, etc.  If longValue has
	 * bits that represent values higher than the number of items in the
	 * Mask enum's, they will be ignored.  To make sure that all flags
	 * are represented, no more than 64 flags should be present in the
	 * Mask enum.
	 */
	static EnumSet<Mask> longToMask(long longValue) {
		Mask[] all = Mask.values();
		EnumSet<Mask> mask = EnumSet.noneOf(Mask.class);
		// Reverse of maskToLong: 5 gives back {DEBUG, REPAINT}; bits at or above the constant
		// count are ignored.
		for(int i = 0; i < all.length && i < 64; i++) {
			long bit = (1L << i);
			if((bit & longValue) > 0)
				mask.add(all[i]);
		}
		return mask;
	}
	
	/**
	 * a convenience method for calling 
	 * printImage(image,rectangle.x,rectangle.y,rectangle.width,rectangle.height);
	 */
	public static void printImage(BufferedImage image, Rectangle rectangle) { printImage(image,rectangle.x,rectangle.y,rectangle.width,rectangle.height); }
	
	/**
	 * Does nothing unless DEBUG is set; prints h rows of w pixels starting at (x, y).
	 */
	public static void printImage(BufferedImage image, int x, int y, int w, int h) 
	{
		if(!getMask(Mask.DEBUG)) return;
		System.out.println("Printing image: " + image + " -- " + x + "," + y + " " + w + "x" + h);
		System.out.println("is premultiplied? " + image.isAlphaPremultiplied());
		
		ColorModel colorModel = ColorModel.getRGBdefault();
		
		for(int print_y = y;print_y < y+h;print_y++) {
			for(int print_x = x;print_x < x+w;print_x++) {
				// Assumes the raster's transfer type is int; only the first data element is read,
				// and it is decoded with the default ARGB model whatever the image's own colour
				// model is.
				int[] pixels = (int[]) image.getRaster().getDataElements(print_x, print_y, null);
				int pixel = pixels[0];
				int alpha = colorModel.getAlpha(pixel);
				int red = colorModel.getRed(pixel);
				int green = colorModel.getGreen(pixel);
				int blue = colorModel.getBlue(pixel);
				String pstring = (alpha+","+red+","+green+","+blue);
				// Each pixel prints as "a,r,g,b" right-aligned in 16 characters, e.g. opaque pure
				// red is "255,255,0,0" after five spaces.
				pstring = StringUtils.leftPad(pstring, 16);
				System.out.print(pstring);
			}
			System.out.println();
		}
		System.out.println();
	}
	
	public static void showShape(Shape shape) 
	{
		Rectangle bounds = shape.getBounds();
		// The image is exactly the shape's integer bounds; a zero-width or zero-height shape makes
		// this constructor throw.
		BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) image.getGraphics();
		// Shifts the shape so its bounds' corner lands at the origin, e.g. bounds at (10, 20)
		// sized 30x40 fill a 30x40 image from (0, 0).
		g.translate(-bounds.x, -bounds.y);
		g.setPaint(Color.yellow);
		g.fill(shape);
		g.setPaint(Color.blue);
		g.draw(shape);
		g.dispose();
		
		// The image is built even when DEBUG is off; showImage is where that flag is checked.
		showImage(image);
	}
	
	public static void showImage(BufferedImage image) {
		showImage(image,"Image");
	}
	
	public static void showImage(BufferedImage image, String labelText) {
		if(!getMask(Mask.DEBUG)) return;
		// Scaling happens on the calling thread before the EDT hand-off; the frame title still
		// reports the unscaled size.
		BufferedImage iconImage = ImageUtilities.createScaledImage(image, 500, 500, true, false);
		MiscAWT.runInEventDispatchThread(true,false,new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				JLabel label = new JLabel();
				label.setPreferredSize(new Dimension(600,600));
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.setTitle(labelText + " " + image.getWidth() + "x" + image.getHeight());
				label.setText(labelText);
				ImageIcon icon = new ImageIcon(iconImage);
				label.setIcon(icon);
				label.setVerticalTextPosition(SwingConstants.TOP);
				label.setHorizontalTextPosition(SwingConstants.CENTER);
				frame.getContentPane().add(label);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
	
	/**
	 * Before each repaint, lists the superclass's private dirty-component maps and
	 * invalid-component list, read by reflection, then paints normally.
	 */
	private static class VerboseRepaintManager extends RepaintManager {
		Field dirtyComponentsField = null, dirtyHWComponentsField, invalidComponentsField;
		private VerboseRepaintManager() {
			try {
				Class c = RepaintManager.class;
				dirtyComponentsField = c.getDeclaredField("dirtyComponents");
				dirtyHWComponentsField = c.getDeclaredField("hwDirtyComponents");
				invalidComponentsField = c.getDeclaredField("invalidComponents");
				dirtyComponentsField.setAccessible(true);
				dirtyHWComponentsField.setAccessible(true);
				invalidComponentsField.setAccessible(true);
			} catch(Exception e) {
				e.printStackTrace();
				// Nulling the first field switches the logging off entirely if any field lookup
				// fails.
				dirtyComponentsField = null;
			}
		}
		
		public void paintDirtyRegions() 
		{
			if(dirtyComponentsField != null) {
				try {
					System.out.println("repainting (dispatch time below):");
					Map dc = (Map) dirtyComponentsField.get(this);
					if(dc != null) {
						Iterator iter = dc.entrySet().iterator();
						while(iter.hasNext()) {
							Map.Entry e = (Map.Entry) iter.next();
							System.out.println("   d:" + e.getKey() + " -- " + e.getValue());
						}
					}
					Map hwc = (Map) dirtyHWComponentsField.get(this);
					if(hwc != null) {
						Iterator iter = hwc.entrySet().iterator();
						while(iter.hasNext()) {
							Map.Entry e = (Map.Entry) iter.next();
							System.out.println("  hw:" + e.getKey() + " -- " + e.getValue());
						}
					}
					List ic = (List) invalidComponentsField.get(this);
					if(ic != null) {
						Iterator iter = ic.iterator();
						while(iter.hasNext()) {
							System.out.println("   i:" + iter.next());
						}
					}
				} catch(Exception e) {
					System.out.println(e);
				}
			}
			// Always delegated, so painting proceeds even when logging is off or throws.
			super.paintDirtyRegions();
		}
	}
	
	/**
	 * Non-null exactly while a VerboseEventQueue is pushed; startVerboseEventQueue and
	 * stopVerboseEventQueue keep it in step.
	 */
	static VerboseEventQueue verboseEventQueue = null;
	
	static {
		// Matches the verbose queue to VERBOSE_EVENT_QUEUE on every change, logging only
		// dispatches of at least 1 ms; with no queue pushed, stopping still reinstalls a plain
		// RepaintManager.
		addStaticChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) 
			{
				try {
					if(Debugger.getMask(Mask.VERBOSE_EVENT_QUEUE)) {
						Debugger.startVerboseEventQueue(1);
					} else {
						Debugger.stopVerboseEventQueue();
					}
				} catch(Exception ex) {
					System.out.println(ex);
				}
			}
		});
	}
	
	private static class VerboseEventQueue extends EventQueue {
		long minimumTime = 0;
		/**
		 * Times each dispatch and prints it when it took at least minimumTime ms; with 0, every
		 * event is printed.
		 */
		protected void dispatchEvent(AWTEvent event) {
			long startTime = System.currentTimeMillis();
			super.dispatchEvent(event);
			
			long elapsedTime = System.currentTimeMillis() - startTime;
			if(elapsedTime >= minimumTime)
				System.out.println("dispatch: " + (System.currentTimeMillis() - startTime) + " " + event);
		}
		
		/**
		 * Overridden as public so stopVerboseEventQueue can pop this queue; EventQueue.pop is
		 * protected.
		 */
		public void pop() {
			super.pop();
		}
		
		public void setMinimumTime(long minimumTime) {
			this.minimumTime = minimumTime;
		}
	}		
	
	static void startVerboseEventQueue() { startVerboseEventQueue(0); }
	/**
	 * A queue is pushed only when none is active, so calling this again only updates the minimum
	 * time. The repaint manager is swapped on the EDT.
	 */
	static void startVerboseEventQueue(long minimumTime) {
		if(verboseEventQueue == null) {
			verboseEventQueue = new VerboseEventQueue();
			// Once pushed, this queue dispatches all further system events.
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(verboseEventQueue);
		}
		verboseEventQueue.setMinimumTime(minimumTime);
		// Each call installs a new VerboseRepaintManager on the EDT, even when the queue was
		// already running.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				RepaintManager.setCurrentManager(new VerboseRepaintManager());
			}
		});
	}
	
	static void stopVerboseEventQueue() {
		if(verboseEventQueue != null) {
			verboseEventQueue.pop();
			verboseEventQueue = null;
		}
		// Installs a fresh default RepaintManager on the EDT, replacing any VerboseRepaintManager.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				RepaintManager.setCurrentManager(new RepaintManager());
			}
		});
	}
}
