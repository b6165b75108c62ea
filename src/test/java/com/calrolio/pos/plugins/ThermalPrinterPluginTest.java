/*
 * Checks the thermal printer plugin end to end through the bridge, with Robolectric standing in
 * for Android. Before each test, setUp builds a fresh activity and bridge, adds one printer-class
 * USB device without permission and pairs Bluetooth "Printer A" without granting Bluetooth
 * permissions. Calls run synchronously, so most results are read straight from the returned
 * PluginCall; calls that wait on a USB dialog or an Android permission request are checked after
 * the test answers them. Because received() drains a printer's bytes, the connect helpers read
 * once after connecting so that later assertions see only the bytes of the call under test.
 */
package com.calrolio.pos.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.calrolio.pos.stubs.BluetoothPrinters;
import com.calrolio.pos.stubs.UsbPrinters;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterPluginTest {
    /**
     * Granting all four lets a Bluetooth call get past its permission check without opening a
     * request.
     */
    private static final String[] BLUETOOTH_PERMISSIONS = {Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN};
    private static final String PRINTER_A = "00:11:22:33:44:55";
    /**
     * Both the network tests' listening sockets and the addresses sent to the plugin use this
     * loopback address, so the plugin connects to the test's own server.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    private Activity activity;
    private Bridge bridge;
    private UsbPrinters usb;
    private UsbDevice printer;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity);
        bridge.registerPlugin(ThermalPrinterPlugin.class);
        usb = UsbPrinters.of(activity);
        // The last argument gives the device an output endpoint;
        // connectUsbPrinterNeedsPermissionAndAnOutEndpoint shows that a device built with false
        // cannot be connected.
        printer = UsbPrinters.device(0x04B8, 0x0202, UsbConstants.USB_CLASS_PRINTER, true);
        usb.addOrUpdateUsbDevice(printer, false);
        BluetoothPrinters.pair("Printer A", PRINTER_A);
    }

    /**
     * new JSObject throws JSONException on malformed options, so a bad literal in a test fails the
     * test rather than producing a rejection.
     */
    private PluginCall call(String method, String options) throws Exception {
        return bridge.callPluginMethod("ThermalPrinter", method, new JSObject(options));
    }

    /**
     * Two hex digits and a space per byte, trimmed at the end: {0x1B, 0x40} gives "1B 40", and no
     * bytes give "".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }

    /**
     * Grants USB permission first, so no dialog opens, then drains the 1B 40 sent on connect.
     */
    private void connectUsbPrinter() throws Exception {
        usb.addOrUpdateUsbDevice(printer, true);
        assertNull(call("connectUSB", "{\"vendorId\":\"0x04B8\",\"productId\":\"0x0202\"}").getErrorMessage());
        usb.received(printer);
    }

    /**
     * Grants the permissions before connecting, then drains the 1B 40 sent on connect.
     */
    private void connectBluetoothPrinter() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_PERMISSIONS);
        assertNull(call("connectBluetooth", "{\"address\":\"" + PRINTER_A + "\"}").getErrorMessage());
        BluetoothPrinters.received(PRINTER_A);
    }

    @Test
    public void bridgeLoadsPluginAndTearsItDown() {
        // The plugin's USB permission receiver must be registered by load and removed by
        // handleOnDestroy.
        Intent permissionResult = new Intent("com.calrolio.pos.USB_PERMISSION");
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(permissionResult));
        bridge.onDestroy();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(permissionResult));
    }

    @Test
    public void discoverListsPrinterClassesAndKnownVendors() throws Exception {
        // Four devices exist after setUp, and three must be listed: the printer-class one, the
        // vendor-specific-class one and the HID one with vendor 0x0519; the HID one with vendor
        // 0x046D must be left out. hasPermission follows the flag each device was added with.
        usb.addOrUpdateUsbDevice(UsbPrinters.device(0x1234, 0x0001, UsbConstants.USB_CLASS_VENDOR_SPEC, true), true);
        usb.addOrUpdateUsbDevice(UsbPrinters.device(0x0519, 0x0003, UsbConstants.USB_CLASS_HID, true), false);
        usb.addOrUpdateUsbDevice(UsbPrinters.device(0x046D, 0xC31C, UsbConstants.USB_CLASS_HID, true), false);

        JSONArray devices = call("discoverUSBPrinters", "{}").getResult().getJSONArray("devices");
        assertEquals(3, devices.length());
        // The devices are joined into one string and searched, so the test does not depend on
        // their order.
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            found.append(device.getString("vendorId")).append('/').append(device.getString("productId"))
                .append('=').append(device.getBoolean("hasPermission")).append(' ');
        }
        assertTrue(found.toString().contains("0x04B8/0x0202=false"));
        assertTrue(found.toString().contains("0x1234/0x0001=true"));
        assertTrue(found.toString().contains("0x0519/0x0003=false"));
        assertFalse(found.toString().contains("0x046D"));
    }

    @Test
    public void usbPermissionIsAskedThroughTheDialogUnlessHeld() throws Exception {
        String ids = "{\"vendorId\":\"0x04B8\",\"productId\":\"0x0202\"}";
        // No permission is held, so a dialog opens; answering it with false returns true because a
        // dialog was waiting, and the call resolves, rather than rejects, with granted false and
        // an error.
        PluginCall denied = call("requestUSBPermission", ids);
        assertTrue(usb.answerPermission(activity, false));
        assertFalse(denied.getResult().getBoolean("granted"));
        assertEquals("USB permission denied", denied.getResult().getString("error"));

        PluginCall allowed = call("requestUSBPermission", ids);
        // No result yet: the call stays pending until the dialog is answered.
        assertNull(allowed.getResult());
        assertTrue(usb.answerPermission(activity, true));
        assertTrue(allowed.getResult().getBoolean("granted"));
        assertEquals(printer.getDeviceName(), allowed.getResult().getString("deviceName"));

        // Once permission is held no dialog opens, so answerPermission finds nothing to answer and
        // returns false while the call has already resolved.
        PluginCall held = call("requestUSBPermission", ids);
        assertFalse(usb.answerPermission(activity, true));
        assertTrue(held.getResult().getBoolean("granted"));
    }

    @Test
    public void usbIdsWithoutPrefixMatchAndUnknownIdsAreNotFound() throws Exception {
        usb.addOrUpdateUsbDevice(printer, true);
        // Ids without the 0x prefix must find the same device; a missing productId resolves with
        // "Device not found", while connectUSB rejects with that message for unknown ids.
        assertTrue(call("requestUSBPermission", "{\"vendorId\":\"04B8\",\"productId\":\"0202\"}")
            .getResult().getBoolean("granted"));
        assertEquals("Device not found", call("requestUSBPermission", "{\"vendorId\":\"0x04B8\"}")
            .getResult().getString("error"));
        assertEquals("Device not found",
            call("connectUSB", "{\"vendorId\":\"0x9999\",\"productId\":\"0x0202\"}").getErrorMessage());
    }

    @Test
    public void connectCheckAndDisconnectUsb() throws Exception {
        usb.addOrUpdateUsbDevice(printer, true);
        PluginCall connect = call("connectUSB", "{\"vendorId\":\"0x04B8\",\"productId\":\"0x0202\"}");
        assertTrue(connect.getResult().getBoolean("connected"));
        // Connecting writes the 1B 40 init sequence before anything is printed.
        assertEquals("1B 40", hex(usb.received(printer)));
        JSObject status = call("isUSBConnected", "{}").getResult();
        assertTrue(status.getBoolean("connected"));
        assertEquals(printer.getProductName(), status.getString("productName"));

        assertTrue(call("disconnectUSB", "{}").getResult().getBoolean("disconnected"));
        assertFalse(call("isUSBConnected", "{}").getResult().getBoolean("connected"));
    }

    @Test
    public void connectUsbNeedsPermissionAndAnOutEndpoint() throws Exception {
        // The device from setUp has no permission, so it is rejected; the second device has
        // permission but was built without an output endpoint.
        assertEquals("USB permission not granted",
            call("connectUSB", "{\"vendorId\":\"0x04B8\",\"productId\":\"0x0202\"}").getErrorMessage());
        usb.addOrUpdateUsbDevice(UsbPrinters.device(0x0519, 0x0003, UsbConstants.USB_CLASS_PRINTER, false), true);
        assertEquals("No output endpoint found",
            call("connectUSB", "{\"vendorId\":\"0x0519\",\"productId\":\"0x0003\"}").getErrorMessage());
    }

    @Test
    public void printUsbSendsInitPayloadAndCut() throws Exception {
        connectUsbPrinter();
        // bytesWritten counts the payload only: "Hello" is 5 bytes, while the printer receives 10,
        // with 1B 40 before it and 1D 56 00 after it.
        assertEquals(5, call("printUSB", "{\"data\":\"Hello\"}").getResult().getInt("bytesWritten"));
        assertEquals("1B 40 48 65 6C 6C 6F 1D 56 00", hex(usb.received(printer)));
    }

    @Test
    public void printUsbPrefersBytesAndSkipsCutWhenAsked() throws Exception {
        connectUsbPrinter();
        // The bytes array is sent instead of data, 255 arriving as FF, and autoCut false drops the
        // trailing 1D 56 00; the 1B 40 init is still sent.
        call("printUSB", "{\"data\":\"Hello\",\"bytes\":[65,255],\"autoCut\":false}");
        assertEquals("1B 40 41 FF", hex(usb.received(printer)));
    }

    @Test
    public void printUsbRejectsWithoutLinkOrWhenTransferFails() throws Exception {
        assertEquals("Not connected to a USB printer", call("printUSB", "{\"data\":\"x\"}").getErrorMessage());
        connectUsbPrinter();
        // Releasing the interface that connectUSB claimed makes the transfer fail, which printUSB
        // must report as a rejection.
        UsbDeviceConnection connection = usb.connectionsTo(printer).get(0);
        connection.releaseInterface(printer.getInterface(0));
        assertEquals("Failed to send print data", call("printUSB", "{\"data\":\"x\"}").getErrorMessage());
    }

    @Test
    public void sendUsbCommandSendsTheRawBytes() throws Exception {
        connectUsbPrinter();
        // The command goes out exactly as given, with no init or cut: 27, 97, 1 arrive as 1B 61
        // 01, and bytesWritten is 3.
        assertEquals(3, call("sendUSBCommand", "{\"command\":[27,97,1]}").getResult().getInt("bytesWritten"));
        assertEquals("1B 61 01", hex(usb.received(printer)));
    }

    @Test
    public void openCashDrawerKicksThroughUsb() throws Exception {
        connectUsbPrinter();
        assertTrue(call("openCashDrawer", "{}").getResult().getBoolean("success"));
        // The drawer command is sent on its own, without the init or cut bytes that print calls
        // add.
        assertEquals("1B 70 00 19 FA", hex(usb.received(printer)));
    }

    @Test
    public void scanAsksForBluetoothPermissionThenListsPairedPrinters() throws Exception {
        // Without Bluetooth permission the plugin asks Android, and the call stays pending until
        // onRequestPermissionsResult runs its callback.
        PluginCall scan = call("scanBluetoothDevices", "{}");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The bridge ignores the grant array it is passed, so the grant is recorded on the
        // application, where the callback reads it.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[4]);

        JSONObject device = scan.getResult().getJSONArray("devices").getJSONObject(0);
        assertEquals("Printer A", device.getString("name"));
        assertEquals(PRINTER_A, device.getString("address"));
    }

    @Test
    public void scanResolvesErrorsWhenDeniedOrDisabled() throws Exception {
        PluginCall denied = call("scanBluetoothDevices", "{}");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Nothing was granted on the application, so the callback reads every permission as
        // denied; the scan resolves with an error and an empty device list.
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertEquals("Bluetooth permission denied", denied.getResult().getString("error"));
        assertEquals(0, denied.getResult().getJSONArray("devices").length());

        // Permissions are granted here so that the disabled adapter is the only thing left to
        // cause the error.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("Bluetooth is disabled. Please enable Bluetooth.",
            call("scanBluetoothDevices", "{}").getResult().getString("error"));
    }

    @Test
    public void connectCheckAndDisconnectBluetooth() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_PERMISSIONS);
        PluginCall connect = call("connectBluetooth", "{\"address\":\"" + PRINTER_A + "\"}");
        // The name comes from the pairing in setUp, and connecting writes 1B 40 to the printer.
        assertEquals("Printer A", connect.getResult().getString("deviceName"));
        assertEquals("1B 40", hex(BluetoothPrinters.received(PRINTER_A)));
        assertEquals(PRINTER_A, call("isBluetoothConnected", "{}").getResult().getString("address"));

        call("disconnectBluetooth", "{}");
        assertFalse(call("isBluetoothConnected", "{}").getResult().getBoolean("connected"));
    }

    @Test
    public void connectBluetoothRejectsBadRequestsAndFailedConnects() throws Exception {
        // The address check comes first and rejects even without permission; with an address, the
        // missing permissions from setUp cause the second rejection.
        assertEquals("Bluetooth address is required", call("connectBluetooth", "{}").getErrorMessage());
        assertEquals("Bluetooth permission not granted",
            call("connectBluetooth", "{\"address\":\"" + PRINTER_A + "\"}").getErrorMessage());
        connectBluetoothPrinter();
        // A failed connect after a good one must leave no Bluetooth link open, as the
        // isBluetoothConnected check below confirms.
        assertTrue(call("connectBluetooth", "{\"address\":\"not-an-address\"}").getErrorMessage()
            .startsWith("Connection failed"));
        assertFalse(call("isBluetoothConnected", "{}").getResult().getBoolean("connected"));
    }

    @Test
    public void printBluetoothSendsInitPayloadAndCut() throws Exception {
        connectBluetoothPrinter();
        // "Hi" counts as 2 bytes written, while the printer receives 7: 1B 40, then 48 69, then 1D
        // 56 00.
        assertEquals(2, call("printBluetooth", "{\"data\":\"Hi\"}").getResult().getInt("bytesWritten"));
        assertEquals("1B 40 48 69 1D 56 00", hex(BluetoothPrinters.received(PRINTER_A)));
    }

    @Test
    public void sendBluetoothCommandSendsTheRawBytes() throws Exception {
        connectBluetoothPrinter();
        call("sendBluetoothCommand", "{\"command\":[29,86,1]}");
        assertEquals("1D 56 01", hex(BluetoothPrinters.received(PRINTER_A)));
    }

    @Test
    public void openBluetoothCashDrawerKicks() throws Exception {
        connectBluetoothPrinter();
        assertTrue(call("openBluetoothCashDrawer", "{}").getResult().getBoolean("success"));
        assertEquals("1B 70 00 19 FA", hex(BluetoothPrinters.received(PRINTER_A)));
    }

    @Test
    public void printGoesToTheConnectedPrinter() throws Exception {
        connectUsbPrinter();
        // With only USB connected, print goes there; autoCut false leaves 1B 40 41.
        call("print", "{\"data\":\"A\",\"autoCut\":false}");
        assertEquals("1B 40 41", hex(usb.received(printer)));
    }

    @Test
    public void printPrefersBluetoothAndRejectsWithoutPrinterOrKnownType() throws Exception {
        assertEquals("No printer connected. Connect to a USB or Bluetooth printer first.",
            call("print", "{\"data\":\"A\"}").getErrorMessage());
        connectUsbPrinter();
        connectBluetoothPrinter();
        // An unknown connectionType is rejected even with both links open; with no type given,
        // print goes to Bluetooth and USB receives nothing.
        assertEquals("Unknown connection type: serial",
            call("print", "{\"data\":\"A\",\"connectionType\":\"serial\"}").getErrorMessage());
        call("print", "{\"data\":\"A\",\"autoCut\":false}");
        assertEquals("1B 40 41", hex(BluetoothPrinters.received(PRINTER_A)));
        assertEquals("", hex(usb.received(printer)));
    }

    @Test
    public void networkPrintAndDrawerReachTheListeningPrinter() throws Exception {
        // Port 0 picks a free port. Both calls return before any accept, so their connections wait
        // in the backlog and are accepted in the order they were made. readAllBytes returns only
        // at end of stream, so each socket must be closed after sending.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String target = "{\"address\":\"" + LOOPBACK + "\",\"port\":" + server.getLocalPort();
            assertTrue(call("printNetwork", target + ",\"data\":\"Hi\"}").getResult().getBoolean("success"));
            assertTrue(call("openNetworkCashDrawer", target + "}").getResult().getBoolean("success"));
            try (Socket job = server.accept(); Socket drawer = server.accept()) {
                assertEquals("1B 40 48 69 1D 56 00", hex(job.getInputStream().readAllBytes()));
                assertEquals("1B 70 00 19 FA", hex(drawer.getInputStream().readAllBytes()));
            }
        }
    }

    @Test
    public void networkCallsRejectNoAddressAndClosedPort() throws Exception {
        int closedPort;
        // The port is bound and then released when the try block ends, so nothing is listening on
        // it when the calls connect.
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        String closed = "{\"address\":\"" + LOOPBACK + "\",\"port\":" + closedPort + "}";
        for (String method : new String[] {"printNetwork", "openNetworkCashDrawer"}) {
            // An address of only a space is rejected as missing, and a refused connection rejects
            // with a message that starts with "Network ".
            assertEquals("Address is required", call(method, "{\"address\":\" \"}").getErrorMessage());
            assertTrue(call(method, closed).getErrorMessage().startsWith("Network "));
        }
    }

    @Test
    public void destroyClosesUsbAndBluetoothLinks() throws Exception {
        connectUsbPrinter();
        connectBluetoothPrinter();
        // After destroy, the USB connection that connectUsbPrinter opened fails its transfers with
        // -1, and the Bluetooth socket is no longer connected.
        bridge.onDestroy();
        UsbDeviceConnection connection = usb.connectionsTo(printer).get(0);
        assertEquals(-1, connection.bulkTransfer(null, new byte[1], 1, 100));
        assertFalse(BluetoothPrinters.socketsTo(PRINTER_A).get(0).isConnected());
    }
}
