/*
 * Builds a print dialog with a layout preview on the left, a column of labeled controls on the
 * right and a footer of buttons below. Each control writes its change into the shared printLayout,
 * or into the inherited print format and page index, through one action listener or one change
 * listener. Both listeners then call updateControls, which reads those values back into every
 * control and refreshes the preview. While that read-back runs, the adjustingControls counter is
 * raised so the listeners ignore the events it fires. Print and More Options hide the dialog and
 * call doPrint on a new thread.
 */
package com.t4l.swing;

import com.obberex.math.Length;
import com.obberex.plaf.BevelButtonUI;
import com.obberex.plaf.ButtonCluster;
import com.obberex.print.PrintLayout;
import com.obberex.print.swing.PrintLayoutPreviewPanel;
import com.obberex.swing.DialogFooter;
import com.obberex.swing.LengthSpinner;
import com.t4l.Tech4Learning;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A print dialog that lets the user pick orientation, pages, layout format,
 * margins and padding while showing a preview of the resulting layout.
 */
public class PrintDialog extends AbstractPrintDialog
{
  private static final long serialVersionUID = 1L;

  /**
   * Built in the constructor from printLayout; updateControls replaces its content with demo
   * tiles, one per cell of the layout's rows times columns.
   */
  protected PrintLayoutPreviewPanel preview;

  JPanel controls = new JPanel(new GridBagLayout());
  LocalizedButton cancelButton = new LocalizedButton ("WBPrintDialog.CancelButton");
  LocalizedButton printButton = new LocalizedButton("WBPrintDialog.PrintButton");
  LocalizedButton moreOptionsButton = new LocalizedButton("WBPrintDialog.MoreOptionsButton");

  protected static final Icon fullPageIcon = new ImageIcon( Tech4Learning.class.getResource("print/resources/small/dialogPrintPage1.png"));
  protected static final Icon comicBookIcon = new ImageIcon( Tech4Learning.class.getResource("print/resources/small/dialogPrintComic6.png"));
  protected static final Icon tentIcon = new ImageIcon( Tech4Learning.class.getResource("print/resources/small/dialogPrintTent2.png"));
  protected static final Icon bookletIcon = new ImageIcon( Tech4Learning.class.getResource("print/resources/small/dialogPrintCard2.png"));
  protected static final Icon postcardIcon = new ImageIcon( Tech4Learning.class.getResource("print/resources/small/dialogPrintComic4.png"));
  protected static final Icon tradingCardIcon = new ImageIcon(Tech4Learning.class.getResource("print/resources/small/dialogPrintCards9.png"));

  /**
   * Each toggle stands for one Print.Format and shares a ButtonGroup with the others, so picking
   * one deselects the rest.
   */
  protected LocalizedToggleButton fullPage = new LocalizedToggleButton (fullPageIcon);
  protected LocalizedToggleButton comic = new LocalizedToggleButton (comicBookIcon);
  protected LocalizedToggleButton tent = new LocalizedToggleButton (tentIcon);
  protected LocalizedToggleButton booklet = new LocalizedToggleButton (bookletIcon);
  protected LocalizedToggleButton postcard = new LocalizedToggleButton (postcardIcon);
  protected LocalizedToggleButton tradingCard = new LocalizedToggleButton (tradingCardIcon);

  protected DialogFooter footer = new DialogFooter(new JComponent[] {moreOptionsButton}, new JComponent[] {printButton, cancelButton}, true, printButton);

