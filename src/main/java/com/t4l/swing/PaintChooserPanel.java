/*
 * Lets the user pick a Paint: always a plain color, and also a texture pattern on a second tab
 * when patterns are supported. Changes from the child choosers become the current paint, and each
 * change is passed on to registered listeners. Two more values sit beside the current paint:
 * originalPaint, the saved value used by the dirty check, and cachedPaint, the value that load
 * restores.
 */
package com.t4l.swing;

import com.t4l.awt.IsTexturePaint;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PaintChooserPanel extends SaveablePanel {
	private static final long serialVersionUID = 1L;

	SimpleColorChooserPanel colors;
	SimpleTexturePaintChooserPanel patterns;
	JTabbedPane tabs;
	Paint paint;
	Paint originalPaint;
	Paint cachedPaint;
	boolean supportsPaints = false;

	/**
	 * paint must be non-null, because setPaint calls equals on it. While the field is still null,
	 * that check is false, so the first paint is always stored and announced.
	 */
	public PaintChooserPanel(Paint paint, boolean supportsPaints) {
		this.originalPaint = Color.white;
		this.cachedPaint = Color.white;
		this.supportsPaints = supportsPaints;
		initialize();
		setPaint(paint);
		cachedPaint = paint;
	}

	public PaintChooserPanel() {
		this(Color.white, false);
	}

	/**
	 * Turns a change in either child chooser into a change of this panel's paint.
	 */
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (src instanceof SimpleTexturePaintChooserPanel) {
				setPaint(((SimpleTexturePaintChooserPanel) src).getTexture());
			} else if (src instanceof SimpleColorChooserPanel) {
				setPaint(((SimpleColorChooserPanel) src).getColor());
			}

		}
	};
	Vector changeListeners;

	private void initialize() {
		colors = new SimpleColorChooserPanel();
		colors.addChangeListener(changeListener);
		if (supportsPaints) {
			patterns = new SimpleTexturePaintChooserPanel();
			patterns.addChangeListener(changeListener);

			tabs = new JTabbedPane();
			tabs.setTabPlacement(JTabbedPane.TOP);
			// Tab titles start empty; updateLocale fills them in.
			tabs.add( colors, "");
			tabs.add( patterns, "");
		}

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		this.setLayout(gbl);

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1d;
		gbc.weighty = 1d;
		if (supportsPaints) {
			this.add(tabs, gbc);
		} else {
			this.add(colors, gbc);
		}

		// Passing null makes updateLocale use the locale from Strings.
		updateLocale(null);
	}

	@Override
	public void updateLocale(Locale locale){
		if (locale==null)
			locale=Strings.GetLocale();
		super.updateLocale(locale);
		// The tabs null check covers the color-only layout, which has no tabs to retitle.
		for (int i = 0; (tabs != null) && (i < tabs.getComponentCount()); i++) {
			if (tabs.getComponent(i) == colors) {
				tabs.setTitleAt(i, Strings.Get("paintTypeColor"));
			}
			if (tabs.getComponent(i) == patterns) {
				tabs.setTitleAt(i, Strings.Get("paintTypePattern"));
			}
		}
	}

	public String getDialogTitle() {
		return Strings.Get("dialogTitle");
	}

	
	public Paint getPaint(){
		return paint;
	}
	
	/**
	 * An equal paint returns early, so listeners are not told about changes that did nothing.
	 */
	public void setPaint(Paint paint){
		if (paint.equals(this.paint))
			return;
		this.paint=paint;
		fireChangeListeners();
	}
	
	/**
	 * Sets the current, cached and saved paint at once, then shows the value in the matching
	 * chooser. A non-Color paint that is not an IsTexturePaint is treated as a TexturePaint.
	 * Without pattern support, only the stored values change.
	 */
	public void setSavedPaint(Paint p){
		setPaint(p);
		cachedPaint = p;
		originalPaint = p;
		if (p instanceof Color) {
			colors.setSavedColor((Color)p);
			if (tabs!=null){
				tabs.setSelectedComponent(colors);
			}
		} else {
			if (supportsPaints) {
				if (p instanceof IsTexturePaint){
					patterns.setPattern(((IsTexturePaint)p).getImage());
					if (tabs!=null){
						tabs.setSelectedComponent(patterns);
					}
				}else{
					patterns.setPattern(((TexturePaint)p).getImage());
					if (tabs!=null){
						tabs.setSelectedComponent(patterns);
					}
				}
			}
		}

	}

	public Paint getSavedPaint(){
		return originalPaint;
	}
	
	public void addChangeListener(ChangeListener listener) {
		if (changeListeners == null) {
			changeListeners = new Vector();
		}
		changeListeners.add(listener);
	}

	
	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners == null) {
			return;
		}
		changeListeners.remove(listener);

	}
	
	protected void fireChangeListeners() {
		if (changeListeners == null) {
			return;
		}
		// Each listener gets a new event. An exception from one listener is printed, and the
		// remaining listeners still run.
		for (int i = 0; i < changeListeners.size(); i++) {
			try {
				((ChangeListener) changeListeners.get(i))
						.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Restores cachedPaint, which comes from the constructor or the last setSavedPaint; save does
	 * not change it.
	 */
	@Override
	public void load() throws Exception {
		setPaint(cachedPaint);
	}
	/**
	 * Records the current paint as saved, so isDirty turns false; the following setPaint sees an
	 * equal paint and does nothing.
	 */
	public boolean save() throws Exception {
		originalPaint=getPaint();
		setPaint(originalPaint);
		return true;
	}

	public boolean isDirty() {
		return !getPaint().equals(originalPaint);
	}


}
