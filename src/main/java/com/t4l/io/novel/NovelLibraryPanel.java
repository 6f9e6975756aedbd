/*
 * Provides the folder-and-file browsing panel of a file chooser. It lists special folders in a
 * fixed icon view, with dragging and the panel's own searching turned off. buildSpecialFolders
 * fills the shared specialFolders list and specialFoldersTable cache according to the mode. The
 * mode starts at -1, and neither branch of buildSpecialFolders runs until setMode picks
 * OPEN_DIALOG or SAVE_DIALOG and calls update(). The constructor installs a selection model that
 * keeps container items out of multi-item selections. searchSpecialFolders combines local child
 * searches with media server queries for the activities, backgrounds and photos folders.
 */
package com.t4l.io.novel;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.IPhotoLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.LibrarySeparator;
import com.t4l.swing.library.MediaServer;
import com.t4l.swing.library.MediaServerLibraryObject;
import com.t4l.swing.library.Pics4LearningLibraryObject;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.ResourceObject;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionListener;

public class NovelLibraryPanel extends LibraryPanel {
  /**
   * Builds the preference key under which this panel stores a setting: getNovelKey("abc") gives
   * "filechooser.abc". The same prefix is used for both reads and cache keys, so the directories
   * family and the recent-documents entry share one namespace.
   */
  public static String getNovelKey(String libraryPanelKey) {
    return "filechooser." + libraryPanelKey;
  }
  
  /**
   * Rejects only the suffixes m4p, m4b and m4v, ignoring case, so "M4V" is refused too. Every
   * other suffix, including an empty string, is accepted.
   */
  public boolean isFileSuffixSupported(String suffix) {
    if (suffix.equalsIgnoreCase("m4p") ||
      suffix.equalsIgnoreCase("m4b") ||
      suffix.equalsIgnoreCase("m4v")) return false;
    
    return true;
  }
  
  /**
   * Uses OPEN_DIALOG as the default mode.
   */
  public NovelLibraryPanel(ApplicationFrame frame, FilenameFilter filter) {
    this(frame, filter, NovelFileChooser.OPEN_DIALOG);
  }

  public NovelLibraryPanel(ApplicationFrame frame, FilenameFilter filter, int mode) {
    // The last argument is true only for OPEN_DIALOG. The mode value itself is not stored here;
    // the mode field stays -1 until setMode is called.
    super(frame, null, true, true, mode == NovelFileChooser.OPEN_DIALOG);
    
    list.setDragEnabled(false);
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Containers may only be selected on their own, never together with other items.
    list.setSelectionModel(new DefaultListSelectionModel() {
      // Case one: if the item at index1 is a container, the whole selection is replaced by that
      // container alone. Case two: if anything already selected is a container, the selection is
      // replaced by index1 alone. Only when neither holds is the interval added to the current
      // selection. Only index1 and the current selection are checked, not the items between index0
      // and index1.
      public void addSelectionInterval(int index0, int index1) {
        boolean endIsContainer = isContainer(index1);
        if (endIsContainer) {
          super.setSelectionInterval(index1, index1);
          return;
        }
        
        int[] indexes = NovelLibraryPanel.this.list.getSelectedIndices();
        for (int i = 0; i < indexes.length; i++) {
          if (isContainer(indexes[i])) {
            super.setSelectionInterval(index1, index1);
            return;
          }
        }
        
        super.addSelectionInterval(index0, index1);
      }
      
      
      // A single-index selection always passes straight through. A range that ends on a container
      // collapses to that container. A range that contains containers elsewhere is rebuilt item by
      // item.
      public void setSelectionInterval(int index0, int index1) {
        if (index0 != index1) {
          if (isContainer(index1)) {
            super.setSelectionInterval(index1, index1);
            return;
          }
          
          boolean increment = index0 < index1; 
          int step = increment ? 1 : -1;
          // d is one step past index1, so the loops cover both ends in either direction. For
          // example, for 5..2, step is -1 and d is 1, so i takes 5, 4, 3 and 2.
          int d = increment ? index1 + 1 : index1 - 1;
          
          boolean containContainers = false;
          for (int i = index0; i != d; i += step) {
            if (isContainer(i)) {
              containContainers = true;
            }
          }
          
          if (containContainers) {
            // Each non-container is then added through the overridden addSelectionInterval, which
            // accepts it because no container is selected. For example, for range 2..5 with a
            // container at 4, the result is 2, 3 and 5.
            super.clearSelection();
            for (int i = index0; i != d; i += step) {
              boolean isContainer = isContainer(i);
              if (!isContainer) {
                addSelectionInterval(i, i);
              }
            }
            return;
          }
        }
        super.setSelectionInterval(index0, index1);
      }
      
      
      private boolean isContainer(int index) {
        // A null element counts as not a container. The cast requires every list element to be a
        // LibraryResourceLabel.
        LibraryResourceLabel obj = (LibraryResourceLabel) NovelLibraryPanel.this.list.getModel().getElementAt(index);
        if (obj != null && obj.getLibraryObject().isResourceContainer()) return true;
        return false;
      }
    });
    
    this.filter = filter;
    listCellRenderer.setShowAddHotspot(ResourceLabelListCellRenderer.HotspotOption.off);
  }
  
