package com.t4l.export.html;

import com.obberex.swing.io.IOLocation;
import com.t4l.UserCancelledException;
import com.t4l.export.Exportable;
import com.t4l.export.FolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

/**
 * From a List of VisualCanvas objects to a folder of files (HTML and supporting
 * resources).
 */
public class HTMLWriter extends AbstractHTMLWriter {
    FolderWriterDestination destination;

    public HTMLWriter(FolderWriterDestination destination, VisualCanvasSlideShowSettings settings) throws IOException {
        super(settings);
        this.destination = destination;
    }

    public boolean isWriting() {
        return destination.isInitialized();
    }

    /**
     * Loads the previous export's map of file name to CRC into previousFiles; a missing map leaves
     * it empty.
     */
    protected void readOldFiles() {
        BufferedReader in = null;
        try{
            Reader reader = destination.getReader("resources/site_files.map");
            if(reader == null) return;
            in = new BufferedReader(reader);
            String line;
            String TAB = "\t";

            while((line = in.readLine()) != null){
                //we expect each line to look like this:
                //absoluteFilePath \t crc
                //lines without a tab carry no crc
                int tabIndex = line.indexOf(TAB);
                // A line without a tab records the file with CRC -1, which never matches a real
                // CRC.
                if(tabIndex == -1){
                    if(isWithinDestination(line)) previousFiles.put(line, new Long(-1));
                    continue;
                }
                String name = line.substring(0, tabIndex);
                // Names with a ".." segment are dropped, so the later delete pass never touches
                // anything outside the destination.
                if(!isWithinDestination(name)) continue;
                long crc = -1;
                try{
                    // A CRC that does not parse stays -1, which forces a rewrite.
                    crc = Long.parseLong(line.substring(tabIndex + 1, line.length()));
                }
                catch(Exception ex){}
                previousFiles.put(name, new Long(crc));
            }
            in.close();
        }
        catch (IOException ioe) {
            // do nothing
        }
        finally{
            if(in != null) try{in.close();}catch(Exception e){}
        }

    }

    private static boolean isWithinDestination(String name) {
        // Splits on both '/' and '\', so "a\..\b" is rejected just like "a/../b".
        for(String segment : name.split("[/\\\\]")) {
            if(segment.equals("..")) return false;
        }
        return true;
    }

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

            //determine which canvas we're dealing with
            VisualCanvas currentCanvas = null;
            if(exportedObjects[pageIndex] instanceof VisualCanvas) currentCanvas = (VisualCanvas)exportedObjects[pageIndex];

            //create an HTMLExportContext to keep track of various export fields
            String baseURL = destination.getBaseURL() == null ? null : destination.getBaseURL().toURI().toString();
            String urlExtension = StringUtils.defaultString( destination.getURLExtension() );
            HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext( html, "", rm, style, javaScript, baseURL, urlExtension, currentCanvas, background, foreground );
            
            //this is the meat...
            HTMLExporter exporter = new HTMLExporter();
            exporter.export(exportedObjects[pageIndex], context);
            
            //remember the errors/warnings from the most recent run
            addWarnings(exporter.getWarnings());
            exporter.processErrors(this);

            //wrap the content in tags
            StringWriter finalPage = new StringWriter();
            BufferedWriter finalWriter = new BufferedWriter(finalPage);
            // The CRC covers the wrapped page, so a change in the wrapper alone also triggers a
            // rewrite.
            writePage(finalWriter, exportedObjects[pageIndex], context, htmlString);
            finalWriter.close();
            
            //read in final page as a byte array 
            byte[] pbytes = finalPage.toString().getBytes();
            
            //the the page CRC as the CRC of a ByteArrayInputStream initialized with the page bytes
            long pageCRC = MiscIO.getCRC(new ByteArrayInputStream(pbytes));

            //write the file we've been building out unless it is unchanged
            boolean needToWrite = true;
            // A CRC of 0 or less counts as unknown, and the page is always written.
            if(pageCRC > 0 && previousFiles.get(filename) != null) {
                //if we have a record of the crc and previous crc, just compare them
                long previousCRC = previousFiles.get(filename).longValue();
                needToWrite = previousCRC != pageCRC;
            }

            if(needToWrite) {
                //grab the page IOLocation
                OutputStream fileOut = destination.getOutputStream(filename);
                //create a writer to write out the final page
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
                //finalPage already has all of the wrapper text around it
                writer.write(finalPage.toString());
                writer.close();
                //close the ouput stream on the IOLocation
                fileOut.close();
            }
            finalPage.close();

            //Update the files written map with the current file
            writtenFiles.put(filename, new Long(pageCRC));
            //If this file was at one point part of the previous files map,
            //remove it, so we can keep track of which files are no longer part of the output
            if(previousFiles.containsKey(filename)) previousFiles.remove(filename);
        }

        // Resources are flushed after all pages, so every resource the pages registered is
        // included.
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
        // The map is written before the stale files are removed, so it reflects this export only.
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
    
    public void flushResources() throws IOException{
        // Assumes rm is an HTMLResourceManager; any other manager throws ClassCastException.
        Hashtable resourceTable = ((HTMLResourceManager)rm).getResourceTable();
        flushResourcesToFiles(resourceTable, taskDescription, destination, previousFiles, writtenFiles);
    }

    protected String getSavedFromString(){
        return "";
    }

    public URL getIndexURL() {
        return destination.getIndexURL();
    }

}
