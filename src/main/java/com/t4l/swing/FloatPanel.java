/*
 * Shows one editable float inside a panel, using a JSpinner backed by a BoundedSpinnerNumberModel
 * when possible and a FloatTextField otherwise. The constructor picks the widget and wraps it in a
 * FloatController, and the public getters and setters then go through that controller, so callers
 * do not branch on which widget is live. Value changes from either widget funnel into
 * fireListeners, which notifies the action and change listeners kept in one shared list. The
 * static spinnersAvailable flag is shared by all panels, and one failed spinner setup turns it off
 * for every panel built afterwards.
 */
package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FloatPanel extends JPanel {

  /**
   * detects the existence of JSpinner.
   * 
   * @return true if JSpinner is available
   */
  public static boolean isSpinnerAvailable() {
    // Referencing the class literal forces JSpinner to load; if that throws, the catch swallows it
    // and false is returned.
    try {
      Class c = JSpinner.class;
      if (c != null) return true;
    } catch (Throwable t) {}
    return false;
  }
  /** global spinner availability */
  static public boolean spinnersAvailable = isSpinnerAvailable();
  /** use the spinners if this is true and are available. */
  boolean useSpinners = true;
  /** var to increment/decrement or show the float. */
  public JComponent component;

  /**
   * component interface, normalizing JSpinner and FloatTextField.
   */
  abstract class FloatController {
    /**
     * One implementation wraps the spinner and its model, the other forwards each call to the
     * FloatTextField; the constructor picks one and keeps it in controller.
     */
    public abstract float getFloat();

    public abstract boolean commit();

    public abstract void setFloat(float f);

    public abstract void setMinimum(float f);

    public abstract void setMaximum(float f);

    public abstract float getStepSize();

    public abstract void setStepSize(float f);

    public abstract void setNumberFormat(NumberFormat nf);
  }
  /**
   * Set in the constructor and used by the public methods; it must match the widget held in
   * component, since both implementations cast component.
   */
  FloatController controller;

  /** max allowed number */
  float max;
  /** min allowed number */
  float min;
  /** number of user viewable columns */
  private final int cols;
  /** format for the text field fallback */
  NumberFormat formatter;

  public JComponent getComponent() {
    return component;
  }

  /**
   * Forwards the tip to the inner widget, so hovering over the spinner or text field shows it.
   */
  public void setToolTipText(String text) {
    component.setToolTipText(text);
  }

  /**
   * creates the FloatPanel
   * 
   * @param columns
   * @param min
   * @param max
   */
  public FloatPanel(int columns, float min, float max) {
    this(columns, min, max, true);
  }

  /**
   * creates the FloatPanel
   * 
   * @param columns
   * @param min
   * @param max
   */
  public FloatPanel(int columns, float min, float max, boolean useSpinner) {
    // The start value is the midpoint and the step is 1, so min 0 and max 10 start at 5.
    this(columns, min, max, (min + max) / 2, (float) 1.0, useSpinner);
  }

  /**
   * creates the FloatPanel
   * 
   * @param columns
   * @param min
   * @param max
   * @param initialFloat
   */
  public FloatPanel(int columns, float min, float max, float initialFloat, float stepSize) {
    this(columns, min, max, initialFloat, stepSize, true);
  }

  /**
   * creates the FloatPanel
   * 
   * @param cols
   * @param min
   * @param max
   * @param initialFloat
   */
  public FloatPanel(final int cols, float min, float max, float initialFloat, float stepSize, boolean useSpinner) {
    // A single GridBag cell holds the widget, filled in both directions below.
    super(new GridBagLayout());
    this.cols = cols;
    this.min = min;
    this.max = max;
    useSpinners = useSpinner;
    // depending on spinner availability, create a spinner
    // or a float-valued text field.
    if (spinnersAvailable && useSpinner) try {
      // create the spinner number model and the spinner reflectively.
      Class modelClass = BoundedSpinnerNumberModel.class;
      // Looks up the four-double constructor, taking value, minimum, maximum and step in that
      // order, matching the arguments passed next.
      Constructor modelConstructor = modelClass.getConstructor(new Class[] {double.class, double.class, double.class, double.class});
      Object model = modelConstructor.newInstance(new Object[] {new Double(initialFloat), new Double(min), new Double(max), new Double((double) stepSize)});
      Class spinnerClass = JSpinner.class;
      Constructor spinnerConstructor = spinnerClass.getConstructor(new Class[] {SpinnerModel.class});
      Object spinner = spinnerConstructor.newInstance(new Object[] {model});
      component = (JComponent) spinner;
      {
        Dimension d = component.getPreferredSize();
        // Only the width is replaced, growing 10 pixels per column plus 30; five columns give 80
        // pixels while the spinner's own preferred height stays.
        d.width = cols * 10 + 30;
        component.setPreferredSize(d);
      }
      controller =
        new FloatController() {

          public float getFloat() {
            BoundedSpinnerNumberModel m = getModel();
            return m.getNumber().floatValue();
          }

          public boolean commit() {
            // commitEdit throws if the typed text cannot be parsed; the error is logged and false
            // is returned.
            try {
              ((JSpinner) component).commitEdit();
              return true;
            } catch (Exception e) {
              ErrorManager.println(e);
              return false;
            }
          }

          public float getStepSize() {
            BoundedSpinnerNumberModel m = getModel();
            return m.getStepSize().floatValue();
          }

          public void setStepSize(float f) {
            BoundedSpinnerNumberModel m = getModel();
            m.setStepSize(new Float(f));
          }

          public void setNumberFormat(NumberFormat nf) {
            // not supported by the spinner.
          }

          // Reads the model from the spinner on each call rather than keeping a reference.
          private BoundedSpinnerNumberModel getModel() {
            return ((BoundedSpinnerNumberModel) ((JSpinner) component).getModel());
          }

          float max;
          float min;
          // These bounds belong to this controller, not to the panel's own min and max, and start
          // undefined, so setFloat clamps only after setMinimum or setMaximum has been called
          // here; bounds passed to the constructor live in the model alone.
          boolean minDefined = false;
          boolean maxDefined = false;

          // Clamps first, then hands a Double to the spinner; with a minimum of 2 set, setFloat(1)
          // stores 2.
          public void setFloat(float f) {
            if (minDefined) f = Math.max(f, min);
            if (maxDefined) f = Math.min(f, max);
            Double d = new Double(f);
            ((JSpinner) component).setValue(d);
          }

          // Records the bound for setFloat's clamping and also pushes it into the model as a
          // Double.
          public void setMinimum(float f) {
            min = f;
            minDefined = true;
            BoundedSpinnerNumberModel m = getModel();
            m.setMinimum(new Double(f));
          }

          public void setMaximum(float f) {
            max = f;
            maxDefined = true;
            BoundedSpinnerNumberModel m = getModel();
            m.setMaximum(new Double(f));
          }

          private void println(BoundedSpinnerNumberModel m) {
            String s = "";
            try {
              s = s + " value=" + m.getNumber();
            } catch (Exception e) {}
            try {
              s = s + " minimum=" + m.getMinimum();
            } catch (Exception e) {}
            try {
              s = s + " maximum=" + m.getMaximum();
            } catch (Exception e) {}
            try {
              s = s + " stepsize=" + m.getStepSize();
            } catch (Exception e) {}
            try {
              s = s + " nextValue=" + m.getNextValue();
            } catch (Exception e) {}
            try {
              s = s + " previousValue=" + m.getPreviousValue();
            } catch (Exception e) {}
            System.out.println("BoundedSpinnerNumberModel[" + s.trim() + "]");
          }
        };
      // add a change listener so that listeners can react to value changes.
      ((JSpinner) spinner).addChangeListener(new ChangeListener() {

        /* (non-Javadoc)
         * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
         */
        public void stateChanged(ChangeEvent e) {
          // Every model value change, whether from the arrows, a commit or setFloat, reaches the
          // panel's listeners here.
          fireListeners();
        }
      });
      ((JSpinner) spinner).setEditor(new BoundedSpinnerNumberEditor((JSpinner) spinner));
      component.addFocusListener(new FocusListener() {

        /* (non-Javadoc)
         * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
         */
        public void focusGained(FocusEvent e) {}

        /* (non-Javadoc)
         * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
         */
        public void focusLost(FocusEvent e) {
          // Losing focus commits the typed text, so a value entered without pressing Enter is
          // still applied.
          commit();
        }
      });
    } catch (Exception e) {
      // provide workaround if something fails.
      spinnersAvailable = false;
    }

    // fallback mode.
    if (!spinnersAvailable || !useSpinner) {
      // Runs when spinners were unavailable, not requested, or their setup just threw; in the last
      // case it replaces any component and controller the failed attempt had already set.
      FloatTextField t = new FloatTextField(cols, min, max);
      t.setFloat(initialFloat);
      t.setStepSize(stepSize);
      // Each method casts component, which this block sets to the text field at its end.
      controller =
        new FloatController() {

          public float getFloat() {
            return ((FloatTextField) component).getFloat();
          }

          public boolean commit() {
            ((FloatTextField) component).commit();
            return true;
          }

          public float getStepSize() {
            return ((FloatTextField) component).getStepSize();
          }

          public void setStepSize(float f) {
            ((FloatTextField) component).setStepSize(f);
          }

          public void setNumberFormat(NumberFormat nf) {
            ((FloatTextField) component).setNumberFormat(nf);
          }

          public void setFloat(float f) {
            ((FloatTextField) component).setFloat(f);
          }

          public void setMaximum(float f) {
            ((FloatTextField) component).setMaximum(f);
          }

          public void setMinimum(float f) {
            ((FloatTextField) component).setMinimum(f);
          }
        };
      // trigger listeners when the text field gets a value.
      t.addActionListener(new ActionListener() {

        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
          // The text field fires its action when a value is entered, and that is passed on to the
          // panel's listeners.
          fireListeners();
        }
      });
      component = t;
    }
    {
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      // BOTH with weights of 1 lets the widget grow to take all the space the panel gets.
      c.fill = c.BOTH;
      c.anchor = c.CENTER;
      add(component, c);
    }
    {
      // create a number format
      DecimalFormat f = new DecimalFormat();
      f.setMaximumFractionDigits(2);
      f.setGroupingUsed(false);
    }
  }

  /** @return float */
  public float getMaximum() {
    // Returns the panel's stored bound from the constructor or setMaximum, not a value read back
    // from the widget.
    return max;
  }

  /** applies user input if any. */
  public boolean commit() {
    // Returns false only in spinner mode when the text could not be parsed; the text-field variant
    // always returns true.
    return controller.commit();
  }

  /** @return float */
  public float getMinimum() {
    return min;
  }

  /** @param f */
  public void setMinimum(float f) {
    // Updates both the panel's copy and the widget's own bound; the controller decides how each
    // widget applies it.
    min = f;
    controller.setMinimum(f);
  }

  /** @return float */
  public float getStepSize() {
    return controller.getStepSize();
  }

  /** @param f */
  public void setStepSize(float f) {
    controller.setStepSize(f);
  }

  /** @param n */
  public void setNumberFormat(NumberFormat n) {
    // The format is kept in every mode but only handed to the text field; spinner mode ignores it.
    formatter = n;
    if (!spinnersAvailable || !useSpinners)
      ((FloatTextField) component).setNumberFormat(formatter);
  }

  /**
   * enables number formatting with up to deci decimal places.
   * 
   * @param b
   * @param deci
   */
  public void setShowDecimals(boolean b, int deci) {
    // Builds a DecimalFormat pattern: "#" alone when b is false or deci is 0 or less, otherwise a
    // point plus deci optional digits, so deci 3 gives "#.###".
    String f = "#";
    if (b) {
      if (deci > 0) {
        f += ".";
        for (int a = 0; a < deci; a++)
          f += "#";
      }
    }
    if (spinnersAvailable && useSpinners) try {

      // In spinner mode a new NumberEditor with the pattern replaces the current editor; failures
      // are printed and leave the old editor in place.
      Class numbereditor = Class.forName("javax.swing.JSpinner$NumberEditor");
      Constructor editorConstructor = numbereditor.getConstructor(new Class[] {JSpinner.class, String.class});
      Object editor = editorConstructor.newInstance(new Object[] {component, f});
      Method m = component.getClass().getMethod("setEditor", new Class[] {JComponent.class});
      m.invoke(component, new Object[] {editor});
    } catch (Exception e) {

      e.printStackTrace();
    }
    else {
      // In text mode the pattern becomes the text field's format and is also stored in formatter.
      formatter = new DecimalFormat(f);
      ((FloatTextField) component).setNumberFormat(formatter);
    }
  }

  /** @param f */
  public void setMaximum(float f) {
    max = f;
    controller.setMaximum(f);
  }

  /** @return float */
  public float getFloat() {
    // Reads through the controller from whichever widget is live.
    return controller.getFloat();
  }

  /** @param f */
  public void setFloat(float f) {
    // An equal value is ignored, so no listener fires. The spinner reports a change through its
    // own change listener, which is why only text mode fires here.
    if (f != getFloat()) {
      controller.setFloat(f);
      // The spinner's change listener already notifies listeners on value changes.
      if (!spinnersAvailable || !useSpinners) fireListeners();
    }
  }

  /** list of listeners. */
  Vector listeners;

  /** @param l */
  public void addActionListener(ActionListener l) {
    // Action and change listeners share one list created on first add; adding the same listener
    // twice makes it be called twice.
    if (listeners == null) listeners = new Vector();
    listeners.add(l);
  }

  /** @param l */
  public void addChangeListener(ChangeListener l) {
    if (listeners == null) listeners = new Vector();
    listeners.add(l);
  }

  /** @param l */
  public void removeActionListener(ActionListener l) {
    // Removes one occurrence; a listener never added, or a list never created, is ignored.
    if (listeners == null) return;
    listeners.remove(l);
  }

  /** @param l */
  public void removeChangeListener(ChangeListener l) {
    if (listeners == null) return;
    listeners.remove(l);
  }

  /** informs all listeners about a changed value. */
  protected void fireListeners() {
    if (listeners == null) return;
    // The value is read once, so every listener in this round sees the same number, for example
    // "value changed to 5.0" as the action command.
    float f = getFloat();
    for (int a = 0; a < listeners.size(); a++) {
      Object obj = listeners.get(a);
      // A listener implementing both interfaces gets both calls. Each call is wrapped so an
      // exception from one listener is printed and the rest are still notified.
      if (obj instanceof ActionListener) try {
        ((ActionListener) obj).actionPerformed(new ActionEvent(this, 0, "value changed to " + f));
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (obj instanceof ChangeListener) try {
        ((ChangeListener) obj).stateChanged(new ChangeEvent(this));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
