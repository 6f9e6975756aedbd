/*
 * Shows the current color as a bordered swatch on a single toolbar button, and when built
 * clickable lets the user change it. A press on the button goes through doClick(long): a second
 * press within the double-click delay opens a full chooser dialog, while a single press queues a
 * runnable that waits out the delay and then shows a ColorGrid popup, or a touchscreen dialog on
 * touch screens. Every choice from the grid, the dialogs or the keyboard ends in setColor, which
 * drops alpha, repaints and fires action events. While the popup shows, an enclosing
 * ApplicationFrame is blocked with the eye-dropper cursor, gated by the blockWindow flag that
 * mouse presses and releases set. Chooser panels are cached per window in a static table shared by
 * all wells.
 */
package com.t4l.swing;

import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.TouchscreenPalette;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicToolBarUI;

public class ColorWell extends JToolBar implements Localizable {

	protected AbstractButton button;
	protected JPopupMenu popup;
	/**
	 * The current color; after any non-null setColor it is always opaque, and it stays null only
	 * if the well was constructed with null.
	 */
	protected Color myColor;
	protected int iconWidth = 25;
	protected int iconHeight = 15;
	/**
	 * Created lazily on the first addActionListener; while null, fireActionEvent does nothing.
	 */
	protected Vector listeners;
	/**
	 * Only when true are the popup, palette and mouse and key handlers set up; otherwise popup and
	 * palette stay null.
	 */
	protected boolean clickable;

	public ColorWell (Color c) {
		this(c, true);
	}
	
	/**
	 * Also disables the button, so doClick returns early and the swatch paints at 30% opacity.
	 */
	public void setEnabled (boolean b) {
		super.setEnabled(b);
		button.setEnabled(b);
	}
	
	/**
	 * Only the button gets the tip; super is not called, so the toolbar itself keeps none.
	 */
	public void setToolTipText(String s) {
		button.setToolTipText(s);
	}

	LocalizedString tooltipText = null;
	public void setToolTipText(LocalizedString ls) {
		tooltipText = ls;
		updateLocale(null);//Use the default locale
	}
	
	/**
	 * The Locale argument is ignored; the text is re-read from the stored LocalizedString each
	 * time.
	 */
	public void updateLocale(Locale l) {
		if( tooltipText != null ) {
			button.setToolTipText(tooltipText.getLocalizedText());
		}
	}
	
	public ColorWell (Color c, boolean clickable) {
		this(c, clickable, -1, -1);
	}

	/**
	 * A width or height of -1 keeps the default 25x15 icon size.
	 */
	public ColorWell (Color c, boolean clickable, int iWidth, int iHeight) {
		this.clickable = clickable;
		if (iHeight > -1) iconHeight = iHeight;
		if (iWidth > -1) iconWidth = iWidth;
		setColor(c);
		Icon icon = new Icon () {
			public int getIconWidth () {
				return iconWidth;
			}
			public int getIconHeight () {
				return iconHeight;
			}
			// The swatch is shrunk by the toolbar's margin; with zero margins and a 25x15 icon it
			// fills a 24x14 rectangle at (x, y) and the dark gray border is drawn over its edge.
			public void paintIcon (Component c, Graphics g, int x, int y) {
				Insets i = getMargin();
				// set alpha, if needed
				Graphics2D g2 = (Graphics2D)g;
				Composite oldComposite = g2.getComposite();
				// A disabled host paints at 30% alpha; the old composite is restored afterwards so
				// later painting isn't faded.
				if(c != null && !c.isEnabled()) {
					g2.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
				}
				// now draw the swatch
				g.setColor(getColor());
				g.fillRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left - i.right, getIconHeight() - 1 - i.top - i.bottom);
				g.setColor(Color.darkGray);
				g.drawRect(x + i.left, y + i.top, getIconWidth() - 1 - i.left - i.right, getIconHeight() - 1 - i.top - i.bottom);
				// restore alpha
				g2.setComposite(oldComposite);
			}
		};

