package ai.resourcepack.engine3d.runtime;

import java.util.List;
import java.util.Map;

/** The {@code /3d} command surface: its subcommand names, usage lines and the permission
 *  each subcommand asks. */
final class CommandPermissions {
    /** Subcommand names, in listing order. */
    static final List<String> SUBS = List.of(
            "list", "place", "give", "remove", "scale", "rotate", "state", "sit", "info",
            "quality", "effect", "reload", "pack"
    );

    /** One-line usage per subcommand. */
    static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("list", "list"),
            Map.entry("place", "place <model> [scale]"),
            Map.entry("give", "give <model> [player]"),
            Map.entry("remove", "remove"),
            Map.entry("scale", "scale <n>"),
            Map.entry("rotate", "rotate <deg>"),
            Map.entry("state", "state <state>"),
            Map.entry("sit", "sit [seat]"),
            Map.entry("info", "info [model]"),
            Map.entry("quality", "quality [model] [triangles|reset] [texture width]"),
            Map.entry("effect", "effect <name> [size]"),
            Map.entry("reload", "reload"),
            Map.entry("pack", "pack")
    );

    /**
     * This class holds only static tables and lookups and is never instantiated.
     */
    private CommandPermissions() {}

    /** The permission {@code sub} asks: {@code 3dengine.<sub>}, except {@code place}, which
     *  asks {@code 3dengine.place.command}. */
    static String permissionFor(String sub) {
        // Only place departs from the 3dengine.<sub> pattern, so 3dengine.place itself is never
        // asked by the command.
        return sub.equals("place") ? "3dengine.place.command" : "3dengine." + sub;
    }

    /** The permission for applying {@code sub} to someone else: {@code 3dengine.<sub>.others}. */
    static String othersPermissionFor(String sub) {
        // There is no place exception here, so place applied to others asks 3dengine.place.others.
        return "3dengine." + sub + ".others";
    }
}
