// Stand-in for the Bukkit API's Cancellable.
package org.bukkit.event;

/** An event a listener can call off. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
