/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): vibration, handed on to the current
 * MIDlet's Display where one is known.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

public class DeviceControl {

    /** The display that vibrates; the game's canvas sets it when it is shown. */
    public static Display display;

    public static void startVibra(int frequency, long duration) {
        if (display == null) {
            throw new IllegalStateException("no display");
        }
        display.vibrate((int) duration);
    }
}
