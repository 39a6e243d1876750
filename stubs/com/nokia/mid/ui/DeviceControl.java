/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): vibration, handed on to the running MIDlet's
 * Display, which MicroEmulator shows as a shaking device.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).vibrate((int) duration);
    }
}
