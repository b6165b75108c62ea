// Stand-in for paired Bluetooth (SPP) receipt printers, on Robolectric's ShadowBluetoothDevice:
// as on a device, each createRfcommSocketToServiceRecord gives a new socket, and the bytes each
// printer received through its sockets are handed out.
package com.calrolio.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class BluetoothPrinters extends ShadowBluetoothDevice {
    private static final Map<String, List<BluetoothSocket>> sockets = new HashMap<>();

    @RealObject
    private BluetoothDevice device;

    /** Enables the adapter and pairs a printer with it. */
    public static BluetoothDevice pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(address);
        shadowOf(printer).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(printer);
        shadowOf(adapter).setBondedDevices(bonded);
        sockets.put(address, new ArrayList<>());
        return printer;
    }

    /**
     * The uuid is ignored here; on Android it names the service record that the socket later
     * connects to.
     */
    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        socketsTo(device.getAddress()).add(socket);
        return socket;
    }

    public static List<BluetoothSocket> socketsTo(String address) {
        return sockets.computeIfAbsent(address, key -> new ArrayList<>());
    }

    /** The bytes the printer received since the last call. */
    public static byte[] received(String address) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (BluetoothSocket socket : socketsTo(address)) {
            InputStream in = shadowOf(socket).getOutputStreamSink();
            bytes.write(in.readNBytes(in.available()));
        }
        return bytes.toByteArray();
    }
}
