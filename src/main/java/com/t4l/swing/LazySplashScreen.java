/*
 * Shows an undecorated window centred on the screen that paints a splash image over a background
 * fill, with a progress bar whose text and value advance each time a loading message is set. The
 * constructor stores itself in a static field, so the static setDisplayText reaches the most
 * recently built instance from anywhere; messages sent before the progress bar exists are dropped.
 * The image is decoded in the constructor, and a thread started by the content panel retries that
 * load if it failed and then adds the progress bar. Showing the window disables the background job
 * manager and hiding it enables it again.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class LazySplashScreen extends JWindow
{
	/**
	 * Sets the 'Loading Message' shown by the splash screen.
	 * null clears the text.
	 * @see com.t4l.swing.LazySplashScreen
	 * @param text
	 */
	public static void setDisplayText(String text)
	{
		// Does nothing until a splash screen has been constructed; after that, the last one
		// constructed receives the text.
		if (runtimeInstance != null)
			runtimeInstance.setText(text);
	}

	URL imagesrc = null;
	/**
	 * Width and height describe the image area in pixels; the panel's size adds twice the border
	 * inset to each.
	 */
	int width = -1;
	int height = -1;
	Color background = Color.gray;
	BufferedImage splashImage = null;
	SimpleTextBox simpleTextBox = null;
	JProgressBar progressBar; // indicates work is being done
	/**
	 * Never empty: setText swaps null or empty text for a single space before storing it here for
	 * the text box.
	 */
	String currentText = " ";
	JFrame frame;
	private static LazySplashScreen runtimeInstance = null;

	ComponentLoadingPanel panel;
	public LazySplashScreen(URL imagesrc, int width, int height, Color background)
	{
		// The owner frame is created here so that getParent can fetch it back and set it to
		// dispose on close.
		super(new JFrame());
		runtimeInstance = this;
		frame = (JFrame) getParent();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		this.imagesrc = imagesrc;
		this.width = width;
		this.height = height;
		this.background = background;
		if (background != null)
			setBackground(background);

		// A URL whose file part contains ".png" anywhere goes through Utilities.loadImage; any
		// other is read from its stream. A failure is only printed, which leaves splashImage null
		// for the loader thread to retry.
		if (imagesrc.getFile().indexOf(".png") != -1)
			splashImage = Utilities.loadImage(imagesrc);
		else
		{
			try
			{
				InputStream in = imagesrc.openStream();
				splashImage = MiscAWT.uncache(null, in, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		panel = new ComponentLoadingPanel();

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		setContentPane(panel);
        // Either call sets the panel's preferred size, which pack relies on next.
        if (OSTricks.usingWindows)
		{
			setBorderThickness(1);
			panel.borderColor = Color.gray;
		}
		else
			setBorderThickness(0);

		pack();

		// Centres on the screen: a 1920x1080 screen and a 402x302 window give an origin of (759,
		// 389).
		Dimension d = toolkit.getScreenSize();
		setLocation((int) (d.getWidth() / 2d - getWidth() / 2),
					(int) (d.getHeight() / 2d - getHeight() / 2));
	}

	public void paint(Graphics g)
	{
		if (background != null)
		{
			g.setColor(background);
			g.fillRect(0,0,width,height);
		}
		super.paint(g);
	}

	private void setImageSize(Dimension d)
	{
		// Each dimension gets the border on both sides, so a 400x300 image with thickness 1 asks
		// for 402x302.
		d.width += borderInset*2;
		d.height += borderInset*2;
		panel.setMinimumSize(d);
		panel.setPreferredSize(d);
	}

	int borderInset = 0;
	public void setBorderThickness(int thickness)
	{
		borderInset = thickness;
		setImageSize(new Dimension(width, height));
	}
	
	public void setText(String text)
	{
	    if (progressBar == null)
	        return;
	    
		int curValue = progressBar.getValue();
		// Each message moves the bar one step, but only while the new value stays below the
		// maximum. With the loader's range of 0 to 10, the value stops at 9.
		curValue+=1;
		
		int maxValue = progressBar.getMaximum();
		if (curValue < maxValue)
			progressBar.setValue( curValue );

		// The bar gets the raw text before the placeholder swap below, so null lets JProgressBar
		// fall back to its own percentage string.
		progressBar.setStringPainted(true);
		progressBar.setString(text);
		
		if (text == null || text.length() == 0)
			text = " "; // use a blank placeholder
		
		this.currentText = text;
	}
	
	long shownTime;
	public void show()
	{
	    // Stays disabled until hide runs; shownTime feeds the duration printed there.
	    JobManager.background.setEnabled(false);
	    shownTime = System.currentTimeMillis();
	    super.show();
	}
	
	public void hide()
	{
        super.hide();
        // Elapsed time since the last show; for example, 2500 ms prints 2.5 seconds.
        float seconds = (System.currentTimeMillis() - shownTime)/1000f;
        System.out.println("Splash Screen displayed for " + seconds + " seconds");
	    JobManager.background.setEnabled(true);
	}

	public void setVisible(boolean b)
	{
		// Routed through show and hide so that callers of setVisible also get the job-manager
		// toggle and timing.
		if (b)
			show();
		else
			hide();
	}
	
	/**
	 * Content pane that paints, in order, the fill, the image, the optional text box and the
	 * border, each over the last; building it starts the loader thread.
	 */
	class ComponentLoadingPanel extends JPanel
	{
		public Color borderColor = Color.black;

		public ComponentLoadingPanel()
		{
			Runnable loadImageRunnable = new Runnable()
			{
				
				public void run()
				{
	                // Only retries when the constructor's load failed, because this panel is built
	                // after that attempt.
	                if (splashImage == null)
	                {
	                    if (imagesrc.getFile().indexOf(".png") != -1)
	                        splashImage = Utilities.loadImage(imagesrc);
	                    else
	                    {
	                        try
	                        {
	                            InputStream in = imagesrc.openStream();
	                            splashImage = MiscAWT.uncache(null, in, null);
	                        }
	                        catch (Exception e)
	                        {
	                            e.printStackTrace();
	                        }
	                    }

	                    repaint();
	                }
	                //add our progress bar
	                progressBar = new JProgressBar(0,10);
	                progressBar.setIndeterminate(false);
	                // With no layout manager, the bounds set below are final: 10 pixels from the
	                // left and bottom, 250 wide; a 300-high window and a 20-pixel bar give y =
	                // 270.
	                setLayout(null);
	                add(progressBar);
	                int ph = (int)progressBar.getPreferredSize().getHeight();
	                
                    progressBar.setBounds(10, height-10-ph, 250, ph);
	                
	                repaint();
				}
			};

			Thread t = new Thread(loadImageRunnable, "Splash Screen Loader");
			t.start();
		}
		
	    public Cursor getCursor()
	    {
	        // Always the wait cursor, whatever setCursor was given.
	        return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	    }

		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (background != null)
			{
				g.setColor(background);
				g.fillRect(0,0,width,height);
			}

			if (splashImage != null)
				g.drawImage(splashImage,0,0,null);

			if (simpleTextBox != null)
			{
				simpleTextBox.setText(currentText);
				simpleTextBox.draw((Graphics2D)g,false,false);
			}

			if (borderInset > 0)
			{
				for (int i = 0; i < borderInset; i++)
				{
					g.setColor(borderColor);
					// Each pass draws one rectangle a pixel further out and two pixels larger.
					// With inset 2 and a 400x300 image, pass 0 draws at (2,2) sized 399x299, and
					// pass 1 at (1,1) sized 401x301.
					g.drawRect(borderInset-i, borderInset-i, width-1+(i*2), height-1+(i*2));
				}
			}
		}
	}
}
