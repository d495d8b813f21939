/*
 * Stand-in for android-serialport-api's SerialPortFinder: lists the tty devices in /dev below the
 * folder named by the system property "serialport.root" (default: the real root), by their /dev
 * paths.
 */
package android_serialport_api;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<String>();
        // Reads /dev here, unlike the library, which finds devices through /proc/tty/drivers.
        File[] files = new File(System.getProperty("serialport.root", "") + "/dev").listFiles();
        if (files != null)
            for (File file : files)
                if (file.getName().startsWith("tty"))
                    paths.add("/dev/" + file.getName());
        Collections.sort(paths);
        return paths.toArray(new String[0]);
    }
}
