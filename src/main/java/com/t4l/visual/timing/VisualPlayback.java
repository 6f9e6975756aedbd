/*
 * Runs a slide show on one VisualCanvasPanel by scheduling the current canvas's audio and, when
 * slides change automatically, an item that later moves the panel to the next canvas. Instances
 * are cached per panel in a table kept as a client property of the frame's root pane, and get
 * either returns the cached instance or makes a new one. When the panel reports a canvas property
 * change, pageListener calls resetPage, which schedules audio and progress for the new canvas. The
 * insideTransition counter is shared between ProgressPageItem and resetCanvas so that schedule
 * times allow for a running transition.
 */
package com.t4l.visual.timing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.VolumeControl;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.timing.AudioScheduleItem;
import com.t4l.timing.Playback;
import com.t4l.timing.ScheduleItem;
import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.transition.RandomTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class VisualPlayback extends Playback {
	private static final String KEY = "VisualPlayback.vcp";
	
	/**
	 * Raised only around ProgressPageItem's setCanvas call. While it is positive, a canvas change
	 * does not abort the running transition, and audio and progress start times are pushed back by
	 * the transition duration.
	 */
	int insideTransition = 0;
	VisualCanvasPanel vcp;
	ApplicationFrame appFrame;
	VolumeControl volumeControl = new VolumeControl();
	
	PropertyChangeListener pageListener = new PropertyChangeListener() {
		 public void propertyChange(PropertyChangeEvent evt) {
			 if("VisualCanvas Property".equals(evt.getPropertyName())) {
				 // A canvas change made elsewhere, such as the user picking a slide, stops any
				 // running transition. A change made by ProgressPageItem keeps its transition
				 // running.
				 if(insideTransition == 0) {
					 vcp.abortTransitions();
				 }
				 resetPage();
			 }
		 }
	};

	/** Advances the panel to the next canvas (looping if enabled) when started. */
	class ProgressPageItem implements ScheduleItem {
		VisualCanvas canvas;
		
		ProgressPageItem(VisualCanvas vc) {
			this.canvas = vc;
		}
		
		public void start(Playback playback, long startTime) {
			DocumentEditor docEditor = vcp.getDocumentEditor();
			VisualCanvasSlideShowSettings settings 
				= SlideShowEditor.getSlideShowSettings(docEditor);
			
			VisualCanvasGroup parent = (VisualCanvasGroup)canvas.getParent();
			VisualCanvas next = null;
			
			if(parent != null) {
				int index = parent.getIndex(canvas);
				// On the last child, playback wraps to the first child only when looping is on.
				// Otherwise next stays null and the show stops advancing.
				if(index == parent.getChildCount() - 1) {
					if(settings.isLooping()) {
						next = (VisualCanvas)parent.getChildAt(0);
					}					
				} else {
					next = (VisualCanvas)parent.getChildAt(index + 1);				
				}				
			}
			
			// A group with a single child that loops would wrap to itself, so that case counts as
			// having no next canvas.
			if(next == canvas) {
				next = null;
			}
			
			if(next != null) {
				Transition  transition = settings.getTransitionName();
				TransitionOption option = settings.getTransitionOption();
				int duration = (int)settings.getTransitionDurationInMillis();
				
	 			PageTransitionObj pageTransition 
	 				= (PageTransitionObj)PageTransition.get(
					PageTransition.FORMAT_PLAYER, transition, option, duration);
							
				insideTransition++;
				
				try {
					// If setCanvas notifies pageListener during this call, resetCanvas sees the
					// raised counter and delays the new canvas's schedule by the transition
					// duration.
					vcp.setCanvas(next);
					
					// For "Random", a concrete transition is picked at random, along with one of
					// its options when it has any, and the configured duration d is kept.
					if(transition.getKey().equals("Random")) {
						Transition newTransition 
							= RandomTransition.getRandomTransition();
						
						TransitionOption[] options = newTransition.getOptions();
						TransitionOption newOption = null;
								
						if(options != null && options.length != 0) {
							newOption = options[(int)(Math.random() * options.length)];

						}
						pageTransition = new PageTransitionObj(newTransition,
							newOption, pageTransition.d);
					}
					
	 			    
	 			    // This test uses the configured transition, so a "Random" setting always
	 			    // animates, even if the randomly picked transition is not NoTransition's
	 			    // equal.
	 			    if(!DefaultTransitions.NoTransition.equals(transition)){
	 			    	vcp.startTransition(canvas, next, pageTransition);
	 			    } 				
				} finally {
					// The finally block restores the counter even if setCanvas or startTransition
					// throws, so later page changes are not treated as transitions.
					insideTransition--;
				} 
			}	
		}
		
		public void pause(Playback playback) {}
		
		public void flush(Playback playback) {}
		
	}
	
	/**
	 * A disposed cached instance is replaced rather than reused. The table is looked up with a
	 * VCPKey built around the given panel.
	 */
	public static VisualPlayback get(ApplicationFrame appFrame,
			VisualCanvasPanel vcp) {
		
		String vcpTableKey = "VisualPlayback.vcpTableKey";
		VCPKey key = new VCPKey(vcp);
		
		Hashtable<VCPKey,VisualPlayback> vcpTable 
			= (Hashtable<VCPKey,VisualPlayback>)
				appFrame.getRootPane().getClientProperty(vcpTableKey);
		
		if(vcpTable == null) {
			vcpTable = new Hashtable<VCPKey,VisualPlayback>();
			appFrame.getRootPane().putClientProperty(vcpTableKey, vcpTable);
		}

		VisualPlayback playback = vcpTable.get(key);
		
		if(playback == null || playback.isDisposed()) {
			playback = new VisualPlayback(appFrame, vcp);
			vcpTable.put(key, playback);
		}
		
		return playback;
	}

	private VisualPlayback(ApplicationFrame appFrame,  VisualCanvasPanel vcp) {
		this.appFrame = appFrame;
		this.vcp = vcp;
		// This also stores the newest instance under KEY, replacing whatever was stored there
		// before.
		appFrame.getRootPane().putClientProperty(KEY,this);
		vcp.addPropertyChangeListener(pageListener);
		// The canvas already showing when the instance is built gets its schedule straight away.
		resetCanvas();
	}

	public void resetPage() {
		super.resetPage();
		resetCanvas();
	}
	
	/**
	 * Nothing happens without a panel, after disposal, or without a canvas. For example, with a
	 * 500 ms transition that is not NoTransition, audio scheduled during a transition starts at
	 * 500 instead of 0.
	 */
	private void resetCanvas() {
		if(vcp == null) return;
		if(isDisposed()) return;
		VisualCanvas canvas =  vcp.getCanvas();
		
		if(canvas != null) {
			DocumentEditor docEditor = vcp.getDocumentEditor();
			VisualCanvasSlideShowSettings settings 
				= SlideShowEditor.getSlideShowSettings(docEditor);
			AudioEntry audio = canvas.getAudioEntry();
			
			if( audio != null) { 
				volumeControl.add(audio);
				AudioScheduleItem audioTask = new AudioScheduleItem(audio);
				long startTime = 0;
				
				if(insideTransition > 0
						&& !DefaultTransitions.NoTransition.equals(settings.getTransitionName())) {
					startTime += settings.getTransitionDurationInMillis();
				}
				
				addScheduleItem(audioTask, startTime, false); 
			}
			
			addProgressScheduleItem();		
			vcp.getSelectionModel().setSelection(new DocumentNode[]{ canvas });
		}
	}
	
	/**
	 * All audio entries from the old control are moved to the new one, so audio that is already
	 * scheduled stays under volume control.
	 */
	public void setVolumeControl(VolumeControl vc) {
		if(volumeControl == vc) return;
		
		AudioEntry[] audio = new AudioEntry[0];
		if(volumeControl != null) {
			audio = volumeControl.removeAll();
		}
		
		volumeControl = vc;
		volumeControl.add(audio);
	}
	
	private void addProgressScheduleItem() {
		DocumentEditor docEditor = vcp.getDocumentEditor();
		VisualCanvasSlideShowSettings settings 
			= SlideShowEditor.getSlideShowSettings(docEditor);
		
		if(settings.isChangingAutomatically()) {
			long millis = settings.getDefaultSlideDurationInMillis();
			boolean transitionExists 
				= !DefaultTransitions.NoTransition.equals(settings.getTransitionName());
			
			VisualCanvas canvas = vcp.getCanvas();
			
			AudioEntry audio = canvas.getAudioEntry();
			
			if(audio != null) {
				// A slide lasts at least as long as its audio, plus one. For example, a default of
				// 3000 and an audio duration of 4.2 give max(3000, 4201) = 4201.
				millis = Math.max(millis, (long)(audio.getDuration() * 1000 + 1));					
			}
			
			ScheduleItem progressPageItem 
				= new ProgressPageItem(canvas);
			
			if(insideTransition > 0 && transitionExists) {
				// Continuing the example, a 500 ms transition moves the progress item to 4701.
				millis += settings.getTransitionDurationInMillis();				
			}	
			
			addScheduleItem(progressPageItem, millis, true);
		}
	}
	
	/** Table key that holds its panel weakly and matches only the identical, still reachable panel. */
	static class VCPKey {
		WeakReference<VisualCanvasPanel> ref;
		int hashCode;
		
		public VCPKey(VisualCanvasPanel vcp) {
			ref = new WeakReference<VisualCanvasPanel>(vcp);
			hashCode = vcp.hashCode();
		}
		
		public int hashCode() {
			return hashCode;
		}
		
		public boolean equals(Object object) {
			if(!(object instanceof VCPKey)) return false;
			VCPKey other = (VCPKey)object;
			// The hash is cached when the key is built, so it stays stable after collection. Keys
			// are equal only when both panels are still reachable and are the same object. A key
			// whose panel has been collected matches no key, not even itself.
			if(other.hashCode != hashCode) return false;
			
			VisualCanvasPanel myVCP = ref.get();
			VisualCanvasPanel otherVCP = other.ref.get();
			
			if(myVCP == null || otherVCP == null) return false;
			
			return myVCP == otherVCP;
			
		}
	}

}
