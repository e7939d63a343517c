/*
 * Keeps a node's mesh relay state as one JSON document on disk and lets callers read and rewrite
 * it under a single static lock. Each public method loads the whole file with loadOrEmptyLocked,
 * works on the parsed object and, when something changed, writes it back with
 * saveAtomicallyLocked. syncFromJs replaces identity, group and peer lists and the envelope set
 * from a JavaScript snapshot. buildLocalDigestJson and selectDeltaEnvelopesJson serve the outgoing
 * side of a peer exchange, and ingestIncomingEnvelopes serves the incoming side. Accepted incoming
 * envelopes are also queued in a pending inbox that drainPendingInbox hands out and clears, and
 * expiry checks use system time plus a stored mesh clock offset.
 */
package de.dranorix.offline;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless Mesh-Datenhaltung: Persistenz in {@code filesDir/dranorix_headless_mesh.json} mit
 * Envelope-Max 500 und Media-Base64-Cap {@link #MAX_MESH_MEDIA_ENVELOPE_B64_CHARS}.
 */
public final class DranorixHeadlessMeshStore {

    public static final String STORE_FILENAME = "dranorix_headless_mesh.json";
    /**
     * The state is first written to this sibling file and then renamed over the store file, so a
     * write that fails part-way leaves the previous store file in place.
     */
    private static final String TEMP_FILENAME = "dranorix_headless_mesh.json.tmp";

    /**
     * Cap applied by trimEnvelopesArray, which keeps the entries with the largest createdAtMs and
     * drops the rest.
     */
    private static final int MAX_STORED_ENVELOPES = 500;
    /**
     * Same cap and trimming rule as the stored envelopes, applied separately to the pending inbox.
     */
    private static final int MAX_PENDING_INBOX = 500;
    /**
     * Checked only for kind media_attachment, against the length of payloadB64. It applies both
     * when an envelope is stored and when it is selected for sending.
     */
    public static final int MAX_MESH_MEDIA_ENVELOPE_B64_CHARS = 131_072;
    /** Maximale Relay-Hops für öffentliche Envelopes. */
    public static final int PUBLIC_MAX_HOPS = 4;

    /**
     * Static, so every instance in the process shares it, even instances on different files. Each
     * public method holds it across the whole load, modify and save sequence, so two
     * read-modify-write cycles cannot interleave within the process.
     */
    private static final Object STORE_LOCK = new Object();

    /**
     * Holds the full JSON state, which is rewritten as a whole on every save.
     */
    private final File storeFile;
    /**
     * Receives each new state before it is renamed onto storeFile.
     */
    private final File tempFile;

    /**
     * Places both files in the application context's internal files directory.
     */
    public DranorixHeadlessMeshStore(Context context) {
        Context appContext = context.getApplicationContext();
        File base = appContext.getFilesDir();
        storeFile = new File(base, STORE_FILENAME);
        tempFile = new File(base, TEMP_FILENAME);
    }

    /**
     * Package-private variant with an explicit file. The temp file sits next to it with ".tmp"
     * appended, or in the current directory when the path has no parent.
     */
    DranorixHeadlessMeshStore(File storeFile) {
        this.storeFile = storeFile;
        File parent = storeFile.getParentFile();
        if (parent == null) {
            parent = new File(".");
        }
        tempFile = new File(parent, storeFile.getName() + ".tmp");
    }

    /**
     * Immutable snapshot of envelope counts, last relay time and identity, returned by getStatus
     * and syncFromJs.
     */
    public static final class HeadlessStatus {
        public final int storedEnvelopes;
        public final int pendingInboxCount;
        public final long lastRelayAtMs;
        public final String peerId;
        public final String callsign;

        public HeadlessStatus(
            int storedEnvelopes,
            int pendingInboxCount,
            long lastRelayAtMs,
            String peerId,
            String callsign
        ) {
            this.storedEnvelopes = storedEnvelopes;
            this.pendingInboxCount = pendingInboxCount;
            this.lastRelayAtMs = lastRelayAtMs;
            this.peerId = peerId;
            this.callsign = callsign;
        }
    }

    /**
     * Drained inbox as JSON array text, together with the number of entries it holds.
     */
    public static final class DrainResult {
        public final String envelopesJson;
        public final int count;

        public DrainResult(String envelopesJson, int count) {
            this.envelopesJson = envelopesJson;
            this.count = count;
        }
    }

    /**
     * A missing or unreadable file yields the empty default state, whose peerId is "", so this
     * returns false until a non-empty peerId has been saved.
     */
    public boolean hasConfiguredIdentity() {
        synchronized (STORE_LOCK) {
            JSONObject root = loadOrEmptyLocked();
            String peerId = root.optString("peerId", "");
            return !peerId.isEmpty();
        }
    }

    /**
     * A missing array counts as zero. The fallbacks match createEmptyState, so a fresh install
     * reports 0, 0, 0, "" and "Dranorix".
     */
    public HeadlessStatus getStatus() {
        synchronized (STORE_LOCK) {
            JSONObject root = loadOrEmptyLocked();
            JSONArray envelopes = root.optJSONArray("envelopes");
            JSONArray pending = root.optJSONArray("pendingInbox");
            return new HeadlessStatus(
                envelopes != null ? envelopes.length() : 0,
                pending != null ? pending.length() : 0,
                root.optLong("lastRelayAtMs", 0L),
                root.optString("peerId", ""),
                root.optString("callsign", "Dranorix")
            );
        }
    }

    /**
     * Snapshot aus dem JS-Zustand schreiben; unabgeholte Inbox-Einträge bleiben erhalten.
     */
    public HeadlessStatus syncFromJs(
        String peerId,
        String callsign,
        long lamportClock,
        String groupHashesJson,
        String groupMaxHopsJson,
        String blockedPeerIdsJson,
        String excludedPeerIdsJson,
        String inventoryExcludedPeerIdsJson,
        long meshClockOffsetMs,
        String envelopesJson
    ) {
        // The whole snapshot replaces the stored state. Only lastRelayAtMs, the Lamport clock
        // floor and the unexpired pending inbox are carried over from the previous file.
        synchronized (STORE_LOCK) {
            JSONObject prev = loadOrEmptyLocked();
            // The JavaScript snapshot does not carry a relay time, so the stored one is kept
            // unchanged.
            long prevLastRelayAtMs = prev.optLong("lastRelayAtMs", 0L);
            // Used below so the clock never moves backwards. For example, if JavaScript sends 5
            // and the file holds 9, the saved clock stays 9.
            long prevLamportClock = prev.optLong("lamportClock", 1L);
            JSONArray prevPending = prev.optJSONArray("pendingInbox");
            if (prevPending == null) {
                prevPending = new JSONArray();
            }

            // Expiry is judged in mesh time, that is local time shifted by the caller's offset.
            long nowMeshMs = System.currentTimeMillis() + meshClockOffsetMs;
            JSONArray groups = parseStringArray(groupHashesJson);
            // Group envelopes whose groupHash is not in this new group list fail validation and
            // are dropped from the snapshot.
            Set<String> localGroups = toStringSet(groups);
            JSONObject groupMaxHops = parseJsonObject(groupMaxHopsJson);
            JSONArray blocked = parseStringArray(blockedPeerIdsJson);
            JSONArray excluded = parseStringArray(excludedPeerIdsJson);
            JSONArray invExcluded = parseStringArray(inventoryExcludedPeerIdsJson);

            // Only valid envelopes are kept, and when ids repeat the first occurrence wins. The
            // seen set also stops pending entries from duplicating them below.
            JSONArray cleanEnvelopes = new JSONArray();
            Set<String> seen = new HashSet<>();
            // parseEnvelopeList accepts either a JSON array or an object whose values are
            // envelopes.
            for (JSONObject env : parseEnvelopeList(envelopesJson)) {
                if (!isValidStorableEnvelope(env, nowMeshMs, localGroups)) {
                    continue;
                }
                String id = env.optString("id", "");
                if (seen.contains(id)) {
                    continue;
                }
                seen.add(id);
                cleanEnvelopes.put(cloneJsonObject(env));
            }

            // Unexpired pending entries are kept in the inbox regardless of other validity. Those
            // that are also valid and absent from the snapshot are added back to the envelopes, so
            // envelopes received after JavaScript took its snapshot are not lost.
            JSONArray keptPending = new JSONArray();
            for (int i = 0; i < prevPending.length(); i++) {
                JSONObject env = prevPending.optJSONObject(i);
                if (env == null) {
                    continue;
                }
                if (env.optLong("expiresAtMs", 0L) <= nowMeshMs) {
                    continue;
                }
                keptPending.put(cloneJsonObject(env));
                String id = env.optString("id", "");
                if (!id.isEmpty() && !seen.contains(id) && isValidStorableEnvelope(env, nowMeshMs, localGroups)) {
                    seen.add(id);
                    cleanEnvelopes.put(cloneJsonObject(env));
                }
            }

            // Trimming happens after merging, so the oldest entries by createdAtMs go first
            // whichever source they came from.
            cleanEnvelopes = trimEnvelopesArray(cleanEnvelopes, MAX_STORED_ENVELOPES);
            keptPending = trimEnvelopesArray(keptPending, MAX_PENDING_INBOX);

            JSONObject next = new JSONObject();
            // If a put throws, the keys written before it remain and the partial object is still
            // saved.
            try {
                next.put("version", 1);
                next.put("peerId", peerId != null ? peerId : "");
                // A null or empty callsign falls back to the same default used by createEmptyState
                // and the readers.
                next.put("callsign", callsign != null && !callsign.isEmpty() ? callsign : "Dranorix");
                // This takes the largest of the caller's clock, the stored clock and 1.
                next.put("lamportClock", Math.max(1L, Math.max(lamportClock, prevLamportClock)));
                next.put("groupHashes", groups);
                next.put("groupMaxHops", groupMaxHops);
                next.put("blockedPeerIds", blocked);
                next.put("excludedPeerIds", excluded);
                next.put("inventoryExcludedPeerIds", invExcluded);
                next.put("meshClockOffsetMs", meshClockOffsetMs);
                next.put("lastRelayAtMs", prevLastRelayAtMs);
                next.put("envelopes", cleanEnvelopes);
                next.put("pendingInbox", keptPending);
            } catch (JSONException ignored) {
                // best-effort
            }
            // The returned status is built from the in-memory result, not reread from disk.
            saveAtomicallyLocked(next);
            return new HeadlessStatus(
                cleanEnvelopes.length(),
                keptPending.length(),
                prevLastRelayAtMs,
                next.optString("peerId", ""),
                next.optString("callsign", "Dranorix")
            );
        }
    }

    /**
     * Returns the number of removed entries, counted across both envelopes and the pending inbox.
     * The file is rewritten only when at least one entry was removed.
     */
    public int pruneExpired(long nowMeshMs) {
        synchronized (STORE_LOCK) {
            JSONObject root = loadOrEmptyLocked();
            int removed = pruneExpiredInPlace(root, nowMeshMs);
            if (removed > 0) {
                saveAtomicallyLocked(root);
            }
            return removed;
        }
    }

    /**
     * Lists only ids of unexpired envelopes but does not prune the file. The digest is what a peer
     * passes to selectDeltaEnvelopesJson to say what it already has.
     */
    public String buildLocalDigestJson() {
        synchronized (STORE_LOCK) {
            JSONObject root = loadOrEmptyLocked();
            long offset = root.optLong("meshClockOffsetMs", 0L);
            long nowMeshMs = System.currentTimeMillis() + offset;
            JSONArray known = new JSONArray();
            JSONArray envelopes = root.optJSONArray("envelopes");
            if (envelopes != null) {
                for (int i = 0; i < envelopes.length(); i++) {
                    JSONObject env = envelopes.optJSONObject(i);
                    if (env == null || env.optLong("expiresAtMs", 0L) <= nowMeshMs) {
                        continue;
                    }
                    String id = env.optString("id", "");
                    if (!id.isEmpty()) {
                        known.put(id);
                    }
                }
            }
            JSONArray groups = root.optJSONArray("groupHashes");
            if (groups == null) {
                groups = new JSONArray();
            }
            JSONObject digest = new JSONObject();
            try {
                digest.put("peerId", root.optString("peerId", ""));
                digest.put("callsign", root.optString("callsign", "Dranorix"));
                digest.put("groupHashes", groups);
                digest.put("knownEnvelopeIds", known);
                digest.put("lamportClock", root.optLong("lamportClock", 1L));
                digest.put("sentAtMs", nowMeshMs);
                // Reports "system" only when the stored offset is exactly zero.
                digest.put("clockSource", offset != 0L ? "mesh" : "system");
                digest.put("clockOffsetMs", offset);
            } catch (JSONException ignored) {
                // best-effort
            }
            return digest.toString();
        }
    }

    /**
     * Returns the stored envelopes the remote peer has not listed as known, as a JSON array
     * ordered by Lamport clock. Every rejection path returns "[]".
     */
    public String selectDeltaEnvelopesJson(String remotePeerId, String remoteDigestJson) {
        synchronized (STORE_LOCK) {
            if (remoteDigestJson == null || remoteDigestJson.isEmpty()) {
                return "[]";
            }
            JSONObject root = loadOrEmptyLocked();
            String localPeerId = root.optString("peerId", "");
            if (localPeerId.isEmpty()) {
                return "[]";
            }
            JSONObject remoteDigest;
            try {
                remoteDigest = new JSONObject(remoteDigestJson);
            } catch (JSONException ex) {
                return "[]";
            }
            String digestPeerId = remoteDigest.optString("peerId", "");
            // Nothing is sent when either the transport peer id or the id claimed in the digest is
            // this node's own.
            if (localPeerId.equals(digestPeerId) || localPeerId.equals(remotePeerId)) {
                return "[]";
            }

            Set<String> blocked = toStringSet(root.optJSONArray("blockedPeerIds"));
            Set<String> excluded = toStringSet(root.optJSONArray("excludedPeerIds"));
            Set<String> invExcluded = toStringSet(root.optJSONArray("inventoryExcludedPeerIds"));
            // Both the transport peer id and the id claimed in the digest are checked, so denying
            // either one withholds everything.
            if (isPeerDenied(remotePeerId, blocked, excluded) || isPeerDenied(digestPeerId, blocked, excluded)) {
                return "[]";
            }
            // Inventory shares are withheld when either id is on the inventory exclusion list,
            // while other kinds still flow.
            boolean allowInventory = !isInSet(remotePeerId, invExcluded) && !isInSet(digestPeerId, invExcluded);

            Set<String> remoteKnown = toStringSet(remoteDigest.optJSONArray("knownEnvelopeIds"));
            Set<String> remoteGroups = toStringSet(remoteDigest.optJSONArray("groupHashes"));
            Set<String> localGroups = toStringSet(root.optJSONArray("groupHashes"));
            JSONObject groupMaxHops = root.optJSONObject("groupMaxHops");
            long nowMeshMs = System.currentTimeMillis() + root.optLong("meshClockOffsetMs", 0L);

            JSONArray envelopes = root.optJSONArray("envelopes");
            if (envelopes == null || envelopes.length() == 0) {
                return "[]";
            }

            List<JSONObject> selected = new ArrayList<>();
            for (int i = 0; i < envelopes.length(); i++) {
                JSONObject env = envelopes.optJSONObject(i);
                if (env == null) {
                    continue;
                }
                String id = env.optString("id", "");
                // Skips entries with no id, entries the remote already knows, and expired entries.
                if (id.isEmpty() || remoteKnown.contains(id) || env.optLong("expiresAtMs", 0L) <= nowMeshMs) {
                    continue;
                }
                String kind = env.optString("kind", "");
                if ("inventory_share".equals(kind) && !allowInventory) {
                    continue;
                }
                String payloadB64 = env.optString("payloadB64", "");
                // Oversized media is not sent even if it was stored.
                if ("media_attachment".equals(kind) && payloadB64.length() > MAX_MESH_MEDIA_ENVELOPE_B64_CHARS) {
                    continue;
                }
                String scope = env.optString("scope", "");
                String authorPeerId = env.optString("authorPeerId", "");
                int hopCount = env.optInt("hopCount", 0);
                // An envelope authored locally goes out with its hopCount unchanged and no hop
                // limit. Any other envelope counts as a relay.
                boolean isRelay = !localPeerId.equals(authorPeerId);

                // Group envelopes go only to peers that list the same group hash, and only while
                // this node still lists it too.
                if ("group".equals(scope)) {
                    String groupHash = env.optString("groupHash", "");
                    if (groupHash.isEmpty() || !localGroups.contains(groupHash) || !remoteGroups.contains(groupHash)) {
                        continue;
                    }
                    if (isRelay) {
                        // Relayed group envelopes only travel up to the group's configured hop limit.
                        int maxHops = groupMaxHops != null ? groupMaxHops.optInt(groupHash, 0) : 0;
                        // A missing or zero limit means relayed envelopes of this group are never
                        // forwarded. With maxHops 2, hopCount 1 is sent as 2, while hopCount 2 is
                        // held back.
                        if (maxHops <= 0 || hopCount >= maxHops) {
                            continue;
                        }
                    }
                    // A clone is used so the hop increment changes only the outgoing copy, never
                    // the stored envelope.
                    JSONObject outEnv = cloneJsonObject(env);
                    if (isRelay) {
                        try {
                            outEnv.put("hopCount", hopCount + 1);
                        } catch (JSONException ignored) {
                            // best-effort
                        }
                    }
                    selected.add(outEnv);
                } else if ("public".equals(scope)) {
                    // With a limit of 4, a relayed envelope at hopCount 3 leaves as 4, while one
                    // already at 4 is held back. Scopes other than group or public are never
                    // selected.
                    if (isRelay && hopCount >= PUBLIC_MAX_HOPS) {
                        continue;
                    }
                    JSONObject outEnv = cloneJsonObject(env);
                    if (isRelay) {
                        try {
                            outEnv.put("hopCount", hopCount + 1);
                        } catch (JSONException ignored) {
                            // best-effort
                        }
                    }
                    selected.add(outEnv);
                }
            }

            // Orders by Lamport clock, then by createdAtMs. Collections.sort is stable, so full
            // ties keep their stored order.
            Collections.sort(selected, (a, b) -> {
                long ca = a.optLong("lamportClock", 0L);
                long cb = b.optLong("lamportClock", 0L);
                if (ca != cb) {
                    return Long.compare(ca, cb);
                }
                return Long.compare(a.optLong("createdAtMs", 0L), b.optLong("createdAtMs", 0L));
            });

            JSONArray out = new JSONArray();
            for (JSONObject item : selected) {
                out.put(item);
            }
            return out.toString();
        }
    }

    /**
     * Returns how many envelopes were newly stored. Only the sender is checked here; each
     * envelope's author is checked inside the loop.
     */
    public int ingestIncomingEnvelopes(String fromPeerId, String envelopesJson) {
        synchronized (STORE_LOCK) {
            if (envelopesJson == null || envelopesJson.isEmpty()) {
                return 0;
            }
            JSONObject root = loadOrEmptyLocked();
            String localPeerId = root.optString("peerId", "");
            if (localPeerId.isEmpty()) {
                return 0;
            }
            Set<String> blocked = toStringSet(root.optJSONArray("blockedPeerIds"));
            Set<String> excluded = toStringSet(root.optJSONArray("excludedPeerIds"));
            Set<String> invExcluded = toStringSet(root.optJSONArray("inventoryExcludedPeerIds"));
            if (isPeerDenied(fromPeerId, blocked, excluded)) {
                return 0;
            }

            JSONArray incoming;
            try {
                incoming = new JSONArray(envelopesJson);
            } catch (JSONException ex) {
                return 0;
            }
            if (incoming.length() == 0) {
                return 0;
            }

            long nowMeshMs = System.currentTimeMillis() + root.optLong("meshClockOffsetMs", 0L);
            // Expired stored entries are removed first, so they are dropped from what gets saved
            // and their ids are not treated as already known.
            int pruned = pruneExpiredInPlace(root, nowMeshMs);
            JSONArray envelopes = root.optJSONArray("envelopes");
            if (envelopes == null) {
                envelopes = new JSONArray();
            }
            JSONArray pending = root.optJSONArray("pendingInbox");
            if (pending == null) {
                pending = new JSONArray();
            }
            // Tracking ids separately lets an envelope that is still pending, but was trimmed out
            // of the envelopes, be stored again without a second inbox entry.
            Set<String> seen = collectEnvelopeIds(envelopes);
            Set<String> pendingSeen = collectEnvelopeIds(pending);
            Set<String> localGroups = toStringSet(root.optJSONArray("groupHashes"));
            long nextClock = root.optLong("lamportClock", 1L);
            int accepted = 0;

            for (int i = 0; i < incoming.length(); i++) {
                JSONObject env = incoming.optJSONObject(i);
                // This runs the same checks as syncFromJs, including local membership of the
                // group, so envelopes for groups this node has left are refused.
                if (!isValidStorableEnvelope(env, nowMeshMs, localGroups)) {
                    continue;
                }
                String id = env.optString("id", "");
                // Envelopes that are already stored are neither queued again nor counted.
                if (seen.contains(id)) {
                    continue;
                }
                String authorPeerId = env.optString("authorPeerId", "");
                // The author is checked as well as the sender, so denied authors are not accepted
                // through a relaying peer.
                if (isPeerDenied(authorPeerId, blocked, excluded)) {
                    continue;
                }
                String kind = env.optString("kind", "");
                if ("inventory_share".equals(kind)) {
                    if (isInSet(fromPeerId, invExcluded) || isInSet(authorPeerId, invExcluded)) {
                        continue;
                    }
                }
                JSONObject copy = cloneJsonObject(env);
                long envClock = copy.optLong("lamportClock", 0L);
                // Applies the Lamport receive rule once per accepted envelope. For example, a
                // local clock of 7 and envelopes at 3 and then 10 give 8 and then 11.
                nextClock = Math.max(nextClock, envClock) + 1L;
                envelopes.put(copy);
                seen.add(id);
                if (!pendingSeen.contains(id)) {
                    pending.put(cloneJsonObject(copy));
                    pendingSeen.add(id);
                }
                accepted++;
            }

            // Pruning alone also triggers a save, so expired entries are removed from disk even
            // when nothing new arrived.
            if (accepted > 0 || pruned > 0) {
                try {
                    root.put("lamportClock", nextClock);
                    root.put("envelopes", trimEnvelopesArray(envelopes, MAX_STORED_ENVELOPES));
                    root.put("pendingInbox", trimEnvelopesArray(pending, MAX_PENDING_INBOX));
                    if (accepted > 0) {
                        // Wall-clock time is used here, not mesh time.
                        root.put("lastRelayAtMs", System.currentTimeMillis());
                    }
                } catch (JSONException ignored) {
                    // best-effort
                }
                saveAtomicallyLocked(root);
            }
            return accepted;
        }
    }

    /**
     * Same draining as drainPendingInbox, returning only the JSON text.
     */
    public String drainPendingInboxJson() {
        return drainPendingInbox().envelopesJson;
    }

    /**
     * Hands out the whole pending inbox and empties it in one locked step, so a second call
     * returns "[]" with count 0. Entries are returned as stored, without an expiry check.
     */
    public DrainResult drainPendingInbox() {
        synchronized (STORE_LOCK) {
            JSONObject root = loadOrEmptyLocked();
            JSONArray pending = root.optJSONArray("pendingInbox");
            if (pending == null || pending.length() == 0) {
                return new DrainResult("[]", 0);
            }
            String json = pending.toString();
            int count = pending.length();
            try {
                root.put("pendingInbox", new JSONArray());
            } catch (JSONException ignored) {
                // best-effort
            }
            saveAtomicallyLocked(root);
            return new DrainResult(json, count);
        }
    }

    /**
     * Records the current wall-clock time and always rewrites the file.
     */
    public void markRelayActivity() {
        synchronized (STORE_LOCK) {
            JSONObject root = loadOrEmptyLocked();
            try {
                root.put("lastRelayAtMs", System.currentTimeMillis());
            } catch (JSONException ignored) {
                // best-effort
            }
            saveAtomicallyLocked(root);
        }
    }

    /**
     * An envelope is storable when id, kind, authorPeerId and payloadB64 are non-empty, it has not
     * expired, and its scope is group or public. Media must also stay within the size cap, and a
     * group envelope additionally needs a groupHash in localGroups plus a non-empty ivB64. A
     * missing expiresAtMs reads as 0 and therefore counts as expired.
     */
    private static boolean isValidStorableEnvelope(
        JSONObject env,
        long nowMeshMs,
        Set<String> localGroups
    ) {
        if (env == null) {
            return false;
        }
        String id = env.optString("id", "");
        String kind = env.optString("kind", "");
        String scope = env.optString("scope", "");
        String authorPeerId = env.optString("authorPeerId", "");
        String payloadB64 = env.optString("payloadB64", "");
        long expiresAtMs = env.optLong("expiresAtMs", 0L);

        if (id.isEmpty() || kind.isEmpty() || authorPeerId.isEmpty() || payloadB64.isEmpty()) {
            return false;
        }
        if (expiresAtMs <= nowMeshMs) {
            return false;
        }
        if (!"group".equals(scope) && !"public".equals(scope)) {
            return false;
        }
        if ("media_attachment".equals(kind) && payloadB64.length() > MAX_MESH_MEDIA_ENVELOPE_B64_CHARS) {
            return false;
        }
        if ("group".equals(scope)) {
            String groupHash = env.optString("groupHash", "");
            String ivB64 = env.optString("ivB64", "");
            if (groupHash.isEmpty() || ivB64.isEmpty() || !localGroups.contains(groupHash)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mutates root and returns the removed count. Non-object entries and entries with no
     * expiresAtMs are removed and counted the same as expired ones.
     */
    private static int pruneExpiredInPlace(JSONObject root, long nowMeshMs) {
        int removed = 0;
        JSONArray envelopes = root.optJSONArray("envelopes");
        if (envelopes != null && envelopes.length() > 0) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < envelopes.length(); i++) {
                JSONObject env = envelopes.optJSONObject(i);
                if (env != null && env.optLong("expiresAtMs", 0L) > nowMeshMs) {
                    kept.put(env);
                } else {
                    removed++;
                }
            }
            try {
                root.put("envelopes", kept);
            } catch (JSONException ignored) {
                // best-effort
            }
        }
        JSONArray pending = root.optJSONArray("pendingInbox");
        if (pending != null && pending.length() > 0) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < pending.length(); i++) {
                JSONObject env = pending.optJSONObject(i);
                if (env != null && env.optLong("expiresAtMs", 0L) > nowMeshMs) {
                    kept.put(env);
                } else {
                    removed++;
                }
            }
            try {
                root.put("pendingInbox", kept);
            } catch (JSONException ignored) {
                // best-effort
            }
        }
        return removed;
    }

    /**
     * Returns the same array when it is within the limit. Otherwise it drops non-object entries,
     * sorts by createdAtMs ascending and keeps the last maxItems. For example, 503 entries with a
     * cap of 500 lose the three oldest, and entries without createdAtMs sort as 0 and go first.
     */
    private static JSONArray trimEnvelopesArray(JSONArray arr, int maxItems) {
        if (arr == null || arr.length() <= maxItems) {
            return arr != null ? arr : new JSONArray();
        }
        List<JSONObject> sorted = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj != null) {
                sorted.add(obj);
            }
        }
        Collections.sort(
            sorted,
            (a, b) -> Long.compare(a.optLong("createdAtMs", 0L), b.optLong("createdAtMs", 0L))
        );
        int start = Math.max(0, sorted.size() - maxItems);
        JSONArray out = new JSONArray();
        for (int i = start; i < sorted.size(); i++) {
            out.put(sorted.get(i));
        }
        return out;
    }

    /**
     * A null or empty id is never denied.
     */
    private static boolean isPeerDenied(String peerId, Set<String> blocked, Set<String> excluded) {
        return isInSet(peerId, blocked) || isInSet(peerId, excluded);
    }

    private static boolean isInSet(String value, Set<String> set) {
        // Null and empty values never match, even if the set contained an empty string.
        return value != null && !value.isEmpty() && set.contains(value);
    }

    /**
     * Empty strings are skipped, and a null array gives an empty set.
     */
    private static Set<String> toStringSet(JSONArray arr) {
        Set<String> out = new HashSet<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, "");
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Entries that are not objects or have an empty id contribute nothing.
     */
    private static Set<String> collectEnvelopeIds(JSONArray arr) {
        Set<String> out = new HashSet<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            String id = obj.optString("id", "");
            if (!id.isEmpty()) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Empty entries are dropped. Text that fails to parse as an array yields an empty array,
     * because the constructor throws before the loop runs.
     */
    private static JSONArray parseStringArray(String json) {
        JSONArray out = new JSONArray();
        if (json == null || json.isEmpty()) {
            return out;
        }
        try {
            JSONArray input = new JSONArray(json);
            for (int i = 0; i < input.length(); i++) {
                String s = input.optString(i, "");
                if (!s.isEmpty()) {
                    out.put(s);
                }
            }
        } catch (JSONException ignored) {
            // best-effort
        }
        return out;
    }

    /**
     * Null, empty or malformed text all become an empty object.
     */
    private static JSONObject parseJsonObject(String json) {
        if (json == null || json.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * The keys of an object map are ignored and only its object values are used. Text starting
     * with neither bracket, or text that fails to parse, yields an empty list.
     */
    private static List<JSONObject> parseEnvelopeList(String json) {
        List<JSONObject> out = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return out;
        }
        String trimmed = json.trim();
        try {
            if (trimmed.startsWith("[")) {
                JSONArray arr = new JSONArray(trimmed);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) {
                        out.add(obj);
                    }
                }
            } else if (trimmed.startsWith("{")) {
                JSONObject map = new JSONObject(trimmed);
                Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    JSONObject obj = map.optJSONObject(keys.next());
                    if (obj != null) {
                        out.add(obj);
                    }
                }
            }
        } catch (JSONException ignored) {
            // best-effort
        }
        return out;
    }

    /**
     * Makes a deep copy through a serialize-and-parse round trip. On failure it returns an empty
     * object, which then fails any later validity check.
     */
    private static JSONObject cloneJsonObject(JSONObject src) {
        try {
            return new JSONObject(src.toString());
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * Called only from inside synchronized (STORE_LOCK) blocks. A missing, blank, unreadable or
     * malformed file all yield the default state, so the next save replaces a damaged file.
     */
    private JSONObject loadOrEmptyLocked() {
        if (!storeFile.exists() || !storeFile.isFile()) {
            return createEmptyState();
        }
        try (FileInputStream input = new FileInputStream(storeFile);
             ByteArrayOutputStream bytesOut = new ByteArrayOutputStream()) {
            // Reads the whole file into memory before decoding it as UTF-8, so that multibyte
            // characters split across 4096-byte chunks decode correctly.
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                bytesOut.write(chunk, 0, read);
            }
            String text = new String(bytesOut.toByteArray(), StandardCharsets.UTF_8);
            if (text.trim().isEmpty()) {
                return createEmptyState();
            }
            return new JSONObject(text);
        } catch (Exception ex) {
            return createEmptyState();
        }
    }

    /**
     * Defaults here must match the opt* fallbacks used in the readers, for example callsign
     * "Dranorix" and lamportClock 1.
     */
    private static JSONObject createEmptyState() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("version", 1);
            obj.put("peerId", "");
            obj.put("callsign", "Dranorix");
            obj.put("lamportClock", 1L);
            obj.put("groupHashes", new JSONArray());
            obj.put("groupMaxHops", new JSONObject());
            obj.put("blockedPeerIds", new JSONArray());
            obj.put("excludedPeerIds", new JSONArray());
            obj.put("inventoryExcludedPeerIds", new JSONArray());
            obj.put("meshClockOffsetMs", 0L);
            obj.put("lastRelayAtMs", 0L);
            obj.put("envelopes", new JSONArray());
            obj.put("pendingInbox", new JSONArray());
        } catch (JSONException ignored) {
            // best-effort
        }
        return obj;
    }

    /**
     * Errors are never reported to callers. If writing the temp file fails, the temp file is
     * deleted and the old store is left untouched.
     */
    private void saveAtomicallyLocked(JSONObject root) {
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        File parent = storeFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(tempFile, false)) {
            fos.write(bytes);
            fos.flush();
            try {
                // Forces the bytes to storage before the rename, so the renamed file does not
                // point at unwritten data. A failure here is ignored.
                fos.getFD().sync();
            } catch (IOException ignored) {
                // best-effort
            }
        } catch (IOException ex) {
            try {
                tempFile.delete();
            } catch (Exception ignored) {
                // best-effort
            }
            return;
        }
        // If the rename fails while the target exists, the target is deleted and the rename is
        // tried again.
        if (!tempFile.renameTo(storeFile)) {
            if (storeFile.exists()) {
                storeFile.delete();
            }
            if (!tempFile.renameTo(storeFile)) {
                // As a last resort the bytes are written straight into the store file without
                // syncing, and the leftover temp file is removed.
                try (FileOutputStream fos = new FileOutputStream(storeFile, false)) {
                    fos.write(bytes);
                    fos.flush();
                } catch (IOException ignored) {
                    // best-effort
                }
                try {
                    tempFile.delete();
                } catch (Exception ignored) {
                    // best-effort
                }
            }
        }
    }
}
