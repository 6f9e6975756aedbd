package com.t4l.export;

import com.obberex.swing.io.IOLocation;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.swing.T4LSaveLocationPane;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A custom SavePane that allows the user to choose to save an HTML file, a project, or
 * a zipped project.
 */
public class HTMLSavePane extends T4LSaveLocationPane {
    private static final long serialVersionUID = 1L;
    /** An "Accessory" panel that contains, among other things, the "Zip" checkbox.*/
    private HTMLAccessory accessory;
    /**
     * The extension that will identify this project.  Only used if this
     * is an online project.
     */
    private final String projectType;

    /** Creates a new HTMLSavePane. */
    public HTMLSavePane(VisualDocumentEditor document, String extension, String projectType) {
        super(extension);
        this.projectType = projectType;
        setUI(new NovelSavePaneUI(this));
        // An empty extension means the document is saved as a folder, so it starts out in
        // directory mode and the accessory stays available even after the zip box switches it off.
        this.originallyDirectory = extension.length() == 0;
        setDirectory(this.originallyDirectory);
        
        // The accessory must exist before updateAccessory runs, and that runs again from
        // setDirectory during super(); originallyDirectory is still false then, so that earlier
        // call always clears the accessory.
        accessory = new HTMLAccessory(document);
        updateAccessory();
        setSaveName(document.getName());
        getLocationHistory().addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                updateAccessory();
            }
        });
    }

    /**
     * Indicates whether the document was inherently a directory when it was
     * first created.  This is used to determine whether the accessory should
     * contain the checkbox that lets the user decide the file type.
     */
    private final boolean originallyDirectory;
    
    @Override
    public void setDirectory(boolean isDir) {
        super.setDirectory(isDir);
        updateAccessory();
    }

    protected void updateAccessory() {
        boolean useAccessory = false;
        if(originallyDirectory) useAccessory = true;
        // Any shared cloud location shows the accessory, even for a document that was not a
        // folder, so its default-project checkbox can be reached.
        if(getLocationHistory().getLocation() instanceof K12ShareLocation) useAccessory |= true;

        if(useAccessory) this.setAccessory(accessory);
        else this.setAccessory(null);
    }

    @Override
    public IOLocation showDialog(String curFileName, Frame parent, String title) {
        IOLocation toReturn = super.showDialog(curFileName, parent, title);
        // The cloud project picks up the checkbox and project type only here, after the dialog
        // closes; other location types are returned unchanged.
        if(toReturn instanceof K12ShareProjectLocation) {
            ((K12ShareProjectLocation)toReturn).setDefault(accessory.defaultProject.isSelected());
            ((K12ShareProjectLocation)toReturn).setExtension(projectType);
        }
        return toReturn;
    }

    /**
     * This panel holds the "zip" checkbox and the checkbox that marks an
     * online project as the default project.
     */
    class HTMLAccessory extends JPanel {
        JPanel fluff = new JPanel();
        LocalizedCheckBox zip = new LocalizedCheckBox("HTMLSavePane.ZipButton");
        LocalizedCheckBox defaultProject = new LocalizedCheckBox("HTMLSavePane.K12Share.DefaultProject");
        
        public HTMLAccessory(VisualDocumentEditor doc) {
            super(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = 0; c.weightx = 0;
            c.weighty = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3,3,3,3);
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            this.add(fluff,c);
            c.gridx++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            this.add(zip,c);
            c.gridx++;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            this.add(defaultProject,c);
            this.zip.addActionListener(zipListener);
            
            this.setOpaque(false);
            this.zip.setOpaque(false);
            fluff.setOpaque(false);
            defaultProject.setOpaque(false);
            defaultProject.setVisible(false);
            // Rechecked on every location change: cloud locations show only the default checkbox,
            // folder saves show only zip, and plain file saves show neither.
            getLocationHistory().addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e) {
                    if(getLocationHistory().getLocation() instanceof K12ShareLocation) {
                        defaultProject.setVisible(true);
                        zip.setVisible(false);
                    } else {
                        if(originallyDirectory) {
                            defaultProject.setVisible(false);
                            zip.setVisible(true);
                        } else {
                            defaultProject.setVisible(false);
                            zip.setVisible(false);
                        }
                        
                    }
                }
            });
        }
        /**
         * Ticking zip turns the folder save into a single .zip file; unticking goes back to a
         * folder with no suffix. Each setDirectory call also refreshes the accessory.
         */
        ActionListener zipListener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if(zip.isSelected()) {
                    setSuffix("zip");
                    setDirectory(false);
                } else {
                    setSuffix("");
                    setDirectory(true);
                }
            }
        };
    }
}
