/*
 * Builds a button grid of export choices for the document shown in a PixieFrame and turns each
 * click into a movie, Flash, HTML or PDF export. One shared listener, attached in the constructor
 * to the action buttons and to each footer button, dispatches by event source: the three movie
 * buttons and the footer button go through exportMovie, and the others each open a save dialog and
 * hand the frame's canvases to a SitePublisher. Before every export, the slide show settings come
 * from the document editor and get the hide-name checkbox state. QTMiddleMan.isQTJavaWorking
 * decides whether the movie row and the footer button are offered.
 */
package com.t4l.ib.pixie;

import com.obberex.swing.io.IOLocation;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.error.ErrorManager;
import com.t4l.export.ExportableFilter;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.export.SitePublisher;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.export.PixieExportDocDialog;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.slideshow.SlideShowAnimation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.swing.ButtonGrid;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PixieExportOptions extends ButtonGrid{

	
	protected static final Icon podcastIcon = Tech4Learning.getIcon("animation/export/ipod_button.png");
	protected static final Icon webIcon = Tech4Learning.getIcon("animation/export/web_button.png");
	protected static final Icon movieIcon = Tech4Learning.getIcon("animation/export/presentation_button.png");
	
	protected static final Icon pdfIcon = Tech4Learning.getIcon("ib/pixie/resources/exportPDF_80.png");
	protected static final Icon flashIcon = Tech4Learning.getIcon("animation/export/flash_button.png");
	protected static final Icon htmlIcon = Tech4Learning.getIcon("ib/pixie/resources/exportHTML_80.png");
	
	/**
	 * The listener, getMovieSize and getMovieType all identify these buttons by reference with ==,
	 * so each must stay the single instance created here.
	 */
	AbstractButton
	exportPodcast = new ToolbarButton(podcastIcon, "PixieProjectMenu.exportPodcast"),
	exportWeb = new ToolbarButton(webIcon, "PixieProjectMenu.exportWebVideo"),
	exportMovie = new ToolbarButton(movieIcon, "PixieProjectMenu.exportMovie"),
	exportFlash = new ToolbarButton(flashIcon, "PixieProjectMenu.exportFlash"),
	exportPDF = new ToolbarButton(pdfIcon, "PixieProjectMenu.exportPDF"),
	exportHTML = new ToolbarButton(htmlIcon, "PixieProjectMenu.exportHTML");
	LocalizedCheckBox hideNameCheckBox = new LocalizedCheckBox("PixieProjectMenu.hideNameCheckBox");
	LocalizedButton moreExportOptions = new LocalizedButton("PixieProjectMenu.moreExportOptions");
	
	final PixieFrame pixieFrame;
	
	public PixieExportOptions(PixieFrame frame){
		this.pixieFrame = frame;
		// ButtonGrid wires the action buttons through this call, and the footer controls are wired
		// by hand below.
		this.addActionButtonActionListener(actionListener);
		
		// Each footer button gets the same listener, and each footer control starts hidden.
		for(JComponent jc : this.getFooterControls()){
			if(jc instanceof AbstractButton) ((AbstractButton)jc).addActionListener(actionListener);
			jc.setVisible(false);
		}
		
		{
			// The tooltips are filled in once from the document's preferred export size at
			// construction, so the frame must already have a document, and nothing in this class
			// refreshes them later.
			Dimension podcastSize = getMovieSize(exportPodcast);
			String podcastType = getMovieType(exportPodcast);
			exportPodcast.setToolTipText(new LocalizedString.Basic("PixieProjectMenu.exportGenericMovieTip", new String[]{podcastSize.width+"", podcastSize.height+"", podcastType}).getLocalizedText());
		}
		{
			Dimension webSize = getMovieSize(exportWeb);
			String webType = getMovieType(exportWeb);
			exportWeb.setToolTipText(new LocalizedString.Basic("PixieProjectMenu.exportGenericMovieTip", new String[]{webSize.width+"", webSize.height+"", webType}).getLocalizedText());
		}
		{
			Dimension movieSize = getMovieSize(exportMovie);
			String movieType = getMovieType(exportMovie);
			exportMovie.setToolTipText(new LocalizedString.Basic("PixieProjectMenu.exportGenericMovieTip", new String[]{movieSize.width+"", movieSize.height+"", movieType}).getLocalizedText());
		}
	}

	@Override
	public AbstractButton[][] getActionButtons() {
		// When the check fails, the first row is an empty array rather than being dropped, so the
		// Flash/PDF/HTML row keeps its place as the second row.
		if(QTMiddleMan.isQTJavaWorking()){
			return new AbstractButton[][]{
				{ exportPodcast, exportWeb, exportMovie },
				{ exportFlash, exportPDF, exportHTML }
			};
		}else{
			return new AbstractButton[][]{
				new AbstractButton[0],
				{ exportFlash, exportPDF, exportHTML }
			};	
		}
	}

	@Override
	public JComponent getControls() {
		return hideNameCheckBox;
	}

	@Override
	public JComponent[] getFooterControls() {
		if(QTMiddleMan.isQTJavaWorking()){
			return new JComponent[]{moreExportOptions};
		}else{
			return new JComponent[0];
		}
	}

	@Override
	public LocalizedString getHeader() {
		return new LocalizedString.Basic("PixieProjectMenu.exportOptionsLabel");
	}

	@Override
	public void updateControls() {
		//nothing to update
	}
	
	ActionListener actionListener = new ActionListener(){

		@Override
		public void actionPerformed(ActionEvent e) {
			// moreExportOptions goes through exportMovie too; that method sends it to the full
			// export dialog before any movie logic runs.
			if(e.getSource() == exportMovie || e.getSource() == exportPodcast || e.getSource() == exportWeb || e.getSource() == moreExportOptions){
				exportMovie(e);
			}else if(e.getSource() == exportFlash){
				exportFlash();
			}else if(e.getSource() == exportHTML){
				exportHTML();
			}else if(e.getSource() == exportPDF){
				exportPDF();
			}
		}
		
	};
	
	private void exportMovie(ActionEvent e){
		// The hosting window is hidden first, and the dialog is built in a later event so that the
		// current click finishes handling before the modal dialog opens.
		if(e.getSource() == moreExportOptions){
			Window window = SwingUtilities.getWindowAncestor(moreExportOptions);
			window.setVisible(false);
			SwingUtilities.invokeLater(new Runnable(){ public void run(){
				PixieExportDocDialog dialog = new PixieExportDocDialog(pixieFrame, pixieFrame.getPixieDocument(), hideNameCheckBox.isSelected());
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);
			} });
			return;
		}
		
		Pixie3Document doc = pixieFrame.getPixieDocument();
		VisualCanvas[] canvases = doc.getPixiePages();
		Dimension size = doc.getPreferredExportSize();
		try{
			VisualCanvasSlideShowSettings settings;
			// The slide show is always built unflattened here.
			boolean isFlattened = false;
			{
				settings = this.getSlideShowSettings();
			}
			
			SlideShowAnimation animation = new SlideShowAnimation(size, canvases, settings, null, isFlattened);
			SimpleAnimationExportDialog d = new SimpleAnimationExportDialog(pixieFrame, animation);
			{
				// The cast holds because the source can only be exportPodcast, exportWeb or
				// exportMovie at this point; the footer button returned above.
				Dimension movieSize = getMovieSize((ToolbarButton)e.getSource());
				String format = getMovieType((ToolbarButton)e.getSource());
				int newWidth = movieSize.width;
				int newHeight = movieSize.height;
				String options;
				// The preset name follows the same button as the size and format: podcast, web, or
				// presentation for exportMovie.
				if(e.getSource() == exportPodcast) options = "podcast";
				else if(e.getSource() == exportWeb) options = "web";
				else options = "presentation";
				boolean h264 = true;
				boolean captions = true;
				// H.264 and captions are always requested, whichever button was pressed.
				d.export(format, options, h264, newWidth, newHeight, captions);
			}
		}catch(Exception ex){
			ErrorManager.println(ex);
		}
		
	}
	/**
	 * Scales the preferred export size so its longer side equals the button's limit, rounding each
	 * side half up. For example, 800x600 gives a ratio of 320/800 = 0.4 for the podcast, so
	 * 320x240, and a ratio of 0.6 for the web, so 480x360. A 200x100 document is scaled up the
	 * same way. exportMovie and any other button get the preferred size unchanged.
	 */
	private Dimension getMovieSize(AbstractButton button){
		Dimension preferredSize = pixieFrame.getPixieDocument().getPreferredExportSize();
		final int max;
		if(button == exportPodcast){
			max = 320;
		}else if(button == exportWeb){
			max = 480;
		}else{
			return preferredSize;
		}
		double ratio = (double)max / (double)Math.max(preferredSize.width, preferredSize.height);
		return new Dimension((int)(preferredSize.width*ratio+.5), (int)(preferredSize.height*ratio+.5));
	}
	/**
	 * The podcast is always M4V, and the web is MP4 on a Mac and MOV elsewhere. Every other button
	 * reads the roaming "Presentation.Format" preference, falling back to MOV.
	 */
	private String getMovieType(AbstractButton button){
		if(button == exportPodcast){
			return "M4V";
		}else if(button == exportWeb){
			return OSTricks.usingMac ? "MP4" : "MOV";
		}else{
			return PreferenceManager.roaming.getString("Presentation.Format", "MOV");
		}
	}
	
	/**
	 * A null location means the folder dialog was dismissed, and then nothing is published.
	 */
	private void exportFlash(){
		String title = Strings.Get("PixieExportDialog.fileDialogTitle");
		Pixie3Document doc = pixieFrame.getPixieDocument();
		IOLocation loc = NovelSavePaneUI.showFolderDialog("publishDialog.type", pixieFrame, title, null, doc.getName(), null);
		if(loc != null){
			SitePublisher publisher = new SitePublisher(pixieFrame, "pixie");
			VisualCanvasSlideShowSettings settings = this.getSlideShowSettings();
			publisher.publishSlideshowSWF(null, null, pixieFrame.getCanvases(), loc, settings);
		}
	}
	/**
	 * The hide-name flag is set on the object returned by cloneSettings, not directly on the
	 * editor's settings object; every export path gets its settings here.
	 */
	private VisualCanvasSlideShowSettings getSlideShowSettings(){
		VisualCanvasSlideShowSettings settings = SlideShowEditor.getSlideShowSettings(pixieFrame.getDocumentEditor());
		settings = settings.cloneSettings();
		settings.setHideStudentName(hideNameCheckBox.isSelected());
		return settings;
	}
	/**
	 * Works like exportFlash, and also sets the document name as the HTML title page text.
	 */
	private void exportHTML(){
		String title = Strings.Get("PixieExportDialog.fileDialogTitle");
		Pixie3Document doc = pixieFrame.getPixieDocument();
		IOLocation loc = NovelSavePaneUI.showFolderDialog("publishDialog.type", pixieFrame, title, null, doc.getName(), null);
		if(loc != null){
			SitePublisher publisher = new SitePublisher(pixieFrame, "pixie");
			VisualCanvasSlideShowSettings settings = this.getSlideShowSettings();
			settings.setHtmlTitlePageText(doc.getName());
			publisher.publishHTMLSlideshow(null, null, pixieFrame.getCanvases(), loc, settings);
		}
	}
	
	/**
	 * Unlike the Flash and HTML paths, this path asks for a single file with the pdf suffix
	 * instead of a folder, and it also passes a content filter.
	 */
	private void exportPDF(){
		String title = Strings.Get("PixieExportDialog.fileDialogTitle");
		String suffix = "pdf";
		Pixie3Document doc = pixieFrame.getPixieDocument();
		IOLocation loc = NovelSavePaneUI.showDialog("publishDialog.type", pixieFrame, title, null, doc.getName(), suffix, null);
		if(loc != null){
			SitePublisher publisher = new SitePublisher(pixieFrame, "pixie");
			VisualCanvasSlideShowSettings settings = this.getSlideShowSettings();
			publisher.publishPDF(null, null, pixieFrame.getCanvases(), loc, this.getExportableFilter(), settings);
		}
	}
	/**
	 * A HideStudentNameFilter only when the checkbox is ticked; otherwise publishPDF receives
	 * null.
	 */
	private ExportableFilter getExportableFilter(){
		if(hideNameCheckBox.isSelected()){
			return new HideStudentNameFilter();
		}else{
			return null;
		}
	}

}
