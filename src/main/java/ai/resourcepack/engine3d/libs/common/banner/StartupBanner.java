package ai.resourcepack.engine3d.libs.common.banner;

import ai.resourcepack.engine3d.libs.common.update.UpdateCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Collects what a plugin wants to say at startup and writes it to the console
 * as one block: name and version, tagline, one line per item, the docs link
 * and, if already known, a newer version.
 */
public final class StartupBanner {

    private final Plugin plugin;
    private final List<String> items = new ArrayList<>();

    private String name;
    private String tagline;
    private String docs;
    private UpdateCheck updates;
    private CompletableFuture<Optional<UpdateCheck.Update>> early;

    private StartupBanner(Plugin plugin) {
        this.plugin = plugin;
        this.name = plugin.getName();
    }

    /** A banner for {@code plugin}, named after it until {@link #name(String)} says otherwise. */
    public static StartupBanner begin(Plugin plugin) {
        return new StartupBanner(plugin);
    }

    /** The console line for a found update, shared with {@link UpdateCheck}'s own. */
    public static String updateLine(String name, UpdateCheck.Update update) {
        return name + " " + update.latest() + " is out (you have " + update.running() + "). Get it at "
                + update.url();
    }

    /** How the plugin is named in the first line. */
    public StartupBanner name(String name) {
        this.name = name;
        return this;
    }

    /** One short line under the name. */
    public StartupBanner tagline(String tagline) {
        this.tagline = tagline;
        return this;
    }

    /** Where the documentation lives. */
    public StartupBanner docs(String docs) {
        this.docs = docs;
        return this;
    }

    /**
     * The update check whose answer the banner shows if it is in by {@link #print()}.
     *
     * <p>Its answer is asked for here rather than in print(), so the request has
     * the whole enable to come back.
     */
    public StartupBanner updates(UpdateCheck updates) {
        this.updates = updates;
        this.early = updates.prefetch();
        return this;
    }

    /** One line for something that started fine. */
    public StartupBanner ok(String label, String value) {
        items.add("  [OK] " + label + ": " + value);
        return this;
    }

    /** Writes the block to the console. */
    public void print() {
        List<String> lines = new ArrayList<>();
        lines.add(name + " " + plugin.getDescription().getVersion());
        if (tagline != null) lines.add(tagline);
        lines.addAll(items);
        if (docs != null) lines.add("Docs: " + docs);

        // Only an answer already in is shown; the banner never waits for the network.
        Optional<UpdateCheck.Update> update = early != null && early.isDone() && !early.isCompletedExceptionally()
                ? early.join()
                : Optional.empty();
        if (update.isPresent()) {
            lines.add(updateLine(name, update.get()));
            // The check will find the same version, and now skips its own console line once.
            updates.shown(update.get());
        }

        // One message, so lines logged from other threads cannot land inside the block.
        Bukkit.getConsoleSender().sendMessage(String.join("\n", lines));
    }
}
