package com.t4l.visual;

import com.obberex.graphics.OptimizedGraphics2D;
import com.t4l.Application;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.HasAudioEntry;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.Grid;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.math.Fraction;
import com.t4l.math.UnitConversion;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.slideshow.Slide;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.StaxFactory;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class VisualCanvas extends VisualComponent
    implements    Slide, 
    			  Fillable,
    			  HasOptionalFill,
    			  Exportable,
    			  Grid,
    			  Serializable,
    			  BackgroundFillable,
    			  HasAudioEntry
{
	public static final long serialVersionUID = 6706921341906743295L;
	
	public void setGridSize(MeasuredDimension2D d){
		this.setValue("grid-size",d);
	}
	
	boolean isAnimated=false;
	
	public boolean isAnimated(){
		
		if(isCanvasAnimationActive()){
			return true;
		}
		
		return super.isAnimated();
	}
	
	
	public void transformContents(RectangularTransform t) {
    	
    	for(int a=0;a<getChildCount();a++){
    		VisualMember m=(VisualMember)getChildAt(a);
    		boolean isLocked=m.isLocked();
    		m.setLocked(false);
    		m.transform(t);
    		m.setLocked(isLocked);
    	}
    	
    	Paint p=getFill();
    	setFill(MiscAWT.transform(p, t.createAffineTransform()));
	}
	
	public void moveContents(RectangularTransform t) {
		double scaleFactor=Math.sqrt(t.getDeterminant());
    	for(int a=0;a<getChildCount();a++){
    		VisualMember m=(VisualMember)getChildAt(a);
    		boolean isLocked=m.isLocked();
    		m.setLocked(false);
    		Rectangle2D oldBounds=m.getBoundsWithoutEffects();
    		Point2D p=new Point2D.Double(oldBounds.getCenterX(), oldBounds.getCenterY());
    		p=t.transform(p);
    		
    		Rectangle2D newBounds=new Rectangle2D.Double(p.getX()-scaleFactor*oldBounds.getWidth()/2,p.getY()-scaleFactor*oldBounds.getHeight()/2,
    													 scaleFactor*oldBounds.getWidth(),scaleFactor*oldBounds.getHeight());
    		
    		RectangularTransform memberTransform=new RectangularTransform(oldBounds,newBounds);
    		m.transform(memberTransform);
    		m.setLocked(isLocked);
    	}
    	
    	Paint p=getFill();
    	setFill(MiscAWT.transform(p, t.createAffineTransform()));
	}
	
	
	
	public VisualMember[] getMembers() {
		VisualMember[] m=new VisualMember[getChildCount()];
		for(int a=0;a < m.length;a++){
			m[a]=(VisualMember)getChildAt(a);
		}
		return m;
	}
	
	
	
	public void clearThumbnails(){
		
		lastClearedThumbnails=System.currentTimeMillis();
		
		needsToCache=true;
		
		setFillCacheDirty();
		
	
	}

	public boolean isDirty() {
		return super.isDirty();
	}

	public void trimProperties() {
		
		super.trimProperties();
		
		if(getBackgroundFill().equals(Color.white)){
			setValue(BACKGROUND_FILL_KEY,null,true);
		}
		
		if(!isBackgroundFillActive()){
			setValue(BACKGROUND_FILL_ACTIVE_KEY,null,true);
		}
		
		if(getFill().equals(Color.gray)){
			setValue(FILL_KEY,null,true);
		}
		
		if(getGridColor().equals(Color.gray)){
			setValue("grid-color",null,true);
		}
		
		if(getTimeScale()==1){
			setValue(TIMESCALE_KEY,null,true);
		}
		
		if(getCadence()==1){
			setValue(CADENCE_KEY,null,true);
		}
		
	}
	
	public int getTimeScale(){
		
		Number i=(Number)getValue(TIMESCALE_KEY);
		
		if(i==null){
			return 1;
		}else{
			return i.intValue();
		}
		
	}
	
	
	private transient float cachedDuration = -1;
	private static final String GRID_SNAP_WAS_ON="grid snap was on";
	
	
	public float getDuration(){
		
		
		if(cachedDuration < 0){
			cachedDuration=1.0f*getCadence()/getTimeScale();
		}
		
		return(cachedDuration);
	}
	
	
	public AudioEntry getAudioEntry(){
		return((AudioEntry)getValue(AudioUtilities.KEY_AUDIO));
	}
	
	
	
 	public int getCadence(){
		
		Number i=(Number)getValue(CADENCE_KEY);
			
		if(i==null){
			return 1;
		}else{
			return i.intValue();
		}
	}
	
	public boolean setCadence(int i){
		
		this.cachedDuration=-1;
		
		DocumentNode n=getParent();
		while(n instanceof VisualCanvasGroup){
			VisualCanvasGroup g=(VisualCanvasGroup)n;
			g.cachedDuration=-1;
			n=n.getParent();
		}
		
		return setValue(CADENCE_KEY,new Integer(i));
	}
	
	public boolean setTimeScale(int i){
		
		this.cachedDuration=-1;
		
		DocumentNode n=getParent();
		while(n instanceof VisualCanvasGroup){
			VisualCanvasGroup g=(VisualCanvasGroup)n;
			g.cachedDuration=-1;
			n=n.getParent();
		}
		return setValue(TIMESCALE_KEY,new Integer(i));
	}
	
	public Color getBackgroundFill(){
		Color c=(Color)getValue(BACKGROUND_FILL_KEY);
		if(c==null){
			return Color.white;
		}
		return c;
	}
	
	public boolean isBackgroundFillActive(){
		Boolean b=(Boolean)getValue(BACKGROUND_FILL_ACTIVE_KEY);
		if(b==null){
			return false;
		}
		return b.booleanValue();
	}
	
	public void setBackgroundFill(Color paint){
		setValue(BACKGROUND_FILL_KEY,paint);
	}
	
	public void setBackgroundFillActive(boolean active){
		setValue(BACKGROUND_FILL_ACTIVE_KEY,new Boolean(active));
	}
	
	public Guides getGuides(){
		Guides g=null;
		if(this.getDocument().getRoot()!=this){
			Document s=getDocument();
			g=(Guides)s.getValue(GUIDES_KEY);
		}else{
			g=(Guides)getValue(GUIDES_KEY);
		}
		if(g==null){
			g=new Guides();
			g.setGrid(getGridSize(),getResolution());
			setValue(GUIDES_KEY,g);
		}
		return g;
	}
	
	public VisualCanvas getNextCanvas(){
	
		VisualCanvas ret=null;
		
		VisualCanvasGroup g=(VisualCanvasGroup)getParent();
		
		while(g!=null && g.getParent() instanceof VisualCanvasGroup){
			g=(VisualCanvasGroup)g.getParent();
		}
		
		if(g!=null){
			int i=g.getIndexOfCanvas(this);
			ret=g.getCanvas(i+1);
			
		}
		
		if(ret==null){
			this.setTransientValue("next.canvas.id", null);
		}else{
			this.setTransientValue("next.canvas.id", new Long(ret.getID()));
		}
		
		return ret;
		
	}
	
	public VisualCanvas getPreviousCanvas(){
		
		VisualCanvas ret=null;
		
		VisualCanvasGroup g=(VisualCanvasGroup)getParent();
		
		while(g!=null && g.getParent() instanceof VisualCanvasGroup){
			g=(VisualCanvasGroup)g.getParent();
		}
		
		if(g!=null){
			int i=g.getIndexOfCanvas(this);
			if(i!=0){
				ret=g.getCanvas(i-1);
			}
		}
		
		if(ret==null){
			this.setTransientValue("prev.canvas.id", null);
		}else{
			this.setTransientValue("prev.canvas.id", new Long(ret.getID()));
		}
		
		return ret;
				
	}
	
	
	public UnitConversion.Unit getUnits(){
		String s=(String)getValue(UNITS_KEY);
		if(s==null){
			return UnitConversion.Unit.PIXELS;
		}
		return UnitConversion.english.parseUnits(s);
	}
	
	public void setUnits(UnitConversion.Unit i){
		setValue(UNITS_KEY,UnitConversion.english.getUnitsName(i));
	}
	
	
	private void writeObject(ObjectOutputStream out) throws IOException {

		super.writeObjectData(out);
		
    }
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	
    	this.cachedDuration = -1;
    	
  		super.readObjectData(in);
		
    }
    
    public VisualCanvas getCanvas(){
    	return(this);
    }
    
    public MeasuredDimension2D getGridSize(){
    	Object obj = this.getValue("grid-size"); 
    	if(obj instanceof Dimension){
    		obj = new MeasuredDimension2D(((Dimension)obj).getWidth(), ((Dimension)obj).getHeight(), UnitConversion.Unit.PIXELS);
    	}
    	MeasuredDimension2D s = (MeasuredDimension2D)obj;
    	
    	if(s==null){
    		MeasuredDimension2D s2=getDimension2D();
    		if(s2.getUnits()==UnitConversion.Unit.INCHES){
    			return new MeasuredDimension2D(.5,.5,UnitConversion.Unit.INCHES);
    		}else if(s2.getUnits()==UnitConversion.Unit.CENTIMETERS){
    			return new MeasuredDimension2D(1,1,UnitConversion.Unit.CENTIMETERS);
    		}else if(s2.getUnits()==UnitConversion.Unit.PIXELS){
    			return new MeasuredDimension2D(30,30,UnitConversion.Unit.PIXELS);
    		}else if(s2.getUnits()==UnitConversion.Unit.POINTS){
    			return new MeasuredDimension2D(30,30,UnitConversion.Unit.POINTS);
    		}
    	}
    		
    	
    	
    	return s;
    }
    
    public void setGridPermanent(boolean b){
    	setValue("grid-permanent",new Boolean(b));
    }
    
    public boolean isGridPermanent(){
    	Boolean b=(Boolean)getValue("grid-permanent");
    	if(b==null){
    		return false;
    	}
    	return b.booleanValue();
    }
    
    public void setGridVisible(boolean b){
    	
    	Boolean b2=(Boolean)getValue("grid-visible");
    	
    	if(b && b2==null){
    		getGuides().setGridSnapOn(true);
    	}
    	
    	setValue("grid-visible",new Boolean(b));
    	
    	if(!b){
    		setTransientValue(GRID_SNAP_WAS_ON,new Boolean(getGuides().isGridSnapOn()));
    		getGuides().setGridSnapOn(false);
    	}else{
    		b2=(Boolean)getTransientValue(GRID_SNAP_WAS_ON);
    		if(b2!=null){
    			getGuides().setGridSnapOn(b2.booleanValue());
    		}
    	}
    	
    }
    
    public boolean isGridVisible(){
    	Boolean b=(Boolean)getValue("grid-visible");
    	if(b==null){
    		return false;
    	}
    	return b.booleanValue();
    }
    
    public void setGridColor(Color c){
    	setValue("grid-color",c);
    }
    
    public Color getGridColor(){
    	Color c=(Color)getValue("grid-color");
    	if(c==null){
    		return Color.gray;
    	}
    	return c;
    }
    
	public String getXMLObjectType() {
		return "canvas";
	}

	public void outputXML(PrintStream out, String offset,ResourceManager rm) {
		outputXML(out,offset,rm,false);
	}

	private void outputXML(PrintStream out,String offset,ResourceManager rm,boolean fromWrapper){
		super.outputXML(out,offset,rm);
	}
	
	public String outputXMLasResource(ResourceManager rm) throws XMLStreamException{
		
		try{
			File t=FileManager.createTempFile();
            final FileWriter fw=new FileWriter(t);
            
			CanvasXMLDocumentWrapper canvasDoc=new CanvasXMLDocumentWrapper(this);
			
			XMLStreamWriter writer=StaxFactory.getStreamWriter(fw, "UTF-8");
	        canvasDoc.outputXML(writer, rm);
			
			writer.flush();
			fw.flush();
			fw.close();
			
			
			String resourceName=rm.addUniqueResource("canvas.xml",new ResourceWriter(){
	            
				public boolean isComparable(){
					return false;
				}
				
	            public void outputResource(OutputStream out)throws java.io.IOException{

	                MiscIO.writeFileToOutputStream(t,out);
	            }

	        });
			
			return(resourceName);
		}catch(IOException io){
			io.printStackTrace();
			return(null);
		}
	}
	
	
	
	public void assign(Object obj){
    	assign(obj,false);
    }
	
	public void assign(Object c,boolean cloneChildren){
		
		if(!(c instanceof VisualCanvas)){
    		throw new IllegalArgumentException("Call to assign() was expecting a VisualCanvas, instead it received a "+
    				c.getClass().getName()+".");
    	}

        VisualCanvas vc=(VisualCanvas)c;
        
        assignComponent(vc,cloneChildren);
        
        this.lastClearedThumbnails=vc.lastClearedThumbnails;
       
        if(vc.isCached()){
        	cache();
        }

    }
	

	public static final String CONSTRAINING_CHILDREN_KEY="constraining children";
	public static final String USE_MASTER_PAGES_KEY="masterPagesActive";
	
	public boolean isConstrainingChildren(){
		Boolean b=(Boolean)getTransientValue(CONSTRAINING_CHILDREN_KEY);
		
		if(b==null){
			return false;
		}else{
			return b.booleanValue();
		}
	}
	
	public boolean areRulersVisible(){
		Boolean b=(Boolean)getTransientValue(RULER_VISIBLE_KEY);
		
		if(b==null){
			return false;
		}else{
			return b.booleanValue();
		}
	}
	
	public boolean setRulersVisible(boolean b){
		boolean old=areRulersVisible();
		setValue(RULER_VISIBLE_KEY,new Boolean(b));
		return (b == old);
	}
	
	public boolean setConstrainingChildren(boolean b){
		return setTransientValue(CONSTRAINING_CHILDREN_KEY,new Boolean(b));
	}
	
	
	public VisualCanvas(StaxDocumentReader orgDocReader,String resourceName,Hashtable resources,boolean printErrors,TaskDescription td,ImageFilter tempFilter){
		
		loadKeys(orgDocReader,resources);
		
		boolean locked=isLocked();
		if(locked){
			setLocked(false);
		}
		
		StaxDocumentReader docReader=orgDocReader;

		boolean loaded=false;
		
		if(resourceName!=null && resources.containsKey(resourceName)){
			
			Object value=resources.get(resourceName);
			
			File sourceFile=null;
			
			if(orgDocReader!=null){
				sourceFile = orgDocReader.getSourceFile();
			}
			
			try{
				if(value instanceof File){
					if(sourceFile==null){
						sourceFile=(File)value;
					}
				
					docReader=new StaxDocumentReader((File)value, sourceFile);
					
				}else if(value instanceof URL){
				
					docReader=new StaxDocumentReader((URL)value, sourceFile);
				
				}else{
					throw new IllegalArgumentException("Cannot load from resource name:"+resourceName+" type:"+value.getClass());
				}
				loaded=true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if(!loaded){
			URL url=(URL)getValue("canvas_xml");
			
			if(url!=null){
				try{
					InputStream is = url.openStream();
					docReader=new StaxDocumentReader(is);
					
					loaded=true;
				}catch(Exception e){
					ErrorManager.println(e);
				}
			}
		}
		
		if(loaded){
			if(!docReader.getDocumentType().equals("canvas")){
				throw new IllegalArgumentException("Unable to load a "+docReader.getDocumentType()+" as a canvas.");
			}
				
			try{
				orgDocReader.nextEvent();
							
		        while(docReader.hasNext() ) {
		        
		            XMLEvent event = docReader.nextEvent();
		            
		            if(event.isStartElement()){
		                StartElement se=event.asStartElement();
		                String name=se.getName().getLocalPart();
		                if(name.equals("document")){
		                	break;
		                }
		            }
		        
		        }
	        }catch(Exception e){
	        	ErrorManager.println(e);
	        }
			
	        loadKeys(docReader,resources);
		
		}
		
		Vector kiddos=new Vector();
		
		if(td!=null && !td.isIndeterminate()){
			int k=docReader.currentPosition();
			if(k < td.getMaximum()){
				td.setProgress(k);
			}
		}
		
	  
		while(docReader.hasNext()){				 
			if(td != null){
				td.checkCancellation();
				td.setProgress(docReader.currentPosition());
			}
			
			XMLEvent event=(XMLEvent)docReader.next();
				
			if(event.isEndElement()){
				EndElement end=event.asEndElement();
				
				if(end.getName().getLocalPart().equals("child")){
					break;
				}
					
			}else if(event.isStartElement()){
				StartElement start=event.asStartElement();
					
				if(start.getName().getLocalPart().equals("child")){
					
					try{
						
						VisualMember m=VisualMember.createVisualMember(docReader,resources,td);
												
										
						kiddos.add(m);
						
						if(m instanceof VisualImage){
							((VisualImage)m).resampleCachedPreview(true);
						}
						
						
												
					}catch(Exception e){
						if(printErrors){
							e.printStackTrace();
						}else{
							System.err.println("The following error occurred while trying to construct a child for a VisualCanvas.\nIt was not shown directly to the user:");
							ErrorManager.println(e);
						}
					}
		
					
						
				}//if
						
			}
       }//while
		
		
        addAll(-1,kiddos);
		
		if(td != null){
			td.checkCancellation();
		}
				
		clearThumbnails();
		
		if(this.getTimeScale() > 600){
	    	int ts=this.getTimeScale();
	    	int c=this.getCadence();
	    	Fraction f=new Fraction(c,ts);
	    	f.reduce();
	    	if(f.denominator > 600){
	    		f.numerator=(f.numerator*600)/f.denominator;
	    		if(f.numerator==0){
	    			f.numerator=1;
	    		}
	    		f.denominator=600;
	    	}
	    	this.setTimeScale((int)f.denominator);
	    	this.setCadence((int)f.numerator);
	    }
		
		if(locked){
			setLocked(locked);
		}
		
	}
		
		 
	public VisualCanvas(XMLTag doctag,Hashtable resources,boolean printErrors,TaskDescription td,ImageFilter tempFilter){

		loadKeys(doctag,resources);
		
		XMLTag tag=doctag;
		
		URL url=(URL)getValue("canvas_xml");
		
		if(url!=null){
			try{
				InputStream is = url.openStream();
				XMLParser parser = new XMLParser(is);
				tag = parser.getTags();
				
				is.close();
				
				loadKeys(tag,resources);
			}catch(Exception e){
				ErrorManager.println(e);
			}
		}
		
		boolean locked=isLocked();
		if(locked){
			setLocked(false);
		}

		Vector kiddos=new Vector();
		
		if(td!=null && !td.isIndeterminate()){
			int k=XMLTag.getOffsetFromRoot(tag);
			if(k < td.getMaximum()){
				td.setProgress(k);
			}
		}
		
		
		for(int a=0;a<tag.getTagCount();a++){
			
			if(td!=null){
				td.checkCancellation();
			}
			
			XMLTag t=tag.getTag(a);
			
			if(t.getName().toLowerCase().equals("child")){
				
				try{
					
					VisualMember m=VisualMember.createVisualMember(t,resources,td);
					kiddos.add(m);
					
					if(m instanceof VisualImage){
						((VisualImage)m).resampleCachedPreview(true);
					}
					
					
				}catch(Exception e){
					if(printErrors){
						e.printStackTrace();
					}else{
						System.err.println("The following error occurred while trying to construct a child for a VisualCanvas.\nIt was not shown directly to the user:");
						ErrorManager.println(e);
					}
				}
				
			}
		}
		
		addAll(-1,kiddos);
		
		if(td!=null){
			td.checkCancellation();
		}
				
		clearThumbnails();
		
	    if(this.getTimeScale() > 600){
	    	int ts=this.getTimeScale();
	    	int c=this.getCadence();
	    	Fraction f=new Fraction(c,ts);
	    	f.reduce();
	    	if(f.denominator > 600){
	    		f.numerator=(f.numerator*600)/f.denominator;
	    		if(f.numerator==0){
	    			f.numerator=1;
	    		}
	    		f.denominator=600;
	    	}
	    	this.setTimeScale((int)f.denominator);
	    	this.setCadence((int)f.numerator);
	    }
	    
	    if(locked){
			setLocked(locked);
		}
	}
	
	
	public VisualCanvas(Paint fill,int width,int height){
		this(fill, width, height, false);
	}
	
	public VisualCanvas(Paint fill,int width,int height, boolean backgroundActive){
		setFill(fill);
		
		setBackgroundFillActive(backgroundActive);

		if(width==0){
			width=PreferenceManager.roaming.getInt("defaultCanvasWidth",800);
		}
		
		if(height==0){
			height=PreferenceManager.roaming.getInt("defaultCanvasHeight",600);
		}
		
		setSize(width,height);
	}
	
	public static boolean ALWAYS_INCLUDE_PREVIEW=true;
    
	public static final String LAST_MODIFIED_KEY="last modified";
	
	public void setLastModifiedTime(long t){
		setValue(LAST_MODIFIED_KEY,new Long(t), true);
	}

	public long getLastModifiedTime(){
		Number n=(Number)getValue(LAST_MODIFIED_KEY);
		if(n==null){
			return 0;
		}else{
			return n.longValue();
		}
	}
	
	
	public static final String OBJECT_ANIMATION_MANAGER = "obj anim mgr";
	public static final String PAGE_TRANSITION = "page transition";
	public static final String PAGE_TRANSITION_OPTION = "page transition option";
	public static final String PAGE_TRANSITION_DURATION = "page transition duration";
   
    
    /**
    	Takes the contents of this canvas and places them in a single VisualMember.
        Warning: may mutate objects in canvas.
    */
    public VisualMember convertToVisualMember(boolean includeChildren){
    	
    	
    	Vector objects=new Vector();
    	
    	VisualShape background=null;
    	String creator = (String)getValue("creator");
    	boolean fromPixie=creator==null?false:creator.toLowerCase().indexOf("pixie")!=-1;
    	
    	boolean makeSolid = false;
    	
    	if(fromPixie){
    		makeSolid=isFillActive();
    	}else{
    		makeSolid = isFillActive() && (!includeChildren || !getFill().equals(Color.white));
    	}
    	
    	if(makeSolid){
    		background=new VisualShape(getBounds(),true);
        	background.setFill(getFill());
        	background.setStrokeActive(false);
        	objects.add(background);
    	}
    	
    	VisualShape grids=null;
    	
    	if(this.isGridVisible()){
    		grids=new VisualShape();
    		grids.setStrokePaint(getGridColor());
    		grids.setFillActive(false);
    		grids.setStroke(new BasicStroke(1));
    		MeasuredDimension2D d=getGridSize();
    		d.setUnits(UnitConversion.Unit.PIXELS, getResolution());
    		
    		
    		
    		float y=0;
    		int p=0;
    		while(y < getHeight()){
    			y+=d.getHeight();
    			
    			grids.addPath();
    			grids.addPoint(p,0f,y);
    			grids.addPoint(p,(float)getWidth(),y);
    			
    			    		
    			p++;
    		}
    		
    		float x=0;
    		while(x < getWidth()){
    			x+=d.getWidth();
    			
    			grids.addPath();
    			grids.addPoint(p,x,0f);
    			grids.addPoint(p,x,(float)getHeight());
    	
    			
    			p++;
    		}
    		
    		objects.add(grids);
    	}
    	
    	for(int a=0;a < getChildCount();a++){
    		objects.add(getChildAt(a));
    	}
    	
    	VisualMember ret = null;
    	
    	if(!(objects.size() == 0)){
	    	if(objects.size() == 1){
	    		ret=(VisualMember)objects.get(0);
	    	}else{
	    		Object[] t=objects.toArray();
	    		
	    		for(int a=0;a < t.length;a++){
	    			VisualMember m2=(VisualMember)t[a];
	    			if(m2.getParent()!=null){
	    				t[a]=m2.cloneNode();
	    			}
	    			
	    		}
	    		
	    		AbstractVisualGroup group = VisualGroup.group(t);
	    		
	    		if(group instanceof VisualGroup){
	    			((VisualGroup)group).setClipArt(true);
	    		}
	    		
	    		ret = group;
	    	}
    	}
       
    	//if two pages are of the same size, don't clip
    	if(ret != null && !ret.getBounds().equals(this.getBounds())){
    		ret.setClipping(getBounds(),true);
    	}
    	
    	if(ret != null){
    		ret.setValue(AudioUtilities.KEY_AUDIO, this.getValue(AudioUtilities.KEY_AUDIO));
    	}
    	
    	return(ret);
    }
    
    public VisualCanvas(VisualCanvas vc){		
		assign(vc,true);
	}

	public void scale(java.awt.geom.Rectangle2D originalRect,java.awt.geom.Rectangle2D newRect){
		
		if(isLocked()){
			return;
		}
		
		this.setWidth((int)(this.getWidth()*newRect.getWidth()/originalRect.getWidth()+.5));
	    this.setHeight((int)(this.getHeight()*newRect.getHeight()/originalRect.getHeight()+.5));
	}
	
	
	public void insert(DocumentNode node,int index,boolean center){
	   
		if(isLocked()){
			throw new IllegalArgumentException("This page is locked. You must unlock it to make changes.");
		}
		
		if(node instanceof VisualComponent){
			((VisualComponent)node).uncache();
		}
		
		super.insert(node,index);
		if (center){
			VisualMember m = (VisualMember)node;
			center(m);
		}
		
		clearThumbnails();
	}
	
	protected void remove(DocumentNode node,int index){
	   
		super.remove(node,index);
		
		clearThumbnails();
	}
	
	
	public void center(VisualMember m){
		java.awt.geom.Rectangle2D r = m.getBounds();
		float desiredX = (float)(this.getWidth()/2.0f - r.getWidth()/2.0);
		float desiredY = (float)(this.getHeight()/2.0f - r.getHeight()/2.0);
		m.translate(desiredX-r.getX(),desiredY-r.getY());
	}
 
    public void insert(DocumentNode node,int index){
    	insert(node,index,false);
    }
    
    public void add(VisualMember vm){
		insert(vm,this.getChildCount(),false); 
	}
    
    public void add(VisualMember vm,boolean center){
		insert(vm,this.getChildCount(),center); 
	}
    
    public java.awt.Rectangle getRectangle(){
       return(new java.awt.Rectangle(0,0,this.getWidth(),this.getHeight()));
    }
   
    public java.awt.geom.Rectangle2D getBounds(){
    	return(getRectangle());
    }
       
    public Shape getOutline(boolean includeStroke){
    	return(getBounds());
    }
    
    public DocumentNode cloneNode(){
    	return(new VisualCanvas(this)); 
    }
   
    public void setSize(int width,int height){
      
    	if(isLocked()){
    		return;
    	}
    	
    	setWidth(width);
    	setHeight(height);
      
    }
   
    
    public static final String FILL_KEY="fill";
   
    public void setFill(Paint paint){
    	setValue(FILL_KEY,paint);
    	setFillCacheDirty();
    }
    
    private void setFillCacheDirty(){
    	synchronized(getCacheLock()){
    		fillCacheDirty = true;
	    	if(fillCache != null){
	    		ImageUtilities.checkinImage(fillCache);
	    		fillCache=null;
	    	}
	    	setTransientValue(FILL_CACHE_KEY,null);
    	}
    }
   
    public Paint getFill(){
    	Paint p=(Paint)getValue(FILL_KEY);
    	if(p==null){
    		return(Color.gray);
    	}else{
    		return(p);
    	}
    }
    
    public static final String RESOLUTION_KEY="resolution";
    
    public double getResolution(){
    	Number d=(Number)getValue(RESOLUTION_KEY);
    	if(d==null){
    		return(72);
    	}else{
    		return(d.doubleValue());
    	}
    }
    
    public void setResolution(double d){
    	setValue(RESOLUTION_KEY,new Double(d));
    }
   
   public static final String KEY_CANVAS="VisualCanvas";
   public static final String UNITS_KEY="units";
   public static final String CADENCE_KEY="cadence";
   public static final String TIMESCALE_KEY="timescale";
   public static final String WIDTH_KEY="width";
   public static final String HEIGHT_KEY="height";
   public static final String FILL_ACTIVE_KEY="fill active";
   
   public static final String RULER_VISIBLE_KEY="ruler visible";
   public static final String GUIDES_KEY="guides";
   public static final String BACKGROUND_FILL_KEY="background";
   public static final String BACKGROUND_FILL_ACTIVE_KEY="background_active";
   
   public boolean canAcceptChild(DocumentNode node){
	   
	   if(isLocked()){
		   return false;
	   }
	   
      if(node instanceof VisualMember){
         return(true);
      }

      return(false);//If the child is not a VisualMember it is not accepted.
   }

   public boolean getAllowsChildren(){
	   
	   if(isLocked()){
		   return false;
	   }
	   
      return(true);
   }

   public boolean hasThumbnail(){
   	return(hasThumbnail(-1));
   }
   
   public boolean hasThumbnail(float tick){
	   
	   if(!isAnimated()){
		   tick=DEFAULT_TICK;
	   }
	   
   	Number n=(Number)getTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(tick));
   	if(n==null){
   		return(false);
   	}else{
   		if(n.longValue() < lastClearedThumbnails){
   			return(false);
   		}else{
   			return(THUMBNAIL_IMAGE_NEED_TO_CACHE!=null || getTransientValue(THUMBNAIL_CACHED_FILE_KEY)!=null);
   		}
   		
   	}
   }
   
   public int getWidth(){
   	Number i=(Number)getValue(WIDTH_KEY);
   	if(i!=null){
   		return((int)i.doubleValue());
   	}else{
   		return(300);
   	}
   }
   
   

   public boolean supportsPreview(){
   	
   	if(ALWAYS_INCLUDE_PREVIEW){
   		return(true);
   	}
   	
   	if(this.getParent() instanceof VisualCanvasGroup){
   		VisualCanvasGroup vcg=(VisualCanvasGroup)getParent();
   		
   		while(vcg.getParent() instanceof VisualCanvasGroup){
   			vcg=(VisualCanvasGroup)vcg.getParent();
   		}
   		
   		if(vcg.getCanvas(0)==this){
   			return(true);
   		}else{
   			return(false);
   		}
   	}else{
   		return(true);
   	}
   	
   }
   
   public boolean supportsLargePreview(){
   	
	   return(getTransientValue("export.large.preview")!=null);
   	
   }	
   
   public int getHeight(){
   	Number i=(Number)getValue(HEIGHT_KEY);
   	if(i!=null){
   		return((int)i.doubleValue());
   	}else{
   		return(200);
   	}
   }

   public void setWidth(double width){
   	if(setValue(WIDTH_KEY,new Double(width))){
   		clearThumbnails();
   	}
   }
   
   public boolean setValue(String key,Object value,boolean ignoreLockedState){
   	
   	if(key.equals(GUIDES_KEY)){
   		getDocument().setValue(key,value);
   	}else if(key.equals(THUMBNAIL_CACHED_FILE_KEY) && value!=null){
   		super.setValue(LAST_THUMBNAIL_CACHED_FILE_KEY,value,ignoreLockedState);
   	}else if(key.startsWith("HTMLUtils.") == true){
   		return(super.setValue(key,value,ignoreLockedState));
   	}
   	    
   	return(super.setValue(key,value,ignoreLockedState));
   }
   
   public boolean setTransientValue(String key,Object value,boolean ignoreLockedState){
	   	
	   	if(key.equals(THUMBNAIL_CACHED_FILE_KEY) && value!=null){
	   		super.setTransientValue(LAST_THUMBNAIL_CACHED_FILE_KEY,value,ignoreLockedState);
	   	}
	   	    
	   	return(super.setTransientValue(key,value,ignoreLockedState));
	   }
   
   public MeasuredDimension2D getDimension2D(){
   	Number w=(Number)getValue(WIDTH_KEY);
   	Number h=(Number)getValue(HEIGHT_KEY);
   	return(new MeasuredDimension2D(w.floatValue(),h.floatValue()));
   }
   
   
   public void setDimensions2D(MeasuredDimension2D d){
	   
	   d=(MeasuredDimension2D)d.clone();
	   d.setUnits(UnitConversion.Unit.PIXELS,this.getResolution());
	   
	   setWidth(d.getWidth());
	   setHeight(d.getHeight());
   }

   
   public void setHeight(double height){
   	if(setValue(HEIGHT_KEY,new Double(height))){
   		clearThumbnails();
   	}
   }

   public boolean isFillActive(){
   	Boolean b=(Boolean)getValue(FILL_ACTIVE_KEY);
   	if(b==null){
   		return(true);
   	}else{
   		return(b.booleanValue());
   	}
   }

   public void setFillActive(boolean b){
   	setValue(FILL_ACTIVE_KEY,new Boolean(b));
   }

   
   private static Stroke gridStroke=new BasicStroke(1);
   
   protected void paintBackgroundFill(java.awt.Graphics2D g1){
	   if(isBackgroundFillActive()){
		   Color bkgnd = this.getBackgroundFill();
		   if(bkgnd != null){
			   g1.setPaint(bkgnd);
			   g1.fillRect(0,0,this.getWidth(),this.getHeight());
		   }
	   }
   }
   
   transient BufferedImage fillCache=null;
   transient boolean fillCacheDirty=true;
   
   protected void paintFill(java.awt.Graphics2D g1){
   	Paint fill=getFill();
   	if(!(fill==null) && isFillActive()){
   		if(fill instanceof Color || 
   			g1.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE) != VisualComponent.VALUE_PLAYBACK_MODE_TRUE){
   		
   			//a texture anchored at the origin that covers the whole canvas is drawn as a single image
   			if(fill instanceof CachingTexturePaint){
   				CachingTexturePaint p=(CachingTexturePaint)fill;
   				java.awt.geom.Rectangle2D r=p.getAnchorRect();
   				if((Math.abs(r.getX())<.001) && (Math.abs(r.getY())<.001)&&
   						(r.getX()+r.getWidth()-getWidth() > -.001) && (r.getY()+r.getHeight()-getHeight() > -.001)){
   					try{
   						this.drawImage(g1,p.getImage(),getBounds(),null);
   						return;
   					}catch(Exception e){}
   				}
   			}
   		
   			g1.setPaint(fill);
   			g1.fillRect(0,0,getWidth(),getHeight());
   			return;
   		}
   		
   		
//   		create a fill cache
   		createFillCache();
   		if(fillCache != null){
   			try{
   				this.drawImage(g1,fillCache,getBounds(),null);
   				return;
   			}
   			catch(Exception e){}
   		}
   		
   		//we messed up - just draw it
   		g1.setPaint(fill);
 	   	g1.fillRect(0,0,getWidth(),getHeight());
   	}
   }
   
	private static String FILL_CACHE_KEY="fill.cache";
	
	public static final String CANVAS_ANIMATION_KEY = "VisualCanvas.CanvasAnimation";
	public static final String CANVAS_ANIMATION_OPTION_KEY = "VisualCanvas.CanvasAnimationOption";
	public static final String CANVAS_ANIMATION_DATA_KEY = "VisualCanvas.CanvasAnimationData";
	public static final String CANVAS_ANIMATION_ACTIVE_KEY = "VisualCanvas.CanvasAnimationActive";
	
	public static final String PAINTING_CANVAS_ANIMATION = "PaintingCanvasAnimation";
	
   private void createFillCache(){
	   
	   if(!isFillActive()){
		   return;
	   }
	   
	   if(fillCacheDirty || fillCache == null){
		   Paint fill=getFill();
		   
		   if(fill instanceof Color || fill == null){
			   return;//created by paint
		   }else{
//			  create it
			   synchronized(getCacheLock()){
				   Rectangle b=getRectangle();
				   if(b.width<=0 || b.height<=0){
					   b.width=1;
					   b.height=1;
				   }
				   
				   if(!fillCacheDirty){
					   if(fillCache != null){
						   ImageUtilities.checkinImage(fillCache);
					   }
					   
					   try{
						   fillCache = uncache(ImageUtilities.checkoutImage(b.width,b.height), FILL_CACHE_KEY);
						   if(fillCache != null){
							   return;
						   }
					   }
					   catch(Exception e){}
				   }
				   
				   if(fillCache == null){
					   fillCache=ImageUtilities.checkoutImage(b.width,b.height, BufferedImage.TYPE_INT_ARGB);
				   }else if(b.width != fillCache.getWidth() || b.height != fillCache.getHeight()){
					   ImageUtilities.checkinImage(fillCache);
					   fillCache = ImageUtilities.checkoutImage(b.width,b.height, BufferedImage.TYPE_INT_ARGB);
				   }
				   
				   Graphics2D g2 = new OptimizedGraphics2D(fillCache.createGraphics());
				   
				   g2.setComposite(AlphaComposite.Clear);
				   g2.fillRect(0,0,b.width,b.height);
				   g2.setComposite(AlphaComposite.SrcOver);
				   
				   boolean painted=false;
				   
				   if(fill instanceof CachingTexturePaint){
					   CachingTexturePaint p=(CachingTexturePaint)fill;
					   java.awt.geom.Rectangle2D r=p.getAnchorRect();
					   if((Math.abs(r.getX())<.001) && (Math.abs(r.getY())<.001)&&
							   (r.getX()+r.getWidth()-b.width > -.001) && (r.getY()+r.getHeight()-b.height > -.001)){
						   try{
							   drawImage(g2,p.getImage(),b,null);
							   painted=true;
						   }catch(Exception e){}
					   }
				   }
				   
				   if(!painted){
					   AffineTransform at=AffineTransform.getTranslateInstance(-b.x, -b.y);
					   BufferedImage scratch = ImageUtilities.checkoutImage(b.width,b.height, BufferedImage.TYPE_INT_ARGB);
					   PaintContext context=fill.createContext(null,null,null,at,null);
					   Raster r=context.getRaster(0,0,scratch.getWidth(),scratch.getHeight());
					   scratch.getRaster().setDataElements(0,0,r);
					   g2.drawImage(scratch,0,0,null);
					   ImageUtilities.checkinImage(scratch);
				   }
				   
				   g2.dispose();
				   
				   fillCacheDirty = false;
			   }
		   }
	   }
   }
   
   private void paintGrid(java.awt.Graphics2D g1,boolean paintChildren){
	   
	   if(!isGridVisible() || paintChildren && !isGridPermanent()){
		   return;
	   }
	   
	   g1.setStroke(gridStroke);
	   g1.setColor(this.getGridColor());
	   
	   MeasuredDimension2D d=getDimension2D();
	   MeasuredDimension2D s=getGridSize();
	   d.setUnits(UnitConversion.Unit.PIXELS, getResolution());
	   s.setUnits(UnitConversion.Unit.PIXELS, getResolution());
	  
	   if(s.width < 0){
		   s.width*=-1;
	   }
	   if(s.height < 0){
		   s.height*=-1;
	   }
	   
	   if(s.width < 1){
		   s.width=1;
	   }
	   if(s.height < 1){
		   s.height=1;
	   }
	   
	   Line2D l=new Line2D.Float();
	   double t;
	   for(t=0;t <= d.width;t+=s.width){
		   l.setLine(t,0,t,d.height);
		   g1.draw(l);
	   }
	   
	   for(t=0;t <= d.height;t+=s.height){
		   l.setLine(0,t,d.width,t);
		   g1.draw(l);
	   }
	   
   }
   
   public boolean isCanvasAnimationActive(){
	   Boolean b = (Boolean)getValue(CANVAS_ANIMATION_ACTIVE_KEY);
	   return(b!=null && b && hasCanvasAnimation());
   }
   
   public void setCanvasAnimationActive(boolean active){
	   setValue(CANVAS_ANIMATION_ACTIVE_KEY, Boolean.valueOf(active));
   }
   
   public ManagedCanvasAnimation getCanvasAnimation(){
	   String animation = (String)getValue(CANVAS_ANIMATION_KEY);
	   String option = (String)getValue(CANVAS_ANIMATION_OPTION_KEY);
	   Object data= getValue(CANVAS_ANIMATION_DATA_KEY);
	   if(animation!=null){
		   return(new ManagedCanvasAnimation(this, animation, option, data));
	   }else{
		   return(null);
	   }
   }
   
   public boolean hasCanvasAnimation(){
	   return(getCanvasAnimation()!=null);
   }
   
   public void setCanvasAnimation(ManagedCanvasAnimation animation){
	   if(animation==null){
		   setValue(CANVAS_ANIMATION_KEY, null);
		   setValue(CANVAS_ANIMATION_OPTION_KEY, null);
		   setValue(CANVAS_ANIMATION_DATA_KEY, null);
	   }else{
		   setValue(CANVAS_ANIMATION_KEY, animation.getName());
		   setValue(CANVAS_ANIMATION_OPTION_KEY, animation.getOption());
		   setValue(CANVAS_ANIMATION_DATA_KEY, animation.getData());
	   }
   }
   
   public final void paint(float tick,Graphics g, boolean topleft,boolean paintChildren){
	   paint(tick,g,topleft,paintChildren,true);
   }
   
   public boolean vcpPlaybackMode(){
	   VisualCanvasPanel vcp=getVisualCanvasPanel();
	   return vcp != null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE;
   }
   
   public void paint(float tick,Graphics g, boolean topleft,boolean paintChildren,boolean includeCanvasAnimation){
	   
	   
	   g=g.create(0,0,getWidth(),getHeight());
	   
	   if(includeCanvasAnimation && tick >= 0 && isCanvasAnimationActive() &&
			   getTransientValue(PAINTING_CANVAS_ANIMATION) == null){
		   
		   	setTransientValue(PAINTING_CANVAS_ANIMATION, Boolean.TRUE);
		   	try{
		   		((Graphics2D)g).setRenderingHint(KEY_PLAYBACK_MODE, VALUE_PLAYBACK_MODE_TRUE);
		   		getCanvasAnimation().paint(tick, g, topleft, paintChildren);
		   	}finally{
		   		setTransientValue(PAINTING_CANVAS_ANIMATION, null);
		   	}
		   
	   }else{
		   paintCanvas(tick,g,paintChildren);
	   }
   }
   
   public void paintCanvas(float tick,Graphics g, boolean paintChildren){
	   
	   Graphics2D g1=(Graphics2D)g;
	   
	   RenderingHints hints=g1.getRenderingHints();
	   hints.putAll(qualityHints);
	
	   g1.setRenderingHints(hints);
	   
	   if(hints.get(KEY_RENDER_OBJECTS)!=null && hints.get(KEY_RENDER_OBJECTS).equals(VALUE_RENDER_SELECTED_OBJECTS) && !isSelected()){
		   return;
	   }
	   
	   paintBackgroundFill(g1);
	   
	   paintFill(g1);
	   
	   paintGrid(g1,paintChildren);
	   
	   if(paintChildren){
	      for(int a=0;a < getChildCount();a++){
	         VisualMember m=(VisualMember)getChildAt(a);
	         m.paint(tick,g,false);
	      }
	   }
	   
   }
   
   public final void paint(float f, java.awt.Graphics g,boolean topleft){
      paint(f,g,topleft,true);
   }
   
   public VisualCanvasGroup getCanvasGroup(){
   	   
   	return((VisualCanvasGroup)getParent());
   }
   
   public VisualCanvasGroup getVisualRoot(){
   	DocumentNode root = getDocument().getRoot();
	if(root instanceof VisualCanvasGroup){
	   return((VisualCanvasGroup)root);
	}
	for(int i=0; i<root.getChildCount(); i++){
		if(root.getChildAt(i) instanceof VisualCanvasGroup){
			return((VisualCanvasGroup)root.getChildAt(i));
		}
	}
	return(getCanvasGroup());
   }
   
   public void cache(){
       
	   if(this.isCached()){
		   return;
	   }
	   
	   if(Debugger.isDebugging()){
		   System.out.println("caching canvas: "+this +" playback="+vcpPlaybackMode());
	   }
	   
	   if(this.getFill() instanceof CachingTexturePaint && !vcpPlaybackMode()){
		   ((CachingTexturePaint)this.getFill()).cache();
	   }
	   
	   synchronized(getCacheLock()){
		   if(!vcpPlaybackMode() && getTransientValue(FILL_CACHE_KEY)==null){
			   createFillCache();
		   }
		   
		   if(fillCache != null){
			   if(this.isDirty() && !vcpPlaybackMode()){
				   long id=Long.parseLong((getUniqueID()+"002"));
				   try{
					   File cacheFile=FileManager.createTempFile(id,null,"vc","bkg",true);
					   cache(cacheFile,fillCache,null,FILL_CACHE_KEY);
				   }catch(IOException e){
				   
				   }
			   }
			   ImageUtilities.checkinImage(fillCache);
			   fillCache = null;
		   }
	   }
	  
	   
	   if(THUMBNAIL_IMAGE_NEED_TO_CACHE!=null){
		   if(!vcpPlaybackMode()){
			   cache(THUMBNAIL_IMAGE_NEED_TO_CACHE,THUMBNAIL_CACHED_FILE_KEY);
		   }
		   THUMBNAIL_IMAGE_NEED_TO_CACHE=null;
	   }
	   
	   super.cache();
   }
   
   public void uncache(){
	   if(Debugger.isDebugging()){
		   System.out.println("uncaching canvas: "+this+" wasCached:"+isCached());
	   }
	   if(this.getFill() instanceof CachingTexturePaint){
		   ((CachingTexturePaint)this.getFill()).uncache();
	   }
	   fillCacheDirty=false;
	   super.uncache();
   }

   transient long lastClearedThumbnails;
   
   public long getLastThumbnailMade(int tick){
   	Number n=(Number)getTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(tick));
   	if(n!=null){
   		long k=n.longValue();
   		if(lastClearedThumbnails > k){
   			return(-1);
   		}else{
   			return(k);
   		}
   		
   	}else{
   		return(-1);
   	}
   }
   
   public Object getThumbnailState(){
   	Number n=(Number)getTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(this.DEFAULT_TICK));
   	if(n==null){
   		return(null);
   	}else{
   		if(n.longValue() < lastClearedThumbnails){
   			return(null);
   		}else{
   			return(getTransientValue(THUMBNAIL_CACHED_FILE_KEY));
   		}
   	}
   }
   
   public void setThumbnailState(Object obj){
   	setTransientValue(THUMBNAIL_CACHED_FILE_KEY,obj);
   
   	setTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(this.DEFAULT_TICK),new Long(System.currentTimeMillis()));
   }
   
   private static String THUMBNAIL_TIMESTAMP_KEY="thumbnailed_time_stamp_key";
   private static String THUMBNAIL_CACHED_FILE_KEY="thumbnail_cached_file_key";
   
   private static Dimension MAX_THUMBNAIL_SIZE=null;
   
   private static String LAST_THUMBNAIL_CACHED_FILE_KEY="l_t_c_f_k";
   
   public final BufferedImage getThumbnail(BufferedImage dest,java.awt.Dimension d,boolean forceDimensions){
	   return(getThumbnail(DEFAULT_TICK, dest, d, forceDimensions,THUMBNAIL_CACHED_FILE_KEY,null));
   }
   
   public final BufferedImage getThumbnail(float tick,BufferedImage dest,java.awt.Dimension d,boolean forceDimensions){
	   return(getThumbnail(tick,dest,d,forceDimensions,THUMBNAIL_CACHED_FILE_KEY,null));
   }
   
   public final BufferedImage getThumbnail(BufferedImage dest,java.awt.Dimension d,boolean forceDimensions,ImageFactory imageFactory){
	   return(getThumbnail(DEFAULT_TICK, dest, d, forceDimensions,THUMBNAIL_CACHED_FILE_KEY,imageFactory));
   }
   
   public final BufferedImage getThumbnail(float tick,BufferedImage dest,java.awt.Dimension d,boolean forceDimensions,ImageFactory imageFactory){
	   return(getThumbnail(tick,dest,d,forceDimensions,THUMBNAIL_CACHED_FILE_KEY,imageFactory));
   }   
   
   public final BufferedImage getLastThumbnail(BufferedImage dest,java.awt.Dimension d,boolean forceDimensions,ImageFactory imageFactory){
	   return(getThumbnail(DEFAULT_TICK, dest, d, forceDimensions,LAST_THUMBNAIL_CACHED_FILE_KEY,imageFactory));
   }
   
   public final BufferedImage getLastThumbnail(float tick,BufferedImage dest,java.awt.Dimension d,boolean forceDimensions,ImageFactory imageFactory){
	   return(getThumbnail(tick,dest,d,forceDimensions,LAST_THUMBNAIL_CACHED_FILE_KEY,imageFactory));
   }
   
   private BufferedImage getThumbnail(float tick,BufferedImage dest,java.awt.Dimension forcedSize,boolean forceDimensions,String thumbnailKey,ImageFactory imageFactory){
   	
	  if (forcedSize!=null && Debugger.isDebugging()){
		  System.out.println("get thumbnail with dimensions: " + forcedSize);
	  }
	   
   	if(dest!=null && forceDimensions && forcedSize!=null && forcedSize.width!=dest.getWidth() && forcedSize.height!=dest.getHeight()){
   		throw(new IllegalArgumentException("Illegal request to force dimensions.  The destination image provided was "+dest.getWidth()+"x"+dest.getHeight()+", but the dimensions requested were "+forcedSize.width+"x"+forcedSize.height+".  So it was ambiguous which set of dimensions I was supposed to enforce."));
   	}
   	
   	if(!this.isAnimated()){
		   tick=DEFAULT_TICK;
	}
   	
   	if(forcedSize == null){
   		if(dest != null){
   			forcedSize=new java.awt.Dimension(dest.getWidth(), dest.getHeight());
   		}
   		else{
   			forcedSize = getDefaultThumbnailSize();
   		}
   	}
   	
   	File file=getCachedThumbnailFile(tick,thumbnailKey);
   	
   	if(Debugger.getMask(Debugger.Mask.DEBUG)){
   		System.err.println(this+" "+tick+" thumbnail "+file);
   	}
   	
   	updateMaxThumbnailSize(dest,forcedSize);
   
   	if(file==null){
   		
   		BufferedImage workingImage = cacheThumbnail(tick, dest, imageFactory);
		
        if(tick==DEFAULT_TICK){
	        cache(workingImage,THUMBNAIL_CACHED_FILE_KEY);
	        
	        setTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(this.DEFAULT_TICK),new Long(System.currentTimeMillis()));
        }
        
		if(forceDimensions){
			return(getScaledImage(workingImage, dest, forcedSize));
		}
		else{
			return(workingImage);
			
		}
   		
   		
   		
   	}else{
   		
   		try{

   			BufferedImage cachedThumbnail;
   	
   			if(this.getTransientValue(THUMBNAIL_CACHED_FILE_KEY)!=null){
   				cachedThumbnail=uncache(dest,THUMBNAIL_CACHED_FILE_KEY);
   			}else{
   				cachedThumbnail=null;
   			}
   			
   			if(cachedThumbnail==null){
   				setTransientValue(thumbnailKey,null,true);
   				setTransientValue(THUMBNAIL_CACHED_FILE_KEY,null,true);
   				return getThumbnail(tick, dest, forcedSize, forceDimensions,thumbnailKey,imageFactory);
   			}
	   		
	   		Dimension requiredSize=null;
	   		if(forceDimensions){
	   			if(forcedSize!=null && (forcedSize.width!=cachedThumbnail.getWidth() || forcedSize.height!=cachedThumbnail.getHeight())){
	   				requiredSize=new Dimension(forcedSize.width,forcedSize.height);
	   			}
	   			if(dest!=null && dest!=cachedThumbnail){
	   				requiredSize=new Dimension(dest.getWidth(),dest.getHeight());
	   			}
	   		}
	   		
	   		if(requiredSize==null){
	   			return(cachedThumbnail);
	   		}else if(cachedThumbnail.getWidth() >= requiredSize.width &&
	   				 cachedThumbnail.getHeight() >= requiredSize.height){
	   			if(dest==null){
	   				if(imageFactory==null){
	   					dest=ImageUtilities.checkoutImage(requiredSize.width, requiredSize.height);
	   				}else{
	   					dest=imageFactory.checkoutImage(requiredSize.width, requiredSize.height);
	   				}
	   			}
	   			fillImage(cachedThumbnail,dest);
	   			return(dest);
	   		}else{
	   			//It looks like the cached thumbnail is not big enough for the desired size.
	   			setTransientValue(THUMBNAIL_CACHED_FILE_KEY,null,true);
	   			if(imageFactory==null){
	   				ImageUtilities.checkinImage(cachedThumbnail);
	   			}else{
	   				imageFactory.checkinImage(cachedThumbnail);
	   			}
	   			return(getThumbnail(tick, dest, forcedSize,forceDimensions,imageFactory));
	   		}		
   		}catch(Exception e){
   			if(e instanceof RuntimeException){
   				throw((RuntimeException)e);
   			}else{
   				ErrorManager.println(e);
   				throw(new RuntimeException("An error occurred while working with the thumbnail of a canvas."));
   			}
   		}
   		
   	}
   	
   	
   }
   
   public static int defaultThumbnailMaxWidth=PreferenceManager.roaming.getInt("default.thumbnail.max.width",100);
   public static int defaultThumbnailMaxHeight=PreferenceManager.roaming.getInt("default.thumbnail.max.height",100);
       
   private java.awt.Dimension getDefaultThumbnailSize(){
	   int nw;
	   int nh;
       if(PreferenceManager.roaming == null){
    	   nw = 100;
    	   nh = 100;
       }else{
    	   nw = defaultThumbnailMaxWidth;
    	   nh = defaultThumbnailMaxHeight;
       }
       
       int w = getWidth();
       int h = getHeight();
       
       double wratio=1*nw*1.0/(w*1.0);
       double hratio=1*nh*1.0/(h*1.0);
       double ratio=Math.min(wratio, hratio);
       
       nw=(int)(w*ratio);
       nh=(int)(h*ratio);
       
       return(new java.awt.Dimension(nw, nh));
   }
   
   
   private static BufferedImage getScaledImage(BufferedImage workingImage, BufferedImage dest, java.awt.Dimension forcedDimension){
	   if(dest==null){
			if(forcedDimension!=null && (forcedDimension.width!=workingImage.getWidth() || forcedDimension.height!=workingImage.getHeight())){
				dest=ImageUtilities.createScaledImage(workingImage, forcedDimension.width, forcedDimension.height, false, true);
				return(dest);
			}
			else{
				return(workingImage);
			}
		}
		else{
			fillImage(workingImage,dest);
		}
	   
	   return(dest);
   }
   
   public boolean isMasterPageActive(){
	   Boolean b=(Boolean)getValue(USE_MASTER_PAGES_KEY);
	   if(b==null){
		   return(true);
	   }else{
		   return(b.booleanValue());
	   }
   }
   
   public void setMasterPageActive(boolean b){
	   setValue(USE_MASTER_PAGES_KEY,new Boolean(b));
   }
   
   private static void fillImage(BufferedImage workingImage,BufferedImage dest){
	   
	   if(dest != workingImage){
	       Graphics2D g=dest.createGraphics();
	       g.setComposite(AlphaComposite.Clear);
	       g.fillRect(0,0,dest.getWidth(),dest.getHeight());
	       g.setComposite(AlphaComposite.SrcOver);
	       g.setRenderingHints(qualityHints);
	
	       float scaleX=dest.getWidth()*1f/(float)workingImage.getWidth();
	       float scaleY=dest.getHeight()*1f/(float)workingImage.getHeight();
	
	       g.scale(scaleX,scaleY);
	
	       g.drawImage(workingImage,0,0,null);
	
	       g.dispose();
	   }
   }
   
   private BufferedImage cacheThumbnail(float tick, BufferedImage dest, ImageFactory imageFactory){
	   
	   Dimension workingSize=MAX_THUMBNAIL_SIZE;
   		
        if(workingSize==null){
        	throw(new RuntimeException("There was no cached file, no destination image, no requested dimensions, and no pre-defined dimensions in VisualTreeAnimation.  I can't make a thumbnail without something to work with."));
        }
        
        if(!this.isCached() && tick == DEFAULT_TICK){
        	if(THUMBNAIL_IMAGE_NEED_TO_CACHE!=null){
        		
        		//the image has changed size since it was last used(an orientation change)
        		
        		double r=(this.getHeight()*1.0)/(this.getWidth()*1.0);
        		
        		double r2=(THUMBNAIL_IMAGE_NEED_TO_CACHE.getHeight()*1.0)/(THUMBNAIL_IMAGE_NEED_TO_CACHE.getWidth()*1.0);
        		
        		if(r!=r2){
        			ImageUtilities.checkinImage(THUMBNAIL_IMAGE_NEED_TO_CACHE);
        			THUMBNAIL_IMAGE_NEED_TO_CACHE = null;
        		}
        	}
        	
        	if(THUMBNAIL_IMAGE_NEED_TO_CACHE==null){
	        	workingSize=MAX_THUMBNAIL_SIZE;
	        	THUMBNAIL_IMAGE_NEED_TO_CACHE=ImageUtilities.checkoutImage(workingSize.width, workingSize.height);
        	}
        	
        	paint(tick,THUMBNAIL_IMAGE_NEED_TO_CACHE, true, true);
        	return(THUMBNAIL_IMAGE_NEED_TO_CACHE);
        }else{
        
	        BufferedImage workingImage;
	        if(dest==null || dest.getWidth()!=workingSize.width || dest.getHeight()!=workingSize.height){
	        	if(imageFactory==null){
	        		workingImage=ImageUtilities.checkoutImage(workingSize.width, workingSize.height);
	        	}else{
	        		workingImage=imageFactory.checkoutImage(workingSize.width, workingSize.height);
	        	}
	        }
	        else{
	        	workingImage = dest;
	        }
	        
	        boolean cached = isCached();
	        
	        if(cached){
	        	this.uncache();
	        }
	        
	        paint(tick, workingImage, true, true);
	        
	        if(cached){
	        	this.cache();
	        }
	        
	        setTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(tick),new Long(System.currentTimeMillis()));
	        
	        if(Debugger.getMask(Debugger.Mask.DEBUG)){
	        	System.err.println("setting "+THUMBNAIL_TIMESTAMP_KEY+tick+" : "+System.currentTimeMillis());
	        }
	        
	        return(workingImage);
        
        }
   }
   
   
   protected void cache(BufferedImage bi,String key){
   	
	   String prefix = "vc";
	   
	   if(key.equals(THUMBNAIL_CACHED_FILE_KEY)){
		   prefix = "vct";
	   }
	   
	   if(Debugger.getMask(Debugger.Mask.DEBUG)){
		   System.out.println("caching canvas: "+this);
	   }
	   
	   if(!isCached() && key.equals(THUMBNAIL_CACHED_FILE_KEY)){//we don't want to actually cache images when this is happening
		   THUMBNAIL_IMAGE_NEED_TO_CACHE=bi;
		   return;
	   }
	
	   try{
		   super.cache(bi,prefix,key);
	   }catch(IOException e){
			   
	   }
	
   }
   
   private transient BufferedImage THUMBNAIL_IMAGE_NEED_TO_CACHE=null;
   	
   private void updateMaxThumbnailSize(BufferedImage dest, java.awt.Dimension d){
   
   	if(d!=null){
   		if(MAX_THUMBNAIL_SIZE==null){
   			MAX_THUMBNAIL_SIZE=new Dimension(d.width,d.height);
   		}else{
   			if(d.width > MAX_THUMBNAIL_SIZE.width){
   				MAX_THUMBNAIL_SIZE.width=d.width;
   			} 
   			
   			if(d.height > MAX_THUMBNAIL_SIZE.height){
   				MAX_THUMBNAIL_SIZE.height=d.height;
   			} 
   			
   			int w=this.getWidth();
   			int h=this.getHeight();
   			
   			double wratio=1*MAX_THUMBNAIL_SIZE.width*1.0/(w*1.0);
   			double hratio=1*MAX_THUMBNAIL_SIZE.height*1.0/(h*1.0);
   			double ratio=Math.min(wratio, hratio);
   			
   			MAX_THUMBNAIL_SIZE.width=(int)(w*ratio);
   			MAX_THUMBNAIL_SIZE.height=(int)(h*ratio);
   			
   		}
   	}
   	
   	if(dest!=null){
   		int w=dest.getWidth();
   		int h=dest.getHeight();
   		
   		if(MAX_THUMBNAIL_SIZE==null){
   			MAX_THUMBNAIL_SIZE=new Dimension(w,h);
   		}else{
   			if(w > MAX_THUMBNAIL_SIZE.width){
   				MAX_THUMBNAIL_SIZE.width=w;
   			} 
   			
   			if(h > MAX_THUMBNAIL_SIZE.height){
   				MAX_THUMBNAIL_SIZE.height=h;
   			} 
   		}
   	}
   	
   	
   }
   
   private File getCachedThumbnailFile(float tick,String thumbnailKey){
   	
   	String s=(String)getTransientValue(thumbnailKey);
   	
   	if(s==null && thumbnailKey==LAST_THUMBNAIL_CACHED_FILE_KEY){
   		s=(String)getTransientValue(THUMBNAIL_CACHED_FILE_KEY);
   	}
   	
   	File file=null;
	if(s==null){
   		file=null;
   	}else{
   		file=new File(s);
   	}
   	
	if(Debugger.getMask(Debugger.Mask.DEBUG)){
		System.out.println(thumbnailKey+tick+" : "+ s +" "+getTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(tick)));
	}
	
	if(thumbnailKey!=LAST_THUMBNAIL_CACHED_FILE_KEY && !isThumbnailUpToDate(tick)){
		setTransientValue(thumbnailKey,null);
		file=null;
	}
	
	return(file);
   	
   }
   
   public boolean isThumbnailUpToDate(float tick){
   	Number n=(Number)getTransientValue(THUMBNAIL_TIMESTAMP_KEY+getCachedThumbnailKeyForTick(tick));
   	if(n==null || n.longValue() < lastClearedThumbnails){
   		return(false);
   	}else{
   		return(true);
   	}
   }
   
   int getCachedThumbnailKeyForTick(float tick){
		return((int)(1000*tick));
   }
   
   public final synchronized void paint(BufferedImage bi){
	   paint(DEFAULT_TICK,bi);
   }
   
   public final synchronized void paint(float percent,BufferedImage bi){
	   paint(percent,bi,true,false,false);
   }
   
   public final synchronized void paint(float percent,BufferedImage bi,boolean includeChildren, boolean isThumbnail){
	   
	   paint(percent,bi,includeChildren,isThumbnail,false);
   }
   
   public final synchronized void paint(float percent,BufferedImage bi,boolean includeChildren, boolean isThumbnail,boolean isPlayback){
	
	Graphics2D g=bi.createGraphics();
	
	if(isThumbnail){
		g.setRenderingHint(VisualComponent.KEY_THUMBNAIL_RENDER, VisualComponent.VALUE_THUMBNAIL_RENDER_TRUE);
	}
	
	if(isPlayback){
		g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);
	}
	
	g.setComposite(AlphaComposite.Clear);
	g.fillRect(0,0,bi.getWidth(),bi.getHeight());
	g.setComposite(AlphaComposite.SrcOver);
	
	float scaleX=bi.getWidth()*1f/(float)this.getWidth();
	float scaleY=bi.getHeight()*1f/(float)this.getHeight();
	
	g.scale(scaleX,scaleY);

	paint(percent,g,true,includeChildren);

	g.dispose();
   }

   public long getSlideHashCode(){
   	return(getUniqueID()+this.getLastModifiedTime());
   }
   
   public float getPercentForTime(double time){
		double percentFraction=time/getDuration();
		float percent=(float)(percentFraction*100);
		if(percent < 0){
			percent=0;
		}else if(percent >= 100){
			percent=99;
		}
		return(percent);
	}
   
  
	public ObjectAnimationMgr getObjectAnimationMgr() {
		ObjectAnimationMgr mgr = (ObjectAnimationMgr) this
				.getTransientValue(VisualCanvas.OBJECT_ANIMATION_MANAGER);
		if (mgr == null) {
			mgr = new ObjectAnimationMgr();
		}

		setTransientValue(VisualCanvas.OBJECT_ANIMATION_MANAGER, mgr);

		return mgr;
	}

	public void setPageTransition(Transition t) {

		setValue(PAGE_TRANSITION, t == null ? null : t.getKey());
	}
	
	public void setPageTransitionOption(TransitionOption to) {

		setValue(PAGE_TRANSITION_OPTION, to == null ? null : to.getKey());
	}

	public Transition getPageTransition() {
		String transitionName = (String)getValue(PAGE_TRANSITION);
		if(transitionName == null){
			return null;
		}
		return(TransitionManager.Legacy.getTransitionByName(transitionName));
	}
	
	public TransitionOption getPageTransitionOption(){
		String transitionName = (String)getValue(PAGE_TRANSITION);
		String transitionOptionName = (String)getValue(PAGE_TRANSITION_OPTION);
		if (transitionName == null)
			return null;
		else
			return(TransitionManager.Legacy.getTransitionOptionByNames(transitionName, transitionOptionName));
	}

	public void setPageTransitionDuration(int duration) {

		setValue(PAGE_TRANSITION_DURATION, new Integer(duration));
	}

	public int getPageTransitionDuration() {
		Number duration = (Number) getValue(PAGE_TRANSITION_DURATION);
		if (duration == null) {
			return PageTransition.getDefaultDuration();
		}
		return duration.intValue();

	}

	public void attachObjectAnimationMgr(ObjectAnimationMgr in_animMgr) {
		if (null == in_animMgr)
			throw new IllegalArgumentException("Can't attach an"
					+ " ObjectAnimationMgr with a null argument reference");

		setTransientValue(VisualCanvas.OBJECT_ANIMATION_MANAGER, in_animMgr);
	}

	public void detachObjectAnimationMgr() {
		setTransientValue(VisualCanvas.OBJECT_ANIMATION_MANAGER, null);
	}
   
	private class CanvasXMLDocumentWrapper extends XMLSaxDocumentWrapper{
		
		VisualCanvas canvas;

		public CanvasXMLDocumentWrapper(VisualCanvas owner) {
			super(owner);
			canvas=owner;
			
		}
		
		public void outputXML(XMLStreamWriter writer,ResourceManager rm){
	        try{
	            writer.writeStartDocument();

	            addSystemProperty(writer,"java.vm.version");
	            addSystemProperty(writer,"java.vm.vendor");
	            addSystemProperty(writer,"os.name");
	            addSystemProperty(writer,"os.version");
	            addSystemProperty(writer,"user.name");
	            addSystemProperty(writer,"user.country");
	            addSystemProperty(writer,"user.language");

	            writer.writeStartElement("document");
	            writer.writeAttribute("type",canvas.getXMLObjectType());
	            writer.writeAttribute("creator",Application.getApplicationName());
	            writer.writeAttribute("creator_version",""+Application.getApplicationMinorVersion());
	            writer.writeAttribute("date",getDateTime());
	            writer.writeAttribute("id",""+canvas.getID());

	            
	            canvas.outputXML(writer, rm);
	            writer.writeEndElement();
	            writer.writeEndDocument();
	            
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	    }
		   
		  public void outputXML(PrintStream out,String offset,ResourceManager rm){
			   out.println(offset+"<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			   out.println(offset+"<!DOCTYPE document PUBLIC \"-//Example Vendor, Inc//DTD DOC 1.0//EN\" \"http://dtd.example/doc/docDTD.dtd\">");
			   
			   Hashtable properties=new Hashtable();

			     addSystemProperty("java.vm.version",properties);
			     addSystemProperty("java.vm.vendor",properties);
			     addSystemProperty("os.name",properties);
			     addSystemProperty("os.version",properties);
			     addSystemProperty("user.name",properties);
			     addSystemProperty("user.country",properties);
			     addSystemProperty("user.language",properties);
			   
			   outputXML(properties,out,offset);
			   
			   out.println(offset+"<document>");
			      canvas.outputXML(out,offset+"\t",rm,true);
			   out.println(offset+"</document>");
			   
		  }
		   
	}
   	
}
