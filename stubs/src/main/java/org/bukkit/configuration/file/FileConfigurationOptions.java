// Stand-in for the Bukkit API's FileConfigurationOptions; only parseComments, which is accepted
// but has no effect because this stand-in does not keep comments.
package org.bukkit.configuration.file;

/** Options for reading and writing a file configuration. */
public class FileConfigurationOptions {

    /** Accepted for the plug-in's sake; comments are dropped on load whatever the value. */
    public FileConfigurationOptions parseComments(boolean value) {
        return this;
    }
}
