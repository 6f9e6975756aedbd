package com.t4l.export.html;

import com.obberex.swing.io.IOLocation;
import com.t4l.UserCancelledException;
import com.t4l.export.Exportable;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.remote.RemoteResourceWriter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.DefaultTransitions;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * From a List of VisualCanvas objects to a folder of files (HTML and supporting
 * resources), the slideshow way.
 */
public class HTMLSlideshowWriter extends HTMLWriter {
    // page width and height of the output slideshow
    int pageWidth = -1,
        pageHeight = -1,
        pageScaleStyle = -1;

    // file written of background sound
    String backgroundSound = null;

    // options
    boolean autohideControls = false;
    double autoAdvanceTiming = -1;
    boolean projectLooping = true;

    // custom size of the output slideshow
    Dimension customSize;

    // a list JavaScript arrays containing page information
    Vector<String> allPages = new Vector<String>(); 

    /**
     * Registers the generated index.html plus the fixed images and scripts, then records the sound
     * and option values that write() later emits into project_content.js.
     */
    public HTMLSlideshowWriter(FolderWriterDestination destination, VisualCanvasSlideShowSettings vcsss) throws IOException {
        super(destination,vcsss);
        ResourceWriter resourceWriter = new ResourceWriter() {
            public void outputResource(OutputStream out) throws IOException {
                try {
                    // The template sits next to AbstractHTMLWriter, so the path is resolved
                    // relative to that class's package.
                    InputStream stream = AbstractHTMLWriter.class.getResourceAsStream("resources/slideshow/" + "index.html");

                    //setup the input stream and read the first line
                    BufferedReader in = new BufferedReader(new InputStreamReader(stream));

                    //setup the output stream
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    
                    
                    //get the settings
                    String projectName = settings.getHtmlTitlePageText();
                    // Used when the settings give no title page text, so the placeholder is never
                    // replaced with null.
                    if(projectName == null) projectName = "Pixie Slideshow";
                    
                    String projectWidth = "100%";
                    String projectHeight = "100%";
                    
                    // With no dimensions the page fills the window (100%); otherwise a size such
                    // as 640x480 becomes "640px" and "480px".
                    if(settings.getDimensions() != null){
                        //read in the width and height length
                        Dimension size = settings.getDimensions();
                        projectWidth = size.width + "px";
                        projectHeight = size.height + "px";
                    }

                    String line = null;
                    while((line = in.readLine()) != null) {
                        //put in the TITLE of the project
                        if(line.indexOf("[PIXIE_SLIDESHOW]") != -1) line = MiscIO.replaceText(line, "[PIXIE_SLIDESHOW]", projectName);
                        
                        // Each placeholder is replaced only on lines that contain it, and every
                        // line is written back with CRLF endings.
                        if(line.indexOf("[PROJECT_WIDTH]") != -1) line = MiscIO.replaceText(line, "[PROJECT_WIDTH]", projectWidth);
                        if(line.indexOf("[PROJECT_HEIGHT]") != -1) line = MiscIO.replaceText(line, "[PROJECT_HEIGHT]", projectHeight);
                        writer.write(line);
                        writer.write("\r\n");
                    }
                    
                    writer.flush();
                    writer.close();
                    in.close();
                    stream.close();
                   
                } catch(Exception e) {
                    // Failures are only printed, so a missing template can leave index.html empty
                    // or incomplete without the export failing.
                    e.printStackTrace();
                }
            }
            public boolean isComparable() {
                return true;
            }
        };
        // Registered under a fixed name, so the page overrides any resource of the same name.
        rm.addResource("index.html", resourceWriter);
        // add in some resources
        addResource("ctrlnext.png");
        addResource("ctrlpause.png");
        addResource("ctrlplay.png");
        addResource("ctrlprevious.png");
        addResource("scripts/javascript.js");
        addResource("scripts/page_control.js");

        // get the background sound file
        if(settings.isUsingBackgroundSound() && settings.getBackgroundSoundFile() != null) {
            ResourceWriter soundWriter = new ResourceWriter() {
                public void outputResource(OutputStream out) throws IOException {
                    MiscIO.writeFileToOutputStream(settings.getBackgroundSoundFile(), out);
                }
                public boolean isComparable() {
                    return true;
                }
            };
            // addUniqueResource may return a name different from the file's own; that returned
            // name is what the page script refers to.
            backgroundSound = rm.addUniqueResource(settings.getBackgroundSoundFile().getName(), soundWriter);
        }

        // check options
        autohideControls = settings.isAutohideControlBar();
        // -1 means no automatic advance; write() emits null for the page timing in that case.
        if(settings.isChangingAutomatically()){
            autoAdvanceTiming = settings.getDefaultSlideDurationInMillis();
        }
        else{
            autoAdvanceTiming = -1;
        }

        // get custom dimension
        customSize = settings.getDimensions();

        // project looping
        projectLooping = settings.isLooping();
    }