  protected LocalizedLabel orientationLabel = new LocalizedLabel("WBPrintDialog.OrientationLabel");
  protected LocalizedLabel layoutLabel = new LocalizedLabel("WBPrintDialog.LayoutLabel");
  protected LocalizedLabel marginsLabel = new LocalizedLabel("WBPrintDialog.MarginsLabel");
  protected LocalizedLabel paddingLabel = new LocalizedLabel("WBPrintDialog.PaddingLabel");
  protected LocalizedRadioButton landscape = new LocalizedRadioButton("WBPrintDialog.LandscapeButton");
  protected LocalizedRadioButton portrait = new LocalizedRadioButton("WBPrintDialog.PortraitButton");
  /**
   * Starts at 0.5 inch with a range of 0 to 2 inches, or 0 to 5 cm when shown in centimeters.
   */
  protected LengthSpinner margins = createLengthSpinner(0.5, 2,5,Length.INCH,null);
  /**
   * Fills per-unit tables so the spinner's bounds and step follow whichever unit it shows: the
   * minimum is 0 in both units, the maximum is inchMax or cmMax, and the step is 0.25 inch or 0.5
   * cm. It is static so field initializers can call it.
   */
  private static LengthSpinner createLengthSpinner(double value, double inchMax, double cmMax, Length.Unit defaultUnit, String preferenceKey) {
    Hashtable<Length.Unit,Length> minTable = new Hashtable<Length.Unit,Length>();
    minTable.put(Length.INCH, new Length(0, Length.INCH));
    minTable.put(Length.CENTIMETER, new Length(0, Length.CENTIMETER));
    Hashtable<Length.Unit,Length> maxTable = new Hashtable<Length.Unit,Length>();
    maxTable.put(Length.INCH, new Length(inchMax, Length.INCH));
    maxTable.put(Length.CENTIMETER, new Length(cmMax, Length.CENTIMETER));
    Hashtable<Length.Unit,Length> stepTable = new Hashtable<Length.Unit,Length>();
    stepTable.put(Length.INCH, new Length(0.25, Length.INCH));
    stepTable.put(Length.CENTIMETER, new Length(0.5, Length.CENTIMETER));
    return new LengthSpinner(
      value, minTable, maxTable, stepTable, 
      defaultUnit, 
      null,
      preferenceKey);
  }
  /**
   * Same value and bounds as margins; updateControls enables it only for layouts with more than
   * one cell.
   */
  protected LengthSpinner padding = createLengthSpinner(0.5, 2,5,Length.INCH,null);
  protected JToolBar layoutToolbar = new JToolBar();

  protected LocalizedLabel pagesLabel = new LocalizedLabel("WBPrintDialog.PagesLabel");
  protected LocalizedComboBox pagesComboBox = new LocalizedComboBox ();

  public PrintDialog(ApplicationFrame parent, VisualDocumentEditor docEditor, PrintLayout printLayout)
  {
    // Only the preference value "cm" selects centimeters; any other value, including the default
    // "inch", keeps inches.
    super(parent, docEditor, printLayout);
    Length.Unit unit = Length.INCH;
    String prefUnits = PreferenceManager.roaming.getString("prefPrintUnit", "inch");
    if ( prefUnits.equals("cm"))
    {
      unit = Length.CENTIMETER;
      margins.setColumns(margins.getColumns()+1);
      padding.setColumns(padding.getColumns()+1);
    }
    // updateControls reads this client property back to pick the points-per-unit divisor for
    // turning layout values into spinner values.
    margins.putClientProperty("unit", unit);
    padding.putClientProperty("unit", unit);

    preview = new PrintLayoutPreviewPanel(printLayout);

    // Row 0 holds the preview and the controls side by side, each with weight 1 and 8-pixel
    // insets. Row 1 holds the footer, spanning every column and stretched horizontally.
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.insets = new Insets (8,8,8,8);
    getContentPane().add(preview, c);

    c.gridx++;
    getContentPane().add(controls, c);

    c.gridy++;
    c.gridx = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    getContentPane().add(footer, c);

    // installControls adds the labeled rows to the controls panel through this layout.
    InspectorGridBagLayout layout = new InspectorGridBagLayout(controls);
    installControls(layout);

    //Install locale-aware tooltips

    layoutToolbar.add(fullPage);
    layoutToolbar.add(tent);
    layoutToolbar.add(booklet);
    layoutToolbar.add(postcard);
    layoutToolbar.add(comic);
    layoutToolbar.add(tradingCard);

    fullPage.setToolTipText(new LocalizedString.Basic ("WBPrintDialog.fullPageTip"));
    comic.setToolTipText(new LocalizedString.Basic ("WBPrintDialog.comicTip"));
    tent.setToolTipText(new LocalizedString.Basic ("WBPrintDialog.tentTip"));
    postcard.setToolTipText(new LocalizedString.Basic ("WBPrintDialog.postcardTip"));
    tradingCard.setToolTipText(new LocalizedString.Basic ("WBPrintDialog.tradingCardTip"));
    booklet.setToolTipText(new LocalizedString.Basic ("WBPrintDialog.bookletTip"));
    pagesComboBox.setToolTipText(new LocalizedString.Basic ("WBPrintDialog.pagesComboBox"));

    // Runs after all six layout buttons are in the toolbar, so the bevel look covers each of them.
    ButtonCluster.install (layoutToolbar, new BevelButtonUI(), true );
    ButtonGroup group1 = new ButtonGroup ();
    group1.add(fullPage);
    group1.add(comic);
    group1.add(tent);
    group1.add(postcard);
    group1.add(tradingCard);
    group1.add(booklet);

    ButtonGroup group2 = new ButtonGroup ();
    group2.add (portrait);
    group2.add (landscape);

    // Every button and the combo box report to one shared listener, which tells them apart by
    // event source.
    portrait.addActionListener (actionListener);
    landscape.addActionListener (actionListener);
    fullPage.addActionListener (actionListener);
    comic.addActionListener (actionListener);
    tent.addActionListener (actionListener);
    postcard.addActionListener (actionListener);
    tradingCard.addActionListener (actionListener);
    booklet.addActionListener (actionListener);
    padding.addChangeListener (changeListener);
    margins.addChangeListener (changeListener);
    printButton.addActionListener (actionListener);
    moreOptionsButton.addActionListener (actionListener);
    pagesComboBox.addActionListener (actionListener);

    layoutToolbar.setFloatable (false);

    // Index 0 means all pages, and index i means page i - 1. updateControls and actionListener
    // both rely on this offset of one.
    pagesComboBox.addItem (new LocalizedString.Basic("WBPrintDialog.allPagesItem") );

    for (int i=0;i<docEditor.getPageCount();i++)
    {
      pagesComboBox.addItem(docEditor.getPageName(i));
    }
    // These clicks pass through actionListener, which sets portrait orientation and the NORMAL
    // format and then calls updateControls. That fills the spinners and the preview from
    // printLayout before pack sizes the dialog.
    portrait.doClick();
    fullPage.doClick();
    margins.setToolTipText(Strings.getDefaultStrings().get("WBPrintDialog.marginsTip"));
    padding.setToolTipText(Strings.getDefaultStrings().get("WBPrintDialog.paddingTip"));
    preview.setNavigationControlsVisible(false);
    pack();
    setLocationRelativeTo(null);
  }

