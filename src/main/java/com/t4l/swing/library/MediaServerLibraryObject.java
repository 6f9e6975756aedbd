/*
 * Represents one media server entry, either a category query or a single file, as a ResourceObject
 * for the library panel. Its state is an ExtendedURL whose key-value pairs carry the parsed XML
 * fields, the parent object and the inputs for the sort weight. Categories are recognised by a "?"
 * in their URL. Listing one calls MediaServer.parseURL on that URL and wraps each returned entry
 * in a new object, passing file entries through the panel's filename filter. Only the root object,
 * made by the one-argument constructor, runs a text search.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.Vector;

public class MediaServerLibraryObject implements ResourceObject
{
    /**
     * Holds both the address and the entry's fields; the "parent" key stores the parent object.
     */
    ExtendedURL url;
    LibraryPanel library;
    /**
     * Set only by the root constructor; searchChildren depends on it.
     */
    boolean isRoot = false;
    Comparator defaultComparator;
    
    /**
     * Creates the root object of the media server library.
     */
    public MediaServerLibraryObject(LibraryPanel library)
    {
        this.library = library;
        
        url = new ExtendedURL(MediaServer.getCategoryBase());
        url.setName("Media Online");
        isRoot = true;
    }
    
    public String getLibraryKey()
    {
        // Matches only the root, whose URL is the category base. The base is rebuilt here from the
        // current default locale and application ID, so both must be unchanged since the object
        // was made.
        if (url.toString().equals(MediaServer.getCategoryBase())){ return LibraryPanel.KEY_MEDIASERVER; }
        return null;
    }
    
    public MediaServerLibraryObject(LibraryPanel library , ExtendedURL url)
    {
        this.library = library;
        this.url = url;
        
        // The weight comes from "weight", and a "levenshtein" value that parses replaces it.
        // Values that do not parse as integers are ignored, and the weight then stays -1.
        if (url.get("weight") != null)
        {
            try 
            { 
                int l = Integer.parseInt((String)url.get("weight")); 
                setWeight(l);
            }
            catch (Exception e2){} 
        }
        
        if (url.get("levenshtein") != null)
        {
            try
            {
                int l = Integer.parseInt((String)url.get("levenshtein"));
                setWeight(l);
            }
            catch (Exception e){}
        } 
    }
    
    public MediaServerLibraryObject(LibraryPanel library , URL url)
    {
        this(library , new ExtendedURL(url));
    }
    
    public String getName()
    {
        return url.getName();
    }
    
    public boolean isResourceContainer()
    {
        // Category and search entries are query URLs containing "?", while file entries point
        // straight at the file.
        return urlIsQuery(url.getURL());
    }
    
    public ResourceObject[] listChildren(SortedListModel sortedListModel, Cancellable cancellable)
    {
        // Returns null when the server is unavailable. Like MediaServer.listChildren, it also
        // returns null after filling a given model or on cancellation.
        if (!MediaServer.isAvailable()){ return null; }
        
        ResourceObject[] children = null;
        Vector v = MediaServer.parseURL(url.getURL(), this, cancellable);
                
        if (v == null){ return null; }
        if (sortedListModel != null)
        {
            for (int i = 0; i < v.size(); i++)
            {
                if (cancellable != null && cancellable.isCancelled()){ return null; }
                
                boolean add = true;
                // Only file entries are filtered by name; query entries always pass.
                if (library != null && library.getSupportedFilenameFilter() != null && !urlIsQuery(((ExtendedURL)v.get(i)).getURL()))
                {
                    add = library.getSupportedFilenameFilter().accept(null , ((ExtendedURL)v.get(i)).getFileName());
                }
                               
                if (add) 
                {
                    MediaServerLibraryObject lo = new MediaServerLibraryObject(library , (ExtendedURL)v.get(i));
                    library.addToList(sortedListModel, lo , null , cancellable);
                }
            }
            return null;
        }   
        
        if (v == null){ return null; }
        // Rejected file entries leave null slots, so the array keeps the length of the parsed list
        // and callers must skip nulls, as searchChildren does.
        children = new ResourceObject[v.size()];
        for (int i = 0; i < children.length; i++)
        {
            if (cancellable != null && cancellable.isCancelled()){ return null; }
            
            boolean add = true;
            if (library != null && library.getSupportedFilenameFilter() != null && !urlIsQuery(((ExtendedURL)v.get(i)).getURL()))
            {
                FilenameFilter filter = library.getSupportedFilenameFilter();
                String fileName = ((ExtendedURL)v.get(i)).getFileName();
                
                add = filter.accept(null, fileName);
            }
            if (add) { children[i] = new MediaServerLibraryObject(library , (ExtendedURL)v.get(i)); }
 
        }
        if (cancellable != null && cancellable.isCancelled()){ return null; }
        return children;
    }
    
    public ExtendedURL getURL()
    {
        return url;
    }
    
    private boolean urlIsQuery(URL u)
    {
        String s = u.toString();
        return (s.indexOf("?") != -1);
    }

    public Object getObject()
    {
        return url;
    }
    
    public ResourceObject getParentObject() 
    {  
        // A parent stored as an ExtendedURL or URL is wrapped in a fresh object on each call,
        // while a stored ResourceObject is returned as is. Any other value gives null.
        Object p = url.get("parent");
        if (p == null){ return null; } 
        if (p instanceof ExtendedURL)
        {
            return new MediaServerLibraryObject(library , (ExtendedURL)p);
        }
        else if (p instanceof URL)
        {
            return new MediaServerLibraryObject(library , (URL)p);
        }
        else if (p instanceof ResourceObject)
        {
            return (ResourceObject)p;
        }
        else
        {            
            return null;
        }
    }

    public void setParent(Object parent)
    {
        url.put("parent", parent);
    }
    
    public ResourceLabel getResourceLabel()
    {
        return new URLLibraryFileLabel(this);
    }
    
    class URLLibraryFileLabel extends LibraryFileLabel
    {
        public URLLibraryFileLabel(MediaServerLibraryObject lo)
        {
            super(lo , MediaServerLibraryObject.this.library);
            initialize(null , lo.getURL());
            
            // File labels show the entry's name as their tooltip.
            if (!lo.isResourceContainer())
            {
                ExtendedURL eu = lo.getURL();
                String n = (String)eu.get("name");
                String w = (String)eu.get("width");
                String h = (String)eu.get("height");
                String s = (String)eu.get("size");
                try
                {
                    s = (Integer.parseInt(s) / 1024) + "k";
                }
                catch (Throwable t){}
                tooltip = null;
                setToolTipText(n);
            }
            else
            {
                ExtendedURL eu = lo.getURL();
                // For a category that names an icon, the label is marked as not updated.
                if (eu.get("icon") != null)
                {
                    setUpdated(false);
                }
            }
        }
    }

    public ResourceObject[] searchChildren(String query , SortedListModel sortedListModel , boolean recursive , boolean exactMatchesOnly, Cancellable cancellable) 
    {
        // Only the root searches; every other object returns an empty array.
        if (!isRoot){ return new ResourceObject[0]; }
        
        //performs a search on the MediaServer search engine

        Vector children = new Vector();
    
        try
        {
            // The query is URL-encoded with an empty root_cat, so "sea life" is sent as
            // "sea+life". The search URL is then listed like a category with no model, so
            // filtering and null slots come from listChildren.
            String s = MediaServer.getQueryBase("") + "&query=" + URLEncoder.encode(query , "UTF-8");
            MediaServerLibraryObject q = new MediaServerLibraryObject(library , new URL(s));
            ResourceObject[] results = q.listChildren(null , cancellable);
            if (results != null)
            {
                for (int i = 0; i < results.length; i++)
                {
                    if (results[i] == null) { continue; }
                    // With exactMatchesOnly, only results of weight 0 are kept, so entries without
                    // a parsed weight (-1) drop out; otherwise all results are kept.
                    boolean add = exactMatchesOnly && results[i].getWeight() == 0 || !exactMatchesOnly;
                    
                    if (add && !results[i].isResourceContainer() && library != null && library.getSupportedFilenameFilter() != null && !urlIsQuery(((ExtendedURL)results[i].getObject()).getURL()))
                    {
                        add = library.getSupportedFilenameFilter().accept(null , ((ExtendedURL)results[i].getObject()).getFileName());
                    }
                                   
                    if (add)
                    {
                        if (sortedListModel != null){ library.addToList(sortedListModel, results[i] , null , cancellable); }
                        else{ children.add(results[i]); }
                    }
                }
            }
        }
        catch (Exception e) 
        { 
            //this method handles connection problems by returning empty children
            e.printStackTrace();
        }
        
        // Results sent to a model are not collected, so the array is then empty; connection errors
        // also give an empty array.
        return (ResourceObject[])children.toArray(new ResourceObject[children.size()]);
    }

    public int getChildCount()
    {
        // Always -1; no count is known here without querying the server.
        return -1;
    }

    public Comparator getSortOrderForChildren()
    {
        // Created on first request and reused afterwards.
        if (defaultComparator == null)
        {
            defaultComparator = new LibraryFileLabelComparator();
        }
        return defaultComparator;
    }

    public boolean isMissing()
    {
        return false;
    }
    
    /**
     * -1 until a weight or levenshtein value is parsed or setWeight is called.
     */
    int weight = -1;

    public int getWeight()
    {
        return weight;
    }
    

    public void setWeight(int weight)
    {
        this.weight = weight;
    }
}
