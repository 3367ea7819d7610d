// Stand-in of the HPRT printer SDK's PrinterHelper (served by no registry): one Bluetooth serial
// port link to a CPCL printer, carried by the BluetoothPort stand-in beside it.
package cpcl;

import com.gprinter.io.BluetoothPort;
import java.io.IOException;
import java.nio.charset.Charset;

public class PrinterHelper {
    private static BluetoothPort port;

    /** Opens the link to the printer at mac: 0 on success, -1 on failure. */
    public static int PortOpenBT(String mac) {
        port = new BluetoothPort(mac);
        if (port.openPort()) return 0;
        port = null;
        return -1;
    }

    public static boolean PortClose() {
        boolean closed = port != null && port.closePort();
        port = null;
        return closed;
    }

    /** Sends the text as GBK bytes: its byte count, or -1 on failure. */
    public static int PrintData(String data) {
        if (port == null) return -1;
        byte[] bytes = data.getBytes(Charset.forName("GBK"));
        try {
            port.writeData(bytes);
            return bytes.length;
        } catch (IOException e) {
            return -1;
        }
    }
}
