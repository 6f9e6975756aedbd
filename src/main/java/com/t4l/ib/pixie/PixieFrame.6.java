package com.t4l.ib.pixie;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.collaboration.jms.JMSCollaborationDiscoveryNetworkFactory;
import com.t4l.collaboration.jms.impl.PrefsInetAddressFactory;
import com.t4l.collaboration.local.LocalCollaborationNetwork;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MultiFrameApplication;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.pixie.editors.PxColorObservableEditor;
import com.t4l.ib.pixie.editors.PxFlipEditor;
import com.t4l.ib.pixie.editors.PxFontEditor;
import com.t4l.ib.pixie.editors.PxGrowEditor;
import com.t4l.ib.pixie.editors.PxTextAlignmentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ClickAction;
import com.t4l.swing.ReflectionAction;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class PixieFrame extends MultiFrameApplication {
	private static CollaborationNetwork collaborationNetwork;

	PixieStatusBar statusBar;

	PixieMagnificationPanel magnificationPanel;
	PixieInspectorTabs inspectorTabs;

	public PixieActions actions;

	PixieToolbar toolbar;

	public PixieInspector inspector;

	protected PixiePaintToolsSheet paintToolsSheet;

	/**
	 * Synchronized with initializeCollaborationNetwork on the class, so a restart cannot
	 * interleave with another start or restart.
	 */
	public static synchronized void restartCollaborationNetwork() {
		if (collaborationNetwork != null) {
			try {
				// Groups are closed before the network stops; if either throws, the error is
				// logged and the field is still cleared so a fresh network is built.
				closeAllCollaborationGroups();
				collaborationNetwork.stop();
			} catch (CollaborationException e) {
				ErrorManager.println(e);
			}
			// Must be null before initializeCollaborationNetwork, which only builds a network when
			// the field is null.
			collaborationNetwork = null;
		}

		// initialize will start the new network
		// including some fallback logic to local network
		// if failure...
		initializeCollaborationNetwork();
	}

	/**
	 * Tries the discovery network first when collaboration is enabled; if that is disabled,
	 * throws, or leaves the field null, falls back to a local network. A failure there is only
	 * logged, leaving the field null.
	 */
	private static synchronized void initializeCollaborationNetwork() {
		if (isCollaborationEnabled() && collaborationNetwork == null)
			try {
				collaborationNetwork = new JMSCollaborationDiscoveryNetworkFactory().createDiscoveryNetwork("pixiediscovery",
						new PrefsInetAddressFactory(PreferenceManager.roaming));
				collaborationNetwork.start();
			} catch (Exception exc) {
				ErrorManager.println(exc);
				// Cleared so the local fallback below runs instead of keeping a half-started
				// network.
				collaborationNetwork = null;
			}
		if (collaborationNetwork == null) {
			try {
				System.out.println("Using local collaboration network");
				collaborationNetwork = new LocalCollaborationNetwork();
				collaborationNetwork.start();
			} catch (Exception exc) {
				ErrorManager.println(exc);
			}
		}
	}

	@SuppressWarnings("serial")
	private void registerAccessibleKeystrokes() {

		JComponent contentComponent = (JComponent) getContentPane();
		// WHEN_IN_FOCUSED_WINDOW lets these shortcuts fire whichever child holds focus, as long as
		// the window is focused.
		InputMap inputMap = contentComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = contentComponent.getActionMap();

		final int controlShiftMask = InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK;
		final int controlAltShiftMask = InputEvent.ALT_MASK | InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK;
		final int controlAltMask = InputEvent.ALT_MASK | InputEvent.CTRL_MASK;

		// jump to toolbar
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(toolbar));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, controlShiftMask), keyStroke);

		// jump to tab list
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(inspectorTabs));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, controlShiftMask), keyStroke);

		// visual canvas
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(workspaceContainer));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, controlShiftMask), keyStroke);

		// inspector
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(inspector));

		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, controlShiftMask), keyStroke);

		// status bar
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(statusBar));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, controlShiftMask), keyStroke);

		// magnification
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, controlShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ShiftFocusAction(magnificationPanel));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, controlShiftMask), keyStroke);

		// ADD PAGE
		String addPageShortcut = Strings.Get("Pixie.addPageNewShortcut");
		// A missing localized shortcut falls back to 'N'; a present but empty string would make
		// charAt(0) throw.
		char addPageChar = addPageShortcut == null ? 'N' : addPageShortcut.charAt(0);
		// Uses the platform menu modifier, so this is Ctrl on most systems and Command on macOS.
		keyStroke = KeyStroke.getKeyStroke(addPageChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

		// The same KeyStroke object serves as both the InputMap binding and the ActionMap key, so
		// each numpad alias below maps to the main keystroke and shares its action.
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Checked here because the keystroke bypasses the menu item, which would otherwise
				// be greyed out while disabled.
				if (actions.addPage.isEnabled()) {
					doAddPage(ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT);
				}
			}
		});

		// ADD TEXT
		String addTextShortcut = Strings.Get("PixieFrame.addTextShortcut");
		// Same rule as the add-page shortcut: null falls back to 'T', and the first character of
		// the localized string is used.
		char addTextChar = addTextShortcut == null ? 'T' : addTextShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(addTextChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Honors the addText action's enabled state, as the menu command does.
				if (actions.addText.isEnabled()) {
					addText();
				}
			}
		});

		// FONT

		// increase font
		Editor fontEditor = inspector.getEditorInspectorSheet().getEditors(PxFontEditor.class)[0];
		// Each getEditors lookup takes element [0], so the inspector sheet must already hold one
		// editor of each class or registration fails here.
		Editor growEditor = inspector.getEditorInspectorSheet().getEditors(PxGrowEditor.class)[0];

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		// ReflectionAction is given both the font editor and the grow editor, each with its own
		// method name, so one keystroke covers both text size and selection size.
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "increaseFontSize", growEditor, "increaseSelectionSize"));

		// decrease font
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "decreaseFontSize", growEditor, "decreaseSelectionSize"));

		// FLIP
		Editor flipEditor = inspector.getEditorInspectorSheet().getEditors(PxFlipEditor.class)[0];
		// Comma and period with Ctrl+Alt flip, while the same keys with Shift added resize, so the
		// two mask sets must stay distinct.
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(flipEditor, "flipHorizontal"));

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(flipEditor, "flipVertical"));

		// COLORS

		// 1
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, controlAltShiftMask);
		// Ctrl+Alt+Shift with a digit picks a preset color, and Ctrl+Shift with the same digit
		// moves focus, so the masks keep the two sets apart.
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0x00, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, controlAltShiftMask), keyStroke);

		// 2
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0x7A, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, controlAltShiftMask), keyStroke);

		// 3
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0xF5, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, controlAltShiftMask), keyStroke);

		// 4
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0xFF, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, controlAltShiftMask), keyStroke);

		// 5
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0xFF, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, controlAltShiftMask), keyStroke);

		// 6
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0x01, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, controlAltShiftMask), keyStroke);

		// 7
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFA, 0x00, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, controlAltShiftMask), keyStroke);

		// 8
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xDB, 0xAF, 0x59)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, controlAltShiftMask), keyStroke);

		// 9
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0xFF, 0xFF, 0xFF)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, controlAltShiftMask), keyStroke);

		// 0
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, controlAltShiftMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new SetColorAction(new Color(0x00, 0x00, 0x00)));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, controlAltShiftMask), keyStroke);

		// set pixie tools
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		// The menu modifier with a digit clicks a paint tool button; the false argument is passed
		// through to ClickAction unchanged.
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.arrowButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.selectionButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.eraserButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.shapesButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.sprayButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.pencilButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.penButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.crayonButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.threeDButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ClickAction(paintToolsSheet.floodButton, false));
		// numpad
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), keyStroke);

		// MISC FONT

		// TOGGLE BOLD
		String toggleBoldShortcut = Strings.Get("PixieFrame.toggleBoldShortcut");
		// Null falls back to 'B'; otherwise the first character of the localized string is used.
		char toggleBoldChar = toggleBoldShortcut == null ? 'B' : toggleBoldShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(toggleBoldChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "toggleBold"));

		// TOGGLE ITALIC
		String toggleItalicShortcut = Strings.Get("PixieFrame.toggleItalicShortcut");
		// Null falls back to 'I'; otherwise the first character is used.
		char toggleItalicChar = toggleItalicShortcut == null ? 'I' : toggleItalicShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(toggleItalicChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "toggleItalic"));

		// TOGGLE UNDERLINE
		String toggleUnderlineShortcut = Strings.Get("PixieFrame.toggleUnderlineShortcut");
		// Null falls back to 'U'; otherwise the first character is used.
		char toggleUnderlineChar = toggleUnderlineShortcut == null ? 'U' : toggleUnderlineShortcut.charAt(0);
		keyStroke = KeyStroke.getKeyStroke(toggleUnderlineChar, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(fontEditor, "toggleUnderline"));

		// TOGGLE ALIGNMENTS

		Editor textEditor = inspector.getEditorInspectorSheet().getEditors(PxTextAlignmentEditor.class)[0];

		// left
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(textEditor, "setLeftAlignment"));

		// right
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(textEditor, "setRightAlignment"));

		// center
		keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, controlAltMask);
		inputMap.put(keyStroke, keyStroke);
		actionMap.put(keyStroke, new ReflectionAction(textEditor, "setCenterAlignment"));
	}

	/**
	 * Re-sends an event through actionListener with the wrapped action as its source and its
	 * toString as the command, with id 0.
	 */
	class WrapperAction extends AbstractAction {
		AbstractAction action;

		public WrapperAction(AbstractAction action) {
			this.action = action;
		}

		public void actionPerformed(ActionEvent e) {
			// generate action event
			actionListener.actionPerformed(new ActionEvent(action, 0, action.toString()));
		}
	}

	/**
	 * Holds a fixed preset color and applies it to the color editor when triggered.
	 */
	class SetColorAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		Color color;

		public SetColorAction(Color color) {
			this.color = color;
		}

		public void actionPerformed(ActionEvent e) {
			// The editor is looked up on every press instead of at construction, so it reflects
			// the sheet's current contents; element [0] must exist.
			PxColorObservableEditor editor = (PxColorObservableEditor) inspector.getEditorInspectorSheet().getEditors(
					PxColorObservableEditor.class)[0];
			editor.setPaint(color);
		}
	}

	@Override
	public boolean supportsMode(String mode) {
		// Only these two mode names are accepted; any other mode string is reported as
		// unsupported.
		return "APPLICATION_FRAME_SLIDE_MODE".equals(mode) || "DEFAULT_APPLICATION_FRAME_MODE".equals(mode);
	}

	@Override
	protected void updateMode(String oldMode, String newMode) {
		// Slide mode resets the canvas preview mode and validates at once; other modes defer focus
		// and validation to the event thread.
		if ("APPLICATION_FRAME_SLIDE_MODE".equals(newMode)) {
			VisualCanvasPanel visualCanvasPanel = getVisualCanvasPanel();
			if (visualCanvasPanel != null)
				visualCanvasPanel.setMode(ScrollablePreview.DEFAULT_MODE);
			validateSelection();
		} else {
			// Focus is requested on the canvas content when a canvas exists, otherwise on the
			// frame itself.
			MiscAWT.runInEventDispatchThread(false, new Runnable() {
				public void run() {
					// request focus
					if (getVisualCanvasPanel() != null)
						getVisualCanvasPanel().getContentPanel().requestFocusInWindow();
					else
						requestFocusInWindow();

					validateSelection();
				}
			});
		}
		// Runs on every mode change regardless of branch, so selection is validated before
		// controls refresh; the deferred branch validates again once focus has moved.
		validateSelection();
		updateControls();
	}

}
