/*
 * Bukkit plugin entry point that also serves as the Engine3D implementation by forwarding each API
 * call to an Engine runtime. On load it registers an early update check. On enable it saves the
 * default config, builds the update checker and startup banner, starts the runtime, publishes
 * itself through Engine3D.Holder, starts the heartbeat and the checker, and prints the banner.
 * Disable undoes this: it stops the checker and heartbeat, clears the holder and disables the
 * runtime. Every delegate method reads the runtime field, so those calls only work between enable
 * and disable.
 */
package ai.resourcepack.engine3d;

import ai.resourcepack.engine3d.api.EffectInstance;
import ai.resourcepack.engine3d.api.Engine3D;
import ai.resourcepack.engine3d.api.Model;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.Mover;
import ai.resourcepack.engine3d.api.Particle;
import ai.resourcepack.engine3d.libs.common.banner.StartupBanner;
import ai.resourcepack.engine3d.libs.common.telemetry.Heartbeat;
import ai.resourcepack.engine3d.libs.common.update.UpdateCheck;
import ai.resourcepack.engine3d.runtime.Engine;
import ai.resourcepack.engine3d.runtime.platform.Platform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The plugin shell around the engine core: on enable it starts the runtime, the
 * heartbeat and the update check; on disable it stops them and cleans up.
 */
public final class Engine3DPlugin extends JavaPlugin implements Engine3D {

    /**
     * Created in onEnable, and every Engine3D method below dereferences it, so it must be set
     * before the holder publishes this object.
     */
    private Engine runtime;
    private Heartbeat heartbeat;
    /**
     * The same resource id goes to the early check in onLoad and to the checker built in onEnable.
     */
    private static final int SPIGOT_RESOURCE = 139510;
    private UpdateCheck updates;

    @Override
    public void onLoad() {
        // Runs at plugin load, before onEnable, so no config has been saved yet.
        UpdateCheck.early(this, SPIGOT_RESOURCE);
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Stops a checker left in the field by an earlier enable of this same object before the
        // field is replaced.
        if (updates != null) updates.stop();
        // Whether the checker runs comes from the update-check config key, read through a supplier
        // and true when the key is absent; updates are reported to players through tellUpdate.
        updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE)
                .name("3D Engine")
                .permission("3dengine.update")
                .enabledWhen(() -> getConfig().getBoolean("update-check", true))
                .player(this::tellUpdate);
        // Startup banner: one block summarising the plugin's state.
        StartupBanner banner = StartupBanner
                .begin(this)
                .name("3D Engine")
                .tagline("Any 3D model file, in game.")
                .docs("https://resourcepack.ai/docs/3d-engine")
                .updates(updates);
        banner.ok("Platform", Platform.CURRENT.name());

        // The runtime gets the plugin and the path of the plugin's own jar file.
        runtime = new Engine(this, getFile().toPath());
        runtime.enable();

        // Published only after runtime.enable, so Engine3D.get never hands out this object while
        // runtime is still null.
        Engine3D.Holder.set(this);
        // Telemetry follows the telemetry config key, which also defaults to true when absent.
        heartbeat = Heartbeat.of(this, "3d-engine")
                .enabledWhen(() -> getConfig().getBoolean("telemetry", true))
                .start();
        // Started last, once the runtime and holder are in place.
        updates.start();
        // Models are baked in the background while the server keeps ticking.
        banner.ok("Models", "Baked in the background, each logged as it is done");
        banner.print();
    }

    /** Tells a player in chat that an update is out, with a link to it. */
    private void tellUpdate(Player player, UpdateCheck.Update update) {
        // Legacy colour codes are parsed into components, while the link is a separate component
        // so that only it carries the click and hover, both pointing at update.url().
        BaseComponent words = TextComponent.fromLegacy(
                ChatColor.AQUA + "3D " + ChatColor.GRAY + "3D Engine "
                + ChatColor.WHITE + update.latest() + ChatColor.GRAY
                + " is out (you have " + update.running() + "). ");
        TextComponent link =
                new TextComponent("Get it on SpigotMC");
        link.setColor(net.md_5.bungee.api.ChatColor.AQUA);
        link.setUnderlined(true);
        link.setClickEvent(new ClickEvent(
                ClickEvent.Action.OPEN_URL, update.url()));
        link.setHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text(update.url())}));
        // Both parts are sent as children of one component, in a single chat message.
        player.spigot().sendMessage(new TextComponent(words, link));
    }

    @Override
    public void onDisable() {
        // Teardown runs in reverse of enable, and the null checks cover an enable that stopped
        // before these fields were set. Clearing the holder before runtime.disable makes
        // Engine3D.get throw from this point on.
        if (updates != null) updates.stop();
        if (heartbeat != null) heartbeat.stop();
        Engine3D.Holder.set(null);
        if (runtime != null) {
            runtime.disable();
        }
    }

    // Delegate the whole contract to the runtime.
    @Override public boolean ready() { return runtime.ready(); }
    @Override public void whenReady(Runnable task) { runtime.whenReady(task); }
    @Override public Optional<Model> model(String name) { return runtime.model(name); }
    @Override public Collection<Model> models() { return runtime.models(); }
    /**
     * spawn and place differ only in the boolean passed to runtime.spawn: false here, true for
     * place.
     */
    @Override public ModelInstance spawn(String model, Location at) { return runtime.spawn(model, at, false); }
    @Override public ModelInstance place(String model, Location at) { return runtime.spawn(model, at, true); }
    @Override public Mover mover(ModelInstance body, EntityType brain) { return runtime.mover(body, brain); }
    @Override public ItemStack item(String model, String state) { return runtime.item(model, state); }
    @Override public Set<String> effects() { return runtime.effectNames(); }
    @Override public EffectInstance effect(String name, Location at, double size) { return runtime.effect(name, at, size); }
    @Override public EffectInstance effect(String name, Location at, double size, Player except) { return runtime.effect(name, at, size, except); }
    @Override public EffectInstance viewModelEffect(String name, Player viewer, Location at, double size) {
        return runtime.viewModelEffect(name, viewer, at, size);
    }
    @Override public Particle particle(String name, Location at, Vector velocity, Particle.Options options) {
        return runtime.particle(name, at, velocity, options);
    }
    @Override public Collection<ModelInstance> instances() { return runtime.instances(); }
    @Override public Optional<ModelInstance> instance(Entity entity) { return runtime.instance(entity); }
    @Override public Path modelsFolder() { return runtime.modelsFolder(); }
}
