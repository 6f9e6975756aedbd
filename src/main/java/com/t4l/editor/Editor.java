package com.t4l.editor;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.job.JobManager;
import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.EyedropperListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Base class for property editors whose components are shown in the inspector.
 *
 * Code must call updateComponents() any time the component changes.
 */
public abstract class Editor implements Localizable {

  protected final SelectionModel selectionModel;
  protected final ApplicationFrame appFrame;
  protected final Inspector inspector;

  protected ScrollablePreview.WorkspaceMode[] workspaceModes;

  public final void updateLocale(Locale l) {
    updateEditorLocale( l );
  }

  public void updateEditorLocale(Locale l) {
    if( l == null ) {
      return;
    }

    JComponent[][] items = getComponents();

    if( items == null || items.length == 0 ) {
      return;
    }

    for( int i = 0; i < items.length; i++ ) {
      for( int j = 0; j < items[i].length; j++ ) {
        if( items[i][j] != null ) {
          Localization.update( items[i][j], l );
        }
      }
    }
  }

  public static void scrollListSelectionToVisible(JScrollPane c) {
    if(!(c.getViewport().getView() instanceof JList)) {
      throw new IllegalArgumentException( "This can only be applied to lists." );
    }

    c.addComponentListener( new ComponentListener() {
      public void componentHidden( ComponentEvent e ) {
      }

      public void componentMoved( ComponentEvent e ) {
      }

      // Resizing or showing the pane can push the selected cells out of view, so the scroll is
      // redone on both events.
      public void componentResized( ComponentEvent e ) {
        scrollRectToVisible( e );
      }

      public void componentShown( ComponentEvent e ) {
        scrollRectToVisible( e );
      }

      private void scrollRectToVisible( ComponentEvent e ) {
        // by the time this method is called, we can safely assume the types involved
        JScrollPane c = (JScrollPane) e.getSource();
        JViewport v = c.getViewport();
        JList list = (JList) v.getView();
        // With nothing selected the indices are -1 and getCellBounds returns null.
        Rectangle r = list.getCellBounds( list.getMinSelectionIndex(), list.getMaxSelectionIndex() );

        if( r == null ) {
          return;
        }

        Rectangle r2 = v.getViewRect();

        if( r2.contains( r ) ) {
          return;
        }

        // When the selection runs past the bottom, the view scrolls down by just the overflow; for
        // example, with a view at y 0 and height 100 and cells ending at 130, the view moves to y
        // 30. Otherwise the view's top is aligned with the selection's top.
        if( r.y + r.height > ( r2.y + r2.height ) ) {
          int offset = ( ( r.y + r.height ) - ( r2.y + r2.height ) );

          v.setViewPosition( new Point( r.x,
                                        r2.y + offset
                                        ) );
        }

        else {
          v.setViewPosition( new Point( r.x,
                                        r.y ) );
        }
      }

    } );
  }


  private final SelectionListener selectionChangeListener = new SelectionListener() {

    Runnable updateRunnable = new Runnable() {
                                public void run() {
                                  updateComponents();
                                }
                              };

    public void selectionChanged( SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection ) {
      // Hidden editors skip the update, so they must refresh themselves when they become visible.
      if( shouldShow() ) {
        // Any thread may change the selection, and updateComponents touches Swing components, so
        // the update is routed through the event dispatch thread.
        MiscAWT.runInEventDispatchThread( true, false, updateRunnable );
      }
    }
  };

  public Editor( ApplicationFrame appFrame ) {
    this( appFrame, null, null );
  }

  public Editor( ApplicationFrame appFrame, Inspector inspector, ScrollablePreview.WorkspaceMode[] workspaceModes ) {
    this.appFrame = appFrame;
    this.inspector = inspector;

    // With no modes given, the editor shows in the default and cropping workspace modes.
    if( workspaceModes == null ) {
      workspaceModes = new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE,
                                                               VisualCanvasPanel.CROPPING_MODE };
    }

