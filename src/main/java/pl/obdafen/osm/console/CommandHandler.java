/*
 * Per-command callbacks for responses, timeouts and cancellation; onResponse returning false
 * unregisters the handler.
 */
package pl.obdafen.osm.console;

import org.xml.sax.Attributes;

public interface CommandHandler {

    public boolean onResponse(Attributes attributes);

    public void onTimeout();

    public void onCancel();
}
