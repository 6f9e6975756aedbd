/*
 * Shows a colour swatch, the editor's eyedropper and colour-dialog buttons, an optional custom
 * component, and a clickable grid of preset colours. The swatch and the grid each observe the
 * editor's PaintObservable and follow it whenever the paint is a plain Color. A click in the grid
 * sends the chosen colour back through editor.setPaint, so the editor's observable stays the
 * single source of the current colour. The grid's preferred size follows the UI preference for
 * small screens.
 */
package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ColorGrid;
import com.t4l.swing.ColorPalette;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.PaintObservable;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

public class DefaultGridPalette extends JPanel implements Localizable {

	private static final long serialVersionUID = 1L;

	/**
	 * The swatch starts with a null paint and takes its colour from the first Color the editor's
	 * observable reports.
	 */
	public DefaultGridPalette(AbstractColorObservableEditor editor) {
		this.editor = editor;
		
		setLayout(new GridBagLayout());
		colorWell = new EditorColorWell(null);
		colorWell.setOpaque(false);
		colorPalette = new EditorColorPalette();		
		colorPalette.setOpaque(false);
		setOpaque(false);
		
		installUI();
	}

	protected void installUI() {
		JPanel innerPanel = new JPanel(new GridBagLayout());
		innerPanel.setOpaque(false);

		// Column 0 stacks the swatch, the two editor buttons, a 1x1 spacer and the custom
		// component; column 1 holds the grid across all rows.
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = 0;
		c.insets = editor.normalInsets;
		
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		
		innerPanel.add(colorWell, c);
		colorWell.setPreferredSize(new Dimension(20, 20));
		colorWell.setMinimumSize(colorWell.getPreferredSize());
		
		c.gridy++;
		
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTH;
		
		JComponent[] upper = new JComponent[] { editor.eyedropperButton, editor.colorDialogButton };
		
		for (JComponent jc : upper) {
			innerPanel.add(jc, c);
			c.gridy++;
		}
		
		// The spacer takes no vertical weight and no insets; it separates the buttons, anchored
		// north, from the custom component, anchored south.
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		
		c.weighty = 0;
		c.insets = new Insets(0, 0, 0, 0);
		fluff.setPreferredSize(new Dimension(1, 1));
		innerPanel.add(fluff, c);
		
		c.gridy++;
		
		c.insets = editor.normalInsets;
		c.weighty = 1;
		c.anchor = GridBagConstraints.SOUTH;
		
		JComponent lower = editor.getCustomComponent();
		if (lower != null) {
			innerPanel.add(lower, c);
		}
		
		c.gridx++;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		
		// With REMAINDER, the grid spans every row of column 0, however many were added above.
		c.gridheight = GridBagConstraints.REMAINDER;
		
		innerPanel.add(colorPalette, c);
		
		// The same constraints object is reset here to place innerPanel in this panel: full width,
		// no vertical weight, anchored south.
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.weightx = 1;
		c.weighty = 0;
		
		c.anchor = GridBagConstraints.SOUTH;
		
		add(innerPanel, c);		
	}

	EditorColorWell colorWell;
	EditorColorPalette colorPalette;
	
	AbstractColorObservableEditor editor;
	
	class EditorColorWell extends JPanel {
		private static final long serialVersionUID = 1L;
		boolean clickable = false;
		
		Paint myColor;
		
		public EditorColorWell(Paint c) {
			myColor = c;

			// Gradient or other non-Color paints are ignored, so the swatch keeps showing the last
			// plain colour.
			editor.getObservable().addObserver(new Observer() {
				public void update(Observable observable, Object arg) {
					Paint c = ((PaintObservable)observable).getPaint();
					if(c instanceof Color) {
						updateColor((Color)c);
					}			
				}
			});		
		}
		
		private void updateColor(Color c) {
			myColor = c;
			repaint();
		}

		public Paint getColor() {
			return this.myColor;
		}	
	
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = getWidth();
			int h = getHeight();
	
			// With a 1-pixel inset on a 20x20 well, both sizes are 20-1-1-1 = 17. fillRect covers
			// pixels 1 to 17, and drawRect's outline then sits on pixels 1 and 18.
			Insets insets = new Insets(1, 1, 1, 1);
			Graphics2D g2 = (Graphics2D) g;
			Composite oldComposite = g2.getComposite();
	
			// <Interior
			g2.setPaint(getColor());
			g2.fillRect(insets.left, insets.top, w - 1 - insets.left - insets.right, h - 1 - insets.top - insets.bottom);
			// >
	
			// <Outline
			g2.setColor(Color.darkGray);
			g2.drawRect(insets.left, insets.top, w - 1
					- insets.left
					- insets.right, h - 1
					- insets.top
					- insets.bottom);			
			// >
			
