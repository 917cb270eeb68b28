/*
 * Stand-in for the handset the game was made for, on MicroEmulator (loaded by handset/device.xml). Not part of the
 * game JAR. On the handset, Canvas.serviceRepaints returns at once when no repaint is pending, as MIDP says; on
 * MicroEmulator's event thread it paints synchronously, so a paint() that calls serviceRepaints() would recurse.
 * This device's display ignores a repaint request made while one is being painted.
 */
package handset;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class HandsetDevice extends J2SEDevice {

    private DeviceDisplay display;

    public DeviceDisplay getDeviceDisplay() {
        if (display == null) {
            display = new J2SEDeviceDisplay(getEmulatorContext()) {
                private boolean painting;

                public void repaint(int x, int y, int width, int height) {
                    if (painting) {
                        return;
                    }
                    painting = true;
                    try {
                        super.repaint(x, y, width, height);
                    } finally {
                        painting = false;
                    }
                }
            };
        }
        return display;
    }
}