  /**
   * Clears the layout first, so a repeat call rebuilds the rows in this order instead of adding
   * them twice.
   */
  protected void installControls (InspectorGridBagLayout layout)
  {
    layout.clear();

    layout.addRow (orientationLabel, new JComponent[] {landscape, portrait});
    layout.addRow (pagesLabel, pagesComboBox, false);
    layout.addRow (layoutLabel, layoutToolbar, false);
    layout.addRow (marginsLabel, margins, false);
    layout.addRow (paddingLabel, padding, false);
  }

  /**
   * Holds the counter up in a try/finally, so an exception still lowers it and the listeners keep
   * working afterwards.
   */
  protected void updateControls()
  {
    adjustingControls++;
    try {
      portrait.setSelected(printLayout.getOrientation() == PageFormat.PORTRAIT);
      landscape.setSelected(printLayout.getOrientation() == PageFormat.LANDSCAPE);

      // Example: a page index of 2 selects combo item 3, and -1 (all pages) selects item 0.
      if (getPrintPageIndex() == -1)
        pagesComboBox.setSelectedIndex (0);
      else
        pagesComboBox.setSelectedIndex (getPrintPageIndex()+1);

      comic.setSelected (getPrintFormat().equals (Print.Format.COMICBOOK6) );
      tent.setSelected (getPrintFormat().equals (Print.Format.TABLETENT) );
      postcard.setSelected (getPrintFormat().equals (Print.Format.COMICBOOK4) );
      tradingCard.setSelected (getPrintFormat().equals (Print.Format.TRADINGCARDS) );
      booklet.setSelected (getPrintFormat().equals (Print.Format.BOOKLET) );
      fullPage.setSelected (getPrintFormat().equals (Print.Format.NORMAL) );

      // Example: a 1x1 layout disables padding, and a 2x3 layout (6 cells) enables it.
      padding.setEnabled (printLayout.getColumns()*printLayout.getRows() > 1);

      preview.setPaintables (createDemoTiles (printLayout.getRows()*printLayout.getColumns()));

      // The layout keeps margins and padding in points: 72 per inch, or 28.34 per centimeter.
      // Example: a top inset of 36 becomes 0.5 inch, or about 1.27 cm. Only insets.top is read,
      // because the change listener writes the same value to all four sides.
      Length.Unit unit = (Length.Unit)margins.getClientProperty("unit");
      double divisor = 72;
      if ( unit.equals(Length.CENTIMETER) )
        divisor = 28.34;
      Insets insets = printLayout.getInsets();
      Length oldMargins = (Length)margins.getValue();
      Length newMargins = new Length (insets.top/divisor, unit);
      // The new value takes the unit the spinner already shows, so syncing doesn't change its
      // display unit.
      newMargins.setUnit (oldMargins.getUnit());
      margins.setValue (newMargins);

      // Padding is an int in points and uses the same divisor as the margins.
      int innerPadding = printLayout.getInnerPadding();
      Length oldPadding = (Length)padding.getValue();
      Length newPadding = new Length (innerPadding/divisor, unit);
      newPadding.setUnit (oldPadding.getUnit());
      padding.setValue (newPadding);
    } finally {
      adjustingControls--;
    }
  }