			g2.setComposite(oldComposite);
		}
	}

	class EditorColorPalette extends JPanel implements ColorPalette {
		private static final long serialVersionUID = 1L;
		ColorGrid grid;

		MouseListener mouseListener = new MouseListener() {
			public void mouseReleased(MouseEvent event) {
			}
			
			public void mouseClicked(MouseEvent event) {				
			}
			
			public void mousePressed(MouseEvent e) {
				// Stores the press timestamp as the observable's event key.
				editor.getObservable().setEventKey(new Long(e.getWhen()));				
			}

			public void mouseEntered(MouseEvent event) {
			}

			public void mouseExited(MouseEvent event) {
			}
		};

		/**
		 * Applies the color chosen in the grid to the editor.
		 */
		ActionListener actionListener = new ActionListener() {
			// The grid is the only source this listener is added to, so the cast holds.
			public void actionPerformed(ActionEvent e) {				
				ColorGrid cg = (ColorGrid)e.getSource();				
				Color newColor = cg.getColor();				
								
				editor.setPaint(newColor);			
			}
		};

		public EditorColorPalette() {
			super(new GridBagLayout());

						
			float hues[] = {0, .08f, .16f, .3333f, .5f, .666f, .83f};
			
			// Nine rows of seven colours. The first seven rows start as null and are filled from
			// the hue table below; the last two are fixed: a warm ramp and a gray ramp from white
			// to black.
			Color[][] colors = new Color[][] {
				{null,null,null,null,null,null,null},
				{null,null,null,null,null,null,null},
				{null,null,null,null,null,null,null},
				{null,null,null,null,null,null,null},
				{null,null,null,null,null,null,null},
				{null,null,null,null,null,null,null},
				{null,null,null,null,null,null,null},
				
				{ new Color(255, 242, 213), new Color(255, 228, 166), new Color(248, 212, 131), new Color(219, 175, 89), new Color(180, 137, 62), new Color(141, 100, 39), new Color(102, 66, 22) },
				{ new Color(255, 255, 255), new Color(218, 218, 218), new Color(182, 182, 182), new Color(145, 145, 145), new Color(109, 109, 109), new Color(72, 72, 72), new Color(0, 0, 0) }
			};
						
			float sb1[] = ColorGrid.getSBForY(0);
			float sb2[] = ColorGrid.getSBForY(1f / 6f);
			float sb3[] = ColorGrid.getSBForY(1f / 3f);
			float sb4[] = ColorGrid.getSBForY(.5f);
			float sb5[] = ColorGrid.getSBForY(2f / 3f);
			float sb6[] = ColorGrid.getSBForY(5f / 6f);
			float sb7[] = ColorGrid.getSBForY(1);						
			
			// Each hue gets one row. Its seven entries take saturation and brightness from
			// ColorGrid.getSBForY at 0, 1/6, 1/3, 1/2, 2/3, 5/6 and 1.
			for (int a = 0; a < hues.length; a++) {
				colors[a][0] = new Color(Color.HSBtoRGB(hues[a], sb1[0], sb1[1]));
				colors[a][1] = new Color(Color.HSBtoRGB(hues[a], sb2[0], sb2[1]));
				colors[a][2] = new Color(Color.HSBtoRGB(hues[a], sb3[0], sb3[1]));
				colors[a][3] = new Color(Color.HSBtoRGB(hues[a], sb4[0], sb4[1]));
				colors[a][4] = new Color(Color.HSBtoRGB(hues[a], sb5[0], sb5[1]));
				colors[a][5] = new Color(Color.HSBtoRGB(hues[a], sb6[0], sb6[1]));
				colors[a][6] = new Color(Color.HSBtoRGB(hues[a], sb7[0], sb7[1]));
			}	
			
			grid = new ColorGrid(colors, 10, 10) {
				private static final long serialVersionUID = 1L;
			
				// While the enclosing ApplicationFrame has a text box in editing mode, the grid
				// refuses focus, so picking a colour does not pull focus out of the text being
				// edited.
				public boolean isFocusable() {
					Window w = SwingUtilities.getWindowAncestor(this);
					if (w instanceof ApplicationFrame) {
						ApplicationFrame f = (ApplicationFrame)w;
						if (f.isTextBoxInEditingMode()) {
							return false;
						}
					}
					
					return super.isFocusable();
				}

				public void blockingFrame(boolean block) {
				}
			};

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;			
			c.weightx = hues.length;
			c.weighty = 1;
			
			c.fill = GridBagConstraints.BOTH;
			
			add(grid, c);
			
			updatePreferredSize();

			grid.addMouseListener(mouseListener);
			
			editor.getObservable().addObserver(new Observer() {
				public void update(Observable observable, Object arg) {
					Paint c = ((PaintObservable)observable).getPaint();
					if(c instanceof Color) {
						updateColor((Color)c);
					}			
				}
			});					
			grid.addActionListener(actionListener);

			// The listener is given this method's name as a string, so the name must stay in step
			// with that argument.
			UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this, "updatePreferredSize"));
		}

		private void updatePreferredSize() {
			// Always 180 pixels wide; 120 pixels tall on a small screen, otherwise 133, used as
			// both preferred and minimum size.
			int _defaultWidth = 180;
			int _defaultHeight = UIPreference.isSmallScreen() ? 120 : 133;
			
			Dimension d = new Dimension(_defaultWidth, _defaultHeight);
			setPreferredSize(d);
			setMinimumSize(d);
		
			// Revalidates the parent so a preference change is laid out at once; during
			// construction there is no parent yet and this is skipped.
			if (getParent() != null) {
				getParent().invalidate();
				getParent().validate();
			}
		}

		public void addChangeListener(ChangeListener listener) {
			grid.addChangeListener(listener);
		}

		public Color getColor() {
			return grid.getColor();
		}

		public void removeChangeListener(ChangeListener listener) {
			grid.removeChangeListener(listener);
		}

		/**
		 * Goes through the editor's observable instead of the grid, so the grid only changes when
		 * the observer above calls updateColor.
		 */
		public void setColor(Color c) {
			editor.getObservable().setPaint(c);
		}

		private void updateColor(Color c) {
			// Passes false as setColor's second argument when following the observable.
			grid.setColor(c, false);
		}
	}
	
	public void updateLocale(Locale locale) {
	}
}
