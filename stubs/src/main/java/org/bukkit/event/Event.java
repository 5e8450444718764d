// Stand-in for the Paper/Folia server API: an event, synchronous unless created as asynchronous.
package org.bukkit.event;

public abstract class Event {
    /** Whether the event was created off the server thread; a real server checks this. */
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        // No getter reads this back, unlike Bukkit's isAsynchronous.
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();
}
