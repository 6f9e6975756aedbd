/*
 * Lists the available exporters and shows the selected one's controls beside the list. All four
 * exporter control objects share one properties table, seeded from the document's preferred export
 * size, so a value set under one exporter is seen by the others. Selecting an exporter clears the
 * right-hand layout and installs that exporter's rows. The preference-based default is selected
 * when the panel is built and whenever the selection becomes empty. The footer's OK button runs
 * the selected exporter's doExport on a new thread.
 */
package com.t4l.ib.pixie.export;

import com.obberex.swing.DialogFooter;
import java.util.Hashtable;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.util.WatchableVector;
import com.t4l.visual.Pixie3Document;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PixieExportDocPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The list's model is this WatchableVector itself, cast to ListModel, so adding exporters to
	 * it fills the list.
	 */
	WatchableVector exporters = new WatchableVector();
	JList list = new JList( (ListModel)exporters);
	JScrollPane scrollPane = new JScrollPane(list);
	
	ApplicationFrame appFrame;
	
	JPanel exporterControlContainer = new JPanel(new GridBagLayout());
	InspectorGridBagLayout controlLayout = new InspectorGridBagLayout(exporterControlContainer);
		
	ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			ExporterControls exporter = (ExporterControls)list.getSelectedValue();
			// An empty selection selects the default exporter again.
			if (exporter==null) selectDefaultExporterControls();
			else setExporterControls(exporter);
		}
	};
	
	/**
	 * Maps the preference value to an exporter class; an unset value means "movie", and an unknown
	 * value prints a warning and also falls back to movie. setSelectedIndex fires the selection
	 * listener, which installs that exporter's controls.
	 */
	protected void selectDefaultExporterControls() {
		String key = "pixieExportDialog.defaultType";
		String defaultType = PreferenceManager.roaming.getString(key, "movie");
		
		Class exporterClass;
		if (defaultType.equals("movie")) {
			exporterClass = MovieExporterControls.class;
		}
		else if (defaultType.equals("pdf")) {
			exporterClass = PDFExporterControls.class;
		}
		else if (defaultType.equals("flash")) {
			exporterClass = FlashExporterControls.class;
		}
		else if (defaultType.equals("html")) {
			exporterClass = HTMLExporterControls.class;
		}
		else {
			System.err.println("unrecognized \""+key+"\": \""+defaultType+"\"");
			exporterClass = MovieExporterControls.class;
		}
		
		for (int i = 0; i < exporters.size(); i++) {
			ExporterControls e = (ExporterControls)exporters.get(i);
			if (exporterClass.isInstance(e)) {
				list.setSelectedIndex(i);
			}			
		}
	}

	ActionListener saveActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The export runs off the event dispatch thread so a long export does not freeze the
			// UI; doExport moves its own file dialog back onto the event thread.
			Thread thread = new Thread("export thread") {
				public void run() {
					ExporterControls controls = (ExporterControls)list.getSelectedValue();
					controls.doExport(appFrame);
				}
			};
			thread.start();
		}
	};

	public PixieExportDocPanel(
			ApplicationFrame frame, 
			Pixie3Document doc, 
			DialogFooter footer, 
			boolean hideStudentName
		) {
		
		appFrame = frame;
		populateExporterControls(doc, hideStudentName);
		setLayout(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weighty = 1.0;
		c.weightx = 0.0;
		c.fill = GridBagConstraints.BOTH;
		// A gridheight of 0 is GridBagConstraints.REMAINDER, so the list spans every row in column
		// 0.
		c.gridheight = 0;

		add(scrollPane, c);

		c.gridheight = 1;
		c.insets.left = 15;
		c.gridx++;
		c.weightx = 1.0;
		c.weighty = 0.0;
		// The controls area has no vertical weight and sits at the top of column 1.
		c.anchor = GridBagConstraints.NORTH;
		add(exporterControlContainer, c);
				
		if (footer!=null) {
			// An empty transparent panel with vertical weight takes the spare height, which pushes
			// the footer to the bottom-right corner.
			c.weighty = 1.0;
			c.gridy++;
			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			add(fluff, c);
			
			c.gridy++;
			c.weighty = 0.0;
			c.gridy++;
			c.anchor = GridBagConstraints.SOUTHEAST;
			add(footer, c);
			
			// The footer is optional; without one the panel has no button that starts an export.
			footer.getButton(DialogFooter.OK_OPTION).addActionListener(saveActionListener);
		}
		
		controlLayout.setBorderInsets(0,0,0,0);
		// Section headers use the default label font 2 points larger, with 10 pixels of padding on
		// the left and below.
		controlLayout.setHeaderFactory(new HeaderLabelFactory() {
			public LocalizedLabel createHeader(LocalizedString text) {
				LocalizedLabel label = new LocalizedLabel(text);
				Font biggerFont = UIManager.getFont("Label.font");
				biggerFont = biggerFont.deriveFont(biggerFont.getSize2D()+2); 
				label.setFont(biggerFont);
				label.setOpaque(false);
				label.setBorder(new EmptyBorder(0,10, 10, 0));
				return label;
			}
		});
		
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(listSelectionListener);
		list.setCellRenderer(new LabelCellRenderer() {
			private static final long serialVersionUID = 1L;
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				setOpaque(true);
				ExporterControls exporter = (ExporterControls)value;
				// Each cell shows the exporter's type name with a leading space as padding.
				value = " " + exporter.getType();
				return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			}
		});

		// The controls area gets a fixed 280x280 preferred size, and the list is made 50 pixels
		// wider than its natural width.
		exporterControlContainer.setPreferredSize(new Dimension(280, 280));
		Dimension d = list.getPreferredSize();
		d.width += 50;
		list.setPreferredSize(d);

		// This runs last so the listener and renderer are in place when the first selection
		// installs controls.
		selectDefaultExporterControls();
	}
	
	private void setExporterControls(ExporterControls exporter) {
		controlLayout.clear();
		controlLayout.addLabel(new LocalizedString.Basic("PixieExportDialog.headerLabel", exporter.getType()));
		exporter.install(controlLayout);
		controlLayout.addGap();
		exporterControlContainer.repaint();
		// updateControls runs after install so its values go into components already in the
		// layout.
		exporter.updateControls();
	}
	
	private void populateExporterControls(Pixie3Document doc, boolean hideStudentName) {
		// The same table object is passed to every exporter: width and height start as Doubles
		// from the preferred export size, custom-size false, autohide-control-bar true, and
		// hide-student-name from the caller.
		Hashtable properties = new Hashtable();
		properties.put("document", doc);
		Dimension d = doc.getPreferredExportSize();
		properties.put("width", new Double(d.getWidth()));
		properties.put("height", new Double(d.getHeight()));
		properties.put("custom-size", new Boolean(false));
		properties.put("autohide-control-bar", new Boolean(true));
		properties.put("hide-student-name", new Boolean(hideStudentName));

		ExporterControls[] array = new ExporterControls[] {
				new FlashExporterControls(appFrame, properties),
				new HTMLExporterControls(appFrame, properties),
				new MovieExporterControls(appFrame, properties),
				new PDFExporterControls(appFrame, properties)
		};
		
		// Exporters are ordered by their localized type names, so the list order can differ
		// between languages.
		Comparator<ExporterControls> comparator = new Comparator<ExporterControls>() {
			
			public int compare(ExporterControls e1, ExporterControls e2) {
				return e1.getType().compareTo(e2.getType());
			}
			
		};
		Arrays.sort(array, comparator);
		
		for (int i = 0; i < array.length; i++) {
			exporters.add(array[i]);
		}
	}
}
