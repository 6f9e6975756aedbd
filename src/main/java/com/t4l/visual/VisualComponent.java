/*
 * Base class for drawable document-tree nodes. It adds hyperlinks, a lock-aware property setter, a
 * dirty flag, focus, image caching to temporary files, preview export and static helpers for
 * drawing images and for scaling or flipping paints and strokes. A property-change listener marks
 * the node dirty when a property outside an ignore list changes. The constructor and
 * deserialization attach it, cache() detaches it, and uncache() re-attaches it and clears the
 * flag. While keys load or IDs are assigned, a counter lets setValue bypass the lock. Subclasses
 * supply the outline, bounds, canvas and tick-based paint methods that hit-testing, caching and
 * previews call.
 */
package com.t4l.visual;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.OSTricks;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.HasBounds;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.html.Hyperlink;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.FileManager;
import com.t4l.io.FileResolver;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.LookRendering;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/**
 * Subclasses must provide getOutline, getBounds, getCanvas and the two tick-based paint methods.
 * Everything else here builds on those, and child nodes are cast to VisualComponent throughout, so
 * every child must be one.
 */
public abstract class VisualComponent extends DocumentNode implements Paintable,HasBounds,Assignable,Cacheable {
	/**
	 * Custom rendering-hint keys placed on a Graphics2D. Of these, this class itself reads only
	 * KEY_INCLUDE_CONTROLS (set to false for previews), KEY_PRINTING (in drawImage) and
	 * KEY_ANTIALIAS_IMAGES (in prep).
	 */
	public static final Key KEY_MOUSE_MODE=CustomRenderingHintsKey.getKey("mouseMode");
	public static final Key KEY_MOUSE_LOCATION=CustomRenderingHintsKey.getKey("mouseLocation");
	public static final Key KEY_MOUSE_PRESSED=CustomRenderingHintsKey.getKey("mousePressed");
	public static final String CLONE_KEY="clone";
	public static final String CACHE_IMAGE_PATH="cached image path";
	public static final String HYPERLINK_KEY="hyperlink";
	/**
	 * Not final, unlike its neighbours. prep compares the hint's value with
	 * VALUE_ANTIALIAS_IMAGES_OFF using equals, so only a Boolean FALSE stored under this key
	 * lowers the magnification threshold.
	 */
	public static Key KEY_ANTIALIAS_IMAGES=CustomRenderingHintsKey.getKey("always antialias images");
	public static Boolean VALUE_ANTIALIAS_IMAGES_DEFAULT=Boolean.TRUE;
	public static Boolean VALUE_ANTIALIAS_IMAGES_OFF=Boolean.FALSE;
	public static final Key KEY_INCLUDE_CONTROLS=CustomRenderingHintsKey.getKey("include controls");
	public static final Boolean VALUE_INCLUDE_CONTROLS_FALSE=Boolean.FALSE;
	public static final Boolean VALUE_INCLUDE_CONTROLS_TRUE=Boolean.TRUE;
	public static final Key KEY_RENDER_SCALED_CONTROLS=CustomRenderingHintsKey.getKey("scaled controls");
	public static final Boolean VALUE_RENDER_SCALED_CONTROLS_FALSE=Boolean.FALSE;
	public static final Boolean VALUE_RENDER_SCALED_CONTROLS_TRUE=Boolean.TRUE;
	public static final Key KEY_RENDER_OBJECTS=CustomRenderingHintsKey.getKey("render all objects");
	public static final Boolean VALUE_RENDER_ALL_OBJECTS=Boolean.TRUE;
	public static final Boolean VALUE_RENDER_SELECTED_OBJECTS=Boolean.FALSE;
	public static final Key KEY_PLAYBACK_MODE=CustomRenderingHintsKey.getKey("playback mode");
	public static final Boolean VALUE_PLAYBACK_MODE_FALSE=Boolean.FALSE;
	public static final Boolean VALUE_PLAYBACK_MODE_TRUE=Boolean.TRUE;
	/**
	 * The repaintable is kept as a transient value on the topmost VisualComponent of a chain. The
	 * name is also in dirtyIgnorables, so setting it never marks the node dirty.
	 */
	protected static final String REPAINTABLE_KEY="repaintable";
	public static final Key KEY_RESOLUTION=CustomRenderingHintsKey.getKey("resolution");
	public static final Boolean VALUE_RESOLUTION_QUALITY=Boolean.TRUE;
	public static final Boolean VALUE_RESOLUTION_SPEED=Boolean.FALSE;
	public static final Key KEY_THUMBNAIL_RENDER=CustomRenderingHintsKey.getKey("thumbnail render");
	public static final Boolean VALUE_THUMBNAIL_RENDER_FALSE=Boolean.FALSE;
	public static final Boolean VALUE_THUMBNAIL_RENDER_TRUE=Boolean.TRUE;
	
	/**
	 * EXPORT_LARGE_PREVIEW may hold a Dimension that overrides the 250x250 large preview in the
	 * XMLStreamWriter export. EXPORT_LARGE_PREVIEW_MAKER may hold a VisualComponentPreviewMaker
	 * used by createPreviewImage. EXPORT_PREVIEW_MAKER is not read in this class.
	 */
	public static final String EXPORT_LARGE_PREVIEW="export.large.preview";
	public static final String EXPORT_PREVIEW_MAKER="export.preview.maker";	
	public static final String EXPORT_LARGE_PREVIEW_MAKER="export.large.preview.maker";
		
