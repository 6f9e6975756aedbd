/*
 * Builds the inspector panel for the stamp tool. It has a combo box of stamp collections with a
 * spinning progress indicator, a wrapping grid of stamp thumbnails in a scroll pane, and a size
 * slider. Picking a collection calls loadStampCollection. Selecting a stamp hands it to
 * StampPainter for the canvas panel and refreshes the PixiePaintToolsSheet. Slider changes and
 * viewport resizes go through updateListSize, which sets square cells; the renderer fits
 * thumbnails to them and reports the drawn size back to StampPainter. The adjustingComboBox
 * counter mutes combo box actions while setStampCollections rebuilds its items.
 */
package com.t4l.ib.pixie.editors.stamp;

import com.obberex.image.pixel.Scaling;
import com.obberex.math.MathG;
import com.obberex.plaf.AquaSpinningProgressBarUI;
import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.ib.pixie.PixiePaintToolsSheet;
import com.t4l.ib.pixie.painttools.StampPainter;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FixedJList;
import com.t4l.swing.ImageThumbnailComponent;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PxStampPainterEditor extends StampPainterEditor {
   
   /**
    * Badge painted in the corner of cells whose stamp has its fill flag set.
    */
   protected static final BufferedImage fillIcon = Tech4Learning.getImage("ib/resources/colorwheel.png");
   
   /**
    * Marks collections that are accessed online; its size also sizes the blank icon given to other
    * collections, so every label in the combo box lines up.
    */
   protected static final BufferedImage onlineIcon = ImageUtilities.createBufferedImage(LibraryFileLabel.class.getResource(
         "resources/iconMediaServer18.png"));
   
   /**
    * One shared cellComponent paints every cell, so getListCellRendererComponent must set
    * heightMultiplier, showFillIcon and textOpacity for each stamp before the component paints.
    */
   class StampRenderer implements ListCellRenderer {
      private static final long serialVersionUID = 1L;

      /**
       * Cell width below which the stamp name is hidden and the text row shrinks in proportion.
       */
      private static final int HEIGHT_TEXT_CUT_OFF = 80;
      
      /**
       * Share of the text row height that is kept; a 40 px cell gives 40 / 80 = 0.5.
       */
      float heightMultiplier = 1.0f;
      
      boolean showFillIcon = false;
            
      /**
       * Alpha of the name text; a 87 px cell gives (87 - 80) / 15 ≈ 0.47, and cells of 95 px or
       * wider draw it opaque.
       */
      float textOpacity = 1.0f;
      
      ImageThumbnailComponent cellComponent;
      
      {
         cellComponent = new ImageThumbnailComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paint(Graphics2D g, Rectangle frameBounds, BufferedImage[] images, Rectangle imageBounds, String text,
                  Color textColor, Rectangle2D textBounds) {
               // The text row is shrunk by heightMultiplier and pinned to the bottom inset; the
               // frame takes the height left above it.
               Insets insets = getInsets();

               // decide if we want to paint the text
               textBounds.setFrame(textBounds.getX(), textBounds.getY(), textBounds.getWidth(), textBounds.getHeight()
                     * heightMultiplier);
               textBounds.setFrame(textBounds.getX(), getHeight() - insets.bottom - textBounds.getHeight(),
                     textBounds.getWidth(), textBounds.getHeight());

               frameBounds = new Rectangle(insets.left, insets.top, getWidth() - insets.right - insets.left, getHeight()
                     - MathG.ceilInt(textBounds.getHeight()) - insets.bottom * 2 - insets.top);

               // Fits the thumbnail inside the frame with a 3 px margin on each side, keeping its
               // aspect ratio.
               Dimension d = MiscAWT.scaleInto(
                     new Dimension(images[0].getWidth(), images[0].getHeight()),
                     new Dimension(frameBounds.width - 6, frameBounds.height - 6)
                     );
               // A frame too small for any image paints nothing at all, not even the text.
               if(d.width <= 0 || d.height <= 0)
                  return;
               // Tells the painter how large the stamp appears on screen, using the size computed
               // for this cell.
               setStampScreenSize(d.width, d.height);
               
               imageBounds.setFrame(
                     frameBounds.x + frameBounds.width / 2 - d.width / 2, 
                     frameBounds.y + frameBounds.height / 2 - d.height / 2, 
                     d.width, 
                     d.height);

               textColor = Color.black;
               if(textOpacity != 1.0f) {
                  textColor = new Color(0, 0, 0, (int)(255 * textOpacity));
               }
               
               // scale the image
               BufferedImage[] newImages = new BufferedImage[images.length];
               for(int i = 0; i < images.length; i++) {
                  // Only scaled down, and only when the original is larger in both directions;
                  // otherwise the original image is passed through unchanged.
                  if(imageBounds.width < images[i].getWidth() && imageBounds.height < images[i].getHeight()) {
                     newImages[i] = Scaling.scale(images[i], imageBounds.width, imageBounds.height);
                  } else {
                     newImages[i] = images[i];
                  }
               }
               
               super.paint(g, frameBounds, newImages, imageBounds, text, textColor, textBounds);
                              
               // fade the fill badge in as the cell grows
               float badgeOpacity = Math.min(1, (frameBounds.width - 30 - 5) / 15f);
               if(badgeOpacity > 0) {
                  if(badgeOpacity < 1) {
                     g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, badgeOpacity));
                  }
                  
                  if(showFillIcon) {
                     g.drawImage(fillIcon, frameBounds.x - 2,
                           frameBounds.y + frameBounds.height - fillIcon.getHeight() + 9, null);
                  }
               }
            }
         };
      }

      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         Stamp s = (Stamp)value;
         
         // The thumbnail is read only for loaded stamps; any other state paints an empty image.
         if(s.getStatus() == LoadableResource.Status.LOADED) {
            cellComponent.setImage(s.getThumbnail());
         } else {
            cellComponent.setImage(null);
         }
         cellComponent.setInsets(new Insets(5, 5, 5, 5));
         cellComponent.setSelected(isSelected);
         cellComponent.setFocused(cellHasFocus);
         
         // Narrow cells get a single space rather than the name, so the text row still takes some
         // height and squeezes the image slightly.
         if(list.getFixedCellWidth() < HEIGHT_TEXT_CUT_OFF) {
            heightMultiplier = list.getFixedCellWidth() /(float)HEIGHT_TEXT_CUT_OFF;
            cellComponent.setText(" "); // this is a HACK we need some of that height
         } else {
            heightMultiplier = 1.0f;
            cellComponent.setText(s.getName());
            textOpacity = Math.min(1, (list.getFixedCellWidth() - HEIGHT_TEXT_CUT_OFF) / 15f);
         }
         // Read straight from the stamp's package-private field, then read by paint when it draws
         // the badge.
         showFillIcon = s.fill;
         cellComponent.setToolTipText(s.getName());
         
         return cellComponent;
      }
      
   }
      
    
   LocalizedComboBox comboBox = 
      new LocalizedComboBox("PxSprayPainterEditor.comboBoxTip");
   
   /**
    * Shares the stamps model, which the cast requires to be a ListModel.
    */
   JList list = new FixedJList((ListModel)stamps) {
      private static final long serialVersionUID = 1L;

      @Override
      public Point getToolTipLocation(MouseEvent event) {
         // Centers the tip over the hovered cell, just above its bottom edge, sized with the
         // ToolTip font. It falls back to the default place when that font or the tip text is
         // missing. For example, a cell at x 0 that is 100 wide, with a 40 px string, puts the tip
         // at x 28.
         Font font = UIManager.getFont("ToolTip.font");
         if(font == null) {
            return super.getToolTipLocation(event); 
         }
         String string = list.getToolTipText(event);
         if(string == null) {
            return super.getToolTipLocation(event);
         }
         int index = list.locationToIndex(event.getPoint());
         Rectangle r = list.getCellBounds(index, index);
         FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, false);
         Rectangle2D stringBounds = font.getStringBounds(string, frc);
         
         // the tip still may fall offscreen
         
         return new Point(
               (int)(r.x + r.width / 2 - stringBounds.getWidth() / 2.0 - 2),
               (int)(r.y + r.height - stringBounds.getHeight() - 4));
      }
   };
   

   JScrollPane scrollPane = 
      new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

   LocalizedLabel sizeLabel = new LocalizedLabel("PxSprayPainterEditor.sizeLabel");
   
   LocalizedSlider sizeSlider = new LocalizedSlider("PxSprayPainterEditor.sizeSliderTip");
   
   JProgressBar progressBar = new JProgressBar();
   
   /**
    * Greater than zero while setStampCollections is rebuilding the items; the combo box listener
    * ignores actions during that time.
    */
   int adjustingComboBox = 0;

   JPanel comboBoxRow = new JPanel(new GridBagLayout());
   
   public PxStampPainterEditor(ApplicationFrame appFrame) {
      super(appFrame);

      progressBar.setIndeterminate(true);
      progressBar.setUI(new AquaSpinningProgressBarUI());
      
      comboBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if(adjustingComboBox > 0) {
               return;
            }
            // The chosen item is loaded right away; each real selection change starts
            // loadStampCollection.
            LocalizedStampCollection c = (LocalizedStampCollection)comboBox.getSelectedItem();
            setStampCollection(c);
         }
      });
      
      sizeSlider.addChangeListener(new ChangeListener() {
         public void stateChanged(ChangeEvent e) {
            updateListSize();
         }
      });
      
      list.setCellRenderer(new StampRenderer());
      list.setBackground(Color.white);
      list.setOpaque(true);

      // With HORIZONTAL_WRAP, a row count of -1 lets Swing fit as many cells per row as the
      // viewport width allows.
      list.setVisibleRowCount(-1);

      
      // The combo box stretches across the row; the progress bar keeps its natural size, 5 px to
      // its right.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      comboBoxRow.add(comboBox, c);
      c.gridx++;
      c.weightx = 0;
      c.fill = GridBagConstraints.NONE;
      c.insets = new Insets(0, 5, 0, 0);
      comboBoxRow.add(progressBar, c);

      // Starting values only; updateListSize replaces them as soon as the viewport has a width.
      list.setFixedCellHeight(100);
      list.setFixedCellWidth(100);
      
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
      
      scrollPane.setPreferredSize(new Dimension(250, 200));

      // Keeps a stamp always selected and given to the painter. An empty selection with items
      // present selects index 0, which fires this listener again with a stamp.
      list.addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            fixListSelection();

            Stamp stamp = (Stamp)list.getSelectedValue();
            if(stamp == null && list.getModel().getSize() > 0) {
               list.setSelectedIndex(0);
            } else if(stamp != null) {
               StampPainter.setStamp(getVisualCanvasPanel(), stamp);
            }
            
            // the focus may get messed up because we had to create the inspector sheet here
            boolean hadFocus = list.hasFocus();
            
            // the active Inspector sheet has changed with our selection
            PixiePaintToolsSheet sheet = (PixiePaintToolsSheet)
               PxStampPainterEditor.this.appFrame.getInspector().getSheet(PixiePaintToolsSheet.class);
            sheet.updateControls();
            
            if(hadFocus) {
               // we had focus before and we should still have focus
               list.grabFocus();
            }
         }
      });
      // Every model change, including added or removed intervals, queues a selection repair.
      list.getModel().addListDataListener(new ListDataListener() {
         public void contentsChanged(ListDataEvent e) {
            fixListSelection();
         }

         public void intervalAdded(ListDataEvent e) {
            contentsChanged(e);
         }

         public void intervalRemoved(ListDataEvent e) {
            contentsChanged(e);
         }
      });
      // Cell size depends on the viewport width, so every resize recomputes it.
      scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
         public void componentResized(ComponentEvent e) {
            updateListSize();
         }
      });
      
      comboBox.setRenderer(new LabelCellRenderer() {
         private static final long serialVersionUID = 1L;

         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            LocalizedStampCollection sc = (LocalizedStampCollection)value;
            JComponent comp = (JComponent)super.getListCellRendererComponent(list, sc, index, isSelected, cellHasFocus);
            if(sc != null && sc.isAccessedOnline()) {
               setIcon(new ImageIcon(onlineIcon));
            } else {
               setIcon(new EmptyIcon(onlineIcon.getWidth(), onlineIcon.getHeight()));
            }
            
            return comp;
         }
      });
      // The first call uses the starting slider value; setting 38 then fires the change listener,
      // which sizes the cells again.
      updateListSize();
      
      sizeSlider.setValue(38);
   }
   
   /**
    * Queued on the event thread so it runs after the current model or selection change is done. It
    * clears the selection when the list is empty and selects the first cell when none is selected.
    * The finally block still refreshes and repaints the list if selecting throws.
    */
   private void fixListSelection() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            try {
               if(list.getModel().getSize() == 0) {
                  list.setSelectedIndex(-1);
               }
               if(list.getSelectedIndex() == -1 && list.getModel().getSize() > 0) {
                  list.setSelectedIndex(0);
               }
            }finally {
               list.updateUI();
               list.repaint();
            }            
         }
      });
   }
      
   @Override
   public JComponent[][] getComponents() {
      // Three rows: collection picker, thumbnail grid, and the size label beside its slider.
      // addToInspector lays out the same grouping.
      return new JComponent[][]{
            {comboBoxRow},
            {scrollPane},
            {sizeLabel, sizeSlider},
      };
   }
   
   @Override
   public boolean addToInspector(InspectorLayout layout) {
      layout.addRow(comboBoxRow, 2, true);
      layout.addRow(scrollPane, 2, true);
      layout.addRow(sizeLabel, sizeSlider, true);
      return true;
   }

   @Override
   public void updateComponents() {
      // The painter may have no stamp, for example before any selection reached it. In that case
      // the list selection is passed on, or index 0 is selected so the selection listener can do
      // it.
      Stamp stamp = StampPainter.getStamp(getVisualCanvasPanel());
      if(stamp == null) {
         // we have a problem because there is no stamp selected in the painter
         // we should get the one that is selected in our list and assign it to the painter
         stamp = (Stamp)list.getSelectedValue();
         if(stamp == null && list.getModel().getSize() > 0) {
            list.setSelectedIndex(0);
         } else if(stamp != null) {
            StampPainter.setStamp(getVisualCanvasPanel(), stamp);
         }
      }
      updateListSize();
   }
   
   
   @Override
   protected void setStampCollections(List<LocalizedStampCollection> newCollections) {
      // Must run on the event dispatch thread; any other thread gets a RuntimeException before the
      // combo box is touched.
      if(!SwingUtilities.isEventDispatchThread()) {
         throw new RuntimeException();
      }
      LocalizedStampCollection currentMode = (LocalizedStampCollection)comboBox.getSelectedItem();
      adjustingComboBox++;
      try {
         comboBox.removeAllItems();
         int selectedIndex = 0;
         
         for(int i = 0; i < newCollections.size(); i++) {
            LocalizedStampCollection mode = newCollections.get(i);
            comboBox.addItem(mode);
            // Keeps the previous collection selected when the new list has one with the same id;
            // otherwise the first item is chosen.
            if(currentMode != null && currentMode.id == mode.id) {
               selectedIndex = i;
            }
         }
         comboBox.setSelectedIndex(selectedIndex);

         comboBox.setEnabled(true);
      } finally {
         // The counter drops before the load, so exactly one collection is loaded here. When
         // nothing is selected but items exist, selecting index 0 makes the now-active listener
         // load it. With no items, null is passed on.
         adjustingComboBox--;
         LocalizedStampCollection c = (LocalizedStampCollection)comboBox.getSelectedItem();
         if(c == null && comboBox.getItemCount() > 0) {
            comboBox.setSelectedIndex(0);
         } else {
            setStampCollection(c);
         }
      }
   }
   
   public void setStampCollection(LocalizedStampCollection collection) {
      loadStampCollection(collection);
   }
   
   @Override
   public void updateEditorLocale(Locale l) {
      // The combo box stays disabled until the next setStampCollections call enables it again.
      comboBox.setEnabled(false);
      super.updateEditorLocale(l);
   }
   
   @Override
   public void setStatusWorking(boolean b) {
      // The spinner is shown only while the editor reports it is working.
      progressBar.setVisible(b);
   }
   
   private void setStampScreenSize(int width, int height) {
      VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
      // Before a canvas panel exists, the size is dropped rather than stored.
      if(vcp == null) {
        return; 
      }
      StampPainter.setStampScreenSize(vcp, new Dimension(width, height));
   }
   
   private void updateListSize() {
      // Cell side = (viewport width - 42) × slider fraction + 42. A 250 px viewport with the
      // slider at 38 of a 100 maximum gives 208 × 0.38 = 79.04, so 79 + 42 = 121.
      float fraction = sizeSlider.getValue() / (float)sizeSlider.getMaximum();
      
      int min = 42;
      int scrollPaneWidth = scrollPane.getViewport().getWidth();
      int size = (int)((scrollPaneWidth - min) * fraction) + min;
      list.setFixedCellWidth(size);
      list.setFixedCellHeight(size);
      // Resizing moves cells, so the selected cell is scrolled back into view; with no selection,
      // getCellBounds returns null and nothing scrolls.
      Rectangle r = list.getCellBounds(list.getMinSelectionIndex(), list.getMaxSelectionIndex());
      if(r != null) {
         list.scrollRectToVisible(r);
      }
      list.repaint();
    }

}