		int inset = 2;
		// The inset passed to the button widens from 2 to 4 on a Mac with a Java version above
		// 1.3999.
		if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.3999) inset = 4;
		button = createButton(icon, inset);
		add(button);
		setFloatable(false);
		if (clickable) {
			button.addMouseListener(mouseListener);
			button.addMouseMotionListener(mouseMotionListener);
			popup = new JPopupMenu("Color Wheel");
			popup.setCursor(ColorGrid.eyeDropperCursor);
			palette = new ColorGrid(20, 10, 9, 9);
			// Picking a cell in the grid sets the well's color with events enabled.
			palette.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setColor(palette.getColor());
				}
			});
			// The grid goes at index 0, with a blank label below it as spacing.
			popup.insert(palette, 0);
			popup.insert(new JLabel(" "), 1);
			// The grid shares mouseListener, so a release over the grid after a pick closes the
			// popup.
			palette.addMouseListener(mouseListener);
			palette.setRequestFocusEnabled(true);
			palette.addFocusListener(new FocusListener() {
				public void focusGained (FocusEvent e) {
				}
				public void focusLost (FocusEvent e) {
					popup.setVisible(false);
					if (deselectButton()) button.setSelected(false);
				}
			});
			// While the popup is open, space or Enter closes it and any other key is copied into a
			// new event whose source is the palette. While it is closed, the arrow keys open the
			// popup and space opens the dialog.
			button.addKeyListener(new KeyAdapter () {
				public void keyPressed (KeyEvent e) {
					if (popup.isVisible()) {
						if (e.getKeyChar() == ' ' || e.getKeyCode() == KeyEvent.VK_ENTER) {
							popup.setVisible(false);
						} else {
							palette.processKeyEvent(new KeyEvent(palette, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()));
						}
					} else {
						if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT) {
							// show pop-up menu
							showPopup(); 
						} else if (e.getKeyChar() == ' ') {
							// show dialog
							showDialog();
						}
					}
				}
			});
			// Blocking and unblocking the frame follow the popup's visibility.
			popup.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					blockingFrame(true);
				}
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				    blockingFrame(false);
				}
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					blockingFrame(false);
				}
			});
		}
		if (OSTricks.usingWindows) {
			setUI(new BasicToolBarUI());
		}

	}
	/**
	 * Block the Application Frame
	 * @param block
	 */
	public void blockingFrame(boolean block) {
		// Acts only for an ApplicationFrame ancestor and only while blockWindow is true. A single
		// click is released before the delayed popup appears, which clears the flag, so that popup
		// neither blocks nor unblocks the frame; a press held past the delay keeps the flag set.
		Frame p = MiscAWT.getFrameAncestor(this);
		if(p != null && p instanceof ApplicationFrame && blockWindow) {
		    if(block && blockWindow) ((ApplicationFrame)p).block(ColorGrid.eyeDropperCursor);
		    else ((ApplicationFrame)p).unBlock();
		}
	}
	/**
	 * Returns silently when no listener was ever added, even on a non-clickable well.
	 */
	public void removeActionListener (ActionListener a) {
		if (listeners == null) {
			return;
		}
		if (!clickable) {
			throw new java.lang.UnsupportedOperationException("Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions.  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");
		}
		listeners.remove(a);
	}
	/**
	 * The vector is created before the clickable check, so a failed call still leaves an empty
	 * vector behind.
	 */
	public void addActionListener (ActionListener a) {
		if (listeners == null) {
			listeners = new Vector<ActionListener>();
		}
		if (!clickable) {
			throw new java.lang.UnsupportedOperationException("Illegal attempt to assign an ActionListener to a ColorWell that does not initiate actions.  When this ColorWell was constructed, it was constructed with \"false\" as one of its parameters.  Use \"true\" instead.");
		}
		listeners.add(a);
	}
	/**
	 * Listeners run synchronously in the order they were added, each with a fresh event whose id
	 * is 0 and whose command is "Color changed".
	 */
	protected void fireActionEvent() {
		if (listeners == null) {
			return;
		}
		for (int a = 0; a < listeners.size(); a++) {
			((ActionListener)listeners.elementAt(a)).actionPerformed(new ActionEvent(this, 0, "Color changed", 0));
		}
	}
	/**
	 * While the popup is open, a drag on the button is forwarded to the palette. Y is shifted by
	 * the well's height because the palette is assumed to start at the well's bottom edge; for
	 * example, a height of 25 and y=40 gives y=15.
	 */
	MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
		Point p = new Point();
		public void mouseDragged(MouseEvent e) {
			// Any event a caller has placed in muteEvents is ignored by both listeners.
			if (muteEvents.contains(e)) {
				return;
			}
			if (popup.isVisible()) {//popup is visible, dispatch this event to the palette.
				e.setSource(palette);
				int x = e.getX();
				int y = e.getY() - getHeight();
				MouseEvent m = new MouseEvent(palette, e.getID(), e.getWhen(), e.getModifiers(), x, y, e.getClickCount(), e.isPopupTrigger(), e.getButton());
				palette.processMouseMotionEvent(m);
				return;
			}
		}
	};
	/**
	 * A hook for subclasses: returning false keeps the button selected when the popup closes.
	 */
	protected boolean deselectButton () {
		return true;
	}
	private boolean blockWindow = true;
	MouseListener mouseListener = new MouseAdapter () {
		Point p = new Point();

		@Override
		public void mouseReleased (MouseEvent e) {
			if (muteEvents.contains(e)) {
				return;
			}
			if (popup.isVisible()) {//popup is visible
				popup.setVisible(false);
				if (deselectButton()) button.setSelected(false);
			} else {
				blockWindow = false;
			}
			if (e.getSource() == palette) {//Dismiss the palette
				popup.setVisible(false);
				if (deselectButton()) button.setSelected(false);
			}
		}
		@Override
		public void mousePressed (MouseEvent e) {//We won't block off the eyeDropper unless the button has been pressed.
			if (muteEvents.contains(e)) {
				return;
			}
			blockWindow = true;
			if (e.getSource() == button && button.contains(e.getPoint())) {
				doClick(System.currentTimeMillis());
			}
		}
	};
	public void deactivate() {
		popup.setVisible(false);
	}
	public Color getColor () {
		return myColor;
	}
	/**
	 * This factory is called from the constructor before any listener is attached; all shadows are
	 * zeroed and double-click events are not suppressed.
	 */
	public AbstractButton createButton (Icon icon, int inset) {
		ToolbarButton b = new ToolbarButton(icon, null, inset, true, false);
		b.indicatedShadow = 0;
		b.selectedShadow = 0;
		b.focusedShadow =0;
		b.setSuppressDoubleClickEvents(false);
		return b;
	}
	public AbstractButton getButton () {
		return button;
	}
	/**
	 * The button is null until the constructor's createButton call, so listeners added earlier
	 * reach only the toolbar.
	 */
	public void addMouseListener (MouseListener m) {
		super.addMouseListener(m);
		if (button != null) {
			button.addMouseListener(m);
		}
	}
	public void addMouseMotionListener (MouseMotionListener m) {
		super.addMouseMotionListener(m);
		if (button != null) {
			button.addMouseMotionListener(m);
		}
	}
	public void addKeyListener (KeyListener m) {
		super.addKeyListener(m);
		if (button != null) {
			button.addKeyListener(m);
		}
	}
	public void setColor (Color c) {
		setColor(c, true);
	}
	/**
	 * A null color is ignored. Copying the RGB values drops alpha, so setColor(new
	 * Color(255,0,0,128)) stores opaque red, and a later setColor(Color.red) is equal and fires
	 * nothing. When called off the event thread, the palette repaint and the events are deferred
	 * with invokeLater, so listeners always run on the event thread. Exceptions in that step are
	 * swallowed.
	 */
	public void setColor (Color c, final boolean fireEvents) {
		if (c != null) {
			c = new Color(c.getRed(), c.getGreen(), c.getBlue());//drop any alpha component
			
			if (!c.equals(myColor)) {
				myColor = c;
				repaint();
				if (SwingUtilities.isEventDispatchThread()) {
					try {//Failing to repaint here is not something to lose sleep over.
						palette.repaint();
						if (fireEvents) {
							fireActionEvent();
						}
					} catch (Exception e) {
					}
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						public void run () {
							try {
								palette.repaint();
								if (fireEvents) {
									fireActionEvent();
								}
							} catch (Exception e) {
							}
						}
					});
				}
			}
		}
	}
	/**
	 * Walks up the parents until it reaches a Window; returns null when the well is in no window.
	 */
	public Window getWindow () {// returns the window that this object is ultimately contained within.
		Container c;
		for (c = this; !(c instanceof Window) && c != null; c = c.getParent()) ;
		return (Window)c;
	}
	/**
	 * Delegates to AbstractButton.doClick, which produces no mouse events, so this path skips
	 * doClick(long) and the popup logic.
	 */
	public void doClick () {
		if (!button.isEnabled()) return;
		button.doClick();
	}

	private long mousePressedAt = 0;
	private int mouseClickCount = 0;
	/**
	 * Read from roaming preferences, with a default of 500 ms.
	 */
	private final long DOUBLE_CLICK_DELAY = PreferenceManager.roaming.getLong("doubleClickMillis", 500);//roaming preferences.
	/**
	 * Reposts itself on the event queue until DOUBLE_CLICK_DELAY has passed since the last press,
	 * then opens the popup only if no second press was counted. For example, a press at 1000 and
	 * another at 1300 open the dialog at 1300; the runnable waits until 1800, finds
	 * mouseClickCount at 1 and does nothing.
	 */
	private final Runnable runnable = new Runnable () {
		public void run () {
			long t = System.currentTimeMillis();
			if (t - mousePressedAt < DOUBLE_CLICK_DELAY) {
				SwingUtilities.invokeLater(this);
				Thread.yield();
			} else if (mouseClickCount == 0) {
				if( UIPreference.isTouchScreen() )
					showTouchscreenDialog();
				else
					showPopup();
			}
		}
	};

	/**
	 * The popup goes just below the button and is pulled left so its right edge stays inside the
	 * window. For example, with the window's right edge at screen x 800, the button at 780 and a
	 * 200-wide popup, x becomes 600. The popup reports width 0 before it is first shown, so the
	 * palette width is clamped as well.
	 */
	public void showPopup() {
	    palette.setColor(getColor());
		Point p = new Point(0, button.getHeight());//the popup menu will be displayed just below the button
		SwingUtilities.convertPointToScreen(p, button);
		//make sure the popupmenu won't be out of view.
		Window window = SwingUtilities.getWindowAncestor(this);
		Rectangle windowBounds = window.getBounds();
		Point bottomRight = new Point(windowBounds.width, windowBounds.height);
		SwingUtilities.convertPointToScreen(bottomRight, window);
		p.x = Math.min(p.x, bottomRight.x - popup.getWidth());
		p.x = Math.min(p.x, bottomRight.x - palette.getWidth());
		SwingUtilities.convertPointFromScreen(p, button);
		popup.show(button, p.x, p.y);
	}

	/**
	 * A press within the delay of the previous one counts as a double click and opens the dialog
	 * directly. Any other press resets the count and queues the runnable. Both branches update
	 * mousePressedAt, so a third quick press also counts as a double click.
	 */
	public void doClick (long when) {
		if (!button.isEnabled()) return;
		if (when - mousePressedAt < DOUBLE_CLICK_DELAY) {
			mousePressedAt = when;
			mouseClickCount++;
			if (deselectButton()) {
				button.setSelected(false);
			}
			showDialog();
		} else {
			mousePressedAt = when;
			mouseClickCount = 0;
			SwingUtilities.invokeLater(runnable);
		}
	}
	/**
	 * Keeps one panel per window, created with black. Components in no window share the entry
	 * stored under nullKey, and a window's entry is removed when that window closes.
	 */
	private static SimpleColorChooserPanel getColorChooserPanel (JComponent c) {
		Window w = SwingUtilities.getWindowAncestor(c);
		Object hashKey = w;
		if (hashKey == null) hashKey = nullKey;
		
		SimpleColorChooserPanel p = (SimpleColorChooserPanel)colorChooserTable.get(hashKey);
		if (p == null) {
			p = new SimpleColorChooserPanel(Color.black);// init the object
			colorChooserTable.put(hashKey, p);
			if (w != null) {
				w.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						colorChooserTable.remove(e.getWindow());
					}
				});
			}
		}
		return p;
	}
	/**
	 * Static, so all ColorWell instances share it.
	 */
	static Hashtable colorChooserTable = new Hashtable();
	static Object nullKey = new Object();
	/**
	 * Applies each intermediate color from the open dialog with events enabled, so listeners see
	 * live changes.
	 */
	ChangeListener dialogListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			// grab the color to get and set it
			if(src instanceof SimpleColorChooserPanel) {
				setColor( ((SimpleColorChooserPanel)src).getColor() );
			} else if( src instanceof TouchscreenPalette) {
				setColor( ((TouchscreenPalette)src).getColor() );
			}
		}
	};

	public Vector muteEvents = new Vector();
	public ColorGrid palette;

	public void showDialog () {
		popup.setVisible(false);
		if( UIPreference.isTouchScreen() ) 
			showTouchscreenDialog();
		else
			showColorWheelDialog();
	}
	
	/**
	 * The chooser panel is used here only for its title. Any result other than OK restores the
	 * color from before the dialog, which fires events again.
	 */
	protected void showTouchscreenDialog() {
		SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel(this);
		//remember the old color so we can undo
		final Color oldColor = getColor();
		TouchscreenPalette tp = new TouchscreenPalette();
		tp.setPreferredSize(new Dimension(275, 130));
		tp.addChangeListener(dialogListener);
		Frame frame = MiscAWT.getFrameAncestor(this);
		String dialogTitle = colorChooserPanel.getDialogTitle();
		int option = QDialog.showDialog(frame, dialogTitle, QDialog.PLAIN_MESSAGE, tp, null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.ESCAPE_KEY_TRIGGERS_CANCEL);
		if( option != DialogFooter.OK_OPTION )
			setColor( oldColor );
	}
	/**
	 * After showDialog returns, the panel's saved color is applied. dialogListener is then
	 * detached so the panel, which is shared within the window, stops driving this well.
	 */
	protected void showColorWheelDialog() {
		SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel(this);
		final Color oldColor = getColor();
		colorChooserPanel.setSavedColor(oldColor);
		colorChooserPanel.addChangeListener(dialogListener);// listen to what the user is doing so we can repaint
		colorChooserPanel.showDialog(getWindow(), colorChooserPanel.getDialogTitle(), true, false);
		Color color = colorChooserPanel.getSavedColor();
		setColor(color);
		colorChooserPanel.removeChangeListener(dialogListener);
	}
}
