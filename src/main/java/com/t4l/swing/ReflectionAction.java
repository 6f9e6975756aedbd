/*
 * Calls a public no-argument method, by name, on the first of one or two targets that is eligible,
 * trying the targets in the order they were given.
 */
package com.t4l.swing;

import com.t4l.editor.Editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;

public class ReflectionAction extends AbstractAction
{
  /**
   * Parallel arrays: name[i] is the method to call on obj[i].
   */
  Object[] obj;
  String[] name;

  public ReflectionAction (Object src, String methodName)
  {
    obj = new Object[] { src };
    name = new String[] { methodName };
  }

  public ReflectionAction (Object src1, String methodName1, Object src2, String methodName2)
  {
    obj = new Object[] { src1, src2 };
    name = new String[] { methodName1, methodName2 };
  }

  public void actionPerformed (ActionEvent e)
  {
    // A target is skipped if it is an Editor whose shouldShow is false, or a Component that isn't
    // visible. After the first successful call it returns. If a call throws, it prints the error
    // and tries the next target. Example: if the first target is a hidden component, the second
    // one is called.
    for (int i=0;i<obj.length;i++)
    {
      boolean abort = false;
      if ( obj[i] instanceof Editor )
      {
        Editor editor = (Editor)obj[i];
        if ( !editor.shouldShow() )
          abort = true;
      }
      if ( obj[i] instanceof Component )
      {
        Component component = (Component)obj[i];
        if ( !component.isVisible() )
          abort = true;
      }
      if ( abort )
        continue;

      try {
        // getMethod finds only public methods with no parameters, inherited ones included.
        Method method = obj[i].getClass().getMethod (name[i]);
        method.invoke (obj[i]);
        return;
      } catch (Throwable t) {t.printStackTrace();}
    }
  }
}
