/*
 * Provides the inspector editor for the student name text box on each page of a pixie document:
 * showing or hiding it, editing its text, and setting its font, style, color, corner placement and
 * full-screen visibility. Compact controls (a check box or switch, single-line name fields and an
 * edit button) are grouped by UI mode in modalControls, while the Subpanel opened by the edit
 * button holds the multi-line name area and the detailed editors. Each edit made here becomes an
 * Action submitted through execute, which selects the page's main image afterwards and attaches a
 * hook that selects all text in the changed boxes. While updateComponents copies document state
 * into the widgets, it raises adjustingDoc so that the document listener and the subpanel's button
 * listener ignore the resulting events instead of sending them back as new actions. Placement is
 * stored on the box as a "name.position" string and mapped to SwingConstants corner values by
 * getPosition and the static setPosition methods.
 */
package com.t4l.ib.pixie.editors;

import com.obberex.swing.TextFieldPrompt;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.Fillable;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.plaf.SwitchButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ModalUIControls;
import com.t4l.text.HasText;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.action.SetVisibilityAction;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.text.TextRules;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;

/** An editor to change the student name in a pixie document.
  */
public class PixieStudentNameEditor extends Editor {

	/**
	 * Icons for the four placement buttons, loaded once in static fields and shared by every
	 * editor instance.
	 */
	public static final ImageIcon topLeftIcon = Tech4Learning.getIcon("resources/namePlacementTopLeft.png");
	public static final ImageIcon topRightIcon = Tech4Learning.getIcon("resources/namePlacementTopRight.png");
	public static final ImageIcon bottomLeftIcon = Tech4Learning.getIcon("resources/namePlacementBottomLeft.png");
	public static final ImageIcon bottomRightIcon = Tech4Learning.getIcon("resources/namePlacementBottomRight.png");


	/**
	 * Detailed panel shown by the edit button. Its font, style and color editors are anonymous
	 * subclasses that act only on the current page's name box, and they pass their actions to the
	 * outer execute so the same selection and hook rules apply.
	 */
	class Subpanel extends JPanel {
		private static final long serialVersionUID = 1L;
		BasicFontEditor fontEditor;
		BasicTextStyleEditor textStyleEditor;
		BasicFillableEditor colorEditor;

		LocalizedLabel placementLabel = new LocalizedLabel("PixieStudentNameEditor.placementLabel");
		JToolBar placementToolbar = new JToolBar();
		LocalizedButton topLeftButton = new LocalizedButton(new LocalizedString.Basic("PixieStudentNameEditor.topLeft"),topLeftIcon);
		LocalizedButton topRightButton = new LocalizedButton(new LocalizedString.Basic("PixieStudentNameEditor.topRight"),topRightIcon);
		LocalizedButton bottomLeftButton = new LocalizedButton(new LocalizedString.Basic("PixieStudentNameEditor.bottomLeft"),bottomLeftIcon);
		LocalizedButton bottomRightButton = new LocalizedButton(new LocalizedString.Basic("PixieStudentNameEditor.bottomRight"),bottomRightIcon);

		LocalizedCheckBox showFullScreenCheckBox = new LocalizedCheckBox("PixieStudentNameEditor.showInFullScreenCheckBox");
		LocalizedLabel showFullScreenLabel = new LocalizedLabel("PixieStudentNameEditor.showInFullScreenCheckBox");

		LocalizedLabel nameLabel = new LocalizedLabel("PixieStudentNameEditor.nameLabel");

		LocalizedButton applyToAllButton = new LocalizedButton("PixieStudentNameEditor.applyToAllButton");
		/**
		 * Multi-line name area. Its document is neither nameField1's nor nameField2's, so the
		 * shared documentListener sends its full text as the whole name, including any later
		 * lines.
		 */
		LocalizedTextArea nameTextArea = new LocalizedTextArea(3, 3);
		JScrollPane nameScrollPane = new JScrollPane(nameTextArea);

		/**
		 * Returns early while adjustingDoc is raised, so events fired while widgets are
		 * synchronized do not become document actions. Otherwise each placement button is mapped
		 * to its SwingConstants corner.
		 */
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (adjustingDoc > 0) {
					return;
				}

