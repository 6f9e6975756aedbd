package com.welvovo.animation2d.handler.swf;

import com.flagstone.transform.FSBitmapFill;
import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSCoordTransform;
import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSEnvelope;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSMovieObject;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSRemoveObject2;
import com.flagstone.transform.FSShape;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.FSSolidFill;
import com.flagstone.transform.FSSolidLine;
import com.flagstone.transform.FSSound;
import com.flagstone.transform.FSStartSound;
import com.flagstone.transform.util.FSImageConstructor;
import com.flagstone.transform.util.FSSoundConstructor;
import com.welvovo.animation2d.handler.InstructionContext;
import com.welvovo.animation2d.handler.fbf.FrameByFrameAnimationContext;
import com.welvovo.animation2d.handler.fbf.FrameContext;
import com.welvovo.image.transition.swf.FSUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Builds a SWF movie frame by frame. It hands out character IDs, adds images and sounds lazily,
 * reuses rectangle shapes within a frame, and counts shown frames so the frame limit can be
 * enforced.
 */
public class FSAnimationContext implements FrameByFrameAnimationContext {
	
	public FSAnimationContext() {}
	
	/**
	 * Must be assigned before any method that adds to the movie or reads its frame rate or size is
	 * called.
	 */
	public FSMovie movie;

	public void setImageOffset(int imageStartIndex) {
		imageOffset = imageStartIndex;
	}

	public double getDuration() {
		return duration;
	}

	/**
	 * The frame argument is ignored. The new context is numbered by how many FSShowFrame objects
	 * have been added so far.
	 */
	public FrameContext getFrameContext(int frame, float frameRate) {
		return new FSFrameContext(getNumberOfFramesAdded(), frameRate);
	}

	public InstructionContext getInstructionContext(float frameRate) {
		return new FSInstructionContext(getSize());
	}

	public float getFrameRate() {
		return movie.getFrameRate();
	}

	public Dimension getSize() {
		return new Dimension(movie.getFrameSize().getWidth() / 20, movie
				.getFrameSize().getHeight() / 20);
	}

