package com.t4l.io;

import com.t4l.xml.PlistParser;

/** Reads the property list of the ITunes library. */
class ITunesPlistParser extends PlistParser {
}
