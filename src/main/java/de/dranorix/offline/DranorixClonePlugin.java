package de.dranorix.offline;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered with the bridge under "DranorixClone". The web layer calls no method of it yet.
 */
@CapacitorPlugin(name = "DranorixClone")
public class DranorixClonePlugin extends Plugin {
}
