/*
 * Drives ESC/POS thermal printers for a Capacitor web layer over three transports: a USB bulk OUT
 * endpoint, a Bluetooth RFCOMM stream, and a short-lived TCP socket. USB and Bluetooth each keep
 * one open connection in instance fields. Callers must therefore connect first (after
 * requestUSBPermission, or once the bluetooth permission alias is granted), then print, send
 * commands or kick the drawer, and finally disconnect. Network calls open and close their own
 * socket for each job. Every print path writes the init command, then the payload built from a
 * "bytes" array or a UTF-8 "data" string, then an optional cut. A receiver registered in load
 * completes the pending USB permission call, and handleOnDestroy releases both held connections.
 */
package com.calrolio.pos.plugins;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Capacitor plugin for ESC/POS compatible thermal printers.
 * Supports USB (Android USB Host API), Bluetooth (SPP) and network (raw TCP) connections.
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            }
        )
    }
)
public class ThermalPrinterPlugin extends Plugin {

    private static final String TAG = "ThermalPrinter";
    // Action shared by three places: the PendingIntent built in load, the IntentFilter registered
    // there, and the equality check in usbReceiver. All three must stay identical, or permission
    // results never reach the pending call.
    private static final String ACTION_USB_PERMISSION = "com.calrolio.pos.USB_PERMISSION";
    
    // Standard Bluetooth SPP UUID (Serial Port Profile)
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // ESC/POS Commands
    private static final byte[] CMD_INIT = new byte[]{0x1B, 0x40};           // Initialize printer
    // Written after the payload by printUSB, printBluetooth and printNetwork whenever autoCut is
    // true, which is the default in all three.
    private static final byte[] CMD_CUT = new byte[]{0x1D, 0x56, 0x00};      // Full cut
    private static final byte[] CMD_PARTIAL_CUT = new byte[]{0x1D, 0x56, 0x01}; // Partial cut
    // Sent unchanged by all three cash drawer methods. The (byte) cast is needed because 0xFA is
    // 250, which lies outside Java's signed byte range of -128 to 127.
    private static final byte[] CMD_DRAWER_KICK = new byte[]{0x1B, 0x70, 0x00, 0x19, (byte)0xFA}; // Pulse pin 2
    
    // Assigned once in load. Every USB method reads it through discovery, findDevice or permission
    // checks, so none of them may run before load.
    private UsbManager usbManager;
    // Set only after connectUSB has claimed the interface. isUSBConnected and the auto mode of
    // print require it together with connection.
    private UsbDevice connectedDevice;
    // A non-null connection together with a non-null endpointOut is the condition that printUSB,
    // sendUSBCommand and openCashDrawer check before writing.
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointOut;
    // Kept so that the same interface that was claimed can be released before the connection is
    // closed, in connectUSB, disconnectUSB and handleOnDestroy.
    private UsbInterface usbInterface;
    private PendingIntent permissionIntent;
    // Holds the single call waiting for a USB permission broadcast. usbReceiver resolves it and
    // then resets it to null.
    private PluginCall pendingPermissionCall;
    
    // Bluetooth fields
    private BluetoothSocket bluetoothSocket;
    // Obtained from bluetoothSocket once the connection succeeds. Every Bluetooth write goes
    // through it, and disconnectBluetoothInternal closes it before the socket.
    private OutputStream bluetoothOutputStream;
    // Used only to report the name and address of the connected printer, in isBluetoothConnected.
    private BluetoothDevice connectedBluetoothDevice;

