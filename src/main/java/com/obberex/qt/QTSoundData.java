/*
 * Reads the samples of a QuickTime sound or music media into QTSampleCopy records, and can later
 * add them to any movie as a new media on a track. Each constructor, whether it takes a media, a
 * movie or a file, fills the records through assign, which also sets the media type and time
 * scale. addToMovie then rebuilds a media from those records and inserts it at a given time, speed
 * and length. The static methods do this for each audio entry of an AudioTrack, first converting
 * files that have no suffix or an MP3 suffix to a temporary MOV.
 */
package com.obberex.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.qt.MiscQT;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

/** Holds copies of the samples of a sound or music media, so they
    can be added to other movies. */
public class QTSoundData {
    
    public static final int TYPE_SOUND = 0;
    public static final int TYPE_MUSIC = 1;
    /**
     * Either TYPE_SOUND or TYPE_MUSIC, set by assign; addToMovie picks the kind of output media
     * from it and throws for any other value.
     */
    int type;

    /**
     * Filled by assign: a single record for a sound media, one record per fetched chunk for a
     * music media.
     */
    QTSoundData.QTSampleCopy[] sample;
    /**
     * Time scale of the source media; it becomes the time scale of a rebuilt music media, while a
     * rebuilt sound media uses the sample rate instead.
     */
    int timeScale;

    /**
     * One chunk of samples as returned by getSample, kept together with the description it is
     * added back under.
     */
    class QTSampleCopy {
        QTHandle data;
        SampleDescription description;
        int flags;
        int duration;
        int time;
        int numberOfSamples;

        /**
         * Releases both QuickTime objects when the record is garbage collected; a failure here is
         * only logged.
         */
        @Override
        protected void finalize() {
            try {
                data.disposeQTObject();
                description.disposeQTObject();
            } catch (QTException ex) {
                ErrorManager.println(ex);
            }
        }

        /**
         * Keeps the sample's data handle itself along with its timing fields; time and duration
         * are in the source media's time scale.
         */
        public QTSampleCopy(MediaSample mediaSample,SampleDescription description) {
            this.description = description;
            this.data = mediaSample.data;
            this.duration = mediaSample.duration;
            this.flags = mediaSample.flags;
            this.time = mediaSample.time;
            this.numberOfSamples = mediaSample.numberOfSamples;
        }
    }

    public QTSoundData(Media sndMedia) throws QTException {
        assign(sndMedia);
    }

    /** Throws an error if a QTException occurs,
        or an IOException if an IOException occurs. */
    public QTSoundData(File file) throws IOException, QTException {
        // Reads the file as a movie and takes its sound or music tracks the same way the movie
        // constructor does.
        this(MiscQT.readMovie(file));
    }

    /**
     * Walks tracks 1 to getTrackCount, since QuickTime numbers tracks from 1. Each sound or music
     * track calls assign, which replaces the type, time scale and samples. With several such
     * tracks, the last one's data is kept; a movie with none leaves sample null.
     */
    public QTSoundData(Movie movie) throws IOException,QTException {
        Media[] media = new Media[movie.getTrackCount()];
        for(int i = 0; i < media.length; i++) {
            media[i] = movie.getIndTrack(i+1).getMedia();
            if(media[i] instanceof SoundMedia || media[i] instanceof MusicMedia) {
                assign(media[i]);
            }
        }
    }

    /**
     * Fetches samples in a loop starting at media time lastTime. For a sound media, the first
     * fetch asks for every sample up to Integer.MAX_VALUE bytes, and the record is then marked as
     * holding them all, so the loop stops after one pass. For a music media, each pass moves
     * lastTime to the end of the chunk just read. For example, a chunk at time 0 with duration 600
     * makes the next fetch start at 600, and this goes on until the summed sample counts reach
     * getSampleCount.
     */
    private void assign(Media sndMedia) throws QTException {
        this.timeScale = sndMedia.getTimeScale();

        SampleDescription description = null;
        int lastTime = 0;
        int sampleNum = 0;
        int ctr = 0;
        Vector vector = new Vector();
        QTSampleCopy sample = null;
        while(sampleNum < sndMedia.getSampleCount()) {
            if(sndMedia instanceof SoundMedia) {
                this.type = TYPE_SOUND;
                description = ((SoundMedia)sndMedia).getSoundDescription(1);
            } else if(sndMedia instanceof MusicMedia) {
                this.type = TYPE_MUSIC;
                description = ((MusicMedia)sndMedia).getMusicDescription(1);
            }
            sample = new QTSampleCopy(sndMedia.getSample(Integer.MAX_VALUE,lastTime,sndMedia.getSampleCount()),description);
            vector.add( sample );
            ctr++;
            lastTime = sample.time + sample.duration;
            sampleNum += sample.numberOfSamples;
            if(type==TYPE_SOUND) {
                sample.numberOfSamples = sndMedia.getSampleCount();
                sampleNum = sndMedia.getSampleCount();
            }
        }

        this.sample = (QTSoundData.QTSampleCopy[])
                vector.toArray(new QTSoundData.QTSampleCopy[vector.size()]);
    }

