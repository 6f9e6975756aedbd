package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.DomUtils;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Shape;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.event.ChangeListener;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Contains a reference to an audio file and metadata about the document that
 * makes it useful for that document.
 */
public class AudioEntry extends DocumentNode implements Serializable {
    /** The class UID. */
    private static final long serialVersionUID = -320335922227490729L;

    /** This key is used to store the start time of the audio entry within the
     *  document. */
    public static final String START_TIME_KEY = "start time";

    /** This key is used to store the original, raw duration of the sound, in 
     *  seconds. */
    public static final String NATURAL_DURATION_KEY = "original duration";

    /** This key is used to store the desired duration of the audio entry. 
     *  The duration may be different from the natural duration and in that
     *  case the rate will be adjusted accordingly. */
    public static final String DURATION_KEY = "duration";

    /** The original file associated with this audio entry.  This is the
     *  original state of the file when it was first opened. */
    public static final String ORIGINAL_FILE_KEY = "original file";

    /** This key is used to store the file that is associated with this
     *  audio entry. */
    public static final String FILE_KEY = "file";

    /** This key is used to store a flag as to whether or not the audio entry
     *  is looping. */
    public static final String LOOPING_KEY = "looping";

    /** This key stores the data type of the audio entry. */
    public static final String DATA_TYPE_KEY = "data type";

    /** This key stores the software volume value for the audio file.  This
     *  value should be interpreted as a float value between 0 and 1. */
    public static final String VOLUME_KEY = "volume";

    /** This key stores the software volume value for the audio file before
     *  the volume was first changed.  The value is a float between 0 
     *  and 1. */
    public static final String ORIGINAL_VOLUME_KEY = "original.volume";

    /** Returns the data type of the audio entry.  The value is cached after
     *  it is first determined.
     * @return the audio entry's data type. */
    public String getDataType() {
        // A value cached under this key must be a String, or the cast throws ClassCastException.
        String dataType = (String)getValue(DATA_TYPE_KEY);
        if (dataType != null) {
            return dataType;
        }
        // If the toolkit gives null, null is stored and the lookup runs again on the next call,
        // because the check above only skips non-null values.
        dataType = AudioUtilities.getDataType(this);
        setValue(DATA_TYPE_KEY, dataType);
        return dataType;
    }

    public AudioEntry() {
        // intentionally not implemented
    }

