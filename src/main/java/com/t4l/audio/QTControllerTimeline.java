/*
 * A Swing panel that acts as a simple movie controller: a play/stop button sits beside a Timeline
 * whose index follows the movie's position. A periodically scheduled updater copies the movie time
 * into the timeline and the playback state into the button, and user changes to the timeline seek
 * the movie. The adjustingTimeline counter stops the updater's own index changes from being
 * treated as seeks. Once the panel has been shown and later stops showing, the updater disposes
 * it.
 */
package com.t4l.audio;

import com.obberex.Timeline;
import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

public class QTControllerTimeline extends JPanel{
	Movie movie;
	Timeline timeline;
	
	/**
	 * Manual test: picks a file, opens it as a movie and shows it in a frame.
	 */
	public static void main(String[] arg){
		com.t4l.prefs.PreferenceManager.initialize("Test.prefs",null);
		JFrame frame = new JFrame();
		java.awt.FileDialog fileDialog = new java.awt.FileDialog(frame);
		fileDialog.show();
		try{
			QTSession.open();
			QTFile qtFile = new QTFile(fileDialog.getDirectory() + File.separator + fileDialog.getFile());
			System.out.println(qtFile+" "+qtFile.exists());
			OpenMovieFile om = OpenMovieFile.asRead(qtFile);
			Movie movie = Movie.fromFile(om);
			QTControllerTimeline qtl = new QTControllerTimeline(movie);
			frame.getContentPane().add(qtl);
		}catch(Exception e){
			e.printStackTrace();
		}
		frame.pack();
		frame.setVisible(true);
	}

	JButton play = new JButton(Strings.Get("QTControllerTimeline.StartButton"));
	JLabel label = new JLabel();
	/**
	 * Unschedules the updater and drops the movie reference.
	 */
	public void dispose(){
		BackgroundRunnableScheduler.stopRunnable(updater);
		this.movie = null;
	}
	public QTControllerTimeline(Movie movie){
		this.movie = movie;
		timeline = new Timeline(1,100,5,25,25);
		timeline.setPreferredSize(new Dimension(200,timeline.getPreferredSize().height));
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.gridheight = 2;
		add(play,c);
		play.addActionListener(new java.awt.event.ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent e){
				try{
					Movie movie = QTControllerTimeline.this.movie;
					// A rate of zero means stopped; a movie sitting at its end is rewound to 0
					// before playing again.
					if(movie.getRate() == 0){
						if(movie.getTime() == movie.getDuration()){
							movie.setTimeValue(0);
						}
						movie.setRate(1.0f);
						play.setText(Strings.Get("QTControllerTimeline.StopButton"));
						play.setToolTipText(Strings.Get("QTControllerTimeline.StopButtonTip"));
					}else{
						movie.setRate(0.0f);
						play.setText(Strings.Get("QTControllerTimeline.PlayButton"));
						play.setToolTipText(Strings.Get("QTControllerTimeline.PlayButtonTip"));
					}
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		});
		c.gridx++;
		c.weightx = 1;
		c.weighty = 1;
		c.gridheight = 1;
		add(timeline,c);
		c.gridy++;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0;
		timeline.setTimeIndicator(label);
		timeline.addChangeListener(new javax.swing.event.ChangeListener(){
			public void stateChanged(javax.swing.event.ChangeEvent e){
				// Index changes made by the updater are ignored, so only user changes seek the
				// movie.
				if(adjustingTimeline > 0) return;
				try{
					Movie movie = QTControllerTimeline.this.movie;
					movie.stop();
					// Timeline position maps linearly onto movie time: index 25 of 100 ticks on a
					// 2400-unit movie seeks to 600.
					float p = (float)timeline.getIndex()/(float)timeline.getTotalTicks();
					movie.setTimeValue((int)(movie.getDuration()*p));
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		});
		timeline.setSelectable(false);
		TaskAllMovies.addMovieAndStart();
		BackgroundRunnableScheduler.scheduleTimedRunnable(updater,100);
	}
	/**
	 * Set on the first run that finds the panel showing, so a panel that has not appeared yet is
	 * not disposed.
	 */
	boolean hasShown = false;
	Runnable updater = new Runnable(){
		public void run(){
			if(!isShowing() && hasShown){
				dispose();
				return;
			}
			if(isShowing()) hasShown = true;
			// Raised while updating so the change listener ignores the index set here; the finally
			// block always lowers it again.
			adjustingTimeline++;
			try{
				Movie movie = QTControllerTimeline.this.movie;
				float p = (float)movie.getTime() / (float)movie.getDuration();
				int index = (int)((p)*timeline.getTotalTicks());
				// The index is not overwritten while the user is dragging the timeline.
				if(!timeline.isValueAdjusting()){
					timeline.setIndex(index);
				}
				// A movie that has reached its end is forced to rate 0, so the button switches
				// back to play.
				if((movie.getTime() == movie.getDuration()) && (movie.getRate() != 0)){
					movie.setRate(0);
				}
				float rate = movie.getRate();
				if(rate == 0){
					play.setText(Strings.Get("QTControllerTimeline.PlayButton"));
					play.setToolTipText(Strings.Get("QTControllerTimeline.PlayButtonTip"));
				}else{
					play.setText(Strings.Get("QTControllerTimeline.StopButton"));
					play.setToolTipText(Strings.Get("QTControllerTimeline.StopButtonTip"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				adjustingTimeline--;
			}
		}
	};
	/**
	 * Non-zero while the updater is changing the timeline, as opposed to the user.
	 */
	private int adjustingTimeline = 0;
}
