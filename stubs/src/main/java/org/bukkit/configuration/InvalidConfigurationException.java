// Stand-in for the Bukkit API's InvalidConfigurationException, thrown for text that is not a
// valid configuration.
package org.bukkit.configuration;

/** The text given could not be read as a configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
