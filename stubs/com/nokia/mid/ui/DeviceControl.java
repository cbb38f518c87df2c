// Stand-in for the phone maker's device control: the vibrator is a device, so this only prints
// what it was asked for.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("Vibra: frequency " + frequency + ", " + duration + " ms");
    }
}
