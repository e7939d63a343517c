/*
 * Checks that starting the app registers all five plugin ids, that DranorixClone is backed by
 * DranorixClonePlugin, that the launch activity resolves to the AppTheme.NoActionBarLaunch theme,
 * and that a plugin call makes the round trip and returns data.
 */
package de.dranorix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import de.dranorix.offline.example.WebLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersAllFivePluginsAndAnswersACall() {
        WebLayer web = WebLayer.start();
        // The id is the assertion message, so a failure names the missing plugin.
        for (String id : new String[] { "DranorixClone", "DranorixMesh", "DranorixLora", "DranorixSensors", "DranorixTts" }) {
            assertNotNull(id, web.bridge.getPlugin(id));
        }
        assertEquals(DranorixClonePlugin.class, web.bridge.getPlugin("DranorixClone").getInstance().getClass());
        assertEquals(R.style.AppTheme_NoActionBarLaunch, web.activity.get().getPackageManager()
            .resolveActivity(web.activity.getIntent(), 0).activityInfo.getThemeResource());

        JSObject answer = web.call("DranorixLora", "getStatus", "{}");
        assertTrue(answer.getBool("success"));
        // In this bare setup the test expects the LoRa status to report no transport.
        assertEquals("none", answer.getJSObject("data").getString("transport"));
    }
}