    @Override
    protected JavaScriptManager getJavaScriptManager() {
        // Uses a manager whose addDefaultScript does nothing, so the default script is left out of
        // slideshow pages.
        return new SlideshowJavaScriptManager(rm);
    }

    /**
     * Entry point. A background, foreground and array of Exportable will
     * determine the HTML output group.
     */
    @Override
    public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] exportedObjects, TaskDescription taskDescription) throws Exception{
        this.taskDescription = taskDescription;

        //if a task description exists, set it up (it's a progress bar)
        if(taskDescription != null) {
            taskDescription.setMaximum(exportedObjects.length);
            taskDescription.setIndeterminate(false);
            taskDescription.setNote(Strings.Get("HTMLWriter.Step1"));
        }

        //tell the destination to do its pre-write work
        destination.open();

        //read any preexisting files, so we know what files we need to add/update
        readOldFiles();

        //after we've read the old files from "resources/site_files.map," 
        //create the directories if necessary and create the subdirectories 
        destination.mkdir();
        destination.mkdir("resources");
        destination.mkdir("images");
        destination.mkdir("scripts");

        //the slideshow's entry page is the generated index.html
        if(destination.getIndexURL() == null) destination.setIndexResourceName("index.html");

        for(int pageIndex = 0; pageIndex < exportedObjects.length; pageIndex++){  

            if(taskDescription != null){
                //do some book keeping on the progress and see if the user cancelled
                if(taskDescription.isFinished()) throw new UserCancelledException();
                taskDescription.setProgress(pageIndex);
            }            

            //determine the page name
            String filename = HTMLUtils.getPreferredHTMLName(exportedObjects[pageIndex]);
            //if this IOLocation does not have an indexResourcePath
            //set set the first file as the index file
            if(destination.getIndexURL() == null) destination.setIndexResourceName(filename);

            //open a stream (to a String) to capture the HTML for this page
            StringWriter htmlString = new StringWriter();
            BufferedWriter html = new BufferedWriter(htmlString);

            //reset some trackers
            style.reset();
            javaScript.reset();

            //determine which canvas we're dealing with, and also determined the page height and page width
            VisualCanvas currentCanvas = null;
            if(exportedObjects[pageIndex] instanceof VisualCanvas){
                currentCanvas = (VisualCanvas)exportedObjects[pageIndex];
                //get the page dimensions from the VisualCanvas
                pageWidth = currentCanvas.getWidth();
                pageHeight = currentCanvas.getHeight();
                
                // The scale style is taken once, from the first VisualCanvas page, and kept for
                // the whole project: 2 = fit, 1 = width, 0 = any other value.
                if(pageScaleStyle == -1){

                    VisualCanvasGroup vcg = currentCanvas.getCanvasGroup();
                    // A missing group or a missing value both fall back to scale-to-fit.
                    String scaleType = vcg == null ? null : (String)vcg.getValue("html.canvas.scale");
                    if(scaleType == null) scaleType = "scale.to.fit";
                    
                    if(scaleType.equals("scale.to.fit")){
                        pageScaleStyle = 2;
                    }
                    else if(scaleType.equals("scale.to.width")){
                        pageScaleStyle = 1;
                    }
                    else{
                        pageScaleStyle = 0;
                    }
                }
            }

            //create an HTMLExportContext to keep track of various export fields
            String baseURL = destination.getBaseURL() == null ? null : destination.getBaseURL().toURI().toString();
            String urlExtension = StringUtils.defaultString(destination.getURLExtension());
            HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext( html, "", rm, style, javaScript, baseURL, urlExtension, currentCanvas, background, foreground );

            //calculate any requested scaling (which might be different from what the content needs)
            //for instance, a 480x360 movie will set the pageWidth/Height to 480/360
            //but if the settings width/height are 240/180, then the "content" needs to be scaled by .5
            Dimension exportSize = settings.getDimensions();

            // pageWidth/pageHeight still hold the last canvas size when the page is not a
            // VisualCanvas, and are -1 if no canvas has been seen yet.
            if(exportSize != null){
                //determine the smaller of the two ways to scale, and then use that smaller scale on X and Y alike
                double scale = Math.min(exportSize.getWidth() / pageWidth, exportSize.getHeight() / pageHeight);
                context.scaleX = scale;
                context.scaleY = scale;
            }

            //use the scale to adjust the page width/height (really only needed for javascript, but it's good to keep it sanitized)
            pageWidth = (int)(pageWidth * context.scaleX);
            pageHeight = (int)(pageHeight * context.scaleY);
            
            //this is the meat...
            HTMLSlideshowExporter exporter = new HTMLSlideshowExporter();
            if( settings.isHideStudentName() )
                exporter.setFilter(new HideStudentNameFilter());

            // The warning is added once, on the second page, since a transition needs at least two
            // pages.
            if( pageIndex == 1 && !settings.getTransitionName().equals (DefaultTransitions.NoTransition))
                addWarning( new LocalizedString.Basic("HTMLExportSlideshow.Warning.PageTransitions") );

            exporter.export(exportedObjects[pageIndex], context);

            //remember the errors/warnings from the most recent run
            addWarnings(exporter.getWarnings());
            exporter.processErrors(this);

            //output as a JavaScript array
            //[pageWidth, pageHeight, pageHTML, styleArray, audio, timing]
            
            StringBuffer page = new StringBuffer();
            
            // flush writer
            html.flush();
            // cleanHTML escapes quotes so the markup can sit inside the single-quoted JS string
            // below.
            String pageHtml = htmlString.toString().trim();

            // ** clean up the html string first
            pageHtml = cleanHTML(pageHtml);

            page.append(pageWidth);
            page.append(",");
            page.append(pageHeight);

            page.append(",");
            page.append("'");
            page.append(pageHtml.trim());
            page.append("'");

            page.append(",");
            // The style sheet is scaled by the same single factor as the content, keeping text in
            // proportion.
            style.setScale(Math.min(context.scaleX, context.scaleY));
            page.append(StyleSheetManager.convertToJSArray(style.toString()));

            page.append(",");
            // A page without sound leaves an empty slot, giving ",," in the array.
            if(exporter.pageSound != null){
                page.append("'");
                page.append(exporter.pageSound);
                page.append("'");
            }            

            // ** if auto-advance with timing
            page.append(",");
            // A slide stays up for the longer of the default duration and its sound: 3000 ms with
            // a 4.5 s sound gives 4500.
            if(autoAdvanceTiming >= 0){
                long sdMillis = (long)(exporter.soundDuration * 1000);
                if(autoAdvanceTiming > sdMillis){
                    page.append((int)autoAdvanceTiming + "");
                }
                else{
                    page.append((int)sdMillis + "");
                }
            }
            else{
                page.append("null");
            }

            allPages.add(page.toString());
        }
        
        // *** print out the project_content.js file
        
        OutputStream fileOut = destination.getOutputStream("scripts/project_content.js");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
        
        // The content is wrapped in an HTML comment opener that a script file tolerates.
        writer.write("<!--\n");
        writer.write("//Example Vendor, Inc.\n");
        writer.write("//www.vendor.example\n\n");
        
        // These globals hold the values from the last page processed, not from the first.
        writer.write("var pageWidth = " + pageWidth + ";\n");
        writer.write("var pageHeight = " + pageHeight + ";\n");
        writer.write("var pageScaleStyle = " + pageScaleStyle + ";\n");
        writer.write("var projectLooping = " + projectLooping + ";\n");
        writer.write("var pages = [" );
        
        // Each element of pages is [width, height, 'html', styles, sound, timing].
        for(int i = 0; i < allPages.size(); i++){
            if( i > 0 ) writer.write(",");
            writer.write("[");
            writer.write(allPages.get(i));
            writer.write("]");            
        }
        
        writer.write("];\n");
        
        if(backgroundSound != null){
            writer.write("var backgroundSound = '" + backgroundSound + "';\n");
        }
        else{
            writer.write("var backgroundSound = null;\n");
        }
        writer.write("var autohideControls = " + autohideControls + ";\n\n"); 
        
        writer.close();
        fileOut.close();
        
        
        // *** write out all resources that have not been previously written
        flushResources();
        
        //tell the progress monitor what we're doing and how much we've done
        if(taskDescription != null) {
            taskDescription.setMaximum(exportedObjects.length);
            taskDescription.setNote(Strings.Get("HTMLWriter.Step3"));
            taskDescription.setIndeterminate(true);
        }

        //1. write out the "resources/site_files.map" file
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(byteStream));
        Enumeration keys = writtenFiles.keys();
        while(keys.hasMoreElements()){
            Object key = keys.nextElement();
            Object value = writtenFiles.get(key);
            out.write(key.toString() + "\t" + value.toString());
            out.newLine();
        }
        out.close();
        byte[] bytes = byteStream.toByteArray();
        OutputStream fos = destination.getOutputStream("resources/site_files.map");
        fos.write(bytes);
        fos.close();
        
        //2. Remove the old files that haven't been overwritten
        Enumeration previousKeys = previousFiles.keys();
        while(previousKeys.hasMoreElements()){
            String key = (String)previousKeys.nextElement();
            IOLocation child = destination.getChildLocation(key);
            if(child!= null) {
                child.delete();
            }
        }

        //Finish up!
        destination.close();

        return true;
    }

    private String cleanHTML(String html) {
        
        // the strings to clean have no < or > on each side
        String patternStr = "(?<=^|>)[^><]+?(?=<|$)";

        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(html);
        StringBuffer buf = new StringBuffer();
        boolean found = false;
        while(found = matcher.find()) {
            String replaceStr = matcher.group();
            
            // remove \r and \n
            replaceStr = replaceStr.replace("\r", "");
            replaceStr = replaceStr.replace("\n", "");
            
            // quoteReplacement stops '$' and '\' in page text from being read as group references.
            matcher.appendReplacement(buf, Matcher.quoteReplacement(replaceStr));
        }
       
        matcher.appendTail(buf);
        
        String cleaner = buf.toString();
        
        // reserved JS characters
        cleaner = MiscIO.replaceText(cleaner, "\\", "\\\\");
        cleaner = MiscIO.replaceText(cleaner, "\"", "\\\"");
        cleaner = MiscIO.replaceText(cleaner, "'", "\\'");
        
        return cleaner;
    }

    private void addResource(final String name) {
        RemoteResourceWriter resourceWriter = new RemoteResourceWriter() {
            public void outputResource(OutputStream out) {
                try {
                    InputStream stream = AbstractHTMLWriter.class.getResourceAsStream("resources/slideshow/" + name);

                    byte[] buf = new byte[1024];
                    int i = 0;
                    while((i=stream.read(buf))!=-1) {
                        out.write(buf, 0, i);
                    }
                    stream.close();
                } catch(Exception e) {}
            }
            public boolean isComparable() {
                return true;
            }
            // Marked as required, so the slideshow controls and scripts are always part of the
            // output.
            public boolean isRequiredResource() {
                return true;
            }
        };
        rm.addResource(name, resourceWriter);
    }
    
    class SlideshowJavaScriptManager extends JavaScriptManager {
        public SlideshowJavaScriptManager(ResourceManager resourceManager) {
            super(resourceManager);
        }
        protected void addDefaultScript() {
            // do nothing
        }
    }

}
