/*
 * Tests DranorixHeadlessMeshStore under Robolectric. Envelopes enter through syncFromJs, through
 * ingestIncomingEnvelopes or, in the first test, through the DranorixMesh plugin via WebLayer.
 * Results are read back from the returned status, from buildLocalDigestJson and from
 * selectDeltaEnvelopesJson. The static helpers env and arr build envelope JSON and are also used
 * by DranorixHeadlessRelayRunnerTest. sync fixes the local identity and three peer lists, so each
 * test varies only the clock, groups, hop limits and envelopes.
 */
package de.dranorix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.getcapacitor.JSObject;

import de.dranorix.offline.example.WebLayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DranorixHeadlessMeshStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the same application as the plugin, so it reads the store file that the bridge
     * calls write.
     */
    private final DranorixHeadlessMeshStore store = new DranorixHeadlessMeshStore(app);

    /** A valid envelope; group envelopes belong to group g1 unless changed. */
    static JSONObject env(String id, String scope, String author, int hopCount) throws JSONException {
        // Expires one hour (3,600,000 ms) after now, so the envelope is never rejected as expired
        // during a test.
        JSONObject env = new JSONObject().put("id", id).put("kind", "text").put("scope", scope).put("authorPeerId", author)
            .put("payloadB64", "aGFsbG8=").put("expiresAtMs", System.currentTimeMillis() + 3_600_000L)
            .put("createdAtMs", 1_000L).put("lamportClock", 1L).put("hopCount", hopCount);
        // Only group envelopes get a group hash and an IV; n8 and n9 below remove or change them
        // to make invalid group envelopes.
        return "group".equals(scope) ? env.put("groupHash", "g1").put("ivB64", "aXY=") : env;
    }

    static String arr(JSONObject... envelopes) {
        JSONArray out = new JSONArray();
        for (JSONObject env : envelopes) out.put(env);
        return out.toString();
    }

    /**
     * Removes the key from the given object in place and returns that same object.
     */
    private static JSONObject without(JSONObject env, String key) {
        env.remove(key);
        return env;
    }

    private DranorixHeadlessMeshStore.HeadlessStatus sync(long clock, String groups, String maxHops, String envelopes) {
        // The local peer is peer-a. Judged by the assertions, peer-bad is denied as a sender and a
        // receiver, peer-ex is excluded as an author and as a digest's peer, and peer-inv gets and
        // gives no inventory_share envelopes.
        return store.syncFromJs("peer-a", "Anna", clock, groups, maxHops, "[\"peer-bad\"]", "[\"peer-ex\"]", "[\"peer-inv\"]", 0L, envelopes);
    }

    /**
     * Keeps the array's order, so the delta assertions also check the order in which envelopes are
     * sent.
     */
    private List<String> ids(String envelopesJson, boolean withHops) throws JSONException {
        List<String> out = new ArrayList<>();
        JSONArray arr = new JSONArray(envelopesJson);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject env = arr.getJSONObject(i);
            out.add(env.getString("id") + (withHops ? ":" + env.getInt("hopCount") : ""));
        }
        return out;
    }

    private List<String> known() throws JSONException {
        JSONArray known = new JSONObject(store.buildLocalDigestJson()).getJSONArray("knownEnvelopeIds");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < known.length(); i++) out.add(known.getString(i));
        return out;
    }

    /**
     * One call sends four envelopes. e3 fails on its empty payload and the second e1 repeats an
     * id, so only e1 and e2 are stored. Envelopes synced from JS do not count as pending inbox.
     */
    @Test
    public void syncStatusAndDrainThroughTheBridge() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject invalid = env("e3", "public", "peer-x", 0).put("payloadB64", "");
        JSObject sync = new JSObject().put("peerId", "peer-a").put("callsign", "Anna").put("lamportClock", 7)
            .put("meshClockOffsetMs", 5000).put("groupHashesJson", "[\"g1\"]")
            .put("envelopesJson", arr(env("e1", "public", "peer-a", 0), env("e2", "group", "peer-b", 1), invalid, env("e1", "public", "peer-z", 0)));
        JSObject synced = web.call("DranorixMesh", "syncHeadlessStore", sync.toString()).getJSObject("data");
        assertEquals(2, (int) synced.getInteger("storedEnvelopes"));
        assertEquals(0, (int) synced.getInteger("pendingInboxCount"));
        assertTrue(new File(app.getFilesDir(), "dranorix_headless_mesh.json").isFile());
        JSONObject digest = new JSONObject(store.buildLocalDigestJson());
        assertEquals(7L, digest.getLong("lamportClock"));
        assertEquals(5000L, digest.getLong("clockOffsetMs"));
        JSObject status = web.call("DranorixMesh", "getHeadlessStatus", "{}").getJSObject("data");
        assertEquals(2, (int) status.getInteger("storedEnvelopes"));
        assertEquals(0L, (long) status.getLong("lastRelayAtMs"));

        // An envelope taken in from a peer is stored and pending. A resync of the same JS payload
        // keeps it, so the count becomes 3 and pending stays at 1.
        assertEquals(1, store.ingestIncomingEnvelopes("peer-c", arr(env("e4", "public", "peer-c", 0))));
        synced = web.call("DranorixMesh", "syncHeadlessStore", sync.toString()).getJSObject("data");
        assertEquals(3, (int) synced.getInteger("storedEnvelopes"));
        assertEquals(1, (int) synced.getInteger("pendingInboxCount"));

        // Draining hands e4 over once. A second drain finds the inbox empty and returns the
        // literal "[]".
        JSObject drained = web.call("DranorixMesh", "drainHeadlessInbox", "{}").getJSObject("data");
        assertEquals(1, (int) drained.getInteger("count"));
        assertEquals(List.of("e4"), ids(drained.getString("envelopesJson"), false));
        drained = web.call("DranorixMesh", "drainHeadlessInbox", "{}").getJSObject("data");
        assertEquals(0, (int) drained.getInteger("count"));
        assertEquals("[]", drained.getString("envelopesJson"));
    }

    @Test
    public void onlyValidEnvelopesAreStoredAndTheFirstIdWins() throws Exception {
        long now = System.currentTimeMillis();
        // n1 to n9 each break one rule: missing id, kind or author, empty payload, expired, direct
        // scope, a media payload one char over 131,072, an unsubscribed group (g9), and a group
        // envelope without an IV. media sits exactly at the 131,072 limit.
        JSONObject[] envelopes = {
            without(env("n1", "public", "peer-x", 0), "id"),
            without(env("n2", "public", "peer-x", 0), "kind"),
            without(env("n3", "public", "peer-x", 0), "authorPeerId"),
            env("n4", "public", "peer-x", 0).put("payloadB64", ""),
            env("n5", "public", "peer-x", 0).put("expiresAtMs", now - 1),
            env("n6", "direct", "peer-x", 0),
            env("n7", "public", "peer-x", 0).put("kind", "media_attachment").put("payloadB64", "A".repeat(131_073)),
            env("n8", "group", "peer-x", 0).put("groupHash", "g9"),
            without(env("n9", "group", "peer-x", 0), "ivB64"),
            env("media", "public", "peer-x", 0).put("kind", "media_attachment").put("payloadB64", "A".repeat(131_072)),
            env("grp", "group", "peer-x", 0),
            env("first", "public", "peer-first", 0),
            env("first", "public", "peer-second", 0),
        };
        // media, grp and the first "first" are stored. The second envelope with id "first" is
        // dropped, so the stored author stays peer-first.
        assertEquals(3, sync(1, "[\"g1\"]", "{}", arr(envelopes)).storedEnvelopes);
        String delta = store.selectDeltaEnvelopesJson("peer-b", "{\"peerId\":\"peer-b\",\"groupHashes\":[\"g1\"]}");
        assertTrue(delta.contains("peer-first"));
        assertFalse(delta.contains("peer-second"));
    }

    @Test
    public void theStoreKeepsTheNewest500AndItsClockNeverGoesBack() throws Exception {
        JSONObject[] many = new JSONObject[503];
        // createdAtMs rises with i, so n0 is the oldest and n502 the newest.
        for (int i = 0; i < many.length; i++) many[i] = env("n" + i, "public", "peer-x", 0).put("createdAtMs", 10_000L + i);
        assertEquals(500, sync(5, "[]", "{}", arr(many)).storedEnvelopes);
        List<String> known = known();
        // Of 503 envelopes only 500 fit, and the three oldest by createdAtMs (n0, n1, n2) are the
        // ones dropped.
        assertFalse(known.contains("n0") || known.contains("n1") || known.contains("n2"));
        assertTrue(known.contains("n3") && known.contains("n502"));

        sync(5, "[]", "{}", "[]");
        assertEquals(2, store.ingestIncomingEnvelopes("peer-b",
            arr(env("c3", "public", "peer-b", 0).put("lamportClock", 3), env("c9", "public", "peer-b", 0).put("lamportClock", 9))));
        // The local clock was 5 and the ingested clocks go up to 9. The expected value is the
        // highest seen plus one: max(5, 9) + 1 = 10.
        assertEquals(10L, new JSONObject(store.buildLocalDigestJson()).getLong("lamportClock"));
        sync(7, "[]", "{}", "[]");
        // A later sync with a lower clock (7) leaves the clock at 10.
        assertEquals(10L, new JSONObject(store.buildLocalDigestJson()).getLong("lamportClock"));
    }

    @Test
    public void theDeltaFollowsHopLimitsGroupsDenialsAndClockOrder() throws Exception {
        // Only g1 gets a hop limit (2). The remote digest below shares g1 and g3 but not g2, and
        // already knows the envelope "known".
        sync(1, "[\"g1\",\"g2\",\"g3\"]", "{\"g1\":2}", arr(
            env("p-own", "public", "peer-a", 5).put("lamportClock", 3),
            env("p-relay3", "public", "peer-x", 3).put("createdAtMs", 20L),
            env("p-relay4", "public", "peer-x", 4),
            env("g1-relay1", "group", "peer-x", 1).put("createdAtMs", 10L),
            env("g1-relay2", "group", "peer-x", 2),
            env("g2-own", "group", "peer-a", 0).put("groupHash", "g2"),
            env("g3-relay0", "group", "peer-x", 0).put("groupHash", "g3"),
            env("g3-own", "group", "peer-a", 0).put("groupHash", "g3").put("lamportClock", 2),
            env("inv", "public", "peer-a", 0).put("kind", "inventory_share").put("lamportClock", 4),
            env("known", "public", "peer-a", 0)));
        String remote = "{\"peerId\":\"%s\",\"groupHashes\":[\"g1\",\"g3\"],\"knownEnvelopeIds\":[\"known\"]}";

        // Relayed envelopes leave with hopCount + 1, and own envelopes keep their count (p-own 5,
        // g3-own 0). p-relay4 would leave at 5 and g1-relay2 would exceed g1's limit of 2, so both
        // are held back. g3-relay0 is held back in a group without a limit, g2-own because the
        // remote lacks g2, and "known" because the remote has it. The order follows lamportClock,
        // then createdAtMs: g1-relay1 (1, 10) comes before p-relay3 (1, 20).
        assertEquals(List.of("g1-relay1:2", "p-relay3:4", "g3-own:0", "p-own:5", "inv:0"),
            ids(store.selectDeltaEnvelopesJson("peer-b", String.format(remote, "peer-b")), true));
        // The same delta for peer-inv, minus the inventory_share envelope.
        assertEquals(List.of("g1-relay1", "p-relay3", "g3-own", "p-own"),
            ids(store.selectDeltaEnvelopesJson("peer-inv", String.format(remote, "peer-inv")), false));
        assertEquals("[]", store.selectDeltaEnvelopesJson("peer-bad", String.format(remote, "peer-bad")));
        // Exclusion follows the peerId in the digest: the sender argument is peer-b, but the
        // digest names peer-ex.
        assertEquals("[]", store.selectDeltaEnvelopesJson("peer-b", String.format(remote, "peer-ex")));
        // The local peer is never sent a delta.
        assertEquals("[]", store.selectDeltaEnvelopesJson("peer-a", String.format(remote, "peer-b")));
    }

    @Test
    public void ingestSkipsDeniedPeersAndWritesNothingForDuplicates() throws Exception {
        sync(1, "[]", "{}", arr(env("e1", "public", "peer-x", 0)));
        // An ingest from denied peer-bad stores nothing.
        assertEquals(0, store.ingestIncomingEnvelopes("peer-bad", arr(env("e2", "public", "peer-y", 0))));
        // e3 (authored by peer-ex) and e4 (an inventory_share by peer-inv) are skipped, and only
        // e5 counts.
        assertEquals(1, store.ingestIncomingEnvelopes("peer-b", arr(env("e3", "public", "peer-ex", 0),
            env("e4", "public", "peer-inv", 0).put("kind", "inventory_share"), env("e5", "public", "peer-y", 0))));
        assertEquals(List.of("e1", "e5"), known());

        File file = new File(app.getFilesDir(), DranorixHeadlessMeshStore.STORE_FILENAME);
        // An old timestamp on the store file shows whether the duplicate ingest below rewrites it.
        assertTrue(file.setLastModified(1_000_000L));
        assertEquals(0, store.ingestIncomingEnvelopes("peer-b", arr(env("e1", "public", "peer-x", 0))));
        // An ingest that adds nothing leaves the file's modification time unchanged, so nothing
        // was written.
        assertEquals(1_000_000L, file.lastModified());
        assertEquals(1, store.getStatus().pendingInboxCount);
    }

    @Test
    public void aCorruptOrEmptyFileReadsAsTheEmptyState() throws Exception {
        sync(1, "[]", "{}", arr(env("e1", "public", "peer-x", 0)));
        File file = new File(app.getFilesDir(), DranorixHeadlessMeshStore.STORE_FILENAME);
        // Malformed JSON and whitespace-only text are both expected to read as a fresh store: no
        // identity, no envelopes, and the default callsign "Dranorix".
        for (String text : new String[] { "{kaputt", "  " }) {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            assertFalse(store.hasConfiguredIdentity());
            assertEquals(0, store.getStatus().storedEnvelopes);
            assertEquals("Dranorix", store.getStatus().callsign);
        }
    }
}
