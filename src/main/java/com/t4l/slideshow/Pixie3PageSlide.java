/*
 * Presents one page of a paged document as a slide by fetching its rendered canvas only when
 * needed. All pages backed by the same list instance share one page-to-canvas map, which is built
 * for the whole list in one call and kept in a static cache for about a second. uncache loads the
 * canvas, cache releases it, and each size, paint and audio accessor calls uncache first.
 */
package com.t4l.slideshow;

import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.t4l.audio.AudioEntry;
import com.t4l.ib.pixie.importPages.PixiePage;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Pixie3PageSlide implements Slide
{
    /**
     * Shared by all instances, this maps a page list to its page-to-canvas map. Weak keys compare
     * by identity, so only slides holding the very same list instance share an entry. Entries drop
     * one second after being written, or once the list is garbage collected.
     */
    static Map<List<PixiePage>, Map<PixiePage, VisualCanvas>> cache = new MapMaker().expiration(1000,TimeUnit.MILLISECONDS).weakKeys().makeMap();

    private final PixiePage page;
    private final List<PixiePage> pageList;
    public Pixie3PageSlide(PixiePage page, List<PixiePage> pageList)
    {
        this.page = page;
        this.pageList = pageList;
    }

    public int getWidth()
    {
        uncache();
        return canvas.getWidth();
    }

    public int getHeight()
    {
        uncache();
        return canvas.getHeight();
    }

    public void paint(Graphics g, boolean topleft)
    {
        uncache();
        System.out.println("p3slide"+canvas.getBounds());
        canvas.paint(g, topleft);
    }

    /**
     * Releases the canvas through its own cache and drops the reference, so the next accessor
     * reloads it through uncache.
     */
    public void cache()
    {
        if(canvas == null) return;
        canvas.cache();
        canvas = null;
    }
    VisualCanvas canvas;
    public void uncache()
    {
        if(canvas != null) return;
        // Locking on the list keeps slides of the same list from building its canvases twice at
        // once.
        synchronized(pageList)
        {
            Map<PixiePage, VisualCanvas> canvasMap = getCanvasMap(pageList);
            canvas = canvasMap.get(page);
        }
        canvas.uncache();
    }

    private Map<PixiePage, VisualCanvas> getCanvasMap(List<PixiePage> pageList)
    {
        // On a miss, canvases for every page of the list are built in one call and paired with
        // pages by position. Pages or canvases beyond the length of the shorter list are left out.
        if(cache.containsKey(pageList)) return cache.get(pageList);

        System.out.println("getting canvas map from: "+getName());

        List<VisualCanvas> canvases = Lists.newArrayList();
        PixiePage.getCanvases(pageList.toArray(new PixiePage[0]), canvases, new TaskDescription());

        Map<PixiePage, VisualCanvas> map = Maps.newHashMap();
        for(int i=0; i<pageList.size() && i<canvases.size(); i++)
        {
            map.put(pageList.get(i), canvases.get(i));
        }
        cache.put(pageList, map);
        return map;
    }

    public boolean isCached()
    {
        return canvas == null;
    }

    public AudioEntry getAudioEntry()
    {
        uncache();
        return canvas.getAudioEntry();
    }

    public long getSlideHashCode()
    {
        return page.hashCode();
    }

    public String getName()
    {
        return MiscIO.getFileNameWithoutSuffix(page.source.getName())+": "+page.pageName;
    }
}
