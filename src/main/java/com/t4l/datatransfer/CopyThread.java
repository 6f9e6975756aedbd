package com.t4l.datatransfer;

import javax.swing.SwingUtilities;

// Copies an object to the clipboard in the background, then updates the frame's controls if one was given.
class CopyThread extends Thread{
  Object obj;
  com.t4l.doc.swing.ApplicationFrame applicationFrame = null;
    
  public CopyThread(Object obj, com.t4l.doc.swing.ApplicationFrame af){
    this.obj = obj;
    applicationFrame = af;
  }
    
  public CopyThread(Object obj){
    this.obj=obj;
  }
    
  public void run(){
    ClipboardManager.setClipboardContents( obj );
    // Cleared only if no later post has replaced it, so a newer pending object is kept.
    if (ClipboardManager.javaObjects == obj)
      ClipboardManager.javaObjects = null;
      
    if (applicationFrame != null){
      Runnable updateMenusRunnable = 
        new Runnable(){
          public void run(){
            applicationFrame.updateControls();
          }
        };
      // updateControls is queued on the event thread because this code runs off it.
      SwingUtilities.invokeLater(updateMenusRunnable);
    }
  }
}