  protected Border createBorder() {
    return null;
  }
  
  protected void updateListCellRenderer() {
  }
  
  protected ResourceLabelListCellRenderer getListCellRenderer() {
    // The renderer is created once, lazily, with 120x120 cells and a 12-point font. On Windows
    // other than Vista, font antialiasing is turned off.
    if (listCellRenderer == null) {
      listCellRenderer = new ResourceLabelListCellRenderer(null);
      listCellRenderer.setList(list);
      listCellRenderer.setFontSize(12);
      
      listCellRenderer.setRenderingSize(new Dimension(120, 120));
      
      if (OSTricks.usingWindows && OSTricks.getOS() != OSTricks.WIN_VISTA) {
        listCellRenderer.setAntialiasFont(false);
      }
    }
    return listCellRenderer;
  }
  
  /**
   * Returns null while no directory is open. When the camera is the current directory, its
   * resource label stands in for the list selection.
   */
  public Object getSelectedValue() {
    if (currentDirectory == null) return null;
    if (currentDirectory == cameraLibraryObject) {
      return cameraLibraryObject.getResourceLabel();
    }
    return list.getSelectedValue();
  }
  
  public Object[] getSelectedValues() {
    // Returns a one-element array holding the camera label, mirroring getSelectedValue.
    if (currentDirectory == null) return null;
    if (currentDirectory == cameraLibraryObject) {
      return new Object[] { cameraLibraryObject.getResourceLabel() };
    }
    return list.getSelectedValues();
  }
  
  public void addListSelectionListener(ListSelectionListener listener) {
    list.addListSelectionListener(listener);
  }
  
  public void setSelectedIndex(int i) {
    list.setSelectedIndex(i);
  }
  
  
  FilenameFilter filter;
  protected FilenameFilter getSupportedFilenameFilter() {
    return filter;
  }
  
  protected void setSupportedFilenameFilter(FilenameFilter filter) {
    this.filter = filter;
  }
  
  protected boolean allowDraggingFolders() {
    return false;
  }
  
  protected boolean allowDragging() {
    return false;
  }
  
  protected boolean allowSearching() {
    return false;
  }
  
  public Vector getSpecialFolders() {
    return specialFolders;
  }
  
  public JPanel getDisplayPanel() {
    // The preferred size is reset to 400x300 on every call.
    cardPanel.setPreferredSize(new Dimension(400, 300));
    return cardPanel;
  }
  
