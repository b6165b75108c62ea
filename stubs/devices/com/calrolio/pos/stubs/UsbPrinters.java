// Stand-in for USB receipt printers and Android's USB permission dialog, on Robolectric's
// ShadowUsbManager: it makes printer devices, keeps the permission request and answers it as
// Android does, and hands out the bytes each device received through bulkTransfer.
package com.calrolio.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces UsbManager under Robolectric. device builds a printer, openDevice records each
 * connection against its device so received can gather the bulk-written bytes, and a permission
 * request waits until the test calls answerPermission.
 */
@Implements(UsbManager.class)
public class UsbPrinters extends ShadowUsbManager {
    private final Map<UsbDeviceConnection, UsbDevice> connections = new LinkedHashMap<>();
    private UsbDevice requestedDevice;
    private PendingIntent requestIntent;

    public static UsbPrinters of(Context context) {
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }

    /** A device with one interface of the given class, with a bulk OUT endpoint or none. */
    public static UsbDevice device(int vendorId, int productId, int interfaceClass, boolean bulkOut) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "Interface", interfaceClass, 0, 0);
        usbInterface.setEndpoints(bulkOut
            ? new UsbEndpoint[] {new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)}
            : new UsbEndpoint[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "Configuration", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        String ids = String.format("%04X:%04X", vendorId, productId);
        String serial = "SN" + ids.replace(":", "");
        return new UsbDevice.Builder("/dev/bus/usb/" + ids, vendorId, productId, 0, 0, 0,
            "Maker " + ids.substring(0, 4), "Device " + ids, "1.0",
            new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
            .build(new IUsbSerialReader.Default() {
                @Override
                public String getSerial(String packageName) {
                    return serial;
                }
            });
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Unlike Android, which sends the intent at once with permission granted when the device
        // is already allowed, this only stores the device and intent, replacing any earlier
        // request. Nothing is sent until answerPermission is called.
        requestedDevice = device;
        requestIntent = pi;
    }

    /** Answers the pending permission dialog as the user would; false when none is open. */
    public boolean answerPermission(Context context, boolean allow) throws PendingIntent.CanceledException {
        if (requestedDevice == null) {
            return false;
        }
        if (allow) {
            grantPermission(requestedDevice);
        }
        Intent result = new Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, requestedDevice)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
        requestedDevice = null;
        requestIntent.send(context, 0, result);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        connections.put(connection, device);
        return connection;
    }

    public List<UsbDeviceConnection> connectionsTo(UsbDevice device) {
        List<UsbDeviceConnection> result = new ArrayList<>();
        connections.forEach((connection, opened) -> {
            if (opened.equals(device)) {
                result.add(connection);
            }
        });
        return result;
    }

    /** The bytes the device received since the last call. */
    public byte[] received(UsbDevice device) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (UsbDeviceConnection connection : connectionsTo(device)) {
            InputStream in = shadowOf(connection).getOutgoingDataStream();
            bytes.write(in.readNBytes(in.available()));
        }
        return bytes.toByteArray();
    }
}
