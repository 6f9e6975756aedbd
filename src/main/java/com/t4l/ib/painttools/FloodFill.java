/*
 * Runs the document's flood filler at a clicked point of a canvas image and records the result
 * through the action manager as a ReplaceImageAction. The press handler maps the mouse point into
 * image coordinates and defers the work to the event queue, where doFill fills a copy of the image
 * and repaints the affected area before the action is performed.
 */
package com.t4l.ib.painttools;

import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FloodFillEditor;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public class FloodFill extends Painter
{
    public static final String flood_tolerance = "flood_tolerance";
    VisualImage vi;
    FloodFiller filler;
    float tolerance = 0.5f;
    
    public FloodFill(ApplicationFrame frame)
    {
        super(frame);
    }

    /**
     * Replaces the inherited handler with one that does nothing.
     */
    protected void doMouseEntered(MouseEvent e)
    {
    }

    protected void doMousePressed(final MouseEvent e)
    {
        super.doMousePressed(e);
        VisualMember m = getTargetMember();
        if (m instanceof VisualImage)
        {
            vi = (VisualImage) m;
            int x = e.getX();
            int y = e.getY();
            
            Rectangle2D vib = vi.getBounds();
            VisualCanvasPanel vcp = getVCP();
            // The mouse point is converted to canvas coordinates, then made relative to the
            // image's top-left corner.
            Point2D p1 = vcp.transformToAbstract(new Point2D.Double(x,y));     
            //fill coordinates are relative to the image
            final double p1x = p1.getX() - vib.getX();
            final double p1y = p1.getY() - vib.getY();         
            
            // Clicks outside the image's bounds do nothing.
            if (vib.contains(p1))
            {
                Runnable runnable = new Runnable()
                {
                    public void run()
                    {
                        // The fill works on a copy that the action puts in place of the image; the
                        // finally block returns the copy to the pool whether the action succeeds,
                        // is locked or finds no change.
                        BufferedImage newImage = Painter.copyImage(vi);
                        try  { 
                          doFill(p1x,p1y,newImage);           
                          ReplaceImageAction action = new ReplaceImageAction(frame.getDocumentEditor().getActionManager().newActionContext(),vi,newImage);
                          frame.getDocumentEditor().getActionManager().perform(action);
                          // Actions using contrast are waited for before the copy goes back to the
                          // pool.
                          if(action.isUsingContrast()) frame.getDocumentEditor().getActionManager().waitForAction(action.getActionID());
                        } catch(LockedException ex){ ex.printStackTrace(); } catch(NoChangeException ex){
                        }finally{
                                ImageUtilities.checkinImage(newImage);
                                newImage = null;
                        }
                    }
                };
                
                // Deferred with invokeLater, so the fill runs after the current mouse event has
                // been handled.
                SwingUtilities.invokeLater(runnable);
            }
        }
        else
        {
            System.out.println("getSelectedMember isnt a VisualImage");
        } 
    }
    

    public void doFill(double x, double y,BufferedImage bi)
    {
        DocumentEditor docEditor = frame.getDocumentEditor();
        FloodFillEditor fillEditor = (FloodFillEditor) docEditor.get("FloodFillEditor",null);  
        // A new filler is created from the document's FloodFillEditor for every fill.
        filler = fillEditor.createFiller();

        long s = System.currentTimeMillis();
        // Coordinates are truncated toward zero; only the rectangle the filler returns is
        // repainted.
        Rectangle area = filler.fill(bi, (int)x, (int)y);
        if (Debugger.isDebugging())
        {
            System.out.println("FloodFiller.fill: " + (System.currentTimeMillis() - s) + "ms");
        }
        getVCP().repaint(area,false);
        
    }

}
