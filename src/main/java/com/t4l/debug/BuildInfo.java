package com.t4l.debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Which build of the program this is, read from the optional resource RESOURCE
 * (keys buildNumber and buildDate); null where it is not known.
 */
public class BuildInfo {
	public static final String RESOURCE = "/com/t4l/debug/build.properties";

	public static final String buildNumber;
	public static final String buildDate;

	static {
		Properties p = new Properties();
		InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE);
		if (in != null) {
			try {
				try {
					// The stream is closed whether or not load succeeds. An IOException is printed
					// and leaves both values null.
					p.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// A missing resource or missing key leaves the value null.
		buildNumber = p.getProperty("buildNumber");
		buildDate = p.getProperty("buildDate");
	}
}
