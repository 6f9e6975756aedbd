package com.welvovo.animation2d.handler.swf;

/**
 * The export type the SWF handlers register under.
 */
public class FSExportType {
	/**
	 * One constant, so all SWF handlers name the same export type.
	 */
	public static final String KEY = "SWF";
}
