/*
 * Wraps a QuickTime SequenceGrabber as a live video source for the animation framework.
 * getSetupError builds a 32-bit offscreen QDGraphics, the QTImage that reads it, the grabber with
 * a video channel and an optional sound channel, and starts preview. It then calls setMode(1),
 * which starts a thread that idles the grabber, copies each new frame into bi and fires change
 * listeners. setMode(2) makes that loop exit and blocks the caller until the thread has ended;
 * dispose relies on this before it frees the native objects. Devices are chosen through the modal
 * OptionsDialog or through the JOptionPane in changeSettings.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.animation.AbstractVideoCapture;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGDeviceName;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

public class QTVideoCapture
   extends AbstractVideoCapture
   {
      /**
       * Wraps gworld and supplies the frames read by the grabber loop and getPlaythroughImage; it
       * is created once in _getSetupError and set to null by dispose.
       */
      QTImage qtImage;

      /**
       * Filled lazily by getControls the first time it is requested.
       */
      JPanel controls = new JPanel(new GridBagLayout());
      JButton button = new JButton(Strings.Get("EDIT_SETUP_1"));
      JButton optionsButton = new JButton(Strings.Get("EDIT_SETUP_2"));
      JLabel inputLabel = new JLabel(Strings.Get("INPUT_LABEL"));

      /**
       * Body of the capture loop; setMode(1) runs it on a new grabberThread.
       */
      Runnable grabber;

      @Override
      public JPanel getControls()
         {         
            // Components are added only while the panel is empty, so repeated calls return the
            // same panel without adding the label and button twice.
            if(controls.getComponentCount() == 0)
               {
                  GridBagConstraints c = new GridBagConstraints();
                  c.gridx   = 0;
                  c.gridy   = 0;
                  c.weightx = 0;
                  c.weighty = 1;
                  c.insets = new Insets(3,3,3,3);
                  controls.add(inputLabel, c);
                  c.gridx++;
                  c.weightx = 1;
                  controls.add(optionsButton, c);
               }
            
            return controls;
         }

      /**
       * Replaced by setMode(1) on each start; setMode(2) polls it to wait until the loop has
       * finished.
       */
      private Thread grabberThread = null;

      Dimension bounds;
      QDRect qdBounds;
      SequenceGrabber mGrabber;
      SGVideoChannel  mVideo;
      SGSoundChannel  mSound;
      /**
       * Raised and lowered around each _getSetupError run, even when it fails; the dialog's OK
       * handler skips switching devices while it is non-zero.
       */
      int settingUp = 0;
      QDGraphics gworld;
      private Thread warmupThread;
      /**
       * Stops an active preview or recording while holding the grabber's lock, the same lock the
       * capture loop, setup and dispose use, so the stop cannot interleave with an idle call.
       */
      protected void suspend()
      throws QTException
         {
            if(mGrabber != null)
               {
                  synchronized(mGrabber)
                     {
                        if(mGrabber.isPreviewMode() || mGrabber.isRecordMode())
                           mGrabber.stop();
                     }
               }
         }
      /**
       * Starts at 2, so no capture loop runs until setMode(1); the loop keeps running while this
       * is 1 or 3 and re-reads it on every pass.
       */
      int mode = 2;
      /**
       * Latest captured frame: replaced by the capture loop after each idle that produced one, and
       * read by getPlaythroughImage.
       */
      BufferedImage bi;
      public int getMode()
         {
            return mode;
         }

      /**
       * Mode 1 always starts a new thread on grabber. Mode 2 only records the value, which the
       * loop sees on its next pass, and then sleeps in 10 ms steps until that thread is no longer
       * alive.
       */
      private void setMode(int mode)
         {
            this.mode = mode;
            if(mode == 1)
               {
                  grabberThread = new Thread(grabber);
                  grabberThread.start();
               }
            else if(mode == 2)
               {
                  // the grabber thread itself must not wait for its own end
                  while(grabberThread != null && grabberThread != Thread.currentThread() && grabberThread.isAlive())
                     try 
                        {
                           Thread.sleep(10);
                        } 
                     catch (Exception e) 
                        {
                           Thread.yield();
                        }
               }
         }
      
      OptionsDialog optionsDialog;
      
      /**
       * Modal device chooser. updateControls fills the shared options combo box from the video
       * channel's device list, and OK applies the selected name to the channel.
       */
      class OptionsDialog
         extends JDialog
         { 
            JLabel inputLabel = new JLabel(Strings.Get("INPUT_LABEL"));
            JButton cancelButton = new JButton(Strings.Get("CANCEL"));
            JButton okButton = new JButton(Strings.Get("OK"));

            public OptionsDialog(Frame f)
               {
                  super(f, Strings.Get("DIALOG_TITLE"), true);

                  JPanel controls = new JPanel(new GridBagLayout());
                  JPanel buttons  = new JPanel(new GridBagLayout());

                  getContentPane().setLayout(new GridBagLayout());

                  GridBagConstraints c = new GridBagConstraints();
                  c.gridx   = 0;
                  c.gridy   = 0;
                  c.weightx = 0;
                  c.weighty = 1;
                  c.insets = new Insets(3,3,3,3);
                  controls.add(inputLabel, c);
                  c.gridx++;
                  // The combo box belongs to the enclosing capture object, so updateControls and
                  // the OK handler work on the same instance shown here.
                  controls.add(QTVideoCapture.this.options, c);

                  c.gridx   = 0;
                  c.gridy   = 0;
                  c.weightx = 1;
                  c.weighty = 1;
                  c.fill    = GridBagConstraints.NONE;
                  buttons.add(cancelButton, c);
                  c.gridx++;
                  buttons.add(okButton, c);
                  
                  // The same constraints object is reset for the content pane: the controls go in
                  // row 0, stretched horizontally, and the buttons go in row 1, aligned right with
                  // wider insets.
                  c.gridx   = 0;
                  c.gridy   = 0;
                  c.weightx = 1;
                  c.weighty = 1;
                  c.fill    = GridBagConstraints.HORIZONTAL;
                  c.insets  = new Insets(10,10,10,10);
                  getContentPane().add(controls, c);

                  c.gridy++;
                  c.fill    = GridBagConstraints.NONE;
                  c.anchor  = GridBagConstraints.EAST;
                  getContentPane().add(buttons, c);

                  
               // Pressing Enter in the dialog triggers OK.
               getRootPane().setDefaultButton(okButton);

               setResizable(false);

                  okButton.addActionListener
                     (
                        new ActionListener()
                           {
                              public void actionPerformed(ActionEvent e)
                                 {
                                    // The device switch is skipped when nothing is selected or
                                    // while _getSetupError is running; in both cases the dialog
                                    // still closes.
                                    Object obj = options.getSelectedItem();
                                    if(obj != null && settingUp == 0)
                                       {
                                          String s = obj.toString();
                                          try
                                             {
                                                // A failed switch is only logged, and the channel
                                                // keeps whichever device it had.
                                                mVideo.setDevice(s);
                                             }
                                          catch(Exception e2)
                                             {
                                                ErrorManager.println(e2);
                                             }
                                       }
                                    // Both buttons only hide the dialog, so the options button can
                                    // reuse the same instance.
                                    optionsDialog.hide();
                                 }
                           }
                     );  

                  cancelButton.addActionListener
                     (
                        new ActionListener()
                           {
                              public void actionPerformed(ActionEvent e)
                                 {
                                    optionsDialog.hide();
                                 }
                           }
                     );
               }
            
            /**
             * Refills the combo box from device list 0 in list order and returns true. On a
             * QTException it logs the error and returns false; if the failure happens part way
             * through the loop, the box keeps only the names added so far.
             */
            public boolean updateControls()
               {
                  try
                     {
                        SGDeviceList list = mVideo.getDeviceList(0);

                        options.removeAllItems();
                        for(int index = 0; index  < list.getCount(); index ++)
                           {
                              String name = list.getDeviceName(index).getName();
                              options.addItem(name);
                           }
                        int i = list.getSelectedIndex();
                        // The list's own selection is applied only when getSize reports more than
                        // one; otherwise the combo keeps the selection it received when its first
                        // item was added.
                        if(list.getSize() > 1)
                           options.setSelectedIndex(i);
                        
                        return true;
                     }
                  catch (QTException e)
                     {
                        ErrorManager.println(e);
                        return false;
                     }
               }
         }

      /**
       * Milliseconds the capture loop sleeps between passes.
       */
      int speed = 20;
      public QTVideoCapture(ApplicationFrame frame, Dimension d)
         {
            this(frame, d, 20);
         }
      public QTVideoCapture(ApplicationFrame frame, Dimension d, final int speed)
         {
            super();

            // Copies the caller's size so later changes to d do not affect this object.
            bounds = new Dimension(d.width, d.height);
            this.speed = speed;

            // options is declared further down, but as a field initializer it is already set
            // before this constructor body runs, so the dialog can use it.
            optionsDialog = new OptionsDialog(frame);
            optionsButton.addActionListener
               (
                  new ActionListener()
                     {
                        public void actionPerformed(ActionEvent e)
                           {
                              // show() on a modal dialog blocks until the dialog is hidden, so
                              // running it on a separate thread lets this listener return at once.
                              Thread t = new Thread()
                                 {
                                    public void run()
                                       {               
                                          optionsDialog.updateControls();
                                          optionsDialog.pack();
                                          optionsDialog.setLocationRelativeTo(null);
                                          optionsDialog.show();
                                       }
                                 };
                              t.start();
                           }
                     }
               );  

            // Stops the grabber, opens the QuickTime settings dialog and restarts preview; a
            // failure in one step is printed and the next step still runs.
            button.addActionListener
               (
                  new ActionListener()
                     {
                        public void actionPerformed(ActionEvent e)
                           {
                              try
                                 {
                                    mGrabber.stop();
                                 }
                              catch (QTException e2)
                                 {
                                    e2.printStackTrace();
                                 }
                              changeVideoSettings();
                              try
                                 {
                                    mGrabber.startPreview();
                                 }
                              catch (QTException e2)
                                 {
                                    e2.printStackTrace();
                                 }
                           }
                     }
               );           

            grabber = new Runnable()
               {
                  public void run()
                     {
                        boolean notify = false;
                        
                        // Another thread ends the loop by calling setMode(2); the current pass
                        // finishes first, including its sleep.
                        while(mode == 1 || mode == 3)
                           {
                              notify = false;
                              try
                                 {
                                    // The setMode(2) call made from this thread returns
                                    // immediately because setMode does not wait for the current
                                    // thread, and then the loop exits.
                                    if(WindowManager.isTryingToQuit())
                                       {
                                          setMode(2);
                                          return;
                                       }
                                    
                                    if(mGrabber != null)
                                       {
                                          // The null check is repeated inside the lock because
                                          // dispose sets mGrabber to null while holding the same
                                          // lock.
                                          synchronized(mGrabber)
                                             {
                                                if(mGrabber != null)
                                                   {
                                                      if(mGrabber.isPreviewMode() || mGrabber.isRecordMode())
                                                         {
                                                            // A frame is reported only when the grabber is
                                                            // running, idleMore is true and the mode is still a
                                                            // capture mode at that moment.
                                                            if(mGrabber.idleMore() && (mode == 1 || mode == 3))
                                                               {
                                                                  mGrabber.idle();
                                                                  notify = true;
                                                               }
                                                         }
                                                   }                                                
                                             }
                                       }
                                 }
                              catch (Throwable e)
                                 {
                                    // QuickTime error -2209 is dropped silently; every other
                                    // Throwable is logged and the loop continues.
                                    boolean ignore = false;
                                    if(e instanceof QTException)
                                       {
                                          QTException e2 = (QTException)e;
                                          if(e2.errorCode() == -2209) ignore = true;
                                       }
                                    if(!ignore) ErrorManager.println(e);
                                 }
                              
                              // The image is read and listeners are fired outside the lock, so
                              // listeners do not hold up suspend or dispose.
                              if(notify)
                                 {
                                    bi = qtImage.getImage();
                                    fireChangeListeners();
                                 }

                              try
                                 {
                                    // With the default 20 ms the loop makes at most about 50
                                    // passes per second, fewer when idle itself takes time.
                                    Thread.sleep(QTVideoCapture.this.speed);
                                 }
                              catch (Exception e)
                                 {
                                    Thread.yield();
                                 }
                           }
                     }
               };
         }
      
      /**
       * Opens the channel's QuickTime settings dialog and then stores the chosen data source name
       * in roaming preferences under qtvideo.videoName; a QTException is logged, and nothing is
       * stored if it happens first.
       */
      protected void changeVideoSettings()
         {
            try
               {
                  mVideo.settingsDialog();
                  PreferenceManager.roaming.setString("qtvideo.videoName", mVideo.getDataSourceName().mName);
               }
            catch(QTException e)
               {
                  ErrorManager.println(e);
               }
         }
      
      JComboBox options = new JComboBox();

      /**
       * Static, so it is shared by every instance: once any setup has succeeded, later failures
       * are returned without resetting the QuickTime session.
       */
      private static boolean QT_CAPTURE_SUCCESS = false;
      
      @Override
      public String getSetupError(Dimension d)
         {
            // On a first failure before any success, it closes the QTSession until isInitialized
            // is false, opens it again and retries _getSetupError once, returning the second
            // result.
            String test = _getSetupError(d);
            if(test == null)
               {           
                  QT_CAPTURE_SUCCESS = true;
                  return test;
               }
            else if(QT_CAPTURE_SUCCESS)
               {           
                  return test;
               }
            else
               {
                  try
                     {
                        while(QTSession.isInitialized())
                           {
                              QTSession.close();
                           }
                        QTSession.open();
                     }
                  catch(Exception e)
                     {
                        ErrorManager.println(e);         
                     }
                  test = _getSetupError(d);
                  if(test == null) QT_CAPTURE_SUCCESS = true;
                  return test;
               }
         }

      /**
       * Creates only the QuickTime objects that are still null, so a repeated call reuses the
       * existing gworld, grabber and channels and only recomputes bounds. It returns null on
       * success or a message from describeError after disposing everything.
       */
      private String _getSetupError(Dimension d)
         {
            settingUp++;
            try
               {
                  bounds = new Dimension(d.width, d.height);
                  // qdBounds is built from width and height only and is used for the channel
                  // bounds, while qdRect gives the gworld an explicit 0,0 origin.
                  qdBounds = new QDRect(bounds.width, bounds.height);
                  QDRect qdRect = new QDRect(0, 0, bounds.width, bounds.height);
                  
                  if(gworld == null)
                     {
                        // 32-bit pixel format
                        gworld = new QDGraphics(32, qdRect);
                     }
                  
                  if(qtImage == null) qtImage = new QTImage(bounds, gworld);
                  
                  boolean newlyMade = false;
                  
                  if(mGrabber == null)
                     {
                        mGrabber = new SequenceGrabber();
                        mGrabber.setGWorld(gworld, null);
                        newlyMade = true;
                     }
                  
                  synchronized(mGrabber)
                     {
                        if(mVideo == null)
                           {
                              mVideo = new SGVideoChannel(mGrabber);
                              mVideo.setBounds(qdBounds);
                              mVideo.setUsage(StdQTConstants.seqGrabPreview |
                                    StdQTConstants.seqGrabRecord |
                                    StdQTConstants.seqGrabPlayDuringRecord);
                           }
                        if(mSound == null)
                           {
                              // A sound channel failure is logged and leaves mSound null, so setup
                              // continues without sound.
                              try
                                 {
                                    mSound = new SGSoundChannel(mGrabber);
                                    SGDeviceList dl = mSound.getDeviceList(0);
                                    mSound.setVolume((float)1.0);
                                    dl.getDeviceName(0);
                                    mSound.setUsage(StdQTConstants.seqGrabPreview);
                                 }
                              catch(Throwable t)
                                 {
                                    ErrorManager.println(t);
                                    mSound = null;
                                 }
                           }
                        // Only a grabber created by this call is prepared for preview and
                        // recording, and then runs one startRecord and stop; a QTException from
                        // that pair is ignored.
                        if(newlyMade)
                           {
                              mGrabber.prepare(true, true); 
                              try
                                 {
                                    synchronized(mGrabber)
                                       {
                                          mGrabber.startRecord();
                                          mGrabber.stop();
                                       }
                                 }
                              catch(QTException e) { }
                           }
                        // Preview is started only if it is not already running, and the gworld is
                        // bound to the grabber again afterwards.
                        if(!mGrabber.isPreviewMode())
                           {
                              mGrabber.startPreview();
                              mGrabber.setGWorld(gworld, null);
                           }
                     }
                  // Starts the capture loop, then fills bi with a first frame if it is still
                  // empty.
                  setMode(1);
                  getPlaythroughImage();
               }
            catch (Exception e)
               {
                  // Any failure frees every QuickTime object, so the next attempt rebuilds them
                  // all from scratch.
                  dispose();
                  return describeError(e);
               }
            finally
               {
                  settingUp--;
               }

            return null;
         }

      /**
       * Converts a setup exception into user text: code -9405 gives a message chosen by platform,
       * -9402 a fixed English sentence, -230 a third message. Any other exception is logged and
       * returned as its toString().
       */
      private String describeError(Exception e)
         {
            ErrorManager.getStackTrace(e);
            String msg = e.toString();
            if(e instanceof QTException)
               {
                  QTException e2 = (QTException)e;
                  if(e2.errorCode() == -9405)
                     {
                        if(OSTricks.usingWindows)
                           msg = Strings.Get("NO_CAMERA_MESSAGE_1");
                        else
                           msg = Strings.Get("NO_CAMERA_MESSAGE_2");
                     }
                  else if(e2.errorCode() == -9402)
                     {
                        msg = "Attempt to switch to an illegal mode.";
                     }
                  else if(e2.errorCode() == -230)
                     {
                        msg = Strings.Get("NO_CAMERA_MESSAGE_3");
                     }
                  else
                     {
                        ErrorManager.println(e);
                     }
               }
            else
               {
                  ErrorManager.println(e);
               }

            return msg;
         }

      /**
       * The loop repeats until one pass finishes without throwing, or until a failed pass frees
       * nothing more. Each pass first waits for the grabber thread to exit.
       */
      @Override
      public void dispose()
         {
            boolean allCleanedUp = false;
            while(!allCleanedUp)
               {
                  allCleanedUp = false;
                  // Waits for the capture loop to end before any object it touches is freed.
                  setMode(2);
                  // Snapshot used to judge whether a failed pass made progress. For example, if
                  // all four objects exist and disposeChannel throws, the count stays 4 and the
                  // loop ends; if the grabber was freed first (count 3) and the video channel then
                  // throws, another pass runs.
                  int liveBefore = countLiveObjects();

                  try
                     {
                        if(mGrabber != null)
                           {
                              synchronized(mGrabber)
                                 {
                                    if(mGrabber.isRecordMode() || mGrabber.isPreviewMode())
                                       mGrabber.stop();
                                    if(mSound != null)
                                       mGrabber.disposeChannel(mSound);
                                    if(mVideo != null)
                                       mGrabber.disposeChannel(mVideo);
                                    mGrabber.release();
                                    mGrabber.disposeQTObject();
                                    mGrabber = null;
                                 }                              
                           }

                        // The channel objects are disposed on their own as well, after the grabber
                        // has detached them through disposeChannel.
                        if(mVideo != null)
                           {
                              mVideo.disposeQTObject();
                              mVideo = null;
                           }

                        if(mSound != null)
                           {
                              mSound.disposeQTObject();
                              mSound = null;
                           }

                        if(gworld != null)
                           {
                              gworld.disposeQTObject();
                              gworld = null;
                           }

                        qtImage = null;

                        mGrabber = null;

                        allCleanedUp = true;
                     }
                  catch (Throwable t)
                     {
                        ErrorManager.println(t);
                        // Another pass would only meet the same error if this one freed nothing.
                        if(countLiveObjects() == liveBefore)
                           allCleanedUp = true;
                     }

                  setMode(2);
               }
         }

      /**
       * Counts how many of the grabber, both channels and the gworld are non-null, from 0 to 4;
       * qtImage is not counted.
       */
      private int countLiveObjects()
         {
            int n = 0;
            if(mGrabber != null) n++;
            if(mVideo != null) n++;
            if(mSound != null) n++;
            if(gworld != null) n++;
            return n;
         }

      @Override
      public BufferedImage getPlaythroughImage()
         {
            // Fetches a frame only while bi is empty, and any failure leaves it null; after that
            // the capture loop is what replaces bi.
            try 
               {
                  if (bi == null)
                     bi = qtImage.getImage();
               } 
            catch (Throwable t) 
               {
               }
            return bi;
         }

      @Override
      public BufferedImage getSnapshotImage()
         {               
            return super.getSnapshotImage();
         }

      @Override
      public void startPreviewing()
      throws Exception
         {
            setMode(1);
         }

      @Override
      public void stopPreviewing()
      throws Exception
         {
            setMode(2);
         }

      /**
       * Does nothing when no video channel exists. Otherwise it stops the loop, offers the names
       * of devices whose flag bit 0 is clear with the current device preselected, applies the
       * choice, and restarts the loop even if listing or switching failed.
       */
      @Override
      public void changeSettings(JFrame applicationFrame) 
         {
            if(mVideo == null) return;
            try
               {
                  stopPreviewing();
               } 
            catch (Exception e1) 
               {               
                  e1.printStackTrace();
               }
            
            String selectedString = "";
            try 
               {      
                  SGDeviceList deviceList = mVideo.getDeviceList(0);
                  int selectedIndex    = deviceList.getSelectedIndex();
                  SGDeviceName selectedSGDN = deviceList.getDeviceName(selectedIndex);
                  selectedString = selectedSGDN.getName(); 
 
                  String s;
                  Vector choiceVector = new Vector();
                  int deviceCount = deviceList.getCount();
                  for(int ctr = 0; ctr < deviceCount; ctr++)
                     {
                        SGDeviceName sgdn = deviceList.getDeviceName(ctr);
                        s = sgdn.getName();
                        int flags = sgdn.getFlags();
                        // The masked value is only 0 or 1, so this test keeps exactly the devices
                        // with bit 0 clear.
                        if((flags & 1) <= 0)
                           {
                              choiceVector.addElement(s);
                           }
                     }
                  Object choices[] = choiceVector.toArray();
                  String userChoice  = (String)JOptionPane.showInputDialog(applicationFrame,
                                                                           Strings.Get("DIALOG_TITLE"),
                                                                           Strings.Get("INPUT_LABEL"),
                                                                           JOptionPane.PLAIN_MESSAGE,
                                                                           null,
                                                                           choices,
                                                                           selectedString
                                                                           );
                  // showInputDialog returns null when the user cancels, so the device is left
                  // unchanged.
                  if(userChoice != null)
                     {
                        mVideo.setDevice(userChoice);
                     }
               }
            catch (StdQTException e) 
               {
                  e.printStackTrace();
               }

            try
               {
                  startPreviewing();
               } 
            catch (Exception e) 
               {
                  e.printStackTrace();
               }
         }
   }