	/**
	 * Returns the character ID for the image at index plus the offset, encoding and adding the
	 * image on first use. The array slot is then replaced by its Integer ID, so later calls
	 * neither encode nor add the image again.
	 */
	public Object getImageResource(int index) {
		Object obj = null;
		int imageIndex = index + imageOffset;

		// only add the image when it actually needs to be added
		if (images != null) {
			// An index outside the offset range throws ArrayIndexOutOfBoundsException, not null.
			obj = images[imageIndex];
			if (obj instanceof Integer) {
				// already added
			} else if (obj instanceof BufferedImage) {
				// addition time
				try {
					images[imageIndex] = new Integer(
							addImageToMovie((BufferedImage) obj));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				obj = images[imageIndex];
			} else {
				// Any slot that is neither an image nor an ID, including null, is reported as no
				// resource.
				obj = null;
			}
		}
		return obj; // either null or an Integer (ID)
	}

	/**
	 * The lookup relies on getImageResource having added the image, since bounds are only recorded
	 * by addImageBytesToMovie.
	 */
	public Dimension getImageSize(int index) {
		// call to have the image added to the movie if it's not already
		Integer i = (Integer) getImageResource(index);

		// Returns null when the resource is null or when the ID came from elsewhere and was never
		// recorded.
		return (Dimension) addedImageBounds.get(i);
	}

	public int getImageResourceCount() {
		// Counts only the slots at or after the offset. An offset larger than the array gives a
		// negative count.
		return images != null ? images.length - imageOffset : 0;
	}

	public static class AudioResource {
		int id;
		float volume;
	}

	public static class FSAudioInstruction {
		AudioResource resource;

		public FSAudioInstruction(AudioResource resource) {
			this.resource = resource;
		}
	}

	public static class AddAudio extends FSAudioInstruction {
		public AddAudio(AudioResource resource) {
			super(resource);
		}
	}

	public static class RemoveAudio extends FSAudioInstruction {
		public RemoveAudio(AudioResource resource) {
			super(resource);
		}
	}

	/**
	 * Ignored by this context. Use
	 * {@link FSAnimationContext#setImages(BufferedImage[])} instead which will
	 * add the images as resources to the SWF file.
	 * 
	 * @param imageIDs
	 *            the array of image IDs.
	 */
	public void setImageIDs(int[] imageIDs) {
	}

	/**
	 * Ignored by this context. Use
	 * {@link FSAnimationContext#setImages(BufferedImage[])} instead which will
	 * add the images as resources to the SWF file.
	 * 
	 * @param imageFiles
	 *            the image files to be added to the SWF file.
	 */
	public void setImageFiles(File[] imageFiles) {
	}

	public int getNumberOfFramesAdded() {
		return numberOfFramesAdded;
	}

	/**
	 * Finishes the current frame and starts the next frame.
	 */
	public void finishFrame() {
		// Shapes become reusable again once a frame is shown, because a shape ID may be placed
		// only once per frame.
		definedShapesInUse.clear();
		addToMovie(new FSShowFrame(), null);
	}

	/**
	 * Finishes this frame during the ending phase.
	 */
	public void finish() {
		// Order matters here. Pending objects after the last shown frame are dropped first. The
		// leftover audio instructions are added next, and then a final frame shows them.
		trimInstructionsNotYetShown();
		finishAudioInstructions();
		addToMovie(new FSShowFrame(), null);
	}

	/**
	 * Removes any outstanding instructions after the last frame.
	 */
	private void trimInstructionsNotYetShown() {
		ArrayList objects = movie.getObjects();
		// Walks backwards and stops at the last FSShowFrame. If the movie has none, every object
		// is removed, including definitions.
		for (int i = (objects.size() - 1); i >= 0; i--) {
			Object obj = objects.get(i);
			if (obj instanceof FSShowFrame) {
				break;
			} else {
				// remove from end
				objects.remove(i);
			}
		}
	}

	// /////////////////////////////////////////////////////////
	// AUDIO SUPPORT
	// /////////////////////////////////////////////////////////
	Map audioMap = new HashMap();

	/**
	 * Registers an audio instruction such as an instruction to add an audio or
	 * stop an audio.
	 * 
	 * @param frame
	 *            the frame from which to add the audio instruction.
	 * @param inst
	 *            the audio instruction to be added.
	 */
	private void registerAudioInstruction(int frame, FSAudioInstruction inst) {
		// Keeps one list per frame, so several instructions on the same frame stay in registration
		// order.
		Integer i = new Integer(frame);
		if (audioMap.containsKey(i)) {
			((ArrayList) audioMap.get(i)).add(inst);
		} else {
			ArrayList l = new ArrayList();
			l.add(inst);
			audioMap.put(i, l);
		}
	}

	public void addAudioInstructions(int frame) {
		addAudioInstructions(frame, frame);
	}

	public void finishAudioInstructions() {
		// Flushes every instruction from the current frame count onward, including the stop sounds
		// registered at Integer.MAX_VALUE for open-ended audio.
		addAudioInstructions(getNumberOfFramesAdded(), Integer.MAX_VALUE);
	}

	/**
	 * Adds the audio instructions registered for the frames from the start
	 * frame up to and including the end frame to the movie.
	 * 
	 * @param startFrame
	 *            the starting frame.
	 * @param endFrame
	 *            the last frame (inclusive).
	 */
	private void addAudioInstructions(int startFrame, int endFrame) {
		FSAudioInstruction[] instructions = getAudioInstructions(startFrame,
				endFrame);
		for (int i = 0; i < instructions.length; i++) {
			FSSound snd = null;
			if (instructions[i] instanceof AddAudio) {
				// Mode 1 starts the sound. Its envelope sets both channels to the same level.
				snd = new FSSound(instructions[i].resource.id, 1);

				// The sound is played at half the full level for a given volume. For example,
				// volume 1.0 gives 32767 and volume 0.5 gives 16383.
				int volume = (int) (65535f * instructions[i].resource.volume * .5f);
				ArrayList envelopes = new ArrayList();
				envelopes.add(new FSEnvelope(0, volume, volume));
				snd.setEnvelopes(envelopes);
			} else if (instructions[i] instanceof RemoveAudio) {
				// Mode 2 stops the sound. Any other instruction type leaves snd null.
				snd = new FSSound(instructions[i].resource.id, 2);
			}
			addToMovie(new FSStartSound(snd), null);
		}
	}

	/**
	 * Gets an array of audio instructions registered between the given frames.
	 * 
	 * @param startFrame
	 *            the starting frame of the audio
	 * @param endFrame
	 *            the last frame (inclusive) from which the audio instructions
	 *            should be returned.
	 * @return all audio instructions.
	 */
	protected FSAudioInstruction[] getAudioInstructions(int startFrame,
			int endFrame) {
		// The order of the keys comes from the HashMap, so instructions from different frames are
		// not sorted by frame.
		Integer[] integers = (Integer[]) audioMap.keySet().toArray(
				new Integer[0]);

		// stuff in each list between the given frames
		ArrayList list = new ArrayList();
		for (int i = 0; i < integers.length; i++) {
			// Both ends are inclusive.
			if (integers[i].intValue() >= startFrame
					&& integers[i].intValue() <= endFrame) {
				list.addAll((ArrayList) audioMap.get(integers[i]));
			}
		}

		// return back the list in an array
		return (FSAudioInstruction[]) list
				.toArray(new FSAudioInstruction[list.size()]);
	}

	/**
	 * Registers an audio file to be added to the SWF movie.
	 * 
	 * @param audioFile
	 *            the audio file.
	 * @param volume
	 *            the volume of the audio file.
	 * @param delay
	 *            the delay in seconds of the audio file.
	 */
	public final void registerAudioFile(File audioFile, float volume, float delay) {
		registerAudioFile(audioFile, volume, delay, -1f, -1f);
	}

	/**
	 * Registers an audio file to be added to the SWF movie.
	 * 
	 * @param audioFile
	 *            the audio file.
	 * @param volume
	 *            the volume of the audio file.
	 * @param delay
	 *            the delay in seconds of the audio file.
	 * @param duration
	 *            the duration of the audio file.
	 */
	public final void registerAudioFile(File audioFile, float volume,
			float delay, float duration) {
		registerAudioFile(audioFile, volume, delay, duration, -1f);
	}

	/**
	 * Registers an audio file to be added to the SWF movie.
	 * 
	 * @param audioFile
	 *            the audio file.
	 * @param volume
	 *            the volume of the audio file.
	 * @param delay
	 *            the delay in seconds of the audio file.
	 * @param duration
	 *            the duration of the audio file.
	 * @param repeatInterval
	 *            the repeat interval of the audio file.
	 */
	public void registerAudioFile(File audioFile, float volume, float delay,
			float duration, float repeatInterval) {
		AudioResource res = new AudioResource();
		// Each call defines a new sound character, even when the same file is registered twice.
		res.id = getNewIdentifier();
		res.volume = volume;

		try {
			System.out.println("id:" + res.id + " " + audioFile);

			FSSoundConstructor soundConstructor = new FSSoundConstructor(audioFile.getAbsolutePath());
			System.out.println(soundConstructor.getFormat());
			System.out.println(soundConstructor.getSampleRate());
			System.out.println(soundConstructor.getSampleSize());
			System.out.println(soundConstructor.getSamplesPerChannel());
			FSDefineSound sound = soundConstructor.defineSound(res.id);
			movie.add(sound);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Truncates the delay to a whole frame. For example, 1.5 s at 12 fps gives frame 18.
		// Negative delays start at frame 0.
		int startFrame = (int) (delay * getFrameRate());
		if (startFrame < 0) {
			startFrame = 0;
		}
		registerAudioInstruction(startFrame, new AddAudio(res));

		int endFrame = -1;
		if (duration > 0) {
			// This counts frames from the start of the movie, not from the start of the sound.
			// With a delay, the sound stops at frame duration times the rate, not at the delay
			// plus the duration.
			endFrame = (int) (duration * getFrameRate());
		} else {
			// With no duration, the stop is only issued by finishAudioInstructions.
			endFrame = Integer.MAX_VALUE;
		}
		registerAudioInstruction(endFrame, new RemoveAudio(res));

		// Repeats are scheduled only for a bounded duration, since the loop would otherwise run
		// until the overflow guard.
		if (repeatInterval > 0f && endFrame < Integer.MAX_VALUE) {
			// Rounds up. For example, 2.1 s at 10 fps gives 21 frames.
			int repeatFrames = (int) Math.ceil(repeatInterval * getFrameRate());

			// add initial repeat instruction
			int removeFrame = startFrame + repeatFrames;
			// The sound is stopped on one frame and restarted on the next. At 21 frames from frame
			// 0, it stops at 21, restarts at 22, stops at 43, and so on while the restart is
			// before endFrame.
			int addFrame = removeFrame + 1;

			while (addFrame < endFrame) {
				registerAudioInstruction(removeFrame, new RemoveAudio(res));
				registerAudioInstruction(addFrame, new AddAudio(res));

				removeFrame = addFrame + repeatFrames;
				addFrame = removeFrame + 1;
			}
		}
	}

	Object[] images;

	int imageOffset;

	double duration;

	/**
	 * Sets the images for this animation context.
	 * 
	 * @param images
	 *            the array of images to be added to this context.
	 */
	public void setImages(BufferedImage[] images) {
		// Copies the array into an Object array, so slots can later hold Integer IDs. A null array
		// throws.
		this.images = new Object[images.length];
		for (int i = 0; i < images.length; i++) {
			this.images[i] = images[i];
		}
	}

	Map addedImageIDs = new HashMap();
	Map addedImageBounds = new HashMap();

	/**
	 * Adds a {@link BufferedImage} as a PNG or JPEG image to the movie and
	 * returns an ID used to reference the image.
	 * 
	 * @param image
	 *            the buffered image.
	 * @return the image ID.
	 * @throws IOException
	 *             indicates that an I/O error occurred.
	 */
	public int addImageToMovie(BufferedImage image) throws IOException {
		// Images with any non-opaque pixel are always encoded as PNG, because the JPEG path
		// flattens alpha.
		return addImageBytesToMovie(writeImageToBytes(image,
				isUsingPNG() || hasTransparency(image), jpegQuality));
	}

	/**
	 * Returns the JPEG quality of any image added to this movie.
	 * 
	 * @return the JPEG quality of any image added to this movie.
	 */
	public float getJPEGQuality() {
		return jpegQuality;
	}

	/**
	 * Sets the JPEG quality of any image added to this movie.
	 * 
	 * @param quality
	 *            the JPEG quality of any image added to this movie.
	 */
	public void setJPEGQuality(float quality) {

		this.jpegQuality = quality;
	}

	boolean usePNG = false;

	/**
	 * Determines if this context is using PNG files. If no, then this context
	 * will encode images as JPEG files.
	 * 
	 * @return true if this context is using PNG files. If no, then this context
	 *         will encode images as JPEG files.
	 */
	public boolean isUsingPNG() {

		return usePNG;
	}

	/**
	 * Sets if this context will use PNG files. If no, then this context will
	 * use JPEG files instead.
	 * 
	 * @param isUsing
	 *            if this context will use PNG files. If no, then this context
	 *            will use JPEG files instead.
	 */
	public void setUsingPNG(boolean isUsing) {
		this.usePNG = isUsing;
	}

	/**
	 * Adds an image file to the movie and returns an ID used to reference the
	 * image.
	 * 
	 * @param imageFile
	 *            the image file to be added.
	 * @return the ID of the image.
	 * @throws IOException
	 *             indicates that an I/O error occurred.
	 */
	public int addImageFileToMovie(File imageFile) throws IOException {
		String fileName = imageFile.getName().toLowerCase();
		// PNG is accepted as well, despite the message.
		boolean isJPEGOrPNG = fileName.endsWith("jpg") || fileName.endsWith("jpeg")
				|| fileName.endsWith("png");

		if (!isJPEGOrPNG) {
			throw new IllegalArgumentException(
					"This method is designed to only work with JPEG files ("
							+ fileName + ")");
		}

		// is this file already added
		Number id = (Number) addedImageIDs.get(imageFile);
		if (id == null) {
			byte[] data = null;

			data = new byte[(int) imageFile.length()];

			FileInputStream fileIn = new FileInputStream(imageFile);
			// A single read may return fewer bytes than the file length. The remaining bytes would
			// then stay zero.
			fileIn.read(data);
			fileIn.close();

			// add the file
			int idValue = addImageBytesToMovie(data);

			addedImageIDs.put(imageFile, new Integer(idValue));
			return idValue;
		} else {
			// return specified ID
			return id.intValue();
		}
	}

	/**
	 * Adds a set of bytes representing an image to the movie and returns an ID
	 * used to reference the image.
	 * 
	 * @param imageData
	 *            the image data to be added.
	 * @return the ID of the image.
	 * @throws IOException
	 *             indicates that an I/O error occurred.
	 */
	public int addImageBytesToMovie(byte[] imageData) throws IOException {
		// The ID is used up before decoding, so a failed decode still consumes one.
		int idValue = getNewIdentifier();

		FSDefineObject obj = null;
		Dimension bounds = null;

		try {
			FSImageConstructor constructor = new FSImageConstructor(imageData);
			obj = constructor.defineImage(idValue);
			bounds = new Dimension(constructor.getWidth(),
					constructor.getHeight());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		movie.add(obj);
		addedImageBounds.put(new Integer(idValue), bounds);

		return idValue;
	}

	private int getNewIdentifier() {
		int newIdentifier = movie.newIdentifier();
		// IDs above 32000 are refused, so character IDs stay below the SWF 16-bit limit with room
		// to spare.
		if (newIdentifier > 32000) {
			throw new FSObjectLimitException();
		}
		return newIdentifier;
	}

	/**
	 * Calculates and returns the height and width of the given image file.
	 * 
	 * @param imageFile
	 *            the image file
	 * @return the height and width of the image.
	 * @throws IOException
	 *             indicates that an I/O error occurred.
	 * @throws UnsupportedOperationException
	 *             indicates that no local reader for the given image file
	 *             exists.
	 */
	public static Dimension getBounds(File imageFile) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(imageFile);
			ImageInputStream iis = ImageIO.createImageInputStream(in);
			Iterator it = ImageIO.getImageReaders(iis);
			ImageReader imageReader = it.hasNext() ? (ImageReader) it.next() : null;

			if (imageReader == null) {
				throw new UnsupportedOperationException("The file \""
						+ imageFile.getName()
						+ "\" is not a supported image.");
			}

			// The false argument allows seeking backward. Only the first image in the file is
			// measured.
			imageReader.setInput(iis, Boolean.FALSE.booleanValue());
			int width = imageReader.getWidth(0);
			int height = imageReader.getHeight(0);
			imageReader.dispose();
			return new Dimension(width, height);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	protected static byte[] readFile(File imageFile) throws IOException {
		byte[] bytes = new byte[(int) imageFile.length()];
		FileInputStream fileIn = new FileInputStream(imageFile);
		try {
			// Loops until the whole file has been read, because read may return short counts. A
			// file that shrinks during the read ends in an EOF error.
			int n = fileIn.read(bytes, 0, bytes.length);

			while (n != bytes.length) {
				int count = fileIn.read(bytes, n, bytes.length - n);
				if (count == -1) {
					throw new IOException("Unexpected EOF");
				}
				n += count;
			}
		} finally {
			fileIn.close();
		}
		return bytes;
	}

	/**
	 * This is a shared static buffer, so all encoding is serialized on it. Each call returns its
	 * own copy of the bytes.
	 */
	static ByteArrayOutputStream bos = new ByteArrayOutputStream();

	/**
	 * Writes a {@link BufferedImage} to a byte array
	 * 
	 * @param image
	 *            the image to be written
	 * @param usePng
	 *            If true, writes as PNG, else as JPEG
	 * @param jpegQuality
	 *            the JPEG quality, clamped to the range 0.1 to 1.0
	 * @return the bytes encoding the image
	 */
	protected static byte[] writeImageToBytes(BufferedImage image, boolean usePng,
			float jpegQuality) throws IOException {
		synchronized (bos) {
			bos.reset();

			// JPEG has no alpha channel, so ARGB images are flattened first.
			BufferedImage writeImage = (usePng ? image
					: filterARGBImage(image));

			IIOImage iioImage = new IIOImage(writeImage, null, null);
			// next() throws if no writer exists for the MIME type.
			ImageWriter writer = ImageIO.getImageWritersByMIMEType(
					(usePng ? "image/png" : "image/jpeg")).next();

			ImageWriteParam param = writer.getDefaultWriteParam();

			if (!usePng) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

				// fix compression setting to ranges from 0.1 to 1.0
				if (jpegQuality < .1f) {
					jpegQuality = .1f;
				}
				if (jpegQuality > 1f) {
					jpegQuality = 1f;
				}
				param.setCompressionQuality(jpegQuality);
			}

			ImageOutputStream output = new MemoryCacheImageOutputStream(bos);
			writer.setOutput(output);

			writer.write(null, iioImage, param);
			output.close();

			System.out.println("image:" + bos.size());
			return bos.toByteArray();
		}
	}

	/**
	 * Filters an ARGB BufferedImage to ensure it's loaded as an RGB type. The
	 * filter renders the ARGB image onto a black background and returns the
	 * output image.
	 * 
	 * @param image
	 *            the non-null possible ARGB BufferedImage.
	 * @return if the image has an alpha channel, then the image is filtered
	 *         to a RGB image. If not, then the same image instance is returned.
	 */
	private static BufferedImage filterARGBImage(BufferedImage image) {
		// Every type with alpha is converted. Images without alpha are passed through unchanged.
		if (image.getColorModel().hasAlpha()) {
			// convert to solid background
			BufferedImage rgb = new BufferedImage(image.getWidth(), image
					.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			return rgb;
		} else {
			return image;
		}
	}

	/**
	 * Determines if any pixel of the given image is not fully opaque.
	 * 
	 * @param image
	 *            the image to check for transparency.
	 * @return true if the image has transparency or its pixels could not be
	 *         read, false otherwise.
	 */
	private static boolean hasTransparency(BufferedImage image) {
		int actualWidth = image.getWidth(null);
		int actualHeight = image.getHeight(null);

		// Large images make a full int array of width times height.
		int[] pixels = new int[actualWidth * actualHeight];
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, actualWidth,
				actualHeight, pixels, 0, actualWidth);

		try {
			grabber.grabPixels();
		} catch (Exception e) {
			return true;
		}

		for (int i = 0; i < pixels.length; i++) {
			// get alpha component of color and if less than 255, return true
			if (((pixels[i] >> 24) & 0xff) != 0xff) {
				return true;
			}
		}
		return false;
	}

	Map definedShapes = new HashMap();
	Set definedShapesInUse = new HashSet();

	/**
	 * Only rectangles are cached. The key truncates the coordinates to ints, so rectangles that
	 * differ by a fraction share a shape. Every other shape gets a new definition each call.
	 */
	public int getDefinedShapeID(Shape shape, Color fillColor,
			Color lineColor, float lineWidth) {
		String key = null;
		if (shape instanceof Rectangle2D) {
			Rectangle2D rect = (Rectangle2D) shape;

			key = ("shapeKey:" + (int) rect.getX() + ":" + (int) rect.getY()
					+ ":" + (int) rect.getWidth() + ":" + (int) rect.getHeight()
					+ ":" + fillColor + ":" + lineColor + ":" + lineWidth);

			Integer shapeID = getAvailableShapeForKey(key);
			if (shapeID != null) {
				return shapeID.intValue();
			}
		}

		ArrayList fills = new ArrayList();
		// Without a fill colour the shape has no fill. A line is drawn only with a colour and a
		// positive width.
		if (fillColor != null)
			fills.add(new FSSolidFill(FSUtils.createFSColor(fillColor)));
		ArrayList lines = new ArrayList();
		if (lineColor != null && lineWidth > 0f) {
			// The width is given in twips (20 a pixel), rounded. For example, 1.5 becomes 30.
			lines.add(new FSSolidLine((int) (lineWidth * 20 + 0.5f), FSUtils
					.createFSColor(lineColor)));
		}

		int shapeIndex = defineShape(shape, fills, lines);

		// A null key, meaning a non-rectangle, is not cached or marked in use.
		saveShapeForKey(key, shapeIndex);

		return shapeIndex;
	}

	/**
	 * Saves the given shape for the given key so it can be reused.
	 * 
	 * @param key
	 *            the key.
	 * @param shapeIndex
	 *            the index of the shape.
	 */
	private void saveShapeForKey(String key, int shapeIndex) {
		// Each new definition is marked in use for the current frame, so a second identical
		// rectangle in the same frame gets its own ID.
		if (key != null) {
			ArrayList identifiers = (ArrayList) definedShapes.get(key);
			if (identifiers == null) {
				identifiers = new ArrayList();
				definedShapes.put(key, identifiers);
			}
			identifiers.add(new Integer(shapeIndex));
			definedShapesInUse.add(new Integer(shapeIndex));
		}
	}

	/**
	 * Gets a shape not yet in use for the given key and marks it as in use.
	 * 
	 * @param key
	 *            the key.
	 * @return the shape ID, or null if none is available.
	 */
	private Integer getAvailableShapeForKey(String key) {
		// Returns the first definition for the key that is not yet used in this frame, and claims
		// it.
		if (definedShapes.containsKey(key)) {
			ArrayList indexes = (ArrayList) definedShapes.get(key);
			for (int i = 0; i < indexes.size(); i++) {
				Integer shapeID = (Integer) indexes.get(i);

				// determine if the shape is available
				if (!definedShapesInUse.contains(shapeID)) {
					// it is not in use - so declare it is used
					definedShapesInUse.add(shapeID);
					return shapeID;
				}
			}
		}
		return null;
	}

	public int getDefinedShapeID(Shape shapeToFill, int imageIndex,
			AffineTransform transform) {
		String key = null;
		if (shapeToFill instanceof Rectangle2D) {
			Rectangle2D rect = (Rectangle2D) shapeToFill;

			// The image key includes the full transform values, so any change in scale, shear or
			// offset defines a new shape.
			key = "imageKey:" + (int) rect.getX() + ":" + (int) rect.getY()
					+ ":" + (int) rect.getWidth() + ":" + (int) rect.getHeight()
					+ ":" + imageIndex;
			if (transform != null) {
				key = key + ":" + transform.getScaleX() + ":"
						+ transform.getScaleY() + ":" + transform.getShearX()
						+ ":" + transform.getShearY() + ":"
						+ transform.getTranslateX() + ":"
						+ transform.getTranslateY();
			}

			Integer shapeID = getAvailableShapeForKey(key);
			if (shapeID != null) {
				return shapeID.intValue();
			}
		}

		ArrayList fills = new ArrayList();

		FSCoordTransform coordTransform = FSUtils.createFSCoordTransform(transform);

		// fill the shape with the image (bitmap fill type 65)
		fills.add(new FSBitmapFill(65, imageIndex,
				coordTransform));
		ArrayList lines = new ArrayList();

		// The shape has no line style, so only the image is drawn.
		int shapeIndex = defineShape(shapeToFill, fills, lines);

		saveShapeForKey(key, shapeIndex);

		return shapeIndex;
	}

	/**
	 * Definitions go through addToMovie, so they stay after the last shown frame until finish
	 * trims them.
	 */
	private int defineShape(Shape shape, ArrayList fills, ArrayList lines) {
		int shapeId = getNewIdentifier();
		FSShape swfShape = FSUtils.createFSShape(shape);

		FSBounds bounds = FSUtils.getBounds(shape);
		addToMovie(new FSDefineShape3(shapeId, bounds, fills, lines, swfShape),
				null);

		return shapeId;
	}

	public void addToMovie(FSMovieObject obj, FSInstructionContext context) {
		if (obj instanceof FSShowFrame) {
			numberOfFramesAdded++;
			// The movie is limited to 16000 frames. The frame that crosses the limit is counted
			// but is not added to the movie.
			if (numberOfFramesAdded > 16000) {
				throw new FSFrameLimitException();
			}
		}
		if (obj instanceof FSPlaceObject2) {
			if (context != null) {
				// A placement takes the current transforms of the instruction context before it is
				// written. Without a context it is written as is.
				context.applyCurrentTransforms((FSPlaceObject2) obj);
			}
		}
		if (obj instanceof FSRemoveObject2) {
		}
		movie.add(obj);
	}

	// filled with addToMovie
	int numberOfFramesAdded = 0;

	/**
	 * This field initialiser uses the constant declared below. That works because a static final
	 * float literal is a compile-time constant.
	 */
	float jpegQuality = DEFAULT_JPEG_QUALITY;

	private static final float DEFAULT_JPEG_QUALITY = .8f;
}
