/*
 * Wraps the editor panel of a ProxyPreference in an inner SaveablePanel and adds a row of buttons
 * beneath it. load, save and isDirty all pass through the inner panel to the preference. When the
 * non-roaming preference store can't be written, every nested component is disabled, save returns
 * false, and only OK is offered, next to an administrator notice. showDialog places this panel in
 * a JDialog and returns 2 if Cancel was pressed, else 1. With a modal dialog, that value reflects
 * how the dialog was closed, because show blocks until it is hidden.
 */
package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ProxyPanel extends SaveablePanel 
{
  /**
   * Set in the constructor; isDirty, load and save all go through it.
   */
  SaveablePanel proxyPanel = null;
  JButton ok = new JButton ("OK");
  JButton revert = new JButton ("Revert");
  JButton cancel = new JButton ("Cancel");
  /**
   * Set by Cancel and cleared only by OK; showDialog reads it after show returns.
   */
  private boolean cancelled = false;

  @Override
  public boolean isDirty()
  {
    return proxyPanel.isDirty();
  }

  ActionListener actionListener = new ActionListener ()
  {
    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == cancel) 
      {
        cancelled = true;
        dialog.hide();
      }
      // If save throws, the exception is printed and hide is never reached, so the dialog stays
      // open.
      try {
        if (e.getSource() == revert)
          load();
        if (e.getSource() == ok)
        {
          cancelled = false;
          save();
          dialog.hide();
        }
      } catch (Exception ex) {ex.printStackTrace();}
    }
  };
  /**
   * Assigned by showDialog; the button handler hides this dialog.
   */
  JDialog dialog;

  public void load()
  throws Exception
  {
    proxyPanel.load();
  }

  public boolean save()
  throws Exception
  {
    // A panel disabled for lack of write access stores nothing and returns false.
    if (!isEnabled())
      return false;

    return proxyPanel.save();
  }

  public ProxyPanel ()
  {
    setLayout (new GridBagLayout ());
    GridBagConstraints c = new GridBagConstraints ();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets (5,5,5,5);
    // The wrapped panel holds the proxy host and port of ProxyPreference; isDirty, load, save and
    // disablePanel all call through it. It starts with the stored values.
    final ProxyPreference preference = new ProxyPreference ();
    proxyPanel = new SaveablePanel ()
    {
      public void load () throws Exception { preference.load (); }
      public boolean save () throws Exception { return preference.save (); }
      public boolean isDirty () { return preference.isDirty (); }
    };
    proxyPanel.add (preference.getPanel ());
    // A failed initial load is printed so that construction still completes.
    try { proxyPanel.load (); } catch (Exception ex) {ex.printStackTrace();}
    add (proxyPanel, c);

    c.gridy ++;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    
    FlowLayout flowLayout = new FlowLayout ();
    flowLayout.setHgap (6);
    flowLayout.setAlignment (FlowLayout.RIGHT);
    JPanel buttonRow = new JPanel (flowLayout);
    
    // Enabled only when the non-roaming store is writable; this flag also gates save.
    setEnabled(PreferenceManager.nonroaming.canWrite());
    if (!isEnabled())
    {
      disablePanel (proxyPanel);
      add (new JLabel ("You must be an administrator to edit these settings."), c);
      buttonRow.add(ok);
    } else {
      buttonRow.add (cancel);
      buttonRow.add (revert);
      buttonRow.add(ok);
    }
    
    c.gridy ++;
    add (buttonRow, c);

    ok.addActionListener (actionListener);
    cancel.addActionListener (actionListener);
    revert.addActionListener (actionListener);
    ok.setDefaultCapable (true);
  }
  
  /**
   * Walks depth-first, disabling each component and recursing into any that is a Container, so
   * nested fields are disabled at every level.
   */
  public static
  void disablePanel (Container c)
  {
    Component[] array = c.getComponents ();
    for (int i=0;i<array.length;i++)
    {
      array[i].setEnabled (false);
      if ( array[i] instanceof Container )
        disablePanel ( (Container)array[i]);
    }
  }

  /** Shows this panel in a dialog; returns 2 if cancelled, otherwise 1. */
  public int showDialog (JFrame host, String name, boolean modal)
  {
    JDialog d = new JDialog (host, name, modal);
    this.dialog = d;
    JPanel p = this;
    // Pressing Enter in the dialog triggers OK.
    d.getRootPane().setDefaultButton(ok);
    d.setContentPane(p);
    d.pack ();
    WindowManager.centerWindow (d);
    d.show();
    if (cancelled)
      return 2;
    else
      return 1;
  }
}
