/*
 * Offers six image export layouts in a button grid with option controls, and opens an
 * ImageSaveLocationPane set up from them when a layout is clicked. The listener maps the clicked
 * button to a pane format and copies the repeat, hide-names, transparency and JPG/PNG choices onto
 * the pane. getControls builds the option panel lazily once. updateControls keeps it consistent by
 * showing transparency only for PNG and by disabling and clearing the repeat option when the
 * document has more than one page.
 */
package com.t4l.ib.pixie;

import com.obberex.plaf.BasicSaveLocationPaneUI;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ButtonGrid;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class PixieImageOptions extends ButtonGrid{
	
	AbstractButton
	fullPageImage = new ToolbarButton(PixiePrintDialog.bigFullPageIcon, "PixieProjectMenu.ImageFullPageButton"),
	tableTentImage = new ToolbarButton(PixiePrintDialog.bigTableTentIcon, "PixieProjectMenu.ImageTableTentButton"),
	bookletImage = new ToolbarButton(PixiePrintDialog.bigBookletIcon, "PixieProjectMenu.ImageBookletButton"),
	postCardsImage = new ToolbarButton(PixiePrintDialog.bigComicBook4Icon, "PixieProjectMenu.ImagePostcardsButton"),
	comicBook6Image = new ToolbarButton(PixiePrintDialog.bigComicBook6Icon, "PixieProjectMenu.ImageComicBook6Button"),
	tradingCardsImage = new ToolbarButton(PixiePrintDialog.bigTradingCardsIcon, "PixieProjectMenu.ImageTradingCardButton");

	
	JPanel controls;
	PixieFrame pixieFrame;
	LocalizedCheckBox imageRepeatCheckBox = new LocalizedCheckBox("PixieProjectMenu.imageOptionsRepeat");
	LocalizedLabel imageFormatLabel = new LocalizedLabel("PixieProjectMenu.imageFormatLabel");
	LocalizedComboBox imageFormatComboBox = new LocalizedComboBox("PixieProjectMenu.imageFormatComboBoxTip");
	LocalizedCheckBox imageTransparentBackground = new LocalizedCheckBox("PixieProjectMenu.imageTransparentBackground");
	LocalizedCheckBox hideNames= new LocalizedCheckBox("PixieProjectMenu.hideNameCheckBox");
	
	public PixieImageOptions(PixieFrame frame){
		this.pixieFrame = frame;
		// These strings are passed as the save suffix, and updateControls compares the selection
		// against "PNG".
		imageFormatComboBox.addItem("JPG");
		imageFormatComboBox.addItem("PNG");
		
		this.addActionButtonActionListener(actionListener);
		
		// getFooterControls returns an empty array in this class, so this loop finds nothing to
		// wire or hide.
		for(JComponent jc : this.getFooterControls()){
			if(jc instanceof AbstractButton) ((AbstractButton)jc).addActionListener(actionListener);
			jc.setVisible(false);
		}
	}
	
	ActionListener actionListener = new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e) {
			Pixie3Document doc = pixieFrame.getPixieDocument();
			
			// Each click builds a new pane, so no option carries over from an earlier export.
			ImageSaveLocationPane locPane = new ImageSaveLocationPane(pixieFrame, pixieFrame.getDocumentEditor());
			
			if(e.getSource() == bookletImage){
				locPane.setFormat(ImageSaveLocationPane.Format.BOOKLET);
			}else if(e.getSource() == comicBook6Image){
				locPane.setFormat(ImageSaveLocationPane.Format.COMICBOOK6);
			}else if(e.getSource() == fullPageImage){
				locPane.setFormat(ImageSaveLocationPane.Format.NORMAL);
			}else if(e.getSource() == postCardsImage){
				locPane.setFormat(ImageSaveLocationPane.Format.POSTCARD);
			}else if(e.getSource() == tableTentImage){
				locPane.setFormat(ImageSaveLocationPane.Format.TABLETENT);
			}else if(e.getSource() == tradingCardsImage){
				locPane.setFormat(ImageSaveLocationPane.Format.TRADINGCARDS);
			}
			// Because updateControls unticks and disables this box for documents with more than
			// one page, this branch only runs for a single-page document.
			if(imageRepeatCheckBox.isSelected()){
				VisualCanvas currentCanvas = pixieFrame.getCanvas();
				locPane.setSelectedPageIndex(doc.getPixiePageGroup().getIndexOfCanvas(currentCanvas));
			}
			locPane.setHideNames(hideNames.isSelected());
			locPane.setTransparent(imageTransparentBackground.isSelected());
			locPane.setSuffix(imageFormatComboBox.getSelectedItem().toString());
		
			((BasicSaveLocationPaneUI)locPane.getUI()).setExpanded(false);
			locPane.showDialog("publishDialog.type");
		}
	};
	
	@Override
	public AbstractButton[][] getActionButtons(){
		return new AbstractButton[][]{
				{ fullPageImage, tableTentImage, bookletImage },
				{ postCardsImage, comicBook6Image, tradingCardsImage }
			};
	}
	
	@Override
	public JComponent getControls(){
		// Built on the first call only, and later calls reuse the same panel.
		if(controls == null){
			controls = new JPanel(new GridBagLayout());
			controls.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2,2,2,2);
			// The layout is row 0 for repeat across the full width, row 1 for the format label and
			// combo box side by side, row 2 for transparency and row 3 for hide names.
			c.gridwidth = GridBagConstraints.REMAINDER;
			
			controls.add(imageRepeatCheckBox, c);
			c.gridy++;
			c.gridwidth = 1;
			c.weightx = 0;
			controls.add(imageFormatLabel, c);
			c.gridx++;
			c.weightx = 1;
			controls.add(imageFormatComboBox, c);
			
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			controls.add(imageTransparentBackground, c);
			c.gridy++;
			controls.add(hideNames, c);
			
			// Every option control takes the layout buttons' font so the panel matches the grid.
			imageTransparentBackground.setFont(this.comicBook6Image.getFont());
			hideNames.setFont(this.comicBook6Image.getFont());
			imageRepeatCheckBox.setFont(this.comicBook6Image.getFont());
			imageFormatLabel.setFont(this.comicBook6Image.getFont());
			imageFormatComboBox.setFont(this.comicBook6Image.getFont());
			
			imageTransparentBackground.setOpaque(false);
			hideNames.setOpaque(false);
			imageRepeatCheckBox.setOpaque(false);
			imageFormatLabel.setOpaque(false);
			imageFormatComboBox.setOpaque(false);
			
			// Changing the format re-runs updateControls, which shows or hides the transparency
			// checkbox.
			imageFormatComboBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					updateControls();
				}
			});
			
			// The preferred size is fixed while the transparency checkbox is still visible, so
			// hiding it later for JPG does not shrink the panel.
			controls.setPreferredSize(controls.getPreferredSize());
		}
		// Runs on every call so the page-count rule reflects the current document.
		updateControls();
		return controls;
	}
	
	@Override
	public void updateControls(){
		Pixie3Document doc = pixieFrame.getPixieDocument();
		// With no document this is false, so repeat stays enabled.
		boolean multiplePages = doc != null && doc.getPixiePageGroup().getCanvasCount() > 1;
		this.imageTransparentBackground.setVisible(imageFormatComboBox.getSelectedItem().toString().equals("PNG"));
		this.imageRepeatCheckBox.setEnabled(!multiplePages);
		// A disabled box is also unticked, so the listener never sees a stale repeat choice.
		if(!imageRepeatCheckBox.isEnabled())imageRepeatCheckBox.setSelected(false);
	}

	@Override
	public JComponent[] getFooterControls() {
		return new JComponent[0];
	}

	@Override
	public LocalizedString getHeader() {
		return new LocalizedString.Basic("PixieProjectMenu.imageOptionsLabel");
	}

}
