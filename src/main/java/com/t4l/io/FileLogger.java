package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Collects text and appends it to a log file. The text is written out every
 * <code>loggingFrequency</code> calls to print/println, and on saveLog().
 */
public class FileLogger {
	private final File file;
	private final StringBuffer buffer = new StringBuffer();
	private int loggingFrequency;
	private int count = 0;

	/** @param append false empties the file first. */
	public FileLogger(File file, boolean append, int loggingFrequency) throws IOException {
		this.file = file;
		this.loggingFrequency = loggingFrequency;
		if (!append) {
			// Opening without append truncates the file to zero bytes.
			new FileOutputStream(file, false).close();
		}
	}

	public synchronized void setLoggingFrequency(int f) {
		loggingFrequency = f;
		// Lowering the frequency below the number of pending calls writes them at once.
		if (count >= loggingFrequency)
			saveLog();
	}

	public synchronized void print(Object s) {
		buffer.append(s);
		count++;
		// A frequency of 0 or less writes on every call.
		if (count >= loggingFrequency)
			saveLog();
	}

	public synchronized void println(Object s) {
		print(s + System.getProperty("line.separator"));
	}

	/** Appends the pending text to the file. */
	public synchronized void saveLog() {
		// Reset even when the write fails, so the retry waits for another loggingFrequency calls.
		count = 0;
		if (buffer.length() == 0)
			return;
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
			w.write(buffer.toString());
			// Cleared only after a successful write.
			buffer.setLength(0);
		} catch (IOException e) {
			// the text stays buffered for the next attempt
		}
	}
}
