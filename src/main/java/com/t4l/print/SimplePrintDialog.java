/*
 * Shows a dialog of eight print-layout buttons plus Advanced and Cancel, all routed through one
 * shared listener. A layout button hides the dialog and calls the static print method. That method
 * writes the mode, margins and orientation into the roaming preferences, then hands the paintables
 * to Print.printPaintable. The constructor fetches the default page through getPageFormat before
 * it builds any component, so a printer failure aborts construction. Cancel ends the flow by
 * throwing UserCancelledException, and Advanced swaps to a PrintPageDialog over the same owner and
 * paintables.
 */
package com.t4l.print;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.NonReportedException;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

import javax.swing.JPanel;

/**
 * Dialog whose buttons each pick one layout; the dialog only collects the choice, and the layout
 * work happens in the static print method.
 */
public class SimplePrintDialog extends LocalizedDialog {

    /**
     * Owner frame, passed unchanged to Print.printPaintable and to the PrintPageDialog opened by
     * Advanced.
     */
    ApplicationFrame  owner;
    /**
     * Pages to print; print reads only element 0 for its aspect ratio and sizing, so the array
     * must be non-empty.
     */
    Paintable[] paintable;
    /**
     * Default page from getPageFormat; print uses only its paper size.
     */
    PageFormat pageFormat;

    public enum Format {
        FULL_PAGE,
        TABLE_TENT,
        GREETING_CARD,
        BOOKLET,
        COMICBOOK_4,
        COMIC_BOOK6,
        TRADING_CARD,
        THUMBNAILS
    }
    /**
     * Passed through unchanged to Print.printPaintable for every layout button.
     */
    boolean showPrintDialog = true;

    LocalizedButton cancelButton;
    LocalizedButton advancedButton;
    ToolbarButton fullpageButton;
    ToolbarButton tabletentButton;
    ToolbarButton greetingcardButton;
    ToolbarButton bookletButton;
    ToolbarButton comicbook4Button;
    ToolbarButton comicbook6Button;
    ToolbarButton tradingcardsButton;
    ToolbarButton thumbnailsButton;

