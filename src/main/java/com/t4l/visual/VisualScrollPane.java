/*
 * Wraps exactly one child visual member in a scrollable viewport and draws real Swing scroll bars
 * as part of the document's rendering. The scroll offset is kept as a property under
 * SCROLL_POSITION_KEY. updateScrollBars derives the viewport from the stored bounds, insets and
 * bar sizes, then places and sizes the child at the inset viewport shifted back by that offset.
 * setPosition turns an offset into bar values, and the adjustment listener turns bar values back
 * into an offset; the adjustingControls counter keeps the two from feeding each other. Mouse
 * events over the bar areas are rescaled into bar pixels and forwarded to the JScrollBars, which
 * sit in one shared off-screen JWindow so Swing can lay them out. Swing work happens on the event
 * dispatch thread; off that thread only the offset is clamped and stored.
 */
package com.t4l.visual;

import com.t4l.tree.DocumentNode;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;


/**
 * Serialization goes through readObject and writeObject, which rebuild the transient scroll bars,
 * and cloning goes through the copy constructor.
 */
public class VisualScrollPane extends com.t4l.visual.VisualMember
		implements java.io.Serializable, com.t4l.awt.BackgroundFillable,
		           com.t4l.awt.HasStroke{

//Constructors
//protected constructor called by create

//constructor public NEEDED FOR CLONING
//generally, if the static factory method create() can't be used by naiive
//users, then the constructors shouldn't be public.

//constructor protected NEEDED FOR parsing of existing XML object which use
//                      this constructor.

//Fields
	public static final long serialVersionUID = -5420418738625936369L;
	
	/**
	 * Global switch shared by every pane: while it is true, setPosition returns without storing
	 * anything or moving any bar, on any thread.
	 */
	public static boolean SCROLL_LOCK = false;
	
	/**
	 * Paint used for the border when no STROKE_PAINT_KEY value has been set.
	 */
	private static final java.awt.Color defaultStrokePaint = java.awt.SystemColor.controlShadow;
	
        //getter
        public java.awt.Cursor getCursor(java.awt.geom.Point2D p){
                // Maps p from pane space into child space by adding the scroll offset, removing
                // the pane's origin and adding the child's origin, then asks the child; the clone
                // keeps the caller's point unchanged.
                p = (java.awt.geom.Point2D)p.clone();
                java.awt.geom.Point2D v = getPosition();
                java.awt.geom.Rectangle2D b = getBounds();
                com.t4l.visual.VisualMember m = (com.t4l.visual.VisualMember)getChildAt(0);
                java.awt.geom.Rectangle2D c = m.getBounds();
                p.setLocation(p.getX()+v.getX()-b.getX()+c.getX(), p.getY()+v.getY()-b.getY()+c.getY());
                return m.getCursor(p);
        }
        
        //getter
        public com.t4l.html.Hyperlink getLinkX(java.awt.geom.Point2D p){
                // Uses the same pane-to-child point mapping as getCursor, then asks the child for
                // its link at that point.
                p = (java.awt.geom.Point2D)p.clone();
                java.awt.geom.Point2D v = getPosition();
                java.awt.geom.Rectangle2D b = getBounds();
                com.t4l.visual.VisualMember m = (com.t4l.visual.VisualMember)getChildAt(0);
                java.awt.geom.Rectangle2D c = m.getBounds();
                p.setLocation(p.getX()+v.getX()-b.getX()+c.getX(), p.getY()+v.getY()-b.getY()+c.getY());
                return m.getLink(p);
        }
        
        
        //setter
        public void setLinkX(com.t4l.html.Hyperlink obj){
                // The link is stored on the child only; the pane itself keeps none.
                com.t4l.visual.VisualMember m = (com.t4l.visual.VisualMember)getChildAt(0);
                m.setLink(obj);
        }
        
        /**
         * Locks or unlocks the child when there is one, as well as the pane itself, so both report
         * the same state.
         */
        public void setLocked(boolean b){
                com.t4l.visual.VisualMember m = (com.t4l.visual.VisualMember)getChildAt(0);
                if(m!=null)	m.setLocked(b);
                super.setLocked(b);
        }
        /** Determines whether this node is Locked.  Locked objects can't be manipulated by the user, and sometimes can't be modified by the application without an error occurring.
        @return whether this node is locked
        */
        public boolean isLocked(){
                // While a child exists, its lock state is the one reported; the pane's own flag is
                // read only when there is no child.
                com.t4l.visual.VisualMember m = (com.t4l.visual.VisualMember)getChildAt(0);
                if(m!=null) return m.isLocked();
                else return super.isLocked();
        }

        /**
         * When a Graphics2D carries VALUE_LOCKED_CONTROLS_ON for this key, paintMember skips
         * updateScrollBars and sizes the bars from the transform of the last paint that drew them.
         */
        public static final java.awt.RenderingHints.Key KEY_LOCKED_CONTROLS = com.t4l.awt.CustomRenderingHintsKey.getKey("lock controls");
        public static final Boolean VALUE_LOCKED_CONTROLS_ON = Boolean.TRUE;
        public static final Boolean VALUE_LOCKED_CONTROLS_OFF = Boolean.FALSE;
        

//keys
	public static final String CORNER_COLOR_KEY = "corner_color";
	public static final String CORNER_SHADOW_COLOR_KEY = "corner_shadow_color";
	public static final String HORIZONTAL_SCROLLBAR_VISIBLE_KEY = "horizontal_scrollbar_visible";
	public static final String VERTICAL_SCROLLBAR_VISIBLE_KEY = "vertical_scrollbar_visible";
        /**
         * Holds a Boolean that paintMember overwrites on every paint from the scaled-controls
         * rendering hint.
         */
        public static final String SCROLLBAR_SCALING_KEY = "scrollbar_scaling";
	/**
	 * Holds a Point2D offset into the child; getPosition treats a missing or negative value as the
	 * origin.
	 */
	public static final String SCROLL_POSITION_KEY = "scroll_position";
	/**
	 * Holds the untransformed bounds, normally a Rectangle2D; the outline getters replace any
	 * other shape with its bounding rectangle.
	 */
	public static final String BOUNDS_KEY = "bounds";
	public static final String INSETS_KEY = "insets";
	public static final String BACKGROUND_KEY = "background";
	public static final String BACKGROUND_ACTIVE_KEY = "background_active";
	public static final String STROKE_KEY = "stroke";
	public static final String STROKE_ACTIVE_KEY = "stroke-active";
	public static final String STROKE_PAINT_KEY = "stroke-paint";

//BackgroundFillable implementation
	public void setBackgroundFill(java.awt.Color c){
		// The colour is painted only while isBackgroundFillActive is true.
		setValue(BACKGROUND_KEY, c);
	}
	/**
	 * An unset background reads as white.
	 */
	public java.awt.Color getBackgroundFill(){
		java.awt.Color c = (java.awt.Color)getValue(BACKGROUND_KEY);
		if(c==null) return java.awt.Color.white;
		else return c;
	}
	/**
	 * Removes each property whose value matches the default its getter falls back to: white fill,
	 * inactive fill, visible bars (unset reads as true) and insets equal to defaultInsets. The
	 * getters therefore return the same values after trimming.
	 */
	public void trimProperties(){
		super.trimProperties();
		if(getBackgroundFill().equals(java.awt.Color.white)) 
			setValue(BACKGROUND_KEY, null, true);
		if(!isBackgroundFillActive())
			setValue(BACKGROUND_ACTIVE_KEY, null, true);
		if(isVerticalScrollBarVisible())
			setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY, null, true);
		if(isHorizontalScrollBarVisible())
			setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY, null, true);
		if(getInsets().equals(defaultInsets))
			setValue(INSETS_KEY, null, true);
	}
	/**
	 * An unset flag reads as false, so the background stays unpainted.
	 */
	public boolean isBackgroundFillActive(){
	    	Boolean b = (Boolean)getValue(BACKGROUND_ACTIVE_KEY);
	    	if(b==null) return false;
	    	else return b.booleanValue();
	}	
	public void setBackgroundFillActive(boolean b){
	    	// Setting false still stores a value; trimProperties can later remove it.
	    	setValue(BACKGROUND_ACTIVE_KEY, new Boolean(b));
	}

	/**
	 * Null becomes zero insets rather than the 3-pixel default, so setInsets(null) differs from
	 * never setting them, and trimProperties keeps the zero value.
	 */
	public void setInsets(java.awt.Insets i){
		if(i==null) i=new java.awt.Insets(0,0,0,0);
		setValue(INSETS_KEY, i);
	}
	
	/**
	 * Returned as-is by getInsets when no insets are stored, so callers must not change the Insets
	 * they receive.
	 */
	private static final java.awt.Insets defaultInsets = new java.awt.Insets(3,3,3,3);

	/**
	 * Stored insets are returned as a clone, so changing the result does not change the pane.
	 */
	public java.awt.Insets getInsets(){
		java.awt.Insets i = (java.awt.Insets)getValue(INSETS_KEY);
		if(i==null) return defaultInsets;
		else return (java.awt.Insets)i.clone();
	}

	//Contains one window that is used for rendering the scrollbars 
	//that are in a visual scroll pane.
	private static javax.swing.JWindow _window;
	
	/**
	 * Creates the single window on first use through the event dispatch thread and reuses it for
	 * every pane afterwards; in a headless environment it stays null.
	 */
	private static javax.swing.JWindow getWindow(){
	
		
		if(_window == null && !java.awt.GraphicsEnvironment.isHeadless()){
			//The window needs to be made inside the AWT event thread
			
			com.t4l.awt.MiscAWT.runInEventDispatchThread(true, new Runnable(){
				public void run(){
					_window = new javax.swing.JWindow();
				}
			});
		}
			
		return _window;
	}
	
	//the two scrollbars
	transient UnprotectedScrollBar hScroll;
	transient UnprotectedScrollBar vScroll;
	/**
	 * Made once per pane and added to both bars; it holds the pane only weakly.
	 */
	transient java.awt.event.AdjustmentListener adjustmentListener;

	//the size and location of the viewport
	private java.awt.geom.Rectangle2D viewport;
	//the viewport, padded by the insets
	private java.awt.geom.Rectangle2D viewportInsets;
 
	/**
	 * Holds the pane through a WeakReference, so bars kept in the shared window do not keep a
	 * discarded pane reachable. initScrollbars relies on a cleared reference to spot bars whose
	 * pane is gone.
	 */
	private static final class ScrollbarAdjustmentListener 
					implements java.awt.event.AdjustmentListener{
					
		java.lang.ref.WeakReference vspReference = null;
		
		public ScrollbarAdjustmentListener(VisualScrollPane vsp){
			vspReference = new java.lang.ref.WeakReference(vsp);
		}
		
		/**
		 * Converts the moved bar's value into a fraction of its scrollable range and multiplies it
		 * by how far the padded child exceeds the viewport. The result is stored as the new offset
		 * for that axis only.
		 */
		public void adjustmentValueChanged(java.awt.event.AdjustmentEvent e){
			
			if(vspReference.get()==null) return;
			VisualScrollPane vsp = (VisualScrollPane)vspReference.get();
			
			// A positive count means setPosition is moving the bars itself; reacting here would
			// write the offset back a second time.
			if(vsp.adjustingControls>0) return; //are we just setting the position
			//according to a programmatic translation event?
			
			Object src = e.getSource();
			VisualMember m = (VisualMember)vsp.getChildAt(0);
			if( m!= null){
				java.awt.geom.Rectangle2D childBounds = m.getBounds();	
				
				java.awt.geom.Point2D p = vsp.getPosition();
				
				java.awt.Insets i = vsp.getInsets();
				// Child size is padded by the insets, matching the extent setPosition measures
				// against.
				childBounds.setFrame(childBounds.getX(),childBounds.getY(),childBounds.getWidth()+i.left+i.right,
						childBounds.getHeight()+i.top+i.bottom);
				
				if(src == vsp.hScroll){
					// Example: minimum 0, maximum 100, visible amount 20, value 40 gives f = 40/80
					// = 0.5. With a padded child width of 1000 and a viewport width of 300, the
					// new x offset is 0.5*700 = 350.
					float f = ((float)vsp.hScroll.getValue()-vsp.hScroll.getMinimum())/(vsp.hScroll.getMaximum()-vsp.hScroll.getMinimum()-vsp.hScroll.getVisibleAmount());
				//new target x = (childBounds.width-viewport.width) * f;
					p.setLocation(f * (childBounds.getWidth()- vsp.viewport.getWidth()), p.getY());	
				}
				
				if(src == vsp.vScroll){
					// Same mapping on the vertical axis; the cast is applied before the division,
					// so the fraction is not cut to an integer.
					float f = ((float)(vsp.vScroll.getValue()-vsp.vScroll.getMinimum())/(vsp.vScroll.getMaximum()-vsp.vScroll.getMinimum()-vsp.vScroll.getVisibleAmount()));
					p.setLocation(p.getX(), f * (childBounds.getHeight()- vsp.viewport.getHeight()));	
				}
				
				// Passing false stores the offset without pushing it back into the bars that
				// produced it.
				vsp.setPosition(p, false);
				
			}
		}
	}

	//exposes processEvent so mouse events can be forwarded to the scrollbar
	static class UnprotectedScrollBar extends javax.swing.JScrollBar{
		
		/**
		 * Starts at value 0 with a visible amount of 5 in a 0–100 range; updateScrollBars later
		 * replaces the visible amount.
		 */
		public UnprotectedScrollBar(int orientation){
			super(orientation, 0, 5, 0, 100);
		}
		
		/**
		 * Overriding here makes processEvent callable from this package, so mouseEvent can feed
		 * synthetic events to the bar.
		 */
		protected void processEvent(java.awt.AWTEvent e){
			super.processEvent(e);
		}
	}
	
