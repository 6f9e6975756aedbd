/*
 * Holds a rectangular but possibly ragged table of colors, draws it stretched to the component's
 * size, and turns mouse and key events into a current color. pick maps a point to a cell, or,
 * outside the grid while dragging, to a screen color from the picker function or a Robot. setColor
 * stores the color, finds its cell for the highlight and fires change listeners; action listeners
 * fire on mouse release and on enter.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A grid of color swatches. Clicking or dragging over a swatch picks its color; dragging outside
 * the grid picks the color on the screen under the mouse (an eyedropper). The arrow keys move
 * the choice. Change listeners hear of every new color; action listeners hear when the mouse is
 * released or enter is pressed.
 */
public class ColorGrid extends JComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * Made once when the class loads.
	 */
	public static final Cursor eyeDropperCursor = createEyeDropperCursor();

	static Cursor createEyeDropperCursor() {
		// Falls back to the crosshair cursor when the image gives no cursor or loading throws; the
		// hotspot is (3, 13) in the image.
		try {
			Cursor c = Tech4Learning.createCursor("resources/eyedropper.gif", new Point(3, 13), "Eyedropper");
			if (c != null) return c;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	/**
	 * The saturation and brightness of a shade: 0 is the lightest tint, 0.5 the pure hue and 1
	 * the darkest shade.
	 */
	public static float[] getSBForY(float y) {
		// For example y = 0 gives saturation 0.15 and brightness 1, y = 0.25 gives 0.575 and 1,
		// and y = 1 gives 1 and 0.2.
		if (y <= 0.5f) return new float[] { 0.15f + 1.7f * y, 1 };
		return new float[] { 1, 1 - (y - 0.5f) * 1.6f };
	}

	final Color[][] colors;
	final int cellWidth, cellHeight;
	Color color = Color.black;
	/**
	 * Stay -1 while the current color is in no cell.
	 */
	int selectedRow = -1, selectedColumn = -1;
	final Vector<ActionListener> actionListeners = new Vector<ActionListener>();
	final Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();
	BiFunction<Integer, Integer, Paint> screenColorPicker;
	Consumer<Paint> paintPicked;
	/**
	 * Made on first use by getScreenPixelColor.
	 */
	Robot robot;

	/** A grid of columns hues (and a gray column) by rows shades. */
	public ColorGrid(int columns, int rows, int cellWidth, int cellHeight) {
		this(createColors(columns, rows), cellWidth, cellHeight);
	}

	static Color[][] createColors(int columns, int rows) {
		Color[][] c = new Color[rows][columns];
		for (int y = 0; y < rows; y++) {
			// A single row uses 0.5, the pure hues, and avoids dividing by zero.
			float f = rows == 1 ? 0.5f : y / (float) (rows - 1);
			float[] sb = getSBForY(f);
			for (int x = 0; x < columns - 1; x++) {
				// The first columns - 1 columns share hues x/(columns - 1); with 5 columns the
				// hues are 0, 0.25, 0.5 and 0.75, and the last column is gray from white at the
				// top to black at the bottom, so columns must be at least one.
				c[y][x] = new Color(Color.HSBtoRGB(x / (float) (columns - 1), sb[0], sb[1]));
			}
			int gray = Math.round(255 * (1 - f));
			c[y][columns - 1] = new Color(gray, gray, gray);
		}
		return c;
	}

	/** @param colors the swatches, by row then column. */
	public ColorGrid(Color[][] colors, int cellWidth, int cellHeight) {
		this.colors = colors;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		int cols = 0;
		for (Color[] row : colors) {
			cols = Math.max(cols, row.length);
		}
		// The extra pixel leaves room for the closing grid line.
		setPreferredSize(new Dimension(cols * cellWidth + 1, colors.length * cellHeight + 1));
		setFocusable(true);
		// Enabling these events lets the process methods below see mouse and key input without
		// added listeners.
		enableEvents(java.awt.AWTEvent.MOUSE_EVENT_MASK | java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK
				| java.awt.AWTEvent.KEY_EVENT_MASK);
	}

	/** Where a color picked outside the grid comes from, and who takes a non-color paint. */
	public void setScreenColorPicker(BiFunction<Integer, Integer, Paint> picker, Consumer<Paint> paintPicked) {
		this.screenColorPicker = picker;
		this.paintPicked = paintPicked;
	}

	/** Called when the eyedropper starts or stops, so a window can be blocked meanwhile. */
	public void blockingFrame(boolean block) {
	}

	/**
	 * The widest row, since rows may differ in length.
	 */
	int columns() {
		int cols = 0;
		for (Color[] row : colors) {
			cols = Math.max(cols, row.length);
		}
		return cols;
	}

	double cellW() {
		int cols = columns();
		// Cells stretch to the real width; 161 pixels over 8 columns gives 20 each, never under 1.
		return cols == 0 ? cellWidth : Math.max(1, (getWidth() - 1) / (double) cols);
	}

	double cellH() {
		return colors.length == 0 ? cellHeight : Math.max(1, (getHeight() - 1) / (double) colors.length);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		setColor(c, true);
	}

	/** @param fireEvents whether the change listeners are told. */
	public void setColor(Color c, boolean fireEvents) {
		if (c == null) return;
		// Compared before storing, so only a different color fires.
		boolean changed = !c.equals(color);
		color = c;
		selectedRow = selectedColumn = -1;
		// Without a break the last equal cell wins when a color appears twice.
		for (int y = 0; y < colors.length; y++) {
			for (int x = 0; x < colors[y].length; x++) {
				if (c.equals(colors[y][x])) {
					selectedRow = y;
					selectedColumn = x;
				}
			}
		}
		repaint();
		if (changed && fireEvents) fireChangeListeners();
	}

	void pick(int x, int y, boolean outsidePicksScreen) {
		// The cast truncates toward zero, so x = -5 with cells of 20 still gives column 0; the
		// sign checks below reject such points.
		int col = (int) (x / cellW()), row = (int) (y / cellH());
		if (x >= 0 && y >= 0 && row < colors.length && col < colors[row].length && colors[row][col] != null) {
			setColor(colors[row][col]);
			return;
		}
		if (!outsidePicksScreen) return;
		Point p = new Point(x, y);
		// The picker and the Robot both work in screen coordinates.
		SwingUtilities.convertPointToScreen(p, this);
		Paint paint = null;
		if (screenColorPicker != null) {
			paint = screenColorPicker.apply(p.x, p.y);
		} else {
			paint = getScreenPixelColor(p.x, p.y);
		}
		if (paint instanceof Color) {
			setColor((Color) paint);
		} else if (paint != null && paintPicked != null) {
			paintPicked.accept(paint);
		}
	}

	/** The color of the screen at a point. */
	protected Color getScreenPixelColor(int x, int y) {
		try {
			if (robot == null) robot = new Robot();
			return robot.getPixelColor(x, y);
		} catch (AWTException | SecurityException e) {
			return null;
		}
	}

	@Override
	public void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			if (isFocusable()) requestFocusInWindow();
			// Pressing only picks inside the grid; the eyedropper needs a drag.
			pick(e.getX(), e.getY(), false);
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			// Release ends any eyedropper drag and fires the action even if the color did not
			// change.
			blockingFrame(false);
			setCursor(null);
			fireActionListeners();
		}
	}

	@Override
	public void processMouseMotionEvent(MouseEvent e) {
		super.processMouseMotionEvent(e);
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			// Leaving the component's bounds while dragging switches to the eyedropper.
			boolean inside = e.getX() >= 0 && e.getY() >= 0 && e.getX() < getWidth() && e.getY() < getHeight();
			if (!inside) {
				blockingFrame(true);
				setCursor(eyeDropperCursor);
			} else {
				setCursor(null);
			}
			pick(e.getX(), e.getY(), true);
		}
	}

	@Override
	public void processKeyEvent(KeyEvent e) {
		super.processKeyEvent(e);
		if (e.getID() != KeyEvent.KEY_PRESSED || colors.length == 0) return;
		// With no selection the move starts from the top left cell, so RIGHT selects column 1.
		int row = Math.max(0, selectedRow), col = Math.max(0, selectedColumn);
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			col--;
			break;
		case KeyEvent.VK_RIGHT:
			col++;
			break;
		case KeyEvent.VK_UP:
			row--;
			break;
		case KeyEvent.VK_DOWN:
			row++;
			break;
		case KeyEvent.VK_ENTER:
			fireActionListeners();
			return;
		default:
			return;
		}
		// The row is clamped first, since the column limit depends on that row's length.
		row = Math.max(0, Math.min(colors.length - 1, row));
		col = Math.max(0, Math.min(colors[row].length - 1, col));
		if (colors[row][col] != null) setColor(colors[row][col]);
		// Consumed so the arrow keys do not also move focus or scroll.
		e.consume();
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l)) actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	void fireActionListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color");
		// Copied so listeners may unregister while being told.
		for (ActionListener l : actionListeners.toArray(new ActionListener[0])) {
			l.actionPerformed(e);
		}
	}

	void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : changeListeners.toArray(new ChangeListener[0])) {
			l.stateChanged(e);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		double w = cellW(), h = cellH();
		for (int y = 0; y < colors.length; y++) {
			for (int x = 0; x < colors[y].length; x++) {
				if (colors[y][x] == null) continue;
				// Edges come from truncated running positions, so cells meet without gaps; with w
				// = 20.5 the second cell spans 20 to 41.
				int x1 = (int) (x * w), y1 = (int) (y * h);
				int x2 = (int) ((x + 1) * w), y2 = (int) ((y + 1) * h);
				g.setColor(colors[y][x]);
				g.fillRect(x1, y1, x2 - x1, y2 - y1);
			}
		}
		// Translucent black keeps grid lines faint over every swatch.
		g.setColor(new Color(0, 0, 0, 60));
		for (int y = 0; y <= colors.length; y++) {
			g.drawLine(0, (int) (y * h), (int) (columns() * w), (int) (y * h));
		}
		for (int x = 0; x <= columns(); x++) {
			g.drawLine((int) (x * w), 0, (int) (x * w), (int) (colors.length * h));
		}
		if (selectedRow >= 0) {
			int x1 = (int) (selectedColumn * w), y1 = (int) (selectedRow * h);
			// A white inner and black outer frame keep the selection visible on light and dark
			// swatches.
			g.setColor(Color.white);
			g.drawRect(x1, y1, (int) w, (int) h);
			g.setColor(Color.black);
			g.drawRect(x1 - 1, y1 - 1, (int) w + 2, (int) h + 2);
		}
	}
}