    /**
     * Shared by all ten buttons and compared by source identity. Field initializers run before the
     * constructor body, so this is non-null when makeButton registers it.
     */
    ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {

            Object src = e.getSource();

            if (src == fullpageButton) {
                print(Print.Format.NORMAL);
            }
            else if (src == tabletentButton) {
                print(Print.Format.TABLETENT);
            }
            else if (src == greetingcardButton) {
                print(Print.Format.GREETINGCARD);
            }
            else if (src == bookletButton) {
                print(Print.Format.BOOKLET);
            }
            else if (src == comicbook4Button) {
                print(Print.Format.COMICBOOK4);
            }
            else if (src == comicbook6Button) {
                print(Print.Format.COMICBOOK6);
            }
            else if (src == tradingcardsButton) {
                print(Print.Format.TRADINGCARDS);
            }
            else if (src == thumbnailsButton) {
                print(Print.Format.THUMBNAILS);
            }
            else if (src == cancelButton) {
                // Hiding before throwing leaves no visible dialog while the exception propagates
                // out of the listener.
                setVisible(false);
                throw new UserCancelledException();
            }
            else if (src == advancedButton) {
                setVisible(false);

                // Hidden dialog, then a pause of at least 750 ms on Mac, polled in 100 ms sleeps;
                // an interrupt is only printed and does not shorten the wait.
                if (OSTricks.usingMac) {
                    // on Mac, wait briefly after hiding the dialog before continuing
                    long t = System.currentTimeMillis();
                    while (System.currentTimeMillis() - t < 750) {
                        try {Thread.sleep(100);} catch (InterruptedException exc) {exc.printStackTrace();}
                    }
                }
                // Advanced reopens the same paintables in the full dialog in PAGES_PER_SHEET mode,
                // after this one is hidden.
                PrintPageDialog ppd = new PrintPageDialog(owner, paintable, PrintPageDialog.Mode.PAGES_PER_SHEET);
                ppd.setVisible(true);
            }
        }
    };

    /**
     * Instance path for a layout button: hide, pause on Mac as Advanced does, then delegate with
     * the stored page format and dialog flag.
     */
    private void print(Print.Format mode) {

        // hide dialog
        setVisible(false);

        if (OSTricks.usingMac) {
            // on Mac, wait briefly after hiding the dialog before continuing
            long t = System.currentTimeMillis();
            while (System.currentTimeMillis() - t < 750) {
                try {Thread.sleep(100);} catch (InterruptedException exc) {exc.printStackTrace();}
            }
        }

        print(owner, mode, pageFormat, paintable, showPrintDialog);
    }

    /**
     * Preconditions are a non-null pageFormat and paintable[0] present. The mode is never passed
     * to printPaintable directly; it travels only through the "print.pageformat.mode" preference
     * written here. Margins are in points at 72 per inch, so 1f * 72 / 2 is 36, a half inch.
     */
    public static void print(ApplicationFrame owner, Print.Format mode, PageFormat pageFormat, Paintable[] paintable, boolean showPrintDialog) {

        // init stuff
        PreferenceManager.roaming.setBoolean("print.pageformat.scaling", false);
        PreferenceManager.roaming.setBoolean("print.pageformat.collapsespace", false);
        Paper paper = pageFormat.getPaper();
        int orientation = PageFormat.PORTRAIT;
        // Landscape only when strictly wider than tall; a square paintable stays portrait.
        if (paintable[0].getHeight() < paintable[0].getWidth()) {
            orientation = PageFormat.LANDSCAPE;
        }
        PreferenceManager.roaming.setString("print.pageformat.mode", mode.toString());

        // Every mode except the two comic-book modes gets even half-inch margins; those two
        // compute centering margins further down.
        if (
                mode == Print.Format.GREETINGCARD || mode == Print.Format.NORMAL || mode == Print.Format.TABLETENT || mode == Print.Format.BOOKLET ||
                mode == Print.Format.TRADINGCARDS || mode == Print.Format.THUMBNAILS
        ) {
            PreferenceManager.roaming.setFloat("print.pageformat.margin.left",   1f * 72 / 2);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.top",    1f * 72 / 2);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.right",  1f * 72 / 2);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", 1f * 72 / 2);
        }

        // set page orientation
        if (mode == Print.Format.TABLETENT) {
            orientation = PageFormat.PORTRAIT;
        }
        else if (mode == Print.Format.BOOKLET) {
            // booklet keeps the orientation chosen above
        }
        else if (mode == Print.Format.THUMBNAILS || mode == Print.Format.COMICBOOK6) {
            orientation = PageFormat.PORTRAIT;
            if (paintable[0].getHeight() > paintable[0].getWidth()) {
                orientation = PageFormat.LANDSCAPE;
            }
        }
        PreferenceManager.roaming.setInt("print.pageformat.orientation", orientation);

        if (mode == Print.Format.COMICBOOK4) {
            // 2 * 72 / 2 is integer arithmetic giving 72, two half-inch margins. US Letter at
            // 612x792 leaves 540x720.
            double adjustedPaperWidth  = paper.getWidth()  - 2 * 72 / 2;
            double adjustedPaperHeight = paper.getHeight() - 2 * 72 / 2;

            // find the scale ratio
            double mw = 0;
            double mh = 0;
            double w = 0;
            double h = 0;
            // Both branches take half the usable paper for a cell; landscape swaps the paintable's
            // width and height instead of the paper's.
            if (orientation == PageFormat.PORTRAIT) {
                mw = adjustedPaperWidth  * 0.5;
                mh = adjustedPaperHeight * 0.5;
                w = paintable[0].getWidth();
                h = paintable[0].getHeight();
            }
            else {
                mw = adjustedPaperWidth  * 0.5;
                mh = adjustedPaperHeight * 0.5;
                h = paintable[0].getWidth();
                w = paintable[0].getHeight();
            }

            // find the scale
            double wratio = 1D * mw / (1D * w);
            double hratio = 1D * mh / (1D * h);
            double ratio = Math.min(wratio, hratio);

            // scale the image dimensions
            w = (int) (ratio * w);
            h = (int) (ratio * h);

            // get margin
            float xmargin =  (float) ((adjustedPaperWidth  - w * 2) * 0.5) + (1 * 72 / 2);
            float ymargin =  (float) ((adjustedPaperHeight - h * 2) * 0.5) + (1 * 72 / 2);

            PreferenceManager.roaming.setFloat("print.pageformat.margin.left",   xmargin);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.top",    ymargin);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.right",  xmargin);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", ymargin);

        }
        else if (mode == Print.Format.COMICBOOK6) {
            double adjustedPaperWidth  = paper.getWidth()  - 2 * 72 / 2;
            double adjustedPaperHeight = paper.getHeight() - 2 * 72 / 2;

            // find the scale ratio
            double mw = 0;
            double mh = 0;
            double w = 0;
            double h = 0;
            if (orientation == PageFormat.PORTRAIT) {
                mw = adjustedPaperWidth  * 0.5;
                // Height is split into three rows at 0.33, slightly under a third. Letter portrait
                // with 800x600 gives mh 237.6 and hratio 0.396, so width wins again at 0.3375,
                // making cells 270x202.
                mh = adjustedPaperHeight * 0.33;
                w = paintable[0].getWidth();
                h = paintable[0].getHeight();
            }
            else {
                mw = adjustedPaperWidth  * 0.5;
                mh = adjustedPaperHeight * 0.33;
                h = paintable[0].getWidth();
                w = paintable[0].getHeight();
            }

            // find the scale
            double wratio = 1D * mw / (1D * w);
            double hratio = 1D * mh / (1D * h);
            double ratio = Math.min(wratio, hratio);

            // scale the image dimensions
            w = (int) (ratio * w);
            h = (int) (ratio * h);

            // get margin
            float xmargin =  (float) ((adjustedPaperWidth  - w * 2) * 0.5) + (1 * 72 / 2);
            // Three rows are subtracted here. Continuing the example, ymargin is (720 - 606) / 2 +
            // 36 = 93, and xmargin stays 36.
            float ymargin =  (float) ((adjustedPaperHeight - h * 3) * 0.5) + (1 * 72 / 2);

            PreferenceManager.roaming.setFloat("print.pageformat.margin.left",   xmargin);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.top",    ymargin);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.right",  xmargin);
            PreferenceManager.roaming.setFloat("print.pageformat.margin.bottom", ymargin);

        }

        // print
        try {
            // Any exception from printing is only printed; callers of print never see it.
            Print.printPaintable(owner, paintable, false, showPrintDialog);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Any Throwable from defaultPage is rethrown as NonReportedException. Only a message
     * mentioning getDefaultPrinterName, off Mac, is replaced by the localized no-printer text;
     * otherwise the original is wrapped.
     */
    public static PageFormat getPageFormat() {

        PrinterJob printerJob = PrinterJob.getPrinterJob();

        try {
            return printerJob.defaultPage();
        }
        catch (Throwable t) {

            // catch exception when no printer is installed in windows
            if (t.getMessage() != null && t.getMessage().indexOf("getDefaultPrinterName") != -1) {
                if (!OSTricks.usingMac) {
                    throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError"));
                }
                else {
                    throw new NonReportedException(t);
                }
            }
            else {
                throw new NonReportedException(t);
            }

        }
    }

    public SimplePrintDialog(ApplicationFrame owner, Paintable[] paintable, boolean showPrintDialog) {
        super(owner, Strings.getDefaultStrings(), "PrintPageDialog.SimpleDialogTitle", true);
        this.owner = owner;
        this.paintable = paintable;
        this.showPrintDialog = showPrintDialog;

        setResizable(false);
        // Runs before any component exists, so a getPageFormat exception leaves the dialog
        // unbuilt.
        pageFormat = getPageFormat();

        // create components
        cancelButton = new LocalizedButton(Strings.getDefaultStrings(), "PrintPageDialog.CancelButton");
        advancedButton = new LocalizedButton(Strings.getDefaultStrings(), "PrintPageDialog.AdvancedButton");
        cancelButton.addActionListener(actionListener);
        advancedButton.addActionListener(actionListener);

        // full page
        fullpageButton = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.FullPageButton", "print/resources/dialogPrintPage1.png");

        // table tent
        tabletentButton = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.TableTentButton", "print/resources/dialogPrintTent2.png");

        // greeting card
        greetingcardButton = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.GreetingCardButton", "print/resources/dialogPrintCard2.png");

        // booklet
        bookletButton = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.BookletButton", "print/resources/dialogPrintBooklet4.png");

        // comic book 4
        comicbook4Button = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.ComicBook4Button", "print/resources/dialogPrintComic4.png");

        // comic book 6
        comicbook6Button = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.ComicBook6Button", "print/resources/dialogPrintComic6.png");

        // trading cards
        tradingcardsButton = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.TradingCardButton", "print/resources/dialogPrintCards9.png");

        // thumbnails
        thumbnailsButton = makeButton(Strings.getDefaultStrings(), "PrintPageDialog.ThumbnailsButton", "print/resources/dialogPrintThumb12.png");

        // panel holding the format buttons
        Color bg = MiscAWT.getDarkenedBackgroundColor();
        // Format buttons sit in two rows of four, left to right in the order their actions are
        // tested in the listener.
        final JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.setBorder(new RoundedBorder(bg));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        buttonPanel.add(fullpageButton, gbc);
        gbc.gridx++;
        buttonPanel.add(tabletentButton, gbc);
        gbc.gridx++;
        buttonPanel.add(greetingcardButton, gbc);
        gbc.gridx++;
        buttonPanel.add(bookletButton, gbc);
        gbc.gridx++;

        // Second row, restarting at column 0.
        gbc.gridy++;
        gbc.gridx = 0;
        buttonPanel.add(comicbook4Button, gbc);
        gbc.gridx++;
        buttonPanel.add(comicbook6Button, gbc);
        gbc.gridx++;
        buttonPanel.add(tradingcardsButton, gbc);
        gbc.gridx++;
        buttonPanel.add(thumbnailsButton, gbc);
        gbc.gridx++;

        // tint the panel
        MiscAWT.tintPanel(buttonPanel, bg);

        // create pane for main dialog
        JPanel dialogPanel = new JPanel(new GridBagLayout());
        // The constraints object is reused from the button panel, so every field is reset rather
        // than carrying over gridx 4 and gridy 1.
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        // Spans four columns so the row below can split into two pairs: Advanced in columns 0-1 at
        // the west, Cancel in 2-3 at the east.
        gbc.gridwidth = 4;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;

        // tool panel
        dialogPanel.add(buttonPanel, gbc);

        // dialog buttons
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        // Zero weights and no fill keep the two dialog buttons at their preferred size while the
        // tool panel takes any extra space.
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill    = GridBagConstraints.NONE;

        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        dialogPanel.add(advancedButton, gbc);
        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.EAST;
        dialogPanel.add(cancelButton, gbc);

        // pack
        setContentPane(dialogPanel);
        pack();
        pack();

        // position
        setLocationRelativeTo(null);
    }

    /**
     * Every format button gets the shared listener and transparency, so the tinted panel
     * background shows through behind it.
     */
    private ToolbarButton makeButton(Strings strings, String key, String icon) {
        ToolbarButton button = new ToolbarButton(
                icon,
                key,
                5,
                false,
                false
        );
        button.addActionListener(actionListener);
        button.setOpaque(false);
        button.setRolloverEnabled(true);
        return button;
    }
}
