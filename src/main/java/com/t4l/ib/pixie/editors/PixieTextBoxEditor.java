/*
 * Extends the text-box editor with speech-bubble settings. The inspector row toggles bubbles on or
 * off, and an edit button opens a detailed panel. That panel lists preset bubble types as rendered
 * thumbnails, with controls for border width, border colour and fill colour. Control events become
 * doBubbleType, doStrokeWidth, doStrokeFill and similar calls, while updateComponents pushes the
 * selection's state back into the controls. During those pushes the shared adjusting counter is
 * raised, so listeners ignore the events they cause. While the panel is showing, execute merges
 * pending actions and hooks them to reopen it.
 */
package com.t4l.ib.pixie.editors;

import com.obberex.geom.RectangularTransform;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.TextBoxEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.math.LinearFunction;
import com.t4l.plaf.SwitchButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ColorWell;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.ModalUIControls;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PixieTextBoxEditor extends TextBoxEditor {

	
	/**
	 * Draws each packed bubble type as a scaled live bubble into an image, which becomes the
	 * label's icon.
	 */
	static class BubbleRenderer extends LabelCellRenderer {
		private static final long serialVersionUID = 1L;
		/**
		 * One ARGB image shared by all cells; it is repainted for each cell and replaced only when
		 * the cell size changes.
		 */
		BufferedImage image;
		Insets insets = new Insets(5, 5, 5, 5);
		
		public Component getListCellRendererComponent(JList list, Object value, 
				int index, boolean isSelected, boolean cellHasFocus) {
			// The icon is drawn first, at the cell's full size, before the superclass configures
			// the label.
			Rectangle bounds = list.getCellBounds(index, index);
			updateLabel(list, bounds.width, bounds.height, value, 
					isSelected, cellHasFocus);
			return super.getListCellRendererComponent(list, value, index, 
					isSelected, cellHasFocus);
		}
		
		protected void updateLabel(JList list, final int w, 
				final int h, Object value, boolean isSelected, 
				boolean hasFocus) {
			// The old image goes back to the ImageUtilities pool before a new one is checked out;
			// on the first call it is still null.
			if(image == null || image.getWidth() != w || image.getHeight() != h) {
				ImageUtilities.checkinImage(image);
				image = ImageUtilities.checkoutImage(w, h, 
						BufferedImage.TYPE_INT_ARGB, false);
			}
			Rectangle cellBounds = new Rectangle(insets.left, insets.right, 
					w - insets.left - insets.right, h - insets.top - insets.bottom);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.setComposite(AlphaComposite.SrcOver);
			if(isSelected) {
				MiscAWT.paintFocusFrame(g, cellBounds);
			} else {
				MiscAWT.paintLightFrame(g, cellBounds);
			}
			g.setComposite(AlphaComposite.SrcOver);
			g.setColor(Color.white);
			g.fillRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
			VisualBubble bubble = getBubble((Integer)value);
			Rectangle2D r = bubble.getBounds();
			// Keeps the bubble's aspect ratio and leaves at least 6 pixels each side. For example,
			// a 108x80 area and a 200x100 bubble give ratios 0.48 and 0.68, so 0.48 wins and a
			// 96x48 bubble is centred in the area.
			double widthRatio = (cellBounds.getWidth() - 12)/r.getWidth();
			double heightRatio = (cellBounds.getHeight() - 12)/r.getHeight();
			double ratio = Math.min(widthRatio, heightRatio);
			AffineTransform tx = RectangularTransform.create(
					r, new Rectangle2D.Double(
							cellBounds.x + cellBounds.width/2 - (r.getWidth() * ratio)/2, 
							cellBounds.y + cellBounds.height/2 - (r.getHeight() * ratio)/2, 
							r.getWidth() * ratio, 
							r.getHeight() * ratio));
			// The transform maps the bubble's own bounds onto the centred target rectangle, so the
			// bubble paints in its model coordinates.
			g.setRenderingHints(VisualComponent.qualityHints);
			g.setTransform(tx);
			bubble.paint(g, false);
			g.dispose();
			this.setIcon(new ImageIcon(image));
		}
		/**
		 * Sample bubbles keyed by packed type, each built once and kept for later repaints.
		 */
		private Hashtable<Integer, VisualBubble> bubbles = 
			new Hashtable<Integer, VisualBubble>();
		
		/**
		 * A missing entry is built around a one-space text box, with white fill, a 7-unit border
		 * stroke, and its anchor shifted by (100, 90) from where createBubble placed it.
		 */
		private VisualBubble getBubble(Integer type) {
			VisualBubble b = bubbles.get(type);
			if(b == null) {
				VisualTextBox textBox = new VisualTextBox(" ", false);
				b = VisualBubble.createBubble(textBox);
				b.setBubble(type);
				b.getBubbleBorder().setFill(Color.white);
				Stroke newStroke = SetStrokeAction.setStrokeWidth(7.0f, 
						b.getBubbleBorder().getStroke());
				b.getBubbleBorder().setStroke(newStroke);
				Point2D p = b.getBubbleAnchor();
				p.setLocation(p.getX() + 100, p.getY() + 90);
				b.setBubbleAnchor(p);
				bubbles.put(type, b);
			}
			return b;
		}
	} 

	/**
	 * Counts nested programmatic updates; while it is above zero, every control listener returns
	 * at once. A counter rather than a flag lets the outer updateComponents and the panel's own
	 * updateComponents both raise it.
	 */
	int adjusting = 0;

	class DetailedPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		// each type packs two bytes: (high byte, low byte) as passed to doBubbleType
		private int[] getPresetBubbleTypes() {
			return new int[] { 
					2582, 
					2839,
					3349, 
					3093, 
					2581,
					3352,
					3604,
					3860 };
		}

		/**
		 * Holds the preset packed types and, through the cast below, serves as the list's model.
		 */
		WatchableVector bubbles = new WatchableVector();
		InspectorGridBagLayout layout;

		ModalUIControls activeRow = new ModalUIControls( );
		LocalizedCheckBox checkBox = new LocalizedCheckBox("PixieTextBoxEditor.BubbleCheckBox");
		LocalizedCheckBox switchButton = new LocalizedCheckBox("PixieTextBoxEditor.BubbleCheckBox");
		LocalizedLabel switchLabel = new LocalizedLabel("PixieTextBoxEditor.BubbleCheckBox");

		JList list = new JList((ListModel) bubbles);
		JScrollPane scrollPane = new JScrollPane(list);
		LocalizedLabel widthLabel = new LocalizedLabel(
				"PixieTextBoxEditor.widthSliderLabel");
		LocalizedLabel strokeColorLabel = new LocalizedLabel(
				"PixieTextBoxEditor.borderColorLabel");
		LocalizedLabel fillColorLabel = new LocalizedLabel(
				"PixieTextBoxEditor.fillColorLabel");
		LocalizedSlider width = new LocalizedSlider(
				"PixieTextBoxEditor.widthSliderTip");
		ColorWell strokeColor = new ColorWell(Color.black);
		ColorWell fillColor = new ColorWell(Color.white);

		public DetailedPanel() {
			int[] bubbleTypes = getPresetBubbleTypes();
			for (int type : bubbleTypes)
				bubbles.add(new Integer(type));

			layout = new InspectorGridBagLayout(this);
			setOpaque(false);
			strokeColor.setToolTipText(
					new LocalizedString.Basic("PixieTextBoxEditor.borderColorTip"));
			fillColor.setToolTipText(
					new LocalizedString.Basic("PixieTextBoxEditor.fillColorTip"));

			switchButton.setUI(new SwitchButtonUI( ));
			// Both a check box and a switch are registered for the active row, the switch tagged
			// for touch-screen mode. The layout takes identifier and left-hand component 0 from
			// ModalUIControls.
			activeRow.addControls(checkBox, null, false, null, 0);
			activeRow.addControls(switchLabel, switchButton, false, null, UIPreference.Mode.touchScreen, 0);
			layout.addRow(activeRow.getIdentifier(0), 
					activeRow.getLHS(0), false, null);

			layout.addRow(scrollPane, 2, false);

			layout.addRow(widthLabel, width, true);
			layout.addRow(strokeColorLabel, strokeColor, false);
			layout.addRow(fillColorLabel, fillColor, false);

			// The listener fields are declared later in the class, but instance initialisers run
			// before this constructor body, so they are already set here.
			strokeColor.addActionListener(actionListener);
			fillColor.addActionListener(actionListener);
			checkBox.addActionListener(actionListener);
			switchButton.addActionListener(actionListener);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(listSelectionListener);
			width.addChangeListener(changeListener);

			// install buffering on certain things...
			installEventKeyListeners(fillColor);
			installEventKeyListeners(strokeColor);
			installEventKeyListeners(width);
			installActionBufferingListeners(width);

			ListCellRenderer renderer = new BubbleRenderer();
			// Fixed 118x90 cells, HORIZONTAL_WRAP and a visible row count of -1 make the cells
			// flow across the available width.
			list.setFixedCellWidth(118);
			list.setFixedCellHeight(90);
			list.setCellRenderer(renderer);
			list.setVisibleRowCount(-1);
			list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// Sized for two cells across and two down plus margin: 118*2+20 = 256 by 90*2+10 =
			// 190.
			scrollPane.setPreferredSize(new Dimension(
					list.getFixedCellWidth() * 2 + 20, 
					list.getFixedCellHeight() * 2 + 10 ));
		}

		/**
		 * Shared by both colour wells, the check box and the switch. Colour changes carry the
		 * inherited eventKey, and a LockedException is only printed.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				Object src = e.getSource();
				try {
					if (src == DetailedPanel.this.strokeColor)
						doStrokeFill(
								DetailedPanel.this.strokeColor.getColor(),
								eventKey);
					else if (src == DetailedPanel.this.fillColor)
						doBackgroundFill(
								DetailedPanel.this.fillColor.getColor(),
								eventKey);
					else if (src == DetailedPanel.this.checkBox)
						setBubbleActive(DetailedPanel.this.checkBox
								.isSelected());
					else if (src == DetailedPanel.this.switchButton)
						setBubbleActive(DetailedPanel.this.switchButton
								.isSelected());
				} catch (LockedException e2) {
					e2.printStackTrace();
				}
			}
		};

		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (adjusting > 0)
					return;
				// The packed value is split into its high and low bytes, so 0x0102 would call
				// doBubbleType(1, 2). A cleared selection calls doScrollPaneOnly(false) instead.
				Integer newType = (Integer)list.getSelectedValue();
				try {
					if (newType != null ) {
						doBubbleType((newType.intValue() >> 8) & 0xFF, 
							newType.intValue() & 0xFF);
					} else
						doScrollPaneOnly(false);
				} catch (LockedException e2) {
					e2.printStackTrace();
				}
			}
		};

        /**
         * Must be declared after width, because it reads the slider's range. It maps the slider
         * minimum to width 0 and the maximum to 20, so on a 0 to 100 slider a value of 50 gives
         * 10.
         */
        private LinearFunction sliderToWidthFunction = new LinearFunction(
                width.getMinimum(), 0, width.getMaximum(), 20); // FIXME: Weird magic
        														// size

        ChangeListener changeListener = new ChangeListener() {

        	public void stateChanged(ChangeEvent e) {
        		if (adjusting > 0)
        			return;
        		float newWidth = 
        			(float) sliderToWidthFunction.evaluate(width.getValue());
        		try {
        			// The last argument reports whether the slider currently carries the
        			// componentBuffering client property.
        			doStrokeWidth(newWidth, 
        					eventKey, width.getClientProperty("componentBuffering") != null);
        		} catch (LockedException e2) {
        			e2.printStackTrace();
        		}
        	}
        };

        /**
         * Refreshes every control from the selection, with listeners muted through adjusting.
         */
        public void updateComponents( ) {
        	adjusting++;
        	try {
        		checkBox.setSelected(isBubbleActive() );
        		switchButton.setSelected(isBubbleActive());
        		int[] types = getTextBoxTypes( );
        		list.getSelectionModel().clearSelection( );
        		// Selects the preset equal to the first text box type, unboxing item for the int
        		// comparison. With no types, or no matching preset, the list stays cleared.
        		for( int a = 0; types.length > 0 && a < list.getModel().getSize(); a ++ ) {
        			Integer item = (Integer)(list.getModel().getElementAt(a));
        			if( item == types[0] ) {
        				list.setSelectedIndex(a);
        			}
        		}
        		// Only a matched preset loads the real colours and width; otherwise the controls
        		// show defaults and are disabled below.
        		if(list.getSelectedIndex() != -1) {
        			strokeColor.setColor( getStrokeColor( ) );
        			fillColor.setColor( getBackgroundColor( ) );

        			// Inverts the slider mapping and truncates the result; a stroke width of 10 on
        			// a 0 to 100 slider gives 50.
        			int i = (int)sliderToWidthFunction.evaluateInverse( getStrokeWidth( ) );
        			width.setValue(i);
        		} else {
        			strokeColor.setColor(Color.black);
        			fillColor.setColor(Color.white);
        			width.setValue(0);
        		}
        		strokeColor.setEnabled(list.getSelectedIndex() != -1);
        		fillColor.setEnabled(list.getSelectedIndex() != -1);
    			width.setEnabled(list.getSelectedIndex() != -1);
        	} finally {
        		adjusting--;
        	}
        }
	}

	/**
	 * Controls for the compact inspector row; the check box text is empty because label supplies
	 * the caption.
	 */
	LocalizedCheckBox checkBox = new LocalizedCheckBox("");
	LocalizedCheckBox switchButton = new LocalizedCheckBox("");
	LocalizedLabel label = new LocalizedLabel("PixieTextBoxEditor.BubbleCheckBox");
	LocalizedLabel switchLabel = new LocalizedLabel("PixieTextBoxEditor.BubbleCheckBox");
	LocalizedButton editButton = new LocalizedButton("PixieTextBoxEditor.EditButton");
	DetailedPanel detailedPanel;
	ModalUIControls modalControls = new ModalUIControls( );

    public PixieTextBoxEditor(ApplicationFrame frame) {
        super(frame);
        // Built eagerly, since execute and updateComponents use it without a null check.
        detailedPanel = new DetailedPanel();

        checkBox.setToolTipText(new LocalizedString.Basic("PixieTextBoxEditor.BubbleCheckBoxTip"));
        switchButton.setToolTipText(new LocalizedString.Basic("PixieTextBoxEditor.BubbleCheckBoxTip"));
        // Pressing the label clicks the check box, which toggles it and fires buttonListener.
        label.addMouseListener(new MouseAdapter( ) {  
        	public void mousePressed(MouseEvent e) {
        		checkBox.doClick();
        	}
        });

        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSubpanel( );
            }
        });

        // Used by both the check box and the switch; the source's new state becomes the
        // bubble-active setting.
        ActionListener buttonListener = new ActionListener( ) { 
        	public void actionPerformed(ActionEvent e) {
        		JCheckBox src = (JCheckBox)e.getSource();
        		try {
					setBubbleActive(src.isSelected());
				} catch (LockedException e1) {
					e1.printStackTrace();
				}
        	}
        };
        checkBox.addActionListener(buttonListener);
        switchButton.addActionListener(buttonListener);
        switchButton.setUI(new SwitchButtonUI( ));
        
        modalControls.addControls(checkBox, label, false, editButton, 0);
		modalControls.addControls(switchLabel, switchButton, false, editButton, UIPreference.Mode.touchScreen, 0);
    }

	private void showSubpanel() {
		showSubpanel(detailedPanel, "PixieTextBoxEditor.SubpanelTitle");
	}

	/**
	 * While the detailed panel is visible, several pending actions are first merged into one
	 * CombinedAction. The hook is attached only to the first action, so merging lets it cover them
	 * all; it calls showSubpanel when the action manager runs it.
	 */
	protected Action[] execute(Vector<Action> actions, DocumentNode[ ] postSelection) 
	throws LockedException {
		if (actions.size() > 0 && detailedPanel.isShowing()) {
			if(actions.size() > 1) {
				DocumentEditor docEditor = getDocumentEditor();
		        Action[] array = actions.toArray(new Action[actions.size( ) ]);
				CombinedAction unifiedAction = 
					new CombinedAction(docEditor.
							getActionManager().newActionContext(), array);
				actions.removeAllElements();
				actions.add(unifiedAction);
			}
			Action action = actions.get(0);
			DocumentEditor docEditor = getDocumentEditor();
			docEditor.getActionManager().addActionHook(action, 
					new ActionHook() {
				public void run(Action.ActionContext context, Action action) {
					showSubpanel();
				}
			});
		}
		// After the superclass executes, each returned action is passed to waitForAction by its ID
		// before this method returns.
		Action[ ] executedActions = super.execute(actions, postSelection);
		for( Action action : executedActions )
			getDocumentEditor().getActionManager().waitForAction(action.getActionID());
		return executedActions;
	}



	public void updateObjectMenu(JMenu objectMenu) {
		DocumentNode[] selected = getSelectionModel().getLeafObjects();
		for (int i = 0; i < selected.length; i++) {
			if (!VisualMemberUtils.isTextBubble(selected[i]))
				return;
		}
	}


	public JComponent[ ][ ] getComponents() {
		return modalControls.getComponents();
	}

	/**
	 * True when any selected text box type is neither plain nor scroll pane; no types gives false.
	 */
	protected boolean isBubbleActive() {
		int[ ] types = getTextBoxTypes();
		boolean bubblesPresent = false;
		for (int a = 0; a < types.length; a++) {
			if (types[a] != TYPE_PLAIN
					&& types[a] != TYPE_SCROLL_PANE) {
				bubblesPresent = true;
			}
		}
		return bubblesPresent;
	}

	/**
	 * Syncs both toggles and then the detailed panel under a single adjusting increment.
	 */
	public void updateComponents() {
		adjusting++;
		try {
			checkBox.setSelected(isBubbleActive());
			switchButton.setSelected(isBubbleActive());
			detailedPanel.updateComponents();
		} finally {
			adjusting--;
		}
	}
}
