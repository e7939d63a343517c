/*
 * Tests DranorixHeadlessRelayRunner end to end under Robolectric. The store is first given an
 * identity and envelopes. Two fake peers, b and c, are announced through the shadowed NsdManager,
 * and frames are then exchanged with the runner's TCP server. The test checks the digests sent on
 * discovery, the delta answer with hop counts, the relay timestamp, and the fresh digest pushed to
 * other peers after new envelopes. Stopping must remove discovery and close the server.
 */
package de.dranorix.offline;

import static de.dranorix.offline.DranorixHeadlessMeshStoreTest.arr;
import static de.dranorix.offline.DranorixHeadlessMeshStoreTest.env;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DranorixHeadlessRelayRunnerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theRelayAnswersADigestWithItsDeltaAndTakesInEnvelopes() throws Exception {
        DranorixHeadlessMeshStore store = new DranorixHeadlessMeshStore(app);
        DranorixHeadlessRelayRunner runner = new DranorixHeadlessRelayRunner(app);
        // With no identity synced yet, the runner refuses to start.
        assertFalse(runner.start());
        store.syncFromJs("peer-a", "Anna", 1L, "[]", "{}", "[]", "[]", "[]", 0L,
            arr(env("e1", "public", "peer-x", 2), env("e-own", "public", "peer-a", 0)));
        assertTrue(runner.start());
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        // The runner's private server socket is read by reflection to learn the port that peers
        // send frames to.
        ServerSocket server = ReflectionHelpers.getField(runner, "tcpServer");
        int port = server.getLocalPort();

        try (Wire.Peer b = new Wire.Peer(); Wire.Peer c = new Wire.Peer()) {
            Wire.announce(nsd, "Dranorix-peer-b", "peer-b", "Bob", b.server.getLocalPort());
            Wire.announce(nsd, "Dranorix-peer-c", "peer-c", "Cleo", c.server.getLocalPort());
            // Each announced peer is expected to get a DIGEST from peer-a without asking for it.
            assertEquals("peer-a", b.next("DIGEST")[1]);
            assertEquals("peer-a", c.next("DIGEST")[1]);

            // The digest knows no ids, so the answer carries both stored envelopes: e1 relayed
            // with its hopCount 2 raised to 3, and the own e-own still at 0.
            Wire.send(port, "DIGEST", "peer-b", "{\"peerId\":\"peer-b\",\"knownEnvelopeIds\":[]}");
            String[] delta = b.next("ENVELOPES");
            assertEquals("peer-a", delta[1]);
            JSONArray envelopes = new JSONArray(delta[2]);
            assertEquals(2, envelopes.length());
            for (int i = 0; i < envelopes.length(); i++) {
                boolean own = "e-own".equals(envelopes.getJSONObject(i).getString("id"));
                assertEquals(own ? 0 : 3, envelopes.getJSONObject(i).getInt("hopCount"));
            }
            // The relay time is marked once the frame is out.
            for (int i = 0; i < 100 && store.getStatus().lastRelayAtMs == 0; i++) Thread.sleep(20);
            assertTrue(store.getStatus().lastRelayAtMs > 0);

            // After new envelopes arrive from b, the other peer c gets a new digest that lists e9.
            // The store then holds e1, e-own and e9, with only e9 pending.
            Wire.send(port, "ENVELOPES", "peer-b", arr(env("e9", "public", "peer-b", 0)));
            String[] digest = c.next("DIGEST");
            assertTrue(digest[2], digest[2].contains("e9"));
            assertEquals(1, store.getStatus().pendingInboxCount);
            assertEquals(3, store.getStatus().storedEnvelopes);
        }

        // Stopping removes the discovery listener for the Dranorix service type and closes the
        // server socket.
        runner.stop();
        assertNull(nsd.getDiscoveryListeners("_dranorix._tcp."));
        assertTrue(server.isClosed());
    }
}
