/*
 * Keeps command handlers in a concurrent map keyed by sequence number. handle finds the handler
 * for an incoming response and runs its onResponse synchronously on the caller's thread, dropping
 * it when it returns false; closeAll removes every handler and cancels it.
 */
package pl.obdafen.osm.console;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.xml.sax.Attributes;

public class CommandHandlerManager {
    private ConcurrentHashMap<Long, CommandHandler> handlers = new ConcurrentHashMap<Long, CommandHandler>();

    public void register(long seq, CommandHandler handler) {
        // Registering a sequence number that is already in use replaces the earlier handler
        // without cancelling it.
        handlers.put(seq, handler);
    }

    public boolean handle(long seq, Attributes attributes) {
        CommandHandler handler = handlers.get(seq);
        if (handler != null) {
            Runnable r = new onResponseRunnable(seq, handler, attributes);
            r.run();
            return true;
        } else {
            return false;
        }
    }

    final class onResponseRunnable implements Runnable {
        long seq;
        CommandHandler handler;
        Attributes attributes;

        onResponseRunnable(long seq, CommandHandler handler, Attributes attributes) {
            this.seq = seq;
            this.handler = handler;
            this.attributes = attributes;
        }

        @Override
        public void run() {
            // Two-argument remove deletes only if this handler is still mapped to seq, so a
            // replacement registered meanwhile survives.
            if (!handler.onResponse(attributes)) {
                //Unregister this handler when the handler returns false
                handlers.remove(seq, handler);
            }
        }
    }

    public void closeAll() {
        ArrayList<Long> ids = new ArrayList<Long>();

        ids.addAll(handlers.keySet());

        for (long id : ids) {
            // Null means another thread removed this entry first, so each removed handler is
            // cancelled only once here.
            CommandHandler handler = handlers.remove(id);
            if (handler != null) {
                handler.onCancel();
            }
        }
    }
}
