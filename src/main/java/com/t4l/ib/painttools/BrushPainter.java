/*
 * Paints brush or eraser dots onto an image along a stroke, caching one Brush built from roaming
 * preferences and the frame's current paint. initPainter reads those preferences, compares them
 * with the cached fields and sets needToRebuildBrush on any difference. getCurrentBrush then
 * rebuilds the factory brush, wraps it in a CompositePressureBrush and, for non-Color paints,
 * tiles the texture into texture_scratch. paintDot stamps that brush at each point, either
 * directly or by masking a texture window with the brush image. A mouse press re-reads preferences
 * before the stroke starts, and factories with a drag or release refresh policy are refreshed at
 * those events.
 */
package com.t4l.ib.painttools;

import com.t4l.Tech4Learning;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.math.LinearFunction;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brush;
import com.t4l.raster.paint.Brushes;
import com.t4l.raster.paint.CompositePressureBrush;
import com.t4l.raster.paint.DotLocation;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/** BrushPainter - A Painter which applies painting either with a brush or an eraser.
*@see           Brush
*/
public class BrushPainter extends PathPainter {
  //painter constants
  public static final int BRUSH_MODE                      = 0;
  public static final int ERASER_MODE                     = 1;

  //preference constants
  public static final String brush_type                   = "brush_type";
  public static final String brush_size                   = "brush_size";
  public static final String brush_softness               = "brush_softness";
  public static final String brush_3D                     = "brush_3D";
  public static final String brush_colorcycle             = "brush_colorcycle";
  public static final String brush_pressure               = "brush_pressure";
  public static final String eraser_type                  = "eraser_type";
  public static final String eraser_size                  = "eraser_size";
  public static final String eraser_softness              = "eraser_softness";
  public static final String eraser_pressure              = "eraser_pressure";
  public static final String brush_mirror                 = "brush mirror";
  public static final String brush_mirror_count           = "brush mirror count";
  public static final String brush_mirror_horizontal      = "brush mirror horizontal";

  /**
   * Smallest stroke width in pixels; both preference reading and brush building raise smaller
   * widths to it.
   */
  private static final int MINIMUM_SIZE                   = 3;

  //painter mode
  int CURRENT_MODE                                        = BRUSH_MODE;

  //brush/eraser variables
  boolean showingBrushShape                               = false;
  /**
   * Resolved from Brushes.getBrushes() by currentBrushType, falling back to Brushes.DEFAULT_BRUSH
   * when the type is unknown; paintDot reads its refresh policy directly, so initPainter, run on
   * mouse press, must have set it before dots are painted.
   */
  AbstractBrushFactory brushFactory                       = null;
  /**
   * Either a Color, painted straight through the brush, or a CachingTexturePaint, painted by
   * masking texture_scratch; paintDot throws for any other type unless erasing.
   */
  Paint currentBrushPaint                                 = null;
  BufferedImage brushShape;
  /**
   * Replaced by getCurrentBrush, which disposes the previous instance first.
   */
  Brush currentBrush                                      = null;
  String currentBrushType                                 = null;
  /**
   * Also the brush size: getCurrentBrush makes a square of this width truncated to int.
   */
  float strokeWidth                                       = 20;
  float currentPressure                                   = 1.0f;
  float currentSoftness                                   = 0.0f;
  boolean currentColorCycle                               = false;
  boolean current3D                                       = false;
  int currentCycle                                        = 0;
  /**
   * Set when any cached setting changes; the next getCurrentBrush call rebuilds the brush and
   * clears it.
   */
  boolean needToRebuildBrush                              = false;
  /**
   * The point (1,15) is the hotspot, the pixel of the cursor image that marks the pointer
   * location.
   */
  public static final Cursor brushCursor                  = Tech4Learning.createCursor("ib/resources/cursors/cursorPaintBrush.gif", new Point(1,15), "Brush");

  //construction
  public BrushPainter(ApplicationFrame frame, int mode){
    // Both workspace modes are passed to the superclass whichever mode this instance runs in.
    super(frame, new ScrollablePreview.WorkspaceMode[]{ImageBlenderPreview.BRUSH_MODE, ImageBlenderPreview.ERASER_MODE});
    // The mode decides which preference keys initPainter reads and whether dots erase and strokes
    // mirror.
    CURRENT_MODE = mode;
  }

  //brush spacing function
  private static final LinearFunction spacingFunction = new LinearFunction(.01, .02, 1, .75);
  /**
  * Indicate how closely Dots should be spaced in order to make a continous line
  */
  public double getSpacing(){
    // -1 means no value yet, so a missing factory and a non-positive factory spacing both fall
    // back to getBrushSpacing.
    double spacing = -1;
    if(brushFactory != null) spacing = brushFactory.calculateSpacing();
    if(spacing <= 0) spacing = getBrushSpacing(currentSoftness, strokeWidth);
    return spacing;
  }

