/*
 * Builds the inspector panel where the user picks a transition from a library list, turns it on or
 * off, chooses one of its options, a background fill and a duration. Changes in the panel go to
 * the abstract applyTransition. Subclasses override the getModel* hooks so loadSettings can copy
 * the current model into the panel. The shared adjusting counter silences the listeners while code
 * itself fills the list, combo box or buttons, so only real user edits reach applyTransition. The
 * transitions list lives on the outer class and is filled through loadTransitions, both on
 * construction and after a locale change.
 */
package com.t4l.editor.gui;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.ColorWell;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.TooltippedJList;
import com.t4l.swing.library.ResourceObject;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.TransitionCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class BasicTransitionEditor extends Editor {
		
	/**
	 * The transitions list and loadTransitionsRunnable are field initializers, so they exist
	 * before this body builds the panel. The panel constructor calls loadTransitions before
	 * libraryPanel is assigned, which works because the loader never reads libraryPanel.
	 */
	public BasicTransitionEditor(ApplicationFrame appFrame) {
		super(appFrame);
		
		libraryPanel = new TransitionLibraryPanel();		
	}
	
	protected class TransitionLibraryPanel extends JPanel {
		public LocalizedComboBox options = new LocalizedComboBox();
		LocalizedLabel transitionsLabel = new LocalizedLabel("TransitionsLabel");
		LocalizedRadioButton onButton = new LocalizedRadioButton("STROKE_ON_BUTTON");
		LocalizedRadioButton offButton = new LocalizedRadioButton("STROKE_OFF_BUTTON");
		LocalizedLabel optionsLabel = new LocalizedLabel("TransitionsOptionsLabel");
		LocalizedLabel previewLabel = new LocalizedLabel("TransitionsPreviewLabel");
		public LocalizedCheckBox backgroundButton = new LocalizedCheckBox("TransitionsBackgroundButton");
		public ColorWell background = new ColorWell(Color.black);
		public LocalizedLabel durationLabel = new LocalizedLabel("DURATION_LABEL");
		/**
		 * Starts at 2 seconds and allows 0.5 to 20 seconds in steps of 0.5.
		 */
		public LocalizedSpinner duration = new LocalizedSpinner(new SpinnerNumberModel(2d, 0.5d, 20d, .5d), "textPageTransitionDurationTip");
		public LocalizedLabel secondsLabel = new LocalizedLabel("SlideShowDurationEditor.Seconds");
		
		Insets normalInsets = new Insets(3,3,3,3);
		Insets indentInsets = new Insets(3,10,3,3);

		ResourceLabelListCellRenderer resourceLabelListCellRenderer;
		
		public TransitionLibraryPanel() {
			super(new GridBagLayout());			
			
			setBorder(new EmptyBorder(0,10,0,10));
			
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);

			// <build library panel
			ButtonGroup group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);
			
			if (showOnOff()) {
				JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				buttonPanel.add(onButton);
				buttonPanel.add(offButton);			
				layout.addRow(transitionsLabel, buttonPanel, false);
			} else {
				layout.addRow(transitionsLabel, null, false);
			}
			
			JScrollPane scrollPane = new JScrollPane(transitions);			
			transitions.setVisibleRowCount(5);
			transitions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			transitions.setBackground(Color.white);
			transitions.setOpaque(true);
			resourceLabelListCellRenderer = new ResourceLabelListCellRenderer.Columns(LibraryViewPreference.Mode.icon, 2, transitions);
			resourceLabelListCellRenderer.setPaintDecorations(false);
			transitions.setCellRenderer(resourceLabelListCellRenderer);
			
			// A visible row count of -1 replaces the earlier 5. With VERTICAL_WRAP, the list fills
			// as many rows as fit in the viewport and then wraps into the next column.
			transitions.setVisibleRowCount(-1);	
			transitions.setValueIsAdjusting(true);
			transitions.setLayoutOrientation(JList.VERTICAL_WRAP);
			
			layout.addRow(scrollPane, SwingConstants.CENTER, true);		
			
			layout.addRow(optionsLabel, options, true);	
			if (showBackground()) {
				layout.addRow(backgroundButton, background, false);
			}
			
			if (showDuration()) {
				JPanel secondsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
				secondsPanel.add(duration);
				secondsLabel.setBorder(new EmptyBorder(0, 3, 0, 0));
				secondsPanel.add(secondsLabel);
				layout.addRow(durationLabel, secondsPanel, false);		
			}
			// >
			
			// <the default preferences
			background.setColor(PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT));
			// Panel defaults only: loadSettings replaces both values when the model supplies a
			// canvas.
			backgroundButton.setSelected(true);
			// >
			
			// <build listeners
			transitions.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// If the selection becomes empty, the last chosen index is selected again, so
					// one transition always stays selected. Any real pick switches the transition
					// on, rebuilds the options and applies it.
					if (adjusting > 0) return;
					
					int i = transitions.getSelectedIndex();
					if (i < 0) {
						transitions.setSelectedIndex(lastSelectedIndex);
						transitions.ensureIndexIsVisible(lastSelectedIndex);
						return;
					}			
					lastSelectedIndex = i;
					onButton.setSelected(true);
					offButton.setSelected(false);				
					
					updateOptions();
					applyTransition();
				}
			});
			ActionListener actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventListener(e);
				}
			};
			onButton.addActionListener(actionListener);
			offButton.addActionListener(actionListener);
			options.addActionListener(actionListener);
			background.addActionListener(actionListener);
			backgroundButton.addActionListener(actionListener);
			
			duration.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					eventListener(e);					
				}
			});
			// >
			
			// fix the height of the scroll pane
			scrollPane.validate();
			Dimension d = scrollPane.getPreferredSize();
			scrollPane.setPreferredSize(new Dimension(d.width, 260));
			d = scrollPane.getMinimumSize();
			scrollPane.setMinimumSize(new Dimension(d.width, 260));
			scrollPane.validate();			
			
			loadTransitions();
		}
		
		public void updateOptions() {
			// Guards the whole rebuild, because removeAllItems and addItem fire combo action
			// events that would otherwise reach eventListener and apply half-built state.
			adjusting++;
			
			// The old choice is kept so a new transition offering an equal option shows it again.
			// If the old option equals the third entry of the new array, index 2 is selected.
			TransitionOption option = (TransitionOption)options.getSelectedItem();
			options.removeAllItems();
			
			Transition transition = getUITransition();
			
			// a null transition means there is no transition, thus "off is selected"
			onButton.setSelected(transition != null);
			offButton.setSelected(transition == null);
			
			duration.setValue(new Double(getModelTransitionDuration()));
			
			TransitionOption options2[] = null;
			if (transition != null) {
				options2 = transition.getOptions();
			}
			
			if ((options2 != null) && (options2.length != 0)) {
				options.setEnabled(true);
				for (int i = 0; i < options2.length; i++) {
					options.addItem(options2[i]);
					if (options2[i].equals(option)) {
						if (options.getItemCount() > i) {
							options.setSelectedIndex(i);
						}
					}
				}
			} else {
				options.setEnabled(false);
				
				// placeholder item when the transition has no options
				options.addItem(DefaultTransitions.NoOption);
			}
			
			// Forces the preferred width to 20 so long option names cannot widen the inspector.
			// The row's layout stretches the combo to the space it actually has.
			Dimension d = options.getPreferredSize();		
			d.width = 20;
			options.setMaximumSize(d);
			options.setPreferredSize(d);			
			
			// The background colour and its checkbox are enabled only when TransitionManager
			// reports the chosen transition and option as not opaque.
			boolean notOpaque = ! TransitionManager.isOpaque(getUITransition(), getUITransitionOption());
			background.setEnabled(notOpaque);
			backgroundButton.setEnabled(notOpaque);	
			
			adjusting--;						
		}

		/**
		 * Load the settings from this model, setting the GUI accordingly.
		 */
		public void loadSettings() {
			// Every getter here uses the subclass hooks. With the defaults, all three are null, so
			// the panel shows "off" and clears the list selection.
			TransitionCanvas canvas = getModelTransitionCanvas();
			Transition transition = getModelTransition();
			TransitionOption option = getModelTransitionOption();

			if (transition == null) {
				onButton.setSelected(false);
				offButton.setSelected(true);				
			} else {
				onButton.setSelected(true);
				offButton.setSelected(false);				
			}
			
			adjusting++;
			
			if (transition != null) {
				for (int i = 0; i < transitions.getModel().getSize(); i++) {
					TransitionLibraryObject.TransitionObject transitionO = (TransitionLibraryObject.TransitionObject)((ResourceLabel)transitions.getModel().getElementAt(i)).getObject();

					// Entries match by equals on the wrapped transition, and the first match wins.
					// The model's canvas is then attached to that library entry.
					if (transitionO.getObject().equals(transition)) {
						transitions.setSelectedIndex(i);
						transitions.ensureIndexIsVisible(i);
						
						transitionO.setTransitionCanvas(canvas);
						break;
					}
				}
				
				transitions.ensureIndexIsVisible(transitions.getSelectedIndex());
			} else {
				transitions.clearSelection();
			}					
					
			// Rebuilds the option list from the newly selected transition first, because the
			// model's option can only be selected once it is in the combo.
			libraryPanel.updateOptions();

			if (option != null) {
				libraryPanel.options.setSelectedItem(option);
			}
			
			if (canvas != null) {
				libraryPanel.background.setColor(canvas.getBackgroundFill());
				libraryPanel.backgroundButton.setSelected(canvas.isBackgroundFillActive());				
			}
			
			adjusting--;						
		}
		
		/**
		 * Fallback index used when the selection is cleared; starting at 0 means the first
		 * transition.
		 */
		int lastSelectedIndex = 0;
		
		/**
		 * Respond to events pertaining to on/off, or options
		 * being changed.
		 */
		private void eventListener(EventObject e) {
			// The off button only reapplies, leaving the button group to switch the transition
			// off. Any other source (on button, option, colour, checkbox, spinner) switches it on
			// and, if needed, restores the last selection.
			if (adjusting > 0) return;
			
			// any event not coming from the off button turns the transition on
			if (e.getSource() != offButton) {
				onButton.setSelected(true);
				offButton.setSelected(false);
				if (transitions.getSelectedIndex() == -1) {
					transitions.setSelectedIndex(lastSelectedIndex);
				}
			}
			
			applyTransition();
		}
	}
	
	/**
	 * The show* hooks decide in the panel constructor which rows are added; all three default to
	 * true.
	 */
	protected boolean showDuration() {
		return true;
	}
	
	protected boolean showBackground() {
		return true;
	}
	
	protected boolean showOnOff() {
		return true;
	}
	
	abstract protected void applyTransition();
	
	/**
	 * The getModel* hooks default to empty values (null or 0); subclasses override them to expose
	 * their model to loadSettings.
	 */
	protected Transition getModelTransition() {
		return null;
	}

	protected TransitionOption getModelTransitionOption() {
		return null;
	}
	
	protected TransitionCanvas getModelTransitionCanvas() {
		return null;
	}

	protected Transition getUITransition() {
		// The transition counts only while the on button is selected; with off selected this
		// returns null, which updateOptions and loadSettings treat as no transition.
		if (libraryPanel.onButton.isSelected()) {
			return (Transition)getUITransitionLibraryObject().getObject();
		} else {
			return null;
		}
	}

	protected TransitionLibraryObject.TransitionObject getUITransitionLibraryObject() {
		// Needs a current selection in the transitions list, since it casts and dereferences the
		// selected ResourceLabel directly.
		ResourceLabel label = ((ResourceLabel)transitions.getSelectedValue());
		TransitionLibraryObject.TransitionObject transition = (TransitionLibraryObject.TransitionObject)label.getObject();
		return transition;		
	}

	protected double getModelTransitionDuration() {
		return 0;
	}

	protected TransitionOption getUITransitionOption() {
		// The combo is disabled when the transition is off or has no options (it then holds only
		// the placeholder), so this returns null in both cases.
		if (libraryPanel.options.isEnabled()) {
			return (TransitionOption)libraryPanel.options.getSelectedItem();
		} else {
			return null;
		}
	}

	protected double getUITransitionDuration() {
		return ((Number)libraryPanel.duration.getValue()).doubleValue();
	}

	// --- transition listing ---

	protected JList transitions = new TooltippedJList();
	
	protected void loadTransitions() {
		// The list is filled through MiscAWT's event-dispatch helper, so setListData runs on the
		// Swing thread.
		MiscAWT.runInEventDispatchThread(true, loadTransitionsRunnable);
	}
	
	private final Runnable loadTransitionsRunnable = new Runnable() {
		public void run() {
			// Incremented so the selection changes from setListData do not trigger the list
			// listener, which would otherwise reselect and apply a transition.
			adjusting++;			
				
				ResourceObject[] objects = getAvailableTransitions();
				ResourceLabel[] labels = new ResourceLabel[objects.length];
				for (int i = 0; i < objects.length; i++) {
					labels[i] = objects[i].getResourceLabel();
				}
				transitions.setListData(labels);
				
				transitions.ensureIndexIsVisible(0);

			adjusting--;						
		}
	};
	
	/**
	 * A counter, not a flag, so nested guarded calls still work. loadSettings raises it to 1, and
	 * its call to updateOptions goes to 2 and back to 1 without unmuting the listeners early.
	 */
	protected int adjusting = 0;

	protected void updateOptions() {
		libraryPanel.updateOptions();
	}	
		
	protected TransitionLibraryPanel libraryPanel;

	/**
	 * Reloads the list so the labels are rebuilt for the new locale. Since the new list data drops
	 * the selection, loadSettings then restores the model's transition, option and background.
	 */
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		
		loadTransitions();		
		libraryPanel.loadSettings();		
	}

	protected ResourceObject[] getAvailableTransitions() {
		// Lists every child of a fresh transition library folder, passing null for both arguments.
		TransitionLibraryObject.Folder folder = new TransitionLibraryObject.Folder();
		return folder.listChildren(null, null);
	}

}
