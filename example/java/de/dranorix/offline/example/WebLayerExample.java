package de.dranorix.offline.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, with the web layer played from a calls file, one call
 * a line: {@code Plugin.method {json}}. Every answer, rejection and event is printed as JSON.
 */
public class WebLayerExample {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Aufruf: WebLayerExample <Datei mit Plugin-Aufrufen>");
            System.exit(2);
        }
        // Robolectric loads this class anew in its sandbox, so the file goes over as a property.
        System.setProperty("dranorix.calls", args[0]);
        System.exit(JUnitCore.runClasses(Run.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            WebLayer web = WebLayer.start();
            List<String> listeners = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("dranorix.calls")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int dot = line.indexOf('.');
                int space = line.indexOf(' ');
                String pluginId = line.substring(0, dot);
                String method = line.substring(dot + 1, space < 0 ? line.length() : space);
                String json = space < 0 ? "{}" : line.substring(space + 1);
                String callbackId = web.send(pluginId, method, json);
                if ("addListener".equals(method)) {
                    listeners.add(callbackId);
                } else {
                    System.out.println(web.next(callbackId));
                }
                for (String listener : listeners) {
                    while (web.pending(listener) > 0) System.out.println(web.next(listener));
                }
            }
        }
    }
}
