/*
 * Shows a list of saved locations beside a LocationPane, loads that list from roaming preferences,
 * and keeps the list selection and the pane's location history in step. Selecting a row starts a
 * LoadLocationRunnable, which builds an IOLocation and appends it to the history. A history change
 * then calls syncSidebarToSelectedDirectory to reselect the matching row, and the adjustingSidebar
 * counter stops these two listeners from triggering each other. The add, edit and remove buttons
 * open modal dialogs and then write the list back with saveSidebarDirectories. Passwords entered
 * for authenticating locations are kept for the session in a static map keyed by each location's
 * string form.
 */
package com.t4l.io.novel;

import com.obberex.plaf.AquaSourceListUI;
import com.obberex.plaf.AquaSpinningProgressBarUI;
import com.obberex.plaf.GradientButtonUI;
import com.obberex.plaf.LocationPaneUI;
import com.obberex.plaf.SourceListLocationRenderer;
import com.obberex.plaf.SquareButtonUI;
import com.obberex.plaf.VistaSourceListUI;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.QDialog;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.LocationHistory;
import com.obberex.swing.io.LocationPane;
import com.obberex.swing.io.OpenLocationPane;
import com.obberex.swing.io.SaveLocationPane;
import com.obberex.swing.resources.GearIcon;
import com.obberex.swing.resources.MinusIcon;
import com.obberex.swing.resources.PlusIcon;
import com.t4l.util.WatchableVector;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.i18n.LocalizedButton;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.io.location.ftp.FTPException;
import com.t4l.io.location.sidebar.AuthenticatingSidebarLocation;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.FileSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.MediaServerSidebarLocation;
import com.t4l.io.location.sidebar.RecentDocumentSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.PaddedIcon;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ButtonUI;

/**
 * Panel with the location list on top and a row of add, remove and edit buttons below it.
 */
public class NovelSidebar extends JPanel
{
	private static final long serialVersionUID = 1L;
	final static Strings strings=Strings.getDefaultStrings();
	/**
	 * Shared bounds given to every PaddedIcon below, so the plus, gear and minus glyphs are
	 * wrapped in icons of one 20 by 16 size.
	 */
	private static final Rectangle iconSize=new Rectangle(0,0,20,16); //java.awt.Rectangle[x=0,y=0,width=20,height=16]

	/**
	 * Both the storage and the JList model (it is cast to ListModel below), so every add or remove
	 * here is exactly what the list shows.
	 */
	protected final WatchableVector sidebarDirectories=new WatchableVector();
	protected final LocationPane locationPane;
	//guards against feedback between the list selection and the location history
	private int adjustingSidebar=0;
	
	public final JList list=new JList((ListModel)sidebarDirectories);
	protected final JPanel controlRow=new JPanel(new GridBagLayout());
	protected final LocalizedButton addLocationButton=new LocalizedButton(new PaddedIcon(new PlusIcon(8,8),iconSize));
	protected final LocalizedButton editLocationButton=new LocalizedButton(new PaddedIcon(new GearIcon(12, null),iconSize));
	protected final LocalizedButton removeLocationButton=new LocalizedButton(new PaddedIcon(new MinusIcon(8,8),iconSize));
	protected JScrollPane scrollPane;

	/**
	 * Static, so it is shared by every sidebar in the JVM. showLocationEditor fills it when OK is
	 * pressed, and LoadLocationRunnable.getPassword reads it back using the location's toString()
	 * as the key.
	 */
	static Map sessionPasswords=new HashMap();
	
