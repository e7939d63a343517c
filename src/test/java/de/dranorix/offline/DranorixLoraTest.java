/*
 * Drives the DranorixLora plugin through WebLayer under Robolectric, with USB and Bluetooth played
 * by shadows. SerialBridge stands in for a USB serial board: it records control transfers and
 * written chunks and hands queued bytes to bulk reads. UsbDeviceIds makes device ids follow the
 * device path, and ConfirmedWrites, used by one test, delays each GATT write confirmation. Each
 * test first calls start, optionally registering event listeners, then attaches devices or
 * connects a BLE board, calls plugin methods, and checks answers, rejections and events. Because
 * SerialBridge's lists are static, reset clears them after each test and disconnects any open
 * link.
 */
package de.dranorix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.getcapacitor.JSObject;

import de.dranorix.offline.example.WebLayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DranorixLoraTest.SerialBridge.class, DranorixLoraTest.UsbDeviceIds.class })
public class DranorixLoraTest {
    private static final String LORA = "DranorixLora";
    // Boards advertising this UUID are expected to be listed with the hint "Nordic UART (NUS)".
    private static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    // Boards advertising this UUID are expected to be listed as "Meshtastic BLE".
    private static final UUID MESHTASTIC = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd");
    private static final String[] BLE_PERMISSIONS = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };

    private final Application app = RuntimeEnvironment.getApplication();
    // Maps an event name to the callback id that web.listen returned for it. event() reads from
    // that id.
    private final Map<String, String> listeners = new HashMap<>();
    private WebLayer web;

    /** Plays a USB serial bridge: records control transfers, takes OUT chunks, hands out IN bytes. */
    @Implements(UsbDeviceConnection.class)
    public static class SerialBridge extends ShadowUsbDeviceConnection {
        /**
         * Static, so the list is shared by every connection and test. Each entry holds type,
         * request, value and index in hex, followed by any data bytes.
         */
        static final List<String> control = new CopyOnWriteArrayList<>();
        static final List<byte[]> written = new CopyOnWriteArrayList<>();
        /**
         * The connection that last claimed an interface, which the tests take as the board the
         * plugin currently talks to.
         */
        static volatile SerialBridge latest;
        final LinkedBlockingDeque<byte[]> incoming = new LinkedBlockingDeque<>();
        /**
         * Threads that have made an IN read on this connection. The board-switch test expects
         * exactly one.
         */
        final Set<Thread> readers = ConcurrentHashMap.newKeySet();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            latest = this;
            return super.claimInterface(intf, force);
        }

        @Implementation
        @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            StringBuilder data = new StringBuilder();
            // Only the first length bytes are written as hex. A null buffer adds nothing, and the
            // trim below then drops the trailing space.
            for (int i = 0; buffer != null && i < length; i++) data.append(String.format("%02X", buffer[i]));
            control.add(String.format(Locale.ROOT, "%02X %02X %04X %04X %s", type, request, value, index, data).trim());
            // Every control transfer reports full success.
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // The chunk is copied to its length, so later assertions see each write's real
                // size even if the plugin reuses its buffer.
                written.add(Arrays.copyOf(buffer, length));
                return length;
            }
            readers.add(Thread.currentThread());
            try {
                // Waits up to the read's own timeout. -1 stands for a read that got nothing.
                byte[] data = incoming.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) return -1;
                // Bytes that do not fit are pushed back to the head of the queue. With 10 bytes
                // and length 4, 4 are returned and 6 stay first in line, so order is kept.
                if (data.length > length) incoming.offerFirst(Arrays.copyOfRange(data, length, data.length));
                int n = Math.min(length, data.length);
                System.arraycopy(data, 0, buffer, 0, n);
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }

    /** Plays a board that confirms each write with response 100 ms later; until then the stack is busy. */
    @Implements(BluetoothGatt.class)
    public static class ConfirmedWrites extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt gatt;
        /**
         * Volatile because the confirmation thread clears it while the plugin's thread checks it.
         */
        private volatile boolean busy;

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            // A second write before the confirmation is refused as busy, as a real stack does.
            if (busy) return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
            busy = true;
            new Thread(() -> {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
                // Cleared before the callback runs, so a write issued from within
                // onCharacteristicWrite is not refused.
                busy = false;
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }).start();
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    /** Android numbers a USB device from its path, /dev/bus/usb/BBB/DDD, as bus * 1000 + device. */
    @Implements(UsbDevice.class)
    public static class UsbDeviceIds {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    @After
    public void reset() {
        SerialBridge.control.clear();
        SerialBridge.written.clear();
        // Closes any link the test left open.
        if (web != null) web.call(LORA, "disconnect", "{}");
    }

    private void start(String... events) {
        web = WebLayer.start();
        // Listeners are registered before any call so no event is missed. listen returns only once
        // the plugin holds the listener.
        for (String event : events) listeners.put(event, web.listen(LORA, event));
    }

    private JSObject event(String name) {
        // Null when nothing arrives within next's default 8 s.
        JSObject message = web.next(listeners.get(name));
        return message != null ? message.getJSObject("data") : null;
    }

    // On a rejection the answer has "error" instead of "data", so this returns null.
    private JSObject data(String method, String json) {
        return web.call(LORA, method, json).getJSObject("data");
    }

    private String rejection(String method, String json) {
        JSObject answer = web.call(LORA, method, json);
        // The whole answer is the failure message, so an unexpected success shows what came back.
        assertFalse(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    /** A USB device with one interface per class; COMM interfaces get an interrupt endpoint, others bulk IN/OUT. */
    private UsbDevice attach(int device, int vendorId, String product, boolean permission, int... interfaceClasses) {
        // Interface i gets class interfaceClasses[i]. 0xFF stands for a vendor-specific bulk
        // interface.
        Parcelable[] interfaces = new Parcelable[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            UsbInterface iface = new UsbInterface(i, 0, null, interfaceClasses[i], 0, 0);
            // Bulk endpoints have 64-byte packets, which sets the chunk sizes asserted in the USB
            // send test.
            iface.setEndpoints(interfaceClasses[i] == UsbConstants.USB_CLASS_COMM
                ? new Parcelable[] { new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10) }
                : new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
            interfaces[i] = iface;
        }
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(interfaces);
        // The path ends in the device number, so device 9 becomes id 1009 through UsbDeviceIds.
        // The product id is always 0x0001, which the names show as "VVVV:0001".
        UsbDevice usb = new UsbDevice.Builder(String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", device), vendorId, 0x0001,
            0, 0, 0, "Hersteller", product, "1.0", new UsbConfiguration[] { config }, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The permission flag decides hasPermission in the listing and whether connecting must
        // first ask the user.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, permission);
        return usb;
    }

    private static JSObject byKey(JSONArray devices, String key, String value) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            // Returns the first device whose key matches. A missing device fails the test and
            // shows the whole list.
            if (value.equals(devices.getJSONObject(i).getString(key))) return JSObject.fromJSONObject(devices.getJSONObject(i));
        }
        throw new AssertionError(value + " fehlt in " + devices);
    }

    @Test
    public void statusAndUsbListingNameEachChip() throws Exception {
        start();
        attach(2, 0x10C4, "CP2102 USB to UART", true, 0xFF);
        attach(3, 0x1A86, null, false, 0xFF);
        attach(4, 0x0403, null, false, 0xFF);
        attach(5, 0x2E8A, null, false, UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA);
        attach(6, 0x1234, "  ", false, 0xFF);
        JSObject status = data("getStatus", "{}");
        assertFalse(status.getBool("connected"));
        assertEquals("none", status.getString("transport"));
        assertEquals(115200, (int) status.getInteger("baudRate"));

        JSONArray devices = data("listUsbDevices", "{}").getJSONArray("devices");
        assertEquals(5, devices.length());
        JSObject cp = byKey(devices, "id", "1002");
        assertEquals(1002, (int) cp.getInteger("deviceId"));
        assertEquals("/dev/bus/usb/001/002", cp.getString("deviceName"));
        assertEquals("CP2102 USB to UART (CP210x · 10C4:0001)", cp.getString("name"));
        assertTrue(cp.getBool("hasPermission"));
        assertEquals("CH340/CH341", byKey(devices, "id", "1003").getString("chipHint"));
        assertEquals("FTDI", byKey(devices, "id", "1004").getString("chipHint"));
        assertEquals("CDC-ACM", byKey(devices, "id", "1005").getString("chipHint"));
        JSObject bulk = byKey(devices, "id", "1006");
        assertEquals("USB-LoRa USB-Bulk (1234:0001)", bulk.getString("name"));
        assertFalse(bulk.getBool("hasPermission"));

        // A USB-only scan returns the same list under usbDevices and devices, and no BLE devices.
        JSObject scan = data("scanDevices", "{\"transport\":\"usb\"}");
        assertEquals(devices.toString(), scan.getJSONArray("usbDevices").toString());
        assertEquals(devices.toString(), scan.getJSONArray("devices").toString());
        assertEquals(0, scan.getJSONArray("bleDevices").length());
    }

    private BluetoothAdapter bluetoothOn() {
        // Both runtime permissions are granted and the adapter switched on, so BLE scans run
        // instead of answering at once.
        shadowOf(app).grantPermissions(BLE_PERMISSIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    private static byte[] advert(UUID service, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (service != null) {
            // The length byte is 17: one type byte plus the 16 UUID bytes.
            out.write(17);
            out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
            long[] halves = { service.getLeastSignificantBits(), service.getMostSignificantBits() };
            // A 128-bit UUID goes on air low byte first: the least significant half, then the most
            // significant half, each from its lowest byte up.
            for (long half : halves) for (int i = 0; i < 8; i++) out.write((int) (half >>> (8 * i)));
        }
        if (name != null) {
            // The length uses the char count, which equals the byte count for the ASCII names used
            // here.
            out.write(name.length() + 1);
            out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
            out.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    public void bleScanListsBondedAndAdvertisedLoraDevicesAfterTheWindow() throws Exception {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice rak = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(rak).setName("RAK4631");
        BluetoothDevice headset = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(headset).setName("Kopfhoerer");
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(List.of(rak, headset)));
        start();
        attach(7, 0x10C4, null, true, 0xFF);

        for (String method : new String[] { "scanBleDevices", "scanDevices" }) {
            String call = web.send(LORA, method, "{}");
            // No answer within 300 ms: the scan answers only after its window, so scan results can
            // still be injected below.
            assertNull(web.next(call, 300));
            // The callback the plugin registered with the shadowed LE scanner.
            ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"),
                ScanRecord.parseFromBytes(advert(MESHTASTIC, null)), -70, 0L));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:04"),
                ScanRecord.parseFromBytes(advert(NUS, "Sensor")), -60, 0L));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:05"),
                ScanRecord.parseFromBytes(advert(null, "Uhr")), -50, 0L));
            JSObject answer = web.next(call).getJSObject("data");
            JSONArray devices = answer.getJSONArray("devices");
            int usb = "scanDevices".equals(method) ? 1 : 0;
            assertEquals(3 + usb, devices.length());
            if (usb == 1) {
                assertEquals("usb", devices.getJSONObject(0).getString("transport"));
                assertEquals(3, answer.getJSONArray("bleDevices").length());
            }
            assertEquals("RAK4631 (Gekoppelt)", byKey(devices, "id", "AA:BB:CC:DD:EE:01").getString("name"));
            JSObject meshtastic = byKey(devices, "id", "AA:BB:CC:DD:EE:03");
            // Without an advertised name, the name is built from the last two address bytes.
            assertEquals("BLE-LoRa EE:03", meshtastic.getString("name"));
            assertEquals("Meshtastic BLE", meshtastic.getString("serviceHint"));
            assertEquals(-70, (int) meshtastic.getInteger("rssi"));
            assertEquals("Nordic UART (NUS)", byKey(devices, "name", "Sensor").getString("serviceHint"));
        }
    }

    @Test
    public void bleScanAnswersAtOnceWhenBluetoothIsOffOrPermissionIsDenied() throws Exception {
        shadowOf(app).grantPermissions(BLE_PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        attach(8, 0x0403, null, true, 0xFF);
        // With Bluetooth off, the answer comes at once with a note and no devices.
        JSObject off = data("scanBleDevices", "{}");
        assertEquals("Bluetooth ist ausgeschaltet.", off.getString("note"));
        assertEquals("[]", off.getJSONArray("devices").toString());

        shadowOf(app).denyPermissions(BLE_PERMISSIONS);
        // Each row holds a method, the expected note, and the number of devices. scanDevices still
        // lists the one USB device.
        String[][] cases = { { "scanBleDevices", "Bluetooth-Berechtigung fehlt.", "0" }, { "scanDevices", "USB gescannt; Bluetooth-Berechtigung fehlt.", "1" } };
        for (String[] c : cases) {
            String call = web.send(LORA, c[0], "{}");
            // Android asks the user once; a permission already denied is answered at once.
            JSObject answer = web.next(call, 300);
            if (answer == null) {
                // The test plays the user denying the plugin's pending permission request.
                ShadowActivity.PermissionsRequest request = shadowOf(web.activity.get()).getLastRequestedPermission();
                int[] denied = new int[request.requestedPermissions.length];
                Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                web.activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
                answer = web.next(call);
            }
            answer = answer.getJSObject("data");
            assertEquals(c[1], answer.getString("note"));
            assertEquals(Integer.parseInt(c[2]), answer.getJSONArray("devices").length());
        }
    }

    @Test
    public void usbConnectReadsLinesAndWritesTheFrameInPacketChunks() throws Exception {
        start("loraFrameReceived", "loraConnectionChanged");
        attach(9, 0x2E8A, "Pico LoRa", true, UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA);
        // The device id is given as a number here; lineCodingFollowsTheChip passes it as a string.
        JSObject connected = data("connectUsb", "{\"deviceId\":1009,\"baudRate\":9600}");
        assertTrue(connected.getBool("connected"));
        assertEquals("usb", connected.getString("transport"));
        assertEquals("USB-OTG verbunden: Pico LoRa (CDC-ACM · 2E8A:0001) @ 9600 Baud", connected.getString("note"));
        // The exact control transfers a CDC-ACM board is expected to get when connected at 9600
        // baud.
        assertEquals(List.of("21 20 0000 0000 80250000000008", "21 22 0003 0000"), SerialBridge.control);
        assertTrue(event("loraConnectionChanged").getBool("connected"));

        // CR before LF is dropped, and the empty and whitespace-only lines produce no frames.
        // "Rest" has no newline yet, so it is held back, which the 400 ms check confirms.
        SerialBridge.latest.incoming.add("DRANORIX1|a|0A3F\r\n\r\n  \nzwei\nRest".getBytes(StandardCharsets.UTF_8));
        assertEquals("DRANORIX1|a|0A3F", event("loraFrameReceived").getString("frame"));
        JSObject second = event("loraFrameReceived");
        assertEquals("zwei", second.getString("frame"));
        assertEquals("usb", second.getString("transport"));
        assertNull(web.next(listeners.get("loraFrameReceived"), 400));

        String frame = "F".repeat(150);
        // 150 characters plus the added newline make 151 bytes, written in 64-byte packets: 64 +
        // 64 + 23.
        assertEquals(151, (int) data("sendFrame", "{\"frame\":\"" + frame + "\"}").getInteger("bytesSent"));
        assertEquals(List.of(64, 64, 23), SerialBridge.written.stream().map(chunk -> chunk.length).collect(java.util.stream.Collectors.toList()));
        assertEquals('\n', SerialBridge.written.get(2)[22]);

        JSObject disconnected = data("disconnect", "{}");
        assertFalse(disconnected.getBool("connected"));
        JSObject changed = event("loraConnectionChanged");
        assertFalse(changed.getBool("connected"));
        assertEquals("Verbindung getrennt.", changed.getString("note"));
    }

    @Test
    public void switchingBoardsLeavesOneReaderOnTheNewBoard() throws Exception {
        start("loraFrameReceived");
        attach(13, 0x10C4, null, true, 0xFF);
        attach(14, 0x10C4, null, true, 0xFF);
        data("connectUsb", "{\"deviceId\":1013}");
        data("connectUsb", "{\"deviceId\":1014}");
        // After the switch, latest is the second board.
        SerialBridge second = SerialBridge.latest;
        // Gives any reader left from the first connection time to run, so a stray second reader on
        // the new board would show up in readers.
        Thread.sleep(600);
        List<String> lines = List.of("DRANORIX1|brücke|süd|A0F3", "zwei", "drei", "vier");
        // One byte per read splits the multi-byte UTF-8 characters of "brücke" and "süd", so the
        // frame checks also cover reassembly across reads.
        for (byte b : (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)) second.incoming.add(new byte[] { b });
        for (String line : lines) assertEquals(line, event("loraFrameReceived").getString("frame"));
        assertEquals(1, second.readers.size());
    }

    private void permissionAnswer(UsbDevice device, boolean granted) {
        // Plays the system's answer to the plugin's USB permission request, sent to the app's own
        // package.
        app.sendBroadcast(new Intent("de.dranorix.offline.ACTION_LORA_USB_PERMISSION").setPackage(app.getPackageName())
            .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void usbPermissionBroadcastOpensOrRejectsAndDetachEndsTheLink() {
        start("loraConnectionChanged");
        UsbDevice ftdi = attach(10, 0x0403, null, false, 0xFF);
        // The FTDI board has no permission, so no answer comes until the broadcast below grants
        // it.
        String call = web.send(LORA, "connect", "{\"transport\":\"usb\",\"targetId\":\"/dev/bus/usb/001/010\"}");
        assertNull(web.next(call, 300));
        permissionAnswer(ftdi, true);
        assertTrue(web.next(call).getJSObject("data").getBool("connected"));
        assertTrue(event("loraConnectionChanged").getBool("connected"));

        // Detaching the connected device ends the link and emits a connection event with a note.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, ftdi));
        JSObject detached = event("loraConnectionChanged");
        assertFalse(detached.getBool("connected"));
        assertEquals("USB-LoRa-Gerät getrennt.", detached.getString("note"));

        // Without a device id the only attached board is chosen. This time the user denies, so the
        // pending call is rejected.
        call = web.send(LORA, "connectUsb", "{}");
        assertNull(web.next(call, 300));
        permissionAnswer(ftdi, false);
        assertEquals("USB-Berechtigung vom Nutzer abgelehnt.", web.next(call).getJSObject("error").getString("message"));
    }

    @Test
    public void lineCodingFollowsTheChip() {
        start();
        // Each row holds the vendor id in hex, the baud rate, and then the expected control
        // transfers in order. The two CH340 rows show that the values change with the baud rate.
        String[][] chips = {
            { "10C4", "115200", "41 00 0001 0000", "41 07 0303 0000", "41 03 0800 0000", "41 1E 0000 0000 00C20100" },
            { "1A86", "115200", "40 A1 0000 0000", "40 9A 1312 CC83", "40 9A 0F2C 0008", "40 A4 009F 0000" },
            { "1A86", "300", "40 A1 0000 0000", "40 9A 1312 D980", "40 9A 0F2C 0006", "40 A4 009F 0000" },
            { "0403", "115200", "40 00 0000 0000", "40 02 0000 0000", "40 04 0008 0000", "40 01 0303 0000", "40 03 001A 0000" },
        };
        for (int i = 0; i < chips.length; i++) {
            attach(20 + i, Integer.parseInt(chips[i][0], 16), null, true, 0xFF);
            // Cleared after attach so that only this connect's transfers are compared.
            SerialBridge.control.clear();
            assertTrue(data("connectUsb", "{\"deviceId\":\"" + (1020 + i) + "\",\"baudRate\":" + chips[i][1] + "}").getBool("connected"));
            assertEquals(List.of(chips[i]).subList(2, chips[i].length), SerialBridge.control);
        }
    }

    @Test
    public void anUnterminatedLineIsCutAtTheBufferLimit() {
        start("loraFrameReceived");
        attach(11, 0x10C4, null, true, 0xFF);
        data("connectUsb", "{}");
        SerialBridge.latest.incoming.add(("x".repeat(5000) + "\n").getBytes(StandardCharsets.UTF_8));
        // An unterminated 5000-character line is expected to arrive cut to 904 characters.
        assertEquals(904, event("loraFrameReceived").getString("frame").length());
    }

    @Test
    public void loraCallsRejectAsTheCodeSays() {
        bluetoothOn();
        start();
        // A blank frame is rejected before the connection check, and both are tested with nothing
        // connected.
        assertEquals("Leerer LoRa-Frame.", rejection("sendFrame", "{\"frame\":\"  \"}"));
        assertEquals("Keine aktive LoRa-Verbindung.", rejection("sendFrame", "{\"frame\":\"x\"}"));
        assertEquals("Unbekannter LoRa-Transport: funk", rejection("connect", "{\"transport\":\"funk\"}"));
        assertEquals("Kein passendes USB-OTG-LoRa-Gerät gefunden.", rejection("connectUsb", "{}"));
        attach(12, 0x10C4, null, true, 0xFF);
        // An unknown device id gets the same rejection as having no device at all.
        assertEquals("Kein passendes USB-OTG-LoRa-Gerät gefunden.", rejection("connectUsb", "{\"deviceId\":\"9999\"}"));
        // connectBle and connect with transport "ble" use different messages for a missing
        // address.
        assertEquals("BLE-Adresse fehlt.", rejection("connectBle", "{}"));
        assertEquals("BLE-Geräteadresse fehlt.", rejection("connect", "{\"transport\":\"ble\"}"));
        assertEquals("Ungültige BLE-Adresse: kaputt", rejection("connectBle", "{\"address\":\"kaputt\"}"));
    }

    private static BluetoothGattService service(UUID uuid, Object[]... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Object[] c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString((String) c[0]), (Integer) c[1], 0);
            // Each characteristic gets the standard client-characteristic-configuration descriptor
            // (0x2902).
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Connects a BLE board offering these services; Android reports the link and MTU as the board grants them. */
    private BluetoothGatt connectBoard(String method, String json, String address, BluetoothGattService... services) {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice board = adapter.getRemoteDevice(address);
        shadowOf(board).setName("LoRa-Board");
        // Reuses a started WebLayer, so a test can connect a second board on the same plugin.
        if (web == null) start("loraFrameReceived", "loraConnectionChanged");
        String call = web.send(LORA, method, json);
        // The call stays open until the link is reported. The services are added before that
        // report, so discovery finds them.
        assertNull(web.next(call, 300));
        BluetoothGatt gatt = shadowOf(board).getBluetoothGatts().get(0);
        for (BluetoothGattService service : services) shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        JSObject answer = web.next(call);
        assertTrue(answer.toString(), answer.getBool("success"));
        return gatt;
    }

    // A uuid and properties pair, as service() expects.
    private static Object[] ch(String uuid, int properties) {
        return new Object[] { uuid, properties };
    }

    @Test
    public void bleConnectUsesNordicUartAndMovesFramesBothWays() throws Exception {
        BluetoothGattService nus = service(NUS, ch("6e400002-b5a3-f393-e0a9-e50e24dcca9e", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
            ch("6e400003-b5a3-f393-e0a9-e50e24dcca9e", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        BluetoothGatt gatt = connectBoard("connectBle", "{\"address\":\"aa:bb:cc:dd:ee:10\"}", "AA:BB:CC:DD:EE:10", nus);
        JSObject changed = event("loraConnectionChanged");
        assertEquals("ble", changed.getString("transport"));
        assertEquals(247, (int) changed.getInteger("mtu"));
        assertEquals("BLE verbunden: LoRa-Board (Nordic UART, MTU 247)", changed.getString("note"));

        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // The notify characteristic, through which the board sends to the phone.
        BluetoothGattCharacteristic tx = nus.getCharacteristics().get(1);
        // A notification that ends in "|" and four hex digits and fills less than a chunk counts
        // as a whole frame, even without a newline.
        callback.onCharacteristicChanged(gatt, tx, "DRANORIX1|x|0A3f".getBytes(StandardCharsets.UTF_8));
        assertEquals("DRANORIX1|x|0A3f", event("loraFrameReceived").getString("frame"));
        callback.onCharacteristicChanged(gatt, tx, "Hallo ".getBytes(StandardCharsets.UTF_8));
        callback.onCharacteristicChanged(gatt, tx, "Welt\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Hallo Welt", event("loraFrameReceived").getString("frame"));
        // A notification that fills a whole chunk has more of its frame behind it, even when it ends
        // in "|" and four hex digits; a whole frame in a full chunk is ended by the next frame's start.
        String head = "DRANORIX1|" + "a".repeat(229) + "|0001";
        callback.onCharacteristicChanged(gatt, tx, head.getBytes(StandardCharsets.UTF_8));
        callback.onCharacteristicChanged(gatt, tx, "|hallo|0A3F".getBytes(StandardCharsets.UTF_8));
        assertEquals(head + "|hallo|0A3F", event("loraFrameReceived").getString("frame"));
        String whole = "DRANORIX1|" + "b".repeat(229) + "|0B3F";
        callback.onCharacteristicChanged(gatt, tx, whole.getBytes(StandardCharsets.UTF_8));
        callback.onCharacteristicChanged(gatt, tx, "DRANORIX1|y|0C3F".getBytes(StandardCharsets.UTF_8));
        assertEquals(whole, event("loraFrameReceived").getString("frame"));
        assertEquals("DRANORIX1|y|0C3F", event("loraFrameReceived").getString("frame"));

        String frame = "B".repeat(300);
        // 300 chars plus newline make 301 bytes. In 244-byte chunks that is 244 + 57, so the last
        // write is 56 B's and the newline.
        assertEquals(301, (int) data("sendFrame", "{\"frame\":\"" + frame + "\"}").getInteger("bytesSent"));
        assertEquals(("B".repeat(56) + "\n"), new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }

    @Test
    @Config(shadows = ConfirmedWrites.class)
    public void aWriteWithResponseWaitsForItsConfirmationBeforeTheNextChunk() {
        BluetoothGattService nus = service(NUS, ch("6e400002-b5a3-f393-e0a9-e50e24dcca9e", BluetoothGattCharacteristic.PROPERTY_WRITE),
            ch("6e400003-b5a3-f393-e0a9-e50e24dcca9e", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        connectBoard("connectBle", "{\"address\":\"AA:BB:CC:DD:EE:13\"}", "AA:BB:CC:DD:EE:13", nus);
        // The board reports busy until each chunk is confirmed, so the full 301 bytes are reported
        // only if the second chunk waits for that confirmation.
        assertEquals(301, (int) data("sendFrame", "{\"frame\":\"" + "C".repeat(300) + "\"}").getInteger("bytesSent"));
    }

    @Test
    public void meshtasticWinsAndFromNumLeadsToAFromRadioRead() throws Exception {
        BluetoothGattService nus = service(NUS, ch("6e400002-b5a3-f393-e0a9-e50e24dcca9e", BluetoothGattCharacteristic.PROPERTY_WRITE));
        BluetoothGattService mesh = service(MESHTASTIC, ch("f75c76d2-129e-4dad-a1dd-7866124401e7", BluetoothGattCharacteristic.PROPERTY_WRITE),
            ch("2c55e69e-4993-11ed-b878-0242ac120002", BluetoothGattCharacteristic.PROPERTY_READ),
            ch("ed9da18c-a800-4f66-a670-aa7547e34453", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        // NUS and Meshtastic are both offered, and the connection note names Meshtastic.
        BluetoothGatt gatt = connectBoard("connect", "{\"transport\":\"ble\",\"targetId\":\"AA:BB:CC:DD:EE:11\"}", "AA:BB:CC:DD:EE:11", nus, mesh);
        assertTrue(event("loraConnectionChanged").getString("note").contains("Meshtastic BLE"));

        mesh.getCharacteristics().get(1).setValue("xxDRANORIX1|m|1F2E\nrest".getBytes(StandardCharsets.UTF_8));
        // A one-byte notification on the third characteristic leads to a read of the second. The
        // frame is taken from the DRANORIX1 marker up to the newline, so "xx" and "rest" are left
        // out.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, mesh.getCharacteristics().get(2), new byte[] { 1 });
        assertEquals("DRANORIX1|m|1F2E", event("loraFrameReceived").getString("frame"));

        String call = web.send(LORA, "connectBle", "{\"address\":\"AA:BB:CC:DD:EE:12\"}");
        assertNull(web.next(call, 300));
        BluetoothGatt second = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:12")).getBluetoothGatts().get(0);
        // The second board fails with status 133 before connecting, so that call is rejected with
        // the status in its message.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("BLE-Verbindung abgebrochen (Status 133).", web.next(call).getJSObject("error").getString("message"));
    }
}
