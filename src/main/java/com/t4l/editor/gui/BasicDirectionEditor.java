/*
 * Groups a rotation editor and a flip editor into one inspector row. The constructor builds both
 * sub-editors, moves their four buttons into one GridBagLayout panel beside a localized label, and
 * restyles those buttons. Acceptance, selection, menu and update calls are forwarded to both
 * sub-editors, so their own logic still decides what a button click does.
 */
package com.t4l.editor.gui;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.AnglePanel;
import com.t4l.tree.DocumentNode;
import com.welvovo.image.transition.app.DarkenedIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

public class BasicDirectionEditor extends Editor {

	protected BasicFlipEditor basicFlipEditor;
	protected BasicRotatableEditor basicRotatableEditor;
	/**
	 * Taken from the rotatable editor rather than built here, so it is the component that editor
	 * already holds.
	 */
	private final AnglePanel anglePanel;
	private final JPanel directionPanel = new JPanel(new GridBagLayout());
	private final LocalizedLabel directionLabel;
	private final InspectorGridBagLayout layout;
	
	public BasicDirectionEditor(ApplicationFrame appFrame) {
		super(appFrame);

		verifyInstanceObj(directionPanel, "a JPanel");

		this.layout = new InspectorGridBagLayout(directionPanel);

		verifyInstanceObj(layout, "an InspectorGridBagLayout");

		this.directionLabel = new LocalizedLabel("directionLabel");

		verifyInstanceObj(directionLabel, "a LocalizedLabel");

		this.basicFlipEditor = new BasicFlipEditor(appFrame);

		verifyInstanceObj(basicFlipEditor, "the BasicFlipEditor");

		this.basicRotatableEditor = new BasicRotatableEditor(appFrame);
		
		verifyInstanceObj(basicRotatableEditor, "the BasicRotatableEditor");

		// Must come after basicRotatableEditor is created, because the angle panel is read from
		// it.
		this.anglePanel = basicRotatableEditor.getAnglePanel();
		
		verifyInstanceVar(anglePanel, "the anglePanel", "the basicRotatableEditor");

		// Runs last because it reads the button fields of both sub-editors created above.
		createTransparentButtonPanel();

	}

	private void createTransparentButtonPanel() {

	    GridBagConstraints c = new GridBagConstraints();

	    // All four buttons share row 0 in columns 0 to 3. A weightx of 1 on each splits spare
	    // width evenly, and WEST keeps each button at the left of its cell.
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 1;
	    c.weighty = 1;
	    c.anchor = GridBagConstraints.WEST;

		// Adding a component to this panel detaches it from any container it had before, so these
		// buttons leave the sub-editors' own toolbars and appear only here.
		directionPanel.add(basicRotatableEditor.counterClockwise, c);
	    c.gridx++;

		directionPanel.add(basicRotatableEditor.clockwise, c);
	    c.gridx++;

		directionPanel.add(basicFlipEditor.horizontalButton, c);
	    c.gridx++;

		directionPanel.add(basicFlipEditor.verticalButton, c);

    	// The children are the four buttons added above, so each of them gets the same styling.
    	for (int i = 0; i < directionPanel.getComponentCount(); i++) {

    		if (directionPanel.getComponent(i) instanceof AbstractButton) {

    			AbstractButton button = (AbstractButton)directionPanel.getComponent(i);

    			button.setFocusPainted(true);
    			button.setBorderPainted(true);
    			// Rollover and pressed icons are derived from the button's current icon, and the
    			// pressed state gets the larger factor, 0.4 against 0.2.
    			button.setRolloverIcon(new DarkenedIcon(button.getIcon(), 0.2f));
    			button.setPressedIcon(new DarkenedIcon(button.getIcon(), 0.4f));
    			button.setBorder(new EmptyBorder(1, 1, 1, 1));
    			button.setOpaque(false);
    			button.setUI(new BasicButtonUI());
    			button.putClientProperty("standardize", Boolean.FALSE);
    		}
   		}
	}

	/**
	 * Throws NullPointerException with a message naming the item when obj is null, and otherwise
	 * does nothing.
	 */
	protected void verifyInstanceObj(Object obj, String className) {

		if (null == obj) {

			throw new NullPointerException("In the BasicDirectionEditor class constructor, failed to create an instance of " + className);
		}
	}

	/**
	 * Like verifyInstanceObj, but the message names both the value and the object it was read
	 * from.
	 */
	protected void verifyInstanceVar(Object obj, String varName, String className) {

		if (null == obj) {

			throw new NullPointerException("In the BasicDirectionEditor class constructor, failed to obtain " + varName + " from " + className);
		}		
	}

	@Override
	public void updateObjectMenu(JMenu menu) {

		basicRotatableEditor.updateObjectMenu(menu);
		basicFlipEditor.updateObjectMenu(menu);
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {

		// Short-circuits: when the flip editor accepts, the rotatable editor is not asked.
		return basicFlipEditor.acceptsObject(obj) || basicRotatableEditor.acceptsObject(obj);
	}

	@Override
	public JComponent[][] getComponents() {

		// Returns a single row of two cells, the label and the button panel.
		return new JComponent[][]{
				{directionLabel, directionPanel}};
	}

	@Override
	public boolean addToInspector(InspectorLayout layout) {

		layout.addRow(directionLabel, directionPanel, false);

		return true;
	}

	@Override
	public boolean acceptsSelection() {

		return basicFlipEditor.acceptsSelection() || basicRotatableEditor.acceptsSelection();
	}

	@Override
	public void updateComponents() {

		basicFlipEditor.updateComponents();
		basicRotatableEditor.updateComponents();
	}
	
	

}
