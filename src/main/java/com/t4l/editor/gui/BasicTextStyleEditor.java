/*
 * Font-style and paragraph-alignment panel for the selected text. Bold, italic and underline
 * toggles always appear, while strike-through, subscript and superscript appear only when the
 * roaming preferences allow them. Item events from the style toggles go through itemListener to
 * the setFont… methods, applied to getHasTexts(). Alignment clicks go through each
 * AlignmentToolBar's listener to setAlignment. updateComponents reads the state back into every
 * control with isAdjusting raised so the listeners ignore those changes. Two alignment toolbars
 * exist, one in each layout row, and isAlignmentOnSeparateRow decides which one is visible.
 * postEvent rewrites the targets in place, unwrapping scroll panes and bubbles to their text
 * boxes.
 */
package com.t4l.editor.gui;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FontEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.HasText;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JToolBar;
import javax.swing.text.StyleConstants;

public class BasicTextStyleEditor extends FontEditor {
	/**
	 * Static icons loaded from resources beside this class and shared by all instances and both
	 * alignment toolbars.
	 */
	private static ImageIcon leftIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/leftalign.png"));
	private static ImageIcon centerIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/centeralign.png"));
	private static ImageIcon rightIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/rightalign.png"));
	private static ImageIcon justifyIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/justifyalign.png"));
	private static ImageIcon boldIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/text_bold.png")); // $NON-NLS-1$
	private static ImageIcon italicIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/text_italic.png")); // $NON-NLS-1$
	private static ImageIcon underlineIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/text_underline.png")); // $NON-NLS-1$
	private static ImageIcon strikeThroughIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/text_strikethrough.png"));
	private static ImageIcon subscriptIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/text_subscript.png"));
	private static ImageIcon superscriptIcon = new ImageIcon(BasicTextStyleEditor.class
			.getResource("resources/text_superscript.png"));

	/**
	 * Inner (non-static) toolbar, so its listener reads the outer isAdjusting and calls the outer
	 * setAlignment/getAlignment; each instance owns its own four buttons.
	 */
	class AlignmentToolBar extends JToolBar {
		private static final long serialVersionUID = 1L;

		LocalizedToggleButton leftButton;
		LocalizedToggleButton rightButton;
		LocalizedToggleButton centerButton;
		LocalizedToggleButton justifyButton;

		// Alignment values: 0 = left, 1 = center, 2 = right, 3 = justified.
		ActionListener alignmentListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads the outer editor's counter, so alignment clicks are also ignored while the
				// outer updateComponents is running.
				if (isAdjusting > 0) {
					return;
				}

