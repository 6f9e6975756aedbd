package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.xml.DomFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * <p>Describes a task and events related to it. TaskDescriptions are intended for use as a simple mechanism for 
 * communicating the status of a potentially long-running operation. TaskDescriptions have four significant properties 
 * related to their state of completion:</p>
 * <ul>
 * <li><b>progress</b>: an integer related to <b>max</b> indication of the percentage completion of the operation</li>
 * <li><b>note</b>: a descriptive note about the progress</li>
 * <li><b>indeterminate</b>: an indication that the progress property should be ignored, because it is unknown. This 
 * value defaults to true.</li>
 * <li><b>cancelled</b>: an indication that the operation which the TaskDescription is intended to describe
 * has been cancelled.</li>
 * </ul>
 */
public class TaskDescription implements Cancellable, Serializable{
	private final static long serialVersionUID = 1;

	/**
	 * This property name is reserved to represent the max value
	 */
	public static final String PROPERTY_MAX = "max";
	
	/**
	 * This property name is reserved to represent the progress value
	 */
	public static final String PROPERTY_PROGRESS = "progress";
	/**
	 * This property name is reserved to represent the note value
	 */
	public static final String PROPERTY_NOTE = "note";
	/**
	 * This property name is reserved to represent whether the TaskDescription should be considered indeterminate
	 */
	public static final String PROPERTY_INDETERMINATE = "indeterminate";
	/**
	 * This property name is reserved to represent the title
	 */
	public static final String PROPERTY_TITLE = "title";
	/**
	 * This property name is reserved to represent whether the task is finished
	 */
	public static final String PROPERTY_FINISHED = "finished";
	/**
	 * This property name is reserved to represent whether the task has been cancelled
	 */
	public static final String PROPERTY_CANCELLED = "cancelled";
	
	protected int max=-1;
	protected int progress=0;
	protected String note="";
	protected String title="";
	protected boolean indeterminate=false;
	protected boolean finished=false;
	protected boolean cancelled=false;
	protected Hashtable<String, String> table=null;
	protected transient Vector<PropertyChangeListener> listeners;
	protected transient Vector<ChangeListener> cancelListeners;
	private RuntimeException firstCancellation;
	
	/**
	 * Constructor for a specific task.
	 * 
	 * @param note a descriptive note about the task
	 * @param title the title of the task
	 */
	public TaskDescription(String note, String title){
		// Starts at 0 of 100 and then marks progress indeterminate, so a task built without
		// figures still carries a usable range once real progress arrives.
		this(0,100,note,title);
		setIndeterminate(true);
	}
	
	/**
	 * Constructor for a specific task.
	 * 
	 * @param progress current progress
	 * @param maximum a value for progress considered to be completion
	 * @param note a descriptive note about the task
	 * @param title the title of the task
	 */
	public TaskDescription(int progress, int maximum, String note, String title){
		// Listeners must exist before any setter runs, because every setter fires change events
		// through both listener vectors.
		initListeners();
		// The field already defaults to false, so this call changes nothing and fires no event; it
		// only states the starting mode.
		setIndeterminate(false);
		setProgress(progress);
		// The maximum field starts at -1, so this always fires a "max" event unless the caller
		// passes -1.
		setMaximum(maximum);
		setNote(note);
		setTitle(title);
	}
	
	private void initListeners(){
		listeners = new Vector<PropertyChangeListener>();
		cancelListeners = new Vector<ChangeListener>();
	}
	
	/**
	 * Constructor
	 */	
	public TaskDescription(){
		this(0,100,"","");
		setIndeterminate(true);
	}
	