//static visual scroll pane factory methods
	private void readObject(java.io.ObjectInputStream in) 
			throws java.io.IOException, ClassNotFoundException{
                // The bars are transient, so they are rebuilt and registered before the saved data
                // is read; the final call sizes them to the restored bounds.
                initialize();
                initScrollbars();
		super.readObjectData(in);
		updateScrollBars(null, true);
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException{
		// Only the superclass data is written; the bars and the listener are rebuilt when the
		// object is read back.
		super.writeObjectData(out);
	}	

	/**
	 * The bars must exist before assign copies the other pane. Re-setting the position afterwards
	 * puts the bars in line with the copied offset.
	 */
	public VisualScrollPane(final VisualScrollPane other){
                initialize();
                initScrollbars();
		assign(other);
		setPosition(getPosition());
		if(AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS) setHidingChildrenInTreeNodeView(true);
	}
	
	/** 
	Reads a scroll pane and its single child from a StAX stream.
	*/
        public static VisualScrollPane read(com.t4l.xml.StaxDocumentReader docReader, final java.util.Hashtable resources, com.t4l.swing.TaskDescription td){
                // Reads the pane's own keys first, then scans forward to the child element and
                // builds the child from it. The keys are applied only after create, so loaded
                // values replace the factory's defaults of no horizontal bar and a vertical bar.
                VisualMember m = null;
                int ctr = 0;
                final java.util.Hashtable vspProperties = new java.util.Hashtable();

                com.t4l.tree.DocumentNode.loadKeys(docReader, resources, vspProperties);

                try{

                        //now we are going to read in the child
                        javax.xml.stream.events.XMLEvent event = null;
                        // Stops at the first closing child tag or the end of the stream. ctr
                        // counts opening child tags, and only the last child built is kept.
                        while(docReader.hasNext()){
                                event = docReader.nextEvent();
                                if(event.isStartElement()){
                                        javax.xml.stream.events.StartElement se = event.asStartElement();

                                        if(se.getName().getLocalPart().equals("child")){
                                                m = VisualMember.createVisualMember(docReader, resources, null);
                                                ctr++;

                                                // Image children get their cached preview rebuilt
                                                // right after loading.
                                                if(m instanceof VisualImage) ((VisualImage)m).resampleCachedPreview(true);
                                        }
                                }else if(event.isEndElement()){
                                        javax.xml.stream.events.EndElement se = event.asEndElement();
                                        //stop at the end of the child element
                                        if(se.getName().getLocalPart().equals("child")) break;
                                }
                        }
                }catch(javax.xml.stream.XMLStreamException e){
                        // A stream error is printed and reading goes on; the child count check
                        // below then decides whether to fail.
                        e.printStackTrace();
                }

                // Zero or several children both end in this exception, so a returned pane always
                // has exactly one child.
                if(ctr!=1)
                        throw new RuntimeException("A scroll pane must have 1 child.  This one appeared to have "+ctr+" children.");

                //create a bare-bones scroll pane
                VisualScrollPane vsp = com.t4l.visual.VisualScrollPane.create(m, false, //showHorizontal
                                                                                true, //showVertical
                                                                                  td
                                                                                );


                java.util.Enumeration keys = vspProperties.keys();
                while(keys.hasMoreElements()){
                        String key = (String)keys.nextElement();
                        Object value = vspProperties.get(key);
                        // Every loaded key is copied as-is, including bounds, offset, insets and
                        // bar flags.
                        vsp.setValue(key, value);
                }

                //ok, now the scroll pane is complete, need to make sure the viewport is in sync
                vsp.setPosition(vsp.getPosition());
                // Offset and bounds are applied again once every key is in place, so both are
                // worked out against the final property values.
                vsp.setBounds(vsp.getBounds(false, false));

                // Lets a running task be cancelled once the pane has been fully built.
                if(td!=null) td.checkCancellation();

                return vsp;
        }

	/** 
	Reads a scroll pane and its single child from an XML tag.
	*/
	public static VisualScrollPane read(final com.t4l.xml.XMLTag tag, 
										final java.util.Hashtable resources, com.t4l.swing.TaskDescription td){											
		// Counts child tags with a case-insensitive name match; any other tag is read later
		// through loadKeys.
		VisualMember m = null;
		int ctr = 0;
		for(int i=0; i<tag.getTagCount(); i++){
			com.t4l.xml.XMLTag t = tag.getTag(i);
			
			if(t.getName().toLowerCase().equals("child")){
				ctr++;
				m = com.t4l.visual.VisualMember.createVisualMember(t, resources, td);
			}
		}
		
		if(ctr!=1) 
			throw new RuntimeException("A scroll pane must have 1 child.  This one appeared to have "+ctr+" children.");
		
		//create a bare-bones scroll pane
		VisualScrollPane vsp = create(m, false, //showHorizontal 
		   							    true,  //showVertical
                                                                      td
		                              );
			
		// The tag's keys overwrite the defaults create() set, such as the visibility of the
		// horizontal bar.
		vsp.loadKeys(tag, resources);
					
		//ok, now the scroll pane is complete, need to make sure the viewport is in sync
		vsp.setPosition(vsp.getPosition());
		vsp.setBounds(vsp.getBounds(false, false));
								
		if(td!=null) td.checkCancellation();
		
		return vsp;
	}	

	/**
	 * Follows the child's rule; the superclass rule is used only when no child exists.
	 */
	public boolean scalesProportionally(){
		VisualMember child = (VisualMember)getChildAt(0);
		if(child!=null) return child.scalesProportionally();
		else return super.scalesProportionally();
	}
	
	/**
	 * Makes both bars visible and gives them their preferred size, so getWidth and getHeight
	 * return real pixel sizes for the viewport maths. It then places them in the shared window and
	 * registers the listener.
	 */
	private void initScrollbars(){
		hScroll.setVisible(true);
		vScroll.setVisible(true);
		
		//tell java to go ahead and do the proper layout calculations
		hScroll.setSize(hScroll.getPreferredSize());
		vScroll.setSize(vScroll.getPreferredSize());
		if(!java.awt.GraphicsEnvironment.isHeadless()){
			// The bars of panes that are gone are taken out of the shared window, so it holds
			// only the bars of live panes.
			java.awt.Container bars = getWindow().getContentPane();
			// A bar is removed when it carries an adjustment listener of this type whose pane has
			// been collected.
			for(java.awt.Component bar : bars.getComponents()){
				for(java.util.EventListener l : bar.getListeners(java.awt.event.AdjustmentListener.class)){
					if(l instanceof ScrollbarAdjustmentListener && ((ScrollbarAdjustmentListener)l).vspReference.get()==null)
						bars.remove(bar);
				}
			}
			// Packing the window makes Swing lay out and size the newly added bars.
			getWindow().getContentPane().add(hScroll);
			getWindow().getContentPane().add(vScroll);
			getWindow().pack();
		}
		// The listener is reused if one already exists, so each pane keeps one listener object.
		if(adjustmentListener==null)
			adjustmentListener = new ScrollbarAdjustmentListener(this);
		hScroll.addAdjustmentListener(adjustmentListener);
		vScroll.addAdjustmentListener(adjustmentListener);
	}
	
	/**
	 * Text boxes are wrapped by a dedicated subclass; every other child gets a plain scroll pane.
	 */
	public static VisualScrollPane create(VisualMember child,  boolean showHorizontal, boolean showVertical, com.t4l.Cancellable cancellable){
		if(child instanceof VisualTextBox){
			return new VisualScrollPaneTextBox((VisualTextBox)child, showHorizontal, showVertical, cancellable);
		}else return new VisualScrollPane(child, showHorizontal, showVertical, cancellable);
	}
	
	private void initialize(){
                hScroll = new UnprotectedScrollBar(javax.swing.JScrollBar.HORIZONTAL);
                vScroll = new UnprotectedScrollBar(javax.swing.JScrollBar.VERTICAL);
	}
	/**
	 * Order matters: the bars must exist before the child is added and before bounds are set,
	 * because setting bounds lays out the bars. The 200 by 200 frame is the starting size, and the
	 * visibility setters each re-run the layout.
	 */
	protected VisualScrollPane(VisualMember child,  boolean showHorizontal, 
			boolean showVertical, com.t4l.Cancellable cancellable){		
		super();
                initialize();
                initScrollbars();
		add(child); //setup internal relationships
		this.setBounds(new java.awt.Rectangle(0,0,200,200));
		updateScrollBars(null, true);
		setVerticalScrollBarVisible(showVertical);
		setHorizontalScrollBarVisible(showHorizontal);
		setPosition(getPosition());

		if(AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS) setHidingChildrenInTreeNodeView(true);
	}

	//like other visual members, this particular class's bounds is considered
	//the width and height of the viewport, and the location of the bounds as translated
	//by an affine transformation.  The child is sized in relation to this
	//frame as well as the position, so they can't be done in the same way.
	public void setUntransformedBounds(java.awt.geom.Rectangle2D r){
		// Stores the frame, then redoes the layout on the event dispatch thread, waiting for it
		// when called from another thread. Interruption or a failure inside the update is rethrown
		// as a RuntimeException.
		setValue(BOUNDS_KEY, r);
		//the scrollbars are only updated in the event dispatch thread
		if(javax.swing.SwingUtilities.isEventDispatchThread())
			updateScrollBars(null, true); 
		else try{
			javax.swing.SwingUtilities.invokeAndWait(new Runnable(){
				public void run(){
					updateScrollBars(null, true);
				}
			});
		}catch(InterruptedException e){
			throw new RuntimeException(e);
		}catch(java.lang.reflect.InvocationTargetException e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Used when no transform is given; it is only read here, never changed.
	 */
	private static java.awt.geom.AffineTransform identity_transform = new java.awt.geom.AffineTransform();

    	/**
    	 * Sets viewport to the bounds minus the visible bar sizes and viewportInsets to viewport
    	 * minus the insets. It then moves and sizes the child to fit, and sets each visible bar's
    	 * enabled state and visible amount. With visible false the bars take no room.
    	 */
    	private void updateScrollBars(java.awt.geom.AffineTransform at, boolean visible){ //transformation is what you need to get from
							//vscroll to device geometery
		
		//swing components may only be updated inside the AWT event dispatch thread
		boolean updateScrollbars = true;
		// Off the event thread, with any bar visible, the geometry is still recomputed but no
		// Swing call is made.
		if(!javax.swing.SwingUtilities.isEventDispatchThread() &&
				(isVerticalScrollBarVisible() || isHorizontalScrollBarVisible())){
			updateScrollbars = false;
			if(com.t4l.debug.Debugger.isDebugging())
				com.t4l.error.ErrorManager.println(new com.t4l.DebuggerException("ScrollPane scrollbars cannot be updated outside the event thread. If this doesn't matter, then ignore this, otherwise figure out what you need to do to make it better."));
		}
		
		java.awt.geom.Rectangle2D r = getBounds(false, true);
			//the rotation of at is removed, so only its scaling is
			//applied to the scrollbar sizes
			java.awt.geom.AffineTransform t;
			if(at!=null){
				t = (java.awt.geom.AffineTransform)at.clone();
				// Undoing the rotation leaves a transform whose scale terms give the
				// pane-to-device scale of a rotated pane.
				t.preConcatenate(java.awt.geom.AffineTransform.getRotateInstance(-com.t4l.awt.AffineTransformUtils.getRotationAngle(at)));
			}else t = identity_transform;
			
			float scrollW = getVisibleVerticalScrollBarWidth();
			float scrollH = getVisibleHorizontalScrollBarHeight();
                        
			//if the scrollbars are not scaled, their size has to be
			//converted into the scaled space of the pane
			if(!isScrollBarScaling() && t.getScaleX()>0){
				scrollW /= t.getScaleX();
			}
			if(!isScrollBarScaling() && t.getScaleY()>0){
				scrollH /= t.getScaleY();
			}
			
			if(!visible){ 
				scrollW = 0;
				scrollH = 0;
			}

		java.awt.Insets i = getInsets();
			
		// Example: bounds (0,0,200,200), 15-pixel bars and the 3-pixel default insets give a
		// viewport of (0,0,185,185) and an inset viewport of (3,3,179,179).
		viewport = new java.awt.geom.Rectangle2D.Double(r.getX(),r.getY(),r.getWidth()-scrollW,r.getHeight()-scrollH);
		viewportInsets = new java.awt.geom.Rectangle2D.Double(viewport.getX()+i.left,viewport.getY()+i.top,viewport.getWidth()-i.left-i.right,viewport.getHeight()-i.top-i.bottom);
		
		if(getChildCount()>0){
			VisualMember m = (VisualMember)getChildAt(0);
			
			// The child is unlocked so it can be moved and resized here; its lock state is put
			// back afterwards.
			boolean wasLocked = m.isLocked();
			m.setLocked(false);
			
			java.awt.geom.Rectangle2D childFrame = m.getBounds();
			
			//the child is placed at the inset viewport, shifted back by the scroll position
			java.awt.geom.Point2D p = getPosition();
			// Places the child's top left at the inset viewport's corner minus the scroll offset,
			// so a larger offset moves the content up or left.
			childFrame.setFrame(viewportInsets.getX()-p.getX(), viewportInsets.getY()-p.getY(), childFrame.getWidth(), childFrame.getHeight());
			
			//tell the child how big the inset viewport is
			m.resizeToScrollingPane(new java.awt.geom.Rectangle2D.Double(childFrame.getX(), childFrame.getY(), viewportInsets.getWidth(),viewportInsets.getHeight() ));

			//move the child back to the intended location after resizing
			java.awt.geom.Rectangle2D childBoundsAfter = m.getBounds();
			// Resizing may move the child, so it is shifted back to the frame worked out above.
			m.translate(childFrame.getX()-childBoundsAfter.getX(),  childFrame.getY()-childBoundsAfter.getY());
								
			m.setLocked(wasLocked);
			
			// The bar is enabled only when the child is taller than the viewport.
			if(updateScrollbars && isVerticalScrollBarVisible()){
				boolean b = viewport.getHeight()<m.getHeight();
				vScroll.setEnabled(b);
				if(b){
					//the extent must be adjusted to indicate positioning
					int extent = (int)(vScroll.getMaximum()-(m.getHeight()-viewport.getHeight()));
					vScroll.setVisibleAmount(extent);
				}else vScroll.setVisibleAmount(vScroll.getMaximum());
			}
			if(updateScrollbars && isHorizontalScrollBarVisible()){
				boolean b = viewport.getWidth()<m.getWidth();
				hScroll.setEnabled(b);
				if(b){
					int extent = (int)(hScroll.getMaximum()-(m.getWidth()-viewport.getWidth()));
					hScroll.setVisibleAmount(extent);
				}else hScroll.setVisibleAmount(hScroll.getMaximum());
			}
		}
		// Validation runs only for visible bars and only when Swing may be touched.
		if(updateScrollbars && isHorizontalScrollBarVisible()){
			hScroll.validate();
		}
		if(updateScrollbars && isVerticalScrollBarVisible()){
			vScroll.validate();
		}

	}
	
	
	/**
	 * A missing value, or one with a negative coordinate, reads as (0,0); any other value is
	 * returned as a clone.
	 */
	public java.awt.geom.Point2D getPosition(){
		java.awt.geom.Point2D p = (java.awt.geom.Point2D)getValue(SCROLL_POSITION_KEY);
		if(p==null) return new java.awt.geom.Point2D.Double(0,0);
		if(p.getX()>=0 && p.getY()>=0) 
			return (java.awt.geom.Point2D)p.clone();
		else return new java.awt.geom.Point2D.Double(0,0);
	}
	
	/**
	 * Raised while setPosition moves the bars, so the adjustment listener ignores the events that
	 * causes.
	 */
	private int adjustingControls = 0; //used to prevent circular scrolling: setPosition adjusts the
							//scrollbars, and the scrollbars would call setPosition again.

        private javax.swing.JScrollBar lastPressedScrollBar;
	/**
	 * Also moves the bars to match the new offset.
	 */
	public void setPosition(java.awt.geom.Point2D p){
		setPosition(p, true);
	}
	/**
	 * Off the event thread, and only when some bar is visible, x is capped at the padded child
	 * width minus the viewport width and the point is stored. On the event thread a vertical bar
	 * must be visible; both bars are then set from the offset's share of the overflow. The given
	 * point may be clamped in place.
	 */
	protected void setPosition(java.awt.geom.Point2D p, boolean updateScrollbars){
	
		if(!javax.swing.SwingUtilities.isEventDispatchThread()){
			
			if(isVerticalScrollBarVisible() || isHorizontalScrollBarVisible()){
                                // The global lock also applies off the event thread.
                                if(SCROLL_LOCK)
                                        return;
				boolean wasLocked = isLocked();
				setLocked(false);

				if(updateScrollbars){
					VisualMember m = (VisualMember)getChildAt(0);
					java.awt.geom.Rectangle2D r = m.getBounds();
				
					adjustingControls++;
					java.awt.Insets i = getInsets();
					r.setFrame(r.getX(),r.getY(),r.getWidth()+i.left+i.right,
								r.getHeight()+i.top+i.bottom);
					// Requires viewport to have been worked out already by updateScrollBars.
					float w = (float)(r.getWidth()- viewport.getWidth());
					if(p.getX()>w)
						p.setLocation(w, p.getY());
					adjustingControls--;
				}
				setValue(SCROLL_POSITION_KEY, p);
				setLocked(wasLocked);
				
				if(com.t4l.debug.Debugger.isDebugging())
					com.t4l.error.ErrorManager.println(new com.t4l.DebuggerException("ScrollPane scrollbars cannot be setPositioned outside the event thread. If this doesn't matter, then ignore this, otherwise figure out what you need to do to make it better."));
			}
			return;
		}	
	
		if(SCROLL_LOCK)
			return;
	
		boolean wasLocked = isLocked();
		setLocked(false);
	
	//hey, if there is no v scroll bar, we silently accept this
		if(!isVerticalScrollBarVisible()){
			setLocked(wasLocked);
			return;
		}
		if(updateScrollbars){
			VisualMember m = (VisualMember)getChildAt(0);
			java.awt.geom.Rectangle2D r = m.getBounds();
		
			adjustingControls++;
			java.awt.Insets i = getInsets();
			r.setFrame(r.getX(),r.getY(),r.getWidth()+i.left+i.right,
						r.getHeight()+i.top+i.bottom);
			// h is how far the padded child is taller than the viewport; zero or less means
			// nothing can scroll, so the bar is disabled.
			float h = (float)(r.getHeight()-viewport.getHeight());
			if(h<=0) vScroll.setEnabled(false);
			else{
				vScroll.setEnabled(true);
				float percent = (float)(p.getY()/h);
				if(percent>1.0f) percent = 1.0f;
				// Example: h = 400 and y = 100 give a fraction of 0.25 and a bar value of 0 +
				// (int)(100*0.25 + 0.5) = 25; the fraction is capped at 1, so the value never
				// passes the maximum.
				int v = vScroll.getMinimum()+(int)((vScroll.getMaximum()-vScroll.getMinimum())*percent +.5);	
				if(v>vScroll.getMaximum()) v=vScroll.getMaximum();
				vScroll.setValue(v);
			}
			float w = (float)(r.getWidth()- viewport.getWidth());
			// x is capped at the overflow, but never below zero, before the horizontal bar is set.
			if(p.getX()>w)
				p.setLocation(Math.max(w,0.0f), p.getY());
			if(w<=0) hScroll.setEnabled(false);
			else{
				hScroll.setEnabled(true);
				float percent = (float)(p.getX()/w);
				int v = hScroll.getMinimum()+(int)((hScroll.getMaximum()-hScroll.getMinimum())*percent +.5);	
				if(v>hScroll.getMaximum()) v=hScroll.getMaximum();
				hScroll.setValue(v);
			}
			adjustingControls--;
		}
	
		setValue(SCROLL_POSITION_KEY, p);
		setLocked(wasLocked);
	}
	public double getPositionX(){
		return getPosition().getX();
	}
	public double getPositionY(){
		return getPosition().getY();
	}
	
	/**
	 * Zero when the bar is hidden, otherwise the Swing width that initScrollbars set from the
	 * preferred size.
	 */
	private int getVisibleVerticalScrollBarWidth(){
		if(!isVerticalScrollBarVisible()) return 0;
		return vScroll.getWidth();
	}
	/**
	 * An unset flag reads as visible.
	 */
	public boolean isHorizontalScrollBarVisible(){
		Boolean b = (Boolean)getValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY);
		if(b!=null)return b.booleanValue();
		else return true;
	}
	public boolean isVerticalScrollBarVisible(){
		Boolean b = (Boolean)getValue(VERTICAL_SCROLLBAR_VISIBLE_KEY);
		if(b!=null) return b.booleanValue();
		else return true;
	}
	/**
	 * The offset is reset while the flag still shows the bar, so the bars are updated too; the
	 * layout is then redone without the hidden bar.
	 */
	public void setHorizontalScrollBarVisible(boolean b){
		if(!b){
			//if we aren't visible
			setPosition(new java.awt.geom.Point2D.Double(0,0));
		}
		setValue(HORIZONTAL_SCROLLBAR_VISIBLE_KEY, new Boolean(b));
		updateScrollBars(null, true);
	}
	/**
	 * Same order as the horizontal setter: reset the offset, store the flag, then lay out again.
	 */
	public void setVerticalScrollBarVisible(boolean b){
		if(!b){
			//if we aren't visible
			setPosition(new java.awt.geom.Point2D.Double(0,0));
		}
		setValue(VERTICAL_SCROLLBAR_VISIBLE_KEY, new Boolean(b));
		updateScrollBars(null, true);
	}
	/**
	 * Zero when the bar is hidden, otherwise its Swing height in pixels.
	 */
	private int getVisibleHorizontalScrollBarHeight(){
		if(!isHorizontalScrollBarVisible()) return 0;
		return hScroll.getHeight();
	}
	
	public boolean getAllowsChildren(){
		return true;
	}
	/**
	 * Only an empty pane accepts a child, which keeps the single-child rule.
	 */
	public boolean canAcceptChild(DocumentNode obj){
	
		return getChildCount()==0;
	}
        
	/**
	 * Does nothing on a locked pane and rejects anything but a scroll pane. It copies member data
	 * and clones the source's viewport rectangles, which must already exist. The existing child
	 * takes the source child's data but keeps its own ID.
	 */
	public void assign(Object obj){
		if(isLocked()) return;
		if(!(obj instanceof VisualScrollPane)){
			if(obj==null) throw new NullPointerException("No object was provided.");
			else throw new IllegalArgumentException("Illegal attempt to assign a "+getClass().getName()+" from a "+obj.getClass().getName()); 
		}
		VisualScrollPane vsp = (VisualScrollPane)obj;
		
		long id = vsp.getID();
		assignMember(vsp, true);
		viewport = (java.awt.geom.Rectangle2D)vsp.viewport.clone();
		viewportInsets = (java.awt.geom.Rectangle2D)vsp.viewportInsets.clone();
		requestID(id);
		VisualMember oldChild = (VisualMember)getChildAt(0);
		id = oldChild.getID();
		oldChild.assign(vsp.getChildAt(0));
		oldChild.requestID(id);
		
		notPaintedYet = vsp.notPaintedYet;
		
	}
	/**
	 * The outline is the full frame, including the bar areas, and is never inset. A stored
	 * non-rectangle is replaced by its bounding rectangle, and a clone is returned.
	 */
	public java.awt.Shape getUntransformedOutline(boolean includeStroke){
		//The outline of the scroll pane is NOT inset, though the clip
		//used to clip rendered child contents is inset.
		java.lang.Object obj = getValue(BOUNDS_KEY);
		
		if(!(obj instanceof java.awt.geom.Rectangle2D)){
			//a shape stored as the bounds is replaced by its bounding rectangle
			obj = com.t4l.awt.MiscAWT.getBounds((java.awt.Shape)obj, null, null);
			setValue(BOUNDS_KEY, obj);
		}
		return (java.awt.geom.Rectangle2D)((java.awt.geom.Rectangle2D)obj).clone();
	}
    	/**
    	 * A given path is cleared and switched to even-odd winding before the frame is added; a
    	 * new path keeps its default winding.
    	 */
    	public java.awt.geom.GeneralPath getUntransformedOutline(boolean includeStroke, java.awt.geom.GeneralPath dest){
    		if(dest==null) dest = new java.awt.geom.GeneralPath();
    		else{
    			dest.reset();
    			dest.setWindingRule(java.awt.geom.GeneralPath.WIND_EVEN_ODD);
    		}
		java.lang.Object obj = getValue(BOUNDS_KEY);	
		if(!(obj instanceof java.awt.geom.Rectangle2D)){
			//a shape stored as the bounds is replaced by its bounding rectangle
			obj = com.t4l.awt.MiscAWT.getBounds((java.awt.Shape)obj, null, null);
			setValue(BOUNDS_KEY, obj);
		}
		dest.append((java.awt.geom.Rectangle2D)obj, true);
		return dest;
    	}

	/**
	 * Moves the bar by one block, held at its minimum; the resulting adjustment event moves the
	 * content through the listener.
	 */
	public void scrollLeft(){
		hScroll.setValue(Math.max(hScroll.getMinimum(), hScroll.getValue()-hScroll.getBlockIncrement()));
	}
	/**
	 * Moves one block right, held at the maximum; the listener turns the new value into an offset.
	 */
	public void scrollRight(){
		hScroll.setValue(Math.min(hScroll.getMaximum(), hScroll.getValue()+hScroll.getBlockIncrement()));
	}
	
	/**
	 * Moves one block up, held at the minimum.
	 */
	public void scrollUp(){
		vScroll.setValue(Math.max(vScroll.getMinimum(), vScroll.getValue()-vScroll.getBlockIncrement()));
	}
	
	/**
	 * Scrolls vertically only, by just enough to bring the shape's bounds inside the viewport,
	 * working in the same untransformed space.
	 */
	public void scrollTo(java.awt.Shape shape){
		java.awt.Insets i = getInsets();
		i = new java.awt.Insets(0,0,0,0);
		java.awt.geom.Rectangle2D bounds = ((VisualMember)getChildAt(0)).getBounds();
		java.awt.geom.Rectangle2D r = getBounds();
		r = shape.getBounds();
		java.awt.geom.Rectangle2D v = (java.awt.geom.Rectangle2D)viewport.clone(); 
		// The width is raised to at least 1 because Rectangle2D.contains is false for an empty
		// rectangle.
		r.setFrame(r.getX(), r.getY(), Math.max(1, r.getWidth()), r.getHeight());
		
		if(v.contains(r)) return;
		
		double dy = 0;
		// Example: a viewport spanning y 0 to 185 and a shape spanning 190 to 200 give dy = 15, so
		// the offset moves down 15.
		if(r.getY()+r.getHeight()>v.getY()+v.getHeight())
			dy = (r.getY()+r.getHeight())-(v.getY()+v.getHeight());
		else if(r.getY()<v.getY())
			dy = r.getY()-v.getY();
		
		java.awt.geom.Point2D p = getPosition();
		p.setLocation(p.getX(), p.getY()+dy);
		setPosition(p);
	}
		
	/**
	 * Moves one block down, held at the maximum.
	 */
	public void scrollDown(){
		vScroll.setValue(Math.min(vScroll.getMaximum(), vScroll.getValue()+vScroll.getBlockIncrement()));
	}
	/**
	 * Untransformed, this is a clone of the outline; transformed, it is the bounding box of the
	 * outline under the pane's transform.
	 */
	public java.awt.geom.Rectangle2D getBounds(boolean transform, boolean considerClipping){
		
		java.awt.geom.Rectangle2D r = (java.awt.geom.Rectangle2D)getUntransformedOutline(false);
		if(!transform) return (java.awt.geom.Rectangle2D)r.clone();
		return com.t4l.awt.MiscAWT.getBounds(r, getTransform(), null); 
		
	}
	
	/**
	 * The strip along the bottom, narrowed by the vertical bar's width. Pixel sizes are divided by
	 * the scale, so a 15-pixel bar at scaleY 2 is 7.5 units high.
	 */
	public java.awt.geom.Rectangle2D getHorizontalScrollBarBounds(double scaleX,
																  double scaleY){
		java.awt.geom.Rectangle2D r = (java.awt.geom.Rectangle2D)getUntransformedOutline(false);
				float h = (float)(getVisibleHorizontalScrollBarHeight()/scaleY);
		float w = (float)(getVisibleVerticalScrollBarWidth()/scaleX);
		r.setFrame(r.getX(),
					r.getY()+r.getHeight()-h,r.getWidth()-w,h);
		return r;
	}
	/**
	 * The strip along the right edge, shortened by the horizontal bar's height, using the same
	 * pixel-to-unit division.
	 */
	public java.awt.geom.Rectangle2D getVerticalScrollBarBounds(double scaleX, double scaleY){
		java.awt.geom.Rectangle2D r = (java.awt.geom.Rectangle2D)getUntransformedOutline(false);
		float h = (float)(getVisibleHorizontalScrollBarHeight()/scaleY);
		float w = (float)(getVisibleVerticalScrollBarWidth()/scaleX);
		r.setFrame( r.getX()+r.getWidth()-w,
					r.getY(),w,
					r.getHeight()-h);
		
		return r;
	}
	
	/**
	 * Replaces each node whose parent is a scroll pane with the outermost pane in that chain of
	 * panes. The result has the same length and may hold duplicates.
	 */
	public static com.t4l.tree.DocumentNode[] adjustSelection(com.t4l.tree.DocumentNode[] nodes){
		com.t4l.tree.DocumentNode[] result = new com.t4l.tree.DocumentNode[nodes.length];
		for(int i=0; i<nodes.length; i++){
			result[i] = nodes[i];
			while(result[i].getParent() instanceof VisualScrollPane){
				result[i] = result[i].getParent();
			}
		}
		return result;
	}
	/**
	 * Hit-tests p, moved into untransformed pane space, against the bar areas. A hit is rescaled
	 * into the bar's pixel size and handed to the bar. lastPressedScrollBar keeps a drag going to
	 * the bar it started on after the pointer leaves. Returns false only for points outside both
	 * areas with no drag under way.
	 */
	public boolean mouseEvent(java.awt.event.MouseEvent e, java.awt.geom.Point2D p, double scaleX, double scaleY){
		p = (java.awt.geom.Point2D)p.clone();
		try{
			// A non-invertible transform leaves the point as it was.
			p = getTransform().createInverse().transform(p, p);
		}catch(java.awt.geom.NoninvertibleTransformException ex){
		
		}
		java.awt.geom.Rectangle2D r = getHorizontalScrollBarBounds(scaleX, scaleY);
		if(!r.contains(p) && lastPressedScrollBar!=hScroll){
			r = getVerticalScrollBarBounds(scaleX, scaleY);
			if(!r.contains(p) && lastPressedScrollBar!=vScroll)
				return false;
			
			if(!vScroll.isEnabled()) return true; //the event is in the scrollbar area, so it is consumed
		
			// Example: a 100-unit-wide area with the point 25 units in gives 0.25, so a
			// 60-pixel-wide bar receives x = 15.
			double percent = (p.getX()-r.getX()) /r.getWidth();
			int scrollX = (int)(vScroll.getWidth()*percent);
			percent = (p.getY()-r.getY()) /r.getHeight();
			int scrollY = (int)(vScroll.getHeight()*percent);
			
			e = new java.awt.event.MouseEvent(vScroll, e.getID(), e.getWhen(), e.getModifiers(),
					scrollX, scrollY, e.getClickCount(), e.isPopupTrigger());
			vScroll.processEvent(e);
			// A release ends the drag, and a press starts routing later events to this bar.
			if(e.getID()==java.awt.event.MouseEvent.MOUSE_RELEASED){
				lastPressedScrollBar = null;
			}else if(e.getID()==java.awt.event.MouseEvent.MOUSE_PRESSED){
				lastPressedScrollBar = vScroll;
			}
		}else{ 
			if(!hScroll.isEnabled()) return true; //the event is in the scrollbar area, so it is consumed
			double percent = (p.getX()-r.getX()) /r.getWidth();
			int scrollX = (int)(hScroll.getWidth()*percent);
			percent = (p.getY()-r.getY()) /r.getHeight();
			int scrollY = (int)(hScroll.getHeight()*percent);
			e = new java.awt.event.MouseEvent(hScroll, e.getID(), e.getWhen(), e.getModifiers(),
					scrollX, scrollY, e.getClickCount(), e.isPopupTrigger());
			hScroll.processEvent(e);
			if(e.getID()==java.awt.event.MouseEvent.MOUSE_RELEASED){
				lastPressedScrollBar = null;
			}else if(e.getID()==java.awt.event.MouseEvent.MOUSE_PRESSED){
				lastPressedScrollBar = hScroll;
			}
		}
		return true;
	}

	/**
	 * Together with scratchMaxHeight, the largest size asked for by any pane. Checkouts always
	 * request the largest size seen, so one image size serves every bar.
	 */
	private static int scratchMaxWidth = -1;
	private static int scratchMaxHeight = -1;
	/**
	 * Zero sizes become 1. The image returned must be checked back in after use, as paintMember
	 * does.
	 */
	private static java.awt.image.BufferedImage getScratchImage(int maxWidth, int maxHeight){
	
		if(maxWidth==0) maxWidth = 1;
		if(maxHeight==0) maxHeight = 1;
		
		if(maxWidth>scratchMaxWidth) scratchMaxWidth = maxWidth;
		if(maxHeight>scratchMaxHeight) scratchMaxHeight = maxHeight;
		return com.t4l.image.ImageUtilities.checkoutImage(scratchMaxWidth, scratchMaxHeight,
                                                                    java.awt.image.BufferedImage.TYPE_INT_ARGB,
                                                                    true);
	}

	/**
	 * True until the first paint, which re-applies the frame; assign copies it from the source
	 * pane.
	 */
	boolean notPaintedYet = true;
	/**
	 * Transform of the last paint that drew bars, used in place of the current one while the
	 * controls are locked.
	 */
	java.awt.geom.AffineTransform lastUsedTransform;
	//the scroll pane is never painted from a cache
	public boolean isPaintCacheable(boolean previewMode){
		return false;
	}

	/**
	 * Fills in missing rendering hints, then decides whether to draw bars. The include-controls
	 * hint, quality resolution or playback mode turn them on; a visible bar and a size of at least
	 * 50 in both directions are also needed. Each bar is painted into a scratch image and drawn at
	 * the pane's edge, at its pixel size unless the bars scale.
	 */
	public void paintMember(float frame, Graphics2D g){
		java.awt.geom.AffineTransform originalTransform = g.getTransform();
	
		if(g.getRenderingHint(KEY_INCLUDE_CONTROLS)==null)
			g.setRenderingHint(KEY_INCLUDE_CONTROLS, VALUE_INCLUDE_CONTROLS_FALSE);
                if(g.getRenderingHint(KEY_PLAYBACK_MODE)==null)	
                        g.setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_FALSE);
		if(g.getRenderingHint(KEY_RESOLUTION)==null)
			g.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_SPEED);
	
		boolean paintingScrollbars = g.getRenderingHint(KEY_INCLUDE_CONTROLS).equals(VALUE_INCLUDE_CONTROLS_TRUE);
                if(g.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VALUE_RESOLUTION_QUALITY)
                   ||
                   g.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE).equals(VisualComponent.VALUE_PLAYBACK_MODE_TRUE)
                   )
                        paintingScrollbars = true; //quality rendering and playback always show the scrollbars
                if(g.getRenderingHint(KEY_RENDER_SCALED_CONTROLS)==null)
                        g.setRenderingHint(KEY_RENDER_SCALED_CONTROLS, VALUE_RENDER_SCALED_CONTROLS_FALSE);
                boolean paintingScaledScrollbars = g.getRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS)
                        .equals(VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
                // The scaling property follows this paint's hint, so it can change on every paint.
                setScrollBarScaling(paintingScaledScrollbars);

		paintingScrollbars = paintingScrollbars && (isHorizontalScrollBarVisible() || isVerticalScrollBarVisible());

		if(paintingScrollbars){
			// Panes narrower or shorter than 50 units never draw bars.
			if(getWidth()<50 || getHeight()<50) paintingScrollbars = false;
		}
	
		boolean isLocked = false;
	
		if(g.getRenderingHint(KEY_LOCKED_CONTROLS)==null) g.setRenderingHint(KEY_LOCKED_CONTROLS, VALUE_LOCKED_CONTROLS_OFF);
		// The hint is compared by identity, so only the VALUE_LOCKED_CONTROLS_ON instance counts
		// as locked.
		if(g.getRenderingHint(KEY_LOCKED_CONTROLS)==VALUE_LOCKED_CONTROLS_ON) isLocked = true;
	
                if(!isLocked){
                        if(paintingScrollbars)
                                updateScrollBars(originalTransform, paintingScrollbars);
                }
                // The first paint re-applies the outline as bounds, which lays the pane out once
                // before it is drawn.
                if(notPaintedYet){
                        setBounds( (java.awt.geom.Rectangle2D)getUntransformedOutline(false) );
                        notPaintedYet = false;
                }
		
		java.awt.geom.AffineTransform pretendOriginal = originalTransform;
		
		// While locked, the bars are sized with the transform last used to draw them, so they do
		// not follow a changed view.
		if(isLocked && lastUsedTransform!=null){
			pretendOriginal = lastUsedTransform;
		}else if(paintingScrollbars){
			lastUsedTransform = originalTransform;
		}

		java.awt.geom.Rectangle2D r = (java.awt.geom.Rectangle2D)getUntransformedOutline(false);
		
		int w = getVisibleVerticalScrollBarWidth();
		int h = getVisibleHorizontalScrollBarHeight();
                int offset = 0;

		// On Mac both bars are drawn one pixel lower or further right.
		if(com.t4l.OSTricks.usingMac) offset = 1; //shifts the scrollbars by one pixel on Mac
		if(isVerticalScrollBarVisible() && paintingScrollbars){
                        double dx;
                        double dy;
			if(!isScrollBarScaling()){
				// An unscaled bar is moved left by its pixel width in pane units: x 0, width 200,
				// bar 15, scale 2 gives dx = 192.5.
				dx = r.getX()+r.getWidth()-(w/pretendOriginal.getScaleX());
				dy = r.getY() + offset;
			}else{
				dx = r.getX()+r.getWidth()-w;
				dy = r.getY() + offset;
			}
			g.translate(dx, dy);
			
			if(!isScrollBarScaling()){
                                // Only the translation of the current transform is kept, so the
                                // bar is drawn at its pixel size without scale or rotation. With a
                                // stale transform, its scale is undone instead.
                                java.awt.geom.AffineTransform currentTransform = g.getTransform();
                                java.awt.geom.AffineTransform translate = new java.awt.geom.AffineTransform();
                                translate.translate(currentTransform.getTranslateX(), currentTransform.getTranslateY());
                                g.setTransform(translate);
				if(pretendOriginal!=originalTransform)
					g.scale(1/pretendOriginal.getScaleX(), 1/pretendOriginal.getScaleY());
			}
			vScroll.setVisible(true);
			
			
			// Bar height in device pixels is the pane height times the scale less the horizontal
			// bar: 200*2 - 15 = 385.
			int desiredHeight = (int)(r.getHeight()*pretendOriginal.getScaleY()) - getVisibleHorizontalScrollBarHeight();
			vScroll.setPreferredSize(new java.awt.Dimension(vScroll.getWidth(), desiredHeight));
			vScroll.setSize(new java.awt.Dimension(vScroll.getWidth(), desiredHeight));
			// Packing lays the bar out at its new size before it is painted.
			if(getWindow()!=null) getWindow().pack();
		
			//the scrollbar is painted into a scratch image, which is then drawn
			int imageWidth;
			int imageHeight;
			imageWidth = vScroll.getWidth();
			imageHeight = vScroll.getHeight();

			java.awt.image.BufferedImage scratchImage = getScratchImage(imageWidth, imageHeight);
			java.awt.Graphics2D scratch = scratchImage.createGraphics();
                        // The scratch image is shared and reused, so old pixels are cleared to
                        // transparent before the bar is painted.
                        scratch.setComposite(java.awt.AlphaComposite.Clear);
                        scratch.fillRect(0,0,scratchImage.getWidth(), scratchImage.getHeight());
                        scratch.setComposite(java.awt.AlphaComposite.SrcOver);
			// Offsets the bar's place in the window so the bar draws at the image origin.
			scratch.translate(-vScroll.getLocation().x, -vScroll.getLocation().y);
				vScroll.paint(scratch);
			scratch.dispose();

			// Only the bar-sized corner of what may be a larger image is drawn.
			g.drawImage(scratchImage, 0,0,imageWidth,imageHeight,
					0,0,
					imageWidth,imageHeight,null);
                        com.t4l.image.ImageUtilities.checkinImage(scratchImage);
			
				
			// The original transform is restored so the horizontal bar and later drawing start
			// from it.
			g.setTransform(originalTransform);
		}
                
		if(isHorizontalScrollBarVisible() && paintingScrollbars){
                        double dx;
                        double dy;
			if(!isScrollBarScaling()){
				dx = r.getX()+offset;
				// The horizontal bar's offset uses the current transform's scale, not the locked
				// one.
				dy = r.getY()+r.getHeight()-(h/originalTransform.getScaleY());
			}else{
				dx = r.getX() + offset;
				dy = r.getY()+r.getHeight()-h;
			}
			g.translate(dx, dy);
			
			if(!isScrollBarScaling()){
                                java.awt.geom.AffineTransform currentTransform = g.getTransform();
                                java.awt.geom.AffineTransform translate = new java.awt.geom.AffineTransform();
                                translate.translate(currentTransform.getTranslateX(), currentTransform.getTranslateY());
                                g.setTransform(translate);
				if(pretendOriginal!=originalTransform)
					g.scale(1/pretendOriginal.getScaleX(), 1/pretendOriginal.getScaleY());
			}
			
			// Width in device pixels is the pane width times the scale less the vertical bar's
			// width.
			hScroll.setSize((int)(r.getWidth()*originalTransform.getScaleX())-getVisibleVerticalScrollBarWidth(), hScroll.getHeight() );
			
			int imageWidth;
			int imageHeight;
			imageWidth = hScroll.getWidth();
			imageHeight = hScroll.getHeight();

			java.awt.image.BufferedImage scratchImage = getScratchImage(imageWidth, imageHeight);
			java.awt.Graphics scratch = scratchImage.createGraphics();
			scratch.translate(-hScroll.getLocation().x, -hScroll.getLocation().y);
				hScroll.paint(scratch);
			scratch.dispose();
			
			g.drawImage(scratchImage, 0,0,imageWidth,imageHeight,
										0,0,
										imageWidth,imageHeight,null);
                        // Returns the scratch image so it can be checked out again.
                        com.t4l.image.ImageUtilities.checkinImage(scratchImage);
			
				
			g.setTransform(originalTransform);
		}
	}
	/**
	 * Compares the child's height with the pane's full bounds, not with the viewport.
	 */
	public boolean isVerticalScrollBarCapable(){
		java.awt.geom.Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
		java.awt.geom.Rectangle2D b = this.getBounds();
		return r.getHeight()>b.getHeight();
	}
	/**
	 * Compares the child's width with the pane's full bounds, not with the viewport.
	 */
	public boolean isHorizontalScrollBarCapable(){
		java.awt.geom.Rectangle2D r = ((VisualMember)getChildAt(0)).getBounds();
		java.awt.geom.Rectangle2D b = this.getBounds();
		return r.getWidth()>b.getWidth();
	}
	/**
	 * An unset flag reads as false, meaning the bars keep their pixel size.
	 */
	public boolean isScrollBarScaling(){
                Boolean b = (Boolean)getValue(SCROLLBAR_SCALING_KEY);
                if(b==null) return false;
                return b.booleanValue();
	}

	public void setScrollBarScaling(boolean b){
                setValue(SCROLLBAR_SCALING_KEY, new Boolean(b));
	}

	/**
	 * Fills the background, clips the children to the viewport, paints them, restores the clip and
	 * draws the border. Here bars count only when both are visible and the include-controls hint
	 * is on, or at quality resolution. The include-controls hint must already be set on g.
	 */
	protected void paintMemberChildren(float frame, Graphics g, boolean previewMode){
                Graphics2D g2 = (Graphics2D)g;

                boolean isLocked = false;
                if(g2.getRenderingHint(KEY_LOCKED_CONTROLS)==VALUE_LOCKED_CONTROLS_ON) isLocked = true;

                if(g2.getRenderingHint(KEY_RESOLUTION)==null) g2.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_SPEED);
                boolean paintingScrollbars = g2.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE) && isVerticalScrollBarVisible()
                        && isHorizontalScrollBarVisible();
                if(g2.getRenderingHint(VisualComponent.KEY_RESOLUTION).equals(VALUE_RESOLUTION_QUALITY)) paintingScrollbars = true;
                if(paintingScrollbars){
                        if(getWidth()<50 || getHeight()<50) paintingScrollbars = false;
                }

                if(!isLocked){
                        if(paintingScrollbars)
                                updateScrollBars(g2.getTransform(), paintingScrollbars);
                }

                java.awt.geom.Rectangle2D myBounds = this.getBounds();
                java.awt.geom.Rectangle2D viewportBounds;
                if(this.viewport!=null)
                        viewportBounds = (java.awt.geom.Rectangle2D)viewport.clone();
                else viewportBounds = (java.awt.geom.Rectangle2D)myBounds.clone();

                fillBackground(g2,viewport);

                viewportBounds.setFrame(viewportBounds.getX()+1, viewportBounds.getY()+1, viewportBounds.getWidth()-2, viewportBounds.getHeight()-2);

                //clip the children to the viewport, and restore the previous clip afterwards
                Shape lastClip = g2.getClip();
                // The clip is skipped when the viewport has a NaN size.
                if(!Double.isNaN(viewport.getWidth()) && !Double.isNaN(viewport.getHeight())){
                        g2.clip(viewport);
                }

                super.paintMemberChildren(frame, g2, previewMode);

                // Restoring the clip keeps the border and later drawing outside the viewport
                // visible.
                g2.setClip(lastClip);

                paintPaneBorder(g2);

        }

        /**
         * Draws the outline with the stroke paint when any bar is visible or the stroke is active.
         * The square between the bars is filled only when both are visible, and it has zero size
         * unless the include-controls hint is on.
         */
        private void paintPaneBorder(Graphics2D g2){
                boolean b = false;
                if(isVerticalScrollBarVisible() || isHorizontalScrollBarVisible()
                   || isStrokeActive()
                   )
                        b = true;
                boolean paintingScrollbars = g2.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS).equals(VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);

                if(b){
                        java.awt.geom.Rectangle2D r = (java.awt.geom.Rectangle2D)getUntransformedOutline(false);
			
                        g2.setPaint(getStrokePaint());
                        g2.setStroke(getStroke());
			
                        g2.draw(r);

                        int w = getVisibleVerticalScrollBarWidth();
                        int h = getVisibleHorizontalScrollBarHeight();
			
                        if(!isScrollBarScaling()){
                                java.awt.geom.AffineTransform t = g2.getTransform();
                                // Unscaled bars are changed into pane units; both sizes are
                                // divided by the horizontal scale.
                                w = (int)(getVisibleVerticalScrollBarWidth()/t.getScaleX());
                                h = (int)(getVisibleHorizontalScrollBarHeight()/t.getScaleX());

                        }
                        if(!paintingScrollbars){ w = 0; h = 0;}
			
                        boolean visibleV = false;
                        boolean visibleH = false;
			
                        if(isVerticalScrollBarVisible()) visibleV = true;
                        if(isHorizontalScrollBarVisible()) visibleH = true;
			
                        //the corner between the two scrollbars
                        r.setFrame(r.getX() + r.getWidth() - w,
                                   r.getY() + r.getHeight() - h,
                                   w, h);
                        g2.setColor(getCornerColor());
                        if(com.t4l.OSTricks.usingMac)
                                r.setFrame(r.getX() + 1, r.getY()+1, r.getWidth()-2, r.getHeight()-2); //shrinks the corner by one pixel on Mac
			
                        if(visibleH && visibleV){
				
                                g2.fill(r);
                        }
                }
        }
        /**
         * Subclasses may override this to change the fill of the square between the bars.
         */
        protected java.awt.Color getCornerColor(){
                return java.awt.SystemColor.control;
        }

        /**
         * Fills the given rectangle only while the background is active and a colour is available.
         */
        private void fillBackground(Graphics2D g2, java.awt.geom.Rectangle2D viewport){
                if(isBackgroundFillActive()){
                        java.awt.Color c = getBackgroundFill();
                        if(c!=null){
                                g2.setColor(c);
                                g2.fill(viewport);
                        }
                }
        }
        /**
         * Walks up from this pane, itself included; the first canvas or netcast found means no,
         * and the first group or table found means yes.
         */
        private boolean isInGroup(){
                for(DocumentNode n = this; n!=null; n = n.getParent()){
			if(n instanceof VisualCanvas) return false;
                        if(n instanceof com.t4l.visual.netcast.VisualNetcast) return false;
			if(n instanceof VisualGroup) return true;
			if(n instanceof VisualTable) return true;
		}
		return false;
	}

	/**
	 * True only inside a group chain with a button or clip-art group somewhere above this pane.
	 */
	public boolean isFlippingEnabled(){
		if(!isInGroup()) return false;
		//flipping is enabled inside buttons and clip art
		for(DocumentNode parent = getParent(); parent!=null; parent = parent.getParent()){
			if(parent instanceof VisualGroup){
				VisualGroup g = (VisualGroup)parent;
				if(g.isButton() || g.isClipArt()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same rule as isFlippingEnabled: inside a group chain with a button or clip-art
	 * ancestor.
	 */
	protected boolean shouldTransformChildren(){
		if(!isInGroup()) return false;
		//children are transformed inside buttons and clip art
		for(DocumentNode parent = getParent(); parent!=null; parent = parent.getParent()){
			if(parent instanceof VisualGroup){
				VisualGroup g = (VisualGroup)parent;
				if(g.isButton() || g.isClipArt()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Empty, so a translation leaves the stored fill unchanged.
	 */
	protected void translateFill(double tx, double ty){
	}



	/**
	 * Empty, so a translation leaves the stored stroke unchanged.
	 */
	protected void translateStroke(double tx, double ty){}
	/**
	 * Shifts the untransformed frame and stores it through setUntransformedBounds, which redoes
	 * the layout; the child moves with it because it is placed relative to the viewport.
	 */
	public void translateMember(double x, double y){
		java.awt.geom.Rectangle2D bounds = getUntransformedBounds();
						bounds.setFrame(bounds.getX()+x, bounds.getY()+y,
						bounds.getWidth(), bounds.getHeight() );
		setUntransformedBounds(bounds);
	}

	/**
	 * Copies through the copy constructor, which clones this pane's state and its child's.
	 */
	public DocumentNode cloneNode(){
		return new VisualScrollPane(this);
	}
	
	/**
	 * Element type name used for scroll panes in saved XML.
	 */
	public String getXMLObjectType(){
		return "scroll";
	}
	
	
	
	/**
	 * An unset stroke reads as a new 1-unit BasicStroke on each call.
	 */
	public java.awt.Stroke getStroke(){
		java.awt.Stroke stroke = (java.awt.Stroke)getValue(STROKE_KEY);
		if(stroke==null) return new java.awt.BasicStroke(1f);
		else return stroke;
	}

	/**
	@return the stroke paint; the default is java.awt.SystemColor.controlShadow
	*/
	public java.awt.Paint getStrokePaint(){
		Paint paint = (java.awt.Paint)getValue(STROKE_PAINT_KEY);
		if(paint==null) return defaultStrokePaint;
		else return paint;
	}
	/**
	 * Built from the outline the superclass reports, stroked with the current stroke.
	 */
	public java.awt.Shape getStrokedShape(){
		return getStroke().createStrokedShape(getOutline(false));
	}
	/**
	 * An unset flag reads as false, so only visible bars make the border appear.
	 */
	public boolean isStrokeActive(){
		Boolean active = (Boolean)getValue(STROKE_ACTIVE_KEY);
		if(active==null) return false;
		else return active.booleanValue();
	}
	
	/**
	@param stroke is not stored as a copy
	*/
	public void setStroke(java.awt.Stroke stroke){
		setValue(STROKE_KEY, stroke);
	}
	public void setStrokeActive(boolean b){
		// Stores the shared Boolean constants.
		setValue(STROKE_ACTIVE_KEY, b?Boolean.TRUE:Boolean.FALSE);
	}
	/**
	@param paint is not stored as a copy, && modification of paint after it was assigned will cause a change 
	*/
	public void setStrokePaint(java.awt.Paint paint){
		setValue(STROKE_PAINT_KEY, paint);
	}

}
