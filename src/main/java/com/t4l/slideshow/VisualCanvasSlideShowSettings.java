/*
 * Holds the play and export options of a slide show as plain fields with defaults, and reports
 * each setter call to registered listeners through a lazily created PropertyChangeSupport, under
 * an upper-case name such as SLIDE_DURATION. Settings start from the defaults, from the attributes
 * of a saved XML element, or from another instance through assign, which routes each value through
 * its setter so listeners hear of it. The theme, display mode and listener support are transient,
 * so a deserialized object has none of them until they are set or a listener is added again.
 */
package com.t4l.slideshow;

import com.t4l.transition.DefaultTransitions;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * How the pages of a document are played as a slide show and exported: slide and transition
 * timing, the transition, background sound, theme and the options of the HTML export.
 * Each change is reported to the property change listeners under the property's name.
 */
public class VisualCanvasSlideShowSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Five seconds per slide, kept until a setter or a saved element changes it.
	 */
	public static final long DEFAULT_SLIDE_DURATION = 5000L;

	/**
	 * One second per transition.
	 */
	public static final long DEFAULT_TRANSITION_DURATION = 1000L;

	/**
	 * Never null: the constructor turns null into an empty string, cloneSettings passes it on and
	 * toString shows it.
	 */
	final String prefix;

	long slideDurationInMillis = DEFAULT_SLIDE_DURATION;
	long transitionDurationInMillis = DEFAULT_TRANSITION_DURATION;
	Transition transitionName = DefaultTransitions.NoTransition;
	TransitionOption transitionOption = DefaultTransitions.NoOption;
	boolean looping = false;
	boolean changingManually = false;
	boolean waitingForSound = true;
	boolean orderRandom = false;
	boolean alphabetical = false;
	boolean inverseAlphabetical = false;
	boolean hideStudentName = false;
	boolean autohideControlBar = false;
	boolean exportEnabled = true;
	boolean usingBackgroundSound = false;
	File backgroundSoundFile;
	String backgroundSoundFileName;
	float backgroundSoundVolume = 1f;
	/**
	 * Transient, so it is null after deserialization.
	 */
	transient SlideShowTheme currentTheme;
	Dimension dimensions;
	/**
	 * Transient as well, so it is null after deserialization.
	 */
	transient DisplayMode displayMode;
	boolean htmlIncludingTitlePage = false;
	String htmlTitlePageText = "";
	boolean htmlIncludingRunningText = false;
	String htmlRunningText = "";
	int htmlExportDestination = 0;
	/**
	 * Values without a field of their own, stored by put; assign replaces the map with a shallow
	 * copy, so two settings then share the stored objects but not the map.
	 */
	Map<String, Object> extraValues = new HashMap<String, Object>();

	/**
	 * Created by the first addPropertyChangeListener; while it is null, firePropertyChange does
	 * nothing, so setters on a fresh or deserialized object notify no one.
	 */
	transient PropertyChangeSupport changeSupport;

	/** @param prefix the start of the names this object's properties are reported under. */
	public VisualCanvasSlideShowSettings(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
	}

	/** Reads the settings saved as attributes of the element; a null element gives the defaults. */
	public VisualCanvasSlideShowSettings(Element element, Map<?, ?> resources) {
		// Starts from the defaults with an empty prefix, so any attribute the element lacks keeps
		// its default value.
		this("");
		if (element == null)
			return;
		// DOM getAttribute gives an empty string for an absent attribute, which keeps the default;
		// text that is not a whole number makes Long.parseLong throw NumberFormatException out of
		// the constructor.
		slideDurationInMillis = getLong(element, "slideDuration", slideDurationInMillis);
		transitionDurationInMillis = getLong(element, "transitionDuration", transitionDurationInMillis);
		looping = getBoolean(element, "looping", looping);
		changingManually = getBoolean(element, "changingManually", changingManually);
		waitingForSound = getBoolean(element, "waitingForSound", waitingForSound);
		orderRandom = getBoolean(element, "orderRandom", orderRandom);
		hideStudentName = getBoolean(element, "hideStudentName", hideStudentName);
		autohideControlBar = getBoolean(element, "autohideControlBar", autohideControlBar);
		usingBackgroundSound = getBoolean(element, "usingBackgroundSound", usingBackgroundSound);
		// An empty or absent volume keeps 1; text that is not a float throws
		// NumberFormatException.
		String volume = element.getAttribute("backgroundSoundVolume");
		if (volume != null && volume.length() > 0)
			backgroundSoundVolume = Float.parseFloat(volume);
		// A non-empty name is kept without a file, so getBackgroundSoundFileName returns it while
		// getBackgroundSoundFile stays null.
		String soundName = element.getAttribute("backgroundSoundFileName");
		if (soundName != null && soundName.length() > 0)
			backgroundSoundFileName = soundName;
		htmlIncludingTitlePage = getBoolean(element, "htmlIncludingTitlePage", htmlIncludingTitlePage);
		htmlIncludingRunningText = getBoolean(element, "htmlIncludingRunningText", htmlIncludingRunningText);
		// Checked with hasAttribute rather than for emptiness, so an attribute that is present but
		// empty still sets the running text, to an empty string.
		if (element.hasAttribute("htmlRunningText"))
			htmlRunningText = element.getAttribute("htmlRunningText");
	}

	/**
	 * Returns defaultValue for an absent or empty attribute; otherwise the text must be a decimal
	 * long, e.g. "2500" gives 2500 and "2.5" throws NumberFormatException.
	 */
	private static long getLong(Element e, String name, long defaultValue) {
		String s = e.getAttribute(name);
		if (s == null || s.length() == 0)
			return defaultValue;
		return Long.parseLong(s);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" read as false
	 * rather than as the default.
	 */
	private static boolean getBoolean(Element e, String name, boolean defaultValue) {
		String s = e.getAttribute(name);
		if (s == null || s.length() == 0)
			return defaultValue;
		return Boolean.valueOf(s).booleanValue();
	}

	// ------------------------------------------------------------------
	// copies
	// ------------------------------------------------------------------

	public VisualCanvasSlideShowSettings cloneSettings() {
		// The copy has no listeners yet, so the setters called by assign notify no one.
		VisualCanvasSlideShowSettings copy = new VisualCanvasSlideShowSettings(prefix);
		copy.assign(this);
		return copy;
	}

	/** Takes on every value of the other settings, telling the listeners of each change. */
	public void assign(VisualCanvasSlideShowSettings s) {
		// Each value goes through its setter so listeners hear of it; PropertyChangeSupport drops
		// events whose old and new values are equal and non-null, so only values that differ are
		// reported.
		setDefaultSlideDurationInMillis(s.slideDurationInMillis);
		setTransitionDurationInMillis(s.transitionDurationInMillis);
		setTransitionName(s.transitionName);
		setTransitionOption(s.transitionOption);
		setLooping(s.looping);
		setChangingManually(s.changingManually);
		setWaitingForSound(s.waitingForSound);
		setOrderRandom(s.orderRandom);
		// These two have no setter here and are copied without an event.
		alphabetical = s.alphabetical;
		inverseAlphabetical = s.inverseAlphabetical;
		setHideStudentName(s.hideStudentName);
		setAutohideControlBar(s.autohideControlBar);
		setExportEnabled(s.exportEnabled);
		setUsingBackgroundSound(s.usingBackgroundSound);
		// Passes the stored name, which may be null, so the copy's getBackgroundSoundFileName
		// falls back to the file's name just as the source's does.
		setBackgroundSoundFile(s.backgroundSoundFile, s.backgroundSoundFileName);
		setBackgroundSoundVolume(s.backgroundSoundVolume);
		// The theme and display mode objects are shared, not copied.
		setCurrentTheme(s.currentTheme);
		// A new Dimension, so resizing one object's dimensions leaves the other's unchanged.
		setDimensions(s.dimensions == null ? null : new Dimension(s.dimensions));
		setDisplayMode(s.displayMode);
		setHtmlIncludingTitlePage(s.htmlIncludingTitlePage);
		setHtmlTitlePageText(s.htmlTitlePageText);
		setHtmlIncludingRunningText(s.htmlIncludingRunningText);
		setHtmlRunningText(s.htmlRunningText);
		setHtmlExportDestination(s.htmlExportDestination);
		// Replaced without an event; values put on this object that the source lacks are dropped.
		extraValues = new HashMap<String, Object>(s.extraValues);
	}

	// ------------------------------------------------------------------
	// listeners
	// ------------------------------------------------------------------

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		// Created lazily; add and remove are synchronized so two first registrations cannot each
		// create their own support.
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(l);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		// Removing before any add does nothing.
		if (changeSupport != null)
			changeSupport.removePropertyChangeListener(l);
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		// Read once into a local so the null check and the call use the same object even while
		// another thread adds a listener.
		PropertyChangeSupport support = changeSupport;
		if (support != null)
			support.firePropertyChange(name, oldValue, newValue);
	}

	/** Any other value, kept under its key. */
	public void put(String key, Object value) {
		// The event is fired under the key itself, with null as the old value for a key not stored
		// before.
		Object old = extraValues.put(key, value);
		firePropertyChange(key, old, value);
	}

	public Object get(String key) {
		return extraValues.get(key);
	}

	// ------------------------------------------------------------------
	// timing
	// ------------------------------------------------------------------

	public long getDefaultSlideDurationInMillis() {
		return slideDurationInMillis;
	}

	public void setDefaultSlideDurationInMillis(long millis) {
		long old = slideDurationInMillis;
		slideDurationInMillis = millis;
		// Boxed to Long for the event; setting the value it already has fires nothing.
		firePropertyChange("SLIDE_DURATION", old, millis);
	}

	public float getDefaultSlideDurationInSecs() {
		// E.g. 5000 ms gives 5.0 and 2500 ms gives 2.5.
		return slideDurationInMillis / 1000f;
	}

	public void setDefaultSlideDurationInSecs(float secs) {
		// Rounded to the nearest millisecond in double arithmetic: 2.5 s gives 2500 ms, 0.0004 s
		// gives 0 ms.
		setDefaultSlideDurationInMillis(Math.round(secs * 1000.0));
	}

	public long getTransitionDurationInMillis() {
		return transitionDurationInMillis;
	}

	public void setTransitionDurationInMillis(long millis) {
		long old = transitionDurationInMillis;
		transitionDurationInMillis = millis;
		firePropertyChange("TRANSITION_DURATION", old, millis);
	}

	public float getTransitionDurationInSecs() {
		return transitionDurationInMillis / 1000f;
	}

	public void setTransitionDurationInSecs(float secs) {
		// Same rounding as the slide duration, e.g. 1.25 s gives 1250 ms.
		setTransitionDurationInMillis(Math.round(secs * 1000.0));
	}

	public Transition getTransitionName() {
		return transitionName;
	}

	public void setTransitionName(Transition t) {
		Transition old = transitionName;
		transitionName = t;
		firePropertyChange("TRANSITION_NAME", old, t);
	}

	public TransitionOption getTransitionOption() {
		return transitionOption;
	}

	public void setTransitionOption(TransitionOption option) {
		TransitionOption old = transitionOption;
		transitionOption = option;
		firePropertyChange("TRANSITION_OPTION", old, option);
	}

	public boolean isLooping() {
		return looping;
	}

	public void setLooping(boolean b) {
		boolean old = looping;
		looping = b;
		firePropertyChange("LOOPING", old, b);
	}

	public boolean isChangingManually() {
		return changingManually;
	}

	public boolean isChangingAutomatically() {
		// Derived from changingManually; there is no field and no event of its own.
		return !changingManually;
	}

	public void setChangingManually(boolean b) {
		boolean old = changingManually;
		changingManually = b;
		firePropertyChange("CHANGING_MANUALLY", old, b);
	}

	public boolean isWaitingForSound() {
		return waitingForSound;
	}

	public void setWaitingForSound(boolean b) {
		boolean old = waitingForSound;
		waitingForSound = b;
		firePropertyChange("WAITING_FOR_SOUND", old, b);
	}

	public boolean isOrderRandom() {
		return orderRandom;
	}

	public void setOrderRandom(boolean b) {
		boolean old = orderRandom;
		orderRandom = b;
		firePropertyChange("ORDER_RANDOM", old, b);
	}

	public boolean isAlphabetical() {
		return alphabetical;
	}

	public boolean isInverseAlphabetical() {
		return inverseAlphabetical;
	}

	// ------------------------------------------------------------------
	// presentation
	// ------------------------------------------------------------------

	public boolean isHideStudentName() {
		return hideStudentName;
	}

	public void setHideStudentName(boolean b) {
		boolean old = hideStudentName;
		hideStudentName = b;
		firePropertyChange("HIDE_STUDENT_NAME", old, b);
	}

	public boolean isAutohideControlBar() {
		return autohideControlBar;
	}

	public void setAutohideControlBar(boolean b) {
		boolean old = autohideControlBar;
		autohideControlBar = b;
		firePropertyChange("AUTOHIDE_CONTROL_BAR", old, b);
	}

	public boolean isExportEnabled() {
		return exportEnabled;
	}

	public void setExportEnabled(boolean b) {
		boolean old = exportEnabled;
		exportEnabled = b;
		firePropertyChange("EXPORT_ENABLED", old, b);
	}

	public SlideShowTheme getCurrentTheme() {
		return currentTheme;
	}

	public void setCurrentTheme(SlideShowTheme theme) {
		SlideShowTheme old = currentTheme;
		currentTheme = theme;
		firePropertyChange("CURRENT_THEME", old, theme);
	}

	/** The size the slides are shown at, or null for the size of the pages. */
	public Dimension getDimensions() {
		return dimensions;
	}

	public void setDimensions(Dimension d) {
		Dimension old = dimensions;
		// Stored as given, not copied, so changing that object later changes these settings
		// without an event.
		dimensions = d;
		firePropertyChange("DIMENSIONS", old, d);
	}

	/** The screen mode a full-screen show switches to, or null to keep the current one. */
	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(DisplayMode mode) {
		DisplayMode old = displayMode;
		displayMode = mode;
		firePropertyChange("DISPLAY_MODE", old, mode);
	}

	// ------------------------------------------------------------------
	// sound
	// ------------------------------------------------------------------

	public boolean isUsingBackgroundSound() {
		return usingBackgroundSound;
	}

	public void setUsingBackgroundSound(boolean b) {
		boolean old = usingBackgroundSound;
		usingBackgroundSound = b;
		firePropertyChange("USING_BACKGROUND_SOUND", old, b);
	}

	public File getBackgroundSoundFile() {
		return backgroundSoundFile;
	}

	/** The name shown for the sound; the file's name unless another was given. */
	public String getBackgroundSoundFileName() {
		// A stored name wins; only with no name and a file does the file's own name come back,
		// e.g. a null name and a file named song.wav give song.wav.
		if (backgroundSoundFileName == null && backgroundSoundFile != null)
			return backgroundSoundFile.getName();
		return backgroundSoundFileName;
	}

	public void setBackgroundSoundFile(File file) {
		// A null file also clears the name.
		setBackgroundSoundFile(file, file == null ? null : file.getName());
	}

	public void setBackgroundSoundFile(File file, String name) {
		File old = backgroundSoundFile;
		backgroundSoundFile = file;
		backgroundSoundFileName = name;
		// Only the file is reported, so a call that changes just the name, with the same file,
		// fires no event.
		firePropertyChange("BACKGROUND_SOUND_FILE", old, file);
	}

	public float getBackgroundSoundVolume() {
		return backgroundSoundVolume;
	}

	public void setBackgroundSoundVolume(float volume) {
		float old = backgroundSoundVolume;
		// Stored as given, with no range check.
		backgroundSoundVolume = volume;
		firePropertyChange("BACKGROUND_SOUND_VOLUME", old, volume);
	}

	// ------------------------------------------------------------------
	// HTML export
	// ------------------------------------------------------------------

	public boolean isHtmlIncludingTitlePage() {
		return htmlIncludingTitlePage;
	}

	public void setHtmlIncludingTitlePage(boolean b) {
		boolean old = htmlIncludingTitlePage;
		htmlIncludingTitlePage = b;
		firePropertyChange("HTML_INCLUDE_TITLE_PAGE", old, b);
	}

	public String getHtmlTitlePageText() {
		return htmlTitlePageText;
	}

	public void setHtmlTitlePageText(String s) {
		String old = htmlTitlePageText;
		htmlTitlePageText = s;
		firePropertyChange("HTML_TITLE_PAGE_TEXT", old, s);
	}

	public boolean isHtmlIncludingRunningText() {
		return htmlIncludingRunningText;
	}

	public void setHtmlIncludingRunningText(boolean b) {
		boolean old = htmlIncludingRunningText;
		htmlIncludingRunningText = b;
		firePropertyChange("HTML_INCLUDE_RUNNING_TEXT", old, b);
	}

	public String getHtmlRunningText() {
		return htmlRunningText;
	}

	public void setHtmlRunningText(String s) {
		String old = htmlRunningText;
		htmlRunningText = s;
		firePropertyChange("HTML_RUNNING_TEXT", old, s);
	}

	public int getHtmlExportDestination() {
		return htmlExportDestination;
	}

	public void setHtmlExportDestination(int destination) {
		int old = htmlExportDestination;
		htmlExportDestination = destination;
		firePropertyChange("HTML_EXPORT_DESTINATION", old, destination);
	}

	public String toString() {
		// Shows only the prefix, slide duration and transition.
		return "VisualCanvasSlideShowSettings[" + prefix + " slide=" + slideDurationInMillis + "ms transition="
				+ transitionName + "]";
	}
}
