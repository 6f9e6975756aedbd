/*
 * AudioTrack is a timeline track whose children are AudioEntry objects. It can be built from an
 * XMLTag tree, from a StAX event stream, or by copying another track through assign. addAudioEntry
 * and setAudioEntry place entries by start time and check them against overlap. play queues every
 * clip and then plays the entries in start order on a background thread, and that thread stops
 * early once stop() records a later timestamp.
 */
package com.t4l.audio;

import com.t4l.doc.Assignable;
import com.t4l.error.ErrorManager;
import com.t4l.swing.JTimeline;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class AudioTrack extends DocumentNode implements Assignable, MutableTimelineTrack, Serializable
{

	private static final long serialVersionUID = -320335927967490725L;

	/**
	 * Casts the child to AudioEntry, so a child of any other class gives a ClassCastException here
	 * and in getStartTimeOfChild.
	 */
	public double getDurationOfChild(int index)
	{
		AudioEntry e = (AudioEntry) getChildAt(index);
		return e.getDuration();
	}

	public double getStartTimeOfChild(int index)
	{
		AudioEntry e = (AudioEntry) getChildAt(index);
		return e.getStartTime();
	}

	public AudioTrack()
	{
	}

	/**
	 * Only tags named "child" (case-insensitive) are read. A type other than "audio" throws
	 * IllegalArgumentException out of the constructor. A failure while building one entry is
	 * logged and that entry is skipped, and the rest still load.
	 */
	public AudioTrack(XMLTag tag, Hashtable resources, boolean printErrors, TaskDescription td)
	{
		this.loadKeys(tag, resources);

		Vector kiddos = new Vector();

		// set progress from the tag's offset in the document
		if (td != null && !td.isIndeterminate())
		{
			int k = XMLTag.getOffsetFromRoot(tag);
			// Progress is set only when the offset is below the maximum, so it never goes past the
			// end.
			if (k < td.getMaximum()) td.setProgress(k);
		}

		for (int a = 0; a < tag.getTagCount(); a++)
		{
			if (td != null) td.checkCancellation();

			XMLTag t = tag.getTag(a);
			if (t.getName().toLowerCase().equals("child"))
			{
				String type = t.getTag("type").getValue();

				if (!type.equalsIgnoreCase("audio"))
				{ throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\""); }

				try
				{
					kiddos.add(new AudioEntry(t, resources, td));
				}
				catch (Exception e)
				{
					if (printErrors)
					{
						e.printStackTrace();
					}
					else
					{
						System.err
								.println("The following error occurred while trying to construct a child for a VisualCanvas.\nIt was not shown directly to the user:");
						ErrorManager.println(e);
					}
				}
			}
		}

		// Parsed entries are attached in one call after the loop, in document order.
		addAll(-1, kiddos);

		if (td != null) td.checkCancellation();
	}

	/**
	 * Reads events up to the track's own closing "child" tag. childNode is true while an entry's
	 * element is open, so that entry's closing tag is consumed and not taken as the end of the
	 * track. Here the type comes from an attribute and is matched case-sensitively. A missing
	 * attribute becomes "unknown" and throws.
	 */
	public AudioTrack(StaxDocumentReader docReader, Hashtable resources, TaskDescription td)
	{
		this.loadKeys(docReader, resources);

		Vector kiddos = new Vector();

		// set progress from the reader's current position
		if (td != null && !td.isIndeterminate())
		{
			int k = docReader.currentPosition();
			if (k < td.getMaximum()) td.setProgress(k);
		}

		try
		{
			boolean childNode = false;
			while (docReader.hasNext())
			{
				XMLEvent e = docReader.peek();
				if (e.isEndElement())
				{
					EndElement ee = e.asEndElement();
					if (!childNode && ee.getName().getLocalPart().equals("child"))
					{
						// The end tag is only peeked, never consumed, so the caller still sees the
						// track's closing element.
						break;
					}
				}

				e = docReader.nextEvent();
				if (e.isStartElement())
				{
					StartElement se = e.asStartElement();
					if (se.getName().getLocalPart().equals("child"))
					{
						// determine this object's type
						String type = "unknown";
						Attribute type_attribute = se.getAttributeByName(QName.valueOf("type"));
						if (type_attribute != null) type = type_attribute.getValue();

						if (type.equals("audio"))
						{
							childNode = true;
							kiddos.add(new AudioEntry(docReader, resources, td));
						}
						else
						{
							throw new IllegalArgumentException("Unexpected child type in the this animation: \"" + type + "\"");
						}

					}
				}
				else if (e.isEndElement())
				{
					EndElement se = e.asEndElement();
					if (se.getName().getLocalPart().equals("child"))
					{
						childNode = false;
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			// A stream error ends parsing, and the entries read so far are still attached.
			e.printStackTrace();
		}

		addAll(-1, kiddos);

		if (td != null) td.checkCancellation();
	}

	public boolean getAllowsChildren()
	{
		return true;
	}

	public void assign(Object obj)
	{
		assign(obj, true);
	}

	/**
	 * Without cloning, the same entry objects move here from the source track. A non-AudioTrack
	 * argument is rejected.
	 */
	public void assign(Object obj, boolean cloneChildren) throws IllegalArgumentException
	{
		if (obj instanceof AudioTrack)
		{
			AudioTrack track = (AudioTrack) obj;

			DocumentNode[] array = new DocumentNode[track.getChildCount()];

			for (int a = 0; a < array.length; a++)
			{
				if (cloneChildren)
				{
					AudioEntry entry = (AudioEntry) ((AudioEntry) track.getChildAt(a)).cloneNode();
					array[a] = entry;
				}
				else
				{
					AudioEntry entry = (AudioEntry) track.getChildAt(a);
					array[a] = entry;
				}
			}

			// Entries are detached only after all have been collected, because removing them
			// inside the first loop would shift the source's child indexes.
			if (!cloneChildren)
			{
				for (int a = 0; a < array.length; a++)
				{
					((AudioEntry) array[a]).removeFromParent();
				}
			}

			replaceAll(array, array.length);
		}
		else
		{
			throw new IllegalArgumentException("Argument must be an AudioTrack.");
		}
	}

	// return the xml object type
	public String getXMLObjectType()
	{
		return "audiotrack";
	}

	/**
	 * Uses assign(original), which clones children, so the copy shares no entries with the
	 * original.
	 */
	public AudioTrack(AudioTrack original)
	{
		assign(original);
	}

	public DocumentNode cloneNode()
	{
		return new AudioTrack(this);
	}

	public AudioEntry getAudioEntry(int a)
	{
		// Returns null only for indexes past the end; a negative index goes straight to
		// getChildAt.
		if (a > getChildCount() - 1) { return null; }
		return (AudioEntry) getChildAt(a);
	}

	public int getAudioEntryCount()
	{
		return getChildCount();
	}

	/**
	 * End time of the last child. For example, start 4.0 and duration 2.5 give 6.5. An empty track
	 * gives 0.0.
	 */
	public double getDuration()
	{
		int i = getChildCount() - 1;
		if (i == -1) return 0.0;
		return getDurationOfChild(i) + getStartTimeOfChild(i);
	}

	public AudioEntry getAudioEntryAtTime(double t)
	{
		for (int a = 0; a < getChildCount(); a++)
		{
			AudioEntry e = (AudioEntry) getChildAt(a);
			// Both ends are inclusive, so an entry at 2.0 with duration 3.0 matches both t=2.0 and
			// t=5.0.
			if (e.getStartTime() <= t && t <= e.getStartTime() + e.getDuration()) { return e; }
		}
		return null;
	}

	/**
	 * Rejects a point already covered by another entry. The index is placed after every entry that
	 * ends strictly before the point, and the duration is clipped to the gap before the next
	 * entry. For example, with [0,2] and [5,7], inserting at 3 with duration 4 gives index 1, and
	 * maxSpace 5-3=2 cuts the duration to 2.
	 */
	public void addAudioEntry(AudioEntry audio, double insertionPoint)
	{
		if (audio == null) throw new NullPointerException("No AudioEntry provided.");

		AudioEntry e = getAudioEntryAtTime(insertionPoint);
		if (e != null && e != audio)
		{ throw new IllegalArgumentException("There is already an entry playing at this time."); }

		// An entry already in the track is removed first, so it can be repositioned rather than
		// duplicated.
		if (getIndex(audio) != -1)
		{
			remove(audio);
		}

		audio.setStartTime(insertionPoint);

		int insertionIndex = 0;
		AudioEntry hit = null;

		int size = getChildCount();
		for (int a = 0; a < size; a++)
		{
			AudioEntry t = (AudioEntry) getChildAt(a);

			if (t.getStartTime() + t.getDuration() < insertionPoint)
			{
				hit = t;
				insertionIndex = a + 1;
			}
		}

		if (insertionIndex < size)
		{
			AudioEntry nextGuy = (AudioEntry) getChildAt(insertionIndex);
			double maxSpace = nextGuy.getStartTime() - insertionPoint;

			if (maxSpace < audio.getDuration())
			{
				audio.setDuration(maxSpace);
			}
		}

		insert(audio, insertionIndex);

		if (getIndex(audio) == -1)
		{
			add(audio);
		}
	}

	/**
	 * Uses the track's current end time as the insertion point.
	 */
	public void addAudioEntry(AudioEntry audio)
	{
		addAudioEntry(audio, getDuration());
	}

	public void play()
	{
		play(System.currentTimeMillis());
	}

	/**
	 * Time of the most recent stop(). Play threads that started before it stop handing out
	 * entries.
	 */
	private long stopLastCalledAt = System.currentTimeMillis();

	/**
	 * Sorts entries by ascending start time, and equal starts compare as 0.
	 */
	private static final Comparator startTimeComparator = new Comparator()
	{
		public int compare(Object arg0, Object arg1)
		{
			AudioEntry e0 = (AudioEntry) arg0;
			AudioEntry e1 = (AudioEntry) arg1;

			if (e0.getStartTime() < e1.getStartTime())
			{
				return -1;
			}
			else if (e0.getStartTime() > e1.getStartTime())
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	};

	/**
	 * Clips are queued on the calling thread before the playing thread starts. The thread sorts a
	 * snapshot of the children and passes the same startTime to every entry. An empty track
	 * returns without starting a thread.
	 */
	public void play(final long startTime)
	{
		if (getChildCount() == 0) return;

		long s = System.currentTimeMillis();
		for (int a = 0; a < getAudioEntryCount(); a++)
		{
			AudioUtilities.queueClip(getAudioEntry(a));
		}
		long queuetime = System.currentTimeMillis() - s;
		System.out.println("Queuing Audio: " + queuetime + "ms");

		Thread playThread = new Thread("Playing Thread")
		{
			public void run()
			{
				final long startedAtTime = System.currentTimeMillis();

				Object[] array = getChildArray();

				Arrays.sort(array, AudioTrack.startTimeComparator);

				for (int a = 0; a < array.length; a++)
				{
					// stop() was called after this thread started
					if (startedAtTime < stopLastCalledAt)
					{
						break;
					}
					else
					{
						AudioEntry entry = (AudioEntry) array[a];
						entry.play(true, startTime);
					}
				}
			}
		};

		playThread.start();
	}

	/**
	 * The timestamp is set before the entries stop, so a running play thread breaks at its next
	 * check instead of starting further entries.
	 */
	public void stop()
	{
		stopLastCalledAt = System.currentTimeMillis();

		for (int a = 0; a < getAudioEntryCount(); a++)
		{
			getAudioEntry(a).stop();
		}

		AudioUtilities.clearQueues();
	}

	public boolean containsDataType(String type)
	{
		for (int a = 0; a < getAudioEntryCount(); a++)
		{
			String s = getAudioEntry(a).getDataType();
			// Matches ignoring case.
			if (s.equalsIgnoreCase(type)) { return true; }
		}

		return false;
	}

	/**
	 * True when any other entry's interval overlaps [insertionPoint,
	 * insertionPoint+insertionDuration], counting touching ends. For example, an entry at [0,2]
	 * conflicts with an insertion at 2 for 1, since neither 2<2 nor 3<0 holds.
	 */
	private boolean isConflict(AudioEntry audio, double insertionPoint, double insertionDuration)
	{
		AudioEntry t = null;

		boolean invalid = false;
		for (int a = 0; a < getChildCount(); a++)
		{
			t = (AudioEntry) this.getChildAt(a);

			if (t == audio) continue;

			if (t.getStartTime() + t.getDuration() < insertionPoint) continue;

			if (insertionPoint + insertionDuration < t.getStartTime()) continue;

			invalid = true;
		}
		return invalid;
	}

	public boolean setTime(int entryIndex, double newStartTime, double newDuration)
	{
		if (entryIndex >= 0 && entryIndex < getChildCount())
		{
			AudioEntry e = (AudioEntry) getChildAt(entryIndex);
			// Turns a negative duration into a forward interval. For example, start 5 and duration
			// -2 give t1=3 and t2=5, and then t2 becomes the length 2.
			double t1 = Math.min(newStartTime, newStartTime + newDuration);
			double t2 = Math.max(newStartTime, newStartTime + newDuration);
			t2 -= t1;

			if (JTimeline.proofInsertion(this, e, t1, t2))
			{
				// The duration is zeroed, then the start is moved, and only then is the new length
				// applied.
				e.setDuration(0.0);
				e.setStartTime(t1);
				e.setDuration(t2);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			throw new IllegalArgumentException("There is no entry with the index " + entryIndex);
		}
	}

	public void setAudioEntry(AudioEntry entry, double newStartTime, double newDuration, boolean newLooping)
			throws Exception
	{
		// A member is checked for conflict and then updated. A non-member is first inserted, which
		// may clip its duration, and the recursive call then applies the requested duration
		// through the member branch.
		if (getIndex(entry) != -1)
		{
			if (isConflict(entry, newStartTime, newDuration)) { throw new Exception(
					"Illegal attempt to insert an audio entry in an audio track."); }

			entry.setDuration(newDuration);
			entry.setLooping(newLooping);
			entry.setStartTime(newStartTime);
		}
		else
		{
			addAudioEntry(entry, newStartTime);
			setAudioEntry(entry, newStartTime, newDuration, newLooping);
		}
	}

	public void removeAudioEntry(AudioEntry entry)
	{
		remove(entry);
	}

}
