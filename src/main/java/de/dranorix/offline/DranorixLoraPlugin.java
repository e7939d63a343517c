/*
 * Bridges the Capacitor web layer to serial LoRa boards over a USB host link or a BLE GATT link,
 * with at most one link open at a time. Each connect path rejects any still-pending connect call
 * and tears down the current link before opening a new one. A USB connect may first wait for the
 * permission broadcast, which the receiver registered in load handles. Bytes from the USB reader
 * loop, BLE notifications and Meshtastic reads all go into one newline-framed buffer guarded by
 * rxLock, and each finished line is emitted as "loraFrameReceived". sendFrame writes in chunks on
 * ioExecutor under txLock, and link changes are reported as "loraConnectionChanged" with the
 * object from buildStatusObject.
 */
package de.dranorix.offline;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Nativer Capacitor-Bruecke zu LoRa-Geraeten.
 *
 * Unterstuetzt:
 * - USB-OTG: serielle Bridges (CP210x, CH34x, FTDI, CDC-ACM) via USB-Host-API
 * - Bluetooth Low Energy: Nordic-UART-kompatible BLE-LoRa-Boards und Meshtastic BLE
 *
 * Empfangene Daten werden zeilenweise (z. B. "DRANORIX1|...|checksum4") als Ereignis weitergereicht.
 */
