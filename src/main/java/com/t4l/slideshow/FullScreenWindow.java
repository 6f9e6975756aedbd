/*
 * Puts one window at a time into full screen on the default screen device, optionally switches the
 * display mode, and restores the screen when dismissed. A static reference guarded by a shared
 * lock records the active window. activate returns early if one is already set, and otherwise sets
 * it once setup is done; dismissFullScreen restores the display mode, leaves full screen, hides
 * and disposes the window, then clears the reference. Width and height start at the device bounds
 * and change to the chosen mode's size only when that switch succeeds. Activating also stops all
 * resource-label and audio-button playback.
 */
package com.t4l.slideshow;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.visual.swing.VCGList;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferStrategy;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JWindow;

public class FullScreenWindow extends JWindow {
    private static final long serialVersionUID = 1L;
    private static Object fullScreenLock = new Object();
    static FullScreenWindow fullScreenWindow = null;

    public static void dismissFullScreen() {
        synchronized(fullScreenLock) {
            if(fullScreenWindow == null)
                return;

            // The reference is cleared in finally, so a later activate can proceed even if
            // deactivate or dispose throws.
            try {
            	fullScreenWindow.deactivate();
                fullScreenWindow.dispose();
            } finally {
                fullScreenWindow = null;            	
            }
        }
    }

    public static boolean isFullScreen() {
        synchronized(fullScreenLock) {
            return fullScreenWindow != null;
        }
    }
    
    
    public static FullScreenWindow getFullScreenWindow() {
        synchronized(fullScreenLock) {
            return fullScreenWindow;
        }
    }

    /**
     * Each window takes the default screen device and its default configuration once, when the
     * window is constructed.
     */
    GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    GraphicsConfiguration gc = gd.getDefaultConfiguration();

    int windowWidth, windowHeight;
    BufferStrategy bufferStrategy;
    DisplayMode originalDisplayMode;

    public FullScreenWindow(JFrame host) {
        super(host);
        Rectangle r2 = gc.getBounds();
        windowWidth = r2.width;
        windowHeight = r2.height;
    }
    
    public void activate(DisplayMode displayMode) {
        synchronized(fullScreenLock) {
            if(fullScreenWindow != null)
                return;

            // Outside Mac on Java newer than 1.5, the window is sized to the screen bounds and
            // shown; otherwise the device's full-screen mode is used.
            if(!OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.5) {
                setBounds(gc.getBounds());
                setVisible(true);
            } else {
                gd.setFullScreenWindow(this);
            }

            // The display mode is not changed on Windows or when no mode is given. If the change
            // fails it is logged and the size stays at the screen bounds, though
            // originalDisplayMode may already be recorded for deactivate to restore.
            if(!OSTricks.usingWindows && displayMode != null) {
                try {
                    originalDisplayMode = gd.getDisplayMode();
                    gd.setDisplayMode(displayMode);
                    windowWidth = displayMode.getWidth();
                    windowHeight = displayMode.getHeight();
                } catch(Exception e) {
                    ErrorManager.println(e);
                }
            }

            setSize(windowWidth, windowHeight);
            if(true) {
                bufferStrategy = getBufferStrategy();
                if(bufferStrategy == null) { }
            }
            
            enableInputMethods(false);
            // The static reference is set only after setup and inside the lock, so isFullScreen
            // becomes true only once the window is ready.
            fullScreenWindow = this;
            
            ResourceLabel.stopAllPlayback();
            VCGList.AudioButton.stopAllPlayback();
        }
    }

    /**
     * Each restore step is tried on its own, so a failure in one still lets the rest run. The
     * buffer strategy's dispose method is looked up by reflection and called if it is present.
     */
    private void deactivate() {
        try {
            if(originalDisplayMode != null)
                gd.setDisplayMode(originalDisplayMode);
        } catch(Exception e) { }
        try {
            gd.setFullScreenWindow(null);
            System.err.println("called setFullScreenWindow(null)");
        } catch(Exception e) { e.printStackTrace(); }
        if(bufferStrategy != null) {
            try {
                Class c = bufferStrategy.getClass();
                Method m = c.getMethod("dispose", null);
                m.invoke(bufferStrategy, null);
            } catch(Exception e) { }
        }
        setVisible(false);
    }

    /**
     * After hiding, each component listener is sent COMPONENT_HIDDEN directly; an exception from
     * one listener is printed and the remaining listeners are still called.
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
        if(!b) {
            ComponentListener[] listeners = getComponentListeners();
            for(int a = 0; a < listeners.length; a++) {
                ComponentEvent e = new ComponentEvent(this, ComponentEvent.COMPONENT_HIDDEN);
                try {
                    listeners[a].componentHidden(e);
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public BufferStrategy getBufferStrategy() {
        return bufferStrategy;
    }
    public GraphicsConfiguration getGC() {
        return gc;
    }
    public int getWindowWidth() {
        return windowWidth;
    }
    public int getWindowHeight() {
        return windowHeight;
    }

}
