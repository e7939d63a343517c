/*
 * Runs a peer-to-peer mesh for the Capacitor app over two transports. LAN uses a TCP server on an
 * ephemeral port, registered and discovered through NSD (DNS-SD). Bluetooth uses an insecure
 * RFCOMM server, BLE advertising and scanning filtered on one service UUID, and probes of bonded
 * devices. Found peers go into lanPeers or btPeers, where a scheduled pulse sends them the local
 * digest and JS calls push envelope batches to them. Each connection carries exactly one
 * length-prefixed frame (kind, sender id, UTF-8 JSON body), which readFrameAndDispatch turns into
 * JS events. The static activeInstance lets headless alarm code start a temporary mesh and stop it
 * again.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every alias is requested together by startMesh, but only the three Bluetooth ones are checked
 * before starting.
 */
@CapacitorPlugin(
  name = "DranorixMesh",
  permissions = {
    @Permission(
      alias = "btScan",
      strings = { Manifest.permission.BLUETOOTH_SCAN }
    ),
    @Permission(
      alias = "btConnect",
      strings = { Manifest.permission.BLUETOOTH_CONNECT }
    ),
    @Permission(
      alias = "btAdvertise",
      strings = { Manifest.permission.BLUETOOTH_ADVERTISE }
    ),
    @Permission(
      alias = "location",
      strings = { Manifest.permission.ACCESS_FINE_LOCATION }
    ),
    @Permission(
      alias = "nearbyWifi",
      strings = { Manifest.permission.NEARBY_WIFI_DEVICES }
    )
  }
)
public class DranorixMeshPlugin extends Plugin {
  // Registration and discovery both use this type, so only peers that register the same type are
  // found.
  private static final String SERVICE_TYPE = "_dranorix._tcp.";
  // One UUID serves as the RFCOMM service record, the BLE advertised service, the scan filter and
  // the outgoing socket target, so a peer must match it in all four places.
  private static final UUID DRANORIX_SERVICE_UUID = UUID.fromString("9e7d4a10-6c2f-4e11-9b2a-8f01c2d3e4f5");
  // Upper bound for a frame body in readFrameAndDispatch: 4 * 1024 * 1024 = 4,194,304 bytes. A
  // longer declared body makes the frame be dropped before its bytes are read.
  private static final int MAX_FRAME_BYTES = 4 * 1024 * 1024;

  /** Aktive Instanz für headless Receiver (Mesh-Alarm-Weckphase). */
  private static volatile DranorixMeshPlugin activeInstance = null;

  // Checked by both accept loops, the NSD and BLE callbacks and syncWithKnownPeers. It is volatile
  // because pool threads and system callbacks read it while the JS thread writes it.
  private volatile boolean running = false;
  /** true, wenn das Mesh nur wegen eines Alarms gestartet wurde. */
  private volatile boolean startedByAlarm = false;
  // Stays empty until startMesh or syncHeadlessStore supplies an id. An alarm wake only starts the
  // mesh once this is non-empty.
  private String localPeerId = "";
  private String localCallsign = "Dranorix";
  // Sent as the body of every DIGEST frame. It is volatile because JS replaces it while pool
  // threads read it.
  private volatile String localDigestJson = "{}";

  // These listener and socket handles are kept so stopInternal can unregister and close exactly
  // what the last start opened.
  private NsdManager nsdManager;
  private NsdManager.RegistrationListener nsdRegListener;
  private NsdManager.DiscoveryListener nsdDiscListener;
  private ServerSocket tcpServer;

  private BluetoothAdapter btAdapter;
  private BluetoothServerSocket btServer;
  private BluetoothLeAdvertiser bleAdvertiser;
  private BluetoothLeScanner bleScanner;
  private AdvertiseCallback bleAdvCallback;
  private ScanCallback bleScanCallback;

  // Runs the accept loops, one task per incoming connection and every outgoing send. A cached pool
  // adds a thread per blocked task, so the two accept loops that block indefinitely do not delay
  // sends.
  private ExecutorService ioPool;
  // Single thread that runs syncWithKnownPeers on a fixed delay.
  private ScheduledExecutorService pulsePool;