				if (e.getSource() == applyToAllButton) {
					applyToAll();
				} else if (e.getSource() == topLeftButton) {
					setPosition(SwingConstants.NORTH_WEST);
				} else if (e.getSource() == topRightButton) {
					setPosition(SwingConstants.NORTH_EAST);
				} else if (e.getSource() == bottomLeftButton) {
					setPosition(SwingConstants.SOUTH_WEST);
				} else if (e.getSource() == bottomRightButton) {
					setPosition(SwingConstants.SOUTH_EAST);
				} else if (e.getSource() == showFullScreenCheckBox) {
					setVisibleInFullScreen(showFullScreenCheckBox.isSelected());
				}
			}
		};

		public Subpanel(PixieFrame pixieFrame) {
			super(new GridBagLayout());
			// Returns an empty array rather than null when the current page has no name box, so
			// the font editor has nothing to act on.
			this.fontEditor = new BasicFontEditor(pixieFrame, true, true) {
				public HasText[] getHasTexts() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new HasText[0];
					}
					return new HasText[] {vtb};
				}
				protected String execute(DocumentEditor docEditor, Action action) throws LockedException {
					return PixieStudentNameEditor.this.execute(docEditor, action);
				}
			};
			this.textStyleEditor = new BasicTextStyleEditor(pixieFrame) {
				public HasText[] getHasTexts() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new HasText[0];
					}
					return new HasText[] {vtb};
				}
				protected String execute(DocumentEditor docEditor, Action action) throws LockedException {
					return PixieStudentNameEditor.this.execute(docEditor, action);
				}
			};
			// The color editor follows the same one-box-or-empty rule for both its fillables and
			// its selection.
			this.colorEditor = new BasicFillableEditor(pixieFrame, false) {
				@Override
				public Fillable[] getFillables() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new Fillable[0];
					}
					return new Fillable[] {vtb};
				}

				@Override
				public Fillable getLeadFillable() {
					// A null lead fillable is the color editor's only signal that there is no name
					// box.
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return null;
					}
					return vtb;
				}

				public String getFillLabelText() {
					return Strings.Get("PixieStudentNameEditor.colorLabel");
				}

				@Override
				public boolean isFillRequired() {
					return true; // visual text boxes always have a fill
				}

				@Override
				protected void execute(DocumentEditor docEditor, Action action) throws LockedException {
					PixieStudentNameEditor.this.execute(docEditor, action);
				}

				@Override
				public DocumentNode[] getFillableSelection() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new DocumentNode[0];
					}
					return new DocumentNode[] {vtb};
				}				
			};

			// The layout is built before any listener is attached.
			installGUI();
			nameTextArea.getDocument().addDocumentListener(documentListener);

			applyToAllButton.addActionListener(actionListener);
			topLeftButton.addActionListener(actionListener);
			topRightButton.addActionListener(actionListener);
			bottomLeftButton.addActionListener(actionListener);
			bottomRightButton.addActionListener(actionListener);
			showFullScreenCheckBox.addActionListener(actionListener);
		}

		/**
		 * Builds the placement toolbar and then adds the rows in display order: name, font, style,
		 * color, placement, full-screen option, and the apply-to-all button.
		 */
		protected void installGUI() {
			placementToolbar.setFloatable(false);
			placementToolbar.setRequestFocusEnabled(false);
			placementToolbar.add(topLeftButton);
			placementToolbar.add(topRightButton);
			placementToolbar.add(bottomLeftButton);
			placementToolbar.add(bottomRightButton);

			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.addRow(nameLabel, nameScrollPane, true);
			fontEditor.addToInspector(layout);
			layout.addRow(textStyleEditor.getStyleLabel(), textStyleEditor.getStyleToolbar(), false);
			colorEditor.addToInspector(layout);
			layout.addRow(placementLabel, placementToolbar, false);
			layout.addRow(showFullScreenCheckBox, showFullScreenLabel, false);
			layout.addRow(applyToAllButton, 0, false);

			nameTextArea.setToolTip(new LocalizedString.Basic("PixieStudentNameEditor.nameFieldTip"));
			nameTextArea.setFont(nameLabel.getFont());
			nameTextArea.setLineWrap(true);
			nameTextArea.setWrapStyleWord(true);
			// The check box is given empty text, and clicks on the separate label are forwarded
			// with doClick. That fires the box's ActionEvent, so clicking the label toggles the
			// option exactly like a direct click.
			showFullScreenCheckBox.setText(new LocalizedString.Trivial(""));
			showFullScreenLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					showFullScreenCheckBox.doClick();
				}
			});

			setOpaque(false);
		}

		/**
		 * Called from the outer updateComponents while adjustingDoc is raised. It copies the full
		 * name, placement and full-screen flag into the widgets and then refreshes the three
		 * nested editors.
		 */
		protected void updateComponents() {
			VisualTextBox vtb = getStudentNameTextBox();
			String nameText;
			if (vtb == null) {
				nameText = "";
			} else {
				nameText = vtb.getText();
			}
			nameTextArea.setText(nameText);
			// With no name box, top-right is selected, matching getPosition's default. For
			// example, a box whose "name.position" is "bottomleft" yields SOUTH_WEST, so only
			// bottomLeftButton is selected.
			int pos = vtb==null ? SwingConstants.NORTH_EAST : PixieStudentNameEditor.getPosition(vtb);
			topLeftButton.setSelected(pos == SwingConstants.NORTH_WEST);
			topRightButton.setSelected(pos == SwingConstants.NORTH_EAST);
			bottomLeftButton.setSelected(pos == SwingConstants.SOUTH_WEST);
			bottomRightButton.setSelected(pos == SwingConstants.SOUTH_EAST);
			showFullScreenCheckBox.setSelected(isVisibleInFullScreen());
			fontEditor.updateComponents();
			colorEditor.updateComponents();
			textStyleEditor.updateComponents();
		}
	}

	// Sets the student name from whichever text component was edited. Edits coming
	// from the single-line name fields keep the rest of the existing name, i.e.
	// everything from the first newline and/or carriage return onwards.
	DocumentListener documentListener = new DocumentListener() {
		// Skipped while adjustingDoc is raised, because the setText calls in updateComponents fire
		// insert and remove events. Otherwise every insert or remove submits a separate
		// ReplaceTextAction through setStudentName.
		public void changedUpdate(DocumentEvent e) {
			if (adjustingDoc > 0) {
				return;
			}

			Document doc = e.getDocument();
			try {
				String text = doc.getText(0, doc.getLength());
				if (nameField1.getDocument() == doc || nameField2.getDocument() == doc) {
					VisualTextBox vtb = getStudentNameTextBox();
					String existingName;
					if (vtb == null) {
						existingName = "";
					} else {
						existingName = vtb.getText();
					}
					// Finds the first line break of either kind. For example, with an existing
					// name "Ann\r\nLee", '\n' is at 4 and '\r' is at 3, so i becomes 3 and typing
					// "Anna" in a field produces "Anna\r\nLee".
					int i = existingName.indexOf('\n');
					int r = existingName.indexOf('\r');
					if (r != -1 && (i == -1 || r < i)) {
						i = r;
					}
					if (i != -1) {
						text = text + existingName.substring(i);
					}
				}
				// Text from the subpanel's area reaches this call unchanged and replaces the whole
				// name.
				setStudentName(text);
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
	};

	/**
	 * The same frame that is given to the constructor, kept with its PixieFrame type so
	 * getStudentNameTextBoxes can reach getPixieDocument.
	 */
	PixieFrame pixieFrame;
	/**
	 * Groups the compact controls by UI mode. The constructor registers a check box row and
	 * touch-screen rows with it, and both addToInspector and getComponents delegate to it.
	 */
	ModalUIControls modalControls = new ModalUIControls();
	LocalizedLabel nameSwitchLabel = new LocalizedLabel("PixieStudentNameEditor.nameCheckbox");
	LocalizedCheckBox nameCheckBox = new LocalizedCheckBox("PixieStudentNameEditor.nameCheckbox");
	/**
	 * There is one single-line field for each control layout. Both fields show only the first line
	 * of the name and share documentListener.
	 */
	LocalizedTextField nameField1 = new LocalizedTextField(2);
	LocalizedTextField nameField2 = new LocalizedTextField(2);
	LocalizedButton editButton = new LocalizedButton("PixieStudentNameEditor.editButton");

	LocalizedCheckBox nameSwitchButton = new LocalizedCheckBox("PixieStudentNameEditor.nameCheckbox");

	/**
	 * Counter rather than flag, incremented and decremented in pairs. Any nonzero value means the
	 * widgets are being changed by code rather than by the user.
	 */
	int adjustingDoc = 0;
	/**
	 * Placeholder prompts for the two fields. They stay empty until updateEditorLocale sets the
	 * localized text.
	 */
	TextFieldPrompt prompt1 = new TextFieldPrompt(nameField1, "");
	TextFieldPrompt prompt2 = new TextFieldPrompt(nameField2, "");

	Subpanel subpanel;

	/**
	 * The edit button opens the subpanel, and the check box and switch both set the box's
	 * visibility. This listener does not check adjustingDoc.
	 */
	ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == editButton) {
				showSubpanel(subpanel, "PixieStudentNameEditor.subpanelName");
			} else if (e.getSource() == nameCheckBox) {
				setVisible(nameCheckBox.isSelected());
			} else if (e.getSource() == nameSwitchButton) {
				setVisible(nameSwitchButton.isSelected());
			}
		}
	};

	/**
	 * The subpanel is created first because updateComponents reaches into it. The closing
	 * updateEditorLocale(null) call fills the prompts for the default locale.
	 */
	public PixieStudentNameEditor(PixieFrame appFrame) {
		super(appFrame);
		this.pixieFrame = appFrame;
		subpanel = new Subpanel(appFrame);

		nameField1.putClientProperty("standardize", Boolean.FALSE);
		nameField2.putClientProperty("standardize", Boolean.FALSE);

		modalControls.addControls(nameCheckBox, nameField1, true, editButton, 0);
		modalControls.addControls(nameSwitchLabel, nameSwitchButton, false, editButton, UIPreference.Mode.touchScreen, 0);
		modalControls.addControls(null, nameField2, true, null, UIPreference.Mode.touchScreen, 1);
		nameSwitchButton.setUI(new SwitchButtonUI());
		editButton.addActionListener(actionListener);
		nameField1.setToolTip(new LocalizedString.Basic("PixieStudentNameEditor.nameFieldTip"));
		nameField1.getDocument().addDocumentListener(documentListener);
		nameField2.setToolTip(new LocalizedString.Basic("PixieStudentNameEditor.nameFieldTip"));
		nameField2.getDocument().addDocumentListener(documentListener);
		nameCheckBox.addActionListener(actionListener);
		nameSwitchButton.addActionListener(actionListener);
		updateEditorLocale(null);
		
		// Refreshes the widgets after any position, key-typing, value or visibility action in the
		// document, whether or not it came from this editor, so edits made directly on the canvas
		// show up here.
		appFrame.getDocumentManager().addActionListener(new ActionManagerListener() {
			@Override
			public void actionPerformed(ActionManagerEvent event) {
				if ((event.getSourceAction() instanceof SetTextPositionAction) ||
						(event.getSourceAction() instanceof VisualTextBoxKeyAction) ||
						(event.getSourceAction() instanceof SetValueAction) ||
						(event.getSourceAction() instanceof SetVisibilityAction)) {
						PixieStudentNameEditor.this.updateComponents();
				}
			}			
		});
	}

	@Override
	public void updateEditorLocale(Locale l) {
		if (l == null) {
			l = Locale.getDefault();
		}
		super.updateEditorLocale(l);

		prompt1.setText(Strings.Get("PixieStudentNameEditor.nameFieldPrompt"));
		prompt2.setText(Strings.Get("PixieStudentNameEditor.nameFieldPrompt"));
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	@Override
	public boolean addToInspector(InspectorLayout layout) {
		return modalControls.addToInspector(layout);
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		return Pixie.isMainImage(obj) || obj instanceof VisualCanvas; // image or page
	}

	/** Applies the name settings from this inspector to all other name textboxes in the
	  * document: the name text, fill color, full screen visibility, font attributes
	  * and position.
	  */
	protected void applyToAll() {
		try {
			DocumentEditor docEditor = getDocumentEditor();
			// Holds the name boxes of every page except the current one, which is the source of
			// the settings being copied.
			VisualTextBox[] text = getStudentNameTextBoxes(false);
			Vector<Action> actions = new Vector<Action>();

			String studentName = getStudentNameTextBox().getText();

			// copy the name text to every other name text box
			for (int i = 0; i < text.length; i++) {
				VisualTextBox t = text[i];
				Paragraph paragraph = t.getTextBox().getParagraph();
				// Each target's own paragraph is cloned so that its paragraph settings are kept
				// and only the text is swapped. The box itself is not changed until the combined
				// action runs.
				paragraph = (Paragraph) paragraph.clone();
				paragraph.setText(studentName);
				// The end of the replaced range is the target box's current length, the same span
				// that setStudentName uses as t.getTextLength().
				Action replaceTextAction = new ReplaceTextAction(docEditor.getActionManager().newActionContext(), text[i], paragraph, 0, t.getTextLength(), null);
				actions.add(replaceTextAction);
			}
			
			// Every copied value is read from the current page's name box; the fill is cast to
			// Color.
			Color color = (Color) getStudentNameTextBox().getFill();
			Boolean showInFSValue = new Boolean( isVisibleInFullScreen() );
			AttributeSet attributes = getStudentNameTextBox().getAttributes();
			int position = PixieStudentNameEditor.getPosition(getStudentNameTextBox());

			SetFillAction colorAction = new SetFillAction(docEditor.getActionManager().newActionContext(), text, color, true, null);
			actions.add(colorAction);
			Action showInFSAction = new SetValueAction(docEditor.getActionManager().newActionContext(), text, "visible.fullscreen", showInFSValue, null);
			actions.add(showInFSAction);
			SetFontAction fontAction = new SetFontAction(docEditor.getActionManager().newActionContext(), text, attributes, null);
			actions.add(fontAction);
			Action positionAction = new SetTextPositionAction(docEditor.getActionManager().newActionContext(), text, position);
			actions.add(positionAction);
			
			// All the replacements, plus the color, full-screen, font and position changes, are
			// wrapped in one CombinedAction so that a single execute call submits them together.
			CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Raises adjustingDoc inside try/finally so the counter is restored even if an update throws.
	 * Without that, every later user edit would be ignored.
	 */
	@Override
	public void updateComponents() {
		adjustingDoc++;
		try {
			boolean isVisible = isVisible();
			VisualTextBox vtb = getStudentNameTextBox();
			String nameText;
			if (vtb == null) {
				nameText = "";
			} else {
				nameText = vtb.getText();
				// Keeps only the first line for the single-line fields. For example, "Ann\r\nLee"
				// is cut at '\n' (index 4) to "Ann\r", then at '\r' (index 3) to "Ann".
				int i = nameText.indexOf('\n');
				if (i != -1) {
					nameText = nameText.substring(0, i);
				}
				i = nameText.indexOf('\r');
				if (i != -1) {
					nameText = nameText.substring(0, i);
				}
			}
			nameField1.setText(nameText);
			nameField2.setText(nameText);
			// Visibility also drives enabling, so a hidden name's text cannot be edited and the
			// subpanel cannot be opened from here.
			nameSwitchButton.setSelected(isVisible);
			nameCheckBox.setSelected(isVisible);
			editButton.setEnabled(isVisible);
			nameField1.setEnabled(isVisible);
			nameField2.setEnabled(isVisible);
			subpanel.updateComponents();
		} finally {
			adjustingDoc--;
		}
	}

	@Override
	public JComponent[][] getComponents() {
		return modalControls.getComponents();
	}

	/** Returns the name textbox for the currently shown page.
	  */
	protected VisualTextBox getStudentNameTextBox() {
		VisualCanvas canvas = appFrame.getCanvas();
		// The result may be null when the page has no name box, and the widgets then show an empty
		// name and not visible.
		return VisualTextBox.getNameTextBox(canvas, true);
	}

	protected VisualTextBox[] getStudentNameTextBoxes(boolean includeLeadingNameBox) {
		VisualTextBox leading = getStudentNameTextBox();
		VisualCanvas[] pages = pixieFrame.getPixieDocument().getPixiePages();
		// The array is one shorter when the current page has a name box. For example, with 5 pages
		// it holds the 4 boxes of the other pages, in page order, skipping the box that is the
		// same object as the leading one.
		VisualTextBox[] textBoxes = new VisualTextBox[ leading==null ? pages.length : pages.length - 1 ];
		int ctr = 0;
		for (int i = 0; i < pages.length; i++) {
			VisualTextBox tb = VisualTextBox.getNameTextBox(pages[i], true);
			if (tb != leading) {
				textBoxes[ctr++] = tb;
			}
		}
		return textBoxes;
	}

	protected void setPosition(int position) {
		// Rejects anything but the four corners with IllegalArgumentException before any action is
		// built.
		if (
			position != SwingConstants.NORTH_EAST &&
			position != SwingConstants.NORTH_WEST &&
			position != SwingConstants.SOUTH_EAST &&
			position != SwingConstants.SOUTH_WEST) {
				throw new IllegalArgumentException("unexpected position = " + position);
		}
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		try {
			Action action = new SetTextPositionAction(docEditor.getActionManager().newActionContext(), t, position);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by execute as the selection to restore after each action.
	 */
	protected VisualImage getMainImage() {
		VisualCanvas canvas = appFrame.getCanvas();
		return Pixie.getMainImage(canvas);
	}

	protected boolean isVisibleInFullScreen() {
		// False when the current page has no name box.
		VisualTextBox vtb = getStudentNameTextBox();
		if (vtb == null) {
			return false;
		}
		return vtb.isVisibleInFullScreen();
	}

	protected void setVisibleInFullScreen(boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		try {
			Boolean newValue = new Boolean(b);
			// Stores the flag under "visible.fullscreen", the same key that applyToAll copies to
			// other pages.
			Action action = new SetValueAction(docEditor.getActionManager().newActionContext(), t, "visible.fullscreen", newValue, null);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	protected boolean isVisible() {
		VisualTextBox vtb = getStudentNameTextBox();
		if (vtb == null) {
			return false;
		}
		return vtb.isVisible();
	}

	protected void setVisible(boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		try {
			Action action = new SetVisibilityAction(docEditor.getActionManager().newActionContext(), t, b);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/** Submits the specified action and sets the document selection to the main image.
	  @return The action id.
	  */
	protected String execute(DocumentEditor docEditor, Action action) throws LockedException {
		getStudentNameTextBox();
		// After the action, the selection becomes the current page's main image, and the hook
		// selects all text in each changed name box. The returned ID is what the subpanel's font
		// and style editors pass back.
		action.setSelectionAfterAction(new DocumentNode[] {getMainImage()});
		action.addActionHook(new SelectAllActionHook());
		docEditor.getActionManager().perform(action);
		return action.getActionID();
	}

	/**
	 * Runs with each action submitted through execute. It selects all text in every changed
	 * VisualTextBox and ignores other node types.
	 */
	static class SelectAllActionHook implements ActionHook {
		@Override
		public void run(Action.ActionContext context, Action action) {
			DocumentNode[] n = action.getChangedObjects(context);
			for (DocumentNode node : n) {
				if (node instanceof VisualTextBox) {
					VisualTextBox vtb = (VisualTextBox) node;
					vtb.selectAll();
				}
			}
		}
	}

	/** Sets the whole (single-paragraph) name for the student represented by this page.
	  */
	protected void setStudentName(String s) {
		// Replaces the span from 0 to the box's current length, so the whole existing text is
		// replaced.
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		Paragraph paragraph = t.getTextBox().getParagraph();
		paragraph = (Paragraph) paragraph.clone();
		paragraph.setText(s);
		// The attributes at offset 0 are spread over the whole new text, so the name takes the
		// style of its first character. For example, if "Ann" starts in bold, the new text "Bob
		// Lee" becomes bold across all 7 characters.
		AttributeSet attributes = paragraph.getAttributes(0);
		paragraph.setAttributes(attributes, 0, s.length());
		try {
			Action action = new ReplaceTextAction(docEditor.getActionManager().newActionContext(), t, paragraph, 0, t.getTextLength(), null);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	public static int getPosition(VisualTextBox vtb) {
		// A missing or unrecognized value, including "topright", falls through to NORTH_EAST.
		String position = (String) vtb.getValue("name.position");
		if ("topleft".equals(position)) {
			return SwingConstants.NORTH_WEST;
		} else if ("bottomleft".equals(position)) {
			return SwingConstants.SOUTH_WEST;
		} else if ("bottomright".equals(position)) {
			return SwingConstants.SOUTH_EAST;
		} else {
			return SwingConstants.NORTH_EAST;
		}
	}

	public static void setPosition(VisualTextBox vtb, int newPosition) {
		// Places the box on its own canvas.
		setPosition(vtb, vtb.getCanvas(), newPosition);
	}

	/** Position may be one of: SwingConstants.NORTH_EAST, SwingConstants.NORTH_WEST,
	 * SwingConstants.SOUTH_EAST, or SwingConstants.SOUTH_WEST.
	 */
	public static void setPosition(VisualTextBox vtb, VisualCanvas canvas, int newPosition) {
		String key = "name.position";

		Rectangle2D pageSize = canvas.getBounds();
		Rectangle2D textSize = TextRules.getPreferredBounds(vtb, pageSize.getWidth(), true, 0);

		double x, y;
		if (newPosition == SwingConstants.NORTH_EAST) {
			vtb.setValue(key, "topright");
			vtb.setAlignment(StyleConstants.ALIGN_RIGHT); // right aligned
			x = pageSize.getWidth() - textSize.getWidth();
			y = 0;
		} else if (newPosition == SwingConstants.NORTH_WEST) {
			vtb.setValue(key, "topleft");
			vtb.setAlignment(StyleConstants.ALIGN_LEFT); // left aligned
			x = 0;
			y = 0;
		} else if (newPosition == SwingConstants.SOUTH_EAST) {
			vtb.setValue(key, "bottomright");
			vtb.setAlignment(StyleConstants.ALIGN_RIGHT); // right aligned
			x = pageSize.getWidth() - textSize.getWidth();
			y = pageSize.getHeight() - textSize.getHeight();
		} else if (newPosition == SwingConstants.SOUTH_WEST) {
			vtb.setValue(key, "bottomleft");
			vtb.setAlignment(StyleConstants.ALIGN_LEFT); // left aligned
			x = 0;
			y = pageSize.getHeight() - textSize.getHeight();
		} else {
			throw new IllegalArgumentException("position = " + newPosition);
		}
		vtb.setBounds(new Rectangle2D.Double(x, y, textSize.getWidth(), textSize.getHeight()));
	}

	@Override
	protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
		// Returns a new set on each call, listing the position action and both kinds of replace
		// action.
		HashSet<Class<? extends Action>> set = new HashSet<Class<? extends Action>>();
		set.add(SetTextPositionAction.class);
		set.add(ReplaceAction.class);
		set.add(ReplaceTextAction.class);
		return set;
	}

	/**
	 * Undoable placement change for one or more name boxes, applied through the static
	 * setPosition.
	 */
	static class SetTextPositionAction extends AsynchronousAction {
		private static final long serialVersionUID = 1L;
		int newPosition;
		/**
		 * Each box's position before the first run, keyed by its ID.
		 */
		Hashtable<Long, Integer> oldPositions = new Hashtable<Long, Integer>();

		public SetTextPositionAction(InitiatingActionContext context, VisualTextBox t, int newPosition) throws LockedException {
			super(context, new DocumentNode[] {t});
			this.newPosition = newPosition;
		}

		public SetTextPositionAction(InitiatingActionContext context, VisualTextBox[] t, int newPosition) throws LockedException {
			super(context, t);
			this.newPosition = newPosition;
		}

		@Override
		protected void doWork(ActionContext context) throws Exception {
			Object[] t = this.getChangedObjects(context);
			// Old positions are recorded only when the map is empty, that is on the first run. A
			// redo after an undo therefore keeps the original positions instead of recording the
			// new ones.
			if (oldPositions.size() == 0) {
				// first pass
				for (int i = 0; i < t.length; i++) {
					VisualTextBox vtb = (VisualTextBox) t[i];
					int oldPosition = getPosition(vtb);
					oldPositions.put(new Long(vtb.getID()), new Integer(oldPosition));
				}
			}

			for (int i = 0; i < t.length; i++) {
				VisualTextBox vtb = (VisualTextBox) t[i];
				setPosition(vtb, newPosition);
			}
		}

		@Override
		protected void undoWork(ActionContext context) throws Exception {
			// Restores each box through the static setPosition, which also resets its alignment
			// and bounds for the old corner.
			Object[] t = this.getChangedObjects(context);
			for (int i = 0; i < t.length; i++) {
				VisualTextBox vtb = (VisualTextBox) t[i];
				Integer oldPosition = oldPositions.get(new Long(vtb.getID()));
				setPosition(vtb, oldPosition.intValue());
			}
		}

		@Override
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}
	}
}
