/*
 * Previews the sheets a PrintLayout makes, one at a time: update asks the layout to turn the tiles
 * into sheet paintables, and setSheet then clamps the current index, refreshes the "n / total"
 * label and the button states, and repaints the page component. The page component fits the
 * layout's page format into its area, draws a white page with a gray drop shadow, and paints the
 * current sheet into it. Both setPaintables and any property change on the layout rerun update, so
 * the sheet list is rebuilt whenever the tiles or the layout change.
 */
package com.obberex.print.swing;

import com.obberex.awt.Paintable;
import com.obberex.print.PrintLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the sheets a PrintLayout makes of a set of tiles, one sheet at a time, with buttons
 * to go to the previous and next sheets.
 */
public class PrintLayoutPreviewPanel extends JPanel implements PropertyChangeListener {
	final PrintLayout layout;
	Paintable[] tiles = new Paintable[0];
	Paintable[] sheets = new Paintable[0];
	/**
	 * Index into sheets. setSheet keeps it in range, and it stays 0 while there are no sheets.
	 */
	int sheet = 0;
	final JPanel navigation = new JPanel();
	final JButton previous = new JButton("<");
	final JButton next = new JButton(">");
	final JLabel pageLabel = new JLabel();

	final JComponent page = new JComponent() {
		protected void paintComponent(Graphics g) {
			paintSheet((Graphics2D) g, getWidth(), getHeight());
		}
	};

	public PrintLayoutPreviewPanel(PrintLayout layout) {
		super(new BorderLayout());
		this.layout = layout;
		navigation.add(previous);
		navigation.add(pageLabel);
		navigation.add(next);
		add(page, BorderLayout.CENTER);
		add(navigation, BorderLayout.SOUTH);
		previous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSheet(sheet - 1);
			}
		});
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSheet(sheet + 1);
			}
		});
		layout.addPropertyChangeListener(this);
		update();
	}

	public void setNavigationControlsVisible(boolean b) {
		navigation.setVisible(b);
	}

	public void setPaintables(Paintable[] tiles) {
		this.tiles = tiles == null ? new Paintable[0] : tiles;
		update();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		update();
	}

	void setSheet(int i) {
		// The upper bound is applied first. With no sheets, min gives -1 and max lifts it back to
		// 0. With 5 sheets, i=7 becomes 4.
		sheet = Math.max(0, Math.min(sheets.length - 1, i));
		pageLabel.setText(sheets.length == 0 ? "" : (sheet + 1) + " / " + sheets.length);
		previous.setEnabled(sheet > 0);
		next.setEnabled(sheet < sheets.length - 1);
		page.repaint();
	}

	void update() {
		// The layout is not consulted when there are no tiles; otherwise every sheet from index 0
		// onward is requested.
		sheets = tiles.length == 0 ? new Paintable[0] : layout.createPaintables(tiles, 0, Integer.MAX_VALUE);
		// Reapplying the old index keeps the user's place if the new sheet count still has it, and
		// otherwise clamps it to the last sheet.
		setSheet(sheet);
	}

	void paintSheet(Graphics2D g, int w, int h) {
		java.awt.print.PageFormat f = layout.createPageFormat();
		// Keeps the page's aspect ratio with a 10-pixel margin on each side; for a 420x600 area
		// and a 612x792 page, s = min(400/612, 580/792) ≈ 0.654.
		double s = Math.min((w - 20) / f.getWidth(), (h - 20) / f.getHeight());
		// When the area is 20 pixels or less across, nothing is drawn.
		if (s <= 0) return;
		int pw = (int) (f.getWidth() * s), ph = (int) (f.getHeight() * s);
		int x = (w - pw) / 2, y = (h - ph) / 2;
		g.setColor(Color.gray);
		g.fillRect(x + 3, y + 3, pw, ph);
		g.setColor(Color.white);
		g.fillRect(x, y, pw, ph);
		g.setColor(Color.black);
		g.drawRect(x, y, pw, ph);
		// Needed because sheets may be empty while sheet is still 0.
		if (sheet < sheets.length) {
			// A copy keeps the antialiasing, translation and scale out of the component's own
			// Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.translate(x, y);
			g2.scale(s, s);
			sheets[sheet].paint(g2);
			g2.dispose();
		}
	}
}
