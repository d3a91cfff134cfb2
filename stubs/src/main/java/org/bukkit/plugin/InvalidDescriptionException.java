// Stand-in for the Bukkit API's InvalidDescriptionException.
package org.bukkit.plugin;

/** plugin.yml is missing or wrong. */
public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
