package com.t4l.transition;

import com.lowagie.text.pdf.PdfTransition;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.visual.VisualCanvas;

/**
 * Page transitions: which one a canvas uses, and the forms it takes in the player, in HTML
 * (Internet Explorer's Page-Enter filters) and in PDF.
 */
public class PageTransition implements PageTransitionConstants {

	/**
	 * Thrown when a transition has no equivalent in the requested form.
	 */
	public static class UnsupportedTransitionException extends RuntimeException {
		public UnsupportedTransitionException(String message) {
			super(message);
		}
	}

	/**
	 * Milliseconds.
	 */
	public static int getDefaultDuration() {
		return DEFAULT_DURATION;
	}

	/**
	 * The page transition to show when moving to the canvas: its own, else the background
	 * canvas's, else the slide show's. Null when there is none (or it's "no transition").
	 */
	public static PageTransitionObj resolvePageTransition(VisualCanvas canvas, VisualCanvas background, VisualCanvasSlideShowSettings settings) {
		// The canvas comes before the background. The first one that sets a transition wins, even
		// "no transition", which then also hides the slide show's.
		VisualCanvas[] sources = { canvas, background };
		for (int i = 0; i < sources.length; i++) {
			VisualCanvas c = sources[i];
			if (c != null && c.getPageTransition() != null) {
				Transition t = c.getPageTransition();
				if (DefaultTransitions.NoTransition.equals(t)) return null;
				return new PageTransitionObj(t, c.getPageTransitionOption(), c.getPageTransitionDuration());
			}
		}
		// The slide show's transition applies only when neither canvas sets one.
		if (settings != null) {
			Transition t = settings.getTransitionName();
			if (t != null && !DefaultTransitions.NoTransition.equals(t))
				return new PageTransitionObj(t, settings.getTransitionOption(), (int) settings.getTransitionDurationInMillis());
		}
		return null;
	}

	/**
	 * The transition in the given form: FORMAT_PLAYER gives a PageTransitionObj, FORMAT_HTML
	 * the text of an Internet Explorer Page-Enter filter (null for no transition), FORMAT_PDF a
	 * PdfTransition.
	 *
	 * @param duration milliseconds
	 */
	public static Object get(int format, Transition t, TransitionOption o, int duration) {
		// The player form keeps the values as they are, even a null transition.
		if (format == FORMAT_PLAYER) return new PageTransitionObj(t, o, duration);
		// A missing option or name becomes "", which picks the last branch of each choice.
		String option = o == null || o.getName() == null ? "" : o.getName();
		if (format == FORMAT_HTML) {
			if (t == null || DefaultTransitions.NoTransition.equals(t)) return null;
			// For example, 1500 ms gives "1.5".
			String seconds = String.valueOf(duration / 1000f);
			int code = -1;
			if (t.equals(BricTransitionRenderer.CIRCLE)) code = option.equals("in") ? 2 : 3;
			else if (t.equals(BricTransitionRenderer.SPLIT)) {
				if (option.equals("verticalIn")) code = 13;
				else if (option.equals("verticalOut")) code = 14;
				else if (option.equals("horizontalIn")) code = 15;
				else code = 16;
			} else if (t.equals(BricTransitionRenderer.PUSH)) {
				if (option.equals("right")) code = 6;
				else if (option.equals("up")) code = 4;
				else if (option.equals("down")) code = 5;
				else code = 7;
			} else if (t instanceof RandomTransition) code = 23;
			// Transitions without a code, such as the blends, use blendTrans.
			if (code < 0) return "blendTrans(Duration=" + seconds + ")";
			return "revealTrans(Duration=" + seconds + ",Transition=" + code + ")";
		}
		if (format == FORMAT_PDF) {
			// Rounded to whole seconds, at least 1: 400 ms gives 1, and 2600 ms gives 3.
			int seconds = Math.max(1, Math.round(duration / 1000f));
			int type;
			// Checked before the type, so no transition never throws.
			if (t == null || DefaultTransitions.NoTransition.equals(t)) return null;
			if (t.equals(BricTransitionRenderer.BLEND) || t.equals(BricTransitionRenderer.MOTION_BLEND)) type = PdfTransition.DISSOLVE;
			else if (t.equals(BricTransitionRenderer.CIRCLE)) type = option.equals("in") ? PdfTransition.INBOX : PdfTransition.OUTBOX;
			else if (t.equals(BricTransitionRenderer.SPLIT)) {
				if (option.equals("verticalIn")) type = PdfTransition.SPLITVIN;
				else if (option.equals("verticalOut")) type = PdfTransition.SPLITVOUT;
				else if (option.equals("horizontalIn")) type = PdfTransition.SPLITHIN;
				else type = PdfTransition.SPLITHOUT;
			} else if (t.equals(BricTransitionRenderer.PUSH)) {
				if (option.equals("right")) type = PdfTransition.LRWIPE;
				else if (option.equals("up")) type = PdfTransition.BTWIPE;
				else if (option.equals("down")) type = PdfTransition.TBWIPE;
				else type = PdfTransition.RLWIPE;
			} else throw new UnsupportedTransitionException(t.getKey());
			return new PdfTransition(type, seconds);
		}
		// Only FORMAT_PLAYER, FORMAT_HTML and FORMAT_PDF are accepted.
		throw new IllegalArgumentException("unknown page transition format: " + format);
	}
}
