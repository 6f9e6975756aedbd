/*
 * A JSlider whose hasFocus answer is set through setFocused.
 */
package com.t4l.plaf;

import javax.swing.JSlider;

class DummySlider extends JSlider
{
  boolean focused;
  @Override
public boolean hasFocus()
  {
    return focused;
  }
  public void setFocused(boolean b)
  {
    focused = b;
  }
}