  ActionListener actionListener = new ActionListener ()
  {
    public void actionPerformed (ActionEvent e)
    {
      // Skips events fired by updateControls, whose setSelected and setSelectedIndex calls would
      // otherwise re-enter this method.
      if (adjustingControls > 0)
        return;

      if (e.getSource() == printButton)
      {
        // The dialog is hidden before printing starts on a separate thread named after the
        // document. This button passes false to doPrint and More Options passes true.
        setVisible(false);
        Thread printThread= new Thread("print \"" + docEditor.getName() + "\"") 
        {
          public void run()
          { 
            doPrint(false);
          }
        };
        printThread.start();
      }
      else if (e.getSource() == moreOptionsButton)
      {
        setVisible(false);
        Thread printThread= new Thread("print \"" + docEditor.getName() + "\"") 
        {
          public void run()
          { 
            doPrint(true);
          }
        };
        printThread.start();
      }
      else if (e.getSource() == portrait )
        printLayout.setOrientation(PageFormat.PORTRAIT);
      else if (e.getSource() == landscape)
        printLayout.setOrientation(PageFormat.LANDSCAPE);
      else if (e.getSource() == pagesComboBox)
      {
        // Example: item 0 maps to PRINT_ALL_PAGES, and item 3 maps to page index 2.
        int i = pagesComboBox.getSelectedIndex();
        if (i == 0) 
          setPrintPageIndex(PRINT_ALL_PAGES); // -1 means all pages
        else
          setPrintPageIndex(i - 1);
      }
      else if (e.getSource() == comic)
        setPrintFormat (Print.Format.COMICBOOK6);
      else if (e.getSource() == tent)
        setPrintFormat (Print.Format.TABLETENT);
      else if (e.getSource() == postcard)
        setPrintFormat (Print.Format.COMICBOOK4);
      else if (e.getSource() == tradingCard)
        setPrintFormat (Print.Format.TRADINGCARDS);
      else if (e.getSource() == booklet)
        setPrintFormat (Print.Format.BOOKLET);
      else if (e.getSource() == fullPage)
        setPrintFormat (Print.Format.NORMAL);
      // Runs after every source handled above, including the print buttons, so the controls always
      // match the latest layout state.
      updateControls();
    }
  };
  // Non-zero while updateControls() syncs the controls, so listeners ignore those events
  private int adjustingControls = 0;

  ChangeListener changeListener = new ChangeListener ()
  {
    public void stateChanged (ChangeEvent e)
    {
      if (adjustingControls > 0)
        return;

      // Spinner lengths become whole points by converting to inches, times 72, plus 0.5, then
      // truncating. Example: 0.5 inch gives 36.5, which truncates to 36. 1 cm gives about 28.35 +
      // 0.5, which truncates to 28. The margin value is applied to all four insets.
      if (e.getSource() == margins)
      {
        Length d = (Length)margins.getValue();
        int r = (int)(d.getValue(Length.INCH)*72 + 0.5);
        Insets in = new Insets (r,r,r,r);
        printLayout.setInsets(in);
      }
      else if (e.getSource() == padding)
      {
        Length d = (Length)padding.getValue();
        int r = (int)(d.getValue(Length.INCH)*72 + 0.5);
        printLayout.setInnerPadding(r);
      }
      updateControls();
    }
  };
}