@CapacitorPlugin(
    name = "DranorixLora",
    permissions = {
        @Permission(alias = "btScan", strings = { Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "btConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class DranorixLoraPlugin extends Plugin {

    // The receiver filters on this action, and connectUsbInternal limits the permission intent to
    // this package.
    private static final String ACTION_USB_PERMISSION = "de.dranorix.offline.ACTION_LORA_USB_PERMISSION";

    // Used when a call gives no baud rate, and by connectUsbInternal when the given rate is zero
    // or negative.
    private static final int DEFAULT_BAUD_RATE = 115200;
    // Cap on rxBuffer: once 4096 bytes are held without a newline, the buffer is reset before the
    // next byte, so a 4097-byte line is emitted as its last byte only.
    private static final int MAX_RX_BUFFER_BYTES = 4096;
    // Vendor IDs choose the chip label in identifyUsbBridge and the branch in
    // configureUsbSerialLineCoding; any other vendor gets the class-based path.
    private static final int VID_CP210X = 0x10C4;
    private static final int VID_CH34X = 0x1A86;
    private static final int VID_FTDI = 0x0403;

    // For NUS, RX is the characteristic this plugin writes to and TX is the one it subscribes to
    // for notifications.
    private static final UUID NUS_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    // For Meshtastic, frames are written to ToRadio, FromNum is subscribed, and each FromNum
    // notification triggers a read of FromRadio, whose value goes through handleBleReadValue.
    private static final UUID MESHTASTIC_SERVICE_UUID = UUID.fromString("6ba1b218-15a8-461f-9fa8-5dcae273eafd");
    private static final UUID MESHTASTIC_TORADIO_UUID = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7");
    private static final UUID MESHTASTIC_FROMRADIO_UUID = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002");
    private static final UUID MESHTASTIC_FROMNUM_UUID = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453");
    // Descriptor written by enableGattNotifications so the device starts sending notifications;
    // without it only local delivery is switched on.
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Scan results are gathered for this long, then the scan is stopped and the call resolves with
    // what was found.
    private static final int BLE_SCAN_DURATION_MS = 3500;

    // ioExecutor runs the long-lived USB reader loop and every sendFrame write; being a cached
    // pool, a running reader never holds up a write. scheduler only runs the scan-end timer. Both
    // are rebuilt by ensureExecutors after handleOnDestroy shuts them down.
    private ExecutorService ioExecutor;
    private ScheduledExecutorService scheduler;

    // Link status fields are volatile because the reader thread, GATT callback threads and IO
    // threads all read and change them; buildStatusObject reports them.
    private volatile boolean connected = false;
    // One of "none", "usb" or "ble"; sendFrame, the reader loop and closeBleGattOnly branch on it.
    private volatile String activeTransport = "none";
    private volatile String activeDeviceId = "";
    private volatile String activeDeviceName = "";
    // Updated only by a USB open; a BLE link keeps reporting the last USB rate.
    private volatile int activeBaudRate = DEFAULT_BAUD_RATE;
    // 23 is the value before any negotiation; each BLE connect resets it, and onMtuChanged raises
    // it on success.
    private volatile int negotiatedBleMtu = 23;
    // Set on failures and cleared on a successful open, so getStatus can show why the last attempt
    // failed.
    private volatile String lastError = "";

    // USB-OTG State
    private UsbDevice usbDevice;
    // The reader loop compares this against the connection it was started for, and closeUsbOnly
    // nulls it to end that loop.
    private UsbDeviceConnection usbConnection;
    // Interface holding the bulk IN/OUT pair; the control interface is kept only when it is a
    // different interface, so closeUsbOnly releases each claimed interface once.
    private UsbInterface usbDataInterface;
    private UsbInterface usbControlInterface;
    private UsbEndpoint usbBulkIn;
    private UsbEndpoint usbBulkOut;
    // Cleared first by disconnectInternal so the reader loop stops on its next pass.
    private volatile boolean usbReading = false;
    private BroadcastReceiver usbReceiver;
    // Keeps load and connectUsbInternal from registering the receiver twice.
    private boolean usbReceiverRegistered = false;
    // Call waiting for the USB permission dialog, with its baud rate in the next field; the
    // receiver takes both and clears the call.
    private PluginCall pendingUsbPermCall;
    private int pendingUsbBaudRate = DEFAULT_BAUD_RATE;

    // BLE-LoRa State
    private BluetoothGatt bleGatt;
    // Target of writeBleBytes: ToRadio for Meshtastic, NUS RX otherwise.
    private BluetoothGattCharacteristic bleWriteChar;
    private BluetoothGattCharacteristic bleNotifyChar;
    // Set only for Meshtastic; handleBleIncomingCharacteristic reads it when FromNum notifies.
    private BluetoothGattCharacteristic bleFromRadioChar;
    private boolean bleIsMeshtastic = false;
    // Settled by whichever comes first: onServicesDiscovered or a disconnect in
    // onConnectionStateChange.
    private PluginCall pendingBleConnectCall;
    // The scan-end timer compares against this to tell whether its own scan is still the active
    // one.
    private ScanCallback activeBleScanCallback;

    // rxLock guards every access to rxBuffer; txLock serialises writes on both transports and is
    // the monitor a BLE write waits on for its confirmation.
    private final Object rxLock = new Object();
    private final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
    private final Object txLock = new Object();
    // Set while a write with response awaits onCharacteristicWrite. Guarded by txLock.
    private boolean bleWriteAwaited;

    // Registering the receiver at load means a detach is seen even for a device opened without a
    // new permission request.
    @Override
    public void load() {
        super.load();
        ioExecutor = Executors.newCachedThreadPool();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        registerUsbReceiver();
    }

    // handleOnDestroy shuts both executors down and nulls them; the send, read and scan paths call
    // this first so the plugin can be used again afterwards.
    private void ensureExecutors() {
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            ioExecutor = Executors.newCachedThreadPool();
        }
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
    }

    // Does nothing if the context is not yet available; connectUsbInternal calls this again, so
    // registration happens on the first USB connect at the latest.
    private void registerUsbReceiver() {
        if (usbReceiverRegistered) {
            return;
        }
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    UsbDevice device = extractUsbDevice(intent);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    // The pending call and baud are taken and the field is cleared before acting,
                    // so a second broadcast for the same request finds no call and returns.
                    PluginCall call = pendingUsbPermCall;
                    int baud = pendingUsbBaudRate;
                    pendingUsbPermCall = null;
                    if (call == null) {
                        return;
                    }
                    // A grant without a device extra is treated like a denial.
                    if (granted && device != null) {
                        openUsbDeviceInternal(device, baud, call);
                    } else {
                        lastError = "USB-Berechtigung vom Nutzer abgelehnt.";
                        call.reject(lastError);
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Only a detach of the device currently open ends the link; unplugging any
                    // other USB device is ignored.
                    UsbDevice detached = extractUsbDevice(intent);
                    if (detached != null
                        && usbDevice != null
                        && detached.getDeviceId() == usbDevice.getDeviceId()) {
                        disconnectInternal("USB-LoRa-Gerät getrennt.");
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // On API 33 and newer the receiver is registered with the not-exported flag; older
        // releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(usbReceiver, filter);
        }
        usbReceiverRegistered = true;
    }

    // API 33 added the typed getParcelableExtra overload; older releases only have the untyped
    // one.
    private UsbDevice extractUsbDevice(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    // -------------------------------------------------------------------------
    // Capacitor-Methoden
    // -------------------------------------------------------------------------

    @PluginMethod
    public void getStatus(PluginCall call) {
        // An empty note; the other fields come from the shared link state.
        call.resolve(buildStatusObject(""));
    }

    // Lists every attached USB device, not only likely LoRa bridges, and needs no permission.
    @PluginMethod
    public void listUsbDevices(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("devices", collectUsbDevicesArray());
        call.resolve(ret);
    }

    // Without Bluetooth permission the request goes out first and the scan resumes in
    // onBleScanPermissionResult.
    @PluginMethod
    public void scanBleDevices(PluginCall call) {
        if (!hasBlePermissions()) {
            requestBlePermissions(call, "onBleScanPermissionResult");
            return;
        }
        startBleScanInternal(call, false);
    }

    // Only "usb" skips Bluetooth; any other value, including the default "all", scans BLE and adds
    // USB devices. The "devices" key always holds the combined list.
    @PluginMethod
    public void scanDevices(PluginCall call) {
        String filterTransport = call.getString("transport", "all");
        if ("usb".equalsIgnoreCase(filterTransport)) {
            JSArray usb = collectUsbDevicesArray();
            JSObject ret = new JSObject();
            ret.put("usbDevices", usb);
            ret.put("bleDevices", new JSArray());
            ret.put("devices", usb);
            call.resolve(ret);
            return;
        }
        if (!hasBlePermissions()) {
            requestBlePermissions(call, "onScanAllPermissionResult");
            return;
        }
        startBleScanInternal(call, true);
    }

    // A denial resolves with an empty list and a note instead of rejecting.
    @PermissionCallback
    private void onBleScanPermissionResult(PluginCall call) {
        if (hasBlePermissions()) {
            startBleScanInternal(call, false);
        } else {
            JSObject ret = new JSObject();
            ret.put("devices", new JSArray());
            ret.put("note", "Bluetooth-Berechtigung fehlt.");
            call.resolve(ret);
        }
    }

    // Even when Bluetooth is denied, the USB part of a combined scan is still returned.
    @PermissionCallback
    private void onScanAllPermissionResult(PluginCall call) {
        if (hasBlePermissions()) {
            startBleScanInternal(call, true);
        } else {
            JSArray usb = collectUsbDevicesArray();
            JSObject ret = new JSObject();
            ret.put("usbDevices", usb);
            ret.put("bleDevices", new JSArray());
            ret.put("devices", usb);
            ret.put("note", "USB gescannt; Bluetooth-Berechtigung fehlt.");
            call.resolve(ret);
        }
    }

    // deviceId may arrive as a string or a number; a numeric id is turned into its string form. An
    // empty id leaves the choice to findUsbDevice, which takes the first device listed.
    @PluginMethod
    public void connectUsb(PluginCall call) {
        String targetId = call.getString("deviceId", "");
        if (targetId == null || targetId.isEmpty()) {
            Integer numericId = call.getInt("deviceId");
            if (numericId != null) {
                targetId = String.valueOf(numericId);
            }
        }
        int baudRate = call.getInt("baudRate", DEFAULT_BAUD_RATE);
        connectUsbInternal(targetId, baudRate, call);
    }

    // An empty address is rejected before any permission prompt.
    @PluginMethod
    public void connectBle(PluginCall call) {
        String address = call.getString("address", "");
        if (address == null || address.isEmpty()) {
            call.reject("BLE-Adresse fehlt.");
            return;
        }
        if (!hasBlePermissions()) {
            requestBlePermissions(call, "onBleConnectPermissionResult");
            return;
        }
        connectBleInternal(address, call);
    }

    // Shared by connectBle and connect, which pass the address under different keys, hence the
    // fallback from "address" to "targetId".
    @PermissionCallback
    private void onBleConnectPermissionResult(PluginCall call) {
        if (!hasBlePermissions()) {
            call.reject("Bluetooth-Berechtigung für BLE-LoRa nicht erteilt.");
            return;
        }
        String address = call.getString("address", call.getString("targetId", ""));
        connectBleInternal(address, call);
    }

    // Transport defaults to "usb"; targetId is a USB id or device name, or a BLE address. baudRate
    // only matters for USB.
    @PluginMethod
    public void connect(PluginCall call) {
        String transport = call.getString("transport", "usb");
        String targetId = call.getString("targetId", "");
        int baudRate = call.getInt("baudRate", DEFAULT_BAUD_RATE);

        if ("usb".equalsIgnoreCase(transport)) {
            connectUsbInternal(targetId, baudRate, call);
        } else if ("ble".equalsIgnoreCase(transport)) {
            if (!hasBlePermissions()) {
                requestBlePermissions(call, "onBleConnectPermissionResult");
                return;
            }
            connectBleInternal(targetId, call);
        } else {
            call.reject("Unbekannter LoRa-Transport: " + transport);
        }
    }

    // Resolves with the status after teardown, so "connected" is false; the change event fires
    // only when a link was open.
    @PluginMethod
    public void disconnect(PluginCall call) {
        disconnectInternal("Verbindung getrennt.");
        call.resolve(buildStatusObject("Verbindung getrennt."));
    }

    // A newline is appended when missing because receivers frame by line: "abc" goes out as
    // "abc\n", 4 bytes in UTF-8. bytesSent can be lower than the frame length when a chunk fails
    // midway.
    @PluginMethod
    public void sendFrame(PluginCall call) {
        String frame = call.getString("frame", "");
        if (frame == null || frame.trim().isEmpty()) {
            call.reject("Leerer LoRa-Frame.");
            return;
        }
        if (!connected) {
            call.reject("Keine aktive LoRa-Verbindung.");
            return;
        }
        String wireLine = frame.endsWith("\n") ? frame : frame + "\n";
        byte[] data = wireLine.getBytes(StandardCharsets.UTF_8);
        ensureExecutors();
        // Writes block (USB up to 1500 ms per chunk, BLE 25 ms between chunks and a write with
        // response until it is confirmed), so they run on ioExecutor rather than the calling thread.
        ioExecutor.execute(() -> {
            // If the link dropped after the connected check, neither branch runs, sent stays 0 and
            // the call is rejected.
            int sent = 0;
            try {
                if ("usb".equals(activeTransport)) {
                    sent = writeUsbBytes(data);
                } else if ("ble".equals(activeTransport)) {
                    sent = writeBleBytes(data);
                }
                if (sent > 0) {
                    JSObject ret = new JSObject();
                    ret.put("ok", true);
                    ret.put("bytesSent", sent);
                    call.resolve(ret);
                } else {
                    call.reject("LoRa-Senden fehlgeschlagen (0 Bytes übertragen).");
                }
            } catch (Exception ex) {
                lastError = "TX-Fehler: " + ex.getMessage();
                call.reject(lastError);
            }
        });
    }

    // -------------------------------------------------------------------------
    // USB-OTG
    // -------------------------------------------------------------------------

    private JSArray collectUsbDevicesArray() {
        // Each entry carries the id both as a string ("id") and as a number ("deviceId") so either
        // form can be passed back to connectUsb.
        JSArray arr = new JSArray();
        Context ctx = getContext();
        if (ctx == null) {
            return arr;
        }
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return arr;
        }
        Map<String, UsbDevice> map = manager.getDeviceList();
        if (map == null) {
            return arr;
        }
        for (UsbDevice dev : map.values()) {
            JSObject obj = new JSObject();
            obj.put("id", String.valueOf(dev.getDeviceId()));
            obj.put("deviceId", dev.getDeviceId());
            obj.put("deviceName", dev.getDeviceName());
            obj.put("name", describeUsbDevice(dev));
            obj.put("transport", "usb");
            obj.put("vendorId", dev.getVendorId());
            obj.put("productId", dev.getProductId());
            obj.put("chipHint", identifyUsbBridge(dev));
            obj.put("hasPermission", manager.hasPermission(dev));
            arr.put(obj);
        }
        return arr;
    }

    // The vendor ID is checked first; otherwise any interface of the communications or CDC data
    // class gives "CDC-ACM", and anything else is "USB-Bulk".
    private String identifyUsbBridge(UsbDevice dev) {
        int vid = dev.getVendorId();
        if (vid == VID_CP210X) {
            return "CP210x";
        }
        if (vid == VID_CH34X) {
            return "CH340/CH341";
        }
        if (vid == VID_FTDI) {
            return "FTDI";
        }
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            int cls = dev.getInterface(i).getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA) {
                return "CDC-ACM";
            }
        }
        return "USB-Bulk";
    }

    private String describeUsbDevice(UsbDevice dev) {
        String prod = dev.getProductName();
        String chip = identifyUsbBridge(dev);
        // Vendor and product IDs as four upper-case hex digits each; vendor 0x10C4 with product
        // 0x1234 gives "10C4:1234".
        String vidPid = String.format(Locale.US, "%04X:%04X", dev.getVendorId(), dev.getProductId());
        // A product name gives e.g. "Board (CP210x · 10C4:1234)"; without one the result is
        // "USB-LoRa CP210x (10C4:1234)".
        if (prod != null && !prod.trim().isEmpty()) {
            return prod.trim() + " (" + chip + " · " + vidPid + ")";
        }
        return "USB-LoRa " + chip + " (" + vidPid + ")";
    }

    private void connectUsbInternal(String targetId, int baudRate, PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            call.reject("Android-Kontext nicht verfügbar.");
            return;
        }
        // Registers here in case load ran without a context; otherwise the permission result would
        // never arrive.
        registerUsbReceiver();
        UsbManager manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            call.reject("USB-Host (OTG) auf diesem Gerät nicht verfügbar.");
            return;
        }
        UsbDevice target = findUsbDevice(manager, targetId);
        if (target == null) {
            call.reject("Kein passendes USB-OTG-LoRa-Gerät gefunden.");
            return;
        }
        int safeBaud = baudRate > 0 ? baudRate : DEFAULT_BAUD_RATE;
        // With permission already held, the device opens immediately and no broadcast is involved.
        if (manager.hasPermission(target)) {
            openUsbDeviceInternal(target, safeBaud, call);
            return;
        }
        // These are stored before requestPermission so the receiver finds them when the result
        // arrives. A call still waiting for an earlier dialog is rejected, as this one replaces it.
        rejectReplacedCall(pendingUsbPermCall);
        // A connect call that a newer connect replaces is settled rather than left waiting.
        pendingUsbPermCall = call;
        pendingUsbBaudRate = safeBaud;
        Intent permIntent = new Intent(ACTION_USB_PERMISSION);
        permIntent.setPackage(ctx.getPackageName());
        // On API 31 and newer the PendingIntent must be mutable so the system can add the device
        // and grant extras the receiver reads. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for every request.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, permIntent, flags);
        manager.requestPermission(target, pi);
    }

    // Static helper shared by the USB and BLE connect paths; a null call is skipped.
    private static void rejectReplacedCall(PluginCall call) {
        // A connect call that a newer connect replaces is settled rather than left waiting.
        if (call != null) {
            call.reject("Durch neuen Verbindungsaufbau ersetzt.");
        }
    }

    // Returns null when no USB device is attached; with an empty id, the first device from the
    // map's iteration is taken.
    private UsbDevice findUsbDevice(UsbManager manager, String targetId) {
        Map<String, UsbDevice> map = manager.getDeviceList();
        if (map == null || map.isEmpty()) {
            return null;
        }
        if (targetId == null || targetId.trim().isEmpty()) {
            return map.values().iterator().next();
        }
        String trimmed = targetId.trim();
        // A target matches either the numeric device ID as a string or the full device name from
        // UsbManager.
        for (UsbDevice dev : map.values()) {
            if (String.valueOf(dev.getDeviceId()).equals(trimmed)
                || trimmed.equals(dev.getDeviceName())) {
                return dev;
            }
        }
        return null;
    }

    // Reached both directly and from the permission receiver, so it also settles calls that are
    // still pending.
    private void openUsbDeviceInternal(UsbDevice device, int baudRate, PluginCall call) {
        // Pending calls are rejected and the current link is closed without an event before
        // opening.
        rejectReplacedCall(pendingUsbPermCall);
        rejectReplacedCall(pendingBleConnectCall);
        pendingUsbPermCall = null;
        pendingBleConnectCall = null;
        disconnectInternal(null);
        Context ctx = getContext();
        UsbManager manager = (ctx != null) ? (UsbManager) ctx.getSystemService(Context.USB_SERVICE) : null;
        if (manager == null) {
            call.reject("UsbManager nicht verfügbar.");
            return;
        }
        UsbInterface dataIface = null;
        UsbInterface ctrlIface = null;
        UsbEndpoint inEp = null;
        UsbEndpoint outEp = null;
        // The first interface with both a bulk IN and a bulk OUT endpoint becomes the data
        // interface, using the first endpoint of each direction. Only a COMM-class interface at or
        // before that one can become the control interface, because the loop stops there.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && ctrlIface == null) {
                ctrlIface = iface;
            }
            UsbEndpoint foundIn = null;
            UsbEndpoint foundOut = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN && foundIn == null) {
                    foundIn = ep;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT && foundOut == null) {
                    foundOut = ep;
                }
            }
            if (foundIn != null && foundOut != null) {
                dataIface = iface;
                inEp = foundIn;
                outEp = foundOut;
                break;
            }
        }
        if (dataIface == null || inEp == null || outEp == null) {
            lastError = "Keine Bulk-IN/OUT-Seriell-Endpunkte am USB-Gerät gefunden.";
            call.reject(lastError);
            return;
        }
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) {
            lastError = "USB-Gerät konnte nicht geöffnet werden.";
            call.reject(lastError);
            return;
        }
        // A claim failure on the control interface is not checked; only the data interface must be
        // claimed.
        if (ctrlIface != null && ctrlIface != dataIface) {
            conn.claimInterface(ctrlIface, true);
        }
        if (!conn.claimInterface(dataIface, true)) {
            conn.close();
            lastError = "USB-Schnittstelle konnte nicht beansprucht werden.";
            call.reject(lastError);
            return;
        }
        // Line coding goes to the control interface when there is one and to the data interface
        // otherwise, after both claims.
        configureUsbSerialLineCoding(device, conn, (ctrlIface != null) ? ctrlIface : dataIface, baudRate);
        usbDevice = device;
        usbConnection = conn;
        usbDataInterface = dataIface;
        usbControlInterface = (ctrlIface != null && ctrlIface != dataIface) ? ctrlIface : null;
        usbBulkIn = inEp;
        usbBulkOut = outEp;
        // Status is set before the reader starts, because the loop stops at once unless connected
        // is true and the transport is "usb".
        connected = true;
        activeTransport = "usb";
        activeDeviceId = String.valueOf(device.getDeviceId());
        activeDeviceName = describeUsbDevice(device);
        activeBaudRate = baudRate;
        lastError = "";
        // Clearing the buffer drops any partial line left from an earlier link.
        clearRxBuffer();
        startUsbReaderLoop();
        String note = "USB-OTG verbunden: " + activeDeviceName + " @ " + baudRate + " Baud";
        emitConnectionChanged(note);
        call.resolve(buildStatusObject(note));
    }

    // Sets the baud rate with vendor-specific control transfers, or class requests for any other
    // vendor. Each transfer has a 500 ms timeout and its result is ignored, so a device that
    // rejects them still opens.
    private void configureUsbSerialLineCoding(UsbDevice device, UsbDeviceConnection conn,
            UsbInterface ctrlIface, int baudRate) {
        int vid = device.getVendorId();
        int ifaceIdx = ctrlIface.getId();
        if (vid == VID_CP210X) {
            conn.controlTransfer(0x41, 0, 0x0001, ifaceIdx, null, 0, 500);
            conn.controlTransfer(0x41, 0x07, 0x0303, ifaceIdx, null, 0, 500);
            conn.controlTransfer(0x41, 0x03, 0x0800, ifaceIdx, null, 0, 500);
            // The rate is sent little-endian: 115200 = 0x0001C200 gives bytes 00 C2 01 00.
            byte[] baudBytes = new byte[]{
                (byte) (baudRate & 0xFF),
                (byte) ((baudRate >> 8) & 0xFF),
                (byte) ((baudRate >> 16) & 0xFF),
                (byte) ((baudRate >> 24) & 0xFF)
            };
            conn.controlTransfer(0x41, 0x1E, 0, ifaceIdx, baudBytes, 4, 500);
            return;
        }
        if (vid == VID_CH34X) {
            // This branch uses index 0 rather than the interface ID.
            conn.controlTransfer(0x40, 0xA1, 0, 0, null, 0, 500);
            final long CH_BAUD_BASE = 1532620800L;
            // Worked case for 115200: 1532620800 / 115200 = 13304 (0x33F8), already at most
            // 0xFFF0, so divisor stays 3. At 300 the factor is 5108736, and three shifts by 3 give
            // 9978 with divisor 0.
            long factor = CH_BAUD_BASE / Math.max(300, baudRate);
            int divisor = 3;
            while (factor > 0xFFF0L && divisor > 0) {
                factor >>= 3;
                divisor--;
            }
            // Continuing 115200: 0x10000 - 13304 = 52232 (0xCC08), so idx = 0xCC00 | 3 | 0x80 =
            // 0xCC83 and lowByte = 0x08.
            factor = 0x10000L - factor;
            int idx = (int) ((factor & 0xFF00L) | divisor | 0x80L);
            int lowByte = (int) (factor & 0x00FFL);
            conn.controlTransfer(0x40, 0x9A, 0x1312, idx, null, 0, 500);
            conn.controlTransfer(0x40, 0x9A, 0x0F2C, lowByte, null, 0, 500);
            conn.controlTransfer(0x40, 0xA4, 0x009F, 0, null, 0, 500);
            return;
        }
        if (vid == VID_FTDI) {
            conn.controlTransfer(0x40, 0x00, 0, ifaceIdx, null, 0, 500);
            conn.controlTransfer(0x40, 0x02, 0, ifaceIdx, null, 0, 500);
            conn.controlTransfer(0x40, 0x04, 0x0008, ifaceIdx, null, 0, 500);
            conn.controlTransfer(0x40, 0x01, 0x0303, ifaceIdx, null, 0, 500);
            // Rates below 300 are raised to 300. At 115200, 3000000 / 115200 = 26.04 rounds to 26;
            // at 9600, 312.5 rounds to 313. Rates above 3000000 round to 0 and are lifted to 1.
            int divisor = Math.max(1, Math.round(3000000f / Math.max(300, baudRate)));
            conn.controlTransfer(0x40, 0x03, divisor & 0xFFFF, ifaceIdx, null, 0, 500);
            return;
        }
        // The rate takes the first four bytes, little-endian as in the CP210x branch, followed by
        // three fixed bytes.
        byte[] lineCoding = new byte[]{
            (byte) (baudRate & 0xFF),
            (byte) ((baudRate >> 8) & 0xFF),
            (byte) ((baudRate >> 16) & 0xFF),
            (byte) ((baudRate >> 24) & 0xFF),
            0x00, 0x00, 0x08
        };
        conn.controlTransfer(0x21, 0x20, 0, ifaceIdx, lineCoding, lineCoding.length, 500);
        conn.controlTransfer(0x21, 0x22, 0x0003, ifaceIdx, null, 0, 500);
    }

    // Captures the current connection so a reader left over from an earlier link cannot read from
    // a newer one.
    private void startUsbReaderLoop() {
        ensureExecutors();
        usbReading = true;
        final UsbDeviceConnection link = usbConnection;
        ioExecutor.execute(() -> {
            byte[] buf = new byte[512];
            while (usbReading && connected && "usb".equals(activeTransport)) {
                // The fields are re-read on each pass. Once closeUsbOnly nulls them, or a newer
                // link replaces the one this reader was started for, the loop ends.
                UsbDeviceConnection conn = usbConnection;
                UsbEndpoint ep = usbBulkIn;
                if (conn == null || conn != link || ep == null) {
                    break;
                }
                // The 250 ms timeout keeps each pass short, so a cleared flag or a closed
                // connection is noticed quickly.
                int read = conn.bulkTransfer(ep, buf, buf.length, 250);
                if (read > 0) {
                    // USB data is framed only by newlines; no bare frame is accepted without one.
                    feedRxBytes(buf, read, "usb", false);
                } else if (read < 0) {
                    // A negative result waits 15 ms before retrying so the loop does not spin. A
                    // zero-length read loops straight away, and an interrupt from shutdownNow ends
                    // the loop.
                    try {
                        Thread.sleep(15L);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        });
    }

    // Holding txLock keeps two concurrent sendFrame calls from interleaving their chunks on the
    // wire.
    private int writeUsbBytes(byte[] data) {
        synchronized (txLock) {
            UsbDeviceConnection conn = usbConnection;
            UsbEndpoint ep = usbBulkOut;
            if (conn == null || ep == null) {
                return 0;
            }
            int offset = 0;
            // Chunks are the endpoint's max packet size, at least 64: a 150-byte frame on a
            // 64-byte endpoint goes out as 64, 64 and 22.
            int maxPacket = Math.max(64, ep.getMaxPacketSize());
            while (offset < data.length) {
                int len = Math.min(maxPacket, data.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(data, offset, chunk, 0, len);
                int transferred = conn.bulkTransfer(ep, chunk, len, 1500);
                // A failed or zero transfer stops the loop, so the return value is the number of
                // bytes actually sent; a short transfer advances by what was taken.
                if (transferred <= 0) {
                    break;
                }
                offset += transferred;
            }
            return offset;
        }
    }

    // -------------------------------------------------------------------------
    // BLE-LoRa (native GATT)
    // -------------------------------------------------------------------------

    private boolean hasBlePermissions() {
        // API 31 and newer need both the scan and connect permissions; older releases gate BLE
        // scans on fine location. These checks match the aliases used by requestBlePermissions.
        Context ctx = getContext();
        if (ctx == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBlePermissions(PluginCall call, String callbackName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissionForAliases(new String[] { "btScan", "btConnect" }, call, callbackName);
        } else {
            requestPermissionForAliases(new String[] { "location" }, call, callbackName);
        }
    }

    // The BLE scan result is built after BLE_SCAN_DURATION_MS on the scheduler thread; includeUsb
    // adds the USB list collected when the timer fires, not when the scan starts. An unavailable
    // adapter or scanner resolves at once with a note.
    private void startBleScanInternal(PluginCall call, boolean includeUsb) {
        Context ctx = getContext();
        BluetoothManager btMgr = (ctx != null) ? (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        BluetoothAdapter adapter = (btMgr != null) ? btMgr.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            JSObject ret = new JSObject();
            if (includeUsb) {
                JSArray usb = collectUsbDevicesArray();
                ret.put("usbDevices", usb);
                ret.put("bleDevices", new JSArray());
                ret.put("devices", usb);
            } else {
                ret.put("devices", new JSArray());
            }
            ret.put("note", "Bluetooth ist ausgeschaltet.");
            call.resolve(ret);
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            JSObject ret = new JSObject();
            if (includeUsb) {
                JSArray usb = collectUsbDevicesArray();
                ret.put("usbDevices", usb);
                ret.put("bleDevices", new JSArray());
                ret.put("devices", usb);
            } else {
                ret.put("devices", new JSArray());
            }
            ret.put("note", "BLE-Scanner nicht verfügbar.");
            call.resolve(ret);
            return;
        }
        // Any scan still running from an earlier call is stopped first, and its timer then skips
        // the stop.
        stopActiveBleScan(adapter);
        ensureExecutors();
        // Keyed by address so repeated advertisements overwrite one entry. The map is concurrent
        // because scan callbacks and the timer thread both touch it.
        Map<String, JSObject> found = new ConcurrentHashMap<>();
        try {
            // Bonded devices whose name looks like LoRa are listed even when they do not advertise
            // during the scan; a scan hit for the same address replaces the entry, losing the
            // "(Gekoppelt)" suffix. Errors such as a missing permission are swallowed.
            if (adapter.getBondedDevices() != null) {
                for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                    String name = bonded.getName();
                    if (isLikelyLoraDeviceName(name)) {
                        JSObject obj = new JSObject();
                        obj.put("id", bonded.getAddress());
                        obj.put("address", bonded.getAddress());
                        obj.put("name", name + " (Gekoppelt)");
                        obj.put("transport", "ble");
                        obj.put("serviceHint", "Bonded BLE");
                        found.put(bonded.getAddress(), obj);
                    }
                }
            }
        } catch (Exception ignored) {}

        ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null || result.getDevice() == null) {
                    return;
                }
                BluetoothDevice dev = result.getDevice();
                String addr = dev.getAddress();
                if (addr == null) {
                    return;
                }
                String serviceHint = detectBleServiceHint(result);
                // The scan-record name is the fallback when the device object has no cached name.
                String name = dev.getName();
                if (name == null || name.isEmpty()) {
                    if (result.getScanRecord() != null) {
                        name = result.getScanRecord().getDeviceName();
                    }
                }
                // Nur Geräte mit bekanntem LoRa-Dienst oder passendem Namen übernehmen.
                if (serviceHint == null && !isLikelyLoraDeviceName(name)) {
                    return;
                }
                JSObject obj = new JSObject();
                obj.put("id", addr);
                obj.put("address", addr);
                // A nameless device is labelled with the last five address characters:
                // "AA:BB:CC:DD:EE:FF" gives "BLE-LoRa EE:FF".
                obj.put("name", (name != null && !name.isEmpty()) ? name : "BLE-LoRa " + addr.substring(Math.max(0, addr.length() - 5)));
                obj.put("transport", "ble");
                obj.put("rssi", result.getRssi());
                obj.put("serviceHint", (serviceHint != null) ? serviceHint : "BLE Serial");
                found.put(addr, obj);
            }
        };
        activeBleScanCallback = cb;
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
        try {
            // A null filter list scans every device; the filtering happens in onScanResult.
            scanner.startScan(null, settings, cb);
        } catch (Exception ex) {
            activeBleScanCallback = null;
            call.reject("BLE-Scan konnte nicht gestartet werden: " + ex.getMessage());
            return;
        }
        scheduler.schedule(() -> {
            // A newer scan has already stopped this one; its own timer stops it.
            if (activeBleScanCallback == cb) {
                stopActiveBleScan(adapter);
            }
            JSArray bleArr = new JSArray();
            for (JSObject item : found.values()) {
                bleArr.put(item);
            }
            JSObject ret = new JSObject();
            if (includeUsb) {
                JSArray usbArr = collectUsbDevicesArray();
                JSArray combined = new JSArray();
                for (int i = 0; i < usbArr.length(); i++) {
                    try {
                        combined.put(usbArr.get(i));
                    } catch (Exception ignored) {}
                }
                for (int i = 0; i < bleArr.length(); i++) {
                    try {
                        combined.put(bleArr.get(i));
                    } catch (Exception ignored) {}
                }
                ret.put("usbDevices", usbArr);
                ret.put("bleDevices", bleArr);
                ret.put("devices", combined);
            } else {
                ret.put("devices", bleArr);
            }
            call.resolve(ret);
        }, BLE_SCAN_DURATION_MS, TimeUnit.MILLISECONDS);
    }

    // Looks only at advertised service UUIDs, in list order, so the first known UUID decides;
    // devices that do not advertise a service depend on the name test.
    private String detectBleServiceHint(ScanResult result) {
        if (result.getScanRecord() == null) {
            return null;
        }
        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
        if (uuids == null) {
            return null;
        }
        for (ParcelUuid pu : uuids) {
            if (pu != null && pu.getUuid() != null) {
                UUID u = pu.getUuid();
                if (MESHTASTIC_SERVICE_UUID.equals(u)) {
                    return "Meshtastic BLE";
                }
                if (NUS_SERVICE_UUID.equals(u)) {
                    return "Nordic UART (NUS)";
                }
            }
        }
        return null;
    }

    // A case-insensitive substring test, so any name that contains one of these fragments anywhere
    // counts, e.g. "Heltec V3" via "heltec".
    private boolean isLikelyLoraDeviceName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.contains("meshtastic")
            || lower.contains("lora")
            || lower.contains("heltec")
            || lower.contains("t-beam")
            || lower.contains("tbeam")
            || lower.contains("t-echo")
            || lower.contains("rak")
            || lower.contains("lilygo")
            || lower.contains("dranorix")
            || lower.contains("uart")
            || lower.contains("nrf");
    }

    // The callback field is cleared only when an adapter was given; stop errors are swallowed
    // because the scan may already be gone.
    private void stopActiveBleScan(BluetoothAdapter adapter) {
        if (activeBleScanCallback != null && adapter != null) {
            try {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(activeBleScanCallback);
                }
            } catch (Exception ignored) {}
            activeBleScanCallback = null;
        }
    }

    // The pending call is stored only after teardown, so disconnectInternal cannot reject this
    // call itself.
    private void connectBleInternal(String address, PluginCall call) {
        if (address == null || address.trim().isEmpty()) {
            call.reject("BLE-Geräteadresse fehlt.");
            return;
        }
        Context ctx = getContext();
        BluetoothManager btMgr = (ctx != null) ? (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        BluetoothAdapter adapter = (btMgr != null) ? btMgr.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("Bluetooth ist ausgeschaltet.");
            return;
        }
        // Pending calls are rejected and the current link is closed without an event before a new
        // GATT connect.
        rejectReplacedCall(pendingUsbPermCall);
        rejectReplacedCall(pendingBleConnectCall);
        pendingUsbPermCall = null;
        pendingBleConnectCall = null;
        disconnectInternal(null);
        stopActiveBleScan(adapter);
        final BluetoothDevice device;
        try {
            // Upper-casing lets lower-case input such as "aa:bb:cc:dd:ee:ff" pass the adapter's
            // address check; malformed input throws and is rejected.
            device = adapter.getRemoteDevice(address.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException ex) {
            call.reject("Ungültige BLE-Adresse: " + address);
            return;
        }
        pendingBleConnectCall = call;
        negotiatedBleMtu = 23;
        clearRxBuffer();
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // Asks for MTU 247; if the request cannot be queued, discovery starts
                    // directly, otherwise onMtuChanged starts it.
                    if (!gatt.requestMtu(247)) {
                        gatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // wasConnected is read before closeBleGattOnly resets the status fields.
                    PluginCall pending = pendingBleConnectCall;
                    pendingBleConnectCall = null;
                    boolean wasConnected = connected && "ble".equals(activeTransport);
                    closeBleGattOnly();
                    // A drop during connect rejects the pending call; a drop after a finished
                    // connect emits a change event instead.
                    if (pending != null) {
                        lastError = "BLE-Verbindung abgebrochen (Status " + status + ").";
                        pending.reject(lastError);
                    } else if (wasConnected) {
                        emitConnectionChanged("BLE-LoRa-Verbindung getrennt.");
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // A failed MTU exchange keeps the previous value, and discovery runs in every
                // case.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) {
                    negotiatedBleMtu = mtu;
                }
                gatt.discoverServices();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // The pending call is taken once, so only this callback or the disconnect handler
                // settles it.
                PluginCall pending = pendingBleConnectCall;
                pendingBleConnectCall = null;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeBleGattOnly();
                    if (pending != null) {
                        pending.reject("BLE-Dienste konnten nicht gelesen werden.");
                    }
                    return;
                }
                BluetoothGattService meshSvc = gatt.getService(MESHTASTIC_SERVICE_UUID);
                BluetoothGattService nusSvc = gatt.getService(NUS_SERVICE_UUID);
                // Meshtastic is preferred when a device offers both services.
                if (meshSvc != null) {
                    bleIsMeshtastic = true;
                    bleWriteChar = meshSvc.getCharacteristic(MESHTASTIC_TORADIO_UUID);
                    bleFromRadioChar = meshSvc.getCharacteristic(MESHTASTIC_FROMRADIO_UUID);
                    bleNotifyChar = meshSvc.getCharacteristic(MESHTASTIC_FROMNUM_UUID);
                } else if (nusSvc != null) {
                    bleIsMeshtastic = false;
                    bleWriteChar = nusSvc.getCharacteristic(NUS_RX_CHAR_UUID);
                    bleNotifyChar = nusSvc.getCharacteristic(NUS_TX_CHAR_UUID);
                    bleFromRadioChar = null;
                } else {
                    closeBleGattOnly();
                    if (pending != null) {
                        pending.reject("Gerät unterstützt weder Nordic UART (NUS) noch Meshtastic BLE.");
                    }
                    return;
                }
                if (bleWriteChar == null) {
                    closeBleGattOnly();
                    if (pending != null) {
                        pending.reject("Keine BLE-Schreib-Charakteristik gefunden.");
                    }
                    return;
                }
                // The descriptor write is not awaited; the connect resolves as soon as it has been
                // issued.
                if (bleNotifyChar != null) {
                    enableGattNotifications(gatt, bleNotifyChar);
                }
                String devName = device.getName();
                // Status is set before the event and the resolve so both report the new link.
                connected = true;
                activeTransport = "ble";
                activeDeviceId = device.getAddress();
                activeDeviceName = (devName != null && !devName.isEmpty()) ? devName : "BLE-LoRa " + device.getAddress();
                lastError = "";
                String proto = bleIsMeshtastic ? "Meshtastic BLE" : "Nordic UART";
                String note = "BLE verbunden: " + activeDeviceName + " (" + proto + ", MTU " + negotiatedBleMtu + ")";
                emitConnectionChanged(note);
                if (pending != null) {
                    pending.resolve(buildStatusObject(note));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // On API 33 and newer the value overload below handles notifications, so this one
                // only acts on older releases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    handleBleIncomingCharacteristic(gatt, characteristic, characteristic.getValue());
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                handleBleIncomingCharacteristic(gatt, characteristic, value);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The status is not checked: any confirmation clears the flag and wakes the writer
                // waiting in writeBleBytes.
                synchronized (txLock) {
                    bleWriteAwaited = false;
                    txLock.notifyAll();
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Same split as for notifications: older releases deliver the value through this
                // overload.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && status == BluetoothGatt.GATT_SUCCESS) {
                    handleBleReadValue(characteristic.getValue());
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    handleBleReadValue(value);
                }
            }
        };
        // On API 23 and newer the connection is forced onto LE transport; autoConnect is false, so
        // a direct connect is attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bleGatt = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bleGatt = device.connectGatt(ctx, false, gattCallback);
        }
    }

    // Local enabling routes notifications to the callback; the descriptor write asks the device to
    // send them.
    private void enableGattNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        gatt.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor desc = ch.getDescriptor(CCCD_UUID);
        if (desc == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(desc);
        }
    }

    private void handleBleIncomingCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // For Meshtastic a FromNum notification only signals new data; its own value is ignored
        // and FromRadio is read instead.
        if (bleIsMeshtastic && bleFromRadioChar != null
            && MESHTASTIC_FROMNUM_UUID.equals(characteristic.getUuid())) {
            gatt.readCharacteristic(bleFromRadioChar);
            return;
        }
        // Other notifications go to the line buffer. A notification that fills a whole chunk has
        // more of its frame behind it, so only a shorter one may end a frame without a newline. A
        // notification that starts a new frame ends what is buffered.
        if (value != null && value.length > 0) {
            // Flushing first emits whatever was buffered as its own line before the new frame's
            // bytes are added.
            if (new String(value, StandardCharsets.UTF_8).startsWith("DRANORIX1|")) {
                synchronized (rxLock) {
                    flushRxBufferLineLocked("ble");
                }
            }
            feedRxBytes(value, value.length, "ble", value.length < bleChunkSize());
        }
    }

    // Called only from onCharacteristicRead, i.e. for FromRadio reads on Meshtastic links.
    private void handleBleReadValue(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        // Enthaltene DRANORIX1|-Zeile direkt als Frame übernehmen.
        String asText = new String(value, StandardCharsets.UTF_8);
        // A read value containing "DRANORIX1|" anywhere is emitted from that point up to the first
        // character below 0x20, such as \r, \n or NUL. For example, "xxDRANORIX1|a|1F2E\n" emits
        // "DRANORIX1|a|1F2E".
        int idx = asText.indexOf("DRANORIX1|");
        // A line found this way is emitted without the checksum check feedRxBytes applies; bytes
        // after that line are discarded.
        if (idx >= 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = idx; i < asText.length(); i++) {
                char c = asText.charAt(i);
                if (c < 0x20) {
                    break;
                }
                sb.append(c);
            }
            String candidate = sb.toString().trim();
            if (!candidate.isEmpty()) {
                emitFrameReceived(candidate, "ble");
                return;
            }
        }
        // Without the marker, the value is buffered, and as a whole read value it may end a frame
        // without a newline.
        feedRxBytes(value, value.length, "ble", true);
    }

    // Payload per write is the MTU minus 3, never below 20: MTU 247 gives 244, the default 23
    // gives 20.
    private int bleChunkSize() {
        return Math.max(20, negotiatedBleMtu - 3);
    }

    private int writeBleBytes(byte[] data) {
        synchronized (txLock) {
            BluetoothGatt gatt = bleGatt;
            BluetoothGattCharacteristic ch = bleWriteChar;
            if (gatt == null || ch == null) {
                return 0;
            }
            int chunkSize = bleChunkSize();
            // Write without response is used whenever the characteristic supports it; otherwise
            // each chunk waits for its confirmation.
            int writeType = ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            int offset = 0;
            while (offset < data.length) {
                int len = Math.min(chunkSize, data.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(data, offset, chunk, 0, len);
                boolean ok;
                // The flag is set before the write is issued. onCharacteristicWrite needs txLock,
                // which this thread holds until wait releases it, so the confirmation cannot be
                // lost.
                bleWriteAwaited = writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int rc = gatt.writeCharacteristic(ch, chunk, writeType);
                    ok = (rc == BluetoothGatt.GATT_SUCCESS);
                } else {
                    ch.setWriteType(writeType);
                    ch.setValue(chunk);
                    ok = gatt.writeCharacteristic(ch);
                }
                if (!ok) {
                    break;
                }
                // A write with response holds the stack until onCharacteristicWrite confirms it, so
                // the next write waits for that. A closed link or an interrupt ends the sending.
                while (bleWriteAwaited && bleGatt == gatt) {
                    // Waiting in 100 ms steps lets the loop notice when closeBleGattOnly replaces
                    // or nulls bleGatt.
                    try {
                        txLock.wait(100L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Still set after the loop means an interrupt or a closed link; the chunk is not
                // counted.
                if (bleWriteAwaited) {
                    break;
                }
                // A 300-byte frame at MTU 247 goes out as 244 and 56 bytes with one 25 ms pause
                // between them; no pause follows the last chunk.
                offset += len;
                if (offset < data.length) {
                    try {
                        Thread.sleep(25L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            return offset;
        }
    }

    // -------------------------------------------------------------------------
    // Meldungs-Framing (zeilenorientiert)
    // -------------------------------------------------------------------------

    private void clearRxBuffer() {
        // Called on every new link and on disconnect so a partial line never carries over.
        synchronized (rxLock) {
            rxBuffer.reset();
        }
    }

    // A newline emits the buffered line and a carriage return is dropped: "A\r\nB" emits "A" and
    // keeps "B" buffered. The flag lets a BLE chunk end a frame without a newline.
    private void feedRxBytes(byte[] data, int length, String transport, boolean allowStandaloneDranorixFrame) {
        synchronized (rxLock) {
            for (int i = 0; i < length; i++) {
                byte b = data[i];
                if (b == '\n') {
                    flushRxBufferLineLocked(transport);
                } else if (b != '\r') {
                    if (rxBuffer.size() >= MAX_RX_BUFFER_BYTES) {
                        rxBuffer.reset();
                    }
                    rxBuffer.write(b);
                }
            }
            // Buffers shorter than 12 bytes are never tested for a bare frame.
            if (!allowStandaloneDranorixFrame || rxBuffer.size() < 12) {
                return;
            }
            // The trimmed buffer is accepted when it starts with "DRANORIX1|" and ends with "|" plus
            // four hex digits, such as "DRANORIX1|x|0A3f".
            String current = new String(rxBuffer.toByteArray(), StandardCharsets.UTF_8).trim();
            // Akzeptiere BLE-Lesevorgänge, die bereits die vollständige DRANORIX1-Zeile ohne nachfolgendes Newline enthalten.
            if (current.startsWith("DRANORIX1|") && current.matches(".*\\|[0-9A-Fa-f]{4}$")) {
                // The buffer is reset before emitting so the same frame cannot be sent a second
                // time.
                rxBuffer.reset();
                emitFrameReceived(current, transport);
            }
        }
    }

    // The caller must hold rxLock. Any trimmed non-empty line is emitted, not only DRANORIX1
    // lines; whitespace-only content is dropped.
    private void flushRxBufferLineLocked(String transport) {
        if (rxBuffer.size() == 0) {
            return;
        }
        String line = new String(rxBuffer.toByteArray(), StandardCharsets.UTF_8).trim();
        rxBuffer.reset();
        if (line.isEmpty()) {
            return;
        }
        emitFrameReceived(line, transport);
    }

    // The timestamp is taken at emit time, not when the bytes arrived.
    private void emitFrameReceived(String frame, String transport) {
        JSObject payload = new JSObject();
        payload.put("frame", frame);
        payload.put("transport", transport);
        payload.put("receivedAtMs", System.currentTimeMillis());
        notifyListeners("loraFrameReceived", payload);
    }

    private void emitConnectionChanged(String note) {
        // Carries the full status object so listeners need no extra getStatus call.
        notifyListeners("loraConnectionChanged", buildStatusObject(note));
    }

    // baudRate and mtu are reported whatever the transport; a null note becomes an empty string.
    private JSObject buildStatusObject(String note) {
        JSObject obj = new JSObject();
        obj.put("connected", connected);
        obj.put("transport", activeTransport);
        obj.put("deviceId", activeDeviceId);
        obj.put("deviceName", activeDeviceName);
        obj.put("baudRate", activeBaudRate);
        obj.put("mtu", negotiatedBleMtu);
        obj.put("lastError", lastError);
        obj.put("note", note != null ? note : "");
        return obj;
    }

    // The reader flag is cleared before closing so the loop does not read from a connection being
    // torn down. Openers pass null to close the old link silently; disconnect passes a note, which
    // emits an event only if a link was open. Pending calls are not touched here.
    private void disconnectInternal(String note) {
        boolean wasConnected = connected;
        usbReading = false;
        closeUsbOnly();
        closeBleGattOnly();
        connected = false;
        activeTransport = "none";
        activeDeviceId = "";
        activeDeviceName = "";
        clearRxBuffer();
        if (wasConnected && note != null) {
            emitConnectionChanged(note);
        }
    }

    // The finally block nulls every field even when release or close throws, which also ends the
    // reader loop.
    private void closeUsbOnly() {
        try {
            if (usbConnection != null) {
                if (usbDataInterface != null) {
                    usbConnection.releaseInterface(usbDataInterface);
                }
                if (usbControlInterface != null) {
                    usbConnection.releaseInterface(usbControlInterface);
                }
                usbConnection.close();
            }
        } catch (Exception ignored) {
        } finally {
            usbConnection = null;
            usbDataInterface = null;
            usbControlInterface = null;
            usbBulkIn = null;
            usbBulkOut = null;
            usbDevice = null;
        }
    }

    // Nulling bleGatt also ends any writeBleBytes wait on the old link. Status is reset only while
    // BLE is the active transport, so closing a leftover GATT does not clear a USB link's state.
    private void closeBleGattOnly() {
        try {
            if (bleGatt != null) {
                bleGatt.disconnect();
                bleGatt.close();
            }
        } catch (Exception ignored) {
        } finally {
            bleGatt = null;
            bleWriteChar = null;
            bleNotifyChar = null;
            bleFromRadioChar = null;
            bleIsMeshtastic = false;
            if ("ble".equals(activeTransport)) {
                connected = false;
                activeTransport = "none";
                activeDeviceId = "";
                activeDeviceName = "";
            }
        }
    }

    // Stops a running scan and unregisters the receiver; errors are swallowed so the teardown
    // below always runs. Pending calls are cleared before disconnectInternal(null), which emits no
    // event. shutdownNow interrupts the reader and any writer, and ensureExecutors rebuilds both
    // executors if the plugin is used again.
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        try {
            Context ctx = getContext();
            if (ctx != null) {
                BluetoothManager btMgr = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                if (btMgr != null && btMgr.getAdapter() != null) {
                    stopActiveBleScan(btMgr.getAdapter());
                }
                if (usbReceiverRegistered && usbReceiver != null) {
                    ctx.unregisterReceiver(usbReceiver);
                    usbReceiverRegistered = false;
                }
            }
        } catch (Exception ignored) {}
        pendingUsbPermCall = null;
        pendingBleConnectCall = null;
        disconnectInternal(null);
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (ioExecutor != null) {
            ioExecutor.shutdownNow();
            ioExecutor = null;
        }
    }
}
