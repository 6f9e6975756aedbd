package com.t4l.jmf;

import com.t4l.animation.FrameIterator;
import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.media.Buffer;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.swing.JFrame;

/**
 * Reads the first video track of a media file frame by frame through a JMF processor, keeping one
 * buffer read ahead so hasNext can tell when the end has been reached.
 */
public class JMFFrameIterator extends FrameIterator {

  Processor processor;

  //references to the various pieces of the API that we'll need
  PushBufferStream stream;
  Buffer buffer;
  VideoFormat videoFormat;
  PushBufferDataSource pbds;
  BufferConverter bufferToImage;
  int width;
  int height;

	public static void main(String[] args) {
		openFile(null, true);
	}

	/**
	 * With no file given, a modal dialog asks for one; cancelling throws. Decodes every frame and
	 * prints the elapsed milliseconds.
	 */
	private static void openFile(File f, boolean printException) {
		if(f == null) {
			JFrame host = new JFrame();
			FileDialog fd = new FileDialog(host);
      fd.setVisible(true);//this is modal
			if(fd.getFile() == null) {
				throw new NullPointerException();
			}
			f = new File(fd.getDirectory() + fd.getFile());
		} 
		if(f == null) {
			throw new RuntimeException();
		}


    try {
			long t = System.currentTimeMillis();
      JMFFrameIterator i = new JMFFrameIterator(f);
			BufferedImage bi = null;
			while(i.hasNext()) {
				bi = i.nextFrame(bi);
      }
			t = System.currentTimeMillis() - t;
			System.err.println(f.getName());
			System.err.println("\ttime: " + t);
    } catch (Exception e) {
			if(printException) {
				e.printStackTrace();
			}
    }

	}

	private boolean disposed = false;

  public JMFFrameIterator(File file)
      throws MalformedURLException, IOException, NoDataSourceException,
      NoProcessorException
  {
    URL url = file.toURL();
    MediaLocator mediaSource   = new MediaLocator(url);
    DataSource   dataSource = Manager.createDataSource(mediaSource);

    // Create a processor for this media source.
    processor = Manager.createProcessor(dataSource);

    // Configured must come before Realized; on failure the processor is closed so it does not hold
    // onto the media.
    boolean boolResult = waitForState(processor, Processor.Configured);
    if (!boolResult) {
      processor.close();	
      throw new RuntimeException();
    }
    boolResult = waitForState(processor, Processor.Realized);
    if (!boolResult) {
      processor.close();	
      throw new RuntimeException();
    }

    // Get the media-specific data output for this processor.
    dataSource = processor.getDataOutput();

    // Started before connecting, so the push streams begin delivering data.
    processor.start();

    // Push buffer data sources have multiple streams.
    // Each stream really corresponds to a single track or media type such as audio or video.
    if(!(dataSource instanceof PushBufferDataSource)) {
      throw new RuntimeException();
    }
    pbds                      = (PushBufferDataSource) dataSource;
    pbds.connect();

    // Allocate a buffer for reading data.
    // This object is reused for each call of the read() method.
    buffer                    = new Buffer();

    // Each PushBufferDataSource can have multiple streams.
    PushBufferStream[] streams = pbds.getStreams();

    // Search through the streams till a video stream is found.
    for (int i = 0; i < streams.length && stream == null; i++) {
      Format format = streams[i].getFormat();

      if (format instanceof VideoFormat) {
        videoFormat = (VideoFormat) format;
        stream      = streams[i];
        bufferToImage = new BufferConverter(videoFormat);

		  }
    }

    if (bufferToImage == null) {
      throw new RuntimeException(
        "Failed to identify video track."
      );
    }
		Dimension d = videoFormat.getSize();
		this.width = d.width;
		this.height = d.height;

		// Reads the first buffer ahead, so an empty video leaves hasNext false right away.
		loadNextBuffer();

  }

  /**
   * @see com.t4l.animation.FrameIterator#getAudioTracks()
   */
  public AudioTrack[] getAudioTracks() {
  	return new AudioTrack[0];
  }

  public Dimension getSize() {
  	return new Dimension(width, height);
  }

	/**
	 * Marks the iterator disposed before releasing, so a later nextFrame call fails rather than
	 * reading a closed stream.
	 */
	public synchronized void dispose() {
		disposed = true;
		try {
			pbds.disconnect();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			processor.close();
		} catch (Throwable t) {
		}
	}


  public int getImageType() {
  	return BufferedImage.TYPE_INT_RGB;
  }

  /**
   * Buffer becomes null once end of media is read, and it is not reset by any failure in
   * nextFrame.
   */
  public boolean hasNext() {
    return buffer != null;
  }

  private void loadNextBuffer() throws IOException {
    stream.read(buffer);

    // check if this the end of the media
    if (buffer.isEOM()) {
      // Releasing the source at end of media means callers that read to the end need not call
      // dispose.
      dispose();
      buffer = null;
    }
  }

  /**
   * Reuses dest when given, or allocates a TYPE_INT_RGB image of the video size; on a conversion
   * or read error it disposes and returns null.
   */
  public BufferedImage nextFrame(BufferedImage dest) {
  	if(buffer == null) {
  		return null;
  	}
  	if(dest == null) {
  		Dimension d = getSize();
  		dest = new BufferedImage(d.width, d.height, getImageType());
  	}
  	if(disposed) {
  		throw new IllegalStateException("This importer has already been disposed.");
  	}
		try {
			bufferToImage.loadBufferedImage(buffer, dest);
			loadNextBuffer();
		} catch (Throwable t) {
			t.printStackTrace();
			dispose();
			return null;
		}

		return dest;
  }

  public int getFrameLength(int i) {
    return 1;
  }

	public int getTimeScale() {
    return 1;
  }

	/**
	 * Buffer duration is divided by 1000, e.g. 40000 gives 40.0.
	 */
	public double getFrameLength() {
		return buffer.getDuration() / (double) 1000;
  }

  public int getFrameRate() {
    return -1;
  }

  Object stateLock = new Object();
  boolean stateFailed = false;

  class StateListener implements ControllerListener {
    public void controllerUpdate(ControllerEvent ce) {
      // If there was an error during configure or
      // realize, the processor will be closed
      if (ce instanceof ControllerClosedEvent) {
        // A close during configure or realize is the failure signal; waitForState reports it as
        // false.
        stateFailed = true;
      }
      // All controller events, send a notification
      // to the waiting thread in waitForState method.
      if (ce instanceof ControllerEvent) {
        synchronized (stateLock) {
          stateLock.notifyAll();
        }
      }
    }
  }
  
  /**
   * Block until the processor has transitioned to the given state.
   * Return false if the transition failed.
   */
  private synchronized boolean waitForState(Processor p, int state) {
    // A new listener is added on every call; they all set the same shared flag.
    p.addControllerListener(new StateListener());
    stateFailed = false;

    //Call the required method on the processor
    if (state == Processor.Configured) {
      p.configure();
    } else if (state == Processor.Realized) {
      p.realize();
    }
    
    // Wait until we get an event that confirms the success of the method, or a failure event.
    // See StateListener inner class

    // The state is checked under the lock the listener notifies on, so an event that comes
    // between the check and the wait is not missed.
    synchronized (stateLock) {
      while (p.getState() < state && !stateFailed) {
        try {
          stateLock.wait();
        } catch (InterruptedException ie) {
          return false;
        }
      }
    }
    
    return !stateFailed;
  }

}
