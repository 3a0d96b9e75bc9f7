/*
 * Starts MicroEmulator's MIDP context once per JVM so that LCDUI, fonts and RMS work in headless
 * tests. boot is synchronized and returns at once when common is set, so it is safe to call again
 * and again. The anonymous EmulatorContext supplies a display component that draws to no window,
 * together with J2SE input, display and fonts, and loads resources through the current MIDlet's
 * class. initParams selects in-memory RMS and a 240x320 resizable device, so stored records last
 * only for the JVM and are shared by all tests.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Boots MicroEmulator's MIDP context (240x320, in-memory RMS) once per JVM for headless tests. */
final class Emulator {
    /**
     * Set by the first boot; its being non-null is what makes later calls return early.
     */
    private static Common common;

    private Emulator() {
    }

    static synchronized void boot() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            // Paints to no window, so tests can run without a screen.
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // The device display is built with this context, so it sees the same components.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Before a MIDlet is current, resources are looked up through Emulator's class.
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return (midlet != null ? midlet.getClass() : Emulator.class).getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is refused.
                return false;
            }
        };
        common = new Common(context);
        // "--rms memory" keeps records in memory only, and the device is sized 240x320, the same
        // size Game paints into.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }
}