    // The caller's array is copied so later changes to it do not alter which modes show this
    // editor.
    this.workspaceModes = new ScrollablePreview.WorkspaceMode[workspaceModes.length];
    System.arraycopy( workspaceModes, 0, this.workspaceModes, 0, workspaceModes.length );

    this.selectionModel = appFrame.getSelectionModel();
    this.selectionModel.addChangeListener( selectionChangeListener );
    appFrame.getDocumentManager().addActionListener( new EditorActionListener( this ) );
  }

  protected void setRowVisible( int row, boolean visible ) {
    JComponent[][] comps = getComponents();

    // row must be within getComponents(); a bad row throws ArrayIndexOutOfBoundsException.
    for( int i = 0; i < comps[row].length; i++ ) {
      if( comps[row][i] != null ) {
        comps[row][i].setVisible( visible );
      }
    }
  }

  static class EditorActionListener implements ActionManagerListener {
    /**
     * Held weakly so the document manager's listener list does not keep a discarded editor alive;
     * once it is collected the listener does nothing.
     */
    WeakReference<Editor> reference;

    EditorActionListener( Editor editor ) {
      reference = new WeakReference<Editor>( editor );
    }

    public void actionPerformed( ActionManagerEvent event ) {
      Action triggeringAction = event.getSourceAction();
      // Null once the editor has been collected.
      Editor editor = reference.get();

      if( editor != null ) {
        if( triggeringAction != null &&
            editor.actionRequiresUpdate( triggeringAction ) ) {
          editor.updateComponents();
        }
      }

    }
  }

  protected void showSubpanel( JComponent component, String nameKey ) {
    showSubpanel( component, nameKey, null, false );
  }

  protected void showSubpanel( JComponent component, String nameKey, boolean stretchComponentToFillVertically ) {
    showSubpanel( component, nameKey, null, stretchComponentToFillVertically );
  }

  /**
   * Shows a subpanel in the inspector.
   */
  protected void showSubpanel( JComponent component, String nameKey, JComponent bottomComponent, boolean stretchComponentToFillVertically ) {
    getInspector().showSubpanel( this, component, nameKey, bottomComponent, stretchComponentToFillVertically );
  }

  public Inspector getInspector() {
    if( this.inspector != null ) {
      return this.inspector;
    }

    return appFrame.getInspector();
  }

  /**
   * Read when the class loads, so the look and feel must already define Label.font or loading this
   * class fails.
   */
  public static Font defaultFont = UIManager.getFont( "Label.font" ).deriveFont( 11f );

  /**
   * Truncates toward zero rather than rounding: round(2.789, 2) gives 278.9, cast to 278, then
   * 2.78. Repeated multiplying by 10 in binary floating point can land just below a whole number
   * and lose one more in the last digit. Large values can overflow the int cast.
   */
  public static String round( double a, int numberOfDigits ) {
    // Moves the decimal point of the argument to the right by numberOfDigits.
    for( int i = 0; i < numberOfDigits; i++ ) {
      a *= 10;
    }

    // Cast to an int.
    int x = (int) a;
    a = x;

    // And undo the initial decimal point move as well.
    for( int i = 0; i < numberOfDigits; i++ ) {
      a /= 10;
    }

    return Double.toString( a );
  }

  protected static final String COMPONENT_BUFFERING = "componentBuffering";

  protected Long eventKey = null;
  protected Collection<? extends Lock> eventLocks = null;

  /**
   * Fallback mask for headless use or a toolkit failure, replaced in the static block below.
   */
  public static int shortcutKeyMask = 2;  // Assume a CTRL-key on Windows.

  public static final Insets normalInsets = new Insets( 3, 3, 2, 3 );
  public static final Insets indentInsets = new Insets( 3, 13, 2, 3 );

  static {
    try {
      if( GraphicsEnvironment.isHeadless() == false ) {
        shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
      }
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  /**
   * Shortcut syntax: an optional leading '*' is dropped, the first character is the key, and any
   * further characters add Shift; for example "s" gives menu-key+S and "s+" gives
   * menu-key+Shift+S.
   */
  public static LocalizedMenuItem makeMenuItem( String menuName, String shortcut ) {
    return makeMenuItem( menuName, shortcut, false ); // No ... suffix, since no dialog.
  }

  public static LocalizedMenuItem makeMenuItem( String menuName, String shortcut, String nameKey ) {
    return makeMenuItem( menuName, shortcut, false, nameKey ); // No ... suffix, since no dialog.
  }

  public static LocalizedMenuItem makeMenuItem( String menuName, String shortcut, boolean hasDialog ) {
    return makeMenuItem( menuName, shortcut, hasDialog, null );
  }

  public static JPanel createPanel( JComponent item1, JComponent item2, JComponent item3, JComponent item4 ) {
    return createPanel( new JComponent[] { item1, item2, item3, item4 } );
  }

  public static JPanel createPanel( JComponent item1, JComponent item2, JComponent item3 ) {
    return createPanel( new JComponent[] { item1, item2, item3 } );
  }

  public static JPanel createPanel( JComponent item1, JComponent item2 ) {
    return createPanel( new JComponent[] { item1, item2 } );
  }


  public static JPanel createAlignedPanel( JComponent leftAlignedGuy, JComponent[] others ) {
    JPanel fluff = new JPanel();
    fluff.setOpaque( false );
    JPanel panel = new JPanel( new GridBagLayout() );
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0.0;
    c.weighty = 1.0;

    c.anchor = GridBagConstraints.WEST;
    panel.add( leftAlignedGuy, c );

    // The zero-weight filler takes all extra width, pushing the first component to the left edge
    // and the others to the right.
    c.gridx++;
    c.weightx = 1.0;

    panel.add( fluff, c );

    c.weightx = 0.0;
    // Every other component gets the same cell, so they overlap; pass a single right-hand
    // component.
    c.gridx++;

    c.anchor = GridBagConstraints.EAST;

    for( int i = 0; i < others.length; i++ ) {
      panel.add( others[i], c );
    }

    // so it can be added around a label by JComponent
    panel.setOpaque( false );
    return panel;
  }

  public static JPanel createAlignedPanel( JComponent leftAlignedGuy, JComponent rightAlignedGuy ) {
    return createAlignedPanel( leftAlignedGuy, new JComponent[] { rightAlignedGuy } );
  }

  public static JPanel createPanel( JComponent[] items ) {
    JPanel panel = new JPanel( new GridBagLayout() );
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;

    // A single item gets no insets. With several items, each gap is 6 pixels: 3 from each
    // neighbour, and none on the outer edges.
    if( items.length == 1 ) {
      panel.add( items[0], c );
    }

    else if( items.length > 1 ) {
      for( int i = 0; i < items.length; i++ ) {
        if( i == 0 ) {
          c.insets.right = 3;
          c.insets.left = 0;
        }

        else if( i == items.length - 1 ) {
          c.insets.right = 0;
          c.insets.left = 3;
        }

        else {
          c.insets.left = 3;
          c.insets.right = 3;
        }

        c.gridx = i;
        panel.add( items[i], c );
      }
    }

    // so it can be added around a label by JComponent
    panel.setOpaque( false );
    return panel;
  }

  public static LocalizedMenuItem makeMenuItem( String menuName, String shortcut, boolean hasDialog, String nameKey ) {

    if( shortcut != null && shortcut.startsWith( "*" ) ) {
      shortcut = shortcut.substring( 1 ); // For now, allow a *, but do nothing with it.
    }

    String ellipsis = "";

    if( hasDialog ) {
      ellipsis = "...";
    }

    LocalizedMenuItem menuItem = new LocalizedMenuItem( nameKey, ellipsis );

    if( shortcut != null ) {
      // An empty shortcut string, or just "*", throws here because there is no first character.
      char shortcutKey = shortcut.charAt( 0 );
      KeyStroke ks;

      // Brackets are mapped to their virtual key codes because the string form of getKeyStroke
      // does not parse them.
      if( shortcutKey == '[' ) {
        ks = KeyStroke.getKeyStroke( KeyEvent.VK_OPEN_BRACKET, 0 );
      }

      else if( shortcutKey == ']' ) {
        ks = KeyStroke.getKeyStroke( KeyEvent.VK_CLOSE_BRACKET, 0 );
      }

      else {
        // The string form may return null for keys it cannot parse, so the mnemonic below is
        // guarded.
        ks = KeyStroke.getKeyStroke( shortcutKey + "" ); // Method requires a String argument
      }

      // On Windows the shortcut key also serves as the menu item's mnemonic.
      if( OSTricks.usingWindows && ks != null ) {
        menuItem.setMnemonic( ks.getKeyCode() );
      }

      int extraMask = 0; // Default - no shift key.

      if( shortcut.length() > 1 ) { // A longer shortcut string adds the shift key.
        extraMask = InputEvent.SHIFT_MASK;
      }

      // The accelerator uses the uppercase key's code with the platform menu mask, so
      // shortcutKeyMask must be set by the static block before menus are built.
      menuItem.setAccelerator( KeyStroke.getKeyStroke(
          Character.toUpperCase( shortcutKey ), shortcutKeyMask + extraMask
          ) );
    }

    return menuItem;
  }

  /**
   * Stores the time of a mouse press as the event key
   * of the editor that owns the source component.
   */
  private static MouseListener mouseEventKeyListener
      = new MouseAdapter() {
          public void mousePressed( MouseEvent e ) {
            JComponent jc = (JComponent) e.getSource();
            Editor editor = (Editor) jc.getClientProperty( "editorOwner" );

            if( editor != null ) {
              // The press time becomes the key that groups all actions of one gesture for locking
              // and buffering.
              editor.eventKey = new Long( e.getWhen() );
              System.out.println( "eventKey: mouse: " + editor.eventKey );
            }
          }
        };

  private static KeyListener keyEventKeyListener
      = new KeyAdapter() {
          public void keyPressed( KeyEvent e ) {
            JComponent jc = (JComponent) e.getSource();
            Editor editor = (Editor) jc.getClientProperty( "editorOwner" );

            if( editor != null ) {
              editor.eventKey = new Long( e.getWhen() );
              System.out.println( "eventKey: keys : " + editor.eventKey );
            }
          }
        };

  private static FocusListener focusEventKeyListener
      = new FocusListener() {
          public void focusGained( FocusEvent e ) {
            JComponent jc = (JComponent) e.getSource();
            Editor editor = (Editor) jc.getClientProperty( "editorOwner" );

            if( editor != null ) {
              // A focus event gives no timestamp here, so the wall clock stands in for the key.
              editor.eventKey = new Long( System.currentTimeMillis() );
              System.out.println( "eventKey: focus: " + editor.eventKey );
            }
          }

          public void focusLost( FocusEvent e ) {
          }
        };

  /**
   * Installs listeners that set the eventKey
   * when mouse, key or focus events are received
   * in jc, marking the start of a new edit.
   */
  public void installEventKeyListeners( JComponent jc ) {
    // Every static listener finds its editor through this client property, which lets one shared
    // listener serve all editors.
    jc.putClientProperty( "editorOwner", this );
    jc.addMouseListener( mouseEventKeyListener );

    // A spinner's text field gets keystrokes and focus, not the spinner, so the focus listener
    // goes on the field itself.
    if( jc instanceof JSpinner ) {
      JSpinner spinner = (JSpinner) jc;
      JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
      editor.getTextField().putClientProperty( "editorOwner", this );
      editor.getTextField().addFocusListener( focusEventKeyListener );

      // Also cover the spinner's other parts, such as the arrow buttons.
      for( int i = 0; i < spinner.getComponentCount(); i++ ) {
        // The cast throws if a spinner child is not a JComponent.
        JComponent jc2 = (JComponent) spinner.getComponent( i );

        // The listener is already installed above for this one,
        // as it actually installs it on the jtextfield part.
        if( jc2 != editor ) {
          this.installEventKeyListeners( jc2 );
        }
      }
    }

    else if( jc instanceof JTextField ) {
      jc.addFocusListener( focusEventKeyListener );
    }

    else {
      jc.addKeyListener( keyEventKeyListener );
    }
  }

  public Object getEventKey() {
    return eventKey;
  }

  private static MouseListener mouseActionBufferingListener
      = new MouseAdapter() {
          public void mousePressed( MouseEvent e ) {
            JComponent jc = (JComponent) e.getSource();
            Editor editor = (Editor) jc.getClientProperty( "editorOwner" );
            if( editor != null && editor.eventKey != null ) {
              // Locks are taken only once an event key exists, so the event key listeners must be
              // installed on the same component or this press does nothing.
              editor.eventLocks = DocumentNodeLock.lockProperties( editor.getSelection() );

              // Buffering is marked on the component only when the action manager grants every
              // lock under the current event key; otherwise the press edits without buffering.
              if( editor.getDocumentEditor().getActionManager().acquireLocks( editor.eventKey, editor.eventLocks ) ) {
                jc.putClientProperty( COMPONENT_BUFFERING, Boolean.TRUE );
              }
            }
          }

          public void mouseReleased( MouseEvent e ) {
            JComponent jc = (JComponent) e.getSource();
            Editor editor = (Editor) jc.getClientProperty( "editorOwner" );

            try {
              // Locks are released only if the press stored them, so a release whose press took no
              // locks does not touch the action manager.
              if( editor != null && editor.eventKey != null && editor.eventLocks != null ) {
                // Release the locks taken when the mouse was pressed.
                editor.getDocumentEditor().getActionManager().releaseLocks( editor.eventKey, editor.eventLocks );

                // Flush possible buffered actions.
                try {
                  editor.getDocumentEditor().getActionManager().flushBufferedAction();
                } catch( Exception ee ) {
                  ee.printStackTrace();
                }
              }
            } finally {
              // Cleared in the finally so a failed release or flush still leaves the component
              // unbuffered and the next press starts with no stale locks. This line needs the
              // editorOwner property to be set, as installActionBufferingListeners does.
              editor.eventLocks = null;
              jc.putClientProperty( COMPONENT_BUFFERING, null );
            }

          }
        };

  /**
   * Background jobs are paused from press to release; a press without a matching release, for
   * example when focus moves away, leaves them disabled.
   */
  protected void installBackgroundJobSuppresionListeners( JComponent jc ) {
    MouseListener mouseListener = new MouseAdapter() {
                                    @Override
                                    public void mousePressed( MouseEvent e ) {
                                      JobManager.background.setEnabled( false );
                                    }

                                    @Override
                                    public void mouseReleased( MouseEvent e ) {
                                      JobManager.background.setEnabled( true );
                                    }
                                  };

    KeyListener keyListener = new KeyAdapter() {
                                @Override
                                public void keyPressed( KeyEvent e ) {
                                  JobManager.background.setEnabled( false );
                                }

                                @Override
                                public void keyReleased( KeyEvent e ) {
                                  JobManager.background.setEnabled( true );
                                }
                              };

    jc.addMouseListener( mouseListener );
    jc.addKeyListener( keyListener );
  }

  /**
   * Installs a listener on jc that, while the mouse is pressed,
   * locks the properties of the selection under the current
   * eventKey and marks jc as buffering.  On mouse release the
   * locks are released and the buffered action is flushed.
   *
   * This assumes that the event key listeners are installed as well.
   *
   * @see Editor#installEventKeyListeners
   */
  public void installActionBufferingListeners( JComponent jc ) {
    jc.putClientProperty( "editorOwner", this );
    jc.addMouseListener( mouseActionBufferingListener );
  }

  public void select( DocumentNode[] objects, boolean clearPreviousSelections ) {
    // Don't need an event here because the SelectionModel
    // fires one off
    if( clearPreviousSelections == false && selectionModel.contains( objects ) ) { // Nothing to do?
      return;
    }

    // Select the enclosing scroll pane instead of its content.
    for( int i = 0; i < objects.length; i++ ) {
      if( objects[i].getParent() instanceof VisualScrollPane ) {
        objects[i] = objects[i].getParent();
      }
    }

    selectionModel.setSelection( objects );
  }


  public SelectionModel getSelectionModel() {
    return selectionModel;
  }

  public static boolean hasFocus( JComponent c ) {
    if( c.hasFocus() ) {
      return true;
    }

    for( int i = 0; i < c.getComponentCount(); i++ ) {
      Object component = c.getComponent( i );

      if( component instanceof JComponent ) {
        if( hasFocus( (JComponent) component ) ) {
          return true;
        }
      }
    }

    return false; // None of the children have focus
  }

  public java.awt.geom.Rectangle2D getSelectionRectangle() {
    if( selectionModel == null ) {
      throw new NullPointerException( "This editor needs an established SelectionModel to get the bounds of the selection." );
    }

    Rectangle2D r = null;
    Object[] selection = selectionModel.getSelection();

    // Non-visual nodes are ignored; the result is null if nothing selected is visual.
    for( int i = 0; i < selection.length; i++ ) {
      if( selection[i] instanceof VisualComponent ) {
        VisualComponent v = (VisualComponent) selection[i];

        if( r == null ) {
          r = v.getBounds();
        }

        else {
          // The first component's own bounds object is grown by the later ones, so it relies on
          // getBounds returning a copy.
          r.add( v.getBounds() );
        }
      }
    }

    return r;
  }

  /**
   * This is available for any code to use.
   */
  private static ListCellRenderer labelCellRenderer = new ListCellRenderer() {
    Border iconBorder;
    Border emptyBorder;
    JLabel spareLabel;

    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
      JLabel label;

      if( value instanceof JLabel ) {
        label = (JLabel) value;
      }

      else {
        // Non-label values are shown as text in a shared label.
        if( spareLabel == null ) {
          spareLabel = new JLabel();
        }

        label = spareLabel;
        label.setText( value != null ? value.toString() : "empty" );
      }

      if( list != null ) {
        label.setFont( list.getFont() );
      }

      if( iconBorder == null ) {
        iconBorder = new EmptyBorder( 1, 3, 1, 1 );
      }

      if( emptyBorder == null ) {
        emptyBorder = new EmptyBorder( 1, 1, 1, 1 );
      }

      label.setBorder( label.getIcon() == null ? emptyBorder : iconBorder );
      label.setOpaque( true );

      if( isSelected ) {
        if( OSTricks.usingLinux ) {
          label.setForeground( Color.black );
          label.setBackground( UIManager.getColor( "List.selectionBackground" ) );
        }

        else {
          label.setForeground( SystemColor.textHighlightText );
          label.setBackground( SystemColor.textHighlight );
        }
      }

      else {
        label.setBackground( Color.white );
        label.setForeground( SystemColor.textText );

        // This Java version threshold switches to a light grey opaque background on Mac for
        // unselected cells.
        if( OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.39 ) {
          label.setOpaque( true );
          label.setBackground( new Color( 244, 244, 244 ) );
        }

        else {
          label.setOpaque( false );
        }
      }

      return label;
    }
  };

  public static ListCellRenderer getLabelCellRenderer() {
    return labelCellRenderer;
  }

  /**
   * Determines whether this editor should show its property panel, based on
   * the current workspace mode and the value returned from acceptsSelection().
   */
  public boolean shouldShow() {
    // Capture mode, or no canvas panel, hides every editor whatever it accepts.
    if( appFrame.isCaptureMode() || appFrame.getVisualCanvasPanel() == null ) {
      return false;
    }

    VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();

    boolean modePassed = false;

    // A mode matches if it is current or is the mode the eyedropper will revert to, so the editor
    // stays visible while the eyedropper is briefly active.
    for( int i = 0; i < workspaceModes.length && !modePassed; i++ ) {
      if( vcp.getMode() == workspaceModes[i] ||
          EyedropperListener.getModeToRevertTo( vcp ) == workspaceModes[i] ) {
        modePassed = true;
      }
    }

    if( modePassed == false ) {
      return false;
    }

    return acceptsSelection();
  }

  /**
   * Returns true if the editor accepts the selection, allowing it to be show in the inspector.
   * Provides no implementation.
   */
  public abstract boolean acceptsSelection();

  /**
   * Returns true if the editor accepts the given object.
   * Provides no implementation.
   */
  public abstract boolean acceptsObject( DocumentNode o );

  public final boolean acceptsAllObjects( DocumentNode[] selection,
                                          boolean mustNotBeEmpty ) {
    return acceptsAllObjects( Arrays.asList( selection ), mustNotBeEmpty );
  }

  public final DocumentManager getDocumentManager() {
    return appFrame.getDocumentManager();
  }

  public final DocumentEditor getDocumentEditor() {
    return this.getDocumentManager().getSelectedDocumentEditor();
  }

  public final VisualCanvas getVisualCanvas() {
    VisualCanvasPanel vcp = getVisualCanvasPanel();

    if( vcp == null ) {
      return null;
    }

    return vcp.getCanvas();
  }

  public final VisualCanvasPanel getVisualCanvasPanel() {
    return appFrame.getVisualCanvasPanel();
  }

  /**
   * If mustNotBeEmpty, then an empty container will return false.
   */
  public final boolean acceptsAllObjects( Collection<DocumentNode> selection, boolean mustNotBeEmpty ) {
    if( mustNotBeEmpty && selection.size() == 0 ) {
      return false;
    }

    for( Iterator<DocumentNode> iter = selection.iterator(); iter.hasNext(); ) {
      DocumentNode o = iter.next();

      if( !acceptsObject( o ) ) {
        return false;
      }
    }

    return true;
  }

  public final boolean acceptsLeadingSelection() {
    DocumentNode leading = getLeadingSelection();
    // The leading selection may be null when nothing is selected, and acceptsObject must handle
    // that.
    return acceptsObject( leading );
  }

  public final boolean acceptsLeafNodesInSelection( boolean mustBeNonEmpty ) {
    DocumentNode[] selectionLeafNodes = this.getSelectionModel().getLeafObjects();

    return acceptsAllObjects( selectionLeafNodes, mustBeNonEmpty );
  }

  /**
   * If mustNotBeEmpty is true, then this method returns false
   * if the selection is empty.
   */
  public final boolean acceptsAllInSelection( boolean mustNotBeEmpty ) {
    DocumentNode[] selection = this.getSelection();
    return acceptsAllObjects( selection, mustNotBeEmpty );
  }

  public DocumentNode getLeadingSelection() {
    return getSelectionModel().getLeadingSelection();
  }

  /** Returns all of the current selection. */
  public DocumentNode[] getSelection() {
    return getSelectionModel().getSelection();
  }

  /**
   * This updates the state of the components,
   * setting what is enabled and what is not.
   */
  public abstract void updateComponents();

  /** Returns the rows of components this editor shows in the inspector. */
  public abstract JComponent[][] getComponents();

  /**
   * This method receives messages when the contextual menu is being
   * updated, so subclasses can add their items to it.
   *
   * @param contextualMenu the menu to modify
   * @param clickedObject the object clicked by the user
   * @param p the position clicked by the user
   */
  public void updateContextualMenu( JPopupMenu contextualMenu,
                                    DocumentNode clickedObject,
                                    Point2D p ) {}                                     // Do nothing in this implementation, allow subclasses to override

  /** Lets subclasses add their items to the object menu. */
  public void updateObjectMenu( JMenu objectMenu ) {}                                               // Do nothing in this implementation, allow subclasses to override

  /**
   * Returns true if a text box is being edited.
   */
  public boolean isEditingTextBox() {
    DocumentNode obj = selectionModel.getLeadingSelection();

    // Obj could be a scene or a scroll pane.
    if( obj instanceof VisualScrollPane ) {
      // A scroll pane's editable content is taken as its first child.
      obj = ( (VisualScrollPane) obj ).getChildAt( 0 );
    }

    if( obj instanceof VisualTextBox ) {
      VisualTextBox t = (VisualTextBox) obj;

      if( t.isEditing() ) {
        return true;
      }
    }

    return false;
  }

  /**
   * This is called when the contextual menu is being created
   * (i.e., as the user right-clicks on an object in the scene).
   * Every editor that accepts the object may add its items.
   */
  public static void updateContextualMenuFromEditors( Editor[] editors,
                                                      JPopupMenu contextMenu,
                                                      DocumentNode object,
                                                      Point2D p ) {
    if( editors == null || editors.length == 0 ) {
      return;
    }

    for( int i = 0; i < editors.length; i++ ) {
      // Each editor that accepts the object adds its items, in array order; null entries in the
      // array throw.
      if( editors[i].acceptsObject( object ) == true ) {
        editors[i].updateContextualMenu( contextMenu, object, p );
      }
    }
  }

  // Subclasses may override this to use another alignment for their editing panel.
  public int getEditingPanelAlignment() {
    return 1;
  }

  public void repaintSelection() {
    Repaintable r = appFrame.getRepaintableDelegate();
    r.repaint( getSelection() );
  }

  ColorableSeparatorUI separatorUI = new ColorableSeparatorUI();

  public JSeparator getJSeparator( int axis ) {
    JSeparator s = new JSeparator( axis );
    s.setUI( separatorUI );
    return s;
  }

  public boolean addToInspector( InspectorLayout layout ) {
    JComponent[][] components = this.getComponents();
    boolean returnValue = false;

    if( components != null ) {
      for( int i = 0; i < components.length; i++ ) {
        // Each row must hold 0 to 3 components; empty rows are skipped, and any other count
        // throws.
        if( components[i].length == 0 ) {
          continue;
        }

        // A one-component row uses 0 as the second argument and false as the flag; rows of two or
        // three pass true.
        if( components[i].length == 1 ) {
          layout.addRow( components[i][0], 0, false );
          returnValue = true;
        }

        else if( components[i].length == 2 ) {
          layout.addRow( components[i][0], components[i][1], true );
          returnValue = true;
        }

        else if( components[i].length == 3 ) {
          layout.addRow( components[i][0], components[i][1], true, components[i][2] );
          returnValue = true;
        }

        else {
          throw new RuntimeException( "Unexpected number of items in this row (" + components[i].length + ")" );
        }
      }
    }

    // This is true only if at least one row was added, so an editor with no rows reports that it
    // added nothing.
    return returnValue;
  }

  protected Set<? extends Class<? extends Action>> getActionsRequiringUpdate() {
    return null;
  }

  protected final boolean actionRequiresUpdate( Action action ) {
    Set<?> actionsRequiringUpdate = getActionsRequiringUpdate();

    // A null set means every action triggers an update; return an empty set to opt out of all
    // updates.
    if( actionsRequiringUpdate == null ) {
      return true;
    }

    // Membership is by exact runtime class, so a subclass of a listed action class does not match
    // unless it is listed itself.
    if( actionsRequiringUpdate.contains( action.getClass() ) ) {
      return true;
    }

    return false;
  }
}
