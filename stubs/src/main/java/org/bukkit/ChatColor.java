// Stand-in for the Bukkit API's ChatColor: the legacy '§' colour codes the plug-in uses.
package org.bukkit;

/** A legacy chat code; in a string it is written as '§' and the code's character. */
public enum ChatColor {
    GRAY('7'),
    AQUA('b'),
    RED('c'),
    WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';

    private final String text;

    ChatColor(char code) {
        this.text = new String(new char[] {COLOR_CHAR, code});
    }

    /** The text with every legacy code taken out; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]", "");
    }

    @Override
    public String toString() {
        return text;
    }
}