	/**
	 * Builds and wires the panel. The preference key is settled first because
	 * loadSidebarDirectories reads it. The first history sync comes only after all listeners and
	 * buttons exist.
	 */
	public NovelSidebar(LocationPane locationPane)
	{
		super(new GridBagLayout());	
		
		this.locationPane=locationPane;
		String prefKey=(String)locationPane.getClientProperty("sidebarPreferenceKey");
		// The key defaults to "open" or "save" by pane type. A pane of neither type keeps a null
		// key, and every later reader then falls back to "sidebar.loc".
		if (prefKey==null)
		{
			if (locationPane instanceof OpenLocationPane)
			{
				locationPane.putClientProperty("sidebarPreferenceKey", "open");
			}
			if (locationPane instanceof SaveLocationPane)
			{
				locationPane.putClientProperty("sidebarPreferenceKey", "save");
			}
		}
		
		loadSidebarDirectories();

		if (OSTricks.usingMac)
		{
			list.setUI(new AquaSourceListUI());
		}
		else
		{
			list.setUI(new VistaSourceListUI());
			list.setFixedCellHeight(22);
		}
		// The renderer never draws a row as a category header. It hands the superclass the
		// location's nickname as the value, then swaps in the location's own icon.
		list.setCellRenderer(new SourceListLocationRenderer(locationPane.getGraphicCache(), list)
		{
			@Override
			protected boolean isCategory(Object value)
			{
				return false;
			}
	
			@Override
			protected JLabel getRenderer(Object value, boolean selected)
			{
				Object value2=value;
				if (value instanceof SidebarLocation) value2=((SidebarLocation)value).getNickname();
				JLabel label=super.getRenderer(value2, selected);
				if (value instanceof SidebarLocation)
				{
					Icon icon=((SidebarLocation) value).getIcon();
					label.setIcon(icon);
				}
				return label;
			}
		});

		// A user selection starts loading the chosen location. Selections made by
		// syncSidebarToSelectedDirectory return early because adjustingSidebar is raised at that
		// time.
		list.addListSelectionListener
		(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e) 
				{ 
					syncSelectedDirectoryToSidebar(); 
				}
			}
		);

		removeLocationButton.addActionListener(buttonListener);
		addLocationButton.addActionListener(buttonListener);
		editLocationButton.addActionListener(buttonListener);
		
		// Single selection, so getSelectedValue names exactly one location for remove and edit.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scrollPane=new JScrollPane(list);
		
		this.setPreferredSize(new Dimension(150,240));
		this.setMinimumSize(new Dimension(120,200));
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0; c.gridy=0;
		c.weightx=0;
		c.weighty=1;
		c.fill = GridBagConstraints.BOTH;
		controlRow.add(addLocationButton, c);
		c.gridx++;
		controlRow.add(removeLocationButton, c);
		 
		c.gridx++;
		controlRow.add(editLocationButton, c);
		
		c.gridx++;
		c.weightx=1;
		c.fill = GridBagConstraints.BOTH;
		
		// A disabled button in the last column with weightx 1 fills the rest of the control row,
		// so the row reads as one bar of buttons.
		JButton fluff=new JButton();
		fluff.setEnabled(false);
		
		ButtonUI buttonUI;
		if (OSTricks.usingMac)
		{
			buttonUI=new GradientButtonUI()
			{
				@Override
				public int getFocusPainting(AbstractButton possibleQ){ return 1; }
				
				@Override
				protected Composite getComposite(AbstractButton b){ return AlphaComposite.SrcOver; } //don't fade it on disabled
			};
		}
		else
		{
			buttonUI=new SquareButtonUI()
			{
				@Override
				public int getFocusPainting(AbstractButton possibleQ){ return 1; }
				
				@Override
				protected Composite getComposite(AbstractButton b){ return AlphaComposite.SrcOver; } //don't fade it on disabled
			};
			
		}
		// Each button, including the filler, gets the same vertical and horizontal segment
		// position properties.
		addLocationButton.putClientProperty("JButton.segmentVerticalPosition", "middle");
		editLocationButton.putClientProperty("JButton.segmentVerticalPosition", "middle");
		removeLocationButton.putClientProperty("JButton.segmentVerticalPosition", "middle");
		fluff.putClientProperty("JButton.segmentVerticalPosition", "middle");

		addLocationButton.putClientProperty("JButton.segmentHorizontalPosition", "middle");
		editLocationButton.putClientProperty("JButton.segmentHorizontalPosition", "middle");
		removeLocationButton.putClientProperty("JButton.segmentHorizontalPosition", "middle");
		fluff.putClientProperty("JButton.segmentHorizontalPosition", "middle");

		addLocationButton.setUI(buttonUI);
		editLocationButton.setUI(buttonUI);
		removeLocationButton.setUI(buttonUI);
		fluff.setUI(buttonUI);
		
		controlRow.add(fluff, c);


		c = new GridBagConstraints();
		c.gridx=0; c.gridy=0;
		c.weightx=1; c.weighty=1; c.fill = GridBagConstraints.BOTH;
		// The viewport and the vertical scroll bar are added directly instead of the scroll pane.
		// The list fills column 0 of row 0, the bar sits in column 1, and the control row spans
		// both columns beneath.
		this.add(scrollPane.getViewport(), c);
		
		c.gridy++;
		c.weighty=0;
		// gridy is advanced twice, so the control row goes into row 2. The REMAINDER width
		// replaces the 2 set just before it.
		c.gridy++;
		c.gridwidth=2;
		c.gridwidth=GridBagConstraints.REMAINDER;
		
		add(controlRow, c);
		
        c.gridy=0;
        c.gridx++;
        c.fill=GridBagConstraints.VERTICAL;
        c.weightx=0;
        add(scrollPane.getVerticalScrollBar(), c);

        // The scroll pane itself is never added, so the panel takes over its border to keep the
        // usual framed look.
        this.setBorder(scrollPane.getBorder());
		
		locationPane.getLocationHistory().addChangeListener
		(	new ChangeListener()
			{
				public void stateChanged(ChangeEvent e){ syncSidebarToSelectedDirectory(); }
			}
		);
		
		syncSidebarToSelectedDirectory();
		
		// Additions are disabled if either the global flag or the key-specific flag is set. For
		// example, a key of "open" reads "open.disableAdditions".
		String key=(String)locationPane.getClientProperty("sidebarPreferenceKey");
		if (key==null) key="sidebar.loc";
		if (	PreferenceManager.roaming.getBoolean("sidebar.disableAllAdditions", false) ||
				PreferenceManager.roaming.getBoolean(key+".disableAdditions", false)
		) addLocationButton.setEnabled(false);
		
		addLocationButton.setToolTipText(strings.get("NovelSidebar.AddLocationTip"));
		editLocationButton.setToolTipText(strings.get("NovelSidebar.EditLocationTip"));
		removeLocationButton.setToolTipText(strings.get("NovelSidebar.RemoveLocationTip"));
	}
	
	/**
	 * Returns a fresh array snapshot of the current list.
	 */
	public SidebarLocation[] getSidebarLocations()
	{
		return (SidebarLocation[])sidebarDirectories.toArray(new SidebarLocation[sidebarDirectories.size()]);
	}
	
	/**
	 * Reads numbered preference strings key+0, key+1 and so on, stopping at the first missing or
	 * empty one. For example, with the key "open" it reads "open0", then "open1". If key+0 is
	 * missing it switches to the "default.sidebar.loc" series and consults
	 * "sidebar.includeAppDefaults" (default true). App defaults are then prepended, a share
	 * location is appended, and the finally block filters by pane type and sets localized
	 * nicknames.
	 */
	protected void loadSidebarDirectories() 
	{
		sidebarDirectories.clear();
		
		boolean addAppDefaults=false;
		boolean addK12Share=true;
		try
		{
			int ctr=0;
			String key=(String)locationPane.getClientProperty("sidebarPreferenceKey");
			if (key==null) key="sidebar.loc";
			String s=PreferenceManager.roaming.getString(key+ctr, null);
			
			if (s==null)
			{
				key="default.sidebar.loc";
				s=PreferenceManager.roaming.getString(key+ctr, null);
				addAppDefaults=PreferenceManager.roaming.getBoolean("sidebar.includeAppDefaults",true);
			}
			
			// An entry that fails to parse is skipped, and the counter still advances so later
			// entries load. The stack trace is printed only when the message lacks "unrecognized
			// type".
			while(s!=null && s.length()>0) 
			{
				try
				{
					SidebarLocation loc=SidebarLocation.parseXML(s);
					// A share location already stored here stops a second one from being appended
					// further down.
					if (loc instanceof K12ShareSidebarLocation) addK12Share=false;
					sidebarDirectories.add(loc);
				}
				catch(Exception e)
				{
					String msg=e.getMessage();
					if (msg==null) msg="";
					if (!msg.contains("unrecognized type")) e.printStackTrace();
				}
				ctr++; s=PreferenceManager.roaming.getString(key+ctr, null);
			}
			
			// Defaults are added when the user series was absent (and the flag allows it) or when
			// nothing parsed. A user list with at least one valid entry gets no defaults.
			if (addAppDefaults || sidebarDirectories.size()==0)
			{
				SidebarLocation[] appDefaultLocations=(SidebarLocation[])locationPane.getClientProperty("defaultLocations.open");
				if (appDefaultLocations==null)
				{
					String[] paths;
					// Only the Mac list includes the home folder.
					if (OSTricks.usingMac)
					{
						paths=new String[]
						{	SystemConfiguration.mydocuments, SystemConfiguration.desktop, 
							SystemConfiguration.home,
							SystemConfiguration.mymusic, SystemConfiguration.mypictures, SystemConfiguration.myvideos
						};	
					}
					else
					{
						 paths=new String[]
						{	SystemConfiguration.mydocuments, SystemConfiguration.desktop, 
							SystemConfiguration.mymusic, SystemConfiguration.mypictures, SystemConfiguration.myvideos
						};	
					}

					Vector vector=new Vector();
					for (int i=0; i<paths.length; i++)
					{
						// Null paths and folders that do not exist on disk are skipped. A failure
						// on one path is printed and does not stop the others.
						if (paths[i]!=null)
						{
							try
							{
								File f=new File(paths[i]);
								if (f.exists())
								{
									FileSidebarLocation loc = new FileSidebarLocation();
									loc.setFilePath(paths[i]);
									
									// Documents and desktop can be neither removed nor edited.
									// Music, videos and pictures can be removed but not edited.
									// Home keeps the location's default flags.
									if (	paths[i].equals(SystemConfiguration.mydocuments) ||
											paths[i].equals(SystemConfiguration.desktop)
									)
									{
										loc.setDeletable(false);
										loc.setEditable(false);
									}
									else if (	paths[i].equals(SystemConfiguration.mymusic) ||
												paths[i].equals(SystemConfiguration.myvideos) ||
												paths[i].equals(SystemConfiguration.mypictures)
									)
									{
										loc.setEditable(false);
									}
									
									vector.add(loc);
								}
							}
							catch(Exception e){ e.printStackTrace(); }
						}
					}
					
					try
					{
						// Only open panes get the recent-documents entry. Save panes add nothing
						// extra here.
						if (locationPane instanceof OpenLocationPane)
						{
							try
							{
								vector.add(new RecentDocumentSidebarLocation(new RecentDocumentListLocation()));
							}
							catch(Exception e){ e.printStackTrace(); }
						}
						else if (locationPane instanceof SaveLocationPane)
						{
						}
					}
					catch(Exception e){ e.printStackTrace(); }
					
					
					appDefaultLocations = (SidebarLocation[]) vector.toArray(new SidebarLocation[vector.size()]);
				}
				
				SidebarLocation[] extras = (SidebarLocation[]) locationPane.getClientProperty("defaultLocations.extra");
				if (extras!=null)
				{
					// Extras go after the app defaults, and the combined block is inserted at
					// index 0. For example, defaults [Documents, Desktop], extras [X] and loaded
					// [A, B] give Documents, Desktop, X, A, B.
					SidebarLocation[] array=new SidebarLocation[extras.length+appDefaultLocations.length];
					System.arraycopy(appDefaultLocations, 0, array, 0, appDefaultLocations.length);
					System.arraycopy(extras, 0, array, appDefaultLocations.length, extras.length);
					appDefaultLocations=array;
				}
				
				sidebarDirectories.addAll(0, Arrays.asList(appDefaultLocations));
			}
			
			if (addK12Share && PreferenceManager.roaming.getBoolean("k12share.enabled", true))
			{
				try
				{
					K12ShareSidebarLocation loc=new K12ShareSidebarLocation();
					loc.setDeletable(false);
					sidebarDirectories.add(loc);
				}
				catch(Exception e){ e.printStackTrace(); }
			}
		}
		finally
		{
			// Runs even if loading throws, so filtering and nicknames are applied to whatever was
			// loaded. Open panes drop FTP and share locations. The index advances only when
			// nothing was removed, so the element that shifts into slot i is still checked.
			if (locationPane instanceof OpenLocationPane)
			{
				for (int i=0; i<sidebarDirectories.size();)
				{
					SidebarLocation loc=(SidebarLocation)sidebarDirectories.get(i);
					if (	loc instanceof FTPSidebarLocation ||
							loc instanceof K12ShareSidebarLocation
					)
					{
						sidebarDirectories.remove(i);
					}
					else i++;
				}
			}
			
			// Image save panes drop only share locations.
			if (locationPane instanceof ImageSaveLocationPane)
			{
				for (int i=0; i<sidebarDirectories.size();)
				{
					SidebarLocation loc=(SidebarLocation)sidebarDirectories.get(i);
					if (loc instanceof K12ShareSidebarLocation)
					{
						sidebarDirectories.remove(i);
					}
					else i++;
				}
			}
				
			//use the localized folder names as nicknames for file locations
			for (int i=0; i<sidebarDirectories.size(); i++)
			{
				SidebarLocation loc=(SidebarLocation)sidebarDirectories.get(i);
				if (loc instanceof FileSidebarLocation)
				{
					try
					{
						FileSidebarLocation fileLoc=(FileSidebarLocation)loc;
						// Only an IOException is caught here, and it leaves that entry's nickname
						// unchanged. A null localized name also keeps the current nickname.
						File file=((FileLocation)fileLoc.createIOLocation(null)).getFile();
						String localizedName=MiscIO.getLocalizedName(file.getName());
						if (localizedName!=null)
						{
							loc.setNickname(localizedName);
						}
					}
					catch(IOException e){}
				}
			}
		}
	}
			
	/**
	 * Writes only serializable entries, numbered with their own counter so the stored series has
	 * no gaps. For example, entries A, R (not serializable) and B are stored as key0=A and key1=B.
	 * A null is then written at key2 to end the series, matching where loadSidebarDirectories
	 * stops.
	 */
	protected void saveSidebarDirectories() 
	{
		String key=(String)locationPane.getClientProperty("sidebarPreferenceKey");
		if (key==null) key="sidebar.loc";
		
		int ctr=0;
		for (int i=0; i<sidebarDirectories.getSize(); i++)
		{
			SidebarLocation loc=(SidebarLocation)sidebarDirectories.get(i);
			if (loc.isSerializable())
			{ 
				PreferenceManager.roaming.setString(key+ctr, loc.toString(false));
				ctr++;
			}
		}
		PreferenceManager.roaming.setString(key+ctr, null);
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor attaches it to the three buttons.
	 */
	ActionListener buttonListener=new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == removeLocationButton) removeLocation();
			else if (e.getSource() == addLocationButton) addLocation();
			else if (e.getSource() == editLocationButton) editLocation();
		}
	};

	protected void removeLocation()
	{
		SidebarLocation s=(SidebarLocation) list.getSelectedValue();
		removeLocation(s);
	}
	/**
	 * Afterwards the row that moved into the removed slot is selected, or the new last row if the
	 * last one was removed. For example, removing index 4 of 5 selects 3, and removing index 2
	 * selects the former index 3. The selection is then resynced to the history and the list is
	 * saved.
	 */
	protected void removeLocation(SidebarLocation s)
	{
		int index=sidebarDirectories.indexOf(s);
		if (index==-1) System.err.println(s);
		sidebarDirectories.remove(index);
		
		int size=sidebarDirectories.size();
		if (index < size ) list.setSelectedIndex(index);
		else if (index == size && size != 0 ) list.setSelectedIndex(index - 1);
		syncSidebarToSelectedDirectory();

		saveSidebarDirectories();
	}

	public void editLocation() 
	{ 
		SidebarLocation originalLoc=(SidebarLocation) list.getSelectedValue();
		editLocation(originalLoc);
	}
	public void editLocation(SidebarLocation originalLoc)
	{
		editLocation(originalLoc, null);
	}
	
	/**
	 * A null location throws. On OK, the edited values are copied into the original object with
	 * assign, so the list keeps the same instance, and the location is reloaded. The list is saved
	 * even when the dialog is cancelled.
	 */
	public void editLocation(SidebarLocation originalLoc, Exception retryException)
	{
		if (originalLoc == null) throw new java.lang.RuntimeException("no directory selected");
		
		SidebarLocation location=showLocationEditor(originalLoc, retryException, true);
		if (location!=null)
		{
			originalLoc.assign(location);
			list.setSelectedValue(originalLoc, true);
			syncSelectedDirectoryToSidebar();
		}
		saveSidebarDirectories();
	}
	
	/**
	 * Picks the editor by location type: the share editor for share locations, and the file/FTP
	 * editor (with the advanced flag) for FTP or file locations. Any other type throws. The
	 * dialog's parent must be a Frame or else is cast to Dialog. Returns the editor's location on
	 * OK, or null otherwise.
	 */
	public SidebarLocation showLocationEditor(SidebarLocation dialogLocation, Exception retryException, boolean advanced)
	{
		Window w=SwingUtilities.getWindowAncestor(locationPane);
		String dialogTitle=dialogLocation.getNickname();
						
		JButton okButton=DialogFooter.createOKButton();
		JButton cancelButton=DialogFooter.createCancelButton(true);
		okButton.setText(strings.get("MessageDialog.OK"));
		cancelButton.setText(strings.get("MessageDialog.Cancel"));

		DialogFooter footer=new DialogFooter
		(
			new JComponent[0], 
			new JComponent[]{okButton, cancelButton}, 
			true, 
			okButton
		);

		SidebarLocationEditor content;
		if (dialogLocation instanceof K12ShareSidebarLocation)
		{
			content=new K12ShareLocationEditor(okButton, (K12ShareSidebarLocation)dialogLocation, retryException);
		}
		else if (	dialogLocation instanceof FTPSidebarLocation || 
					dialogLocation instanceof FileSidebarLocation
		)
		{
			FileFTPSidebarLocationEditor sidebarLocationEditor=new FileFTPSidebarLocationEditor(this, okButton);
			if (dialogLocation instanceof FTPSidebarLocation) sidebarLocationEditor.assignLocation((FTPSidebarLocation) dialogLocation);
			else sidebarLocationEditor.assignLocation((FileSidebarLocation) dialogLocation);
			sidebarLocationEditor.updateContents();
			sidebarLocationEditor.setAdvanced(advanced);
			content=sidebarLocationEditor;
		}
		else throw new TechnicalException("unsupported SidebarLocation: "+dialogLocation);

		QDialog qd;
		if (w instanceof Frame)
		{ 
			qd=new QDialog
			(
				(Frame)w, 
				dialogTitle, 
				QDialog.getIcon(QDialog.PLAIN_MESSAGE), 
				content,
				footer,
				true
			);
			
		}
		else
		{
			qd=new QDialog
			(
				(Dialog)w, 
				dialogTitle, 
				QDialog.getIcon(QDialog.PLAIN_MESSAGE), 
				content, 
				footer,
				true
			);
		}
		
		qd.pack();
		qd.setLocationRelativeTo(null);
		// The dialog is modal, so setVisible blocks until it closes, and only then is the footer's
		// last selected button checked.
		qd.setVisible(true);
		
		if (footer.getLastSelectedComponent()==okButton)
		{
			SidebarLocation loc=content.getSidebarLocation();
			if (loc instanceof AuthenticatingSidebarLocation)
			{
				AuthenticatingSidebarLocation auth=(AuthenticatingSidebarLocation)loc;
				// The password is stored under the returned location's string form, which is the
				// key getPassword later looks up.
				sessionPasswords.put(loc.toString(), auth.getPassword());
			}
			return loc;
		}
		return null;
	}
	
	/**
	 * Builds a modal, non-resizable dialog by hand around a fresh file/FTP editor. An ancestor
	 * that is neither a Frame nor a Dialog throws. On OK the new location is appended at the end.
	 * The list is saved whether or not OK was pressed.
	 */
	protected void addLocation()
	{
		Window w=SwingUtilities.getWindowAncestor(locationPane);
		
		JDialog d;
		if (w instanceof Frame) d=new JDialog((Frame)w);
		else if (w instanceof Dialog) d=new JDialog((Dialog)w);
		else throw new RuntimeException("unexpected ancestor type: "+w.getClass().getName());
		
		d.setResizable(false);
		d.setModal(true);
		
		JButton okButton=DialogFooter.createOKButton();
		JButton cancelButton=DialogFooter.createCancelButton(true);
		okButton.setText(strings.get("MessageDialog.OK"));
		cancelButton.setText(strings.get("MessageDialog.Cancel"));

		DialogFooter footer=new DialogFooter(new JComponent[0], new JComponent[]{okButton, cancelButton}, true, okButton);
		FileFTPSidebarLocationEditor editor=new FileFTPSidebarLocationEditor(this, okButton);
		
		d.getContentPane().setLayout(new GridBagLayout());
		
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=0; c.gridy=0; c.weightx=1; c.weighty=1; c.fill=c.BOTH;
		c.insets=new Insets(10,10,10,10);
		
		d.getContentPane().add(editor, c);
		
		c.gridy++;
		c.weighty=0;
		c.fill=c.HORIZONTAL;
		c.insets=new Insets(10,10,10,10);
		d.getContentPane().add(footer, c);

		d.pack();
		d.setLocationRelativeTo(null);
		d.setVisible(true);
		
		if (footer.getLastSelectedComponent()==okButton)
		{
			try
			{
				sidebarDirectories.add(editor.getSidebarLocation());
				// Selection is deferred until this handler returns. Selecting the new last row
				// then starts loading it through the selection listener.
				SwingUtilities.invokeLater
				(
					new Runnable()
					{
						public void run(){ list.setSelectedIndex(sidebarDirectories.size()-1); }
					}
				);
			}
			catch(Exception e){ e.printStackTrace(); }
		}
		saveSidebarDirectories();
	}
	
	public SidebarLocation getSidebarLocation(int i)
	{
		return (SidebarLocation) sidebarDirectories.get(i);
	}
	
	public int getSidebarLocationCount()
	{
		return sidebarDirectories.size();
	}
	
	/**
	 * Neither addSidebarLocation overload saves to preferences. The change is written by the next
	 * saveSidebarDirectories call.
	 */
	public void addSidebarLocation(SidebarLocation loc)
	{
		sidebarDirectories.add(loc);
	}

	public void addSidebarLocation(SidebarLocation loc, int index)
	{
		sidebarDirectories.add(index, loc);
	}
	
	
	
	/**
	 * Selects the first row whose matches() accepts the history's current location, and sets the
	 * remove and edit buttons from that row's flags. If no row matches, both buttons are disabled
	 * and the selection is cleared. Raising adjustingSidebar makes the selection listener skip
	 * loading, and the finally block still runs on the early return.
	 */
	public void syncSidebarToSelectedDirectory()
	{
		if (adjustingSidebar>0) return;
		
		IOLocation loc = locationPane.getLocationHistory().getLocation();
		
		adjustingSidebar++;
		try
		{

			for (int i=0; i<list.getModel().getSize(); i++)
			{
				SidebarLocation e=((SidebarLocation)list.getModel().getElementAt(i));
				if (e.matches(loc)) 
				{
					list.setSelectedIndex(i);
					removeLocationButton.setEnabled(e.isDeletable());
					editLocationButton.setEnabled(e.isEditable());
					return;
				}
			}
			
			removeLocationButton.setEnabled(false);
			editLocationButton.setEnabled(false);
			list.getSelectionModel().clearSelection();
			return;
		}
		finally
		{
			adjustingSidebar--;
		}
	}
	
	String[] defaultFiles= 
	{
		SystemConfiguration.mydocuments, 
		SystemConfiguration.desktop
	};
	
	/**
	 * Reads "SavePaneUI.defaultPath0", "SavePaneUI.defaultPath1" and so on until a null. Unlike
	 * loadSidebarDirectories, an empty string does not end the loop. No entries gives an empty
	 * array.
	 */
	protected String[] getPreferenceBasedDefaults()
	{
		Vector vector=new Vector();
		int ctr=0;
		
		String s;
		while( (s=PreferenceManager.roaming.getString("SavePaneUI.defaultPath"+ctr, null) ) != null)
		{
			vector.add(s);
			ctr++;
		}
		
		if (vector.size()==0)
		{
			return new String[]{ };
		}
	
		return (String[]) vector.toArray(new String[vector.size()]);
	}
	
	/**
	 * Static counter appended to each load thread's name, so names stay distinct across all
	 * sidebars.
	 */
	private static int threadCtr=0;
	/**
	 * Returns early while the selection is still adjusting, so only the final selection loads, and
	 * returns early while a sync is in progress. File locations load later on the event thread.
	 * Other types load on a new named thread, off the event thread. An empty selection does
	 * nothing.
	 */
	public void syncSelectedDirectoryToSidebar()
	{
		if (adjustingSidebar>0) return;
		if (list.getSelectionModel().getValueIsAdjusting()) return;
		
		adjustingSidebar++;
		try
		{
			SidebarLocation loc=(SidebarLocation) list.getSelectedValue();
			if (loc != null) 
			{
				boolean runInEDT=loc instanceof FileSidebarLocation;
				Runnable runnable=new LoadLocationRunnable(loc);
				if (runInEDT) SwingUtilities.invokeLater(runnable);
				else
				{
					Thread loadThread=new Thread(runnable, "load \""+loc.getNickname()+"\" ("+(threadCtr++)+")");
					loadThread.start();
				}
			}
		}
		finally
		{
			adjustingSidebar--;
		}
	}
	
	/**
	 * One load attempt for a single location. While it runs it shows a spinner with a cancel
	 * button in the pane's UI and asks for a password if one is needed. It creates the IOLocation,
	 * passing itself as the Cancellable, and appends it to the history, or shows an error dialog
	 * on failure.
	 */
	class LoadLocationRunnable implements Runnable, Cancellable
	{
		final SidebarLocation loc;
		private boolean cancelled=false;
		private JPanel panel;
		private int adjustingVisibility=0;
		SidebarLocation workingLoc;
		Vector cancelListeners=new Vector();
		
		public LoadLocationRunnable(SidebarLocation loc)
		{
			this.loc=loc;
			workingLoc=loc;
		}
		
		/**
		 * The panel holds a spinner above a cancel button. Pressing cancel marks this runnable
		 * cancelled and hides the panel.
		 */
		private JPanel createPanel()
		{
			JPanel panel=new JPanel();
			JProgressBar idler=new JProgressBar();
			idler.setUI(new AquaSpinningProgressBarUI());
			idler.setPreferredSize(new Dimension(60,60));
			
			final JButton cancelButton=new JButton(Strings.Get("Cancel"));
			cancelButton.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						LoadLocationRunnable.this.cancel();
						setPanelVisible(false);
					}
				}
			);
			panel.setLayout(new GridBagLayout());
			
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0; c.gridy=0;
			c.insets=new Insets(5,5,5,5);
			c.weightx=1; c.weighty=1;
			c.anchor=GridBagConstraints.SOUTH;
			panel.add(idler, c);
			c.gridy++;
			c.anchor=GridBagConstraints.NORTH;
			panel.add(cancelButton, c);
			cancelButton.putClientProperty("JButton.buttonType", "roundRect");
			
			//cancel the load if the panel is hidden by something other than this runnable
			panel.addHierarchyListener
			(
				new HierarchyListener()
				{
					// Only a panel that has actually been shown can trigger a cancel. Hierarchy
					// events fired before it first appears are ignored.
					private boolean wasShowing=false;
					public void hierarchyChanged(HierarchyEvent e)
					{
						if (LoadLocationRunnable.this.panel.isShowing())
						{
							wasShowing=true;
						}
						else if (	adjustingVisibility==0 &&
									wasShowing && 
									!isCancelled()
						)
						{
							cancelButton.doClick();
						}
					}
				}
			);
			
			return panel;
		}
		
		public void addCancelListener(ChangeListener l)
		{
			// The same listener is never added twice.
			if (!cancelListeners.contains(l)) cancelListeners.add(l);
		}
		public void removeCancelListener(ChangeListener l)
		{
			cancelListeners.remove(l);
		}
		/**
		 * Each listener gets its own ChangeEvent. An exception from one is printed, and the rest
		 * are still notified.
		 */
		protected void fireCancelListeners()
		{
			for (int i=0; i<cancelListeners.size(); i++)
			{
				ChangeListener l=(ChangeListener)cancelListeners.get(i);
				try
				{
					l.stateChanged(new ChangeEvent(this));
				}
				catch(Exception e){ e.printStackTrace(); }
			}
		}
		
		protected boolean getPassword()
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				final Boolean[] finished=new Boolean[1];
				SwingUtilities.invokeLater
				(
					new Runnable()
					{
						public void run()
						{
							finished[0]=new Boolean(getPassword());
						}
					}
				);
				while(finished[0]==null)
				{
					try{ Thread.sleep(50); }
					catch(Exception e){}
				}
				return finished[0].booleanValue();
			}

			// A password kept from this session is copied into the location, and true is returned
			// without a dialog. Otherwise the non-advanced editor is shown, and on OK its values
			// are assigned into loc and saved. A false result means the dialog was cancelled.
			Object storedPassword=sessionPasswords.get(loc.toString());
			if (storedPassword!=null)
			{
				if (loc instanceof AuthenticatingSidebarLocation)
				{
					AuthenticatingSidebarLocation auth=(AuthenticatingSidebarLocation)loc;
					auth.setPassword((String) storedPassword);
				}
				return true;
			}
			
			SidebarLocation location=showLocationEditor(loc, null, false);
			if (location!=null)
			{
				loc.assign(location);
				saveSidebarDirectories();
				return true;
			}
			return false;
		}
		
		/**
		 * Steps run in order: show the panel, get a password if needed, create and check the
		 * location, then append it to the history. The history append fires
		 * syncSidebarToSelectedDirectory. The finally block hides the panel on success, failure or
		 * cancel.
		 */
		public void run()
		{
			setPanelVisible(true);
			
			try
			{
				String password="";
				
				AuthenticatingSidebarLocation authLoc=(loc instanceof AuthenticatingSidebarLocation)?(AuthenticatingSidebarLocation)loc:null;
				// The check applies only to authenticating locations with an empty password. The
				// UserCancelledException thrown here is outside the inner try, so it escapes run
				// after the finally block.
				if (!isCancelled() && authLoc!=null && authLoc.getPassword().equals("") && !getPassword())
				{
					throw new UserCancelledException();
				}
		
				try 
				{
					IOLocation ioLoc = workingLoc.createIOLocation(LoadLocationRunnable.this);
					
					if (!isCancelled())
					{
						// A location that does not exist is turned into an IOException, so it
						// reaches the generic not-found dialog below.
						if (!ioLoc.exists()) throw new IOException("this location was not found");
						LocationHistory hist = locationPane.getLocationHistory();
						hist.append(ioLoc);
					}
				}
				catch (FTPException e2)
				{
					System.err.println("loc: "+loc);
					System.err.println("workingLoc: "+workingLoc);
					ErrorManager.println(e2);
					String name=loc.getNickname();
					if (!isCancelled()) showNotFoundDialog
					(
						loc, 
						strings.get("NovelSavePaneUI.FTPConnectionErrorDialogTitle"),
						NovelSidebar.strings.get("NovelSavePaneUI.FTPConnectionError", name),
						e2.getMessage(),
						e2
					);
				}
				catch (Exception e2) 
				{
					System.err.println("loc: "+loc);
					System.err.println("workingLoc: "+workingLoc);
					ErrorManager.println(e2);
					if (!isCancelled()) showNotFoundDialog(loc, null, null, null, e2);
				}
			}
			finally
			{
				setPanelVisible(false);
			}
		}
		
		/**
		 * Both branches run their work through MiscAWT on the event thread, with
		 * adjustingVisibility raised so the hierarchy listener ignores the change. Hiding removes
		 * the panel only if it is showing, then resyncs that UI's sidebar to the history. After a
		 * failed load, this moves the selection back to the current location's row.
		 */
		private void setPanelVisible(final boolean b)
		{
			if (!b)
			{
				MiscAWT.runInEventDispatchThread
				(
					true,
					false,
					new Runnable()
					{
						public void run()
						{
							adjustingVisibility++;
							try
							{
								LocationPaneUI ui = locationPane.getLocationPaneUI();
								
								if (ui instanceof NovelSavePaneUI)
								{
									if (panel.isShowing()) ((NovelSavePaneUI)ui).showPanel(null);
									((NovelSavePaneUI)ui).getSidebar().syncSidebarToSelectedDirectory();
								}
								else if (ui instanceof NovelOpenPaneUI)
								{
									if (panel.isShowing()) ((NovelOpenPaneUI)ui).showPanel(null);
									((NovelOpenPaneUI)ui).getSidebar().syncSidebarToSelectedDirectory();
								}
							}
							finally
							{
								adjustingVisibility--;
								
							}
						}
					}
				);
			}
			else
			{
				MiscAWT.runInEventDispatchThread
				(
					true,
					false,
					new Runnable()
					{
						public void run()
						{
							adjustingVisibility++;
							try
							{
								// A load cancelled before this point never creates or shows a
								// panel.
								if (!isCancelled())
								{
									panel=createPanel();
									LocationPaneUI ui = locationPane.getLocationPaneUI();
									
									if (ui instanceof NovelSavePaneUI) ((NovelSavePaneUI)ui).showPanel(panel);
									else if (ui instanceof NovelOpenPaneUI) ((NovelOpenPaneUI)ui).showPanel(panel);
								}
							}
							finally
							{
								adjustingVisibility--;
							}
						}
					}
				);
			}
		}
		
		/**
		 * Share locations skip this dialog and reopen their editor, with the exception passed as
		 * retryException. For other types, missing title and message texts get defaults, and the
		 * plain text is chosen by location type. The remove and edit buttons are shown only if the
		 * location allows them.
		 */
		private void showNotFoundDialog(SidebarLocation loc, String dialogTitle, String boldTextMessage, String plainTextMessage, Exception notFoundException)
		{
			if (loc instanceof K12ShareSidebarLocation)
			{
				editLocation(loc, notFoundException);
				return;
			}
			
			final Window parent = SwingUtilities.getWindowAncestor(locationPane);
			if (dialogTitle==null) dialogTitle=strings.get("MessageDialog.ErrorTitle");
			if (boldTextMessage==null) 
			{
				String name=loc.getNickname();
				boldTextMessage=strings.get("NovelSavePaneUI.NotFound", name);
			}
			if (plainTextMessage==null)
			{
				if (loc instanceof FileSidebarLocation)
				{
					plainTextMessage=strings.get("NovelSavePaneUI.NotFoundFile");
				}
				else if (loc instanceof MediaServerSidebarLocation)
				{
					plainTextMessage=strings.get("NovelSavePaneUI.NotFoundMedia");
				}
				else if (loc instanceof FTPSidebarLocation)
				{
					plainTextMessage=strings.get("NovelSavePaneUI.NotFoundRemote");
				}
				else plainTextMessage="";
			}
		
			LocalizedButton removeButton=new LocalizedButton("NovelSavePaneUI.RemoveButton");
			LocalizedButton editButton=new LocalizedButton("NovelSavePaneUI.EditButton");
			LocalizedButton okButton=new LocalizedButton("MessageDialog.OK");
			
			DialogFooter footer=new DialogFooter
			(
				new JComponent[0], 
				new JComponent[]{okButton, editButton, removeButton}, 
				true, 
				okButton
			);
							
			removeButton.setVisible(loc.isDeletable());
			editButton.setVisible(loc.isEditable());
			
			final QDialog qd;
			if (parent instanceof Frame)
			{ qd=new QDialog
				(
					(Frame)parent,
					dialogTitle, 
					QDialog.getIcon(QDialog.ERROR_MESSAGE), 
					QDialog.createContentPanel(boldTextMessage, plainTextMessage, null, false),
					footer,
					true
				);
			}
			else
			{
				qd=new QDialog
				(
					(Dialog)parent,
					dialogTitle, 
					QDialog.getIcon(QDialog.ERROR_MESSAGE), 
					QDialog.createContentPanel(boldTextMessage, plainTextMessage, null, false),
					footer,
					true
				);
			}
			
			qd.pack();
			qd.setLocationRelativeTo(parent);
			qd.setVisible(true);
			
			// Queued after the modal dialog closes to restore the selection to the history's
			// location, because a failed load left the history unchanged.
			SwingUtilities.invokeLater
			(
				new Runnable()
				{
					public void run()
					{
						syncSidebarToSelectedDirectory();
					}
				}
			);
			
			// The edit or remove the user chose is run through MiscAWT on the event thread,
			// reusing the sidebar's own editLocation and removeLocation.
			if (footer.getLastSelectedComponent()==editButton)
			{
				MiscAWT.runInEventDispatchThread(false,
					new Runnable()
					{
						public void run()
						{
							editLocation(loc);
						}
					}
				);
			}
			else if (footer.getLastSelectedComponent()==removeButton)
			{
				MiscAWT.runInEventDispatchThread(false, new Runnable(){ public void run(){ removeLocation(loc); }});
			}
			
			
		}
		
		/**
		 * Only the first call marks this runnable cancelled and notifies listeners. Later calls
		 * return at once.
		 */
		public void cancel() 
		{ 
			if (cancelled) return;
			cancelled=true;
			fireCancelListeners();
		}
		public boolean isCancelled(){ return cancelled; }
	}

}
