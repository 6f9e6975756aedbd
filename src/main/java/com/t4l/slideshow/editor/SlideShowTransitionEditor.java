/*
 * Inspector editor for choosing a slide show transition, either with four quick toolbar buttons or
 * with a detailed subpanel of name and option combo boxes. Both preview panels animate whatever
 * the two combo boxes currently hold, and a 50 ms Swing timer repaints whichever preview is on
 * screen. A choice is written straight into predefined settings, or otherwise performed as a
 * SlideShowChangeTransitionAction through the document's action manager. The updatingControls
 * counter marks programmatic updates so that both listeners ignore the events that
 * updateComponents fires while it copies the settings into the controls.
 */
package com.t4l.slideshow.editor;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.NaturalStringComparator;
import com.t4l.prefs.general.UIPreference;
import com.t4l.slideshow.SlideShow;
import com.t4l.slideshow.SlideSorter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.action.SlideShowChangeTransitionAction;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedActionListener;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;

public class SlideShowTransitionEditor extends SlideShowEditor {

	private static final String DETAILED_PANEL_KEY = "SlideShow.TransitionEditor";
	private static final String MOTION_BLEND_KEY = "SlideShow.MotionBlendTransition";
	private static final String CIRCLE_KEY = "SlideShow.CircleTransition";
	private static final String SPLIT_KEY = "SlideShow.SplitTransition";
	private static final String PUSH_KEY = "SlideShow.PushTransition";
	