   /**
    * The dirtyListener field initializer has already run when this body executes, so the listener
    * attached here is never null.
    */
   public VisualComponent() {
      super.addPropertyChangeListener(dirtyListener);
   }
   /**
    * Serialization calls this for this class's own fields, and it writes none of them. The
    * listener is therefore rebuilt on read rather than restored from the stream.
    */
   private void writeObject(ObjectOutputStream out)throws IOException {	
   }
   /**
    * Deserialization runs neither field initializers nor this class's constructor, so
    * dirtyListener arrives null. It is created and attached here so that restored nodes still
    * track changes; the transient cache lock is recreated lazily in getCacheLock.
    */
   private void readObject(ObjectInputStream in)throws IOException,ClassNotFoundException {
      if(dirtyListener==null) {
         dirtyListener=createDirtyListener();
      }
      super.addPropertyChangeListener(dirtyListener);
   }
   /**
    * Same recovery when the stream carries no data for this class, so a node read that way is
    * still wired to its dirty listener.
    */
   private void readObjectNoData()throws ObjectStreamException {
      if(dirtyListener==null) {
         dirtyListener=createDirtyListener();
      }
      super.addPropertyChangeListener(dirtyListener);
   }
	/**
	 * Goes through the lock-checking setValue, so the link is silently not stored while the node
	 * is locked. Use the two-argument form with true to bypass the lock.
	 */
	public void setLink(Hyperlink link) {
		setValue(HYPERLINK_KEY,link);
   }
	public void setLink(Hyperlink link,boolean ignoreLock) {
		setValue(HYPERLINK_KEY,link,ignoreLock);
	}
	/**
	 * Only the top of a chain of VisualComponent parents stores the value. A node whose parent is
	 * a VisualComponent climbs to the first ancestor whose own parent is not one, then calls
	 * itself there, where the parent test fails and the value is stored. For a member inside a
	 * canvas whose parent is not visual, the canvas holds it.
	 */
	public void setRepaintable(Repaintable r) {
		if(!(getParent() instanceof VisualComponent)) {
			setTransientValue(REPAINTABLE_KEY,r);
			return;
		} else {
			VisualComponent c=this;
			while(c.getParent() instanceof VisualComponent) {
				c=(VisualComponent)c.getParent();
			}
			c.setRepaintable(r);
		}
	}
	/**
	 * Mirrors setRepaintable's climb, so any node in the chain reads the one value stored at the
	 * top. The result is null if none was ever set.
	 */
	public Repaintable getRepaintable() {
		if(!(getParent() instanceof VisualComponent)) {
			return (Repaintable)getTransientValue(REPAINTABLE_KEY);
		}else {
			VisualComponent c=this;
			while(c.getParent() instanceof VisualComponent) {
				c=(VisualComponent)c.getParent();
			}
			return c.getRepaintable();
		}
	}
	public abstract VisualCanvas getCanvas();
   public Hyperlink getLink() {
      return (Hyperlink)getValue(HYPERLINK_KEY);
   }
   /**
    * A leaf returns its own link. With no link it returns one new empty Hyperlink, or an empty
    * array when includeEmptyLinks() is false. A parent lists its own link (if any) followed by
    * each child's result, depth-first in child order, so placeholders come only from linkless
    * leaves. Finally, entries of TYPE_NONE are removed when empty links are not wanted.
    */
   public Hyperlink[] getLinks() {
      Hyperlink link=getLink();
      if(getChildCount()==0) {
         if(link==null) {
				if(!includeEmptyLinks()) {
					return new Hyperlink[0];
				}				
            return new Hyperlink[]{new Hyperlink()};
         } else {
            return new Hyperlink[]{link};
         }
      }
      Vector v=new Vector();
      if(link!=null) {
         v.add(link);
      }
      for(int a=0;a<getChildCount();a++) {
         Hyperlink[] links=((VisualComponent)getChildAt(a)).getLinks();
         for(int b=0;b<links.length;b++) {
            v.add(links[b]);
         }
      }    
		if(!includeEmptyLinks()) {
			int a=0;
			// The index advances only when an entry is kept, so two adjacent TYPE_NONE entries are
			// both removed rather than the second being skipped.
			while(a<v.size()) {
				Hyperlink l=(Hyperlink)v.get(a);
				if(l.getType()==Hyperlink.TYPE_NONE) {
					v.remove(a);
				} else {
					a++;					
				}
			}			
		}
      return (Hyperlink[])v.toArray(new Hyperlink[v.size()]);
   }
	/**
	 * Subclasses override this to return false, which drops empty links from getLinks.
	 */
	protected boolean includeEmptyLinks() {
		return true;
	}
   /**
    * A node's own link wins for any point, even one outside it. Otherwise the point is mapped
    * through a VisualMember's transform into its children's space, and children are tried from the
    * last to the first. A child that contains the point but yields no link lets the search
    * continue to earlier children; null means nothing matched.
    */
   public Hyperlink getLink(Point2D p) {
      Hyperlink obj=getLink();
      if(obj!=null) {
         return obj;
      }
      Point2D p2=p;
      if(this instanceof VisualMember) {
         p2=((VisualMember)this).getTransform().transform(p,null);
      }
      for(int a=getChildCount()-1;a>=0;a--) {
         VisualComponent c=(VisualComponent)getChildAt(a);
         if(c.contains(p2)) {
            obj=c.getLink(p2);
            if(obj!=null) {
               return obj;
            }
         }
      }
      return null;
   }
   /**
    * Only links of type 7 are handled, and their object is cast to File. The resolver's answer
    * replaces the object when it differs from the original. An unchanged path that does not exist
    * is only logged, not reported to the caller. The superclass then resolves its own files.
    */
   public void resolveFiles(FileResolver resolver) {
      Hyperlink[] links=getLinks();
      for(int a=0;a<links.length;a++) {
         if(links[a].getType()==7) {
            File originalFile=(File)links[a].getObject();
            File resolvedFile=resolver.resolve(originalFile,true);
            if(!resolvedFile.equals(originalFile)) {
               System.out.println("resolved \""+originalFile.getPath()+"\" to "+"\""+resolvedFile+"\"");
               links[a].setObject(resolvedFile);
            } else if(!originalFile.exists()) {
               System.out.println("could not resolve \""+originalFile.getPath()+"\"");
            }            
         }
      }
      super.resolveFiles(resolver);
   }
   /**
    * Both keys are stored as transient values and are listed in dirtyIgnorables, so writing them
    * does not re-trigger the dirty listener.
    */
   public static final String DIRTY_KEY="dirty";
   public static final String DIRTY_TIME="dirty.time";	
   /**
    * A missing value reads as clean, so a new or freshly loaded node starts not dirty.
    */
   public boolean isDirty() {      
		Boolean b=(Boolean)getTransientValue(DIRTY_KEY);
		if(b==null) {
			return false;
		} else {
			return b.booleanValue();
		}
   }
   /**
    * The flag is written only when it actually changes, which avoids redundant property events.
    * Every call with true still refreshes DIRTY_TIME, even on an already dirty node. Both writes
    * bypass the lock, so locked nodes can still be marked.
    */
   public void setDirty(boolean b) {
		Boolean oldValue=(Boolean)getTransientValue(DIRTY_KEY);
		if(oldValue==null || oldValue.booleanValue()!=b) {
			setTransientValue(DIRTY_KEY,Boolean.valueOf(b),true);
		}
		if(b) {
			setTransientValue(DIRTY_TIME,new Long(System.currentTimeMillis()),true);
		}
   }	
   public static final String PROTECTED_KEY="protected";
   public static final Key KEY_PRINTING=CustomRenderingHintsKey.getKey("printing");
   public static final Boolean VALUE_PRINTING_TRUE=Boolean.TRUE;
   public static final Boolean VALUE_PRINTING_FALSE=Boolean.FALSE;
   /**
    * Stored as a persistent value, unlike the transient dirty flag; a missing value reads as
    * false.
    */
   public boolean isProtected() {      
		Boolean b=(Boolean)getValue(PROTECTED_KEY);
		if(b==null) {
			return false;
		} else {
			return b.booleanValue();
		}
   }
   /**
    * false removes the key rather than storing FALSE, so unprotected nodes carry no entry. Both
    * branches bypass the lock.
    */
   public void setProtected(boolean b) {
		if(b) {
			setValue(PROTECTED_KEY,Boolean.TRUE,true);
		} else {
			setValue(PROTECTED_KEY,null,true);
		}
	}
   /**
    * A plain field, not a stored value, so focus is neither saved with the document nor seen by
    * the dirty listener.
    */
   private boolean isFocused=false;
   /**
    * Nesting depth of loadKeys, proofID and requestID. While it is above zero, setValue ignores
    * the lock so loading can fill locked nodes. A counter rather than a flag keeps nested calls
    * from clearing it early, and each method decrements it in finally so an exception cannot leave
    * it raised.
    */
   private int loading=0;
   public void loadKeys(StaxDocumentReader docReader,Hashtable resources) {
   	loading++;
   	try {
			super.loadKeys(docReader,resources);	
			// The reserved preview keys may be set only to null. They are cleared after loading
			// because outputXML writes fresh preview resources on every save, so loaded preview
			// data is not kept in memory.
			setValue("large_preview",null);
	      setValue("preview",null);
			// An audio value of type TTSEntry is pointed back at this node's document after
			// loading.
			if(getValue(AudioUtilities.KEY_AUDIO)!=null) {
				Object ae=getValue(AudioUtilities.KEY_AUDIO);
				if(ae instanceof com.t4l.audio.tts.TTSEntry) {
					((com.t4l.audio.tts.TTSEntry)ae).setTextBoxRoot(getDocument());
				}
			}	
   	} finally {
   		loading--;
   	}
   }
   /**
    * Same steps as the reader-based loadKeys, but the preview clears bypass the lock. It also
    * converts a stored "link"/"linktype" pair into a Hyperlink under HYPERLINK_KEY.
    */
   public void loadKeys(XMLTag tag,Hashtable resources) {
   	loading++;
   	try {
			super.loadKeys(tag,resources);
			setValue("large_preview",null,true);
	      setValue("preview",null,true);
			if(getValue(AudioUtilities.KEY_AUDIO)!=null) {
				Object ae=getValue(AudioUtilities.KEY_AUDIO);
				if(ae instanceof com.t4l.audio.tts.TTSEntry) {
					((com.t4l.audio.tts.TTSEntry)ae).setTextBoxRoot(getDocument());
				}
			}		
			Object link=getValue("link");
			String linkType=(String)getValue("linktype");
			// Either key being present triggers conversion, and both are removed first. A link
			// with no linktype falls to the final branch and is reported as unrecognized type
			// "null". That error is thrown while debugging and only logged otherwise.
			if(link!=null || linkType!=null) {
				setValue("link",null,true);
				setValue("linktype",null,true);
				if("anotherpage".equals(linkType)) {
					setLink(new Hyperlink(link),true);
				} else if("previous".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_PREVIOUS),true);
				} else if("first".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_FIRST),true);
				} else if("next".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_NEXT),true);
				} else if("last".equals(linkType)) {
					setLink(new Hyperlink(Hyperlink.LINK_LAST),true);
				} else if("mailto".equals(linkType) || "url".equals(linkType)) {
					try {
						String string=link.toString();
						if(string.indexOf('@')!=-1) {
							if(!string.toLowerCase().startsWith("mailto:")) {
								string="mailto:"+string;							
							}
						} else {
							if(!string.toLowerCase().startsWith("http://")) {
								string="http://"+string;
							}
						}
						setLink(new Hyperlink(new URL(string)),true);
					} catch(MalformedURLException e) {
						RuntimeException e2=new RuntimeException();
						e2.initCause(e);
						throw e2;
					}
				} else if("file".equals(linkType)) {
					// A File object is passed through as is; any other value is wrapped as its
					// string form.
					if(link instanceof File) {
						setLink(new Hyperlink(link),true);
					} else {
						setLink(new Hyperlink(link.toString()),true);
					}
				} else {
					RuntimeException e=new RuntimeException("unrecognized link type \""+linkType+"\" ("+link+")");
					if(Debugger.isDebugging()) {
						throw e;
					} else {
						ErrorManager.println(e);
					}
				}
			}   	
   	} finally {
   		loading--;
   	}				
	}
	/**
	 * Runs inside the loading counter so ID corrections made by the superclass still apply to
	 * locked nodes.
	 */
	public boolean proofID(DomDocument doc) {
		loading++;
		try {
			return super.proofID(doc);
		} finally {
			loading--;
		}
	}
   /**
    * An ID of -1 is refused at once with false, without consulting the superclass.
    */
   public boolean requestID(long id) {
   	loading++;
   	try {  	
	      if(id==-1) {
	         return false;
	      }
	      return super.requestID(id);
   	} finally {
   		loading--;
   	}
   }
   /**
    * "preview" and "large_preview" accept only null, and any other value throws. The lock is
    * bypassed for the key "locked" itself (so a locked node can be unlocked), for "id" and
    * "thumbnail_key", when ignoreLockedState is true, and during loading. Otherwise a stored
    * locked value of TRUE makes the call return false without storing anything.
    */
   public boolean setValue(String key,Object obj,boolean ignoreLockedState) {
   	if(key.equals("preview") && obj!=null) {
			throw new RuntimeException("The key "+"\""+"preview"+"\" is a reserved keyword; you cannot use it.");
		}
   	if(key.equals("large_preview") && obj!=null) {
   		throw new RuntimeException("The key "+"\""+"large_preview"+"\" is a reserved keyword; you cannot use it.");
   	}
   	if(key.equals("locked") || ignoreLockedState || loading>0 || key.equals("id") || key.equals("thumbnail_key")) {
   		return super.setValue(key,obj);  	
   	} else {
	   	Boolean b=(Boolean)getValue("locked");
	   	if(b!=null && b.booleanValue()) {
	   		return false;
	   	} else {
	   		return super.setValue(key,obj);
	   	}
   	}
   }
   /**
    * The two-argument form always respects the lock.
    */
   public boolean setValue(String key,Object obj) {
   	return setValue(key,obj,false);
   }
   /**
    * The two-argument form passes ignoreLockedState=false. The three-argument form forwards
    * unchanged, so locking of transient values is decided entirely by the superclass.
    */
   public boolean setTransientValue(String key,Object value) {
   	return setTransientValue(key,value,false);
   }
   public boolean setTransientValue(String key,Object value,boolean ignoreLockedState) {
   	return super.setTransientValue(key,value,ignoreLockedState);
   }
	public boolean isCloneable() {
		return getBooleanValue(CLONE_KEY,false,false);
	}
	/**
	 * true is stored as TRUE and false removes the key, both bypassing the lock. isCloneable reads
	 * a missing key as false.
	 */
	public void setCloneable(boolean clone) {
		setValue(CLONE_KEY,clone?Boolean.TRUE:null,true);
	}
   public boolean isFocused() {
      return isFocused;
   }
   /**
    * Focusing clears focus on the parent (when it is a VisualComponent), on every sibling and on
    * this node's direct children, and only on those. Grandchildren and other branches keep their
    * flags. Passing false clears only this node.
    */
   public void setFocused(boolean b) {
      if(b) {
         DocumentNode t=getParent();
         if(t!=null) {
            if(t instanceof VisualComponent) {
               ((VisualComponent)t).setFocused(false);
            }
            int i=t.getChildCount();
            for(int a=0;a<i;a++) {
               DocumentNode t2=t.getChildAt(a);
               if(t2!=this && t2 instanceof VisualComponent) {
                  ((VisualComponent)t2).setFocused(false);
               }
            }
         }
         for(int a=0;a<getChildCount();a++) {
            DocumentNode t2=getChildAt(a);
            if(t2!=this && t2 instanceof VisualComponent) {
               ((VisualComponent)t2).setFocused(false);
            }
         }
         isFocused=true;
      } else {
         isFocused=false;
      }   
   }
   /**
    * Tests the outline including children; an EmptyShapeException from getOutline is not caught
    * here.
    */
   public boolean intersects(Rectangle2D r) {
      return getOutline(true).intersects(r);
   }
   /**
    * Guards paintAndCache and cache(BufferedImage). It is cleared once an image has been written
    * and set again by uncache(), so a component repaints into its cache only after being uncached.
    */
   public boolean needsToCache=true;
   /**
    * Time of the last paintAndCache that passed the needsToCache check, or 0 if none has.
    */
   private long lastCachedAt=0;
   /**
    * An EmptyShapeException means the outline has no area, so no point can be inside.
    */
   public boolean contains(Point2D p) {   
   	try {
	   	return getOutline(true).contains(p);
   	} catch(EmptyShapeException e) {
   		return false;
   	}
   }
   public abstract Shape getOutline(boolean withChildren);
   public abstract Rectangle2D getBounds();
   /**
    * Centre of getBounds(), rounded to float precision.
    */
   public Point2D getCenter() {
      Rectangle2D r=getBounds();
      return new Point2D.Float((float)r.getCenterX(),(float)r.getCenterY());
   }
   public void updateLocale(Locale l) {
   	super.updateLocale(l);
   }
	/**
	 * After the superclass restores values, a TTSEntry audio value is re-attached to this node's
	 * document, as loadKeys does.
	 */
	protected void readObjectData(ObjectInputStream in) throws IOException,ClassNotFoundException {
		super.readObjectData(in);
		Object obj=getValue(AudioUtilities.KEY_AUDIO);
		if(obj instanceof com.t4l.audio.tts.TTSEntry) {
			com.t4l.audio.tts.TTSEntry t=(com.t4l.audio.tts.TTSEntry)obj;
			t.setTextBoxRoot(getDocument());
		}							
	}
   /**
    * Builds a new hint set on each call. quality=true asks for quality alpha interpolation,
    * antialiasing, quality colour rendering, dithering, fractional metrics, pure strokes, text
    * antialiasing and bilinear interpolation. false picks the speed or off counterpart for each of
    * the same keys.
    */
   public static RenderingHints getRenderingHints(boolean quality) {
      RenderingHints h=null;
      if(quality) {
         h=new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
         h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
         h.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
         h.put(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_ENABLE);
         h.put(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
         h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
         h.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
         h.put(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_PURE);
         h.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);                           
         h.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      } else {
         h=new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
         h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
         h.put(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
         h.put(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
         h.put(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
         h.put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
         h.put(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
         h.put(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_NORMALIZE);   
         h.put(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);   
         h.put(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      }
      return h;
   }
   /**
    * Shared, mutable instances. qualityHints is applied by paintAndCache and the preview maker,
    * and prep swaps previewHints in for strongly magnified images.
    */
   public static RenderingHints qualityHints=getRenderingHints(true);
   public static RenderingHints previewHints=getRenderingHints(false);   
   private boolean isCached=false;
   /**
    * Marks the node cached and then detaches the dirty listener, so later property changes do not
    * set the dirty flag. The listener is removed only after super.cache() has run.
    */
   public void cache() {
      needsToCache=false;
      isCached=true;
      super.cache();
      super.removePropertyChangeListener(dirtyListener);
   }
   /**
    * Clears the dirty flag after uncaching. The listener removed in cache() is added again here.
    */
   public void uncache() {
      // The old state is captured before the flags are reset. The listener is re-added only when
      // cache() had detached it, so repeated uncache() calls do not register it again.
      // setDirty(false) runs last, and DIRTY_KEY is in the ignore list, so clearing the flag does
      // not re-dirty the node.
      boolean wasCached=isCached;
      needsToCache=true;
      isCached=false;
      super.uncache();
      if(wasCached) {
         super.addPropertyChangeListener(dirtyListener);
      }
      setDirty(false);
   }
   /**
    * Property names whose changes never mark a node dirty: painting links, the dirty flags
    * themselves, neighbour canvas IDs and cache bookkeeping paths. They are matched by exact,
    * case-sensitive string equality.
    */
   static final String[] dirtyIgnorables={            
      "repaintable","paintingcanvasanimation","dirty","dirty.time",
      "canvasanimationeditor.currenttarget","resampled cached image path",
      "shadow image path","prev.canvas.id","next.canvas.id","cached image transform",
		"cached untransformed clipping","cache.filter.table","cached image clipping","cached image file path"
   };
   /**
    * Package-private and not transient. writeObject writes nothing for this class, so readObject
    * recreates it.
    */
   PropertyChangeListener dirtyListener=createDirtyListener();
   /**
    * An event for an ignored name returns at once. Otherwise, if the node is not yet dirty,
    * setDirty(true) is scheduled through MiscAWT.runInEventDispatchThread. Several events arriving
    * before that runnable executes can queue several calls, which is harmless because setDirty
    * writes the flag only once and otherwise just refreshes the time.
    */
   private PropertyChangeListener createDirtyListener() {
      return new PropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent evt) {
         final String propName=evt.getPropertyName();
         for(int i=0;i<dirtyIgnorables.length;i++) {
            if(dirtyIgnorables[i].equals(propName)) {
               return;
            }
         }
         if(!isDirty()) {
            MiscAWT.runInEventDispatchThread(false,new Runnable() {
               public void run() {
                  setDirty(true); 
               }
            });
         }
      }
   };      
   }
   public boolean isCached() {
      return isCached;   
   }   
   /**
    * Both final overloads paint at DEFAULT_TICK through the abstract tick-based methods.
    */
   public final void paint(Graphics g,boolean topleft,boolean includeChildren) {
		paint(DEFAULT_TICK,g,topleft,includeChildren);
   }
	public final void paint(Graphics g,boolean topleft) {
		paint(DEFAULT_TICK,g,topleft);
	}
	public abstract void paint(float tick,Graphics g,boolean topleft);
	public abstract void paint(float tick,Graphics g,boolean topleft,boolean includeChildren);
   /**
    * A single static lock shared by every instance. paintAndCache and uncache(BufferedImage)
    * therefore run one at a time across all components.
    */
   private static Object cachingLock=new Object();
	/**
	 * DEFAULT_TICK (-1) lies outside the MIN_TICK..MAX_TICK range of 0 to 100.
	 */
	public static int DEFAULT_TICK=-1;
	public static int MIN_TICK=0,MAX_TICK=100;
   /**
    * Under the global lock, returns immediately if no caching is needed. It scales so that the
    * larger of the component size and the given bounds fills the image, paints with quality hints,
    * restores the transform and writes the image through cache(i), which clears needsToCache.
    */
   protected void paintAndCache(BufferedImage i,Dimension bounds,boolean clearImageFirst) {
      synchronized(cachingLock) {
         if(!needsToCache) {
            return;
         }
         lastCachedAt=System.currentTimeMillis();
         if(clearImageFirst) {
            ImageUtilities.clearImage(i);
         }
         Graphics2D g=(Graphics2D)i.getGraphics();
         AffineTransform oldT=g.getTransform();
         int w=getWidth();
         int h=getHeight();
         // For a component of 200x100, bounds of 300x50 and a 150x75 image, w=300 and h=100,
         // giving scales of 0.5 horizontally and 0.75 vertically.
         if(bounds!=null) {
            if(w<bounds.width) {
               w=bounds.width;
            }
            if(h<bounds.height) {
               h=bounds.height;
            }
         }
         g.setTransform(AffineTransform.getScaleInstance((double)i.getWidth()/w,(double)i.getHeight()/h));
         g.setRenderingHints(qualityHints);
         paint(g,true);
         g.setTransform(oldT);
         cache(i);
         g.dispose();
      }
   }
   protected File cache(BufferedImage bi,String prefix,String valueName)throws IOException {
   	return cache(null,bi,prefix,valueName);
   }
   /**
    * A null prefix becomes "img". Without a file, a temp file named from the unique ID is created.
    * The absolute path is recorded transiently under valueName when one is given; that write does
    * not bypass the lock.
    */
   protected File cache(File cacheFile,BufferedImage bi,String prefix,String valueName)throws IOException {
      if(prefix==null) {
         prefix="img";
      }
      if(cacheFile==null) {
      	cacheFile=FileManager.createTempFile(getUniqueID(),null,prefix,"img",true);
      }
      MiscAWT.cache(bi,cacheFile);
      if(valueName!=null) {
         setTransientValue(valueName,cacheFile.getAbsolutePath());
      }
      return cacheFile;
   }
   /**
    * Uses CACHE_IMAGE_PATH, the key that uncache(BufferedImage) and getCachedFile read.
    */
   protected void cache(BufferedImage bi) {
      cache(bi,CACHE_IMAGE_PATH);
   }
   /**
    * Writing is skipped only when no cache is needed and a path is already recorded under key.
    * Otherwise the image goes to a "cvc" temp file, its path is stored again with the lock
    * bypassed, and needsToCache is cleared. An IOException becomes a RuntimeException carrying
    * only its message.
    */
   protected void cache(BufferedImage bi,String key) {
      if(!needsToCache) {
         if(getTransientValue(key)!=null) {
            return;
         }
      }
      try{
         File file=cache(bi,"cvc",key);
         setTransientValue(key,file.getAbsolutePath(),true);
         needsToCache=false;
      } catch(IOException e) {
         throw new RuntimeException(e.getMessage());
      }
   }
   /**
    * A null rendering clears the image, bounds and points entries but leaves "key.properties" in
    * place. Otherwise the image is written to a temp file prefixed with key, and its path, image
    * bounds, properties text and four corners are stored under "key.*" transient values. The
    * corners go in top-left, top-right, bottom-left, bottom-right order, which uncacheRendering
    * relies on.
    */
   protected void cacheRendering(LookRendering r,String key) {
      if(r==null) {
         setTransientValue(key+".image",null);
         setTransientValue(key+".points",null);
         setTransientValue(key+".bounds",null);
         return;
      }
      BufferedImage bi=r.getImage(true);
      try {
         Map<String,Object> properties=r.getProperties();         
         java.util.Iterator<String> i=properties.keySet().iterator();
         // Each property is written as "name = value " in turn. For example, {a=true, b=2} gives
         // "a = true b = 2 ", which uncacheRendering parses back with MiscIO.readTable.
         StringBuffer sb=new StringBuffer();
         while(i.hasNext()) {
            String property=i.next();
            sb.append(property);
            sb.append(" = ");
            sb.append(properties.get(property));
            sb.append(" ");
         }
         setTransientValue(key+".properties",sb.toString());
         File file=cache(bi,key,key);
         setTransientValue(key+".image",file.getAbsolutePath(),true);
         setTransientValue(key+".bounds",r.getImageBounds());
         SerializablePoint2D[] array=new SerializablePoint2D[]{
            new SerializablePoint2D(r.getTopLeft()),
            new SerializablePoint2D(r.getTopRight()),
            new SerializablePoint2D(r.getBottomLeft()),
            new SerializablePoint2D(r.getBottomRight())
         };
         setTransientValue(key+".points",array);
      } catch(IOException e) {
         throw new RuntimeException(e.getMessage());
      }               
   }
   /**
    * Returns null unless image path, bounds and points were all stored. It rebuilds the
    * LookRendering from the cached file, sets the corners in stored order, and restores
    * properties. Values of "true" or "false" (any case) become Booleans and every other value
    * stays a String, so numeric properties come back as text. Any failure is rethrown wrapped.
    */
   protected LookRendering uncacheRendering(String key) {
      String filePath=(String)getTransientValue(key+".image");
      Rectangle2D bounds=(Rectangle2D)getTransientValue(key+".bounds");
      Point2D[] array=(Point2D[])getTransientValue(key+".points");
      if(filePath==null || bounds==null || array==null) {
         return null;
      }
      File file=new File(filePath);
      String propertiesValue=(String)getTransientValue(key+".properties");
      Hashtable<String,String> properties=MiscIO.readTable(propertiesValue);
      try {
         BufferedImage bi=MiscAWT.uncache((BufferedImage)null,file,null);
         LookRendering rendering=new LookRendering(bi,true);
         rendering.setTopLeft(array[0]);
         rendering.setTopRight(array[1]);
         rendering.setBottomLeft(array[2]);
         rendering.setBottomRight(array[3]);
         rendering.setImageBounds(bounds);         
         java.util.Enumeration<String> keys=properties.keys();
         while(keys.hasMoreElements()) {
            String property=keys.nextElement();
            String value=properties.get(property);
            if(value.equalsIgnoreCase("true")) {
               rendering.set(property,Boolean.TRUE);
            } else if(value.equalsIgnoreCase("false")) {
               rendering.set(property,Boolean.FALSE);
            } else {
               rendering.set(property,value);
            }
         }
         return rendering;
      } catch(Exception e) {
         RuntimeException e2=new RuntimeException();
         e2.initCause(e);
         throw e2;
      }         
   }
   /**
    * Transient, so it is null after deserialization. getCacheLock creates it under the static
    * lockCheck monitor so concurrent first callers get the same object.
    */
   private transient Object _cacheLock=new Object();
   private static Object lockCheck=new Object();
   protected Object getCacheLock() {
   	synchronized(lockCheck) {
	   	if(_cacheLock==null) {
				_cacheLock=new Object();	   		
	   	}
   	}
   	return _cacheLock;
   }
   /**
    * Holds the global caching lock so reading the default cache cannot interleave with
    * paintAndCache.
    */
   public BufferedImage uncache(BufferedImage dest)throws Exception {		
      synchronized(cachingLock) {
      	return uncache(dest,CACHE_IMAGE_PATH);
      }
   }
   /**
    * A missing path throws with the class, the node and the key in the message. If MiscAWT.uncache
    * fails for any reason, the file is decoded again with ImageUtilities.createBufferedImage, and
    * that fallback ignores dest.
    */
   public BufferedImage uncache(BufferedImage dest,String valueName)throws IOException {
		String s=(String)getTransientValue(valueName);
		if(s==null) {
			throw new RuntimeException("Attempt to uncache "+
				getClass().getName()+": "+"\""+toString()+"\""+", but there "+
				"was no file cache to read for the key \""+valueName+"\".");
		}
		File file=new File(s);      
		try{      
			return MiscAWT.uncache(dest,file,null);            
		} catch(Exception e) {
			return ImageUtilities.createBufferedImage(file);
		}
   }
   /**
    * When isLocked() is false, the "locked" key is removed (bypassing the lock) instead of being
    * kept as a false value. The same runs recursively on every child before export.
    */
   public void trimProperties() {
      if(!isLocked()) {
         setValue("locked",null,true);
      }
      for(int a=0;a<getChildCount();a++) {
         ((VisualComponent)getChildAt(a)).trimProperties();
      }
   }
   /**
    * true exports previews fitted into a target size through createPreviewImage; false paints the
    * component at full size.
    */
   boolean saveScaled=true;    
   /**
    * Default preview maker, created on first need in createPreviewImage and reused afterwards.
    */
   PreviewMaker VCPreviewMaker;
   /**
    * After trimming properties, writes preview and large_preview property elements pointing at PNG
    * resources, then lets the superclass write the rest. Each preview has its own try block, so a
    * failure is logged and that element is left out without stopping the save. Nothing is written
    * unless setSupportsPreview(true) was called.
    */
   public void outputXML(final XMLStreamWriter writer,ResourceManager rm)throws XMLStreamException {
      trimProperties();
      if(supportsPreview()) {
         try {
            if(saveScaled) {
               // The small preview fits into the square from getMaximumPreviewSize.
               Dimension d=getMaximumPreviewSize();
               final BufferedImage bi=createPreviewImage(d);
               String name=rm.addUniqueResource("preview.png",new EncodedResourceWriter() {              					
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi,out);
						} 
						public boolean isComparable() {
							return true;
						}						
               },3);
               // Produces a property element with key="preview" and type="resource" whose text is
               // the unique resource name returned by the ResourceManager.
               writer.writeStartElement("property");
               writer.writeAttribute("key","preview");
					writer.writeAttribute("type","resource");
					writer.writeCharacters(name);					
               writer.writeEndElement();               
            } else {
               // A VisualCanvas is painted into a checked-out ARGB image of its own width and
               // height; any other component goes through MiscAWT.paint.
               Object obj=this;
               BufferedImage bi;
               if(obj instanceof VisualCanvas) {
                  bi=ImageUtilities.checkoutImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
                  Graphics2D g=bi.createGraphics();
                  paint(g,true);
                  g.dispose();
               } else {
                  bi=MiscAWT.paint(new Object[]{this},null,false,false,true);
               }         
               final BufferedImage bi2=bi;               
               String name=rm.addUniqueResource("preview.png",new EncodedResourceWriter() {                  
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi2,out);
						} 
						public boolean isComparable() {
							return true;
						}						               	
               },3);
               writer.writeStartElement("property");
					writer.writeAttribute("key","preview");
					writer.writeAttribute("type","resource");
					writer.writeCharacters(name);
					writer.writeEndElement();        
            }
         } catch(Exception e) {
            ErrorManager.println(e);
         }
      }
      if(supportsLargePreview()) {
         try {
            if(saveScaled) {
               // 250x250 unless the transient EXPORT_LARGE_PREVIEW holds a Dimension, which then
               // sets the fitting box.
               Dimension d=new Dimension(250,250);
               Object kd=getTransientValue(EXPORT_LARGE_PREVIEW);
               if(kd!=null && kd instanceof Dimension) {
                  d=(Dimension)kd;
               }
               final BufferedImage bi=createPreviewImage(d);
               String name=rm.addUniqueResource("large_preview.png",new EncodedResourceWriter() { 
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi,out);
						}      
						public boolean isComparable() {
							return true;
						}         	
						
               },3);
					writer.writeStartElement("property");
					writer.writeAttribute("key","large_preview");
					writer.writeAttribute("type","resource");
					writer.writeCharacters(name);
					writer.writeEndElement();               
            } else {
               Object obj=this;
               BufferedImage bi;
               if(obj instanceof VisualCanvas) {
                  bi=ImageUtilities.checkoutImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
                  Graphics2D g=bi.createGraphics();
                  paint(g,true);
                  g.dispose();
               } else {
                  bi=MiscAWT.paint(new Object[]{this},null,false,false,true);
               }         
               final BufferedImage bi2=bi;                     
               String name=rm.addUniqueResource("large_preview.png",new EncodedResourceWriter() {               	
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi2,out);
						}         	
						public boolean isComparable() {
							return true;
						}						               
               },3);
               writer.writeStartElement("property");
					writer.writeAttribute("key","large_preview");
					writer.writeAttribute("type","resource");
					writer.writeCharacters(name);
					writer.writeEndElement();         
            }
         } catch(Exception e) {
            ErrorManager.println(e);
         }
      }        
      super.outputXML(writer,rm);
   }
   /**
    * Same flow as the XMLStreamWriter version, but each preview is printed as a "<key>" line and a
    * "<resource>" line at the given offset. Here the large preview is always fitted into 250x250;
    * EXPORT_LARGE_PREVIEW is not consulted.
    */
   public void outputXML(PrintStream out,String offset,ResourceManager rm) {
      trimProperties();
      if(supportsPreview()) {
         try {
            if(saveScaled) {
               Dimension d=getMaximumPreviewSize();
               final BufferedImage bi=createPreviewImage(d);
               String name=rm.addUniqueResource("preview.png",new EncodedResourceWriter() {                  
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi,out);
						} 
						public boolean isComparable() {
							return true;
						}						
               },3);
               out.println(offset+"<key>"+"preview"+"</key>\n"+offset+"<resource>"+name+"</resource>");                        
            } else {
               Object obj=this;
               BufferedImage bi;
               if(obj instanceof VisualCanvas) {
                  bi=ImageUtilities.checkoutImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
                  Graphics2D g=bi.createGraphics();
                  paint(g,true);
                  g.dispose();
               } else {
                  bi=MiscAWT.paint(new Object[]{this},null,false,false,true);
               }         
               final BufferedImage bi2=bi;               
               String name=rm.addUniqueResource("preview.png",new EncodedResourceWriter() {               	
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi2,out);
						}              
						public boolean isComparable() {
							return true;
						}						               
               },3);
               out.println(offset+"<key>"+"preview"+"</key>\n"+offset+"<resource>"+name+"</resource>");        
            }
         } catch(Exception e) {
            ErrorManager.println(e);
         }
      }
      if(supportsLargePreview()) {
         try {
            if(saveScaled) {
               Dimension d=new Dimension(250,250);
               final BufferedImage bi=createPreviewImage(d);
               String name=rm.addUniqueResource("large_preview.png",new EncodedResourceWriter() {
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi,out);
						}      
						public boolean isComparable() {
							return true;
						}						
               },3);
               out.println(offset+"<key>"+"large_preview"+"</key>\n"+offset+"<resource>"+name+"</resource>");                        
            } else {
               Object obj=this;
               BufferedImage bi;
               if(obj instanceof VisualCanvas) {
                  bi=ImageUtilities.checkoutImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_ARGB);
                  Graphics2D g=bi.createGraphics();
                  paint(g,true);
                  g.dispose();
               } else {
                  bi=MiscAWT.paint(new Object[]{this},null,false,false,true);
               }         
               final BufferedImage bi2=bi;                     
               String name=rm.addUniqueResource("large_preview.png",new EncodedResourceWriter() {               	
						public void encodeResource(OutputStream out)throws IOException {
							ImageUtilities.writePNG(bi2,out);
						}         
						public boolean isComparable() {
							return true;
						}						               
               },3);
               out.println(offset+"<key>"+"large_preview"+"</key>\n"+offset+"<resource>"+name+"</resource>");
            }
         } catch(Exception e) {
            ErrorManager.println(e);
         }
      }        
      super.outputXML(out,offset,rm);
   }
	/**
	 * A VisualComponentPreviewMaker stored under EXPORT_LARGE_PREVIEW_MAKER takes precedence.
	 * Otherwise the lazily created PreviewMaker is used, for both the small and the large preview.
	 */
	public BufferedImage createPreviewImage(Dimension d) {
		VisualComponentPreviewMaker vcpmaker=null;
		Object tv=getTransientValue(VisualComponent.EXPORT_LARGE_PREVIEW_MAKER);
		if(tv!=null && tv instanceof VisualComponentPreviewMaker) {
			vcpmaker=(VisualComponentPreviewMaker)tv;
		}
		if(vcpmaker==null) {
			if(VCPreviewMaker==null) {
				VCPreviewMaker=new PreviewMaker();
			}
			vcpmaker=VCPreviewMaker;
		}		
	      return vcpmaker.getPreview(this,d);		
	}
      /**
       * Fits the component into d while keeping its aspect ratio. For w=400, h=300 and d=120x120,
       * the ratios are 0.3 and 0.4, the smaller one (0.3) wins, and the image is 120x90. Either
       * side is raised to at least 1.
       */
      class PreviewMaker implements VisualComponentPreviewMaker {
      	public BufferedImage getPreview(VisualComponent c,Dimension d) {
			int w=getWidth();
			int h=getHeight();      		      
			
			float widthRatio=(float)d.width/w;
			float heightRatio=(float)d.height/h;
			float ratio=Math.min(widthRatio,heightRatio);
			int newW=(int)(ratio*w);
			int newH=(int)(ratio*h);
			if(newW<=0) newW=1;
			if(newH<=0) newH=1; 
			
			// If c was cached on entry, cache() is called again in finally, even after an
			// exception, so the preview leaves it cached as it found it.
			boolean wasCached=c.isCached;
			try {			 
				BufferedImage bi;
				// A canvas that a VisualDocumentEditor places on exactly one page is rendered as
				// that whole page. Every component of the page is drawn scaled by ratio with
				// controls excluded: canvases without children, others normally.
				if(c instanceof VisualCanvas) {
					DocumentEditor doc=SimpleDocumentEditor.get(c.getDocument());
					if(doc instanceof VisualDocumentEditor) {
						VisualDocumentEditor vd=(VisualDocumentEditor)doc;
						int[] indices=vd.getPageIndexForComponent(c);
						if(indices.length==1) {
							BufferedImage bi2=ImageUtilities.checkoutImage(newW,newH,BufferedImage.TYPE_INT_ARGB);
							Graphics2D G=bi2.createGraphics();
							G.addRenderingHints(qualityHints);			
							G.setRenderingHint(KEY_INCLUDE_CONTROLS,VALUE_INCLUDE_CONTROLS_FALSE);										
							AffineTransform t=new AffineTransform();										
							t.setToScale(ratio,ratio);
							G.setTransform(t);	
							VisualComponent[] components=vd.getPage(indices[0]);
							// Each page component is uncached before painting, and the ones that
							// were cached are cached again in finally, so their state is restored
							// even if painting throws.
							boolean[] cachedStates=new boolean[components.length];
							for(int a=0;a<components.length;a++) {
								cachedStates[a]=components[a].isCached();
							}
							try {
								for(int a=0;a<components.length;a++) {
									components[a].uncache();
									if(components[a] instanceof VisualCanvas) {
										((VisualCanvas)components[a]).paint(G,false,false);
									} else {
										components[a].paint(G,false);
									}
								}
							} finally {
								for(int a=0;a<components.length;a++) {
									if(cachedStates[a]==true) {
										components[a].cache();
									}
								}
							}
							G.dispose();
							return bi2;
						}
					}
					// Used when there is no VisualDocumentEditor or the canvas is on zero or
					// several pages: paint is called scaled by ratio with controls excluded.
					bi=ImageUtilities.checkoutImage(newW,newH,BufferedImage.TYPE_INT_ARGB);
					Graphics2D g=bi.createGraphics();
					g.addRenderingHints(qualityHints);			
					g.setRenderingHint(KEY_INCLUDE_CONTROLS,VALUE_INCLUDE_CONTROLS_FALSE);										
					AffineTransform t=new AffineTransform();										
					t.setToScale(ratio,ratio);
					g.setTransform(t);			
	      		paint(g,true);
	      		g.dispose();	      			      			
				} else {
					// This path renders through MiscAWT.paint without applying the computed newW
					// and newH.
					bi=MiscAWT.paint(new Object[]{c},null,false,false,true);	
				}            			
	      	return bi;
			} finally {
				if(wasCached) {
					c.cache();
				}
			}
      	}
      }
      /**
       * One flag governs both previews. It is false by default, so outputXML writes no preview
       * elements until setSupportsPreview(true) is called.
       */
      boolean supportsPrev=false;
      public boolean supportsPreview() {
         return supportsPrev;
      }
      public boolean supportsLargePreview() {
         return supportsPrev;
      }
      public void setSupportsPreview(boolean supportsPrev) {
         this.supportsPrev=supportsPrev;
      }
      /**
       * Square size read from the roaming preference "preview.maxDimension", defaulting to 120, so
       * 120x120.
       */
      public Dimension getMaximumPreviewSize() {
      	int size=PreferenceManager.roaming.getInt("preview.maxDimension",120);
         return new Dimension(size,size);
      }
   public long getLastCachedAt() {
      return lastCachedAt;
   }
   /**
    * Null when no image path is recorded; the file's existence is not checked.
    */
   protected File getCachedFile() {
      String s=(String)getTransientValue(CACHE_IMAGE_PATH);
      if(s==null) {
         return null;
      } else {
         return new File(s);
      }
   }
   /**
    * Draws bi into bounds in user space, optionally taking only croppingRect from the source.
    * Nothing is drawn when the target's projected width or height is under one device pixel, or,
    * on Windows with a clip, when the clip and target barely overlap. Integer bounds take a
    * Rectangle path; other bounds use a unit-square transform. The transform is restored and, when
    * prep swapped them, so are the hints.
    */
   public static void drawImage(Graphics2D g,BufferedImage bi,Rectangle2D bounds,Rectangle croppingRect) {
      if(bi==null) {
         throw new NullPointerException("No buffered image was provided.");
      }
      if(g==null) {
         throw new NullPointerException("No graphics destination was provided.");
      }      
		// The texture-fill path is used only when some hint equals VALUE_ANTIALIAS_ON, the
		// transform rotates or skews, and the printing hint is not TRUE. Filling a shape with a
		// TexturePaint lets its edges follow the antialiasing hint under rotation.
		boolean useAntiAliasing=g.getRenderingHints().containsValue(RenderingHints.VALUE_ANTIALIAS_ON) && 
			AffineTransformUtils.isRotatedOrSkewed(g.getTransform()) && 
			g.getRenderingHint(KEY_PRINTING)!=VALUE_PRINTING_TRUE;		   
      double x=bounds.getX();
      double y=bounds.getY();
      double w=bounds.getWidth();
      double h=bounds.getHeight();   
      AffineTransform oldTransform=g.getTransform();
      // The corners mapped to device space: p2 gives the projected top edge and p3 the left edge.
      // For example, a width of 100 under a 0.005 scale projects to 0.5 pixels, so nothing is
      // drawn.
      Point2D p1=oldTransform.transform(new Point2D.Double(bounds.getX(),bounds.getY()),null);
      Point2D p2=oldTransform.transform(new Point2D.Double(bounds.getX()+bounds.getWidth(),bounds.getY()),null);
      Point2D p3=oldTransform.transform(new Point2D.Double(bounds.getX(),bounds.getY()+bounds.getHeight()),null);                  
      if(p1.distance(p2)<1) {
         return;
      }   
      if(p1.distance(p3)<1) {
         return;
      }     
      Shape clip=g.getClip();
      if(OSTricks.usingWindows && clip!=null) {
         try {
            Rectangle2D clipBounds=MiscAWT.getBounds(clip,g.getTransform(),null);
            Rectangle2D boundsBounds=MiscAWT.getBounds(bounds,g.getTransform(),null);
            Rectangle2D intersection=clipBounds.createIntersection(boundsBounds);
            double w2=intersection.getWidth();
            double h2=intersection.getHeight();
            // Absolute values are taken, and an overlap narrower or shorter than one device pixel
            // skips drawing. A failure while computing the bounds is logged and also skips
            // drawing.
            if(w2<0) {
					w2=-w2;
				}
				if(h2<0) {
					h2=-h2;
            }
				if(w2<1 || h2<1) {
					return;
				}		
         }catch(Exception e) {
            ErrorManager.println(e);
            return;
         }
      }        
      // Whole-number bounds such as (10.0, 20.0, 30.0, 40.0) become Rectangle(10,20,30,40) and
      // take the integer path; bounds like (10.5, ...) stay on the fractional path.
      if(!(bounds instanceof Rectangle) && 
			x-(int)x==0 && y-(int)y==0 && w-(int)w==0 && h-(int)h==0) {					
         bounds=new Rectangle((int)x,(int)y,(int)w,(int)h);
      }
      if(bounds instanceof Rectangle) {
         Rectangle r2=(Rectangle)bounds;
         if(r2.width==0 || r2.height==0) {
            return;         
         }
         // prep may switch to speed hints for strong magnification; the returned old hints are
         // restored after drawing.
         RenderingHints oldHints=prep(g);
         if(croppingRect==null) {	
				Rectangle s=new Rectangle(0,0,bi.getWidth(),bi.getHeight());				
				// Maps the whole image onto r2 and applies that before the caller's transform. A
				// crop instead uses the ten-argument drawImage, which never takes the texture-fill
				// path.
				AffineTransform at=AffineTransformUtils.createTransform(s,r2);
				at.preConcatenate(oldTransform);
				g.setTransform(at);
				_paintImage(g,bi,useAntiAliasing);	            
				g.setTransform(oldTransform);
         } else {
            g.drawImage(bi,r2.x,r2.y,r2.x+r2.width,r2.y+r2.height,croppingRect.x,croppingRect.y,croppingRect.x+croppingRect.width,croppingRect.y+croppingRect.height,null);
         }
         if(oldHints!=null) {
            g.setRenderingHints(oldHints);
         }
         return;
      }
      // The scale is read before g.scale(w,h) so prep judges magnification by the caller's
      // transform alone. With a caller scale of 3 and w=200, the scale after scaling is 600, but
      // prep sees 3 (above 2.5) and switches to speed hints.
      double originalScaleX=g.getTransform().getScaleX();
      g.translate(x,y);    
      g.scale(w,h);
      RenderingHints oldHints=prep(g,originalScaleX);      
      if(croppingRect==null) {   
			Rectangle s=new Rectangle(0,0,bi.getWidth(),bi.getHeight());	
			// The unit square stands for the bounds once translate and scale have been applied, so
			// the image is mapped onto (0,0,1,1).
			Rectangle d=new Rectangle(0,0,1,1);			
			AffineTransform at=AffineTransformUtils.createTransform(s,d);
			at.preConcatenate(g.getTransform());
			g.setTransform(at);
			_paintImage(g,bi,useAntiAliasing);         	
      } else {
         g.drawImage(bi,0,0,1,1,croppingRect.x,croppingRect.y,croppingRect.x+croppingRect.width,croppingRect.y+croppingRect.height,null);
      }      
      if(oldHints!=null) {
         g.setRenderingHints(oldHints);
      }
      g.setTransform(oldTransform);
   }
	/**
	 * With antialiasing, a rectangle the size of the image is filled with a TexturePaint anchored
	 * to it; otherwise the image is drawn at the origin. The current transform places the result
	 * either way.
	 */
	private static void _paintImage(Graphics2D g,BufferedImage bi,boolean useAntiAliasing) {
		if(useAntiAliasing) {
			Rectangle s=new Rectangle(0,0,bi.getWidth(),bi.getHeight());
			g.setPaint(new TexturePaint(bi,s));
			g.fill(s);
		} else {		
			g.drawImage(bi,0,0,null);
		}	
	}
   public static RenderingHints prep(Graphics2D g) {
      return prep(g,g.getTransform().getScaleX());
   }
   /**
    * Uses the absolute horizontal scale only. The && binds before ||, so speed hints apply when
    * the scale exceeds 2.5, or exceeds 1 while KEY_ANTIALIAS_IMAGES is OFF. At scale 2 with the
    * hint off it switches, at scale 2 without the hint it returns null, and at scale 3 it always
    * switches. It returns the previous hints for the caller to restore, or null when nothing
    * changed.
    */
   public static RenderingHints prep(Graphics2D g,double scaleX) {
		if(scaleX<0) {
			scaleX=-scaleX;
		}
      Object obj=g.getRenderingHint(KEY_ANTIALIAS_IMAGES);
      if(obj!=null && obj.equals(VALUE_ANTIALIAS_IMAGES_OFF) && scaleX>1 || scaleX>2.5) {
         RenderingHints hints=g.getRenderingHints();
         g.setRenderingHints(previewHints);   
         return hints;         
      } else {
         return null;
      }
   }
   /**
    * Moves p, in place, to the same relative position in newRect. With original (0,0,100,50),
    * newRect (10,10,200,100) and p (50,25), x becomes 0.5*200+10=110 and y becomes 0.5*100+10=60.
    */
   public static void scale(Point2D p,Rectangle2D original,Rectangle2D newRect) {            
      double x=p.getX();
      double y=p.getY();
      x=(x-original.getX())/original.getWidth();    
      x=x*newRect.getWidth()+newRect.getX();
      y=(y-original.getY())/original.getHeight();
      y=y*newRect.getHeight()+newRect.getY();
      p.setLocation(x,y);
   }
   /**
    * Joint offsets are deltas, so they are only multiplied by the width and height ratios, with no
    * translation. A dx1 of 10 going from width 100 to 200 becomes 20. A new Joint of the same type
    * is returned.
    */
   public static Joint scale(Joint j,Rectangle2D original,Rectangle2D newRect) {
      float dx1=j.dx1;
      float dx2=j.dx2;       
      float dy1=j.dy1;
      float dy2=j.dy2;
      dx1=(float)(dx1*newRect.getWidth()/original.getWidth());
      dx2=(float)(dx2*newRect.getWidth()/original.getWidth());
      dy1=(float)(dy1*newRect.getHeight()/original.getHeight());
      dy2=(float)(dy2*newRect.getHeight()/original.getHeight());
      return new Joint(dx1,dy1,dx2,dy2,j.getType());
   }
   /**
    * The origin is mapped like a point and the size is multiplied by the ratios; r is changed in
    * place.
    */
   public static void scale(Rectangle2D r,Rectangle2D original,Rectangle2D newRect) {
      double x=r.getX();
      double y=r.getY();
      x=(x-original.getX())/original.getWidth();
      x=x*newRect.getWidth()+newRect.getX();
      y=(y-original.getY())/original.getHeight();
      y=y*newRect.getHeight()+newRect.getY();
      double width=r.getWidth()*newRect.getWidth()/original.getWidth();
      double height=r.getHeight()*newRect.getHeight()/original.getHeight();
      r.setRect(x,y,width,height);
   }
   /**
    * Makes this node take c's children and values. If c is locked, this node is unlocked for the
    * copy and locked again at the end, so assignValues is not blocked by the lock. With
    * cloneChildren false, the children are taken from c's child array as they are.
    */
   protected void assignComponent(VisualComponent c,boolean cloneChildren) {
		boolean shouldBeLocked=c.isLocked();
      if(shouldBeLocked) {
         setLocked(false);
      }
      Vector newChildren=new Vector();
      if(cloneChildren) {
         newChildren=new Vector();
         for(int a=0;a<c.getChildCount();a++) {
            VisualComponent child=(VisualComponent)c.getChildAt(a);
            VisualComponent clone=(VisualComponent)child.cloneNode();
            // A clone whose ID already belongs to a node elsewhere in the document (not under this
            // node) receives a fresh ID generated from that one, keeping IDs unique.
            DocumentNode existingNode=getDocument().getObjectByID(clone.getID());
            if(existingNode!=null && !existingNode.isDescendantOf(this)) {
               clone.setID(DocumentNodeUtils.generateUniqueID(existingNode.getID(),getDocument(),null));
            }
            newChildren.add(clone);
         }
         replaceAll(DocumentNodeUtils.toDocumentNodeArray(newChildren),newChildren.size());
         // A second pass is needed because a trigger may be a later sibling whose clone did not
         // exist yet. Clones correspond to c's children by index. A trigger equal to c is
         // redirected to this node, a trigger among c's children to the matching clone, and any
         // other trigger is left as it was.
         for(int a=0;a<c.getChildCount();a++) {
            VisualComponent child=(VisualComponent)c.getChildAt(a);
            if(child instanceof VisualMember && ((VisualMember)child).isObjectAnimationSupported()) {
               VisualMember member=(VisualMember)child;
               VisualMember newMember=(VisualMember)newChildren.get(a);
               ObjectAnimationSequence seq=member.getObjectAnimationSequence();
               VisualComponent trigger=seq.getTriggerComponent(c.getDocument());
               if(trigger==c) {
                  newMember.getObjectAnimationSequence().setTriggerID(new Long(getID()));
               } else if(trigger!=null && c.getIndex(trigger)!=-1) {
                  int index=c.getIndex(trigger);
                  VisualMember newTrigger=(VisualMember)newChildren.get(index);
                  newMember.getObjectAnimationSequence().setTriggerID(new Long(newTrigger.getID()));
               }
            }
         }
      } else {
         replaceAll(c.getChildArray(),c.getChildCount());
      }
      assignValues(c,true);
		if(shouldBeLocked) {
			setLocked(shouldBeLocked);
		}
   }
   /**
    * Compares by identity (==), not equals.
    */
   private static boolean contains(Object[] array,Object element) {
      for(int a=0;a<array.length;a++) {
        if(array[a]==element) {
           return true;
        }
      }
      return false;
    }
   /**
    * Mirrors a paint across r and returns a new paint; any other paint type, such as a plain
    * colour, is returned unchanged. Texture paints get a flipped copy of the image and a mirrored
    * anchor, and the source image is flushed. The result is always a CachingTexturePaint, and a
    * texture paint that is not a TexturePaint is cast to CachingTexturePaint. Gradient paints have
    * their control points or bounds mirrored and keep their colours and intervals.
    */
   public static Paint flipPaintHorizontal(Paint p,Rectangle2D r) {
      if(p instanceof IsTexturePaint) {
         BufferedImage image1=((IsTexturePaint)p).getImage();
         BufferedImage image2=MiscAWT.flipHorizontal(image1);
			image1.flush();
         Rectangle2D anchorRect=null;
         if(p instanceof TexturePaint) {
            anchorRect=MiscAWT.flipHorizontal(((TexturePaint)p).getAnchorRect(),r);
         } else {
            anchorRect=MiscAWT.flipHorizontal(((CachingTexturePaint)p).getAnchorRect(),r);
         }          
         return new CachingTexturePaint(image2,anchorRect);
      } else if(p instanceof RadialGradientPaintExt) {
         Rectangle2D r2=((RadialGradientPaintExt)p).getBounds();
         r2=MiscAWT.flipHorizontal(r2,r);
         return new RadialGradientPaintExt(r2,((RadialGradientPaintExt)p).getColors(),((RadialGradientPaintExt)p).getIntervals());
      } else if(p instanceof GradientPaintExt) {
         Point2D p1=((GradientPaintExt)p).getStart();
         Point2D p2=((GradientPaintExt)p).getEnd();
         p1=MiscAWT.flipHorizontal(p1,r);
         p2=MiscAWT.flipHorizontal(p2,r);
         return new GradientPaintExt(p1,p2,((GradientPaintExt)p).getIntervals(),((GradientPaintExt)p).getColors(),((GradientPaintExt)p).isCyclic());
      } else if(p instanceof CircularGradientPaintExt) {
         Point2D p1=((CircularGradientPaintExt)p).getPoint1();
         Point2D p2=((CircularGradientPaintExt)p).getPoint2();
         p1=MiscAWT.flipHorizontal(p1,r);
         p2=MiscAWT.flipHorizontal(p2,r);
         return new CircularGradientPaintExt(p1,p2,((CircularGradientPaintExt)p).getColors(),((CircularGradientPaintExt)p).getIntervals());
      } else if(p instanceof AngularGradientPaint) {
         Point2D p1=((AngularGradientPaint)p).getCenter();
         Point2D p2=((AngularGradientPaint)p).getPoint2();
         p1=MiscAWT.flipHorizontal(p1,r);
         p2=MiscAWT.flipHorizontal(p2,r);
         return new AngularGradientPaint(p1,p2,((AngularGradientPaint)p).getColors(),((AngularGradientPaint)p).getIntervals());
      } else {
         return p;
      }
   }
   /**
    * The vertical counterpart of flipPaintHorizontal, with the same handling for each paint type,
    * including flushing the source image of a texture.
    */
   public static Paint flipPaintVertical(Paint p,Rectangle2D r) {
      if(p instanceof IsTexturePaint) {
         BufferedImage image1=((IsTexturePaint)p).getImage();
         BufferedImage image2=MiscAWT.flipVertical(image1);
			image1.flush();
         Rectangle2D anchorRect=null;
         if(p instanceof TexturePaint) {
            anchorRect=MiscAWT.flipVertical(((TexturePaint)p).getAnchorRect(),r);
         } else {
            anchorRect=MiscAWT.flipVertical(((CachingTexturePaint)p).getAnchorRect(),r);
         }          
         return new CachingTexturePaint(image2,anchorRect);
      } else if(p instanceof RadialGradientPaintExt) {
         Rectangle2D r2=((RadialGradientPaintExt)p).getBounds();
         r2=MiscAWT.flipVertical(r2,r);
         return new RadialGradientPaintExt(r2,((RadialGradientPaintExt)p).getColors(),((RadialGradientPaintExt)p).getIntervals());
      } else if(p instanceof GradientPaintExt) {
         Point2D p1=((GradientPaintExt)p).getStart();
         Point2D p2=((GradientPaintExt)p).getEnd();
         p1=MiscAWT.flipVertical(p1,r);
         p2=MiscAWT.flipVertical(p2,r);
         return new GradientPaintExt(p1,p2,((GradientPaintExt)p).getIntervals(),((GradientPaintExt)p).getColors(),((GradientPaintExt)p).isCyclic());
      } else if(p instanceof CircularGradientPaintExt) {
         Point2D p1=((CircularGradientPaintExt)p).getPoint1();
         Point2D p2=((CircularGradientPaintExt)p).getPoint2();
         p1=MiscAWT.flipVertical(p1,r);
         p2=MiscAWT.flipVertical(p2,r);
         return new CircularGradientPaintExt(p1,p2,((CircularGradientPaintExt)p).getColors(),((CircularGradientPaintExt)p).getIntervals());
      } else if(p instanceof AngularGradientPaint) {
         Point2D p1=((AngularGradientPaint)p).getCenter();
         Point2D p2=((AngularGradientPaint)p).getPoint2();
         p1=MiscAWT.flipVertical(p1,r);
         p2=MiscAWT.flipVertical(p2,r);
         return new AngularGradientPaint(p1,p2,((AngularGradientPaint)p).getColors(),((AngularGradientPaint)p).getIntervals());
      } else {
         return p;
      }
   }
	/**
	 * Dispatches on the "type" attribute of the reader's current event. Canvas and transition
	 * canvas also receive the "resource" attribute. "chapter" and "pixie3" yield null when
	 * ignoreChapters is true, and every other type is read as a VisualMember. Each non-null result
	 * is a one-element array.
	 */
	public static DocumentNode[] createVisualComponent(StaxDocumentReader docReader,Hashtable table,boolean printErrors,boolean ignoreChapters,final TaskDescription td) {
		XMLEvent e=docReader.currentEvent();
		String type=XMLUtils.getAttribute(e,"type");
		String resource=XMLUtils.getAttribute(e,"resource");
		DocumentNode[] ret;
		if(type.equals("canvas")) {
			ret=new VisualCanvas[]{new VisualCanvas(docReader,resource,table,printErrors,td,null)};
		} else if(type.equals("transitionCanvas")) {
			ret=new TransitionCanvas[]{new TransitionCanvas(docReader,resource,table,printErrors,td,null)};	
		} else if(type.equals("chapter")) {	
			if(ignoreChapters) {
				ret=null;
			} else {			
				ret=new VisualCanvasGroup[]{new VisualCanvasGroup(docReader,table,null,false,td,null)};
			}
		} else if(type.equals("pixie3")) {
			if(ignoreChapters) {
				ret=null;
			} else {			
				ret=new Pixie3Document[]{new Pixie3Document(docReader,table,null,false,td,null)};
			}
		} else {
			ret=new VisualMember[]{VisualMember.createVisualMember(docReader,table,td)};
		}
		return ret;
	}
	//returns a VisualCanvas[], TransitionCanvas[] or VisualMember[]; null for chapters and pixie3 documents
   public static VisualComponent[] createVisualComponent(XMLTag tag,Hashtable table,boolean printErrors,final TaskDescription td) {
      // A wrapping "document" tag is unwrapped first, so both wrapped and bare tags work. The type
      // is read from a child "type" tag, and a missing one is not handled here.
      if(tag.getTag("document")!=null) {
         tag=tag.getTag("document");
      }      
      XMLTag type=tag.getTag("type");
      if(type.getValue().equals("canvas")) {
         return new VisualCanvas[]{new VisualCanvas(tag,table,printErrors,td,null)};
      } else if(type.getValue().equals("transitionCanvas")) {
         return new TransitionCanvas[]{new TransitionCanvas(tag,table,printErrors,td,null)};
      } else if(type.getValue().equals("chapter") || type.getValue().equals("pixie3")) {
			return null;
      } else {
         return new VisualMember[]{VisualMember.createVisualMember(tag,table,td)};
		}		
   }
   /**
    * The factor is the ratio of areas, not of widths: 100x100 to 200x200 gives 4, so a width of 2
    * becomes 8. Dash lengths are multiplied by the factor but never by less than 0.1, and a
    * BasicStroke's width has no floor. A WaveStroke keeps width and amplitude at 0.2 or more and
    * wavelength at 4 or more. Other strokes are returned unchanged.
    */
   public static Stroke scale(Stroke s,Rectangle2D originalRect,Rectangle2D newRect) {    
      float newRatio=(float)(newRect.getWidth()*newRect.getHeight());
      float oldRatio=(float)(originalRect.getWidth()*originalRect.getHeight());
      if(s instanceof java.awt.BasicStroke) {
         java.awt.BasicStroke b=(java.awt.BasicStroke)s;
         float[] a=b.getDashArray();
         float newWidth=b.getLineWidth()*newRatio/oldRatio;
         if(a==null || a.length==0) {
            return new BasicStroke(newWidth,b.getEndCap(),b.getLineJoin(),b.getMiterLimit());
         }
         for(int i=0;i<a.length;i++) {
            a[i]=(float)(a[i]*Math.max(newRatio/oldRatio,0.1));
         }
         return new java.awt.BasicStroke(newWidth,b.getEndCap(),b.getLineJoin(),b.getMiterLimit(),a,b.getDashPhase());
      } else if(s instanceof com.t4l.awt.WaveStroke) {
         com.t4l.awt.WaveStroke w=(com.t4l.awt.WaveStroke)s;
         float newWidth=w.getLineWidth()*newRatio/oldRatio;
         w=new com.t4l.awt.WaveStroke((float)Math.max(0.2,newWidth),Math.max(4,w.getWaveLength()*newRatio/oldRatio),(float)Math.max(0.2,w.getWaveAmplitude()*newRatio/oldRatio));
         return w;		
      } else {
         return s;
      }
   }
   /**
    * Maps each paint's anchor rectangle, bounds or control points from originalRect to newRect
    * with the scale helpers above and builds a new paint of the same kind; a texture keeps its
    * image. Unknown paint types are returned unchanged.
    */
   public static Paint scale(Paint p,Rectangle2D originalRect,Rectangle2D newRect) {    
      if(p instanceof IsTexturePaint) {
         Rectangle2D r=((IsTexturePaint)p).getAnchorRect();
         scale(r,originalRect,newRect);
         return new CachingTexturePaint(((IsTexturePaint)p).getImage(),r);
      } else if(p instanceof RadialGradientPaintExt) {
         Rectangle2D r=((RadialGradientPaintExt)p).getBounds();
         scale(r,originalRect,newRect);
         return new RadialGradientPaintExt(r,((RadialGradientPaintExt)p).getColors(),((RadialGradientPaintExt)p).getIntervals());
      } else if(p instanceof GradientPaintExt) {
         Point2D p1=((GradientPaintExt)p).getStart();
         Point2D p2=((GradientPaintExt)p).getEnd();
         scale(p1,originalRect,newRect);
         scale(p2,originalRect,newRect);
         return new GradientPaintExt(p1,p2,((GradientPaintExt)p).getIntervals(),((GradientPaintExt)p).getColors(),((GradientPaintExt)p).isCyclic());
      } else if(p instanceof CircularGradientPaintExt) {
         Point2D p1=((CircularGradientPaintExt)p).getPoint1();
         Point2D p2=((CircularGradientPaintExt)p).getPoint2();
         scale(p1,originalRect,newRect);
         scale(p2,originalRect,newRect);
         return new CircularGradientPaintExt(p1,p2,((CircularGradientPaintExt)p).getColors(),((CircularGradientPaintExt)p).getIntervals());
      } else if(p instanceof AngularGradientPaint) {
         Point2D p1=((AngularGradientPaint)p).getCenter();
         Point2D p2=((AngularGradientPaint)p).getPoint2();
         scale(p1,originalRect,newRect);
         scale(p2,originalRect,newRect);
         return new AngularGradientPaint(p1,p2,((AngularGradientPaint)p).getColors(),((AngularGradientPaint)p).getIntervals());
      } else {
         return p;
      }
   }
   /**
    * The union starts from an empty rectangle at (0,0), so the origin is always included: a single
    * child at (50,50,10,10) gives (0,0,60,60). The result is null when there are no children or
    * the union has zero width or height.
    */
   public Rectangle2D getChildrenBounds() {
      Object[] children=getChildArray();
      if(children.length==0) {
         return null;
      }
      Rectangle2D rect=new Rectangle2D.Double();
      for(int i=0;i<children.length;i++) {
         rect.add(((VisualComponent)children[i]).getBounds());
      }
      if(rect.getWidth()==0 || rect.getHeight()==0) {
         return null;
      } else {
         return rect;
      }
   }
   /**
    * Here a node counts as animated only through a descendant, so a leaf reports false unless a
    * subclass overrides this.
    */
   public boolean isAnimated() {
      for(int i=0;i<getChildCount();i++) {
         if(((VisualComponent)getChildAt(i)).isAnimated()) {
            return true;
         }
      }
      return false;
   }
   /**
    * Reads a weak reference stored on the document root under "VisualCanvasPanel key". The result
    * is null when none was stored or the panel has been garbage collected.
    */
   public VisualCanvasPanel getVisualCanvasPanel() {
      DocumentNode root=getDocument().getRoot();
      java.lang.ref.WeakReference<VisualCanvasPanel> ref=(java.lang.ref.WeakReference)root.getTransientValue("VisualCanvasPanel key");
      if(ref==null) {
         return null;
      } else {
         return ref.get();
      }
   }
}