				// After applying the value, the four buttons are set by hand so that exactly one
				// stays selected, as in a radio group; only this toolbar's buttons change, and the
				// other toolbar catches up on the next updateComponents.
				if (leftButton == e.getSource()) {
					setAlignment(StyleConstants.ALIGN_LEFT);
					leftButton.setSelected(true);
					centerButton.setSelected(false);
					rightButton.setSelected(false);
					justifyButton.setSelected(false);
				} else if (centerButton == e.getSource()) {
					setAlignment(StyleConstants.ALIGN_CENTER);
					leftButton.setSelected(false);
					centerButton.setSelected(true);
					rightButton.setSelected(false);
					justifyButton.setSelected(false);
				} else if (rightButton == e.getSource()) {
					setAlignment(StyleConstants.ALIGN_RIGHT);
					leftButton.setSelected(false);
					centerButton.setSelected(false);
					rightButton.setSelected(true);
					justifyButton.setSelected(false);
				} else if (justifyButton == e.getSource()) {
					setAlignment(StyleConstants.ALIGN_JUSTIFIED);
					leftButton.setSelected(false);
					centerButton.setSelected(false);
					rightButton.setSelected(false);
					justifyButton.setSelected(true);
				}
			}
		};

		public AlignmentToolBar() {
			leftButton = new LocalizedToggleButton(leftIcon);
			centerButton = new LocalizedToggleButton(centerIcon);
			rightButton = new LocalizedToggleButton(rightIcon);
			justifyButton = new LocalizedToggleButton(justifyIcon);

			leftButton.addActionListener(alignmentListener);
			centerButton.addActionListener(alignmentListener);
			rightButton.addActionListener(alignmentListener);
			justifyButton.addActionListener(alignmentListener);

			leftButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorLeftAlignTip")); //$NON-NLS-1$
			centerButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorCenterAlignTip")); //$NON-NLS-1$
			rightButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorRightAlignTip")); //$NON-NLS-1$
			justifyButton.setToolTipText(new LocalizedString.Basic("TextBoxEditorJustifiedAlignTip")); //$NON-NLS-1$

			setFloatable(false);
			// A mouse click on the toolbar does not request focus for it.
			setRequestFocusEnabled(false);

			// The justify button is not added to the toolbar.
			add(leftButton);
			add(centerButton);
			add(rightButton);
		}

		/**
		 * Selects the button whose constant equals getAlignment(); a value outside the four
		 * constants clears all four. Called only from the outer updateComponents, which has
		 * already raised isAdjusting.
		 */
		protected void updateComponents() {
			int alignment = getAlignment();
			leftButton.setSelected(alignment == StyleConstants.ALIGN_LEFT);
			centerButton.setSelected(alignment == StyleConstants.ALIGN_CENTER);
			rightButton.setSelected(alignment == StyleConstants.ALIGN_RIGHT);
			justifyButton.setSelected(alignment == StyleConstants.ALIGN_JUSTIFIED);
		}
	}

	/**
	 * Upper sits in the first layout row and lower in the second; updateComponents shows only one
	 * of them.
	 */
	AlignmentToolBar alignmentToolbarUpper = new AlignmentToolBar();
	AlignmentToolBar alignmentToolbarLower = new AlignmentToolBar();
	JToolBar styleToolbar = new JToolBar();
	LocalizedToggleButton boldButton;
	LocalizedToggleButton strikeThroughButton;
	LocalizedToggleButton italicButton;
	LocalizedToggleButton underlineButton;

	LocalizedToggleButton subscriptButton;
	LocalizedToggleButton superscriptButton;
	LocalizedLabel styleLabel = new LocalizedLabel("fontEditorStyleLabel"); // $NON-NLS-1$
	LocalizedLabel alignmentLabel = new LocalizedLabel("TextBoxEditorAlignmentLabel"); // $NON-NLS-1$
	/**
	 * Nonzero while the controls are being updated, so the listeners ignore
	 * the events this causes.
	 */
	int isAdjusting = 0;

	/**
	 * Wraps updateComponents so it can be handed to code that takes a Runnable.
	 */
	Runnable updateRunnable = new Runnable() {
		public void run() {
			updateComponents();
		}
	};

	/**
	 * Item events also fire when setSelected is called from code, which is why isAdjusting is
	 * checked; each toggle then writes its new selected state to every text returned by
	 * getHasTexts().
	 */
	ItemListener itemListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			if (isAdjusting > 0) {
				return;
			}

			if (e.getSource() == boldButton) {
				boolean b = boldButton.isSelected();
				setFontBold(getHasTexts(), b);
			} else if (e.getSource() == italicButton) {
				boolean b = italicButton.isSelected();
				setFontItalic(getHasTexts(), b);
			} else if (e.getSource() == underlineButton) {
				boolean b = underlineButton.isSelected();
				setFontUnderline(getHasTexts(), b);
			} else if (e.getSource() == strikeThroughButton) {
				boolean b = strikeThroughButton.isSelected();
				setFontStrikeThrough(getHasTexts(), b);
			} else if (e.getSource() == subscriptButton) {
				boolean b = subscriptButton.isSelected();
				setFontSubscript(getHasTexts(), b);
			} else if (e.getSource() == superscriptButton) {
				boolean b = superscriptButton.isSelected();
				setFontSuperscript(getHasTexts(), b);
			}
		}
	};

	/**
	 * Fallbacks used when the roaming preferences hold no value for the key: strike-through off,
	 * subscript and superscript on.
	 */
	protected static boolean includeStrikethroughDefault = false;

	protected static boolean includeSubscriptDefault = true;

	protected static boolean includeSuperscriptDefault = true;

	SelectionModel  selectionModel;
	DocumentManager docManager;

	public BasicTextStyleEditor(ApplicationFrame f) {
		super(f);
		// Document manager and selection model are taken from the frame once, at construction.
		docManager = f.getDocumentManager();
		selectionModel = f.getSelectionModel();
		boldButton = new LocalizedToggleButton(boldIcon);
		subscriptButton = new LocalizedToggleButton(subscriptIcon);
		superscriptButton = new LocalizedToggleButton(superscriptIcon);
		strikeThroughButton = new LocalizedToggleButton(strikeThroughIcon);
		italicButton = new LocalizedToggleButton(italicIcon);
		underlineButton = new LocalizedToggleButton(underlineIcon);
		boldButton.setUI(new EmptyButtonUI(true));
		subscriptButton.setUI(new EmptyButtonUI(true));
		superscriptButton.setUI(new EmptyButtonUI(true));
		strikeThroughButton.setUI(new EmptyButtonUI(true));
		italicButton.setUI(new EmptyButtonUI(true));
		underlineButton.setUI(new EmptyButtonUI(true));
		boldButton.setOpaque(false);
		subscriptButton.setOpaque(false);
		superscriptButton.setOpaque(false);
		strikeThroughButton.setOpaque(false);
		italicButton.setOpaque(false);
		underlineButton.setOpaque(false);
		boldButton.setToolTipText(new LocalizedString.Basic("fontEditor.BoldTip")); // $NON-NLS-1$
		subscriptButton.setToolTipText(new LocalizedString.Basic("fontEditor.SubscriptTip"));
		superscriptButton.setToolTipText(new LocalizedString.Basic("fontEditor.SuperscriptTip"));
		strikeThroughButton.setToolTipText(new LocalizedString.Basic("fontEditor.StrikeThroughTip"));
		italicButton.setToolTipText(new LocalizedString.Basic("fontEditor.ItalicTip")); // $NON-NLS-1$
		underlineButton.setToolTipText(new LocalizedString.Basic("fontEditor.UnderlineTip"));
		boldButton.addItemListener(itemListener);
		subscriptButton.addItemListener(itemListener);
		superscriptButton.addItemListener(itemListener);
		strikeThroughButton.addItemListener(itemListener);
		italicButton.addItemListener(itemListener);
		underlineButton.addItemListener(itemListener);
		// Optional buttons are added only if their preference allows them, and this is checked
		// once at construction; buttons left out still exist and are still set by
		// updateComponents.
		styleToolbar.setFloatable(false);
		styleToolbar.setRequestFocusEnabled(false);
		styleToolbar.add(boldButton);
		styleToolbar.add(italicButton);
		styleToolbar.add(underlineButton);
		if (isStrikeThroughSupported()) {
			styleToolbar.add(strikeThroughButton);
		}
		if (isSubscriptSupported()) {
			styleToolbar.add(subscriptButton);
		}
		if (isSuperscriptSupported()) {
			styleToolbar.add(superscriptButton);
		}
	}

	public static boolean isStrikeThroughSupported() {
		// With no roaming preferences loaded, the optional button is left out whatever its default
		// is.
		if (PreferenceManager.roaming == null)
			return false;
		return PreferenceManager.roaming.getBoolean("styleButtons.strikeThrough", includeStrikethroughDefault); // $NON-NLS-1$
	}

	public static boolean isSubscriptSupported() {
		if (PreferenceManager.roaming == null)
			return false;
		return PreferenceManager.roaming.getBoolean("styleButtons.subscript", includeSubscriptDefault); // $NON-NLS-1$
	}

	public static boolean isSuperscriptSupported() {
		if (PreferenceManager.roaming == null)
			return false;
		return PreferenceManager.roaming.getBoolean("styleButtons.superscript", // $NON-NLS-1$
				includeSuperscriptDefault);
	}

	public LocalizedLabel getStyleLabel() {
		return styleLabel;
	}

	public LocalizedLabel getAlignmentLabel() {
		return alignmentLabel;
	}

	public JToolBar getAlignmentToolbar() {
		// This class always answers true, so the lower toolbar is returned unless a subclass
		// overrides isAlignmentOnSeparateRow.
		if (isAlignmentOnSeparateRow()) {
			return alignmentToolbarLower;
		}
		return alignmentToolbarUpper;
	}

	public JToolBar getStyleToolbar() {
		return styleToolbar;
	}

	@Override
	public void updateObjectMenu(JMenu menu) {
	}

	@Override
	public void updateComponents() {
		// updateSettings runs before the counter is raised; the counter must be raised before any
		// setSelected call, because each of those calls fires itemListener.
		updateSettings();
		isAdjusting++;
		alignmentToolbarUpper.updateComponents();
		alignmentToolbarLower.updateComponents();

		HasText[] textList = getHasTexts();

		boolean allBold = true;
		boolean allItalic = true;
		boolean allUnderline = true;
		boolean allStrikeThrough = true;
		boolean allSubscript = true;
		boolean allSuperscript = true;

		// Each flag stays true only while every text has that style, and once false it is never
		// re-read; for texts [bold, plain], allBold goes true, then false, and the bold button is
		// cleared. An empty list leaves all six flags true, so every style button shows as
		// selected.
		for (int i = 0; i < textList.length; i++) {
			HasText font = textList[i];
			if (allBold) {
				allBold = font.getFont().isBold();
			}
			if (allItalic) {
				allItalic = font.getFont().isItalic();
			}
			if (allUnderline) {
				allUnderline = font.isFontUnderline();
			}
			if (allStrikeThrough) {
				allStrikeThrough = font.isFontStrikeThrough();
			}
			if (allSubscript) {
				allSubscript = font.isFontSubscript();
			}
			if (allSuperscript) {
				allSuperscript = font.isFontSuperscript();
			}
		}
		boldButton.setSelected(allBold);
		italicButton.setSelected(allItalic);
		underlineButton.setSelected(allUnderline);
		strikeThroughButton.setSelected(allStrikeThrough);
		subscriptButton.setSelected(allSubscript);
		superscriptButton.setSelected(allSuperscript);

		// With two rows, the lower toolbar and its label show and the upper toolbar hides; with
		// one row, the upper toolbar shows beside the style buttons and the label hides.
		boolean useTwoRows = isAlignmentOnSeparateRow();
		alignmentToolbarUpper.setVisible(useTwoRows == false);
		alignmentToolbarLower.setVisible(useTwoRows);
		alignmentLabel.setVisible(useTwoRows);

		isAdjusting--;
	}

	/**
	 * Fixed to the two-row layout; protected so a subclass can choose the single-row layout.
	 */
	protected boolean isAlignmentOnSeparateRow() {
		return true;
	}

	@Override
	public JComponent[][] getComponents() {
		// The first row holds the style buttons and the upper alignment toolbar, the second the
		// alignment label and the lower toolbar; visibility set in updateComponents decides which
		// alignment toolbar appears.
		return new JComponent[][] {
				{ styleLabel, styleToolbar, alignmentToolbarUpper },
				{ alignmentLabel, alignmentToolbarLower }, };
	}

	@Override
	protected boolean postEvent(HasText[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualScrollPane &&
					((VisualScrollPane) array[i]).getChildAt(0) instanceof HasText) {
				array[i] = (HasText) ((VisualScrollPane) array[i]).getChildAt(0);
			}
			if (VisualMemberUtils.isTextBubble(array[i])) {
				array[i] = VisualMemberUtils.getTextBox((VisualMember) array[i]);
			}
			if (array[i] instanceof VisualGroup) {
				return true;
			} else if (array[i] instanceof VisualTextBox) {
				VisualTextBox t = ((VisualTextBox) array[i]);
				if (!t.isEditing())
					return true;
				if (t.isEditing() && t.getSelection()[1] != -1)
					return true;
			}
		}
		return false;
	}
}
