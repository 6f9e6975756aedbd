/*
 * Builds and shows simple dialogs with an OK, or OK and Cancel, footer. A replaceable global
 * factory decides how the dialog window is made. The two final show methods place the content
 * above a DialogFooter in a GridBagLayout, then pack and show. The default factory finds the
 * nearest Frame or Dialog above the owner and returns a modal JDialog subclass that restores a
 * minimized frame when shown.
 */
package com.t4l.swing;

import com.obberex.swing.DialogFooter;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public abstract class AbstractDialogFactory {
  private static AbstractDialogFactory globalFactory = new DefaultDialogFactory();
  
  /**
   * Passing null restores a new default factory, so getGlobal never returns null.
   */
  public static void setGlobal(AbstractDialogFactory df) {
    if(df == null) df = new DefaultDialogFactory();
    globalFactory = df;
  }
  
  public static AbstractDialogFactory getGlobal() {
    return globalFactory;
  }
  
  public abstract AbstractDialog createDialog(Component owner);

  static class DefaultDialogFactory extends AbstractDialogFactory {
    public AbstractDialog createDialog(Component owner) {
      JDialogDialog d = null;
      // Climbs window ancestors until it reaches a Frame or Dialog; a component in no window ends
      // at null and an exception. The loop stops only on those two types, so one of the branches
      // below always assigns d.
      while(owner != null && !(owner instanceof Frame) && !(owner instanceof Dialog))
        owner = SwingUtilities.getWindowAncestor(owner);
      if(owner == null)
        throw new NullPointerException();
      if(owner instanceof Frame)
        d = new JDialogDialog((Frame)owner);
      else if(owner instanceof Dialog)
        d = new JDialogDialog((Dialog)owner);
      d.setModal(true);
      return d;
    }
  }
  static class JDialogDialog extends JDialog implements AbstractDialog {
    private static final long serialVersionUID = 1L;
    
    public JDialogDialog() { }
    public JDialogDialog(Frame f) { super(f); }
    public JDialogDialog(Dialog d) { super(d); }
    
    public void setFrameIcon(Icon icon) {
    }
    /**
     * Follows the owner chain past owning dialogs to the nearest Frame, or null if the chain ends
     * without one.
     */
    private Frame getFrame() {
      Window w = this;
      while(w != null && !(w instanceof Frame))
        w = w.getOwner();
      return (Frame)w;
    }
    /**
     * Before showing, a minimized owning frame is set back to normal so the dialog appears
     * together with it.
     */
    public void setVisible(boolean b) {
      if(b) {
        Frame frame = getFrame();
        if(frame != null && frame.getState()==Frame.ICONIFIED)
          frame.setState(Frame.NORMAL);
      }
      super.setVisible(b);
    }
    public void pack() {
      super.pack();
      super.pack();
    }
  }
  
  public final void showOKDialog(Component owner, JComponent content, final Runnable okRunnable) {
    // With the default factory the dialog is modal, so setVisible(true) at the end blocks until a
    // button hides it.
    final AbstractDialog dialog = createDialog(owner);
    DialogFooter dialogFooter = DialogFooter.createDialogFooter(DialogFooter.OK_OPTION, DialogFooter.ESCAPE_KEY_TRIGGERS_ANY);
    // Hiding first means okRunnable runs after the dialog has closed.
    dialogFooter.getButton(DialogFooter.OK_OPTION).addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        okRunnable.run();
      }
    });
    
    dialogFooter.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("OK"));
    
    dialog.getContentPane().setLayout(new GridBagLayout());
    
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;c.gridy = 0;
    c.weightx = 1;c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(8,8,8,8);
    
    dialog.getContentPane().add(content, c);
    
    // The same constraints object is reused; gridy moves to 1 so the footer sits below the
    // content.
    c.gridy = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 0;
    dialog.getContentPane().add(dialogFooter, c);
    
    dialog.pack();
    dialog.setVisible(true);
  }

  /**
   * Lays out like showOKDialog, with a Cancel button added to the footer. Each button hides the
   * dialog and then runs its own Runnable.
   */
  public final void showOKCancelDialog(Component owner, JComponent content, final Runnable okRunnable, final Runnable cancelRunnable) {
    final AbstractDialog dialog = createDialog(owner);
    DialogFooter dialogFooter = DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.ESCAPE_KEY_TRIGGERS_ANY);
    dialogFooter.getButton(DialogFooter.OK_OPTION).addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        okRunnable.run();
      }
    });
    dialogFooter.getButton(DialogFooter.CANCEL_OPTION).addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
        cancelRunnable.run();
      }
    });
    
    dialogFooter.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("OK"));
    dialogFooter.getButton(DialogFooter.CANCEL_OPTION).setText(Strings.Get("Cancel"));
    
    dialog.getContentPane().setLayout(new GridBagLayout());
    
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;c.gridy = 0;
    c.weightx = 1;c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(8,8,8,8);
    
    dialog.getContentPane().add(content, c);
    
    c.gridy = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 0;
    dialog.getContentPane().add(dialogFooter, c);
    
    dialog.pack();
    dialog.setVisible(true);
    
  }
  
}
