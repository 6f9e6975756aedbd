/*
 * Keeps a zoom slider and zoom-in and zoom-out buttons in step with the frame's visual canvas
 * panel, in both directions. When the slider moves, the slider listener turns its value into a
 * magnification through the inverse of magToSlider and sends it to the canvas. When the canvas
 * zoom changes or the main panel is resized, updateControls rebuilds magToSlider, moves the slider
 * and enables or disables the zoom actions, while the adjustingSlider counter stops its own slider
 * moves from being sent back.
 */
package com.t4l.ib.pixie;

import com.t4l.border.PartialLineBorder;
import com.t4l.doc.swing.Inspector;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.LinearFunction;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PixieMagnificationPanel extends PixieAbstractToolbar {
	private static final long serialVersionUID = 1L;
	
	PixieFrame frame;
	
	LocalizedButton zoomOutButton;
	LocalizedButton zoomInButton;
	LocalizedSlider zoomSlider = new LocalizedSlider(0,100,0);
	
	/**
	 * Maps a magnification to a slider position; it is rebuilt in updateControls only when a
	 * canvas exists, which is also the only case in which the slider listener reads it.
	 */
	LinearFunction magToSlider;
	
	/**
	 * A counter that is greater than 0 while the slider is being updated to
	 * reflect the visual canvas panel's zoom. While it is greater than 0, slider
	 * change events must not be pushed back to the visual canvas panel (or we
	 * will get into endless loops).
	 */
	private int adjustingSlider;

	public PixieMagnificationPanel(PixieFrame frame) {
		super(true);
		this.frame = frame;
		
		zoomInButton= frame.actions.makeToolbarButton(
				frame.actions.zoomIn, false, false);
		zoomOutButton= frame.actions.makeToolbarButton(
				frame.actions.zoomOut, false, false);
		zoomSlider.setToolTipText(
				new LocalizedString.Basic("Pixie.zoomTip"));
		
		installUI();
		
		zoomSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				VisualCanvasPanel vcp= frame.getVisualCanvasPanel();
				
				if (vcp == null) {
					return;
				}
				
				int sliderValue= zoomSlider.getValue();
				double magnification= magToSlider.evaluateInverse(sliderValue);

				// The magnification is sent to the canvas only when the change came from the user
				// or from zoomIn or zoomOut, not from updateControls.
				if (adjustingSlider==0) {
					vcp.setZoom(magnification);
				}
			}
		});
		
		frame.addVCPPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals("zoom"))
					updateControls();
			}
		});
		
		frame.getMainPanel().addComponentListener(new ComponentAdapter(){
			@Override
			public void componentResized(ComponentEvent e) {
				// A resize may change the zoom-to-fit value read in updateControls, so the slider
				// mapping is rebuilt.
				updateControls();
			}
		});
			
		zoomSlider.setOpaque(false);
		
		updateControls();
	}
	
	public void zoomIn() {
		int sliderValue= zoomSlider.getValue();
		// Each step is ten slider units, clamped to the slider's range: from 95, zoomIn gives 105,
		// which is clamped to 100; setValue then fires the listener that applies the zoom.
		sliderValue += 10;
		sliderValue= Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
		zoomSlider.setValue(sliderValue);
	}
	
	public void zoomOut() {
		int sliderValue= zoomSlider.getValue();
		sliderValue -= 10;
		sliderValue= Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
		zoomSlider.setValue(sliderValue);
	}

	protected void installUI() {
		
		add(zoomOutButton,8,3,false);
		add(zoomSlider,3,3,true);
		add(zoomInButton,3,8,false);
		
		setBorder(new PartialLineBorder(new Color(0x577DAE),true,false,false,false));
		
		Inspector.standardize(this,null);
	}
	
	static DecimalFormat format= new DecimalFormat("0");
	
	protected void updateControls() {
		VisualCanvasPanel vcp= frame.getVisualCanvasPanel();
		
		// Every zoom control and action is disabled when there is no canvas or it is not on
		// screen.
		zoomSlider.setEnabled(vcp!=null && vcp.isShowing());
		frame.actions.zoomIn.setEnabled(vcp!=null && vcp.isShowing());
		frame.actions.zoomOut.setEnabled(vcp!=null && vcp.isShowing());
		frame.actions.zoomToActual.setEnabled(vcp!=null && vcp.isShowing());
		frame.actions.zoomToFit.setEnabled(vcp!=null && vcp.isShowing());

		if (vcp==null) return;
		
		adjustingSlider++;
		try {
			double min = vcp.getZoom("ZOOM TO FIT");
			double[] range = vcp.getZoomRange();
	
			// The zoom-to-fit value is clamped into the canvas's zoom range before it becomes the
			// first argument of the mapping.
			min = Math.max(range[0], min);
			min = Math.min(range[1], min);
	
			magToSlider = new LinearFunction(min,0,10,100);
	
			double zoom = vcp.getZoom();
			
			// An infinite slope means no zoom can be placed on the slider, so the buttons and
			// slider are disabled and the slider is parked at its minimum.
			if (Double.isInfinite(magToSlider.slope)) {
				zoomInButton.setEnabled(false);
				zoomSlider.setEnabled(false);
				zoomOutButton.setEnabled(false);
				zoomSlider.setValue(zoomSlider.getMinimum());
			} else {
				// Adding 0.5 before the cast rounds to the nearest position, so 42.6 becomes 43;
				// the result is then clamped to 0..100.
				int sliderValue= (int)(magToSlider.evaluate(zoom)+0.5);
				sliderValue= Math.min(zoomSlider.getMaximum(), Math.max(sliderValue, zoomSlider.getMinimum()));
				zoomSlider.setValue(sliderValue);
				// Zoom in and zoom out stay enabled only if they were already enabled above and
				// the slider is not at the matching end.
				frame.actions.zoomIn.setEnabled(frame.actions.zoomIn.isEnabled() && sliderValue!=zoomSlider.getMaximum());
				frame.actions.zoomOut.setEnabled(frame.actions.zoomOut.isEnabled() && sliderValue!=zoomSlider.getMinimum());
			}

			// The format has no decimals, so a zoom of 1.25 is shown as 125.
			String text= Strings.Get("Pixie.zoomPercentTip", format.format(zoom*100));
			zoomSlider.putClientProperty("TouchableSliderUI.displayedText", text);
		} finally {
			adjustingSlider--;
		}
	}
}
