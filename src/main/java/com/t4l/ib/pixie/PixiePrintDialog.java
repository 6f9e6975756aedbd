/*
 * Builds Pixie's print dialog: a two-by-four grid of format buttons above a panel of margin,
 * padding, repeat-page, border and hide-names options. Each button and checkbox reports to one
 * shared listener, which sets the matching format or option on the dialog and then calls
 * updateControls to bring every control back in line with that state. The repeat, border and
 * hide-names choices are saved as client properties on the Pixie frame's root pane when printing
 * and read back when the next dialog is built. createPaintables turns the chosen options into the
 * tiles that are laid out on each printed sheet.
 */
package com.t4l.ib.pixie;

import com.obberex.awt.Paintable;
import com.obberex.print.PrintLayout;
import com.obberex.swing.DecoratedPanel;
import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.print.Print;
import com.t4l.swing.AbstractPrintDialog;
import com.t4l.swing.PrintDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.visual.Pixie3Document;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class PixiePrintDialog extends PrintDialog {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * big versions of each of the print buttons
	 */
	protected static final Icon bigFullPageIcon = Tech4Learning.getIcon( "print/resources/dialogPrintPage1.png" );
	protected static final Icon bigTableTentIcon = Tech4Learning.getIcon( "print/resources/dialogPrintTent2.png" );
	protected static final Icon bigGreetingCardIcon = Tech4Learning.getIcon( "print/resources/dialogPrintCard2.png" );
	protected static final Icon bigBookletIcon = Tech4Learning.getIcon( "print/resources/dialogPrintBooklet4.png" );
	protected static final Icon bigComicBook6Icon = Tech4Learning.getIcon( "print/resources/dialogPrintComic6.png" );
	protected static final Icon bigTradingCardsIcon = Tech4Learning.getIcon( "print/resources/dialogPrintCards9.png" );
	protected static final Icon bigThumbnailIcon = Tech4Learning.getIcon( "print/resources/dialogPrintThumb12.png" );
	protected static final Icon bigComicBook4Icon = Tech4Learning.getIcon( "print/resources/dialogPrintComic4.png" );
	
	AbstractButton fullPagePrint;
	AbstractButton tableTentPrint;
	AbstractButton bookletPrint;
	AbstractButton greetingCardPrint;
	AbstractButton postCardsPrint;
	AbstractButton comicBook6Print;
	AbstractButton tradingCardsPrint;
	AbstractButton thumbnailPrint;
	PixieFrame pixieFrame;
	LocalizedCheckBox repeatCheckBox;
	LocalizedCheckBox borderCheckBox;
	LocalizedCheckBox hideNamesCheckBox;
	ActionListener buttonListener;
	
	/**
	 * Creates a new PixiePrintDialog.
	 * 
	 * @param parent PixieFrame parent
	 * @param docEditor VisualDocumentEditor document editor
	 * @param printLayout PrintLayout layout
	 */
	public PixiePrintDialog(PixieFrame parent, VisualDocumentEditor docEditor, PrintLayout printLayout) {
		
		super(parent, docEditor, printLayout);
		super.setModal(true);
		// The preview is hidden, so the button grid and the options panel are the only feedback on
		// the chosen layout.
		this.preview.setVisible(false);
		Boolean b;
		// These client properties are written by doPrint, so each new dialog starts from the
		// choices made at the last print; a missing property leaves the inherited default in
		// place.
		b = (Boolean)pixieFrame.getRootPane().getClientProperty("PixieFrame.repeatPage");
		if( b != null ) this.setPrintPageIndex(b.booleanValue() ? 0 : -1 );
		
		b = (Boolean)pixieFrame.getRootPane().getClientProperty("PixieFrame.hideStudentNames");
		if( b != null ) this.setHidingStudentName(b.booleanValue());
		
		b = (Boolean)pixieFrame.getRootPane().getClientProperty("PixieFrame.printBorder");
		if( b != null ) this.setPrintBorder(b.booleanValue());
		this.updateControls();
	}
	
	private void init() {
		
		// A null repeatCheckBox marks the listener, checkboxes and frame reference as not yet
		// built, so whichever of updateControls or installControls runs first builds them, and
		// later calls do nothing here.
		if( repeatCheckBox == null ) {
			
			buttonListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					if( e.getSource() == comicBook6Print )
						setPrintFormat(Print.Format.COMICBOOK6);
					else if( e.getSource() == tableTentPrint )
						setPrintFormat(Print.Format.TABLETENT);
					else if( e.getSource() == postCardsPrint )
						setPrintFormat(Print.Format.COMICBOOK4);
					else if( e.getSource() == tradingCardsPrint )
						setPrintFormat(Print.Format.TRADINGCARDS);
					else if( e.getSource() == bookletPrint )
						setPrintFormat(Print.Format.BOOKLET);
					else if( e.getSource() == fullPagePrint )
						setPrintFormat(Print.Format.NORMAL);
					else if( e.getSource() == greetingCardPrint )
						setPrintFormat(Print.Format.GREETINGCARD);
					else if( e.getSource() == thumbnailPrint )
						setPrintFormat(Print.Format.THUMBNAILS);
					else if( e.getSource() == repeatCheckBox ) {
						// A page index of 0 means every tile repeats the first page; -1 means
						// pages print in order, which is how createPaintables reads the checkbox.
						setPrintPageIndex( repeatCheckBox.isSelected() ? 0 : -1 );
					}
					else if( e.getSource() == hideNamesCheckBox ) {
						setHidingStudentName( hideNamesCheckBox.isSelected() );
					}
					else if( e.getSource() == borderCheckBox ) {
						setPrintBorder( borderCheckBox.isSelected() );
					}
					// This runs after every event, even from an unmatched source, so the selected
					// button and the enabled checkboxes always match the new state.
					updateControls();
				}
			};
			
			repeatCheckBox= new LocalizedCheckBox("PixieProjectMenu.printOptionsRepeat");
			borderCheckBox = new LocalizedCheckBox("PixieProjectMenu.printOptionsBorder");
			hideNamesCheckBox = new LocalizedCheckBox("PixieProjectMenu.hideNameCheckBox");
			// Stored here because updateControls and doPrint read the document and client
			// properties through this frame.
			pixieFrame = (PixieFrame)this.appFrame;
			repeatCheckBox.addActionListener(buttonListener);
			borderCheckBox.addActionListener(buttonListener);
			hideNamesCheckBox.addActionListener(buttonListener);
		}
	}
	
	/**
	 * Updates the controls on the panel.
	 */
	protected void updateControls() {
		
		this.init();
		// updateControls uses the format buttons built in getButtonGrid, so the grid must exist
		// before it runs.
		Print.Format format = this.getPrintFormat();
		
		super.updateControls();
		
		this.bookletPrint.setSelected( format.equals(Print.Format.BOOKLET) );
		// The postcards button stands for the COMICBOOK4 format, matching the mapping in the
		// listener.
		this.postCardsPrint.setSelected( format.equals(Print.Format.COMICBOOK4) );
		this.comicBook6Print.setSelected( format.equals(Print.Format.COMICBOOK6) );
		this.greetingCardPrint.setSelected( format.equals(Print.Format.GREETINGCARD) );
		this.fullPagePrint.setSelected( format.equals(Print.Format.NORMAL) );
		this.tableTentPrint.setSelected( format.equals(Print.Format.TABLETENT) );
		this.thumbnailPrint.setSelected( format.equals(Print.Format.THUMBNAILS) );
		this.tradingCardsPrint.setSelected( format.equals(Print.Format.TRADINGCARDS) );
		
		// repeating a page is only possible if the document has a single page
		Pixie3Document doc = pixieFrame.getPixieDocument();
		// A null document counts as a single page, so repeating stays possible until a document
		// reports more than one canvas.
		boolean multiplePages = doc != null && doc.getPixiePageGroup().getCanvasCount() > 1;
		repeatCheckBox.setSelected( this.getPrintPageIndex() != -1 );
		repeatCheckBox.setEnabled( !multiplePages && !this.fullPagePrint.isSelected() );
		// A disabled box is also cleared, so createPaintables, which reads only the selection,
		// never repeats a page in full-page format or for a multi-page document.
		if( !repeatCheckBox.isEnabled() ) repeatCheckBox.setSelected(false);
		
		borderCheckBox.setSelected( this.isPrintBorder() );
		// Borders apply only to tiled formats; with NORMAL the box is disabled and cleared.
		borderCheckBox.setEnabled( !this.getPrintFormat().equals(Print.Format.NORMAL) );
		if( !borderCheckBox.isEnabled() ) borderCheckBox.setSelected(false);
		
		hideNamesCheckBox.setSelected( this.isHidingStudentName() );
	}
	
	/**
	 * Links up the controls on the print dialog to the bottom of the dialog.
	 * 
	 * @param c InspectorGridBagLayout layout
	 */
	protected void installControls(InspectorGridBagLayout c) {
		
		this.init();
		// The layout is cleared first so that calling this again does not add the two rows a
		// second time.
		c.clear();
		c.addRow( this.getButtonGrid(), 0, true );
		c.addRow( this.getControls(), 0, true );
	}
	
	private JComponent buttonGrid;
	/**
	 * Creates the grid of buttons.
	 * 
	 * @return JComponent the grid of buttons
	 */
	private JComponent getButtonGrid() {
		
		// The grid is built once and cached; the same buttons are returned on later calls.
		if( buttonGrid != null ) return buttonGrid;
		fullPagePrint = new ToolbarButton(bigFullPageIcon, "PrintPageDialog.FullPageButton");
		tableTentPrint = new ToolbarButton(bigTableTentIcon, "PrintPageDialog.TableTentButton");
		bookletPrint = new ToolbarButton(bigBookletIcon, "PrintPageDialog.BookletButton");
		greetingCardPrint = new ToolbarButton(bigGreetingCardIcon, "PrintPageDialog.GreetingCardButton");
		postCardsPrint = new ToolbarButton(bigComicBook4Icon, "PrintPageDialog.PostcardsButton");
		comicBook6Print = new ToolbarButton(bigComicBook6Icon, "PrintPageDialog.ComicBook6Button");
		tradingCardsPrint = new ToolbarButton(bigTradingCardsIcon, "PrintPageDialog.TradingCardButton");
		thumbnailPrint = new ToolbarButton(bigThumbnailIcon, "PrintPageDialog.ThumbnailButton");
		// Row 0 holds full page, table tent, greeting card and booklet; row 1 holds postcards,
		// comic book 6, thumbnails and trading cards. x is the column and y the row.
		AbstractButton[][] buttons = new AbstractButton[][] {
				{ fullPagePrint,tableTentPrint,greetingCardPrint,bookletPrint },
				{ postCardsPrint,comicBook6Print,thumbnailPrint,tradingCardsPrint }
		};
		this.buttonGrid = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 1;
		c.insets = new Insets(2,2,2,2);
		for( int y = 0; y < buttons.length; y++ ) {
			for( int x = 0; x < buttons[y].length; x++ ) {
				c.gridx = x;
				c.gridy = y;
				buttonGrid.add( buttons[y][x], c );
				// buttonListener must already exist here; installControls calls init before
				// building the grid.
				buttons[y][x].addActionListener( buttonListener );
			}
		}
		return buttonGrid;
	}
	
	DecoratedPanel controls;
	private JComponent getControls() {
		
		if( controls != null ) return controls;
		// The checkboxes take the format buttons' font, so the buttons must exist before this
		// panel is built.
		repeatCheckBox.setFont( this.comicBook6Print.getFont() );
		borderCheckBox.setFont( this.comicBook6Print.getFont() );
		hideNamesCheckBox.setFont( this.comicBook6Print.getFont() );
		repeatCheckBox.setOpaque(false);
		borderCheckBox.setOpaque(false);
		hideNamesCheckBox.setOpaque(false);
		
		controls = new DecoratedPanel( new GridBagLayout() );
		controls.setShadowAngle( (float)Math.PI/2f );
		controls.setShadowMaxBlend( 0.08f );
		controls.setHighlightMaxBlend( 0.08f );
		controls.setShadowStrokeCount(2);
        controls.setHighlightStrokeCount(2);
		controls.setCornerSize(4);
        // Black with an alpha of 51 out of 255, about 20 percent opacity, gives a faint border.
        controls.setBorderPaint(new Color( 51 << 24 | 0x000000, true ));
        controls.setBackground( DecoratedPanel.blendColors( UIManager.getColor("Panel.background"), Color.black, 0.05f ) );
		JPanel leftColumn = new JPanel( new GridBagLayout() );
		JPanel rightColumn = new JPanel( new GridBagLayout() );
		leftColumn.setOpaque(false);
		rightColumn.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTH;
		controls.add( leftColumn, c );
		c.insets = new Insets(0,0,0,10);
		c.gridx++;
		controls.add( rightColumn, c );
		InspectorGridBagLayout leftLayout = new InspectorGridBagLayout(leftColumn);
		InspectorGridBagLayout rightLayout = new InspectorGridBagLayout(rightColumn);
		// Left column: margins with their label, then repeat and hide-names; right column: padding
		// with its label, then the border box.
		leftLayout.addRow(InspectorGridBagLayout.bundle(new JComponent[] { marginsLabel, margins }), 2, false);
		leftLayout.addRow(repeatCheckBox, 2, true);
		leftLayout.addRow(hideNamesCheckBox, 2, true);
		rightLayout.addRow(InspectorGridBagLayout.bundle(new JComponent[] { paddingLabel, padding }), 2, false);
		rightLayout.addRow(borderCheckBox, 2, true);
		return controls;
	}
	
	/**
	 * method to print the document during the click listener of the Print button
     * @param showOSDialog if the operating system dialog should be shown
	 */
	protected void doPrint( boolean showOSDialog ) {
		
		// Only enabled boxes are saved, so a box that updateControls disabled and cleared does not
		// overwrite the user's saved preference.
		if( repeatCheckBox.isEnabled() ) {
			pixieFrame.getRootPane().putClientProperty( "PixieFrame.repeatPage", new Boolean(repeatCheckBox.isSelected()) );
		}
		if( borderCheckBox.isEnabled() ) {
			pixieFrame.getRootPane().putClientProperty( "PixieFrame.printBorder", new Boolean(borderCheckBox.isSelected()) );
		}
		if( hideNamesCheckBox.isEnabled() )
			pixieFrame.getRootPane().putClientProperty( "PixieFrame.hideStudentNames", new Boolean(hideNamesCheckBox.isSelected() ));
		super.doPrint(showOSDialog);
	}
	
	/**
	 * This is called when the dialog needs to create tiles to be used while
	 * printing.
	 * 
	 * @param tilesPerPage int tiles per page
	 * @return Paintable[] paintables
	 */
	protected Paintable[] createPaintables(int tilesPerPage) {
		
		boolean border = borderCheckBox.isSelected();
		boolean hideNames = hideNamesCheckBox.isSelected();
		if( !repeatCheckBox.isSelected() ) {
			// Float division rounded up gives the number of sheets. For example, 5 pages at 4
			// tiles each gives ceil(1.25) = 2, plus 0.5 = 2.5, which truncates to 2 sheets, or 8
			// slots. With 0 pages the array is empty.
			int pageCount = (int)( Math.ceil((float)docEditor.getPageCount() / (float)tilesPerPage ) + 0.5 );
			// slightly larger because rounding error on this could cut it too short
			
			Paintable[] array = new Paintable[pageCount*tilesPerPage];

			for( int i = 0; i < docEditor.getPageCount(); i++ ) {
				// Slot i holds document page i, with the border and hidden-name options captured
				// at this moment.
				array[i] = new AbstractPrintDialog.PagePaintable(docEditor,i,border,hideNames);
			}
			// pad the final page
			for( int i = docEditor.getPageCount(); i < pageCount * tilesPerPage; i++ ) {
				// The remaining slots on the last sheet get blank tiles of the page's size; in the
				// 5-page example, slots 5 to 7.
				array[i] = new AbstractPrintDialog.EmptyTile( docEditor.getPageWidth(), docEditor.getPageHeight() );
			}
			return array;
		}
		
		// repeat the first page
		Paintable paintable = new AbstractPrintDialog.PagePaintable(this.docEditor,0,border,hideNames);
		
		Paintable[] array = new Paintable[tilesPerPage];
		// Every slot points to the same paintable for page 0, so with 6 tiles per page one sheet
		// holds six copies of the first page.
		for( int i = 0; i < array.length; i++ ) array[i] = paintable;
		return array;
	}
}
