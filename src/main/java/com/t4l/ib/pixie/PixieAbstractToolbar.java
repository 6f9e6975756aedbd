/*
 * Lays out toolbar children in a single GridBagLayout row, with each new child going into the next
 * column because the current child count is used as its gridx. Subclasses fill the row through the
 * protected add overloads, addSeparator and addGap. Buttons passed to add get their UI from
 * createToolbarButtonUI, which subclasses can override. The constructor's opaque flag chooses
 * between a gradient background UI and a transparent panel. setLargeControls can later be called
 * at any time to switch icon size on the children that are ToolbarButtons.
 */
package com.t4l.ib.pixie;

import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.swing.ToolbarButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.SeparatorUI;

public class PixieAbstractToolbar extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * When opaque, installs a VerticalGradientPanelUI built from three fixed colors; otherwise the
	 * default panel UI stays, and setOpaque(false) lets the parent show through.
	 */
	public PixieAbstractToolbar(boolean opaque) {
		super(new GridBagLayout());
		if (opaque) {
			setUI(new VerticalGradientPanelUI(new Color(13886969), new Color(12243700),
					new Color(13885947)));
		}
		setOpaque(opaque);
	}

	protected void add(final JComponent comp, final int leftInset, final int rightInset,
			final boolean heavy) {
		add(new JComponent[] {comp}, leftInset, rightInset, heavy);
	}

	protected void add(final JComponent[] comp, final int leftInset, final int rightInset,
			final boolean heavy) {
		GridBagConstraints c = new GridBagConstraints();
		// This value is only provisional, since the loop below sets gridx again for each element
		// before adding it.
		c.gridx = getComponentCount();
		c.gridy = 0;
		c.insets = new Insets(0, leftInset, 0, rightInset);
		c.weighty = 0;
		for (JComponent jc : comp) {
			// Labels and buttons stretch to the row height while other components keep their own
			// height; heavy adds horizontal stretch and weightx 1, so a heavy button gets BOTH and
			// a share of spare width.
			boolean fillVertical = jc instanceof JLabel || jc instanceof AbstractButton;
			if (fillVertical) {
				if (heavy) {
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1;
				} else {
					c.fill = GridBagConstraints.VERTICAL;
					c.weightx = 0;
				}
			} else {
				if (heavy) {
					c.fill = GridBagConstraints.HORIZONTAL;
					c.weightx = 1;
				} else {
					c.fill = GridBagConstraints.NONE;
					c.weightx = 0;
				}
			}
			// The count is read again on each pass because the previous add raised it: with three
			// children already present, a two-element array lands in columns 3 and 4, and both use
			// the same insets.
			c.gridx = getComponentCount();
			add(jc, c);
			// The UI is set after adding, so it replaces any UI the caller gave the button
			// beforehand.
			if (jc instanceof AbstractButton) {
				((AbstractButton) jc).setUI(createToolbarButtonUI());
			}
		}
	}

	protected ButtonUI createToolbarButtonUI() {
		return new PixieToolbarButtonUI();
	}

	/**
	 * fill VERTICAL with weighty 1 makes the separator span the row height, while its width comes
	 * from CustomSeparatorUI's thickness of 2.
	 */
	protected void addSeparator() {
		JSeparator s = new JSeparator(JSeparator.VERTICAL);
		s.setUI(new CustomSeparatorUI(new Color(6978455), 2));

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = getComponentCount();
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.VERTICAL;
		c.weighty = 1.0;
		c.weightx = 0;
		add(s, c);
	}

	/**
	 * Asks for maxSize pixels of width but can shrink to 1 pixel when the row is tight; weightx 1
	 * also gives it a share of any spare width.
	 */
	protected void addGap(final int maxSize) {
		GridBagConstraints c = new GridBagConstraints();
		JPanel fluff = new JPanel();
		fluff.setMinimumSize(new Dimension(1, 1));
		fluff.setPreferredSize(new Dimension(maxSize, 1));
		fluff.setMaximumSize(new Dimension(maxSize, 1));
		fluff.setOpaque(false);

		c.gridx = getComponentCount();
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		add(fluff, c);
	}

	/**
	 * With default sizes and weightx 1, this empty panel takes a share of the spare width, pushing
	 * later components toward the right end.
	 */
	protected void addGap() {
		GridBagConstraints c = new GridBagConstraints();
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);

		c.gridx = getComponentCount();
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		add(fluff, c);
	}

	/**
	 * Gives a separator a fixed thickness across its orientation and a flexible length along it,
	 * and paints it as a solid block of one color.
	 */
	static class CustomSeparatorUI extends SeparatorUI {

		Color color;

		int thickness;

		public CustomSeparatorUI(final Color color, final int thickness) {
			this.color = color;
			this.thickness = thickness;
		}

		@Override
		public Dimension getMaximumSize(final JComponent c) {
			JSeparator s = (JSeparator) c;
			if (s.getOrientation() == SwingConstants.HORIZONTAL) {
				return new Dimension(Integer.MAX_VALUE, thickness);
			}
			// A vertical separator is thickness pixels wide and may grow to any height.
			return new Dimension(thickness, Integer.MAX_VALUE);
		}

		@Override
		public Dimension getMinimumSize(final JComponent c) {
			JSeparator s = (JSeparator) c;
			if (s.getOrientation() == SwingConstants.HORIZONTAL) {
				return new Dimension(1, thickness);
			}
			return new Dimension(thickness, 1);
		}

		@Override
		public Dimension getPreferredSize(final JComponent c) {
			JSeparator s = (JSeparator) c;
			if (s.getOrientation() == SwingConstants.HORIZONTAL) {
				return new Dimension(16, thickness);
			}
			return new Dimension(thickness, 16);
		}

		@Override
		public void paint(final Graphics g, final JComponent c) {
			g.setColor(color);
			// Fills the whole component bounds, so the painted width is whatever the layout
			// assigned, not strictly the thickness.
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
	}

	/**
	 * Iterates over all the ToolbarButtons and sets them to the large or small icon size
	 * 
	 * @param large
	 *            true for large icons, false for small icons
	 */
	public void setLargeControls(final boolean large) {
		// Only direct children are checked, so ToolbarButtons nested inside other containers keep
		// their current icon size.
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			if (c instanceof ToolbarButton) {
				ToolbarButton button = (ToolbarButton) c;
				button.setLargeIcon(large);
			}
		}
	}
}