  /** Helper method to calculate the brush spacing if we don't get an appropiate value from the BrushFactory itself.*/
  public static double getBrushSpacing(double softness, double width){
    double s = spacingFunction.evaluate(softness)*width;
    // The two clamps run in order, so for widths under 2 the upper one wins: width 1.5 first gives
    // s = 2, then 2 > 1.5 so s becomes floor(1.5) = 1.
    if(s < 2) s = 2;
    if(s > width) s = Math.floor(width);
    return s;
  }

  //utility
  int n = 0;
  /** Paint control logic.
  *@param x the x location of the user's drawing event
  *@param y the y location of the user's drawing event
  *@param image target of painting operation
  *@param dx the x location of the paint stroke's starting point
  *@param dy the y location of the paint stroke's starting point
  *@param pressure the pressure applied by the tablet
  */
  public Rectangle2D paintDot(double x, double y, BufferedImage image, double dx, double dy, float pressure) {
    //some brushes must be refreshed on every drag event
    if(brushFactory.getRefreshPolicy()==AbstractBrushFactory.RefreshPolicy.REFRESH_ON_MOUSE_DRAG) refreshBrush();
    // Any drag-policy refresh runs before this call, so the brush built and used here reflects the
    // refreshed factory.
    Brush brush = getCurrentBrush();
    Graphics2D g = image.createGraphics();
    setQuality(g, 2);
    //apply brush
    boolean isEraser = false;
    // Values in (0, 0.95) are halved, so 0.6 becomes 0.3 while 0.97 stays; exactly 0 paints
    // nothing and returns null; a negative value is treated as full pressure 1.0.
    if(pressure > 0){
      if(pressure < 0.95){
        pressure *= .5f;
      }
    }else if(pressure == 0){
      return null;
    }else{
      //no pressure information available
      pressure = 1.0f;
    }
    // Tablet.eraser being set forces erasing even in brush mode; the paint method and overlay
    // composite rule (DST_OUT removes destination alpha) are stored in inherited fields.
    if(CURRENT_MODE != ERASER_MODE && !Tablet.eraser){
      lastOverlayCompositeRule = AlphaComposite.SRC_OVER;
      paintMethod = Painter.PaintMethod.OVERLAY;
    }else{
      isEraser = true;
      paintMethod = Painter.PaintMethod.ERASE;
      lastOverlayCompositeRule = AlphaComposite.DST_OUT;
    }
    // Adds 0.5 then truncates, so 10.4 maps to 10 and 10.6 to 11.
    int x2 = (int)(x + .5);
    int y2 = (int)(y + .5);
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    int stampW = brush.getBrushSize().width;
    int stampH = brush.getBrushSize().height;
    // The stamp is centred on the rounded point; with integer division a 21-pixel stamp at x2 = 50
    // starts at x = 40.
    Rectangle r = new Rectangle(x2 - stampW/2, y2 - stampH/2, stampW, stampH);
    // Edges count as touching, so a stamp is painted unless it lies wholly outside the image;
    // otherwise null is returned and no pixels change.
    if(r.x <= imageWidth && r.y <= imageHeight &&
       r.x + r.width >= 0 && r.y + r.height >= 0){
      //paint
      if(currentBrushPaint instanceof Color || isEraser){
        // n counts every dot stamped by this painter; the last argument is true only when erasing
        // into an image other than scratchOverlay.
        DotLocation loc = new DotLocation(x2, y2, ++n, pressure, isEraser && image != scratchOverlay);
        r = brush.paintDot(g, loc);
      }else  if(currentBrushPaint instanceof CachingTexturePaint){
        // A pooled, stamp-sized ARGB image cleared to transparent receives the texture lying under
        // the stamp.
        BufferedImage scratch = ImageUtilities.checkoutImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB, false);
        Graphics2D g2 = scratch.createGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0,0,r.width, r.height);
        g2.setComposite(AlphaComposite.SrcOver);

        // The texture phase follows image coordinates, so neighbouring dots show a continuous
        // pattern. Java's % keeps the sign: for r.x = -5 and a 64-pixel tile sx is -5, and the
        // block below then draws from texture column 0 into destination column 5.
        int sx = r.x % textureWidth;
        int sy = r.y % textureHeight;
        int sx2 = sx + r.width, sy2 = sy + r.height, dstX = 0, dstY = 0;
        if(sx < 0){
          dstX = -sx;
          sx2 = r.width - dstX;
          sx = 0;
        }
        if(sy < 0){
          dstY = -sy;
          sy2 = r.height - dstY;
          sy = 0;
        }
        if(sx2 > imageWidth) sx2 = imageWidth;
        if(sy2 > imageHeight) sy2 = imageHeight;
        g2.drawImage(texture_scratch, dstX, dstY, dstX+sx2-sx, dstY+sy2-sy, sx, sy, sx2, sy2, null);

        //mask the texture with the brush shape
        g2.setComposite(AlphaComposite.DstIn);
        // DstIn keeps the texture only where the brush image is opaque, scaled by its alpha, so
        // the black brush built for texture paints acts purely as a mask.
        g2.drawImage(brush.createImage(), 0, 0, null);
        g2.dispose();
        g.drawImage(scratch, r.x, r.y, r.x+r.width, r.y+r.height, 0, 0, r.width, r.height, null);
        // Returned to the pool only after it has been drawn onto the target.
        ImageUtilities.checkinImage(scratch);
      }else{
        throw new RuntimeException("Unexpected paint: "+currentBrushPaint.getClass().getName());
      }
      g.dispose();
      return r;
    }else{
      return null;
    }
  }
  /**
   * Tiles image i over a region of g that starts at g's origin, taking the tile phase from r's
   * position. Each pass draws the rest of one tile, cut to the space left: for w = 100, r.x = 30,
   * r.width = 150 the first piece copies source columns 30 to 100 into 0 to 70, and the second
   * copies 0 to 80 into 70 to 150.
   */
  private void fill(Graphics2D g, BufferedImage i, Rectangle r){
    int x = 0;
    int w = i.getWidth();
    int h = i.getHeight();
    for(int y = 0; y < r.height;){
      x = 0;
      int y2 = (r.y + y) % h;
      int h2 = h - y2;
      if(y + h2 > r.height) h2 = r.height - y;
      for(; x < r.width;){
        int x2 = (r.x + x) % w;
        int w2 = w - x2;
        if(x + w2 > r.width) w2 = r.width - x;
        g.drawImage(i, x, y, x + w2, y + h2, x2, y2, x2+w2, y2+h2, null);
        x += w2;
      }
      y += h2;
    }
  }
  //mouse behavior
  protected void doMousePressed(java.awt.event.MouseEvent e){
    // Preferences are re-read before the superclass starts the stroke, so the first dot already
    // uses the current brush.
    initPainter();
    super.doMousePressed(e);
  }
  protected void doMouseReleased(java.awt.event.MouseEvent e){
    // Release-policy factories are refreshed once per stroke, at its end, instead of on every drag
    // as in paintDot.
    if(brushFactory != null && brushFactory.getRefreshPolicy()==AbstractBrushFactory.RefreshPolicy.REFRESH_ON_MOUSE_RELEASE) refreshBrush();
    super.doMouseReleased(e);
  }
  public boolean isMirroring(){
    // Eraser mode never mirrors, whatever the inherited setting says.
    if(CURRENT_MODE == ERASER_MODE) return false;
    else return super.isMirroring();
  }
  private VisualCanvas getCanvas(){
    VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
    if(vcp != null){
      return vcp.getCanvas();
    }else{
      return null;
    }
  }
  /**
   * Tile size of the current texture paint, used by paintDot to find the texture window under each
   * stamp.
   */
  int textureWidth;
  int textureHeight;
  /**
   * Pooled image holding the texture tiled to at least twice the tile size and twice the stroke
   * width; it goes back to the pool on every rebuild.
   */
  BufferedImage texture_scratch;
  /**
   * Throws for any paint other than CachingTexturePaint. With no canvas it returns after recording
   * the tile size, leaving texture_scratch null as getCurrentBrush left it.
   */
  private void setup3DTexture(){
    if(!(currentBrushPaint instanceof CachingTexturePaint)){
      throw new RuntimeException();
    }else{
      CachingTexturePaint p = (CachingTexturePaint)currentBrushPaint;
      BufferedImage i = p.getImage();
      textureWidth = i.getWidth();
      textureHeight = i.getHeight();
      int w = i.getWidth()*2;
      int h = i.getHeight()*2;
      VisualCanvas canvas = getCanvas();
      if(canvas == null) return;
      // For a 64×64 tile and strokeWidth 50 this gives max(128, 100) = 128 each way, then cut to
      // the canvas size; since a + b ≤ 2·max(a, b), a window as wide as the stroke starting
      // anywhere within one tile fits before that cut.
      w = Math.max(w, (int)(strokeWidth*2+.49));
      h = Math.max(h, (int)(strokeWidth*2+.49));
      w = Math.min(w, canvas.getWidth());
      h = Math.min(h, canvas.getHeight());
      texture_scratch = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, false);
      Graphics2D g2 = texture_scratch.createGraphics();
      g2.setComposite(AlphaComposite.Clear);
      g2.fillRect(0,0,w, h);
      g2.setComposite(AlphaComposite.SrcOver);
      setQuality(g2, 2);
      fill(g2, i, new Rectangle(0, 0, w, h));
      g2.dispose();
    }
  }
  /**
   * Re-resolves and refreshes the factory, then rebuilds at once, so the cached brush always
   * reflects the refreshed factory.
   */
  private void refreshBrush(){
    Hashtable<String,AbstractBrushFactory> brushes = Brushes.getBrushes();
    brushFactory = brushes.get(currentBrushType);
    if(brushFactory == null){
      currentBrushType = Brushes.DEFAULT_BRUSH;
      brushFactory = brushes.get(currentBrushType);
    }
    brushFactory.refresh();
    needToRebuildBrush = true;//do this just in case refresh doesn't change anything
    getCurrentBrush();
  }
  /**
   * Returns the cached brush, rebuilding it first when no factory is set or a setting has changed.
   */
  private Brush getCurrentBrush(){
    if(brushFactory == null || needToRebuildBrush){
      // The old texture is released before each rebuild; setup3DTexture creates a new one only for
      // non-Color paints.
      ImageUtilities.checkinImage(texture_scratch);
      texture_scratch = null;
      Hashtable<String,AbstractBrushFactory> brushes = Brushes.getBrushes();
      brushFactory = brushes.get(currentBrushType);
      if(brushFactory == null){
        currentBrushType = Brushes.DEFAULT_BRUSH;
        brushFactory = brushes.get(currentBrushType);
      }
      // Keeps the width at 3 or more, so 1.5 becomes 3.
      if(strokeWidth <= MINIMUM_SIZE){
        strokeWidth = (float)MINIMUM_SIZE;
      }
      // Softness is applied first so that switching 3D on can then override it with 0; the eraser
      // always has 3D switched off.
      if(brushFactory.hasSoftness()) brushFactory.setSoftness(currentSoftness);
      if(CURRENT_MODE == ERASER_MODE){
        brushFactory.set3D(false);
      }else{
        if(brushFactory.has3D()){
          brushFactory.set3D(current3D);
          if(current3D) brushFactory.setSoftness(0.0f);
        }
      }
      // A width of 20.7 gives a 20×20 brush.
      Dimension brushSize = new Dimension((int)strokeWidth, (int)strokeWidth);
      if(currentBrush != null) currentBrush.dispose();
      Brush brush;
      // Texture paints get a black brush, which paintDot uses only as an alpha mask.
      if(currentBrushPaint instanceof Color){
        brush = brushFactory.createBrush(brushSize, currentBrushPaint);
      }else{
        brush = brushFactory.createBrush(brushSize, Color.black);
        setup3DTexture();
      }
      currentBrush = new CompositePressureBrush(brush);
      // Cleared only after a successful build, so if an exception is thrown above the flag stays
      // set and the next call tries again.
      needToRebuildBrush = false;
      // getBrushShape calls initPainter, which the initializing counter turns into a no-op while a
      // rebuild runs inside it.
      if(isAltCursor()) setCursor(getBrushShape());
    }
    return currentBrush;
  }
  /**
   * Runs initPainter first so the factory exists and the width is current; the outline is for a
   * square of the truncated stroke width.
   */
  public Shape getBrushShape(){
    initPainter();
    return brushFactory.getOutline(new Dimension((int)strokeWidth, (int)strokeWidth));
  }
  //preference handling
  private int initializing = 0;
  /** Initialize the Painter based on current preferences. */
  private void initPainter(){
    // Reentrancy guard: getCurrentBrush can reach getBrushShape, which calls back here, and such
    // nested calls return at once.
    if(initializing > 0){
      return;
    }
    initializing++;
    try{
      String pcb = null;
      float psw = 0.0f;
      float pcp = 0.0f;
      float pcs = 0.0f;
      // Starts false so a rebuild follows only from a missing preference or a value that differs
      // from a cached field.
      needToRebuildBrush = false;
      if(CURRENT_MODE == BRUSH_MODE){
        try{
          //brush type
          pcb = PreferenceManager.roaming.getString(brush_type, null);
          if(pcb == null){
            pcb = Brushes.DEFAULT_BRUSH;
            PreferenceManager.roaming.setString(brush_type, pcb);
            needToRebuildBrush = true;
          }
          //brush size
          psw = PreferenceManager.roaming.getFloat(brush_size, -1.0f);
          // A stored size under 3, or none at all (read as -1), is saved as 3.
          if(psw < MINIMUM_SIZE){
            psw = (float)MINIMUM_SIZE;
            PreferenceManager.roaming.setFloat(brush_size, psw);
            needToRebuildBrush = true;
          }
          //brush pressure
          pcp = PreferenceManager.roaming.getFloat(brush_pressure, -1.0f);
          // -1 is the not-stored marker for pressure and softness.
          if(pcp == -1.0f){
            pcp = 1.0f;
            PreferenceManager.roaming.setFloat(brush_pressure, pcp);
            needToRebuildBrush = true;
          }
          //brush softness
          pcs = PreferenceManager.roaming.getFloat(brush_softness, -1.0f);
          if(pcs == -1.0f){
            pcs = Brushes.DEFAULT_SOFTNESS;
            PreferenceManager.roaming.setFloat(brush_softness, pcs);
            needToRebuildBrush = true;
          }
          //3D preference
          if(current3D != PreferenceManager.roaming.getBoolean(brush_3D, current3D)){
            needToRebuildBrush = true;
            current3D = PreferenceManager.roaming.getBoolean(brush_3D, false);
          }
          //color cycle
          if(currentColorCycle != PreferenceManager.roaming.getBoolean(brush_colorcycle, true)){
            needToRebuildBrush = true;
            currentColorCycle = PreferenceManager.roaming.getBoolean(brush_colorcycle, true);
          }
          //mirror preferences
          setMirroring(PreferenceManager.roaming.getBoolean(brush_mirror, false));
          setMirrorHorizontal(PreferenceManager.roaming.getBoolean(brush_mirror_horizontal, true));
          setSegments(PreferenceManager.roaming.getInt(brush_mirror_count, 4));
        }catch(Exception e){
        }
      }else if(CURRENT_MODE == ERASER_MODE){
        try{
          //eraser type
          pcb = PreferenceManager.roaming.getString(eraser_type, null);
          if(pcb == null){
            pcb = Brushes.DEFAULT_BRUSH;
            PreferenceManager.roaming.setString(eraser_type, Brushes.DEFAULT_BRUSH);
            needToRebuildBrush = true;
          }
          //eraser size
          psw = PreferenceManager.roaming.getFloat(eraser_size, -1.0f);
          if(psw < MINIMUM_SIZE){
            psw = (float)MINIMUM_SIZE;
            PreferenceManager.roaming.setFloat(eraser_size, psw);
            needToRebuildBrush = true;
          }
          //eraser pressure
          pcp = PreferenceManager.roaming.getFloat(eraser_pressure, -1.0f);
          if(pcp == -1.0f){
            pcp = 1.0f;
            PreferenceManager.roaming.setFloat(eraser_pressure, pcp);
            needToRebuildBrush = true;
          }
          //eraser softness
          pcs = PreferenceManager.roaming.getFloat(eraser_softness, -1.0f);
          if(pcs == -1.0f){
            pcs = Brushes.DEFAULT_SOFTNESS;
            PreferenceManager.roaming.setFloat(eraser_softness, pcs);
            needToRebuildBrush = true;
          }
          //the eraser never mirrors
          mirror = false;
          // Resets segments to 4, the same default brush mode uses for brush_mirror_count.
          segments = 4;
        }catch(Exception e){
        }
      }
      //check if anything has changed
      if(currentBrushType == null || !currentBrushType.equals(pcb)){
        // Each setting that differs from its cached field both marks a rebuild and updates the
        // field, so getCurrentBrush below builds with the new values.
        needToRebuildBrush = true;
        currentBrushType = pcb;
      }
      if(strokeWidth != psw){
        needToRebuildBrush = true;
        strokeWidth = psw;
      }
      if(currentPressure != pcp){
        needToRebuildBrush = true;
        currentPressure = pcp;
      }
      if(currentSoftness != pcs){
        needToRebuildBrush = true;
        currentSoftness = pcs;
      }
      // The paint is read from the frame's PaintObservable on every call and compared with equals,
      // so a new color or texture triggers a rebuild.
      if(!PaintObservable.get(frame).getPaint().equals(currentBrushPaint)){
        needToRebuildBrush = true;
        currentBrushPaint = PaintObservable.get(frame).getPaint();
      }

      //rebuild brush
      getCurrentBrush();
    }finally{
      // Decremented in finally so an exception during a rebuild cannot leave the guard set and
      // block every later call.
      initializing--;
    }
  }
}
