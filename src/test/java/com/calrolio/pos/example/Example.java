/*
 * Runs the thermal printer plugin from the command line inside a Robolectric Android environment,
 * printing how each call settled and which bytes each attached printer received. main hands the
 * class to JUnit so that the Robolectric runner builds the Android classes before run() starts.
 * run() keeps one activity, bridge and set of printers for the whole session, so a connection made
 * by one input line stays open for the lines after it. After every call it answers any waiting USB
 * dialog and at most one new Android permission request, then reports the outcome.
 */
package com.calrolio.pos.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.calrolio.pos.plugins.ThermalPrinterPlugin;
import com.calrolio.pos.stubs.BluetoothPrinters;
import com.calrolio.pos.stubs.UsbPrinters;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part: creates the bridge and registers the plugin as Capacitor does at start,
 * attaches the printer stand-ins, then calls the plugin as the web app would, one line of
 * standard input a call: {@code methodName {json options}}. Every permission prompt is allowed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Runs only in the process that JUnit starts, so the exit code is the only result a shell
     * sees: 0 when run() passed, 1 with each failure's stack trace on standard error otherwise.
     */
    public static void main(String[] args) {
        // A value passed on the command line with -D is kept; the default is set only when none
        // was given, and it must be set before the runner starts.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the plugin loads against
        // a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge bridge = new Bridge(activity);
        bridge.registerPlugin(ThermalPrinterPlugin.class);

        UsbPrinters usb = UsbPrinters.of(activity);
        // One device of each class, printer, vendor-specific and HID, so discovery output shows
        // which kinds the plugin lists.
        List<UsbDevice> usbDevices = List.of(
            UsbPrinters.device(0x04B8, 0x0202, UsbConstants.USB_CLASS_PRINTER, true),
            UsbPrinters.device(0x0519, 0x0003, UsbConstants.USB_CLASS_VENDOR_SPEC, true),
            UsbPrinters.device(0x046D, 0xC31C, UsbConstants.USB_CLASS_HID, true));
        // The false argument adds each device without USB permission, so the first USB call opens
        // the dialog that usb.answerPermission answers below.
        usbDevices.forEach(device -> usb.addOrUpdateUsbDevice(device, false));
        // Map.of gives no iteration order, so the printers' output lines may come in either order.
        Map<String, String> bluetoothPrinters = Map.of(
            "Printer A", "00:11:22:33:44:55", "Printer B", "66:77:88:99:AA:BB");
        bluetoothPrinters.forEach(BluetoothPrinters::pair);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The last Android permission request already answered; getLastRequestedPermission keeps
        // returning it on later lines, and this check keeps it from being granted and reported
        // twice.
        PermissionsRequest answered = null;
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 2 splits only at the first space, so spaces inside the JSON options
            // stay intact; a line with no options gets "{}".
            String[] parts = line.trim().split(" ", 2);
            // A blank line trims to "" and splits into [""], so it is skipped rather than sent as
            // a method with an empty name.
            if (parts[0].isEmpty()) {
                continue;
            }
            PluginCall call;
            try {
                JSObject options = new JSObject(parts.length > 1 ? parts[1] : "{}");
                call = bridge.callPluginMethod("ThermalPrinter", parts[0], options);
            } catch (JSONException e) {
                System.out.println(parts[0] + " -> reject " + e.getMessage());
                continue;
            }
            // Says yes to a USB dialog the call opened; it is called on every line and does
            // nothing when no dialog is waiting.
            usb.answerPermission(activity, true);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                // The grant must be recorded on the application before the callback runs, because
                // Plugin.getPermissionState rereads it through checkSelfPermission.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] grants = new int[request.requestedPermissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }

            // Printed after the permission answers, so a call that waited on a dialog shows its
            // final outcome; a call still unsettled prints as resolve null.
            System.out.println(parts[0] + " -> " + (call.getErrorMessage() != null
                ? "reject " + call.getErrorMessage() : "resolve " + call.getResult()));
            // received() drains what it returns, so each block lists only bytes that arrived
            // during this line's call.
            for (UsbDevice device : usbDevices) {
                printReceived(String.format("USB 0x%04X/0x%04X", device.getVendorId(), device.getProductId()),
                    usb.received(device));
            }
            for (Map.Entry<String, String> printer : bluetoothPrinters.entrySet()) {
                printReceived(printer.getKey(), BluetoothPrinters.received(printer.getValue()));
            }
        }
        // Runs once standard input ends, closing the plugin's printer links before the process
        // exits.
        bridge.onDestroy();
    }

    /**
     * Skips printers that received nothing; %02X on a byte prints its unsigned value, so -1 shows
     * as FF.
     */
    private static void printReceived(String printer, byte[] bytes) {
        if (bytes.length > 0) {
            StringBuilder line = new StringBuilder("  " + printer + " got:");
            for (byte b : bytes) {
                line.append(String.format(" %02X", b));
            }
            System.out.println(line);
        }
    }
}