	/**
	 * Copies all the properties of the specified task
	 * 
	 * @param desc copy all properties from this task
	 */
	public synchronized void assign(TaskDescription desc){
		// Progress and maximum are copied together so listeners never see the new progress against
		// the old maximum. This also clears indeterminate, which is why the copied indeterminate
		// flag is applied after it.
		setProgress(desc.getProgress(), desc.getMaximum());
		setNote(desc.getNote());
		setTitle(desc.getTitle());
		setIndeterminate(desc.isIndeterminate());
		setFinished(desc.isFinished());
		setCancelled(desc.isCancelled());
		final String[] theirKeys = desc.getKeys();
		// If the source has no custom keys, every local key is removed. Otherwise local keys
		// absent from the source read back as null, and setValue with null removes them.
		if(theirKeys.length == 0) removeAllValues();
		else{
			String[] myKeys = getKeys();
			for(int i=0; i<myKeys.length; i++){
				String otherValue = desc.getValue(myKeys[i]);
				setValue(myKeys[i], otherValue);
			}
			// The second pass adds keys that exist only in the source; keys already handled are
			// set again without firing, since their values are now equal.
			for(int i=0; i<theirKeys.length; i++){
				String otherValue = desc.getValue(theirKeys[i]);
				setValue(theirKeys[i], otherValue);
			}
		}
	}
	
	/**
	 * Retrieves all keys used in this TaskDescription
	 * 
	 * @return an array containing all of the keys
	 */
	public synchronized String[] getKeys(){
		// The table is created lazily on the first setValue, so null means no custom keys have
		// ever been set.
		if(table==null) return new String[0];
		Vector<String> list = new Vector<String>();
		Enumeration<String> e = table.keys();
		while(e.hasMoreElements()) list.add(e.nextElement());
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Adds the specified PropertyChangeListener to the list of listeners
	 * 
	 * @param l the listener to add
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l){
		// A listener that is already registered is not added twice, so it is notified only once
		// per change.
		if(listeners.contains(l)) return;
		listeners.add(l);
	}
	
	/**
	 * Removes the specified PropertyChangeListener from the list of listeners
	 * 
	 * @param l the listener to remove
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener l){
		listeners.remove(l);
	}
	
	/**
	 * Sets the specified key-value pair. If value is null, the key will be removed from the properties.
	 * 
	 * @param key the name of the property
	 * @param value the value of the property
	 * @return true if the value of the key changed as a result of this operation
	 */
	public synchronized boolean setValue(String key, String value){
		// The built-in properties are kept out of the table so the typed fields remain the only
		// copy of them. Note that "title" is not rejected here.
		rejectReservedKey(key);
		if(table==null) table = new Hashtable<String, String>();
		String oldValue;
		boolean returnValue;
		// A null value means removal. The return value is true only when a key was actually
		// present.
		if(value==null){
			oldValue = table.remove(key);
			returnValue = (oldValue!=null);
		}else{
			oldValue = table.get(key);
			table.put(key, value);
			// Putting an equal value reports no change and fires no event.
			returnValue = !value.equals(oldValue);
		}
		if(returnValue) firePropertyChangeListeners(key, oldValue, value);
		return returnValue;
	}
	
	/**
	 * Returns the value associated with a key
	 * 
	 * @param key the key whose value must be retrieved
	 * @return the value associated with the key
	 */
	public synchronized String getValue(String key){
		rejectReservedKey(key);
		if(table==null) return null;
		return table.get(key);
	}
	
	private void rejectReservedKey(String key){
		if(PROPERTY_MAX.equals(key)) throw new IllegalArgumentException("\""+PROPERTY_MAX+"\" is reserved. " +
				"Use getMaximum()/setMaximum()");
		if(PROPERTY_PROGRESS.equals(key)) throw new IllegalArgumentException("\""+PROPERTY_PROGRESS+"\" is reserved. " +
				"Use getProgress()/setProgress()");
		if(PROPERTY_NOTE.equals(key)) throw new IllegalArgumentException("\""+PROPERTY_NOTE+"\" is reserved. " +
				"Use getNote()/setNote()");
		if(PROPERTY_INDETERMINATE.equals(key)) throw new IllegalArgumentException("\""+PROPERTY_INDETERMINATE+"\" is reserved. " +
				"Use isIndeterminate()/setIndeterminate()");
		if(PROPERTY_FINISHED.equals(key)) throw new IllegalArgumentException("\""+PROPERTY_FINISHED+"\" is reserved. " +
				"Use isFinished()/setFinished()");
		if(PROPERTY_CANCELLED.equals(key)) throw new IllegalArgumentException("\""+PROPERTY_CANCELLED+"\" is reserved. " +
				"Use isCancelled()/setCancelled()");
	}
	
