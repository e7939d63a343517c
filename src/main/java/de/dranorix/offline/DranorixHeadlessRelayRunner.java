/*
 * Runs a background relay that swaps mesh envelopes with nearby peers over two transports: LAN,
 * found through DNS-SD and reached by one-shot TCP connections, and Bluetooth, found through BLE
 * adverts, scans and bonded devices and reached by one-shot RFCOMM connections. start() loads the
 * identity from the store, opens both transports and schedules a periodic pulse, and stop()
 * releases everything and clears the peer maps. Peers trade DIGEST frames. A receiver asks the
 * store which envelopes the sender lacks, replies with an ENVELOPES frame, and sends its own
 * digest back so the exchange runs both ways. Newly accepted envelopes rebuild the local digest,
 * which is then pushed to the other known peers. Each connection carries one length-prefixed
 * frame, and state shared across NSD, BLE, pulse and pool threads lives in concurrent maps and
 * volatile fields.
 */
package de.dranorix.offline;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DranorixHeadlessRelayRunner {
    /**
     * The same UUID is the RFCOMM service record, the BLE advert service UUID and the scan filter,
     * so the three discovery and connection paths all meet on it.
     */
    private static final UUID DRANORIX_SERVICE_UUID = UUID.fromString("9e7d4a10-6c2f-4e11-9b2a-8f01c2d3e4f5");
    /**
     * readFrame drops any frame whose declared body length is above this value (4 * 1024 * 1024 =
     * 4,194,304 bytes) before allocating a buffer for it.
     */
    private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;
    /**
     * Used both to register this node and to discover others, so only services of this exact type
     * are seen.
     */
    private static final String SERVICE_TYPE = "_dranorix._tcp.";
    /**
     * Minimum gap between digests to one peer on one transport. With the 10 s pulse starting at 2
     * s, a send at 2 s is skipped at 12 s (10000 < 12000) and repeated at 22 s, so the pulse alone
     * digests each peer about every 20 s.
     */
    private static final long DIGEST_THROTTLE_MS = 12000L;

    private final Context appContext;
    private final DranorixHeadlessMeshStore store;

    /**
     * Volatile because accept loops, NSD and BLE callbacks and pool tasks read it without holding
     * the lock. stop() clears it first, so those paths return or exit.
     */
    private volatile boolean running = false;
    /**
     * Filled by start() from the store. Incoming frames carrying this id and NSD services
     * advertising it are ignored.
     */
    private String localPeerId = "";
    private String localCallsign = "Dranorix";
    /**
     * submitLanDigest, triggerThrottledBtDigest and notifyOtherPeersOfUpdatedDigest copy this
     * value before queuing a send, so a later rebuild does not change what a queued task sends.
     */
    private volatile String localDigestJson = "{}";

    /**
     * Keyed by the peer id taken from the NSD TXT record, or the service name when that is absent.
     * An entry is replaced on each resolution and removed when the service is lost.
     */
    private final Map<String, PeerEndpoint> lanPeers = new ConcurrentHashMap<>();
    /**
     * Holds a remote digest that arrived when no LAN or Bluetooth route to its sender was known.
     * It is answered once NSD resolves that peer. Only the newest digest per peer is kept.
     */
    private final Map<String, String> pendingRemoteDigests = new ConcurrentHashMap<>();
    /**
     * Holds the last DIGEST send time per LAN peer id. submitLanDigest reads and writes it for the
     * throttle.
     */
    private final Map<String, Long> lanLastDigestSent = new ConcurrentHashMap<>();
    /**
     * Keys are either a sender's real peer id, recorded from incoming RFCOMM frames, or a "bt-"
     * plus address id from scans and bonded devices, so one device can sit under two keys.
     */
    private final Map<String, BluetoothDevice> btPeers = new ConcurrentHashMap<>();
    /**
     * Holds the last digest attempt time per Bluetooth key, in either key form.
     * triggerThrottledBtDigest reads and writes it for the throttle.
     */
    private final Map<String, Long> btLastSyncAttempt = new ConcurrentHashMap<>();
    /**
     * A cached pool, because each accept loop holds a thread for its whole lifetime and every
     * connection also runs here. pulsePool runs only the periodic sync.
     */
    private ExecutorService ioPool;
    private ScheduledExecutorService pulsePool;

    private ServerSocket tcpServer;
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener nsdRegListener;
    private NsdManager.DiscoveryListener nsdDiscListener;

    private BluetoothAdapter btAdapter;
    private BluetoothServerSocket btServer;
    private BluetoothLeAdvertiser bleAdvertiser;
    private AdvertiseCallback bleAdvCallback;
    private BluetoothLeScanner bleScanner;
    private ScanCallback bleScanCallback;

    /**
     * The application context keeps no Activity alive. The store is created once and reused across
     * restarts.
     */
    public DranorixHeadlessRelayRunner(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.store = new DranorixHeadlessMeshStore(appContext);
    }

    /**
     * Synchronized with stop() so the two cannot interleave. Calling stop() first lets start()
     * also act as a restart. It returns false when no identity is set, the peer id is empty, or
     * both transports fail.
     */
    public synchronized boolean start() {
        stop();
        if (!store.hasConfiguredIdentity()) {
            return false;
        }
        DranorixHeadlessMeshStore.HeadlessStatus status = store.getStatus();
        localPeerId = status.peerId;
        localCallsign = (status.callsign == null || status.callsign.isEmpty()) ? "Dranorix" : status.callsign;
        if (localPeerId == null || localPeerId.isEmpty()) {
            return false;
        }
        // The digest is built before any transport opens, so the first digests sent already carry
        // current content.
        localDigestJson = store.buildLocalDigestJson();
        // Must be true before the transports start. Their accept loops and callbacks check it and
        // would exit or return at once otherwise.
        running = true;
        ioPool = Executors.newCachedThreadPool();
        pulsePool = Executors.newSingleThreadScheduledExecutor();
        boolean tcpOk = startLanTransport();
        boolean btOk = startBluetoothTransport();
        // One working transport is enough. Only a double failure undoes the partial setup and
        // reports failure.
        if (!tcpOk && !btOk) {
            stop();
            return false;
        }
        // The first pulse runs after 2 s. Each later pulse runs 10 s after the previous one
        // finishes, so a slow pulse delays the next instead of overlapping it.
        pulsePool.scheduleWithFixedDelay(this::syncWithKnownPeers, 2L, 10L, TimeUnit.SECONDS);
        return true;
    }

    /**
     * Clearing running first makes loops and callbacks stand down before resources go. Closing the
     * servers makes the blocked accept() calls throw, which ends their loops. Each release has its
     * own catch, so one failure does not skip the rest, and each null check lets stop() run when
     * nothing was started.
     */
    public synchronized void stop() {
        running = false;
        if (pulsePool != null) {
            try {
                pulsePool.shutdownNow();
            } catch (Exception ignored) {
            }
            pulsePool = null;
        }
        if (nsdManager != null) {
            if (nsdRegListener != null) {
                try {
                    nsdManager.unregisterService(nsdRegListener);
                } catch (Exception ignored) {
                }
                nsdRegListener = null;
            }
            if (nsdDiscListener != null) {
                try {
                    nsdManager.stopServiceDiscovery(nsdDiscListener);
                } catch (Exception ignored) {
                }
                nsdDiscListener = null;
            }
            nsdManager = null;
        }
        if (tcpServer != null) {
            try {
                tcpServer.close();
            } catch (IOException ignored) {
            }
            tcpServer = null;
        }
        if (bleAdvertiser != null && bleAdvCallback != null) {
            try {
                bleAdvertiser.stopAdvertising(bleAdvCallback);
            } catch (Exception ignored) {
            }
            bleAdvCallback = null;
        }
        bleAdvertiser = null;
        if (bleScanner != null && bleScanCallback != null) {
            try {
                bleScanner.stopScan(bleScanCallback);
            } catch (Exception ignored) {
            }
            bleScanCallback = null;
        }
        bleScanner = null;
        if (btServer != null) {
            try {
                btServer.close();
            } catch (IOException ignored) {
            }
            btServer = null;
        }
        btAdapter = null;
        if (ioPool != null) {
            try {
                ioPool.shutdownNow();
            } catch (Exception ignored) {
            }
            ioPool = null;
        }
        // The peer maps are cleared last, so a following start() begins with no stale routes,
        // pending digests or throttle times.
        lanPeers.clear();
        pendingRemoteDigests.clear();
        lanLastDigestSent.clear();
        btPeers.clear();
        btLastSyncAttempt.clear();
    }

    // --- LAN: NSD + TCP ---

    private boolean startLanTransport() {
        try {
            // Port 0 asks the OS for any free port. The chosen port is then advertised through
            // NSD.
            tcpServer = new ServerSocket(0);
            final int port = tcpServer.getLocalPort();
            ioPool.submit(() -> {
                // The loop ends when running turns false or the server is closed. A close from
                // stop() makes accept() throw IOException, which reaches the break.
                while (running && tcpServer != null && !tcpServer.isClosed()) {
                    final Socket sock;
                    try {
                        sock = tcpServer.accept();
                        // The pool field is copied into a local because stop() can null it from
                        // another thread between the check and the submit.
                        ExecutorService pool = ioPool;
                        if (running && pool != null && !pool.isShutdown()) {
                            pool.submit(() -> handleIncomingTcp(sock));
                        } else {
                            // A connection accepted while the runner is shutting down is closed at
                            // once rather than left open.
                            try { sock.close(); } catch (IOException ignored) {}
                        }
                    } catch (IOException e) {
                        break;
                    }
                }
            });
            nsdManager = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
            // Without an NSD service the TCP server is still listening, so LAN setup still reports
            // success.
            if (nsdManager == null) {
                return true;
            }
            // Only the last six characters of the peer id go into the name. For example
            // "abcdef123456" gives "Dranorix-123456", and max(0, …) makes an id shorter than six
            // characters be used whole.
            final String svcName = "Dranorix-" + localPeerId.substring(Math.max(0, localPeerId.length() - 6));
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(svcName);
            info.setServiceType(SERVICE_TYPE);
            info.setPort(port);
            // The TXT attributes carry the full peer id and callsign, so resolvers do not have to
            // rely on the shortened service name.
            info.setAttribute("pid", localPeerId);
            info.setAttribute("cs", localCallsign);
            // Registration results are not acted on. The listener is kept only so stop() can
            // unregister it.
            nsdRegListener = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) { }
                @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
                @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) { }
                @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) { }
            };
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdRegListener);
            nsdDiscListener = new NsdManager.DiscoveryListener() {
                @Override public void onDiscoveryStarted(String regType) { }
                @Override public void onDiscoveryStopped(String serviceType) { }
                @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) { }
                @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { }
                @Override public void onServiceFound(NsdServiceInfo service) {
                    if (!running || service.getServiceName() == null || service.getServiceName().equals(svcName)) {
                        return;
                    }
                    // A local copy is taken because stop() may null nsdManager concurrently.
                    NsdManager mgr = nsdManager;
                    if (mgr == null) return;
                    try {
                        mgr.resolveService(service, new NsdManager.ResolveListener() {
                            @Override public void onResolveFailed(NsdServiceInfo si, int code) { }
                            @Override public void onServiceResolved(NsdServiceInfo resolved) {
                                if (!running || resolved.getHost() == null) {
                                    return;
                                }
                                String pid = null;
                                String cs = null;
                                Map<String, byte[]> attrs = resolved.getAttributes();
                                if (attrs != null) {
                                    byte[] pidBytes = attrs.get("pid");
                                    byte[] csBytes = attrs.get("cs");
                                    if (pidBytes != null) pid = new String(pidBytes, StandardCharsets.UTF_8);
                                    if (csBytes != null) cs = new String(csBytes, StandardCharsets.UTF_8);
                                }
                                // When TXT data is missing, the service name such as
                                // "Dranorix-123456" becomes the peer id and the callsign.
                                if (pid == null) pid = resolved.getServiceName();
                                if (cs == null) cs = resolved.getServiceName();
                                if (pid == null || pid.isEmpty() || pid.equals(localPeerId)) {
                                    return;
                                }
                                PeerEndpoint ep = new PeerEndpoint(pid, cs, resolved.getHost(), resolved.getPort());
                                // put() replaces any earlier endpoint, so a re-resolved peer gets
                                // its current host and port.
                                lanPeers.put(pid, ep);
                                // A new route immediately offers our digest, subject to the 12 s
                                // throttle.
                                submitLanDigest(ep);
                                // remove() both fetches and clears the entry, so a digest that
                                // arrived before this route existed is answered once with a delta.
                                String pending = pendingRemoteDigests.remove(pid);
                                if (pending != null) {
                                    final String remotePeerId = pid;
                                    ExecutorService pool = ioPool;
                                    if (running && pool != null && !pool.isShutdown()) {
                                        pool.submit(() -> sendDeltaOverLan(ep, remotePeerId, pending));
                                    }
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
                // A lost service is matched by suffix: losing "Dranorix-123456" removes every
                // known peer id ending in "123456", including an id that is the fallback service
                // name itself. Removing entries while iterating is allowed by ConcurrentHashMap.
                @Override public void onServiceLost(NsdServiceInfo service) {
                    if (service.getServiceName() == null) {
                        return;
                    }
                    for (Map.Entry<String, PeerEndpoint> e : lanPeers.entrySet()) {
                        String pid = e.getKey();
                        if (service.getServiceName().endsWith(pid.substring(Math.max(0, pid.length() - 6)))) {
                            lanPeers.remove(pid);
                        }
                    }
                }
            };
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, nsdDiscListener);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads exactly one frame per inbound connection. A 10 s read timeout keeps a silent sender
     * from holding a pool thread, and the socket closes after dispatch, so any reply goes out over
     * a new outbound connection.
     */
    private void handleIncomingTcp(@NonNull Socket sock) {
        try (Socket s = sock; DataInputStream in = new DataInputStream(s.getInputStream())) {
            s.setSoTimeout(10000);
            WireFrame frame = readFrame(in);
            // readFrame returns null for out-of-range lengths. Frames claiming to come from this
            // node are ignored.
            if (frame == null || frame.fromPeerId.equals(localPeerId)) {
                return;
            }
            dispatchIncomingFrame(frame, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a fresh connection per frame, writes it and closes. true means the bytes were written
     * and flushed, not that the peer processed them, and any failure is returned as false.
     */
    private boolean sendTcpFrame(
        @NonNull InetAddress host,
        int port,
        @NonNull String kind,
        @NonNull String fromPeerId,
        @NonNull String jsonPayload
    ) {
        try (Socket s = new Socket(host, port);
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            s.setSoTimeout(8000);
            writeFrame(out, kind, fromPeerId, jsonPayload);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The timestamp is stored before sending, so a failed send still counts toward the throttle.
     * For example, a call 5 s after the last one returns without sending, and one 12 s or more
     * after sends again.
     */
    private void submitLanDigest(@NonNull PeerEndpoint ep) {
        long now = System.currentTimeMillis();
        Long last = lanLastDigestSent.get(ep.peerId);
        if (last != null && now - last < DIGEST_THROTTLE_MS) {
            return;
        }
        lanLastDigestSent.put(ep.peerId, now);
        ExecutorService pool = ioPool;
        if (running && pool != null && !pool.isShutdown()) {
            String digest = localDigestJson;
            pool.submit(() -> sendTcpFrame(ep.host, ep.port, "DIGEST", localPeerId, digest));
        }
    }

    /**
     * Answers a stored pending digest. An empty delta ("[]") or null sends nothing, and relay
     * activity is marked only after a send succeeds.
     */
    private void sendDeltaOverLan(@NonNull PeerEndpoint ep, @NonNull String remotePeerId, @NonNull String remoteDigestJson) {
        if (!running) {
            return;
        }
        String deltaJson = store.selectDeltaEnvelopesJson(remotePeerId, remoteDigestJson);
        if (deltaJson != null && !"[]".equals(deltaJson) && sendTcpFrame(ep.host, ep.port, "ENVELOPES", localPeerId, deltaJson)) {
            store.markRelayActivity();
        }
    }

    // --- Bluetooth RFCOMM + BLE adverts/scan ---

    private boolean hasBtPermissions() {
        // From Android 12 (API 31) the CONNECT and SCAN runtime permissions must both be granted.
        // Earlier versions return true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private boolean startBluetoothTransport() {
        try {
            if (!hasBtPermissions()) {
                return false;
            }
            BluetoothManager btSystemService = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter comes from BluetoothManager when that service is present, and from the
            // default adapter otherwise.
            btAdapter = btSystemService != null
                ? btSystemService.getAdapter()
                : BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null || !btAdapter.isEnabled()) {
                return false;
            }
            // The insecure RFCOMM server needs no pairing. It is registered under the shared UUID,
            // so peers reach it with createInsecureRfcommSocketToServiceRecord.
            btServer = btAdapter.listenUsingInsecureRfcommWithServiceRecord("DranorixMesh", DRANORIX_SERVICE_UUID);
            ioPool.submit(() -> {
                // Ends when accept() throws, for example after stop() closes btServer.
                while (running && btServer != null) {
                    final BluetoothSocket sock;
                    try {
                        sock = btServer.accept();
                        ExecutorService pool = ioPool;
                        if (running && pool != null && !pool.isShutdown()) {
                            pool.submit(() -> handleIncomingBt(sock));
                        } else {
                            try { sock.close(); } catch (IOException ignored) {}
                        }
                    } catch (IOException e) {
                        break;
                    }
                }
            });
            // Without the advertise permission on Android 12+, advertising is skipped but the rest
            // of the Bluetooth setup still proceeds.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED) {
                bleAdvertiser = btAdapter.getBluetoothLeAdvertiser();
                if (bleAdvertiser != null) {
                    // The advert is low-power and non-connectable and carries only the service
                    // UUID and no device name. It exists for peer scans to match; data moves over
                    // RFCOMM.
                    AdvertiseSettings settings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                        .setConnectable(false)
                        .build();
                    AdvertiseData data = new AdvertiseData.Builder()
                        .addServiceUuid(new ParcelUuid(DRANORIX_SERVICE_UUID))
                        .setIncludeDeviceName(false)
                        .build();
                    // Advertising results are not handled. The callback is kept only so stop() can
                    // pass it to stopAdvertising.
                    bleAdvCallback = new AdvertiseCallback() { };
                    bleAdvertiser.startAdvertising(settings, data, bleAdvCallback);
                }
            }
            bleScanner = btAdapter.getBluetoothLeScanner();
            if (bleScanner != null) {
                ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(DRANORIX_SERVICE_UUID))
                    .build();
                ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
                bleScanCallback = new ScanCallback() {
                    @Override public void onScanResult(int callbackType, ScanResult result) {
                        if (!running || result == null || result.getDevice() == null) {
                            return;
                        }
                        BluetoothDevice dev = result.getDevice();
                        String addr = dev.getAddress();
                        if (addr == null) return;
                        // A device address such as "AA:BB:CC:DD:EE:FF" becomes the key
                        // "bt-aabbccddeeff", since the real peer id is not known from the advert.
                        String pseudoPid = "bt-" + addr.replace(":", "").toLowerCase(Locale.ROOT);
                        btPeers.put(pseudoPid, dev);
                        // Repeated scan results for one device are throttled to one digest per 12
                        // s by that key.
                        triggerThrottledBtDigest(pseudoPid, dev);
                    }
                };
                bleScanner.startScan(Collections.singletonList(filter), scanSettings, bleScanCallback);
            }
            // Each bonded device gets one digest attempt. It is added to btPeers only when the
            // RFCOMM connection and write succeed. This task reads localDigestJson when it runs
            // rather than copying it first.
            Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice dev : bonded) {
                    if (dev == null || dev.getAddress() == null) continue;
                    String pseudoPid = "bt-" + dev.getAddress().replace(":", "").toLowerCase(Locale.ROOT);
                    ExecutorService pool = ioPool;
                    if (running && pool != null && !pool.isShutdown()) {
                        pool.submit(() -> {
                            if (sendBtFrame(dev, "DIGEST", localPeerId, localDigestJson)) {
                                btPeers.put(pseudoPid, dev);
                            }
                        });
                    }
                }
            }
            // Success needs only the RFCOMM server; missing BLE advertising or scanning does not
            // fail the transport.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the device under the sender's real peer id, so later replies and digests can reach it
     * by that id. The id comes from the frame itself.
     */
    private void handleIncomingBt(@NonNull BluetoothSocket sock) {
        try (BluetoothSocket s = sock; DataInputStream in = new DataInputStream(s.getInputStream())) {
            BluetoothDevice remote = s.getRemoteDevice();
            WireFrame frame = readFrame(in);
            if (frame == null || frame.fromPeerId.equals(localPeerId)) {
                return;
            }
            if (remote != null && !frame.fromPeerId.isEmpty()) {
                btPeers.put(frame.fromPeerId, remote);
            }
            // Passing the connected device lets dispatch reply straight to it even without a map
            // lookup.
            dispatchIncomingFrame(frame, remote);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the same 12 s throttle as the LAN path but its own map, keyed by whatever id the caller
     * passes, real or "bt-" form.
     */
    private void triggerThrottledBtDigest(@NonNull String pseudoPid, @NonNull BluetoothDevice dev) {
        long now = System.currentTimeMillis();
        Long last = btLastSyncAttempt.get(pseudoPid);
        if (last != null && now - last < DIGEST_THROTTLE_MS) {
            return;
        }
        btLastSyncAttempt.put(pseudoPid, now);
        ExecutorService pool = ioPool;
        if (running && pool != null && !pool.isShutdown()) {
            String digest = localDigestJson;
            pool.submit(() -> sendBtFrame(dev, "DIGEST", localPeerId, digest));
        }
    }

    /**
     * Permissions are checked again on every send. Each frame opens a new RFCOMM connection;
     * connect() blocks until connected or failed, and the socket is closed after the write.
     */
    private boolean sendBtFrame(
        @Nullable BluetoothDevice dev,
        @NonNull String kind,
        @NonNull String fromPeerId,
        @NonNull String jsonPayload
    ) {
        if (!running || dev == null || !hasBtPermissions()) {
            return false;
        }
        try (BluetoothSocket sock = dev.createInsecureRfcommSocketToServiceRecord(DRANORIX_SERVICE_UUID)) {
            sock.connect();
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            writeFrame(out, kind, fromPeerId, jsonPayload);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A DIGEST gets a delta tried over LAN first, then Bluetooth, and then our own digest goes
     * back so the sender can return what we lack. An ENVELOPES frame is ingested, and new content
     * is announced to the other peers.
     */
    private void dispatchIncomingFrame(@NonNull WireFrame frame, @Nullable BluetoothDevice remoteBtDevice) {
        if (!running) {
            return;
        }
        if ("DIGEST".equals(frame.kind)) {
            String deltaJson = store.selectDeltaEnvelopesJson(frame.fromPeerId, frame.body);
            boolean sent = false;
            boolean hasDelta = deltaJson != null && !"[]".equals(deltaJson);
            // The LAN lookup uses the sender's real peer id, which matches keys from NSD TXT
            // records.
            PeerEndpoint lanEp = lanPeers.get(frame.fromPeerId);
            // The device the frame arrived on is preferred over a stored one.
            BluetoothDevice btDev = remoteBtDevice != null ? remoteBtDevice : btPeers.get(frame.fromPeerId);
            if (hasDelta) {
                if (lanEp != null) {
                    sent = sendTcpFrame(lanEp.host, lanEp.port, "ENVELOPES", localPeerId, deltaJson);
                }
                if (!sent && btDev != null) {
                    sent = sendBtFrame(btDev, "ENVELOPES", localPeerId, deltaJson);
                }
                if (sent) {
                    store.markRelayActivity();
                } else if (lanEp == null && btDev == null) {
                    pendingRemoteDigests.put(frame.fromPeerId, frame.body);
                }
            }
            // The digest goes back even when there was no delta, so the sender can find what it
            // holds that we lack.
            if (lanEp != null) {
                submitLanDigest(lanEp);
            } else if (btDev != null) {
                triggerThrottledBtDigest(frame.fromPeerId, btDev);
            }
        } else if ("ENVELOPES".equals(frame.kind)) {
            int accepted = store.ingestIncomingEnvelopes(frame.fromPeerId, frame.body);
            // Only a positive count of accepted envelopes triggers the digest rebuild and fan-out,
            // so duplicates cause no new traffic.
            if (accepted > 0) {
                localDigestJson = store.buildLocalDigestJson();
                notifyOtherPeersOfUpdatedDigest(frame.fromPeerId);
            }
        }
    }

    /**
     * Sends the new digest to every LAN peer and Bluetooth entry except the given id. These sends
     * skip the throttle and leave its timestamps unchanged.
     */
    private void notifyOtherPeersOfUpdatedDigest(@NonNull String excludePeerId) {
        ExecutorService pool = ioPool;
        if (!running || pool == null || pool.isShutdown()) {
            return;
        }
        final String digest = localDigestJson;
        for (PeerEndpoint ep : lanPeers.values()) {
            if (!ep.peerId.equals(excludePeerId)) {
                pool.submit(() -> sendTcpFrame(ep.host, ep.port, "DIGEST", localPeerId, digest));
            }
        }
        for (Map.Entry<String, BluetoothDevice> e : btPeers.entrySet()) {
            if (!e.getKey().equals(excludePeerId)) {
                final BluetoothDevice dev = e.getValue();
                pool.submit(() -> sendBtFrame(dev, "DIGEST", localPeerId, digest));
            }
        }
    }

    /**
     * Runs on pulsePool but queues its sends on ioPool. The digest is rebuilt each pulse, so store
     * changes made elsewhere reach peers within the throttled cycle.
     */
    private void syncWithKnownPeers() {
        if (!running || ioPool == null || ioPool.isShutdown()) {
            return;
        }
        localDigestJson = store.buildLocalDigestJson();
        for (PeerEndpoint ep : lanPeers.values()) {
            submitLanDigest(ep);
        }
        for (Map.Entry<String, BluetoothDevice> e : btPeers.entrySet()) {
            triggerThrottledBtDigest(e.getKey(), e.getValue());
        }
    }

    // --- Wire framing: [len][kind utf8] [len][peer utf8] [len][json utf8] ---

    private static void writeFrame(@NonNull DataOutputStream out, @NonNull String kind, @NonNull String fromPeerId, @NonNull String jsonPayload) throws IOException {
        // Writes three fields, each a 4-byte big-endian byte count followed by UTF-8 bytes. For
        // example, kind "DIGEST", peer "p1" and body "{}" take 4+6+4+2+4+2 = 22 bytes, and lengths
        // count bytes, not characters.
        byte[] kb = kind.getBytes(StandardCharsets.UTF_8);
        byte[] pb = fromPeerId.getBytes(StandardCharsets.UTF_8);
        byte[] bb = jsonPayload.getBytes(StandardCharsets.UTF_8);
        out.writeInt(kb.length);
        out.write(kb);
        out.writeInt(pb.length);
        out.write(pb);
        out.writeInt(bb.length);
        out.write(bb);
        // Flushes before the caller closes the socket.
        out.flush();
    }

    /**
     * Checks each length before allocating: kind 1 to 64 bytes, peer 1 to 128, body 0 to
     * MAX_FRAME_BYTES. For example, kind length 0 or body length 5,000,000 gives null. A stream
     * that ends early throws EOFException from readFully to the caller.
     */
    private static @Nullable WireFrame readFrame(@NonNull DataInputStream in) throws IOException {
        int kl = in.readInt();
        if (kl <= 0 || kl > 64) {
            return null;
        }
        byte[] kb = new byte[kl];
        in.readFully(kb);
        int pl = in.readInt();
        if (pl <= 0 || pl > 128) {
            return null;
        }
        byte[] pb = new byte[pl];
        in.readFully(pb);
        int bl = in.readInt();
        if (bl < 0 || bl > MAX_FRAME_BYTES) {
            return null;
        }
        byte[] bb = new byte[bl];
        in.readFully(bb);
        return new WireFrame(
            new String(kb, StandardCharsets.UTF_8),
            new String(pb, StandardCharsets.UTF_8),
            new String(bb, StandardCharsets.UTF_8)
        );
    }

    /**
     * Holds the three decoded frame fields, set once by readFrame.
     */
    private static final class WireFrame {
        final String kind;
        final String fromPeerId;
        final String body;

        WireFrame(@NonNull String kind, @NonNull String fromPeerId, @NonNull String body) {
            this.kind = kind;
            this.fromPeerId = fromPeerId;
            this.body = body;
        }
    }

    /**
     * Holds a resolved LAN route. It is created anew on each NSD resolution rather than changed in
     * place.
     */
    private static final class PeerEndpoint {
        final String peerId;
        final String callsign;
        final InetAddress host;
        final int port;

        PeerEndpoint(@NonNull String peerId, @Nullable String callsign, @NonNull InetAddress host, int port) {
            this.peerId = peerId;
            this.callsign = callsign;
            this.host = host;
            this.port = port;
        }
    }
}
