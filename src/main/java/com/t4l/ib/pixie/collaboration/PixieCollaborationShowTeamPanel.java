/*
 * Shows the other members of a collaboration group in a scrolling list, each with a button to
 * block them. The constructor starts a background thread that fills the users vector from the
 * group while a progress bar is visible. Every list-data event on users posts a rebuild of the
 * rows onto the Swing event thread, so both the first fill and later removals redraw the list.
 * Blocking also runs off the event thread and removes the user from users once the group accepts
 * the block.
 */
package com.t4l.ib.pixie.collaboration;

import com.obberex.plaf.RoundRectButtonUI;
import com.obberex.plaf.SpinningProgressBarUI;
import com.google.common.collect.Lists;
import com.t4l.OSTricks;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.Collaborator;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.util.WatchableVector;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Panel showing team members and buttons for user management
 */
public class PixieCollaborationShowTeamPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	PixieFrame frame;
	
	/**
	 * One row: the collaborator's text on the left, stretched horizontally, and a block button
	 * anchored at the right.
	 */
	class UserPanel extends JComponent {
		private static final long serialVersionUID = 1L;
		Collaborator user;
		JLabel label = new JLabel();
		LocalizedButton blockButton = new LocalizedButton("Pixie.showTeam.blockButton");
		
		UserPanel(Collaborator user) {
			this.user = user;
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.fill = GridBagConstraints.HORIZONTAL;
			add(label, c);
			
			c.weightx = 0;
			c.gridx++;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			add(blockButton, c);
			
			label.setText(user.toString());
			
			if(OSTricks.usingMac)
				blockButton.setUI(new RoundRectButtonUI());

			blockButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Blocking runs on a new thread so the group call does not run on the event
					// thread.
					Thread thread = new Thread() {
						public void run() {
							blockUsers(new Collaborator[] { UserPanel.this.user });
						}
					};
					thread.start();
				}
			});
		}
	}
	
	WatchableVector<Collaborator> users = new WatchableVector<Collaborator>();
	JProgressBar progressBar = SpinningProgressBarUI.create();
	
	/**
	 * Shared by all list-data events; each run rebuilds from a fresh snapshot, so several queued
	 * runs only redo the same work.
	 */
	Runnable updateUserListRunnable = new Runnable() {
		public void run() {
			updateGUIList();
		}
	};

	public PixieCollaborationShowTeamPanel(PixieFrame frame) {
		this.frame = frame;

		// Registered before the loader thread starts, so the fill that thread performs reaches
		// this listener.
		users.addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}
			
			@Override
			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
			
			@Override
			public void contentsChanged(ListDataEvent e) {
				SwingUtilities.invokeLater(updateUserListRunnable);
			}
		});
		
		Thread thread = new Thread() {
			public void run() {
				PixieCollaborationShowTeamPanel.this.refreshUserList(users);
			}
		};
		
		thread.start();
		
		// Fields declared below the constructor are already set here, because instance
		// initializers run before the constructor body whatever their place in the source.
		installUI();
	}

	JPanel userList = new JPanel(new GridBagLayout());
	JScrollPane scrollPane = new JScrollPane(userList);
	JTextArea description = new LocalizedTextArea("Pixie.showTeam.description");

	protected void installUI() {
		setLayout(new GridBagLayout());
		
		description.setEditable(false);
		description.setWrapStyleWord(true);
		description.setLineWrap(true);
		description.setOpaque(false);
		
		description.setFont(UIManager.getFont("Label.font")); 
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(10, 10, 10, 10);
		c.fill = GridBagConstraints.HORIZONTAL;
		
		add(description, c);
		c.gridx++;
		c.fill = GridBagConstraints.NONE;
		add(progressBar, c);
		
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy++;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(scrollPane, c);
		
		scrollPane.setPreferredSize(new Dimension(300, 200));
		scrollPane.setMinimumSize(new Dimension(300, 200)); 
		userList.setBackground(Color.white);
	}
	
	/**
	 * Runs on the event thread, since it is only posted through invokeLater. It sorts a copy of
	 * users, so the shared vector's order is untouched and the loop is not disturbed by concurrent
	 * changes.
	 */
	protected void updateGUIList() {
		userList.removeAll();
		System.out.println("snap:" + users.getSize());
		List<Collaborator> snapshot = Lists.newArrayList();
		snapshot.addAll(users);
	
		Collections.sort(snapshot, Collaborator.BY_USER_NAME);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 0, 0);
		for(Collaborator user : snapshot) {
			if(user.equals(frame.getCollaborationGroup().getSelf()))
				continue;
			userList.add(getPanel(user), c);
			c.gridy++;
		}
		// The filler row takes all leftover height and keeps the user rows at the top; with three
		// other users the rows sit at gridy 0 to 2 and the filler at 3.
		c.weighty = 1;
		
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		userList.add(fluff, c);
		userList.revalidate();
		revalidate();
	}
	
	protected JComponent getPanel(Collaborator user) {
		return new UserPanel(user);
	}

	/**
	 * A user whose block throws stays listed; the error is printed and the loop goes on with the
	 * rest.
	 */
	protected void blockUsers(Collaborator[] users) {
		for(Collaborator user : users) {
			try {
				frame.getDocumentEditor().getCollaborationGroup().block(user);
				this.users.remove(user);
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs off the event thread, so progress bar changes are posted with invokeLater, and the
	 * finally block hides the bar even after a CollaborationException. dest is cleared first so
	 * entries from an earlier fill do not remain.
	 */
	protected void refreshUserList(List<Collaborator> dest) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setVisible(true);
			}
		});
		
		try {
			dest.clear();
			CollaborationGroup collaborationGroup = frame.getDocumentEditor().getCollaborationGroup();
			collaborationGroup.getCollaborators(dest);
		} catch (CollaborationException e) {
			e.printStackTrace();
		} finally {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressBar.setVisible(false);
				}
			});
		}
	}
}
