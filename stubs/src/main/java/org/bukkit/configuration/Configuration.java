// Stand-in for the Bukkit API's Configuration: a root section that can fall back to a second
// configuration of defaults (JavaPlugin uses the config.yml inside the jar).
package org.bukkit.configuration;

/** A root configuration section with an optional configuration of defaults behind it. */
public interface Configuration extends ConfigurationSection {

    /** Values missing here are looked up in these defaults; null for none. */
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