	/**
	 * Field initializers have already run by the time this body executes, so the combo boxes,
	 * buttons and preview panels exist. The quick buttons and the edit button share one listener,
	 * which tells them apart by event source.
	 */
	public SlideShowTransitionEditor(final ApplicationFrame frame, final Inspector inspector,
			final VisualCanvasSlideShowSettings slideShowSettings) {
		super(frame, inspector, slideShowSettings);
		
		// The combo boxes are filled before their listener is attached, so the initial selection
		// does not trigger a transition change.
		loadTransitions();
		createDetailedPanel();
		
		startPreviewPanels();
		motionBlendButton.addActionListener(simpleTransitionListener);
		circleButton.addActionListener(simpleTransitionListener);
		pushButton.addActionListener(simpleTransitionListener);
		splitButton.addActionListener(simpleTransitionListener);
		
		toolbar.add(motionBlendButton);
		toolbar.add(circleButton);
		toolbar.add(pushButton);
		toolbar.add(splitButton);
		editButton.addActionListener(simpleTransitionListener);

		
		// The weakly referenced listener is given the method name updateComponents, so that method
		// runs again to resync the controls whenever UI preferences change.
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this,"updateComponents")); //$NON-NLS-1$			
	}

	@Override
	public boolean shouldShow() {
		return true;
	}

	private void startPreviewPanels() {
		java.awt.event.ActionListener listener;

		listener = new BasicWeaklyReferencedActionListener(this,"repaintPreviews"); //$NON-NLS-1$

		// A 50 ms delay gives about 20 preview repaints per second.
		transitionPainter = new Timer(50, listener);
		transitionPainter.start();
	}

	protected void repaintPreviews() {
		// Only panels that are actually showing are repainted, so the timer does little work while
		// the inspector is hidden.
		if (simplePreviewPanel.isShowing())
			simplePreviewPanel.repaint();
		if (detailedPreviewPanel.isShowing())
			detailedPreviewPanel.repaint();
	}
	
	/*
	 * Sorts transitions by their localized name
	 */
	public static class TransitionComparator implements Comparator<Transition> {

		/**
		 * TreeSet treats two transitions as duplicates when this comparator returns 0, so
		 * transitions whose localized names compare equal collapse to a single combo entry.
		 */
		NaturalStringComparator nsc = new NaturalStringComparator();

		public int compare(Transition lhs, Transition rhs) {

			return nsc.compare(lhs.getLocalizedName(), rhs
					.getLocalizedName());
		}

	}
	
	/**
	 * Builds the sorted, localized list of transitions for the name box and then fills the option
	 * box for whichever transition ends up selected.
	 */
	private void loadTransitions() {
		// Put the transition names in the combo box
		Transition[] transitions = TransitionManager.getTransitions(true,
				true, false, new int[]{0});
		
		// now sort
		TreeSet<Transition> set = new TreeSet<Transition>(new SlideShowTransitionEditor.TransitionComparator());

		for (int i = 0; i < transitions.length; i++)
		{
			if(transitions[i] != null) {
			// The locale must be updated before insertion, because the TreeSet orders entries by
			// localized name at insert time. Null entries are skipped so the comparator never sees
			// them.
			transitions[i].updateLocale(Strings.GetLocale());
			set.add(transitions[i]);
			}
		}
		
		transitions = set.toArray(new Transition[set.size()]);
		
		transitionNameBox.removeAllItems();
		for (int i = 0; i < transitions.length; i++)
			transitionNameBox.addItem(transitions[i]);

		// fill the option box for the initially selected transition
		SlideShow.updateTransitionOptions((Transition) transitionNameBox
				.getSelectedItem(), transitionOptionBox);

		// add a listener so that when the user changes the Transition
		// selection,
		// the TransitionOption combo box will be updated by its listener
		transitionNameBox.addActionListener(detailedTransitionListener);
		transitionOptionBox.addActionListener(detailedTransitionListener);
	}
	
	/**
	 * Lays out a two-column grid: labels in column 0 with weight 0, and controls in column 1 with
	 * weight 1 so they take any extra width. These are separate label and container instances from
	 * the fields, because a Swing component can have only one parent.
	 */
	private void createDetailedPanel() {
		detailedPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = normalInsets;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		LocalizedLabel transitionNameLabel = new LocalizedLabel(Strings
				.getDefaultStrings(), "SlideShow.TransitionName");
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		detailedPanel.add(transitionNameLabel, gbc);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1;
		detailedPanel.add(transitionNameBox, gbc);

		LocalizedLabel transitionOptionLabel = new LocalizedLabel(Strings
				.getDefaultStrings(), "SlideShow.TransitionOption");
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0;
		detailedPanel.add(transitionOptionLabel, gbc);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.weightx = 1;
		detailedPanel.add(transitionOptionBox, gbc);

		// Preview of the selected transition
		LocalizedLabel previewLabel = new LocalizedLabel(Strings
				.getDefaultStrings(), "SlideShow.TransitionPreview");
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.weightx = 0;
		// NORTHWEST keeps the preview label at the top of the row instead of centering it beside
		// the taller preview.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		detailedPanel.add(previewLabel, gbc);
		
		JPanel previewContainer = wrapPreviewPanel(detailedPreviewPanel);
		gbc.gridx = 1;
		gbc.gridy = 2;
		// With fill NONE the preview keeps its preferred square size instead of stretching across
		// the column.
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		detailedPanel.add(previewContainer, gbc);
	}
	
	@Override
	public JComponent[][] getComponents() {
		// Two rows: the label, quick-button toolbar and edit button, then the compact preview
		// container.
		return new JComponent[][]{{transitionNameLabel,toolbar,editButton},{previewContainer}};
	}
	
	@Override
	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(transitionNameLabel,toolbar,false,editButton);		
		layout.addRow(previewContainer,0,false);
		return true;
	}

	/**
	 * The 1x1 GridLayout makes the preview fill its etched container. Each call also resizes both
	 * previews and registers another preference listener that resizes them again when preferences
	 * change.
	 */
	private JPanel wrapPreviewPanel(SlideShow.TransitionPreviewPanel previewPanel) {
		JPanel previewContainer = new JPanel(new  GridLayout(1,1,2,2));
		previewContainer.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		updatePreviewPanelSize();
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this,"updatePreviewPanelSize")
		);
		previewContainer.add(previewPanel);
		return previewContainer;
	}
	
	private void updatePreviewPanelSize() {		
		// Previews are square, 80 px by default or 50 px on small screens. The minimum size equals
		// the preferred size so layouts cannot shrink them.
		int preferredSize = 80;
		if (UIPreference.isSmallScreen())
			preferredSize = 50;	
		simplePreviewPanel.setPreferredSize( new Dimension(preferredSize,preferredSize));
		simplePreviewPanel.setMinimumSize(new Dimension(preferredSize,preferredSize));
		detailedPreviewPanel.setPreferredSize( new Dimension(preferredSize,preferredSize));
		detailedPreviewPanel.setMinimumSize(new Dimension(preferredSize,preferredSize));
	}

	@Override
	public boolean acceptsSelection() {		
		// Predefined settings are always editable; otherwise settings must exist and the frame
		// must be in slide mode.
		if (isSlideShowSettingsPredefined())
			return true;
		VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
		if (slideShowSettings ==null)
			return false;
		return "APPLICATION_FRAME_SLIDE_MODE".equals(appFrame.getMode());		
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		return true;
	}
	
	@Override
	public void updateComponents() {
		// Raising the counter makes both listeners ignore the combo and button events fired below.
		// The finally block lowers it again, even on the early returns.
		updatingControls++;
		try {
			VisualCanvasSlideShowSettings slideShowSettings = getSlideShowSettings();
			setEnabled(slideShowSettings != null);
			if (slideShowSettings == null)
				return;
		
		
		// Show the current transition in the editor
		Transition transition = slideShowSettings
				.getTransitionName();
		TransitionOption transitionOption = slideShowSettings.getTransitionOption();
		
		// With no stored transition, the name box is set to DefaultTransitions.NoOption.
		if (transition == null)
			transitionNameBox.setSelectedItem(DefaultTransitions.NoOption);
		else
			transitionNameBox.setSelectedItem(transition);
		// The option list is rebuilt for this transition before the stored option is selected, so
		// that option can be found among the choices.
		SlideShow.updateTransitionOptions(transition, transitionOptionBox);

		transitionOptionBox.setSelectedItem(transitionOption);
		
		boolean hideLastButton = false;
		
		if (UIPreference.isTouchScreen())
			hideLastButton = true;
		Locale locale = Locale.getDefault();
		// Example: a Mac whose default locale is fr_FR starts with "fr", so the split button is
		// hidden. This test uses the JVM default locale, not Strings.GetLocale.
		if (OSTricks.usingMac && locale.toString().startsWith("fr"))
			hideLastButton = true;
		splitButton.setVisible(hideLastButton==false);

		// With no transition, the quick buttons keep their previous selected state.
		if (transition==null)
			return;
		
		// At most one quick button is selected, the one whose renderer constant equals the current
		// transition.
		motionBlendButton.setSelected(BricTransitionRenderer.MOTION_BLEND.equals(transition));
		circleButton.setSelected(BricTransitionRenderer.CIRCLE.equals(transition));
		pushButton.setSelected(BricTransitionRenderer.PUSH.equals(transition));
		splitButton.setSelected(BricTransitionRenderer.SPLIT.equals(transition));
		} finally {
			updatingControls--;
		}
	}
	
	ActionListener simpleTransitionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (updatingControls > 0)
				return;
			
			// The edit button opens the detailed combo-box subpanel instead of changing the
			// transition.
			if (e.getSource() == editButton) {
				showSubpanel(detailedPanel, Strings.Get(DETAILED_PANEL_KEY));
				return;
			}
			
			Transition newTransition = null;
			TransitionOption newTransitionOption = DefaultTransitions.NoOption;

			// Each quick button pairs its transition with a fixed option. A source matching no
			// button leaves newTransition null, and then nothing is applied.
			if (e.getSource()==motionBlendButton) {
				newTransition = BricTransitionRenderer.MOTION_BLEND;
				newTransitionOption = new TransitionOption(Strings.getDefaultStrings(),"bricTransitions.options.out");
			} else if (e.getSource()==circleButton) {
				newTransition = BricTransitionRenderer.CIRCLE;
				newTransitionOption = new TransitionOption(Strings.getDefaultStrings(),"bricTransitions.options.out");
			} else if (e.getSource()==pushButton) {
				newTransition = BricTransitionRenderer.PUSH;
				newTransitionOption = new TransitionOption(Strings.getDefaultStrings(),"bricTransitions.options.left");
			} else if (e.getSource()==splitButton) {
				newTransition = BricTransitionRenderer.SPLIT;
				newTransitionOption = new TransitionOption(Strings.getDefaultStrings(),"bricTransitions.options.horizontalIn");
			}
						
			if (newTransition != null) {
				// Predefined settings are changed directly and the controls refreshed right away.
				// Every other case goes through the action manager.
				if (isSlideShowSettingsPredefined()) {
					getSlideShowSettings().setTransitionName(newTransition);
					getSlideShowSettings().setTransitionOption(newTransitionOption);
					updateComponents();
				} else {
				try {
					SlideShowChangeTransitionAction action = new SlideShowChangeTransitionAction(getDocumentEditor()
							.getActionManager().newActionContext(), newTransition, newTransitionOption);
					getDocumentEditor().getActionManager().perform(action);
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				}
			}
		}
	};

	ActionListener detailedTransitionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (updatingControls > 0)
				return;
			// Raising the counter here blocks re-entry, because updateTransitionOptions
			// repopulates the option box, and that fires events back into this same listener.
			updatingControls++;
			try {
				// Refresh the options when the transition changes, then
				// apply the selected transition and option
				if (e.getSource() == transitionNameBox)
					SlideShow.updateTransitionOptions(
							(Transition) transitionNameBox
									.getSelectedItem(), transitionOptionBox);
				if (isSlideShowSettingsPredefined()) {
					Transition transition = (Transition) transitionNameBox.getSelectedItem();				
					// The selected item is replaced by the instance that Legacy looks up by its
					// name, and the option likewise by name. A null option passes a null option
					// name.
					Transition newTransition = TransitionManager.Legacy.getTransitionByName(transition.getName());

					TransitionOption option = (TransitionOption) transitionOptionBox.getSelectedItem();	
					TransitionOption newOption = TransitionManager.Legacy.getTransitionOptionByNames(transition.getName(),(option==null)?null:option.getName());					
					
					getSlideShowSettings().setTransitionName(newTransition);
					getSlideShowSettings().setTransitionOption(newOption);
					updateComponents();
				} else {
				try {					
					SlideShowChangeTransitionAction action = new SlideShowChangeTransitionAction(getDocumentEditor()
							.getActionManager().newActionContext(), (Transition) transitionNameBox
							.getSelectedItem(), (TransitionOption) transitionOptionBox.getSelectedItem());
					getDocumentEditor().getActionManager().perform(action);
				} catch (LockedException lockedException) {
					lockedException.printStackTrace();
				}
				}
			} finally {
				updatingControls--;
			}
		}
	};
		
	/**
	 * Both preview panels take these two combo boxes, so a change of selection shows up in the
	 * previews on the next timer tick.
	 */
	LocalizedComboBox transitionNameBox = new LocalizedComboBox(Strings
			.getDefaultStrings(), "SlideShow.TransitionBox", true);
	LocalizedComboBox transitionOptionBox = new LocalizedComboBox(Strings
			.getDefaultStrings(), "SlideShow.TransitionOptionBox");
	/**
	 * Nesting depth of programmatic control updates; listeners act only while it is 0.
	 */
	int updatingControls = 0;
	SlideShow.TransitionPreviewPanel simplePreviewPanel= new SlideShow.TransitionPreviewPanel(transitionNameBox,transitionOptionBox);
	JToolBar toolbar = new JToolBar();
	LocalizedLabel transitionNameLabel = new LocalizedLabel(Strings
			.getDefaultStrings(), "SlideShow.TransitionName");
	/**
	 * Button icons are loaded relative to the SlideSorter class.
	 */
	ToolbarButton motionBlendButton = new ToolbarButton(new ImageIcon(SlideSorter.class.getResource ("resources/buttonTransitionBlend.png")),MOTION_BLEND_KEY,2,false,false);
	ToolbarButton circleButton = new ToolbarButton(new ImageIcon(SlideSorter.class.getResource ("resources/buttonTransitionCircle.png")),CIRCLE_KEY,2,false,false);
	ToolbarButton pushButton = new ToolbarButton(new ImageIcon(SlideSorter.class.getResource ("resources/buttonTransitionPush.png")),PUSH_KEY,2,false,false);
	ToolbarButton splitButton = new ToolbarButton(new ImageIcon(SlideSorter.class.getResource ("resources/buttonTransitionSplit.png")),SPLIT_KEY,2,false,false);
	LocalizedButton editButton = new LocalizedButton(Strings
			.getDefaultStrings(), "SlideShow.EditTransition");
	SlideShow.TransitionPreviewPanel detailedPreviewPanel= new SlideShow.TransitionPreviewPanel(transitionNameBox,transitionOptionBox);
	/**
	 * This initializer calls wrapPreviewPanel, which sizes both preview panels, so it must stay
	 * below both preview panel fields. Field initializers run in textual order.
	 */
	JPanel		previewContainer = wrapPreviewPanel(simplePreviewPanel);
	JPanel detailedPanel = new JPanel();
	/**
	 * Created and started in startPreviewPanels.
	 */
	Timer transitionPainter;
	boolean showStopForSound = true;
}
