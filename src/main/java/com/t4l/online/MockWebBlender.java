package com.t4l.online;

import com.t4l.Application;

/** A stand-in application for trying the online panes on their own (from a main method). */
public class MockWebBlender extends Application {
}