  public JPanel makeSearchPanel() {
    // A saturation of -1 removes all colour, so both icons turn gray. The icon images must be
    // BufferedImage instances, or the casts throw.
    JPanel returnValue = super.makeSearchPanel();
    
    MultiFilter grayFilter = new MultiFilter();
    grayFilter.setSaturate(-1.0f);
    BufferedImage searchImage = (BufferedImage) searchIcon.getImage();
    BufferedImage cancelImage = (BufferedImage) cancelIcon.getImage();
    searchButton.setIcon(new ImageIcon(grayFilter.filter(searchImage)));
    cancelSearchButton.setIcon(new ImageIcon(grayFilter.filter(cancelImage)));
    
    return returnValue;
  }
  
  public LibraryViewPreference.Mode getViewMode(boolean interpretDefault) {
    return LibraryViewPreference.Mode.icon;
  }
  
  public void populateList(Object directory, boolean force) {
    // A null directory is ignored instead of being passed to the superclass.
    if (directory == null) return;
    super.populateList(directory, force);
  }
  
  
  public void fileSelected(String name, Object obj, Point2D point) {
    // The old value is always -1 and the new value is the current time, so old and new differ and
    // every listener is notified on every call.
    firePropertyChange("fileSelected", -1L, System.currentTimeMillis());
  }
  
