// Stand-in of the Gprinter SDK's BluetoothPort (served by no registry): a Bluetooth serial port
// profile (RFCOMM) link to the printer at a MAC address, through the Android BluetoothAdapter.
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPort {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String mac;
    private BluetoothSocket socket;

    public BluetoothPort(String mac) {
        this.mac = mac;
    }

    /** Connects to the device; false when the address is invalid or the link fails. */
    public boolean openPort() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
            adapter.cancelDiscovery();
            socket.connect();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            closePort();
            return false;
        }
    }

    /** Closes the link; false when none is open or closing fails. */
    public boolean closePort() {
        if (socket == null) return false;
        try {
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            socket = null;
        }
    }

    /** Sends the bytes to the printer; throws when no link is open or the write fails. */
    public void writeData(byte[] data) throws IOException {
        if (socket == null) throw new IOException("port not open");
        OutputStream output = socket.getOutputStream();
        output.write(data);
        output.flush();
    }
}