	/**
	 * Listeners run on the calling thread, which usually holds this object's lock. An exception
	 * from one listener is printed and the rest are still notified.
	 */
	protected void firePropertyChangeListeners(String property, Object oldValue, Object newValue){
		for(int i=0; i<listeners.size(); i++){
			PropertyChangeListener l = listeners.get(i);
			try{
				l.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Cancel listeners hear only the change to cancelled=true, never the reset to false.
		if(PROPERTY_CANCELLED.equals(property) && Boolean.TRUE.equals(newValue)){
			for(int i=0; i<cancelListeners.size(); i++){
				ChangeListener l = cancelListeners.get(i);
				try{
					l.stateChanged(new ChangeEvent(this));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
		
	/**
	 * Sets the maximum value of progress
	 * 
	 * @param i the value of the denominator of the fraction
	 * @return  true if the value changed as a result of this operation
	 */
	public synchronized boolean setMaximum(int i){
		if(max == i) return false;
		int oldMax = max;
		max = i;
		firePropertyChangeListeners(PROPERTY_MAX, new Integer(oldMax), new Integer(i));
		return true;
	}
	
	/**
	 * Sets both the maximum and the progress of the TaskDescription. This method is provided for use cases which 
	 * demand that the TaskDescription's properties always display a <em>consistent</em> state. Although synchronization 
	 * makes it impossible for the properties to ever be <em>inconsistent</em>, synchronization is not sufficient to 
	 * obtain atomic semantics.
	 * 
	 * @param progress numerator used for calculating a percentage of progress
	 * @param max denominator used for calculating a percentage of progress
	 * @return true if the value changed as a result of this operation
	 */
	public synchronized boolean setProgress(int progress, int max){
		// Returns early only when both values are unchanged. Events then fire for progress and max
		// even if only one of them changed.
		if(this.progress == progress && this.max == max) return false;
		int oldProgress = this.progress;
		int oldMax = this.max;
		this.progress = progress;
		this.max = max;
		firePropertyChangeListeners(PROPERTY_PROGRESS, new Integer(oldProgress), new Integer(progress));
		firePropertyChangeListeners(PROPERTY_MAX, new Integer(oldMax), new Integer(max));
		// Supplying concrete figures implies a determinate task, so indeterminate is cleared after
		// the values are set.
		setIndeterminate(false);
		return true;
	}
	
	/**
	 * Returns the max percentage
	 * 
	 * @return the value of the denominator of the fraction
	 */
	public synchronized int getMaximum(){
		return max;
	}
	
	/**
	 * Returns the value of the numerator 
	 * 
	 * @return the progress as a percentage
	 */
	public synchronized int getProgress(){
		return progress;
	}
	
	/**
	 * Sets the value of the numerator percentage
	 * 
	 * @param nv numerator of the progress fraction
	 * @return true if the value changed as a result of this operation
	 */
	public synchronized boolean setProgress(int nv){
		if(progress == nv) return false;
		int oldProgress = progress;
		progress = nv;
		firePropertyChangeListeners(PROPERTY_PROGRESS, new Integer(oldProgress), new Integer(progress));
		return true;
	}
	
	/**
	 * Invokes the processing of cancellation, if cancellation has been indicated
	 */
	public void checkCancellation(){
		if(firstCancellation!=null || isCancelled()){
			// The exception raised at the first cancel() is attached as the cause, so the stack
			// trace points to where cancellation was requested.
			UserCancelledException e = new UserCancelledException();
			e.initCause(firstCancellation);
			throw e;
		}
	}
	
	/**
	 * Marks this TaskDescription as having been cancelled. 
	 * Note the first time that an exception is cancelled, its stack trace will be captured. 
	 * Subsequent invocations of cancel() will not capture stack traces unless clearStatus() is called between cancellations.
	 */
	public synchronized void cancel(){
		// Only the first cancel() keeps its stack trace until clearStatus() resets it.
		if(firstCancellation==null){
			firstCancellation = new TechnicalException("cancel() invoked");
		}
		setCancelled(true);
	}
	
	/**
	 * Indicates whether this TaskDescription has been cancelled
	 * 
	 * @return true if this TaskDescription has been cancelled
	 */
	public synchronized boolean isCancelled(){
		return cancelled;
	}
	
	/**
	 * Clearing the flag is only reachable through clearStatus(), assign() or loadXML().
	 */
	protected synchronized boolean setCancelled(boolean b){
		if(cancelled==b) return false;
		cancelled = b;
		firePropertyChangeListeners(PROPERTY_CANCELLED, new Boolean(!b), new Boolean(b));
		return true;
	}
	
	/**
	 * Sets cancelled=false, finished=false, indeterminate=true, progress=0, title="", and note="". Also clears the 
	 * cancellation stack trace.
	 * 
	 * @return true if the values changed as a result of this operation
	 */
	public synchronized boolean clearStatus(){
		// The maximum and the custom values are left as they are.
		boolean returnStatus = false;
		// The stored trace is cleared first, so checkCancellation() stops throwing even before
		// listeners hear cancelled=false.
		firstCancellation = null;
		if(setProgress(0)) returnStatus = true;
		if(setTitle("")) returnStatus = true;
		if(setNote("")) returnStatus = true;
		if(setIndeterminate(true)) returnStatus = true;
		if(setCancelled(false)) returnStatus = true;
		if(setFinished(false)) returnStatus = true;
		return returnStatus;
	}
	
	/**
	 * Sets the title of what is being described
	 * 
	 * @param s the title to set
	 * @return true if the value changed as a result of this operation
	 */
	public synchronized boolean setTitle(String s){
		// Null is rejected because the title is always written as an XML attribute and compared
		// with equals.
		if(s==null) throw new NullPointerException();
		if(s.equals(title)) return false;
		String oldTitle = title;
		title = s;
		firePropertyChangeListeners(PROPERTY_TITLE, oldTitle, title);
		return true;
	}
	
	/**
	 * Returns title
	 * 
	 * @return the title
	 */
	public synchronized String getTitle(){
		return title;
	}
	
	/**
	 * Marks progress as being indeterminate
	 * 
	 * @param b if false, any calculations involving this TaskDescription should utilize progress and maximum. Otherwise,
	 * maximum should be disregarded.
	 * @return true if the value changed as a result of this operation
	 */
	public synchronized boolean setIndeterminate(boolean b){
		if(indeterminate == b) return false;
		indeterminate = b;
		firePropertyChangeListeners(PROPERTY_INDETERMINATE, new Boolean(!b), new Boolean(b));
		return true;
	}
	
	/**
	 * Indicates whether the progress of this TaskDescription is indeterminate
	 * 
	 * @return true if progress is indeterminate
	 */
	public synchronized boolean isIndeterminate(){
		return indeterminate;
	}
	
	/**
	 * Returns whether the operation described by this TaskDescription is finished.
	 * 
	 * @return true if the described operation has finished.
	 */
	public synchronized boolean isFinished(){
		return finished;
	}
	
	protected synchronized boolean setFinished(boolean b){
		if(finished==b) return false;
		finished=b;
		firePropertyChangeListeners(PROPERTY_FINISHED, new Boolean(!b), new Boolean(b));
		return true;
	}
	
	/**
	 * Indicate that this TaskDescription is complete
	 * 
	 * @return true if this operation caused the task to change from uncompleted to completed state. Returns false if the task 
	 * was already completed prior to this invocation.
	 */
	public synchronized boolean finish(){
		return setFinished(true);
	}
	
	/**
	 * Sets a description of the total action being described by this TaskDescription
	 * 
	 * @param s the note that describes this TaskDescription
	 * @return true if the value changed as a result of this operation
	 */
	public synchronized boolean setNote(String s){
		if(s==null) throw new NullPointerException();
		if(s.equals(note)) return false;
		String oldNote = note;
		note = s;
		firePropertyChangeListeners(PROPERTY_NOTE, oldNote, note);
		return true;
	}
	
	/**
	 * Returns note
	 * 
	 * @return the note
	 */
	public synchronized String getNote(){
		return note;
	}
	
	/**
	 * Adds the specified ChangeListener to the list of listeners that will be notified if this TaskDescription is cancelled. 
	 * The listener's stateChanged() method is invoked when cancellation takes place; this method must examine whether 
	 * the TaskDescription.isCancelled() method is true.
	 * 
	 * @param l the listener to add
	 */
	public synchronized void addCancelListener(ChangeListener l){
		if(cancelListeners.contains(l)) return;
		cancelListeners.add(l);
	}
	
	/**
	 * Removes the specified ChangeListener from the list of listeners notified of cancellation
	 * 
	 * @param l the listener to remove
	 */
	public synchronized void removeCancelListener(ChangeListener l){
		cancelListeners.remove(l);
	}
	
	/**
	 * Causes this TaskDescription to be linked with the given cancellable such that the cancellation of either will ensure 
	 * the cancellation of both.
	 * 
	 * @param cancellable the cancellable with which this TaskDescription is to be linked
	 */
	public synchronized void bind(final Cancellable cancellable){
		// Each side notifies the other. Recursion stops because setCancelled does nothing once the
		// flag is already true.
		cancellable.addCancelListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				if(cancellable.isCancelled()) TaskDescription.this.cancel();
			}
		});
		this.addPropertyChangeListener(new PropertyChangeListener(){
			// This fires on every property change, so while this task stays cancelled each later
			// change calls cancel() on the other object again.
			public void propertyChange(PropertyChangeEvent e){
				if(TaskDescription.this.isCancelled()) cancellable.cancel();
			}
		});
		// The two objects are brought into agreement at once, in case either was already cancelled
		// before the link was made.
		if(cancellable.isCancelled()) this.cancel();
		else if(this.isCancelled()) cancellable.cancel();
	}
	
	/**
	 * Returns the XML representation of this TaskDescription
	 */
	@Override
	public String toString(){
		return getXML();
	}
	
	/**
	 * Returns an XML representation of this TaskDescription in UTF8.
	 */
	public synchronized String getXML(){
		try{
			Document dom2 = DomFactory.newDocument();
			Element rootEle = dom2.createElement("task-description");
			dom2.appendChild(rootEle);
			// Custom keys are written first, then the built-in attributes. No custom key can be
			// named like a built-in except "title", which is overwritten here.
			if(table!=null){
				Iterator<String> keys = table.keySet().iterator();
				while(keys.hasNext()){
					String key = keys.next();
					String value = table.get(key);
					try{
						rootEle.setAttribute(key, value);
					}catch(RuntimeException e){
						System.err.println("key = "+key+"\nvalue = "+value);
						throw e;
					}
				}
			}
			rootEle.setAttribute(PROPERTY_CANCELLED, Boolean.toString(isCancelled()));
			rootEle.setAttribute(PROPERTY_FINISHED, Boolean.toString(isFinished()));
			rootEle.setAttribute(PROPERTY_INDETERMINATE, Boolean.toString(isIndeterminate()));
			rootEle.setAttribute(PROPERTY_MAX, Integer.toString(getMaximum()));
			rootEle.setAttribute(PROPERTY_PROGRESS, Integer.toString(getProgress()));
			rootEle.setAttribute(PROPERTY_NOTE, getNote());
			rootEle.setAttribute(PROPERTY_TITLE, getTitle());
			
			OutputFormat format = new OutputFormat(dom2);
			format.setIndenting(true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XMLSerializer serializer = new XMLSerializer(bos, format);
			serializer.serialize(dom2);
			// The serializer writes bytes and they are decoded as UTF-8; an encoding declared in
			// the format differently from UTF-8 would garble the result.
			return new String(bos.toByteArray(), "UTF-8");
		}catch(RuntimeException e){
			throw e;
		}catch(Exception e){
			RuntimeException e2 = new RuntimeException();
			e2.initCause(e);
			throw e2;
		}
	}
	
	/**
	 * Only the XML text is written, so listeners are never serialized and the custom values travel
	 * as attributes.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException{
		String xml = getXML();
		out.writeObject(xml);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		// Listener fields are transient and are null after deserialization, so they must be
		// rebuilt before loadXML fires any events.
		initListeners();
		String xml = (String)in.readObject();
		try{
			loadXML(xml);
		}catch(ParserConfigurationException e){
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		}catch(SAXException e){
			IOException e2 = new IOException();
			e2.initCause(e);
			throw e2;
		}
	}
	
	/**
	 * Deletes all previously set values
	 */
	public synchronized void removeAllValues(){
		// A snapshot of the keys is taken so removals do not disturb the enumeration; each removal
		// fires its own event.
		String[] keys = getKeys();
		for(int i=0; i<keys.length; i++){
			setValue(keys[i], null);
		}
	}
	
	private static Element parseElement(InputStream is, boolean closeStreamWhenComplete) throws ParserConfigurationException, SAXException, IOException{
		try{
			Document dom = DomFactory.parse(is);
			return dom. getDocumentElement();
		}finally{
			if(closeStreamWhenComplete) try{ is.close(); }catch(Throwable t){}
		}
	}
	
	/**
	 * Loads XML properties into this TaskDescription
	 * 
	 * @param string the String to load
	 */
	public synchronized void loadXML(String string) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException{
		Element element = parseElement(new ByteArrayInputStream(string.getBytes("UTF-8")), true);
		loadXML(element);
	}
	
	/**
	 * Loads XML properties into this TaskDescription
	 * 
	 * @param element the Element whose properties should be loaded
	 */
	public synchronized void loadXML(Element element){
		removeAllValues();
		Integer myMax = null;
		Integer myProgress = null;
		Boolean myIndeterminate = null;
		NamedNodeMap map = element.getAttributes();
		int i=0;
		// Stops at the first index for which item() returns null, which is one past the last
		// attribute.
		for(Node node = map.item(i); node!=null; node = map.item(++i)){
			String name = node.getNodeName();
			String value = node.getNodeValue();
			if(PROPERTY_CANCELLED.equals(name)){
				setCancelled(Boolean.parseBoolean(value));
			}else if(PROPERTY_FINISHED.equals(name)){
				setFinished(Boolean.parseBoolean(value));
			}else if(PROPERTY_INDETERMINATE.equals(name)){
				myIndeterminate = Boolean.valueOf(Boolean.parseBoolean(value));
			}else if(PROPERTY_PROGRESS.equals(name)){
				// Progress and max are held back so they can be applied together after the loop.
				myProgress = new Integer(value);
			}else if(PROPERTY_MAX.equals(name)){
				myMax = new Integer(value);
			}else if(PROPERTY_NOTE.equals(name)){
				setNote(value);
			}else if(PROPERTY_TITLE.equals(name)){
				setTitle(value);
			}else setValue(name, value);
		}
		// The XML must contain both "progress" and "max"; otherwise this line throws a
		// NullPointerException. It also clears indeterminate, so any "indeterminate" attribute
		// read in the loop is applied after it.
		setProgress(myProgress.intValue(), myMax.intValue());
		if(myIndeterminate!=null) setIndeterminate(myIndeterminate.booleanValue());
	}
}
