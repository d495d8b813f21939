/*
 * Stand-in for android-serialport-api's SerialPort (a device with a JNI library, not to be had
 * here). The device path is opened as a plain file below the folder named by the system property
 * "serialport.root" (default: the real root), so a file or FIFO of NMEA text feeds the app.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {

    private FileInputStream input;

    /**
     * Ignores baudrate and flags, unlike the library, which opens the device with them natively.
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File file = new File(System.getProperty("serialport.root", "") + device.getPath());
        if (!file.canRead())
            throw new SecurityException("Cannot read " + file);
        input = new FileInputStream(file);
    }

    public InputStream getInputStream() {
        return input;
    }

    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