    /** Clones an audio entry.  The main difference between this method and the
     *  clone method is that this method copies the file.
     * @param other the audio entry to clone. */
    public AudioEntry(AudioEntry other) {
        // Values are copied from the other entry first, so the setFile call below replaces the
        // copied file key. setFile also resets this entry's duration, so the other entry's
        // duration is assigned again afterwards.
        assignValues(other, true);

        // copy the file, if necessary:
        if (other.getFile() != null) {
            try {
                File orig = other.getFile();
                File targetFile = 
                    FileManager.createTempFile(-1, null, "audio", MiscIO.getSuffix(orig), true);
                // If the source file is missing, this entry keeps the file taken over from the
                // other entry. A copy that throws fails the constructor, so the two entries never
                // share a file that exists.
                if (MiscIO.copyFile(orig, targetFile)) {
                    setFile(targetFile);
                    setDuration(other.getDuration());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** create a new audio entry from XML.
     * @param tag the XML tag describing the given audio entry
     * @param resources the resource table from the document loader.
     * @param taskDescription the task that represents the state of the file 
     *   being loaded */
    public AudioEntry(XMLTag tag, Hashtable resources, TaskDescription taskDescription) {
        // load the keys:
        loadKeys(tag, resources);

        // log the duration
        double dur = getDuration();

        if (taskDescription != null && !taskDescription.isIndeterminate()) {
            // Progress is only reported for offsets below the maximum; an offset at or past the
            // maximum leaves the progress unchanged.
            int offset = XMLTag.getOffsetFromRoot(tag);
            if (offset < taskDescription.getMaximum())
                taskDescription.setProgress(offset);
        }

        // get the URL of this file.
        URL url = (URL)getValue(FILE_KEY);

        // An entry loaded from a tag without a file key cannot be used, so loading stops here.
        if (url == null) {
            throw new RuntimeException
            ("the audio entry \"" + getName() + "\" may be corrupt");
        }

        // clear the stored URL so setFile stores the resolved file
        setValue(FILE_KEY, null);

        if (url != null) {
            File file = MiscFile.getFile(url);
            if (file.exists() == false) {
                System.err.println("URL=\"" + url + "\"");
                System.err.println("file=\"" + file.getPath() + "\"");
                throw new IllegalArgumentException
                ("Missing file: \"" + getName() + "\"");
            }
            // setFile reads the current file through getFile, which casts the stored value to
            // File. The stored URL was cleared first so that this cast does not fail on a URL.
            setFile(file);
        }

        // now deal with the original file.  If the original file is not 
        // specified, then this is the original file:
        url = (URL)getValue(ORIGINAL_FILE_KEY);

        // Cleared for the same reason: getOriginalFile casts this key's value to File, so the URL
        // must not remain stored.
        setValue(ORIGINAL_FILE_KEY, null);

        if (url != null) {
            File file = MiscFile.getFile(url);
            if (file.exists() == false) {
                System.err.println("URL=\"" + url + "\"");
                System.err.println("file=\"" + file.getPath() + "\"");
                throw new IllegalArgumentException
                ("Missing file: \"" + getName() + "\"");
            }
            setOriginalFile(file);
        } else {
            // When no original file was recorded, the current file is treated as the original.
            setOriginalFile(getFile());
        }

        // fix the duration, in case the loading of the file messed it up:
        setDuration(dur);
    }

    /** create a new audio entry from StaX.
     * @param docReader the reader positioned at the given audio entry
     * @param resources the resource table from the document loader.
     * @param taskDescription the task that represents the state of the file 
     *   being loaded */
    public AudioEntry(StaxDocumentReader docReader, Hashtable resources, TaskDescription taskDescription) {
        // load the keys:
        loadKeys(docReader, resources);

        // log the duration
        double dur = getDuration();

        if (taskDescription != null && !taskDescription.isIndeterminate()) {
            int offset = docReader.currentPosition();
            if (offset < taskDescription.getMaximum())
                taskDescription.setProgress(offset);
        }

        // get the URL of this file.
        URL url = (URL)getValue(FILE_KEY);

        // clear the stored URL so setFile stores the resolved file
        setValue(FILE_KEY, null);

        // Unlike the tag-based constructor, a missing file key is not rejected here. The entry is
        // then left without a file, and its original file is null.
        if (url != null) {
            File file = MiscFile.getFile(url);
            if (file.exists() == false) {
                System.err.println("URL=\"" + url + "\"");
                System.err.println("file=\"" + file.getPath() + "\"");
                throw new IllegalArgumentException
                ("Missing file: \"" + getName() + "\"");
            }
            setFile(file);
        }

        // now deal with the original file.  If the original file is not 
        // specified, then this is the original file:
        url = (URL)getValue(ORIGINAL_FILE_KEY);

        setValue(ORIGINAL_FILE_KEY, null);

        if (url != null) {
            File file = MiscFile.getFile(url);
            if (file.exists() == false) {
                System.err.println("URL=\"" + url + "\"");
                System.err.println("file=\"" + file.getPath() + "\"");
                throw new IllegalArgumentException
                ("Missing file: \"" + getName() + "\"");
            }
            setOriginalFile(file);
        } else {
            setOriginalFile(getFile());
        }

        // fix the duration, in case the loading of the file messed it up:
        setDuration(dur);
    }

    /**
     * Serialization is delegated to the DocumentNode helpers, so the stored key/value pairs make
     * up the serialized state.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        writeObjectData(out);
    }

    private void readObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException {
        // Reads back the state written by writeObjectData, in the same order.
        readObjectData(in);
    }

    /** {@inheritDoc} */
    public int hashCode() {
        // The unique ID is truncated to an int, so entries with equal IDs always hash equally.
        return (int)getUniqueID();
    }

    /** get a new audio entry based on the given Audio File
     * @param file the audio File of the audio entry
     * @throws UnsupportedEncodingException if the given file 
     *   can't be parsed as an audio file. */
    public AudioEntry(File file) throws UnsupportedEncodingException {
        this(0, file, MiscIO.getHumanReadableFileName(file));
    }

    /** get a new audio entry based on the given Audio File, and assigns 
     * a name to this audio entry.
     * @param start the time from the beginning of the track that this audio clip should start
     * @param file the audio file underlying this audio media clip
     * @param name the name of the audio clip
     * @throws UnsupportedEncodingException if the given file 
     *   can't be parsed as an audio file. */
    public AudioEntry(double start, File file, String name) 
    throws UnsupportedEncodingException {
        this(start, file, name, -1);
    }

    /** get a new audio entry based on the given Audio File, and assigns 
     * a name to this audio entry.
     * @param start the time from the beginning of the track that this audio clip should start
     * @param file the audio file underlying this audio media clip
     * @param name the name of the audio clip.
     * @param naturalDuration the natural duration of the audio file. If you do not know the
     *  natural duration, set this to a value less than zero.
     * @throws UnsupportedEncodingException if the given file 
     *   can't be parsed as an audio file. */
    public AudioEntry(double start, File file, String name, double naturalDuration) 
    throws UnsupportedEncodingException {
        // The returned time is discarded, so this call has no effect on the entry.
        System.currentTimeMillis();

        setStartTime(start);
        // A negative value means "unknown". setFile below clears this key and the value is
        // computed again from the file, so this stored value does not survive construction.
        setNaturalDuration(naturalDuration);

        // fix the name if it has a suffix that matches the one in the
        // string:
        String suffix = "." + MiscIO.getSuffix(file);
        // Only a derived name is trimmed. For example, file "song.wav" gives suffix ".wav" and
        // name "song". A name that is passed in is kept as given.
        if (name == null) {
            name = file.getName();
            if (name.indexOf(suffix) != -1)
                name = name.substring(0, name.lastIndexOf(suffix));
        }
        setName(name);

        // unless the file is already a temporary file, work on a temporary
        // copy so that edits to this audio entry never modify the file that
        // was used as the initializing data:
        if (FileManager.isTempFile(file) == false) {
            try {
                // The temporary copy is named after the entry and keeps the source suffix.
                File f = FileManager.createTempFile(-1, null, name, suffix, true);
                boolean copied = MiscIO.copyFile(file, f);
                // If the copy fails, the source file itself becomes the working file.
                if (copied)
                    file = f; 
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setFile(file);
        // The original file is the working file at construction time, so restore() returns to this
        // state rather than to the caller's source file.
        setOriginalFile(file);

        // get the duration of the file:
        naturalDuration = getNaturalDuration();
        // A negative natural duration means the toolkit could not read the file. The entry is
        // rejected, although the temporary copy has already been made.
        if (naturalDuration < 0) {
            throw new UnsupportedEncodingException
            ("The file \"" + file.getName() + "\" could not be read as an " +
            "audio file.");
        }

        // set the duration
        setDuration(naturalDuration);
    }

    /** {@inheritDoc} */
    public DocumentNode cloneNode() {
        return new AudioEntry(this);
    }

    /** @return true if the audio file is currently set to Loop; false otherwise */
    public boolean isLooping() {
        Object obj = getValue(LOOPING_KEY);
        // An entry with no looping value counts as looping.
        if (obj == null) return true;
        // Both a stored Boolean and the String "true" count as looping; any other value means not
        // looping.
        return obj.toString().equals("true");
    }

    /** sets the audio file to the given loop state.
     * @param loop is the audio file to loop?
     */
    public void setLooping(boolean loop) {
        setValue(LOOPING_KEY, new Boolean(loop));
    }

    /** getStartTime
     * @return the time from the beginning of the track that this audio clip should start */
    public double getStartTime() {
        Object n = getValue(START_TIME_KEY);
        if (n == null) return 0;
        double r = ((Number)n).doubleValue(); 
        // A stored start time of exactly 0.0001 is reported as 0.
        if (r == 0.0001) return 0;
        return r;
    }

    /** sets the start time of this audio clip
     * @param time the time from the beginning of the track that this audio 
     *   clip should start */
    public void setStartTime(double time) {
        setValue(START_TIME_KEY, Double.valueOf(time));
    }

    /** restore the file to its original state. */
    public void restore() throws Exception {
        // Going through setFile clears the cached natural duration and resets the duration, so any
        // stretch applied to the edited file is lost.
        setFile(getOriginalFile());
    }

    /** get the original file that was used in this audio entry.
     * @return the initializing File of this audio entry.*/
    public File getOriginalFile() {
        return (File)getValue(ORIGINAL_FILE_KEY);
    }

    /** set the original file that was used in this audio entry.
     * @param file the initializing File of this audio entry.*/
    private void setOriginalFile(File file) {
        setValue(ORIGINAL_FILE_KEY, file);
    }

    /** sets the audio file that is associated with this audio entry.
     * @param file the audio file to use
     */
    public void setFile(File file) {
        File currentFile = getFile();
        // Setting the same file again is a no-op and keeps the current duration. Any other file,
        // including null, replaces the stored one.
        if ((currentFile != null && currentFile.equals(file)))
            return;
        setValue(FILE_KEY, file);
        // The cached natural duration belongs to the old file, so it is cleared before being
        // queried again.
        setValue(NATURAL_DURATION_KEY, null);
        // The duration is reset to the new file's natural duration, which makes getRate return 1
        // until setDuration is called.
        setDuration(getNaturalDuration());
    }

    /** get the original raw duration of the audio clip, prior to any processing.
     * @return the natural duration value of the audio clip 
     */
    public double getNaturalDuration() {
        Number n = (Number)getValue(NATURAL_DURATION_KEY);
        if (n != null) {
            return n.doubleValue();
        }

        double naturalDuration = AudioUtilities.getNaturalDuration(this);
        // Failure values, such as negative durations, are cached too, so the toolkit is asked only
        // once per file.
        setValue(NATURAL_DURATION_KEY, Double.valueOf(naturalDuration));
        return naturalDuration;
    }

    /** @return the graph of the waveform for this audio envelope, or null if
     *  this is unable to generate such an image for this envelope. */
    public Shape getWaveform() {
        return AudioUtilities.getWaveform(this);
    }

    /** sets the natural duration of this audio clip
     * @param naturalDuration the natural duration of the audio clip, prior to any processing
     */
    private void setNaturalDuration(double naturalDuration) {
        setValue(NATURAL_DURATION_KEY, Double.valueOf(naturalDuration));
    }

    /** get the file associated with this audio file
     * @return the associated file
     */
    public File getFile() {
        return (File)getValue(FILE_KEY);
    }

    /** delete the audio before and after the given interval
     * @param startTime the start time
     * @param duration the duration
     * @return true if and only if both deletions succeeded.
     */
    public boolean deleteClipSurroundings(double startTime, double duration) {
        // delete the clip before the interval
        boolean success = deleteClip(0, startTime);

        // delete the clip after the interval.
        success = deleteClip(duration, getNaturalDuration()) && success;

        // Both deletions are always attempted. The second one uses the natural duration measured
        // after the first one has shortened the file. For example, startTime 2 and duration 5 on a
        // 10-second file first remove 0–2, leaving 8 seconds, and then call deleteClip(5, 8).
        return success;
    }

    /** stops the current clip in this AudioEntry, if there is one. */
    public void stopPlaying() {
        AudioUtilities.stop(this);
    }

    /** delete the clip from this file
     * @param startTime the start time
     * @param duration the duration
     * @return true if and only if the file was successfully deleted.
     */
    public boolean deleteClip(double startTime, double duration) {
        return AudioUtilities.deleteClip(this, startTime, duration);
    }

    /** Gets the rate that this clip is playing.
     * @return the audio file's playback rate.  The rate will always be 1 if
     *   this audio file is looping, since looping audio files cannot have
     *   their rate adjusted */
    public float getRate() {
        if (isLooping())
            return 1;
        // For example, a natural duration of 10 stretched to 5 gives rate 2. A duration of 0 gives
        // an infinite rate.
        return (float)(getNaturalDuration() / getDuration());
    }

    /** plays a clip from this audio entry.
     * @param startTime the time at which playback should start
     * @param intervalStart the time within the file where the clip starts
     * @param intervalStop the time within the file where the clip stops
     * @param playbackRate the rate at which the clip should play
     * @param doLooping should the clip loop?
     * @param listener the listener to notify about playback events */
    public void playClip(
            double startTime, double intervalStart, double intervalStop, float playbackRate, 
            boolean doLooping, ChangeListener listener
    ) {
        System.out.println("Playing clip: " + startTime + "," + intervalStart + "," + intervalStop + "," + playbackRate + "," + listener);

        AudioUtilities.playClip(this, startTime, intervalStart, intervalStop, playbackRate, doLooping, listener);
    }

    /** copies the clip from this file.  This file will remain unchanged.
     * @param startTime the start time
     * @param duration the duration
     * @return true if and only if the file was successfully copied.
     */
    public boolean copyClip(double startTime, double duration) {
        return AudioUtilities.copyClip(this, startTime, duration);
    }

    /** pastes the clip in the underlying clipboard to the current audio file.
     * @param insertionPoint the start time
     * @return true if and only if the file was successfully pasted.
     */
    public boolean pasteClip(double insertionPoint) {
        return AudioUtilities.pasteClip(this, insertionPoint);
    }

    /** cuts the clip from the current audio file and places it in 
     * the underlying clipboard.
     * @param startTime the start time
     * @param duration the duration
     * @return true if and only if the file was successfully cut.
     */
    public boolean cutClip(double startTime, double duration) {
        return AudioUtilities.copyClip(this, startTime, duration) && deleteClip(startTime, duration);
    }

    /** play the audio entry entirely.
     * @param blocking should this call block while playing?
     * @param startTime the time at which playback should start */
    public void play(boolean blocking, long startTime) {
        AudioUtilities.play(this, blocking, startTime, getDuration());
    }

    /** stop the audio entry */
    public void stop() {
        AudioUtilities.stop(this);
    }

    /** set the desired duration of the audio entry.  This will automatically
     * adjust the playback rate
     * to fit the new duration 
     * @param duration the new duration. */
    public void setDuration(double duration) {
        setValue(DURATION_KEY, Double.valueOf(duration));
    }

    /** @return the current duration of this audio entry. */
    public double getDuration() {
        Object n = getValue(DURATION_KEY);
        // This throws if no duration has been stored yet; every public constructor except the
        // no-argument one stores one.
        return ((Number)n).doubleValue();
    }

    /** Get the volume of the audio file.  Only valid when it is using software
     *  gain-based volume controls.
     * @return the volume of the audio file.  If the audio file has not 
     *  specified a volume, then this will be 1
     */
    public float getVolume() {
        Number n = (Number)getValue(VOLUME_KEY);
        if (n == null) {
            return 1;
        }
        return n.floatValue();
    }

    /** Get the original volume of the audio file.   This is the volume
     *  before it was first changed.
     * @return the original volume of the audio file.  If no original volume
     *  was stored, then this is the current volume
     */
    public float getOriginalVolume() {
        Number n = (Number)getValue(ORIGINAL_VOLUME_KEY);
        if (n == null) {
            // With no recorded original, the current volume (1 by default) is reported.
            return getVolume();
        }
        return n.floatValue();
    }

    /** Sets the volume of this audio file to the given value.
     * 
     * @param volume a number between zero and one.  
     *  <li>0 means the audio file is totally silent.</li>
     *  <li>1 means the audio file is at maximum volume.</li>
     */
    public void setVolume(float volume) {
        // Both bounds are allowed: 0 and 1 are accepted.
        if (volume < 0 || volume > 1)
            throw new IllegalArgumentException(
                "The volume must be between zero and one.  " +
                "Illegal value: " + volume
            );

        // The previous volume is recorded only on the first change. If no volume had been set,
        // null is stored, and getOriginalVolume then falls back to the current volume.
        if (getValue(ORIGINAL_VOLUME_KEY) == null)
            setValue(ORIGINAL_VOLUME_KEY, getValue(VOLUME_KEY));
        setValue(VOLUME_KEY, Float.valueOf(volume));
    }

    /** Returns true if the audio entry is capable of decoding objects of 
     *  the given XML type.
     * @param type the type to query for support to
     * @return true if and only if the given type will be accepted by 
     *  createAudioEntry */
    public static boolean supportsXMLType(String type) {
        // compare case-insensitively
        type = type.toLowerCase();

        // Matching is case-insensitive, so "Audio" and "AUDIO" are accepted. A null type throws.
        if (type.equals("audio"))
            return true;
        return false;
    }

    /** create an audio entry based on the given object
     * @param node the node describing the state of an audio entry.
     * @param resourceTable the table of resources stored in this object, or 
     *   null if no resources are used in this object.
     * @return an object type specific to the given type.
     * @throw IllegalArgumentException if the given object does not
     *  declare an object type, or if the declared type is not supported
     * @throw RuntimeException if the audio entry cannot be read properly. */
    public static AudioEntry createAudioEntry(Node node, Hashtable resourceTable) {
        String type = DomUtils.getDocumentType(node);

        if (type == null) {
            throw new IllegalArgumentException(
                "The XML object provided didn't declare what " +
            "object type it is.");
        }

        if (type.equals("audio")) {
            try {
                // Runtime exceptions are passed through unchanged; checked exceptions from
                // decoding are wrapped in a RuntimeException.
                return (AudioEntry)XMLUtils.decodeNode("audio", node.getTextContent(), null, resourceTable);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        throw new IllegalArgumentException(
            "The XML object provided an unsupported type: \"" + type + "\".  " +
        "I don't know how to interpret this object.");
    }

    /** create an audio entry based on the given object
     * @param tag the tag describing the state of an audio entry.
     * @param resourceTable the table of resources stored in this object, or 
     *   null if no resources are used in this object.
     * @return an object type specific to the given type.
     * @throw IllegalArgumentException if the given object does not
     *  declare an object type (within a type tag at the first level), or if
     *  the declared type is not supported */
    public static AudioEntry createAudioEntry(XMLTag tag, Hashtable resourceTable) 
    throws NumberFormatException, ParserConfigurationException, SAXException, IOException {
        // get the type of this tag:
        XMLTag type = tag.getTag("type");

        if (type == null) {
            throw new IllegalArgumentException(
                "The XML object provided didn't declare what " +
            "object type it is.");
        }

        // The lower-cased value of the type tag is checked.
        String t = type.getValue().toLowerCase();

        if (t.equals("audio")) {
            return new AudioEntry(tag, resourceTable, null);
        }

        throw new IllegalArgumentException(
            "The XML object provided an unsupported type: \"" + t + "\".  " +
        "I don't know how to interpret this object.");
    }

    /** {@inheritDoc } */
    public String getXMLObjectType() {
        return "audio";
    }

    /** {@inheritDoc} */
    public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
        // get the original and current files:
        File origFile = getOriginalFile();
        File file = getFile();

        // A missing file and a missing original file each fall back to the other. If both are
        // null, the calls below throw.
        if (origFile == null)
            origFile = file;
        if (file == null)
            file = origFile;

        // null out the file values
        setValue("file", null);
        // Both file keys are cleared so that the superclass does not write raw File values. They
        // are written below as resources instead.
        setValue("original file", null);

        System.out.println("nullified \"file\"");

        // output the keys:
        super.outputXML(writer, rm);

        // Two resources are written only when the files differ and their lengths differ. Files of
        // equal length are treated as unchanged, and only the current file is stored.
        if (origFile.equals(file) == false && file.length() != origFile.length()) {
            String name = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
            String oname = rm.addUniqueResource(origFile.getName(), new FileResourceWriter(origFile));
            writer.writeStartElement("property");
            writer.writeAttribute("key", "file");
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(name);
            writer.writeEndElement();
            writer.writeStartElement("property");
            writer.writeAttribute("key", "original file");
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(oname);
            writer.writeEndElement();
        } else {
            String name = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
            writer.writeStartElement("property");
            writer.writeAttribute("key", "file");
            writer.writeAttribute("type", "resource");
            writer.writeCharacters(name);
            writer.writeEndElement();
        }

        // restore the file and original file:
        setValue("file", file);
        // This restores the keys cleared above. If any earlier call throws, both keys remain null.
        setValue("original file", origFile);
    }

    /** {@inheritDoc} */
    public void outputXML(PrintStream out, String offset, ResourceManager rm) {
        // get the original and current files:
        File origFile = getOriginalFile();
        File file = getFile();

        if (origFile == null)
            origFile = file;
        if (file == null)
            file = origFile;

        // null out the file values
        setValue("file", null);
        setValue("original file", null);

        System.out.println("nullified \"file\"");

        // output the keys:
        super.outputXML(out, offset, rm);

        // The same rule as the stream writer: a distinct original file is stored only when both
        // the path and the length differ.
        if (origFile.equals(file) == false && file.length() != origFile.length()) {
            String name = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
            out.println(offset + "<key>file</key>\n" +
                      offset + "<resource>" + name + "</resource>"
            );
            name = rm.addUniqueResource(origFile.getName(), new FileResourceWriter(origFile));
            out.println(offset + "<key>original file</key>\n" +
                    offset + "<resource>" + name + "</resource>"
            );
        } else {
            String name = rm.addUniqueResource(file.getName(), new FileResourceWriter(file));
            out.println(offset + "<key>file</key>\n" +
                    offset + "<resource>" + name + "</resource>"
            );
        }

        // restore the file and original file:
        setValue("file", file);
        // This restores the keys cleared before the superclass output. An exception earlier leaves
        // them null.
        setValue("original file", origFile);
    }

    /** {@inheritDoc } */
    public boolean getAllowsChildren() {
        // Audio entries are always leaves in the document tree.
        return false;
    }
}