    // Completes requestUSBPermission asynchronously. It resolves with granted true or false and
    // never rejects, so the web side has to read the granted flag rather than catch an error.
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The lock is taken on the anonymous receiver instance, not on the plugin, so it
                // serialises only concurrent runs of this receiver.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null && pendingPermissionCall != null) {
                            JSObject result = new JSObject();
                            result.put("granted", true);
                            result.put("deviceName", device.getDeviceName());
                            pendingPermissionCall.resolve(result);
                        }
                    } else {
                        if (pendingPermissionCall != null) {
                            JSObject result = new JSObject();
                            result.put("granted", false);
                            result.put("error", "USB permission denied");
                            pendingPermissionCall.resolve(result);
                        }
                    }
                    // Cleared after either branch, so a later broadcast finds no call and cannot
                    // resolve the same call a second time.
                    pendingPermissionCall = null;
                }
            }
        }
    };

    @Override
    public void load() {
        super.load();
        // Fetched once. From here on, discovery, lookup by ID, permission checks and openDevice
        // all use this manager.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        
        // Create permission intent. It must be mutable, or Android cannot fill in the device and
        // EXTRA_PERMISSION_GRANTED, and a mutable one needs an Intent that names this app's package.
        // The same PendingIntent is reused for every permission request, and the receiver tells
        // results apart by action only.
        permissionIntent = PendingIntent.getBroadcast(getContext(), 0, 
            new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()),
            PendingIntent.FLAG_MUTABLE);
        
        // Register USB permission receiver
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The three-argument overload with RECEIVER_NOT_EXPORTED exists only from API 33, so older
        // versions use the two-argument call. Not exporting the receiver keeps other apps from
        // sending this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Discover connected USB printers
     */
    @PluginMethod
    public void discoverUSBPrinters(PluginCall call) {
        // Collects only the devices that pass the class check or the vendor check. An empty array
        // is a valid result when nothing qualifies.
        JSArray devices = new JSArray();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();
            
            // Check if device is a printer (class 7)
            boolean isPrinter = false;
            // A device qualifies if any of its interfaces reports the printer class or the
            // vendor-specific class. The loop stops at the first matching interface.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ||
                    intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    isPrinter = true;
                    break;
                }
            }
            
            // Also check for known printer vendors
            boolean isKnownPrinter = isKnownPrinterVendor(device.getVendorId());
            
            if (isPrinter || isKnownPrinter) {
                JSObject deviceInfo = new JSObject();
                deviceInfo.put("name", device.getDeviceName());
                deviceInfo.put("productName", device.getProductName());
                deviceInfo.put("manufacturerName", device.getManufacturerName());
                // Formats IDs as four uppercase hex digits with a prefix, for example 1238 becomes
                // "0x04D6". This is the form that parseHexInt accepts back in requestUSBPermission
                // and connectUSB.
                deviceInfo.put("vendorId", String.format("0x%04X", device.getVendorId()));
                deviceInfo.put("productId", String.format("0x%04X", device.getProductId()));
                deviceInfo.put("serialNumber", device.getSerialNumber());
                // Tells the caller whether requestUSBPermission is still needed before connectUSB
                // will succeed.
                deviceInfo.put("hasPermission", usbManager.hasPermission(device));
                devices.put(deviceInfo);
            }
        }
        
        JSObject result = new JSObject();
        result.put("devices", devices);
        call.resolve(result);
    }

    /**
     * Check if the vendor ID belongs to a known printer manufacturer
     */
    private boolean isKnownPrinterVendor(int vendorId) {
        // Common thermal printer vendor IDs
        int[] knownVendors = {
            0x04B8,  // Epson
            0x0519,  // Star Micronics
            0x0416,  // Winbond
            0x0483,  // STMicroelectronics
            0x1FC9,  // NXP
            0x0DD4,  // Custom Engineering
            0x154F,  // SNBC
            0x0FE6,  // ICS Advent
            0x2730
        };
        
        // Linear search over a short list fixed in source. It returns true on the first equal
        // entry and false when the list is exhausted.
        for (int knownVendor : knownVendors) {
            if (vendorId == knownVendor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request USB permission for a device
     */
    @PluginMethod
    public void requestUSBPermission(PluginCall call) {
        // A missing vendorId or productId defaults to an empty string, which parseHexInt turns
        // into 0.
        String vendorIdStr = call.getString("vendorId", "");
        String productIdStr = call.getString("productId", "");
        
        int vendorId = parseHexInt(vendorIdStr);
        int productId = parseHexInt(productIdStr);
        
        UsbDevice device = findDevice(vendorId, productId);
        
        // A device that is not found resolves with granted false and an error text, the same shape
        // as a denial from usbReceiver, instead of rejecting.
        if (device == null) {
            JSObject result = new JSObject();
            result.put("granted", false);
            result.put("error", "Device not found");
            call.resolve(result);
            return;
        }
        
        // When permission is already held, the call resolves at once and no system dialog or
        // broadcast is involved.
        if (usbManager.hasPermission(device)) {
            JSObject result = new JSObject();
            result.put("granted", true);
            result.put("deviceName", device.getDeviceName());
            call.resolve(result);
            return;
        }
        
        // Store call for async response
        pendingPermissionCall = call;
        // The call stays unresolved here. Its result arrives later through usbReceiver, which
        // reads pendingPermissionCall.
        usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Connect to a USB printer
     */
    @PluginMethod
    public void connectUSB(PluginCall call) {
        String vendorIdStr = call.getString("vendorId", "");
        String productIdStr = call.getString("productId", "");
        
        int vendorId = parseHexInt(vendorIdStr);
        int productId = parseHexInt(productIdStr);
        
        UsbDevice device = findDevice(vendorId, productId);
        
        if (device == null) {
            call.reject("Device not found");
            return;
        }
        
        // Permission must already have been obtained through requestUSBPermission. This method
        // never asks for it itself.
        if (!usbManager.hasPermission(device)) {
            call.reject("USB permission not granted");
            return;
        }
        
        try {
            // Release any previous connection, and clear its endpoint so the search below starts afresh
            if (connection != null) {
                if (usbInterface != null) connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
            usbInterface = null;
            endpointOut = null;
            
            // Find the output endpoint
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                // Takes the first OUT endpoint of the first interface that has one, and remembers
                // that interface for claiming and releasing.
                UsbInterface intf = device.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = intf.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbInterface = intf;
                        endpointOut = endpoint;
                        // This break leaves only the endpoint loop. The check below is what stops
                        // the interface loop once an endpoint has been found.
                        break;
                    }
                }
                if (endpointOut != null) break;
            }
            
            // At this point any earlier connection has already been released and the fields
            // cleared, so a failure here leaves the plugin without a USB connection.
            if (endpointOut == null) {
                call.reject("No output endpoint found");
                return;
            }
            
            // Open connection
            connection = usbManager.openDevice(device);
            if (connection == null) {
                call.reject("Failed to open USB connection");
                return;
            }
            
            // Claim interface
            if (!connection.claimInterface(usbInterface, true)) {
                call.reject("Failed to claim USB interface");
                // The connection is closed and nulled on a failed claim, so printUSB and
                // isUSBConnected do not treat a half-open device as connected.
                connection.close();
                connection = null;
                return;
            }
            
            // Assigned only after the device has been opened and claimed, which keeps
            // isUSBConnected false on every early return above.
            connectedDevice = device;
            
            // Send initialization command
            connection.bulkTransfer(endpointOut, CMD_INIT, CMD_INIT.length, 1000);
            
            JSObject result = new JSObject();
            result.put("connected", true);
            result.put("deviceName", device.getDeviceName());
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "USB connection error", e);
            call.reject("Connection failed: " + e.getMessage());
        }
    }

    /**
     * Disconnect from USB printer
     */
    @PluginMethod
    public void disconnectUSB(PluginCall call) {
        // With no open connection this skips the release and close, but it still clears the fields
        // and resolves disconnected true.
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
            connection = null;
        }
        connectedDevice = null;
        endpointOut = null;
        usbInterface = null;
        
        JSObject result = new JSObject();
        result.put("disconnected", true);
        call.resolve(result);
    }

    /**
     * Print data to USB printer
     */
    @PluginMethod
    public void printUSB(PluginCall call) {
        // Defaults to true, so a receipt is cut unless the caller passes autoCut false.
        Boolean autoCut = call.getBoolean("autoCut", true);
        
        if (connection == null || endpointOut == null) {
            call.reject("Not connected to a USB printer");
            return;
        }
        
        try {
            // Initialize printer
            connection.bulkTransfer(endpointOut, CMD_INIT, CMD_INIT.length, 1000);
            
            // Convert data to bytes
            byte[] printData = parseBytesOrData(call);
            
            // Send print data
            int sent = connection.bulkTransfer(endpointOut, printData, printData.length, 5000);
            // bulkTransfer returns a negative value on failure. On success, sent counts only
            // payload bytes: for a 100-byte payload bytesWritten is 100, even though the 2 init
            // bytes and the 3 cut bytes also go out.
            if (sent < 0) {
                call.reject("Failed to send print data");
                return;
            }
            
            // Auto cut if requested
            if (autoCut) {
                connection.bulkTransfer(endpointOut, CMD_CUT, CMD_CUT.length, 1000);
            }
            
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("bytesWritten", sent);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Print error", e);
            call.reject("Print failed: " + e.getMessage());
        }
    }

    /**
     * Send raw ESC/POS command to printer
     */
    @PluginMethod
    public void sendUSBCommand(PluginCall call) {
        JSArray commandArray = call.getArray("command");
        
        if (connection == null || endpointOut == null) {
            call.reject("Not connected to a USB printer");
            return;
        }
        
        try {
            // Each element is narrowed to its low 8 bits, so 200 is sent as the byte 0xC8 (the
            // signed value -56) and 256 is sent as 0.
            byte[] command = new byte[commandArray.length()];
            for (int i = 0; i < commandArray.length(); i++) {
                command[i] = (byte) commandArray.getInt(i);
            }
            
            int sent = connection.bulkTransfer(endpointOut, command, command.length, 1000);
            
            JSObject result = new JSObject();
            // A failed transfer still resolves rather than rejects, with success false and the
            // negative return value in bytesWritten.
            result.put("success", sent >= 0);
            result.put("bytesWritten", sent);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Command error", e);
            call.reject("Command failed: " + e.getMessage());
        }
    }

    /**
     * Open cash drawer connected via printer
     */
    @PluginMethod
    public void openCashDrawer(PluginCall call) {
        // Works only on the USB connection. The Bluetooth and network drawer calls are separate
        // methods.
        if (connection == null || endpointOut == null) {
            call.reject("Not connected to a USB printer");
            return;
        }
        
        try {
            // Send cash drawer kick command
            int sent = connection.bulkTransfer(endpointOut, CMD_DRAWER_KICK, 
                CMD_DRAWER_KICK.length, 1000);
            
            JSObject result = new JSObject();
            // Success reflects only whether bulkTransfer returned a non-negative count.
            result.put("success", sent >= 0);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Cash drawer error", e);
            call.reject("Cash drawer failed: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and this catch keeps that from interrupting the cleanup below.
        try {
            getContext().unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            // Receiver not registered
        }
        
        // The interface is released and the connection closed without nulling the fields, because
        // the plugin is being torn down.
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        
        // Clean up Bluetooth connection
        disconnectBluetoothInternal();
        
        super.handleOnDestroy();
    }

    // ========== Helper Methods ==========

    private UsbDevice findDevice(int vendorId, int productId) {
        // Returns the first attached device whose vendor and product IDs both match. HashMap
        // iteration order is unspecified, so with two identical printers attached the choice
        // between them is arbitrary.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    /**
     * Parse hex string to integer - supports formats like "0x0FE6" or "0FE6"
     */
    private int parseHexInt(String hex) {
        // Null or empty input gives 0. With that value, findDevice can match only a device that
        // reports vendor or product ID 0.
        if (hex == null || hex.isEmpty()) {
            return 0;
        }
        String cleaned = hex.trim();
        // Only a leading prefix is stripped, in either case. Surrounding spaces were already
        // removed by trim.
        if (cleaned.startsWith("0x") || cleaned.startsWith("0X")) {
            cleaned = cleaned.substring(2);
        }
        try {
            // Worked example: "0x0FE6" becomes "0FE6", which parses to 4070. A bare "0FE6" gives
            // the same value.
            return Integer.parseInt(cleaned, 16);
        } catch (NumberFormatException e) {
            // Try parsing as decimal if hex fails
            try {
                return Integer.parseInt(cleaned);
            } catch (NumberFormatException e2) {
                // Text that is not a number, such as "zz", becomes 0 instead of throwing an
                // exception.
                return 0;
            }
        }
    }

    /**
     * Parse data from PluginCall - supports both "data" (string) and "bytes" (array)
     */
    private byte[] parseBytesOrData(PluginCall call) throws Exception {
        // First try bytes array
        JSArray bytesArray = call.getArray("bytes");
        // When both keys are present, "bytes" wins and "data" is ignored.
        if (bytesArray != null) {
            byte[] result = new byte[bytesArray.length()];
            for (int i = 0; i < bytesArray.length(); i++) {
                // Elements are narrowed to 8 bits in the same way as in sendUSBCommand, so values
                // outside 0 to 255 keep only their low byte.
                result[i] = (byte) bytesArray.getInt(i);
            }
            return result;
        }
        
        // Fall back to string data
        String data = call.getString("data", "");
        // A missing "data" gives a zero-length payload, so a print call then sends only init and
        // the optional cut. UTF-8 turns non-ASCII characters into several bytes, for example "é"
        // into two, and those bytes are counted in bytesWritten.
        return data.getBytes("UTF-8");
    }

    // ========== Bluetooth Methods ==========

    /**
     * Scan for Bluetooth devices (paired devices)
     */
    @PluginMethod
    public void scanBluetoothDevices(PluginCall call) {
        // Prompts for the four permissions under the bluetooth alias. Capacitor then resumes in
        // the method named by the string, so that string must match handleBluetoothPermission if
        // the method is ever renamed.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetooth", call, "handleBluetoothPermission");
            return;
        }
        performBluetoothScan(call);
    }

    @PermissionCallback
    private void handleBluetoothPermission(PluginCall call) {
        // The permission state is checked again after the prompt. A denial resolves with an empty
        // list and an error text rather than rejecting.
        if (getPermissionState("bluetooth") == PermissionState.GRANTED) {
            performBluetoothScan(call);
        } else {
            JSObject result = new JSObject();
            result.put("devices", new JSArray());
            result.put("error", "Bluetooth permission denied");
            call.resolve(result);
        }
    }

    // Lists only devices that are already bonded and runs no discovery, so a printer must be
    // paired beforehand to appear. Every outcome resolves, never rejects, with error set on each
    // failure path.
    private void performBluetoothScan(PluginCall call) {
        JSArray devices = new JSArray();
        
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            
            // getDefaultAdapter returns null when the hardware has no Bluetooth.
            if (adapter == null) {
                JSObject result = new JSObject();
                result.put("devices", devices);
                result.put("error", "Bluetooth not available on this device");
                call.resolve(result);
                return;
            }
            
            if (!adapter.isEnabled()) {
                JSObject result = new JSObject();
                result.put("devices", devices);
                result.put("error", "Bluetooth is disabled. Please enable Bluetooth.");
                call.resolve(result);
                return;
            }
            
            // Get paired (bonded) devices
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    JSObject deviceInfo = new JSObject();
                    // Use null-safe name retrieval - some devices return null
                    String deviceName = device.getName();
                    deviceInfo.put("name", deviceName != null ? deviceName : "Unknown");
                    deviceInfo.put("address", device.getAddress());
                    deviceInfo.put("isPaired", true);
                    
                    // Safely get device class - may be null
                    int deviceClass = 0;
                    if (device.getBluetoothClass() != null) {
                        // Only the major class is reported, as an int. A device without a class
                        // reports 0.
                        deviceClass = device.getBluetoothClass().getMajorDeviceClass();
                    }
                    deviceInfo.put("deviceClass", deviceClass);
                    
                    devices.put(deviceInfo);
                }
            }
            
            JSObject result = new JSObject();
            result.put("devices", devices);
            result.put("count", devices.length());
            call.resolve(result);
            
        } catch (SecurityException e) {
            Log.e(TAG, "Bluetooth permission error: " + e.getMessage());
            JSObject result = new JSObject();
            result.put("devices", devices);
            result.put("error", "Bluetooth permission required");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Bluetooth scan error: " + e.getMessage());
            JSObject result = new JSObject();
            result.put("devices", devices);
            result.put("error", "Bluetooth scan failed: " + e.getMessage());
            call.resolve(result);
        }
    }

    /**
     * Connect to a Bluetooth printer by MAC address
     */
    @PluginMethod
    public void connectBluetooth(PluginCall call) {
        String address = call.getString("address", "");
        
        // An empty address is rejected before any adapter or permission work is done.
        if (address.isEmpty()) {
            call.reject("Bluetooth address is required");
            return;
        }
        
        // Unlike scanBluetoothDevices, this method does not prompt for permission. It rejects, so
        // the caller has to scan or request permission first.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("Bluetooth permission not granted");
            return;
        }
        
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            
            if (adapter == null) {
                call.reject("Bluetooth not available on this device");
                return;
            }
            
            if (!adapter.isEnabled()) {
                call.reject("Bluetooth is disabled. Please enable Bluetooth.");
                return;
            }
            
            // Close any existing connection
            disconnectBluetoothInternal();
            
            // Get device and connect
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device == null) {
                call.reject("Bluetooth device not found");
                return;
            }
            
            // Create RFCOMM socket
            bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            
            // Cancel discovery to speed up connection
            adapter.cancelDiscovery();
            
            // Connect to the device
            bluetoothSocket.connect();
            bluetoothOutputStream = bluetoothSocket.getOutputStream();
            // Stored only after the stream has been obtained, so a failed connect never leaves a
            // device recorded as connected.
            connectedBluetoothDevice = device;
            
            // Send initialization command
            bluetoothOutputStream.write(CMD_INIT);
            bluetoothOutputStream.flush();
            
            JSObject result = new JSObject();
            result.put("connected", true);
            // getName can be null, as noted in performBluetoothScan, so deviceName in the result
            // may be null.
            result.put("deviceName", device.getName());
            result.put("address", device.getAddress());
            call.resolve(result);
            
        } catch (SecurityException e) {
            Log.e(TAG, "Bluetooth permission error: " + e.getMessage());
            call.reject("Bluetooth permission required: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Bluetooth connection error: " + e.getMessage());
            // Closes the socket that was created but not connected, so the socket checks in print
            // and printBluetooth do not treat it as connected.
            disconnectBluetoothInternal();
            call.reject("Failed to connect to Bluetooth printer: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Bluetooth connection error: " + e.getMessage());
            disconnectBluetoothInternal();
            call.reject("Connection failed: " + e.getMessage());
        }
    }

    /**
     * Disconnect from Bluetooth printer
     */
    @PluginMethod
    public void disconnectBluetooth(PluginCall call) {
        disconnectBluetoothInternal();
        
        JSObject result = new JSObject();
        result.put("disconnected", true);
        call.resolve(result);
    }

    // The stream and the socket are closed in separate try blocks, so a failure closing one does
    // not skip closing the other. Callers in this class rely on it not throwing.
    private void disconnectBluetoothInternal() {
        try {
            if (bluetoothOutputStream != null) {
                bluetoothOutputStream.close();
                bluetoothOutputStream = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error closing Bluetooth output stream: " + e.getMessage());
        }
        
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error closing Bluetooth socket: " + e.getMessage());
        }
        
        connectedBluetoothDevice = null;
    }

    /**
     * Print data via Bluetooth printer
     */
    @PluginMethod
    public void printBluetooth(PluginCall call) {
        Boolean autoCut = call.getBoolean("autoCut", true);
        
        // All three conditions are needed: a socket that exists but is no longer connected, or a
        // missing stream, is treated as not connected.
        if (bluetoothSocket == null || !bluetoothSocket.isConnected() || bluetoothOutputStream == null) {
            call.reject("Not connected to a Bluetooth printer");
            return;
        }
        
        try {
            // Initialize printer
            bluetoothOutputStream.write(CMD_INIT);
            
            // Convert data to bytes
            byte[] printData = parseBytesOrData(call);
            
            // Send print data
            bluetoothOutputStream.write(printData);
            
            // Auto cut if requested
            if (autoCut) {
                bluetoothOutputStream.write(CMD_CUT);
            }
            
            // A single flush after init, payload and cut pushes the whole job out together.
            bluetoothOutputStream.flush();
            
            JSObject result = new JSObject();
            result.put("success", true);
            // Counts payload bytes only. A 100-byte payload reports 100 although 2 init bytes and
            // possibly 3 cut bytes were also written.
            result.put("bytesWritten", printData.length);
            call.resolve(result);
            
        } catch (IOException e) {
            Log.e(TAG, "Bluetooth print error: " + e.getMessage());
            call.reject("Print failed: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Bluetooth print error: " + e.getMessage());
            call.reject("Print failed: " + e.getMessage());
        }
    }

    /**
     * Send raw ESC/POS command to Bluetooth printer
     */
    @PluginMethod
    public void sendBluetoothCommand(PluginCall call) {
        JSArray commandArray = call.getArray("command");
        
        if (bluetoothSocket == null || !bluetoothSocket.isConnected() || bluetoothOutputStream == null) {
            call.reject("Not connected to a Bluetooth printer");
            return;
        }
        
        try {
            // Elements are narrowed to their low 8 bits, so 200 becomes 0xC8 and 256 becomes 0.
            byte[] command = new byte[commandArray.length()];
            for (int i = 0; i < commandArray.length(); i++) {
                command[i] = (byte) commandArray.getInt(i);
            }
            
            bluetoothOutputStream.write(command);
            bluetoothOutputStream.flush();
            
            JSObject result = new JSObject();
            result.put("success", true);
            // Reports the array length, because OutputStream.write returns no count.
            result.put("bytesWritten", command.length);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Bluetooth command error: " + e.getMessage());
            call.reject("Command failed: " + e.getMessage());
        }
    }

    /**
     * Open cash drawer via Bluetooth printer
     */
    @PluginMethod
    public void openBluetoothCashDrawer(PluginCall call) {
        if (bluetoothSocket == null || !bluetoothSocket.isConnected() || bluetoothOutputStream == null) {
            call.reject("Not connected to a Bluetooth printer");
            return;
        }
        
        try {
            // Sent without init. The flush pushes the pulse out immediately.
            bluetoothOutputStream.write(CMD_DRAWER_KICK);
            bluetoothOutputStream.flush();
            
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
            
        } catch (IOException e) {
            Log.e(TAG, "Bluetooth cash drawer error: " + e.getMessage());
            call.reject("Cash drawer failed: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Bluetooth cash drawer error: " + e.getMessage());
            call.reject("Cash drawer failed: " + e.getMessage());
        }
    }

    // ========== Connection Status Methods ==========

    /**
     * Check if Bluetooth printer is connected
     */
    @PluginMethod
    public void isBluetoothConnected(PluginCall call) {
        // Reflects only the socket state. Name and address come from the device that
        // connectBluetooth stored.
        boolean connected = bluetoothSocket != null && bluetoothSocket.isConnected();
        JSObject result = new JSObject();
        result.put("connected", connected);
        if (connected && connectedBluetoothDevice != null) {
            result.put("deviceName", connectedBluetoothDevice.getName());
            result.put("address", connectedBluetoothDevice.getAddress());
        }
        call.resolve(result);
    }

    /**
     * Check if USB printer is connected
     */
    @PluginMethod
    public void isUSBConnected(PluginCall call) {
        // True only after connectUSB has succeeded, since only that path sets both fields, and
        // disconnectUSB clears both.
        boolean connected = (connection != null && connectedDevice != null);
        JSObject result = new JSObject();
        result.put("connected", connected);
        if (connected) {
            result.put("deviceName", connectedDevice.getDeviceName());
            result.put("productName", connectedDevice.getProductName());
        }
        call.resolve(result);
    }

    /**
     * Print data - auto-detects connected printer (Bluetooth or USB)
     */
    @PluginMethod
    public void print(PluginCall call) {
        // Defaults to "auto". Explicit values must be exactly "bluetooth" or "usb", and anything
        // else is rejected below.
        String connectionType = call.getString("connectionType", "auto");
        
        // Auto-detect connection type
        if ("auto".equals(connectionType)) {
            // Bluetooth is checked first, so when both transports are connected, auto mode prints
            // over Bluetooth.
            if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                connectionType = "bluetooth";
            } else if (connection != null && connectedDevice != null) {
                connectionType = "usb";
            } else {
                call.reject("No printer connected. Connect to a USB or Bluetooth printer first.");
                return;
            }
        }
        
        // Forward to appropriate print method
        if ("bluetooth".equals(connectionType)) {
            // Bluetooth print
            printBluetooth(call);
        } else if ("usb".equals(connectionType)) {
            // USB print
            printUSB(call);
        } else {
            call.reject("Unknown connection type: " + connectionType);
        }
    }

    /**
     * Print to a network printer via TCP/IP (RAW / port 9100)
     */
    @PluginMethod
    public void printNetwork(PluginCall call) {
        String address = call.getString("address", "");
        // Defaults to raw port 9100. The null checks in connect below fall back to the same
        // defaults.
        Integer port = call.getInt("port", 9100);
        Integer timeoutMs = call.getInt("timeoutMs", 6000);
        Boolean autoCut = call.getBoolean("autoCut", true);

        if (address == null || address.trim().isEmpty()) {
            call.reject("Address is required");
            return;
        }

        try {
            // Convert data to bytes
            byte[] printData = parseBytesOrData(call);

            // A new socket is opened for each job. timeoutMs limits only the connect step, not the
            // writes.
            // The socket is closed right after flush, or on any failure, so no network connection
            // outlives the call.
            try (Socket socket = new Socket()) {
                // Socket.connect treats a timeout of 0 as waiting forever, and a negative value
                // throws IllegalArgumentException, which the outer catch turns into a rejection.
                // An address that cannot be resolved fails here with UnknownHostException.
                socket.connect(
                    new InetSocketAddress(address.trim(), port != null ? port : 9100),
                    timeoutMs != null ? timeoutMs : 6000
                );

                OutputStream os = socket.getOutputStream();

                // Init printer
                os.write(CMD_INIT);

                // Send data
                os.write(printData);

                // Cut if requested
                if (autoCut != null && autoCut) {
                    os.write(CMD_CUT);
                }

                os.flush();
            }

            // Resolved only after try-with-resources has closed the socket. bytesWritten counts
            // the payload alone, as on the other transports.
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("bytesWritten", printData.length);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Network print error", e);
            call.reject("Network print failed: " + e.getMessage());
        }
    }

    /**
     * Send cash drawer kick to a network printer (RAW / port 9100)
     */
    @PluginMethod
    public void openNetworkCashDrawer(PluginCall call) {
        // Uses the same port and timeout defaults as printNetwork.
        String address = call.getString("address", "");
        Integer port = call.getInt("port", 9100);
        Integer timeoutMs = call.getInt("timeoutMs", 6000);

        if (address == null || address.trim().isEmpty()) {
            call.reject("Address is required");
            return;
        }

        try {
            // Opens its own socket, as printNetwork does. Unlike printNetwork it sends no init
            // before the kick, and the socket is closed right after the flush.
            try (Socket socket = new Socket()) {
                socket.connect(
                    new InetSocketAddress(address.trim(), port != null ? port : 9100),
                    timeoutMs != null ? timeoutMs : 6000
                );

                OutputStream os = socket.getOutputStream();
                os.write(CMD_DRAWER_KICK);
                os.flush();
            }

            // Success means the bytes were written and flushed to the socket. No reply is read
            // from the printer.
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Network cash drawer error", e);
            call.reject("Network cash drawer failed: " + e.getMessage());
        }
    }

}