    /**
     * Builds a new media from the stored records, on the given track or on a new track when track
     * is null, and inserts it at startTime seconds. maxDuration is in seconds, and a negative
     * value means the whole media; rate scales how much media time fills that span. Returns the
     * track, or null when the computed length is zero or less.
     */
    public Track addToMovie(Movie theMovie, double startTime, double maxDuration, float rate, Track track, boolean truncateToMovieLength) throws QTException {
        int kFullVolume = 1;
        if(track == null)
            track = theMovie.addTrack(0, 0, kFullVolume);
        Media outMedia;
        if(type==TYPE_SOUND) {
            // A sound media uses its sample rate, rounded to the nearest integer, as its time
            // scale: 22050.0 gives 22050.
            int roundedRate = (int)(((SoundDescription)sample[0].description).getSampleRate()+0.5f);
            outMedia = new SoundMedia(track, roundedRate);            
        } else if(type==TYPE_MUSIC) {
            outMedia = new MusicMedia(track, timeScale);
        } else
            throw new QTException("Unsupported data type.");
        outMedia.beginEdits();
        int offset = 0;
        for(int i = 0; i < sample.length; i++) {
            outMedia.addSample(sample[i].data, offset, sample[i].data.getSize(), sample[i].duration, sample[i].description, sample[i].numberOfSamples, sample[i].flags);
            offset = 0;
        }
        outMedia.endEdits();
        int kMediaTime = 0;
        // Converts seconds to movie time units with rounding: 1.5 s at scale 600 gives 900.
        int trackStartTime = (int)( startTime * theMovie.getTimeScale() + 0.5 );
        if(maxDuration<0)
            maxDuration = (float)outMedia.getDuration()/(float)outMedia.getTimeScale();
        if(truncateToMovieLength) {
            // Keeps the insert inside the movie: a 10 s movie with startTime 8 allows at most 2 s,
            // and a start past the end clamps to 0.
            maxDuration = Math.min( maxDuration, ((float)theMovie.getDuration()/(float)theMovie.getTimeScale())-startTime );
            maxDuration = Math.max(0, maxDuration);
        }
        // Media units to insert: 2 s at a media scale of 22050 and rate 1 gives 44100, which is
        // then capped at the media's own duration.
        int duration = (int)( maxDuration * outMedia.getTimeScale() * rate + 0.5 );
        if(duration<0)
            duration = outMedia.getDuration();
        duration = Math.min(duration, outMedia.getDuration());
        if(duration<=0)
            return null;
        track.insertMedia(trackStartTime, kMediaTime, duration, rate);
        return track;
    }

    /**
     * Adds every entry of the track in order; a null track adds nothing.
     */
    public static void addAudioTrackToMovie(AudioTrack track, Movie theMovie, boolean truncateToMovieLength, String type) throws QTException, IOException {
        if(track==null)
            return;
        for(int i = 0; i < track.getAudioEntryCount(); i++) {
            addAudioEntryToMovie(track.getAudioEntry(i), theMovie, truncateToMovieLength, type);
        }
    }

    /**
     * Adds one entry's file at the entry's start time. A null type accepts every entry; otherwise
     * only entries whose data type matches it, ignoring case, are added. The speed is the natural
     * duration over the entry duration, so a 4 s sound stretched over 2 s plays at rate 2. A
     * looping entry plays at rate 1 and is inserted again on a new track after each natural
     * duration, until its start time plus duration is reached.
     */
    public static void addAudioEntryToMovie(AudioEntry entry, Movie theMovie, boolean truncateToMovieLength, String type) throws QTException, IOException {
        Track qtTrack = null;
        {
            File theFile = entry.getFile();
            String suffix = MiscIO.getSuffix(theFile);
            // Files with no suffix or an mp3/mpg3 suffix are first exported to a temporary MOV; a
            // conversion failure is logged and rethrown as a QTException that names the file.
            if(suffix==null || suffix.length()==0 || suffix.equals("mp3") || suffix.equals("mpg3")) {
                try {
                    theFile = convertAudioFile(theFile);
                } catch(Exception ex) {
                    ErrorManager.println(ex);
                    throw new QTException("An error occurred while trying to convert the file \""+theFile.getName()+"\"");
                }
            }
            if(type==null || type.equalsIgnoreCase(entry.getDataType())) {
                qtTrack = null;
                double startTime = entry.getStartTime();
                QTSoundData soundData = new QTSoundData(MiscQT.readMovie( theFile ));
                float rate = (float)entry.getNaturalDuration() / (float)entry.getDuration();
                if(entry.isLooping()) rate = 1;
                double movieLength = (double)theMovie.getDuration() / (double)theMovie.getTimeScale();
                double maxTime = entry.getDuration();
                if(truncateToMovieLength) {
                    // Cuts the entry's length to the time left in the movie after startTime;
                    // maxTime is worked out once from the first start time and reused for every
                    // loop repeat.
                    maxTime = Math.min(maxTime,movieLength-startTime);
                }
                qtTrack = soundData.addToMovie(theMovie, startTime, maxTime, rate, qtTrack, truncateToMovieLength);
                if(entry.isLooping()) {
                    startTime += entry.getNaturalDuration();
                    while(startTime < entry.getStartTime() + entry.getDuration()) {
                        qtTrack = null;
                        qtTrack = soundData.addToMovie(theMovie, startTime, maxTime, rate, qtTrack, truncateToMovieLength);
                        startTime += entry.getNaturalDuration();
                    }
                }
            }
        }
    }

    /**
     * Opens the file as a movie, exports it as a QuickTime movie to a new temporary .mov file, and
     * returns that file.
     */
    public static File convertAudioFile(File file) throws Exception {
        Movie m = MiscQT.readMovie(file);
        QTFile f = MiscQT.createTempFile("mov");
        MovieExporter exporter = new MovieExporter(StdQTConstants.kQTFileTypeMovie);
        MiscQT.convertMovie(f, m, null, exporter, null);
        return f;
    }
}
