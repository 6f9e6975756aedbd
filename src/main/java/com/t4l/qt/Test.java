/*
 * Renders a transition between two images into a QuickTime movie, then builds a second movie that
 * applies a user-picked effect to that movie's video. main opens a QuickTime session and has
 * addVideo compress every animation frame into a temporary movie. It then adds the animation's
 * audio and exports the result to dest. After that it copies the video track into a second movie,
 * beside an effect track that takes the copy as its input. Native objects gathered in a shared
 * disposables list are freed before the session closes, and the finally block always ends the
 * process.
 */
package com.t4l.qt;

import com.obberex.qt.QTSoundData;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.BasicTransitionAnimation;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.EffectsList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.ParameterDialog;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class Test {

	static {
		PreferenceManager.initialize(
			"Pixie 2 Prefs.pref",
			"sysclock.cfg"
		);
	}
	
	/**
	 * Any exception skips the disposal loop and QTSession.close and is printed; the finally block
	 * still prints done and calls System.exit(0).
	 */
	public static void main(String[] args) throws Exception {
		  try {
			BufferedImage imageA = ImageUtilities.createBufferedImage("c:\\Users\\sampleuser\\Documents\\a.jpg");
			BufferedImage imageB = ImageUtilities.createBufferedImage("c:\\Users\\sampleuser\\Documents\\b.jpg");
			
			Debugger.showImage(imageA);
			Debugger.showImage(imageB);
			
			BasicTransitionAnimation animation = new BasicTransitionAnimation(imageA, imageB, "bricTransitions.collapse", "optionLeft", 1f, 1f);

			new QTUtils();
			
			File dest = new File( "c:\\workspace\\temp\\test.mov" );
			
			String settings = "user.choice";
			TaskDescription taskDescription = null;
			PreferenceManager prefs = PreferenceManager.roaming;
			String fileTypeString = "MOV";
			
			// addVideo appends its compression objects here, so their disposal waits until both
			// movies are built.
			Vector<QTObject> disposables = new Vector<QTObject>();
			QTSession.open();
			
            if( dest.exists() ) 
				dest.delete();
            
            MovieExporter exporter = MiscQT.getMovieExporter( fileTypeString, settings, false, prefs );
            
            File tempFile1 = FileManager.createTempFile(-1, null, "movie", null, true);
            System.out.println( tempFile1 );
            QTFile tempMovieFile0 = MiscQT.getQTFile( tempFile1, true );
            // creator 'TVOD', flags 0x90000000
            Movie theMovie = Movie.createMovieFile(tempMovieFile0, 
										StdQTConstants.kMoviePlayer,
										StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
            
            // taskDescription is null here, so addVideo reports no progress and has no cancel
            // check.
            addVideo(animation, taskDescription, disposables, theMovie);            

			// Without braces, only the next statement is the loop body: each audio track is added
			// to theMovie in index order.
			for( int i=0; i < animation.getAudioTrackCount(); i++ )

				QTSoundData.addAudioTrackToMovie( animation.getAudioTrack(i), theMovie, true, null );
            
			QTFile exportedFile0 = MiscQT.getQTFile(dest, false);
			
			// theMovie is active only while the exporter reads it, from time 0 over its whole
			// duration.
			theMovie.setActive(true);
			exportedFile0.createMovieFile(StdQTConstants.kMoviePlayer, 
									 	StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);		    	    
			exporter.toFile(exportedFile0, theMovie, null, 0, theMovie.getDuration());
			theMovie.setActive(false);
            
            disposables.add(theMovie);
            disposables.add(exporter);
            
            QTFile file1 = MiscQT.getQTFile(new File("c:\\workspace\\temp\\second.mov"), false); 
            Movie movie1 = Movie.createMovieFile(file1, 
								StdQTConstants.kMoviePlayer, 
								StdQTConstants.createMovieFileDeleteCurFile | StdQTConstants.createMovieFileDontCreateResFile);
            //extract video track from original ('vide')
            Track track1 = theMovie.getIndTrackType(1, StdQTConstants.VideoMediaType, 1);
            //Add video track to second movie. 
            Track track1a = movie1.newTrack(track1.getSize().getWidthF(), track1.getSize().getHeightF(), 1);
            // Creating the media attaches it to track1a, using the source's time scale;
            // insertSegment then copies all of track1 into track1a from time 0.
            new VideoMedia(track1a, track1.getMedia().getTimeScale(), new DataRef( new QTHandle() ));
            track1.insertSegment(track1a, 0, track1.getDuration(), 0);
            track1a.setLayer(-1);
                        
			//add new video track to the second movie, then create media for it 
			Track emptyTrack1 = movie1.addTrack(animation.getWidth(), animation.getHeight(), 0.0f); //empty track.
			emptyTrack1.setLayer(-1);
			VideoMedia emptyMedia1 = new VideoMedia(emptyTrack1, 600);

			// The input atom's ID is the reference index from addReference, and its child holds
			// the source media type, flipped to big-endian because atom data is stored that way.
			AtomContainer inputMap = new AtomContainer();
            	
			// 'ssrc' track modifier reference
			int theRef1 = emptyTrack1.addReference(track1a, 1936945763);

			// 'in' input atom holding a 'ty' type atom
			Atom inputAtom = inputMap.insertChild(null, 26990, theRef1, 0);
			inputMap.insertChild(inputAtom, 29817, 0, EndianOrder.flipNativeToBigEndian32(StdQTConstants.VideoMediaType));
			
            Pict posters [] = {
                theMovie.getPosterPict()
            };
			
			EffectsList ilist =  new EffectsList(1, 1, 0);
			// The dialog offers effects taking exactly one source, previewed with theMovie's
			// poster, and returns the chosen effect and its parameters as an atom container that
			// becomes the sample data.
			AtomContainer effect = ParameterDialog.showParameterDialog(ilist, 0, null, "Pick", posters);
			// 'what' atom
			Atom what = effect.findChildByIndex_Atom(null, 2003329396, 1);
			int effectType;
			
			// The effect type in the first int of the 'what' atom is stored big-endian, so it is
			// flipped to native order before the effect's image description is built and sized to
			// the animation.
			effectType = effect.getAtomData(what).getInt(0);
			ImageDescription imgDesc;
			
			effectType = EndianOrder.flipBigEndianToNative32(effectType);
			imgDesc = quicktime.std.image.ImageDescription.forEffect(effectType);
			imgDesc.setWidth(animation.getWidth());
			imgDesc.setHeight(animation.getHeight());
			
			// 'src ' atom
			effect.insertChild(null, 1936876320, 1, 0, quicktime.util.QTUtils.toOSType("srcA"));
			emptyMedia1.beginEdits();
			// The whole container becomes one sample lasting as long as track1a, and the effect
			// media is then placed on its track over the same span at rate 1.
			emptyMedia1.addSample(effect, 0, effect.getSize(), track1a.getDuration(), imgDesc, 1, 0);
			emptyMedia1.setInputMap(inputMap);
			emptyMedia1.endEdits();
			emptyTrack1.insertMedia(0, 0, track1a.getDuration(), 1);
			
			//Save the second movie into its file
			OpenMovieFile omf = OpenMovieFile.asWrite(file1);
			movie1.addResource(omf, -1, file1.getName() );
			
			// A failed disposal is printed and the loop goes on, so every queued object gets an
			// attempt before the session closes.
			for( int i=0; i<disposables.size(); i++ )
				try { disposables.get(i).disposeQTObject();}
				catch( QTException e ) {
					System.err.println( "The following exception occurred while trying to dispose a \"" + disposables.get(i).getClass().getName() + "\" object:" );
					ErrorManager.println(e);
				}
			QTSession.close();
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			System.out.println("done");
			System.exit(0);
		}
	}

	/**
	 * Compresses each animation frame with the Animation codec and appends it as one sample to a
	 * new video track; the QuickTime session must already be open. One handle, sized for the
	 * largest compressed frame, is reused: compressFrame writes into it through compressedImage
	 * and addSample copies from it.
	 */
	private static void addVideo(BasicTransitionAnimation animation, TaskDescription taskDescription, Vector<QTObject> disposables, Movie theMovie) throws QTException, StdQTException, QDException, Exception {
		int kNoVolume = 0;
		int kTrackStart = 0;
		int kMediaTime = 0;
		// Every sample duration below is expressed in this time scale.
		int kVidTimeScale = animation.getPreferredTimeScale();
		int kMediaRate = 1;
		boolean isKeyFrame;
		
		Track vidTrack = theMovie.addTrack(animation.getWidth(), animation.getHeight(), kNoVolume);
		VideoMedia vidMedia = new VideoMedia(vidTrack, kVidTimeScale);
		vidMedia.beginEdits();

		QDRect rect = new QDRect(animation.getWidth(), animation.getHeight());
		QDGraphics gw = new QDGraphics(rect);

		// "For JPEG, the amount of compression is proportional to quality. For Animation and None, the amount of compression is inversely proportional to quality. For example, to get the highest possible quality for None, specify maxCompressionQuality (that is, 1023). To get the highest possible quality for JPEG, specify codecLosslessQuality (that is, 1024)." ---- QT Docs on 'quality' Parameter.
		int size = quicktime.std.image.QTImage.getMaxCompressionSize(gw,
												 rect, 
												 gw.getPixMap().getPixelSize(),
												 1023,
												 1919706400, // 'rle ' (Animation codec)
												 CodecComponent.anyCodec);
		QTHandle imageHandle = new QTHandle(size, true);
		RawEncodedImage compressedImage = RawEncodedImage.fromQTHandle(imageHandle);
		CSequence seq = new CSequence(gw,
									 rect, 
									 gw.getPixMap().getPixelSize(),
									 1919706400, // 'rle ' (Animation codec)
									 CodecComponent.bestFidelityCodec, 
									 1023, 1023,
									 animation.getFrameCount(), 
									 null, 
									 0);
		ImageDescription desc = seq.getDescription();
		CompressedFrameInfo info;
		int duration;
		int frame = 0;

		while (frame < animation.getFrameCount()) {

			//Update the task description
			if (taskDescription != null) {
				if (taskDescription.isFinished())
					throw new Exception("User cancelled.");
				// Progress is a whole percentage that counts the current frame, e.g. index 4 of 10
				// gives (5*100)/10 = 50; a finished task description aborts with an exception.
				taskDescription.setProgress(((frame + 1) * 100) / animation.getFrameCount());
				taskDescription.setNote(Strings.Get("QTVideoData.StepMessage") + " " + (frame + 1));
			}
            
			// The painter may return a different graphics world, so gw is reassigned before
			// compressing.
			gw = QTVideoData.paintAnimationInGWorld(animation, gw, frame);
			
            info = seq.compressFrame(gw, rect, 4, compressedImage);
			// A similarity of 0 marks a key frame, passed to addSample with flag 0; every other
			// frame gets flag 1.
			isKeyFrame = ( info.getSimilarity() == 0 );
			
			duration = animation.getFrameLength(frame, kVidTimeScale);
			
			// Only the last frame may report zero length, and it gets a twenty-fourth of the time
			// scale, e.g. 600/24 = 25 units; any other non-positive duration throws.
			if( duration == 0 && animation.getFrameCount() - 1 == frame )
				duration = kVidTimeScale / 24;
			
			if( duration > 0 )
				try { vidMedia.addSample(imageHandle,
										 0,	// dataOffset, 
										 info.getDataSize(),	// size, 
										 duration, 			// durationPerSample, 
										 desc, 				// sampleDescriptionH, 
										 1,		// numberOfSamples,
										 isKeyFrame ? 0 : 1); // key frames are sync samples
				}
				catch( Exception e ) {
					System.err.println( "frame: " + frame + "/" + animation.getFrameCount() );
					System.err.println( "info.getDataSize(): " + info.getDataSize() );
					System.err.println( "duration: " + duration );
					System.err.println( "kVidTimeScale: " + kVidTimeScale );
					System.err.println( "isKeyFrame: " + isKeyFrame );
					throw e;
				}
			else {
				System.err.println( "duration = " + duration );
				throw new RuntimeException( "At least 1 frame had a zero or negative duration." );
				}

			frame++;
		}
		// With null disposables the helpers are freed now; otherwise the caller must dispose them
		// after it is done with the movie.
		if (disposables == null) {
			gw.disposeQTObject();
			imageHandle.disposeQTObject();
			compressedImage.disposeQTObject();
			seq.disposeQTObject();
			desc.disposeQTObject();
		}
		else {
			disposables.add(gw);
			disposables.add(imageHandle);
			disposables.add(compressedImage);
			disposables.add(seq);
			disposables.add(desc);
		}
		
		//Finally, add all the samples on to the video track.
		vidMedia.endEdits();
		
		System.out.println( vidMedia.getDuration() );
		
		vidTrack.insertMedia(kTrackStart, kMediaTime, vidMedia.getDuration(), kMediaRate);
	}

}
