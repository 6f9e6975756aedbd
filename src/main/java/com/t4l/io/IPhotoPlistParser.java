package com.t4l.io;

import com.t4l.xml.PlistParser;

/** Reads the property list of the IPhoto library. */
class IPhotoPlistParser extends PlistParser {
}
