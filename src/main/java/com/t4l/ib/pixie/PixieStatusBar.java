/*
 * Builds a status bar from the frame's actions: view-mode buttons, a page indicator with previous
 * and next buttons, the feedback manager's component, a talk button and a team button. The
 * constructor creates every control, lays them out through installUI, then registers two listeners
 * that call updateControls. One listens to roaming preferences and holds the bar weakly; the other
 * listens to the frame's visual canvas property changes. updateControls reads preferences, the
 * frame mode, the document's page group and the collaboration group to set each control's
 * visibility, selection and enabled state. installFloating then hosts the bar in a container with
 * a floating border layout.
 */
package com.t4l.ib.pixie;

import com.t4l.border.PartialLineBorder;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatingBorderLayout;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class PixieStatusBar extends PixieAbstractToolbar {

	private static final long serialVersionUID = 1L;

	public static final String FORCE_VISIBLE = "FloatingBarLayout.forceVisible";
	
	protected LocalizedLabel viewLabel;
	protected LocalizedButton showTeamButton;
	protected LocalizedButton viewPageButton;
	protected LocalizedButton viewStoryboardButton;
	protected LocalizedButton viewShowButton;
	protected JLabel pageLabel;
	protected LocalizedButton nextPageButton;
	protected LocalizedButton previousPageButton;
	protected LocalizedButton talkButton;
	protected JComponent feedbackManagerComponent;

	protected PixieFrame frame;
	/**
	 * May be null, in which case updateControls falls back to the frame's current visual canvas
	 * panel each time it runs.
	 */
	protected VisualCanvasPanel vcp;
	
	/**
	 * Holds the status bar only weakly, so the global roaming preference manager does not keep a
	 * discarded bar alive. The first event after the bar is collected removes this listener from
	 * the preferences.
	 */
	static class UpdateControlsPropertyListener implements PropertyChangeListener {
		final WeakReference<PixieStatusBar> ref;
		UpdateControlsPropertyListener(final PixieStatusBar statusBar) {
			ref = new WeakReference<PixieStatusBar>(statusBar);
		}
		public void propertyChange(PropertyChangeEvent e) {
			PixieStatusBar statusBar = ref.get();
			if(null == statusBar) {
				PreferenceManager.roaming.removePropertyChangeListener(this);
				return;
			}
			// Only the two talk-related keys trigger a refresh; other preference changes are
			// ignored.
			if(e.getPropertyName().equals("application.talking") ||
				e.getPropertyName().equals("application.talk.toolbar"))
				statusBar.updateControls();
		}
		
	}
	
	public PixieStatusBar(final PixieFrame frame, final VisualCanvasPanel vcp) {
		super(true);
		
		this.frame = frame;
		this.vcp = vcp;
		
		// Fetched before installUI, because installUI adds this component alongside the buttons.
		feedbackManagerComponent = frame.pixieFeedbackManager.getStatusBarComponent();
		
		viewLabel = new LocalizedLabel("PixieStatusBar.viewLabel");
		viewPageButton = frame.actions.makeToolbarButton(frame.actions.viewPage, false, true);
		viewStoryboardButton = frame.actions.makeToolbarButton(frame.actions.viewStoryboard, false, true);
		viewShowButton = frame.actions.makeToolbarButton(frame.actions.viewShow, false, false);
		showTeamButton = frame.actions.makeToolbarButton(frame.actions.showTeam, false, false);
		pageLabel = new JLabel();
		nextPageButton = frame.actions.makeToolbarButton(frame.actions.nextPage, false, false);
		previousPageButton = frame.actions.makeToolbarButton(frame.actions.prevPage, false, false);
		talkButton = frame.actions.makeToolbarButton(frame.actions.talk, false, false);

		
		// Every control field must already be assigned here, since installUI adds each one to the
		// layout.
		installUI();
		
		PreferenceManager.roaming.addPropertyChangeListener(new UpdateControlsPropertyListener(this));
		frame.addVCPPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("VisualCanvas Property".equals(evt.getPropertyName())) {
					updateControls();
				}
			}
		});
	}
	
	protected void updateControls() {
		// The talk button is shown unless the preference is explicitly false, and the talking
		// state is treated as off unless it is set.
		final boolean talkButtonVisible = PreferenceManager.roaming.getBoolean("application.talk.toolbar", true);
		final boolean talkingInterfaceActive = PreferenceManager.roaming.getBoolean("application.talking", false);
		talkButton.setVisible(talkButtonVisible);
		talkButton.setSelected(talkingInterfaceActive);
		
		viewPageButton.setSelected("DEFAULT_APPLICATION_FRAME_MODE".equals(frame.getMode()));
		viewStoryboardButton.setSelected("APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()));

		// The page indicator appears only in page view or when the show button is selected; the
		// show button's selection is not set in this method.
		pageLabel.setVisible(viewPageButton.isSelected() || viewShowButton.isSelected());

		Pixie3Document doc = frame.getPixieDocument();
		// Entering show mode is possible only when a document is open.
		viewShowButton.setEnabled(doc != null);
	
		
		VisualCanvasPanel immediateVCP = vcp == null ? frame.getVisualCanvasPanel() : vcp;
		VisualCanvas canvas = immediateVCP == null ? null : immediateVCP.getCanvas();
		VisualCanvasGroup pages = doc == null ? null : doc.getPixiePageGroup();
		boolean isNextPageEnabled = false;
		boolean isPreviousPageEnabled = false;
		if (pageLabel.isVisible()) {
			// The index is -1 unless the canvas is a direct child of the document's page group.
			// Example: the third of five pages gives index 2, so the label string receives 3 and
			// 5.
			int index = (canvas == null || pages == null || canvas.getParent() != pages) ? -1 
					: pages.getIndexOfCanvas(canvas);
			if(index == -1)
				pageLabel.setText("");
			else
				pageLabel.setText(Strings.Get("PixieStatusBar.pageLabel", index + 1, pages.getChildCount()));
			
			// Example with five canvases: at index 4 next is disabled, and at index 0 previous is
			// disabled.
			isNextPageEnabled = pages == null ? false : (index != pages.getCanvasCount() - 1) ;
			isPreviousPageEnabled = pages == null ? false : (index != 0) ;
		}
		// The frame's shared actions are toggled rather than the buttons, because the buttons were
		// built from those actions. When the page label is hidden, both actions are disabled.
		frame.actions.prevPage.setEnabled(pageLabel.isVisible() && isPreviousPageEnabled);
		frame.actions.nextPage.setEnabled(pageLabel.isVisible() && isNextPageEnabled);
		
		FileDocumentEditor docEditor = frame.getDocumentEditor();
		CollaborationGroup collabGroup = frame.getCollaborationGroup();
		boolean allowsCollab = PixieFrame.isCollaborationEnabled();
		// Team management is offered only when collaboration is allowed, a document editor exists,
		// and the group is networked rather than local. The group's owner must also equal this
		// user.
		boolean isLocal = docEditor != null && collabGroup instanceof LocalCollaborationGroup;
		boolean isNetworkedAndMine = docEditor != null && collabGroup != null 
				&& !(isLocal) && collabGroup.getOwner().equals(collabGroup.getSelf());
		showTeamButton.setVisible(allowsCollab && isNetworkedAndMine);
		}
	
	protected void installUI() {
		setLayout(new GridBagLayout());
		
		// The add order sets the grouping: view buttons, then page navigation and feedback, then
		// talk and team after the flexible gap.
		add(viewLabel, 16, 24, false);
		add(viewPageButton, 4, 4, false);
		add(viewStoryboardButton, 4, 4, false);
		add(viewShowButton, 4, 0, false);
		addSeparator();
		add(pageLabel, 16, 4, false);
		add(previousPageButton, 4, 4, false);
		add(nextPageButton, 4, 4, false);
		add(feedbackManagerComponent);
		addGap();
		add(talkButton, 4, 4, false);
		add(showTeamButton, 4, 0, false);
		addSeparator();
		
		setBorder(new PartialLineBorder(new Color(0x577DAE), true, false, false, false));
		
	}

	public void installFloating(final JComponent container, final String anchor) {
		// This replaces the container's existing layout. The floating duration comes from
		// preferences and defaults to 3500, and the anchor is passed as the layout constraint for
		// this bar.
		container.setLayout(new FloatingBorderLayout(container, true, PreferenceManager.roaming.getInt("floating.duration", 3500)));
		container.add(this, anchor);
	}

}