  // Keyed by the peer id from the TXT "pid" attribute, or by the service name when that attribute
  // is missing.
  private final Map<String, PeerEndpoint> lanPeers = new ConcurrentHashMap<>();
  // Keys are either "bt-" plus the lowercase MAC address without colons (scan and bonded devices)
  // or the sender id read from an incoming frame. The same device can therefore appear under two
  // keys.
  private final Map<String, BluetoothDevice> btPeers = new ConcurrentHashMap<>();
  // Last DIGEST attempt time per btPeers key, used for the 15-second throttle.
  private final Map<String, Long> btLastSyncAttempt = new ConcurrentHashMap<>();

  @PluginMethod
  public void startMesh(PluginCall call) {
    // From Android 12 (API S) the three Bluetooth permissions are runtime permissions. Older
    // versions skip the check entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (
        getPermissionState("btScan") != PermissionState.GRANTED ||
        getPermissionState("btConnect") != PermissionState.GRANTED ||
        getPermissionState("btAdvertise") != PermissionState.GRANTED
      ) {
        // The call is parked and resumed in onMeshPermissionsResult, whatever the user decides.
        requestPermissionForAliases(new String[] { "btScan", "btConnect", "btAdvertise", "location", "nearbyWifi" }, call, "onMeshPermissionsResult");
        return;
      }
    }
    startMeshInternal(call);
  }

  @PermissionCallback
  private void onMeshPermissionsResult(PluginCall call) {
    // Starts even if permissions were denied. startBluetoothTransport checks them again and
    // reports false, so LAN can still come up alone.
    startMeshInternal(call);
  }

  private void startMeshInternal(PluginCall call) {
    // Tears down any previous session first, so a repeated start replaces sockets, pools and
    // listeners instead of stacking them. It also clears the peer maps and startedByAlarm.
    stopInternal();

    localPeerId = call.getString("peerId", "peer-android");
    localCallsign = call.getString("callsign", "Dranorix");
    localDigestJson = call.getString("digestJson", "{}");
    // Must be set before the transports start, because the accept loops exit at once while running
    // is false.
    running = true;
    ioPool = Executors.newCachedThreadPool();
    pulsePool = Executors.newSingleThreadScheduledExecutor();

    // Each transport catches its own failure and returns false, so one failing does not prevent
    // the other.
    boolean lanOk = startLanTransport();
    boolean btOk = startBluetoothTransport();

    // First pulse after 2 s, then 12 s after each previous run finishes, since a fixed delay
    // counts from the end of a run.
    pulsePool.scheduleWithFixedDelay(this::syncWithKnownPeers, 2, 12, TimeUnit.SECONDS);

    JSObject res = new JSObject();
    // ok is true when at least one transport started.
    res.put("ok", lanOk || btOk);
    res.put("btEnabled", btOk);
    res.put("lanEnabled", lanOk);
    if (!lanOk && !btOk) {
      res.put("note", "Bitte Bluetooth oder WLAN aktivieren und Berechtigungen erlauben.");
    }
    call.resolve(res);
  }

  @PluginMethod
  public void stopMesh(PluginCall call) {
    stopInternal();
    JSObject res = new JSObject();
    res.put("ok", true);
    call.resolve(res);
  }

  @PluginMethod
  public void updateLocalDigest(PluginCall call) {
    // Only replaces the stored digest; nothing is sent now. The next pulse or discovery carries
    // the new value.
    localDigestJson = call.getString("digestJson", "{}");
    JSObject res = new JSObject();
    res.put("ok", true);
    call.resolve(res);
  }

  @PluginMethod
  public void broadcastEnvelopes(PluginCall call) {
    String json = call.getString("envelopesJson", "[]");
    int count = 0;
    // Before startMesh, or after stopMesh, nothing is sent and the result reports zero peers.
    if (!running || ioPool == null) {
      JSObject res = new JSObject();
      res.put("sentToPeers", 0);
      call.resolve(res);
      return;
    }
    // count is the number of sends queued, one per map entry, not confirmed deliveries, because
    // send errors are swallowed.
    for (PeerEndpoint ep : lanPeers.values()) {
      count++;
      ioPool.submit(() -> sendTcpFrame(ep.host, ep.port, "ENVELOPES", localPeerId, json));
    }
    for (BluetoothDevice dev : btPeers.values()) {
      count++;
      ioPool.submit(() -> sendBtFrame(dev, "ENVELOPES", localPeerId, json));
    }
    JSObject res = new JSObject();
    res.put("sentToPeers", count);
    call.resolve(res);
  }

  @PluginMethod
  public void sendEnvelopesToPeer(PluginCall call) {
    String peerId = call.getString("peerId", "");
    String json = call.getString("envelopesJson", "[]");
    boolean dispatched = false;
    if (!running || ioPool == null || peerId.isEmpty()) {
      JSObject res = new JSObject();
      res.put("ok", false);
      call.resolve(res);
      return;
    }
    // A peer id can exist in both maps (for example, an id learned from an incoming Bluetooth
    // frame), and then both transports get the batch.
    PeerEndpoint ep = lanPeers.get(peerId);
    if (ep != null) {
      dispatched = true;
      ioPool.submit(() -> sendTcpFrame(ep.host, ep.port, "ENVELOPES", localPeerId, json));
    }
    BluetoothDevice dev = btPeers.get(peerId);
    if (dev != null) {
      dispatched = true;
      ioPool.submit(() -> sendBtFrame(dev, "ENVELOPES", localPeerId, json));
    }
    JSObject res = new JSObject();
    // ok only says a send was queued on at least one transport.
    res.put("ok", dispatched);
    call.resolve(res);
  }

  @Override
  public void load() {
    super.load();
    // Registers this instance for the static alarm entry points. handleOnDestroy clears it again.
    activeInstance = this;
  }

  public static boolean isActive() {
    return activeInstance != null;
  }

  /**
   * Mesh-Alarm: beginnt mit der Weckphase.
   * Kann aus headless-Kontext aufgerufen werden.
   */
  public static void triggerWakeWindowFromAlarm(int durationSec, String label) {
    // Reading the volatile field once into a local keeps the null check and the call on the same
    // instance even if destroy clears the field in between.
    DranorixMeshPlugin inst = activeInstance;
    if (inst == null) {
      return;
    }
    inst.onAlarmWakeTriggered(durationSec, label);
  }

  public static void finishWakeWindowFromAlarm() {
    DranorixMeshPlugin inst = activeInstance;
    if (inst == null) {
      return;
    }
    inst.onAlarmWakeFinished();
  }

  private void onAlarmWakeTriggered(int durationSec, String label) {
    JSObject ev = new JSObject();
    ev.put("durationSec", durationSec);
    ev.put("label", label);
    ev.put("triggeredAtMs", System.currentTimeMillis());
    // JS is notified first, whether or not the mesh gets started below.
    notifyListeners("alarmWakeTriggered", ev);

    // Starts only when idle and an identity is already known. startedByAlarm marks this session so
    // onAlarmWakeFinished can stop it, and the pulse runs tighter: 1 s initial delay, then 10 s.
    // Transport results are not reported anywhere.
    if (!running && !localPeerId.isEmpty()) {
      startedByAlarm = true;
      running = true;
      ioPool = Executors.newCachedThreadPool();
      pulsePool = Executors.newSingleThreadScheduledExecutor();
      startLanTransport();
      startBluetoothTransport();
      pulsePool.scheduleWithFixedDelay(this::syncWithKnownPeers, 1, 10, TimeUnit.SECONDS);
    } else if (running) {
      syncWithKnownPeers();
    }
  }

  private void onAlarmWakeFinished() {
    // Only an alarm-started session is stopped. startMeshInternal calls stopInternal, which resets
    // the flag, so a user start during the window survives the window's end.
    if (startedByAlarm) {
      startedByAlarm = false;
      stopInternal();
    }
  }

  // --- Mesh-Alarm ---

  @PluginMethod
  public void scheduleNextWake(PluginCall call) {
    // Defaults apply to any key the JS caller omits: scheduled mode, a 30-minute interval and a
    // 45-second pulse.
    String mode = call.getString("mode", "scheduled");
    int pulseIntervalMin = call.getInt("pulseIntervalMin", 30);
    int pulseDurationSec = call.getInt("pulseDurationSec", 45);
    String windowsJson = call.getString("windowsJson", "[]");
    // Longs are read from the raw call data with optLong, defaulting to 0 when absent.
    long meshClockOffsetMs = call.getData().optLong("meshClockOffsetMs", 0L);
    int guardExtraSec = call.getInt("guardExtraSec", 0);

    // Persisting and arming are both delegated to the scheduler, whose result is mapped to JS
    // unchanged.
    DranorixMeshAlarmScheduler.AlarmPlanResult plan = DranorixMeshAlarmScheduler.saveAndArm(
      getContext(),
      mode,
      pulseIntervalMin,
      pulseDurationSec,
      windowsJson,
      meshClockOffsetMs,
      guardExtraSec
    );
    call.resolve(alarmResultToJs(plan));
  }

  @PluginMethod
  public void cancelScheduledWake(PluginCall call) {
    DranorixMeshAlarmScheduler.cancelAlarm(getContext());
    JSObject res = new JSObject();
    res.put("ok", true);
    call.resolve(res);
  }

  @PluginMethod
  public void getAlarmStatus(PluginCall call) {
    call.resolve(alarmResultToJs(DranorixMeshAlarmScheduler.getStatus(getContext())));
  }

  @PluginMethod
  public void openExactAlarmSettings(PluginCall call) {
    try {
      // Below Android 12 no settings screen is opened, yet the call still resolves with ok true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package URI points the settings screen at this app's own entry.
        i.setData(Uri.parse("package:" + getContext().getPackageName()));
        // This flag is required when starting an activity from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
      }
      JSObject res = new JSObject();
      res.put("ok", true);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Alarm-Einstellungen konnten nicht geöffnet werden: " + e.getMessage(), e);
    }
  }

  // Null label becomes an empty string and null mode becomes "off", so JS always receives strings.
  private JSObject alarmResultToJs(DranorixMeshAlarmScheduler.AlarmPlanResult p) {
    JSObject obj = new JSObject();
    obj.put("armed", p.armed);
    obj.put("exactAlarmPermitted", p.exactAlarmPermitted);
    obj.put("nextWakeRealEpochMs", p.nextWakeRealEpochMs);
    obj.put("nextWakeMeshEpochMs", p.nextWakeMeshEpochMs);
    obj.put("durationSec", p.durationSec);
    obj.put("label", p.label != null ? p.label : "");
    obj.put("mode", p.mode != null ? p.mode : "off");
    return obj;
  }

  @PluginMethod
  public void syncHeadlessStore(PluginCall call) {
    try {
      String peerId = call.getString("peerId", "");
      String callsign = call.getString("callsign", "Dranorix");
      // lamportClock defaults to 1 and the mesh clock offset to 0 when the keys are missing.
      long lamportClock = call.getData().optLong("lamportClock", 1L);
      String groupHashesJson = call.getString("groupHashesJson", "[]");
      String groupMaxHopsJson = call.getString("groupMaxHopsJson", "{}");
      String blockedPeerIdsJson = call.getString("blockedPeerIdsJson", "[]");
      String excludedPeerIdsJson = call.getString("excludedPeerIdsJson", "[]");
      String inventoryExcludedPeerIdsJson = call.getString("inventoryExcludedPeerIdsJson", "[]");
      long meshClockOffsetMs = call.getData().optLong("meshClockOffsetMs", 0L);
      String envelopesJson = call.getString("envelopesJson", "[]");

      // A new store object is built from the context on each call.
      DranorixHeadlessMeshStore store = new DranorixHeadlessMeshStore(getContext());
      DranorixHeadlessMeshStore.HeadlessStatus status = store.syncFromJs(
        peerId,
        callsign,
        lamportClock,
        groupHashesJson,
        groupMaxHopsJson,
        blockedPeerIdsJson,
        excludedPeerIdsJson,
        inventoryExcludedPeerIdsJson,
        meshClockOffsetMs,
        envelopesJson
      );

      // Adopts the stored identity only when the live mesh has none yet, which lets a later alarm
      // wake start without startMesh. An id already set by startMesh is never overwritten here.
      if (localPeerId.isEmpty() && peerId != null && !peerId.isEmpty()) {
        localPeerId = peerId;
        localCallsign = callsign != null && !callsign.isEmpty() ? callsign : "Dranorix";
        localDigestJson = store.buildLocalDigestJson();
      }

      JSObject res = new JSObject();
      res.put("ok", true);
      res.put("storedEnvelopes", status.storedEnvelopes);
      res.put("pendingInboxCount", status.pendingInboxCount);
      res.put("lastRelayAtMs", status.lastRelayAtMs);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Headless-Store Sync fehlgeschlagen: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void drainHeadlessInbox(PluginCall call) {
    try {
      DranorixHeadlessMeshStore store = new DranorixHeadlessMeshStore(getContext());
      // Returns the pending envelopes as a JSON string plus their count.
      DranorixHeadlessMeshStore.DrainResult drained = store.drainPendingInbox();
      JSObject res = new JSObject();
      res.put("envelopesJson", drained.envelopesJson);
      res.put("count", drained.count);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Headless-Inbox konnte nicht geleert werden: " + e.getMessage(), e);
    }
  }

  @PluginMethod
  public void getHeadlessStatus(PluginCall call) {
    try {
      DranorixHeadlessMeshStore store = new DranorixHeadlessMeshStore(getContext());
      DranorixHeadlessMeshStore.HeadlessStatus status = store.getStatus();
      JSObject res = new JSObject();
      res.put("storedEnvelopes", status.storedEnvelopes);
      res.put("pendingInboxCount", status.pendingInboxCount);
      res.put("lastRelayAtMs", status.lastRelayAtMs);
      call.resolve(res);
    } catch (Exception e) {
      call.reject("Headless-Status konnte nicht gelesen werden: " + e.getMessage(), e);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Only clears the static reference if it still points here, so a newer loaded instance is not
    // unregistered.
    if (activeInstance == this) {
      activeInstance = null;
    }
    stopInternal();
    super.handleOnDestroy();
  }

  private boolean startLanTransport() {
    try {
      // Port 0 lets the system pick a free port, which is then advertised through NSD.
      tcpServer = new ServerSocket(0);
      final int port = tcpServer.getLocalPort();
      ioPool.submit(() -> {
        // The loop ends when stopInternal closes the server and accept throws.
        while (running && tcpServer != null && !tcpServer.isClosed()) {
          try {
            Socket sock = tcpServer.accept();
            // Each accepted connection is handled in its own task, so the loop returns to accept
            // immediately.
            ioPool.submit(() -> handleIncomingTcp(sock));
          } catch (IOException ignored) {
            break;
          }
        }
      });

      nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
      // Without NSD the server still accepts connections but nothing is advertised or discovered,
      // and the result is still true.
      if (nsdManager == null) return true;

      // The name takes the last six characters of the id. For example, "peer-android" (12 chars)
      // yields "Dranorix-ndroid", while ids of six characters or fewer are used whole.
      String svcName = "Dranorix-" + localPeerId.substring(Math.max(0, localPeerId.length() - 6));
      NsdServiceInfo info = new NsdServiceInfo();
      info.setServiceName(svcName);
      info.setServiceType(SERVICE_TYPE);
      info.setPort(port);
      // The full id and callsign go into TXT attributes, because the service name holds only the
      // suffix.
      info.setAttribute("pid", localPeerId);
      info.setAttribute("cs", localCallsign);

      // Every callback is empty; the listener exists so it can be passed to unregisterService
      // later.
      nsdRegListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {}

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
      };
      nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdRegListener);

      nsdDiscListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String regType) {}

        @Override
        public void onDiscoveryStopped(String serviceType) {}

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {}

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {}

        @Override
        public void onServiceFound(NsdServiceInfo service) {
          if (!running) return;
          // Skips this device's own advertisement by comparing service names.
          if (service.getServiceName().equals(svcName)) return;
          try {
            nsdManager.resolveService(service, new NsdManager.ResolveListener() {
              @Override
              public void onResolveFailed(NsdServiceInfo si, int code) {}

              @Override
              public void onServiceResolved(NsdServiceInfo resolved) {
                if (!running) return;
                Map<String, byte[]> attrs = resolved.getAttributes();
                // Falls back to the service name when the TXT attribute is absent.
                String pid = attrs != null && attrs.get("pid") != null
                  ? new String(attrs.get("pid"), StandardCharsets.UTF_8)
                  : resolved.getServiceName();
                String cs = attrs != null && attrs.get("cs") != null
                  ? new String(attrs.get("cs"), StandardCharsets.UTF_8)
                  : resolved.getServiceName();
                // Ignores services carrying our own id and results with no host address.
                if (pid.equals(localPeerId) || resolved.getHost() == null) return;
                PeerEndpoint ep = new PeerEndpoint(pid, cs, resolved.getHost(), resolved.getPort());
                // A re-resolved peer replaces its earlier entry, picking up a new host or port.
                lanPeers.put(pid, ep);
                emitPeerDiscovered(pid, cs, "lan");
                // stopMesh may have shut the pool down or cleared it since the check above.
                ExecutorService pool = ioPool;
                try {
                  // An immediate DIGEST greets the newly found peer. A pool that was shut down
                  // throws RejectedExecutionException, which is swallowed.
                  if (pool != null) pool.submit(() -> sendTcpFrame(ep.host, ep.port, "DIGEST", localPeerId, localDigestJson));
                } catch (RejectedExecutionException ignored) {}
              }
            });
          } catch (Exception ignored) {}
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
          for (Map.Entry<String, PeerEndpoint> entry : lanPeers.entrySet()) {
            // Matches the lost service name against the last six characters of each key, mirroring
            // how svcName was built. Every entry sharing that suffix is removed, and
            // ConcurrentHashMap allows removal during this iteration.
            if (service.getServiceName().endsWith(entry.getKey().substring(Math.max(0, entry.getKey().length() - 6)))) {
              lanPeers.remove(entry.getKey());
              emitPeerLost(entry.getKey());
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

  private void handleIncomingTcp(Socket sock) {
    // Try-with-resources closes the stream and the socket whatever happens.
    try (sock; DataInputStream in = new DataInputStream(sock.getInputStream())) {
      // A 10-second read timeout keeps a stalled sender from holding a pool thread; the timeout
      // exception is swallowed.
      sock.setSoTimeout(10_000);
      // Exactly one frame is read per connection. The returned sender id is not used on the TCP
      // path.
      readFrameAndDispatch(in);
    } catch (Exception ignored) {}
  }

  private void sendTcpFrame(InetAddress host, int port, String kind, String fromPeerId, String jsonPayload) {
    // Each frame opens a new connection and closes it after writing. Any failure, including a
    // refused connect, is silently dropped.
    try (Socket s = new Socket(host, port); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
      // This timeout applies to reads only, not to the connect that already happened in the
      // constructor.
      s.setSoTimeout(8_000);
      writeFrame(out, kind, fromPeerId, jsonPayload);
    } catch (Exception ignored) {}
  }

  private boolean hasBtPermissions() {
    Context ctx = getContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // BLUETOOTH_ADVERTISE is not part of this check; advertising tests it separately below.
      return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }

  private boolean startBluetoothTransport() {
    try {
      if (!hasBtPermissions()) return false;
      BluetoothManager mgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
      // Falls back to the default adapter when no BluetoothManager is available.
      btAdapter = mgr != null ? mgr.getAdapter() : BluetoothAdapter.getDefaultAdapter();
      if (btAdapter == null || !btAdapter.isEnabled()) return false;

      // An insecure RFCOMM listener accepts connections without pairing.
      btServer = btAdapter.listenUsingInsecureRfcommWithServiceRecord("DranorixMesh", DRANORIX_SERVICE_UUID);
      ioPool.submit(() -> {
        // Ends when stopInternal closes btServer and accept throws IOException.
        while (running && btServer != null) {
          try {
            BluetoothSocket sock = btServer.accept();
            ioPool.submit(() -> handleIncomingBt(sock));
          } catch (IOException ignored) {
            break;
          }
        }
      });

      // Advertising is skipped when the permission is missing, but scanning and RFCOMM continue.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADVERTISE)
        == PackageManager.PERMISSION_GRANTED) {
        bleAdvertiser = btAdapter.getBluetoothLeAdvertiser();
        if (bleAdvertiser != null) {
          AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(false)
            .build();
          AdvertiseData data = new AdvertiseData.Builder()
            .addServiceUuid(new ParcelUuid(DRANORIX_SERVICE_UUID))
            .setIncludeDeviceName(false)
            .build();
          // Empty callback, kept as the handle that stopAdvertising needs.
          bleAdvCallback = new AdvertiseCallback() {};
          bleAdvertiser.startAdvertising(settings, data, bleAdvCallback);
        }
      }

      bleScanner = btAdapter.getBluetoothLeScanner();
      if (bleScanner != null) {
        // Only devices advertising the mesh service UUID are reported.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DRANORIX_SERVICE_UUID)).build();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        bleScanCallback = new ScanCallback() {
          @Override
          public void onScanResult(int callbackType, ScanResult result) {
            if (!running || result.getDevice() == null) return;
            BluetoothDevice dev = result.getDevice();
            String addr = dev.getAddress();
            if (addr == null) return;
            // Example: address "AA:BB:CC:DD:EE:FF" becomes peer id "bt-aabbccddeeff".
            String pid = "bt-" + addr.replace(":", "").toLowerCase();
            String cs = dev.getName() != null ? dev.getName() : "Dranorix-BT";
            btPeers.put(pid, dev);
            emitPeerDiscovered(pid, cs, "bluetooth");
            // Scan results repeat often for the same device, so the digest send is throttled per
            // key.
            triggerThrottledBtDigest(pid, dev);
          }
        };
        bleScanner.startScan(Collections.singletonList(filter), scanSettings, bleScanCallback);
      }

      // Bonded devices are probed with a DIGEST frame and are only added when that send succeeds.
      Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
      if (bonded != null) {
        for (BluetoothDevice dev : bonded) {
          String pid = "bt-" + dev.getAddress().replace(":", "").toLowerCase();
          ioPool.submit(() -> {
            if (sendBtFrame(dev, "DIGEST", localPeerId, localDigestJson)) {
              btPeers.put(pid, dev);
              emitPeerDiscovered(pid, dev.getName() != null ? dev.getName() : "Dranorix-BT", "bluetooth");
            }
          });
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void handleIncomingBt(BluetoothSocket sock) {
    try (sock; DataInputStream in = new DataInputStream(sock.getInputStream())) {
      BluetoothDevice remote = sock.getRemoteDevice();
      // The sender id from the frame becomes the btPeers key. It is null for a malformed frame, in
      // which case nothing is added.
      String pid = readFrameAndDispatch(in);
      if (remote != null && pid != null && !pid.isEmpty()) {
        btPeers.put(pid, remote);
        emitPeerDiscovered(pid, remote.getName() != null ? remote.getName() : "Dranorix-BT", "bluetooth");
      }
    } catch (Exception ignored) {}
  }

  private void triggerThrottledBtDigest(String key, BluetoothDevice dev) {
    long now = System.currentTimeMillis();
    Long last = btLastSyncAttempt.get(key);
    // Example: last attempt at 1,000 ms and now 12,000 ms gives 11,000 < 15,000, so the send is
    // skipped. The time is recorded before sending, so failed attempts are throttled too.
    if (last != null && now - last < 15_000) return;
    btLastSyncAttempt.put(key, now);
    // ioPool is null after stopInternal; the attempt time is still recorded.
    if (ioPool != null) {
      ioPool.submit(() -> sendBtFrame(dev, "DIGEST", localPeerId, localDigestJson));
    }
  }

  private boolean sendBtFrame(BluetoothDevice dev, String kind, String fromPeerId, String jsonPayload) {
    if (!hasBtPermissions()) return false;
    // The outgoing socket targets the same UUID as the remote RFCOMM server. connect blocks, and
    // any failure returns false, with the socket closed by the try.
    try (BluetoothSocket sock = dev.createInsecureRfcommSocketToServiceRecord(DRANORIX_SERVICE_UUID)) {
      sock.connect();
      // The stream is not closed separately; closing the socket ends it.
      DataOutputStream out = new DataOutputStream(sock.getOutputStream());
      writeFrame(out, kind, fromPeerId, jsonPayload);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void syncWithKnownPeers() {
    // Does nothing before start or after stop.
    if (!running || ioPool == null) return;
    for (PeerEndpoint ep : lanPeers.values()) {
      ioPool.submit(() -> sendTcpFrame(ep.host, ep.port, "DIGEST", localPeerId, localDigestJson));
    }
    // Bluetooth digests go through the throttle, while LAN peers get one on every pulse.
    for (Map.Entry<String, BluetoothDevice> entry : btPeers.entrySet()) {
      triggerThrottledBtDigest(entry.getKey(), entry.getValue());
    }
  }

  // Wire layout: for kind, sender and body in that order, a 4-byte big-endian length followed by
  // that many UTF-8 bytes. For example, "DIGEST" is written as length 6 and then 6 bytes. Lengths
  // count bytes, not characters.
  private void writeFrame(DataOutputStream out, String kind, String fromPeerId, String jsonPayload) throws IOException {
    byte[] kindBytes = kind.getBytes(StandardCharsets.UTF_8);
    byte[] peerBytes = fromPeerId.getBytes(StandardCharsets.UTF_8);
    byte[] bodyBytes = jsonPayload.getBytes(StandardCharsets.UTF_8);
    out.writeInt(kindBytes.length);
    out.write(kindBytes);
    out.writeInt(peerBytes.length);
    out.write(peerBytes);
    out.writeInt(bodyBytes.length);
    out.write(bodyBytes);
    out.flush();
  }

  private String readFrameAndDispatch(DataInputStream in) throws IOException {
    int kindLen = in.readInt();
    // Kind must be 1 to 64 bytes and sender 1 to 128. A bad length returns null and leaves the
    // rest of the stream unread, and the caller then closes the connection.
    if (kindLen <= 0 || kindLen > 64) return null;
    byte[] kindBytes = new byte[kindLen];
    in.readFully(kindBytes);
    int peerLen = in.readInt();
    if (peerLen <= 0 || peerLen > 128) return null;
    byte[] peerBytes = new byte[peerLen];
    in.readFully(peerBytes);
    int bodyLen = in.readInt();
    // An empty body is accepted; only negative or oversized lengths are rejected.
    if (bodyLen < 0 || bodyLen > MAX_FRAME_BYTES) return null;
    byte[] bodyBytes = new byte[bodyLen];
    in.readFully(bodyBytes);

    String kind = new String(kindBytes, StandardCharsets.UTF_8);
    String fromPeerId = new String(peerBytes, StandardCharsets.UTF_8);
    String body = new String(bodyBytes, StandardCharsets.UTF_8);
    // Frames carrying our own id are not dispatched, but the id is still returned.
    if (fromPeerId.equals(localPeerId)) return fromPeerId;

    // Bodies are passed to JS as raw strings without parsing.
    if ("DIGEST".equals(kind)) {
      JSObject ev = new JSObject();
      ev.put("fromPeerId", fromPeerId);
      ev.put("digestJson", body);
      notifyListeners("digestReceived", ev);
    } else if ("ENVELOPES".equals(kind)) {
      JSObject ev = new JSObject();
      ev.put("fromPeerId", fromPeerId);
      ev.put("envelopesJson", body);
      notifyListeners("envelopesReceived", ev);
    }
    // Unknown kinds are ignored, but the sender id is still returned, so the Bluetooth path
    // registers the peer anyway.
    return fromPeerId;
  }

  private void emitPeerDiscovered(String peerId, String callsign, String transport) {
    JSObject ev = new JSObject();
    ev.put("peerId", peerId);
    ev.put("callsign", callsign);
    ev.put("transport", transport);
    ev.put("lastSeenMs", System.currentTimeMillis());
    // connected is always true; lastSeenMs is the time the event was built.
    ev.put("connected", true);
    notifyListeners("peerDiscovered", ev);
  }

  private void emitPeerLost(String peerId) {
    JSObject ev = new JSObject();
    ev.put("peerId", peerId);
    notifyListeners("peerLost", ev);
  }

  private void stopInternal() {
    // Cleared first so accept loops, discovery callbacks and scan results stop acting while
    // teardown runs.
    running = false;
    startedByAlarm = false;
    if (pulsePool != null) {
      // shutdownNow interrupts a running pulse and discards the scheduled ones.
      pulsePool.shutdownNow();
      pulsePool = null;
    }
    if (nsdManager != null) {
      if (nsdRegListener != null) {
        try { nsdManager.unregisterService(nsdRegListener); } catch (Exception ignored) {}
        nsdRegListener = null;
      }
      if (nsdDiscListener != null) {
        try { nsdManager.stopServiceDiscovery(nsdDiscListener); } catch (Exception ignored) {}
        nsdDiscListener = null;
      }
    }
    // Closing the servers makes the blocked accept calls throw, which ends both accept loops.
    if (tcpServer != null) {
      try { tcpServer.close(); } catch (IOException ignored) {}
      tcpServer = null;
    }
    if (bleAdvertiser != null && bleAdvCallback != null) {
      try { bleAdvertiser.stopAdvertising(bleAdvCallback); } catch (Exception ignored) {}
      bleAdvCallback = null;
    }
    if (bleScanner != null && bleScanCallback != null) {
      try { bleScanner.stopScan(bleScanCallback); } catch (Exception ignored) {}
      bleScanCallback = null;
    }
    if (btServer != null) {
      try { btServer.close(); } catch (IOException ignored) {}
      btServer = null;
    }
    if (ioPool != null) {
      // The pool is shut down after the servers are closed, interrupting in-flight sends and
      // handlers.
      ioPool.shutdownNow();
      ioPool = null;
    }
    // Peers are dropped without emitting peerLost, so they must be rediscovered after a restart.
    lanPeers.clear();
    btPeers.clear();
    btLastSyncAttempt.clear();
  }

  // Immutable record of a resolved LAN peer; sends read only host and port.
  private static class PeerEndpoint {
    final String peerId;
    final String callsign;
    final InetAddress host;
    final int port;

    PeerEndpoint(String peerId, String callsign, InetAddress host, int port) {
      this.peerId = peerId;
      this.callsign = callsign;
      this.host = host;
      this.port = port;
    }
  }
}
