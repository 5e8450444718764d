package io.gitlab.torrotra.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

/**
 * Base identity event, marked asynchronous when created off the main thread.
 */
public abstract class MCIdentityEvent extends Event {

    protected MCIdentityEvent() {
        // Bukkit throws unless this flag matches the firing thread, so fire the event on the
        // thread that created it.
        super(!Bukkit.isPrimaryThread());
    }
}
