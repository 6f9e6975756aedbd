package com.t4l.event;

import javax.swing.event.ChangeEvent;

/**An event that reports the progress of an operation.
 * 
 *
 */
public class ProgressEvent extends ChangeEvent{
	double progress;
	public ProgressEvent(Object source){
		super(source);
		// With no progress given, the event reports that the work is finished.
		this.progress=1;
	}
	public ProgressEvent(Object source,double progress){
		super(source);
		this.progress=progress;
	}
	public String toString(){
		return "[ProgressEvent: progress = "+progress+" finished = "+isFinished()+" source = "+getSource()+"]";
	}
	/**Returns true if progress is within 0.0001 of 1.0 (and therefore
	 * the source of this event is finished).
	 */
	public boolean isFinished(){
		// The tolerance lets rounding errors still count as done, e.g. 0.99995 is finished but
		// 0.9998 is not.
		return Math.abs(progress-1)<.0001;
	}
	/**Returns the fraction finished, typically between 0 and 1.
	 */
	public double getProgress(){
		return progress;
	}
}