  public void buildSpecialFolders() throws Exception {
    if (mode == NovelFileChooser.OPEN_DIALOG) {
      addKey(specialFolders, KEY_MYDOCUMENTS);
      
      addKey(specialFolders, KEY_DESKTOP);
      
      if (!OSTricks.usingMac) {
        addKey(specialFolders, KEY_MYPICTURES);
      }
      addKey(specialFolders, KEY_PHOTOS);
      addKey(specialFolders, KEY_ACTIVITIES);
      addKey(specialFolders, KEY_BACKGROUNDS);
      
        
      LibrarySeparator sep = new LibrarySeparator();
      specialFolders.add(sep.getLibraryObject());
      specialFoldersTable.put("separator", sep.getLibraryObject());
      
      
      // Each property value in the roaming family is treated as a directory path. Paths are
      // compared by absolute form, so duplicates appear once, and missing or unreadable
      // directories are skipped. A cached object from specialFoldersTable is reused, so rebuilding
      // keeps the same instances.
      String libKey = getNovelKey(KEY_DIRECTORIES);
      Properties props = PreferenceManager.roaming.getFamily(libKey);
      Enumeration e = props.keys();
      Vector addedPaths = new Vector();
      while (e.hasMoreElements()) {
        String s = props.getProperty((String) e.nextElement());
        File file = new File(s);
        String path = file.getAbsolutePath(); 
        if (!addedPaths.contains(path)) {
          addedPaths.add(path);
          if (file.exists() && file.canRead()) {
            ResourceObject lo = null;
            if (specialFoldersTable.get(path) != null) {
              lo = specialFoldersTable.get(path);
            } else {
              lo = createLibraryObject(path, file);
              specialFoldersTable.put(path, lo);
            }
            specialFolders.add(lo);
          }
        }
      }
      
      if (allowPics4Learning()) {
        ResourceObject lo = null;
        if (specialFoldersTable.get("pics.library.object") != null) {
          lo = specialFoldersTable.get("pics.library.object");
        } else {
          lo = new Pics4LearningLibraryObject(this);
          specialFoldersTable.put("pics.library.object", lo);
        }
        specialFolders.add(lo);
      }


      if (allowMediaServer()) {
      }
      
      if (allowIPhoto()) {
        ResourceObject lo = null;
        if (specialFoldersTable.get("iphoto.library.object") != null) {
          lo = specialFoldersTable.get("iphoto.library.object");
        } else {
          lo = new IPhotoLibraryObject(this, "iPhoto");
          specialFoldersTable.put("iphoto.library.object", lo);
        }
        specialFolders.add(lo);
      }
      
      
      
      // The camera is listed only after it has been tested and found present. Its table entry is
      // added only when absent.
      if (allowDVCamera() && cameraLibraryObject != null &&
        cameraLibraryObject.isTested() && !cameraLibraryObject.isMissing()) {
        specialFolders.add(cameraLibraryObject);
        if (specialFoldersTable.get("dv.camera.library.object") == null) {
          specialFoldersTable.put("dv.camera.library.object", cameraLibraryObject);
        }
      }
      
      
      
      if (shouldAddKey(KEY_RECENT)) {
        ResourceObject lo = null;
        // The recent-documents entry is cached under the prefixed key, which is the same key the
        // weight loop below looks for.
        if (specialFoldersTable.get(getNovelKey(KEY_RECENT)) != null) {
          lo = specialFoldersTable.get(getNovelKey(KEY_RECENT));
        } else {
          lo = new RecentDocumentsLibraryObject(this);
          specialFoldersTable.put(getNovelKey(KEY_RECENT), lo);
        }
        specialFolders.add(lo);
      }
      
    } else if (mode == NovelFileChooser.SAVE_DIALOG) { 
      addKey(specialFolders, KEY_MYDOCUMENTS);
      addKey(specialFolders, KEY_DESKTOP);
      
      // The save dialog lists only documents, desktop and the user's own directories, using the
      // same dedupe and cache steps as the open branch.
      String libKey = getNovelKey(KEY_DIRECTORIES);
      Properties props = PreferenceManager.roaming.getFamily(libKey);
      Enumeration e = props.keys();
      Vector addedPaths = new Vector();
      while (e.hasMoreElements()) {
        String s = props.getProperty((String) e.nextElement());
        File file = new File(s);
        String path = file.getAbsolutePath(); 
        if (!addedPaths.contains(path)) {
          addedPaths.add(path);
          if (file.exists() && file.canRead()) {
            ResourceObject lo = null;
            if (specialFoldersTable.get(path) != null) {
              lo = specialFoldersTable.get(path);
            } else {
              lo = createLibraryObject(path, file);
              specialFoldersTable.put(path, lo);
            }
            specialFolders.add(lo);
          }
        }
      }
    }
    
    
    
    // Collects each distinct parent object of the listed folders, once per parent.
    for (int i=0; i<specialFolders.size(); i++) {
      Object p = specialFolders.get(i).getParentObject();
      if (!specialFoldersParents.contains(p)) {
        specialFoldersParents.add(p);
      }
    }
    
    // Assigns weights by cache key. Documents gets 0, desktop 1, recent 2, the separator 4, and
    // everything else 25. Entries with null values are skipped.
    Enumeration k = specialFoldersTable.keys();
    while (k.hasMoreElements()) {
      String key = (String) k.nextElement();
      if (specialFoldersTable.get(key) == null) continue;
      
      ResourceObject lo = specialFoldersTable.get(key);
      
      if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) {
        lo.setWeight(0);
      } else if (key.equals(LibraryPanel.KEY_DESKTOP)) {
        lo.setWeight(1);
      } else if (key.equals(getNovelKey(LibraryPanel.KEY_RECENT))) {
        lo.setWeight(2);
      } else if (key.equals("separator")) {
        lo.setWeight(4);
      } else {
        lo.setWeight(25);
      }
    }
    
    
    // Runs after the loop above, so user directories found in the table end with weight 3 instead
    // of 25.
    String libKey = getNovelKey(KEY_DIRECTORIES);
    Properties props = PreferenceManager.roaming.getFamily(libKey);
    Enumeration e = props.keys();
    while (e.hasMoreElements()) {
      String s = props.getProperty((String) e.nextElement());
      File file = new File(s);
      ResourceObject lo = specialFoldersTable.get(file.getAbsolutePath());
      if (lo != null) {
        lo.setWeight(3);
      }
    }
    
  }
  
  private int mode = -1;
  public void setMode(int mode) {
    // Setting the same mode again does nothing, which avoids a redundant update().
    if (this.mode == mode) return;
    this.mode = mode;
    update();
  }
  
  public int getMode() {
    return mode;
  }
  
  protected boolean shouldAddKey(String key) {
    // When the preference is unset, the key counts as enabled.
    String filechooserKey = getNovelKey(key);
    return PreferenceManager.roaming.getBoolean(filechooserKey, true);
  }

  protected DVCameraLibraryObject getCameraLibraryObject() {
    if (cameraLibraryObject == null) {
      // Created lazily with a 270x200 size, so the start and stop preview methods do nothing until
      // then.
      cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(270, 200), false, true);
    }
    return cameraLibraryObject;
  }
  
  public void startCameraPreview() {
    if (cameraLibraryObject != null) {
      cameraLibraryObject.startPreviewing();
    }
  }
  
  public void stopCameraPreview() {
    if (cameraLibraryObject != null) {
      cameraLibraryObject.stopPreviewing();
    }
  }

  LibraryPanelContextMenu contextMenu;
  protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
    // The menu is built on first use and reused afterwards.
    if (contextMenu == null) contextMenu = new LibraryPanelContextMenu(this);
    contextMenu.showContextualMenu(currentDirectory, selectedLabel, loc);
  }
  
  protected ResourceObject[] searchSpecialFolders(String query, SortedListModel lm, boolean recursive, boolean exactMatchesOnly, Cancellable cancellable) {
    Vector v = new Vector();
    for (int i=0; i<specialFolders.size(); i++) {
      ResourceObject lo = specialFolders.get(i);
      // Each folder's local matches are added first. On cancellation the loop stops after that
      // folder, and what was gathered so far is returned.
      ResourceObject[] result = lo.searchChildren(query, lm, recursive, exactMatchesOnly, cancellable);
      if (result != null && result.length > 0) {
        v.addAll(Arrays.asList(result));
      }
      
      if (cancellable.isCancelled()) {
        break;
      }
      
      if (lo.equals(specialFoldersTable.get(LibraryPanel.KEY_ACTIVITIES)) ||
        lo.equals(specialFoldersTable.get(LibraryPanel.KEY_BACKGROUNDS)) ||
        lo.equals(specialFoldersTable.get(LibraryPanel.KEY_PHOTOS))) {
        try {
          String mediaServerRoot = getMediaServerRoot(lo);
          // A folder whose root is "library" is queried under "backgrounds" or "photos" when it is
          // that folder; the activities folder keeps "library". The encoded path below still uses
          // the unmapped root.
          if (mediaServerRoot.equals("library")) {
            if (lo.equals(specialFoldersTable.get(LibraryPanel.KEY_BACKGROUNDS))) {
              mediaServerRoot = "backgrounds";
            }
            if (lo.equals(specialFoldersTable.get(LibraryPanel.KEY_PHOTOS))) {
              mediaServerRoot = "photos";
            }
          }
          
          
          String epath = MediaServer.getEncodedMediaPath((File) lo.getObject(), getMediaServerRoot(lo));
          if (epath != null) {
            // The query text is URL-encoded as UTF-8 and appended to the chosen root's query base.
            String s = MediaServer.getQueryBase(mediaServerRoot) + "&query=" + URLEncoder.encode(query, "UTF-8");
            MediaServerLibraryObject q = new MediaServerLibraryObject(this, new URL(s));
            
            if (exactMatchesOnly) {
              // Because lm is a parameter, it stays null for the rest of the loop, and later
              // searchChildren calls get no list model either.
              lm = null;
            }
            ResourceObject[] results = q.listChildren(lm, cancellable);
            if (results != null) {
              for (int j=0; j<results.length; j++) {
                if (exactMatchesOnly) {
                  // Under exact matching, only server results with weight 0 are kept.
                  if (results[j].getWeight() == 0) {
                    v.add(results[j]);
                  }
                } else {
                  v.add(results[j]);
                }
              }
            }
          } else {
            // If the folder has no encoded media path, its server search is skipped and the
            // results gathered so far are kept.
            continue;
          }
        } catch (Exception e) {
          // A failure in one folder's server query is printed, and the loop moves on to the next
          // folder.
          e.printStackTrace();
        }
      } 
    }
    // The array holds local matches and server matches in folder order.
    return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
  }
  
}
