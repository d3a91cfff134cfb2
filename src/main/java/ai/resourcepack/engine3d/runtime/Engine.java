package ai.resourcepack.engine3d.runtime;

import ai.resourcepack.engine3d.api.EffectInstance;
import ai.resourcepack.engine3d.api.Model;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.Mover;
import ai.resourcepack.engine3d.api.event.ModelSpawnEvent;
import ai.resourcepack.engine3d.bake.Manifest;
import ai.resourcepack.engine3d.bake.Spec;
import ai.resourcepack.engine3d.effects.Effects;
import ai.resourcepack.engine3d.libs.common.host.PackUploader;
import ai.resourcepack.engine3d.pack.PackBuilder;
import ai.resourcepack.engine3d.pack.PackServer;
import ai.resourcepack.engine3d.runtime.movement.Steering;
import ai.resourcepack.engine3d.runtime.platform.Blocks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/** The runtime: load the models, build the pack, host it, and animate every model you spawn. */
public final class Engine implements Listener {

    /**
     * A name-based UUID is the same on every start and every build, so every pack sent uses one
     * id.
     */
    private static final UUID PACK_ID = UUID.nameUUIDFromBytes("3DEngine pack".getBytes(StandardCharsets.UTF_8));

    private final JavaPlugin plugin;
    private final Path jar;
    private final Path folder;
    private final Registry registry;
    private final Effects effects;

    private PackServer server;
    private PackBuilder.Pack pack;
    private String packUrl;
    private boolean startedHost;
    private int startedPort;
    private String startedBind;
    private boolean uploading;
    private ScheduledExecutorService uploads;
    private PackUploader uploader;
    private volatile String hosted;
    /** The pack an upload is failing on; /3d reload tries again anyway. */
    private volatile String failed;

    private volatile Map<String, LoadedModel> models = Map.of();
    private final Map<UUID, Instance> instances = new LinkedHashMap<>();
    /** Interaction hitbox -> its owner. */
    private final Map<UUID, Instance> parts = new HashMap<>();
    /** Solid models: world -> block key -> owner. */
    private final Map<UUID, Map<Long, Instance>> solidBlocks = new HashMap<>();
    /** Invisible brains currently walking a drive model. */
    private final List<Steering> movers = new ArrayList<>();
    private final List<Runnable> readyTasks = new ArrayList<>();
    private boolean ready;
    private boolean loading;
    private List<String> lastErrors = List.of();

    public Engine(JavaPlugin plugin, Path jar) {
        this.plugin = plugin;
        this.jar = jar;
        this.folder = plugin.getDataFolder().toPath().resolve("models");
        this.registry = new Registry(folder, plugin.getDataFolder().toPath().resolve("cache"), plugin.getLogger());
        this.effects = new Effects(plugin.getDataFolder().toPath().resolve("effects"), plugin.getLogger());
    }

    public void enable() {
        FileConfiguration c = plugin.getConfig();
        try {
            Files.createDirectories(folder);
        } catch (Exception e) {
            plugin.getLogger().warning("Couldn't make the models folder: " + e.getMessage());
        }
        String mode = hostMode(c);
        uploading = mode.equals("upload");
        startedHost = mode.equals("serve");
        startedPort = c.getInt("pack.port", 8163);
        startedBind = c.getString("pack.bind", "");
        if (uploading) {
            uploader = new PackUploader(System.getProperty("engine3d.packhost", "https://packs.host.example"),
                    "3DEngine/" + plugin.getDescription().getVersion());
            // One daemon with one queue: uploads happen in the order the packs were built.
            uploads = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "3DEngine pack upload");
                t.setDaemon(true);
                return t;
            });
            // Re-check the current pack every 6 hours.
            uploads.scheduleWithFixedDelay(() -> {
                PackBuilder.Pack now = pack;
                if (now != null) ensure(now);
            }, 6, 6, TimeUnit.HOURS);
        }
        if (startedHost) {
            try {
                server = new PackServer(startedBind, startedPort);
            } catch (Exception e) {
                // server stays null; a failed upload tries to bind again in ensure().
                plugin.getLogger().severe("Couldn't serve the pack on port " + startedPort + " (" + e.getMessage()
                        + "); set pack.port to a free one");
            }
        }
        // Computed after the server is created, since the warning depends on whether this server
        // serves the pack.
        packUrl = packUrl(c, true);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Commands commands = new Commands(this, plugin);
        PluginCommand cmd = plugin.getCommand("3d");
        if (cmd != null) {
            cmd.setExecutor(commands);
            cmd.setTabCompleter(commands);
        }
        Bukkit.getPluginManager().registerEvents(commands, plugin);
        Bukkit.getPluginManager().registerEvents(new Interactions(this, plugin), plugin);
        // One loop animates everything.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        // The first load runs once the server is ticking.
        Bukkit.getScheduler().runTask(plugin, () -> reload(Bukkit.getConsoleSender()));
    }

    public void disable() {
        if (uploads != null) uploads.shutdownNow();
        if (server != null) server.stop();
        effects.clear();
        // Copied because the map is cleared afterwards.
        for (Instance i : new ArrayList<>(instances.values())) {
            i.removeParts();
            if (i.mover != null) i.mover.removeBrain();
            // Persistent displays stay for the next start to adopt.
            if (!i.display.isPersistent()) i.display.remove();
        }
        instances.clear();
        parts.clear();
        solidBlocks.clear();
        movers.clear();
    }

    /**
     * Reloads every model: rebuilds the pack and updates the models already placed in the world.
     * Runs on the server thread; the pack build runs off it.
     */
    void reload(CommandSender to) {
        // Only one load at a time. Both the success and the failure path reset the flag on the
        // server thread.
        if (loading) {
            to.sendMessage("3D Engine is already baking.");
            return;
        }
        loading = true;
        Registry.Quality quality = quality();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Registry.Loaded loaded = registry.load(quality);
                Effects.Linked linked = effects.link(plugin.getClass().getClassLoader());
                FileConfiguration c = plugin.getConfig();
                List<Integer> f = c.getIntegerList("pack.format");
                // With fewer than two values in pack.format, the built-in pair is used.
                int[] format = f.size() >= 2 ? new int[] {f.get(0), f.get(1)} : new int[] {97, 1};
                // The server's own pack/ folder goes in after the effects' files, so theirs keep a
                // name that both hold.
                Map<String, byte[]> extra = new LinkedHashMap<>(linked.files());
                PackBuilder.folder(plugin.getDataFolder().toPath().resolve("pack"), plugin.getLogger())
                        .forEach(extra::putIfAbsent);
                PackBuilder.Pack built = PackBuilder.build(jar, loaded.entries(), extra, format,
                        c.getString("pack.description", "3D Engine models"));
                Files.write(plugin.getDataFolder().toPath().resolve("pack.zip"), built.zip());
                // The results are applied on the server thread, where the instance maps live.
                Bukkit.getScheduler().runTask(plugin, () -> finishLoad(loaded, linked, built, to));
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Loading models failed", e);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    loading = false;
                    to.sendMessage("3D Engine: loading failed, see the console: " + e.getMessage());
                });
            }
        });
    }

    private void finishLoad(Registry.Loaded loaded, Effects.Linked linked, PackBuilder.Pack built, CommandSender to) {
        models = Collections.unmodifiableMap(new LinkedHashMap<>(loaded.models()));
        List<String> errors = new ArrayList<>(loaded.errors());
        errors.addAll(linked.errors());
        lastErrors = errors;
        effects.clear();
        effects.use(linked.index());
        // Players are resent the pack only when its hash changed. The first load always counts as
        // changed because pack is still null.
        boolean changed = pack == null || !pack.hex().equals(built.hex());
        pack = built;
        if (server != null) server.serve(built);
        // While uploading, a build that is not yet hosted is not sent from here. ensure() sends
        // everyone through sendAllLater once the upload lands, or through the local fallback if it
        // fails.
        if (uploading && !built.hex().equals(hosted)) {
            changed = false; // ensure() sends everyone once the pack is on the hosted place
            // Runs on the upload thread: an upload is never on the server thread.
            uploads.execute(() -> ensure(built));
        }
        // Re-bind the models already placed; those whose model is gone are dropped.
        for (Instance i : new ArrayList<>(instances.values())) {
            LoadedModel fresh = models.get(i.model.name());
            if (fresh == null) {
                forget(i);
                // A persistent display is left in the world still carrying its model name, so a
                // later load that has the model again can adopt it. Non-persistent ones are
                // removed.
                i.removeParts();
                if (!i.display.isPersistent()) i.remove();
            } else {
                i.rebind(fresh, i.display.getWorld().getGameTime());
            }
        }
        // Loaded chunks may already carry our persistent models from before the last
        // restart: bring them in before announcing anything.
        for (World w : Bukkit.getWorlds()) adopt(w.getEntitiesByClass(ItemDisplay.class));
        if (changed && plugin.getConfig().getBoolean("pack.send", true)) {
            for (Player p : Bukkit.getOnlinePlayers()) send(p);
        }
        ready = true;
        loading = false;
        to.sendMessage(String.format("3D Engine: %d model%s and %d effect%s ready%s (pack %.1f MB)",
                models.size(), models.size() == 1 ? "" : "s",
                linked.index().size(), linked.index().size() == 1 ? "" : "s",
                lastErrors.isEmpty() ? "" : ", " + lastErrors.size() + " failed",
                built.zip().length / 1048576.0));
        for (String e : lastErrors) to.sendMessage("  " + e);
        // The list is copied, so a task that calls whenReady doesn't change it while it is walked.
        // Each task's exception is logged so the rest still run.
        for (Runnable r : new ArrayList<>(readyTasks)) {
            try { r.run(); } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "A ready task failed", e);
            }
        }
    }

    /**
     * The delivery mode for this config: "serve" (our own HTTP listener), "upload" (hosted by the
     * upload service), or "none" (someone else hosts it at pack.url).
     * false and off mean none; true means serve when pack.url is set, else upload.
     */
    private static String hostMode(FileConfiguration c) {
        // String.valueOf lets an unquoted YAML true/false, which is read as a Boolean, match
        // "true"/"false" here.
        String host = String.valueOf(c.get("pack.host", "upload")).trim().toLowerCase(Locale.ROOT);
        return switch (host) {
            case "serve", "upload" -> host;
            case "false", "none", "off" -> "none";
            // true means serve when pack.url is set, otherwise upload.
            case "true" -> c.getString("pack.url", "").isBlank() ? "upload" : "serve";
            // Any unrecognised value means upload.
            default -> "upload";
        };
    }

    /** Makes sure the pack is uploaded; sends everyone the first upload of it. */
    private void ensure(PackBuilder.Pack p) {
        try {
            uploader.ensure(p.hex(), p.zip(), "the 3D Engine pack");
            // "first" is false on the 6-hourly re-check of an already hosted pack, so a re-check
            // never resends. After a failure the fallback has already sent the local URL, so
            // "wasFailing" also suppresses a second send when the upload later succeeds.
            boolean first = !p.hex().equals(hosted);
            boolean wasFailing = p.hex().equals(failed);
            hosted = p.hex();
            if (wasFailing) {
                failed = null;
                plugin.getLogger().info("The pack is on packs.host.example now: players are sent it from there.");
            }
            if (first && !wasFailing) sendAllLater(p);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            // Failures of the same build warn and fall back only once. A failing re-check of a
            // pack already hosted keeps the hosted link in use.
            if (p.hex().equals(hosted) || p.hex().equals(failed)) return; // already hosted, already warned
            failed = p.hex();
            // Back on the server thread: server, packUrl and sending players are handled there.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Fall back to serving the pack from this server.
                if (server == null) {
                    try {
                        server = new PackServer(startedBind, startedPort);
                    } catch (Exception bind) {
                        plugin.getLogger().severe("Couldn't put the pack on packs.host.example (" + e.getMessage()
                                + "), nor serve it on port " + startedPort + " (" + bind.getMessage()
                                + "), so players are not sent it. The upload is tried again every 6 hours.");
                        return;
                    }
                }
                server.serve(p);
                // 99614720 bytes is 95 × 1048576, the 95 MB named in the message.
                plugin.getLogger().warning(p.zip().length > 99614720L
                        ? "The pack is " + p.zip().length / (1024 * 1024) + " MB, and packs.host.example takes at most "
                        + "95 MB, so this server serves it as " + packUrl
                        + ". Set pack.url to the address players reach port " + startedPort + " on, or make the pack"
                        + " smaller with /3d quality."
                        : "Couldn't put the pack on packs.host.example (" + e.getMessage()
                        + "), so this server serves it as " + packUrl + " meanwhile."
                        + " The upload is tried again every 6 hours.");
                sendAll(p);
            });
        }
    }

    /** sendAll, from the upload thread (a disabled plugin is tolerated). */
    private void sendAllLater(PackBuilder.Pack p) {
        // runTask throws once the plugin is disabled; the upload thread may still finish after
        // that.
        try { Bukkit.getScheduler().runTask(plugin, () -> sendAll(p)); }
        catch (IllegalStateException | IllegalArgumentException ignored) { }
    }

    private void sendAll(PackBuilder.Pack p) {
        // Compared by identity: if a newer build replaced the pack before this ran, the stale pack
        // is not sent.
        if (pack != p || !plugin.getConfig().getBoolean("pack.send", true)) return;
        for (Player player : Bukkit.getOnlinePlayers()) send(player);
    }

    /**
     * The address players download the pack from when it is served here: pack.url wins; otherwise
     * the server's own address. When asked, warns about an unset pack.url while this server
     * serves the pack.
     */
    private String packUrl(FileConfiguration c, boolean warn) {
        String url = c.getString("pack.url", "");
        if (url == null || url.isBlank()) {
            // A blank server IP falls back to loopback.
            String ip = Bukkit.getIp().isBlank() ? "127.0.0.1" : Bukkit.getIp();
            url = "http://" + ip + ":" + startedPort;
            if (warn && server != null) plugin.getLogger().warning("pack.url isn't set, so players are sent "
                    + url + ": set it to the address players reach this server's port " + startedPort + " on");
        }
        return url.replaceAll("/+$", "");
    }

    /**
     * Writes the bundled config.yml where none exists, reloads it, refreshes the pack URL, and
     * tells about changed settings that need a full restart. Returns false, without reloading,
     * when the file can't be read, so the settings already loaded stay.
     */
    boolean rereadConfig(CommandSender to) {
        // Only writes the bundled file when none exists.
        plugin.saveDefaultConfig();
        // Validate the file first, so a broken edit keeps the settings already loaded.
        File file = new File(plugin.getDataFolder(), "config.yml");
        try {
            YamlConfiguration check = new YamlConfiguration();
            check.options().parseComments(true);
            check.load(file);
        } catch (IOException | org.bukkit.configuration.InvalidConfigurationException e) {
            // Only the first line goes to chat; the log gets the full message.
            String why = e.getMessage() == null ? e.getClass().getSimpleName()
                    : e.getMessage().lines().findFirst().orElse("");
            plugin.getLogger().warning("config.yml can't be read, so the settings already loaded stay: "
                    + e.getMessage());
            to.sendMessage("3D Engine: config.yml can't be read (" + why
                    + "), so the settings already loaded stay. Fix it and run /3d reload.");
            return false;
        }
        plugin.reloadConfig();
        FileConfiguration c = plugin.getConfig();
        // Keeps the file's comments when setQuality saves it.
        c.options().parseComments(true);
        packUrl = packUrl(c, false);
        List<String> restart = new ArrayList<>();
        // Compared against the mode chosen at enable, which is what is actually running.
        if (!hostMode(c).equals(uploading ? "upload" : startedHost ? "serve" : "none")) restart.add("pack.host");
        if (c.getInt("pack.port", 8163) != startedPort) restart.add("pack.port");
        if (!Objects.equals(c.getString("pack.bind", ""), startedBind)) restart.add("pack.bind");
        if (!restart.isEmpty()) to.sendMessage("3D Engine: " + String.join(", ", restart)
                + " changed, and the pack server only picks that up when the server restarts.");
        return true;
    }

    /** The texture-size and triangle-count targets: the global ones, then each model's own. */
    Registry.Quality quality() {
        FileConfiguration c = plugin.getConfig();
        // '.' is the YAML path separator, so model names are stored with ':' in their place. The
        // model "a.b" lives under quality.models.a:b; setQuality does the reverse.
        Map<String, int[]> models = new java.util.LinkedHashMap<>();
        ConfigurationSection section = c.getConfigurationSection("quality.models");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection m = section.getConfigurationSection(key);
                if (m != null) models.put(key.replace(':', '.'),
                        new int[] {m.getInt("triangles", 0), m.getInt("texture-width", 0)});
            }
        }
        return new Registry.Quality(
                c.getInt("quality.triangles", 20000), c.getInt("quality.max-triangles", 200000),
                c.getInt("quality.texture-width", 512), c.getInt("quality.max-texture-width", 2048),
                models);
    }

    /** Records a per-model quality override (0/0 drops it) and rebuilds with it. */
    void setQuality(String model, int triangles, int textureWidth, CommandSender to) {
        // The current file must load cleanly first: saving over it would lose an unparseable edit.
        if (!rereadConfig(to)) {
            to.sendMessage("3D Engine: " + model + "'s quality wasn't saved, so the file isn't overwritten.");
            return;
        }
        String key = "quality.models." + model.replace('.', ':');
        // Setting null removes a key. A non-positive value clears just that field, and both
        // non-positive drops the whole override.
        if (triangles <= 0 && textureWidth <= 0) {
            plugin.getConfig().set(key, null);
        } else {
            plugin.getConfig().set(key + ".triangles", triangles > 0 ? triangles : null);
            plugin.getConfig().set(key + ".texture-width", textureWidth > 0 ? textureWidth : null);
        }
        plugin.saveConfig();
        reload(to);
    }

    void send(Player p) {
        if (pack == null) return;
        String url;
        // Hosted upload link first. Mid-upload sends nothing. After a failed upload, or without
        // uploading, the local or configured URL is used, if any.
        if (uploading && pack.hex().equals(hosted)) {
            url = uploader.linkFor(pack.hex());
        } else if (uploading && !pack.hex().equals(failed)) {
            return; // the pack is mid-upload: ensure() sends everyone when it lands
        } else if (server != null || !plugin.getConfig().getString("pack.url", "").isBlank()) {
            url = packUrl + "/pack/" + pack.hex() + ".zip";
        } else {
            return; // hosting off and nobody serves any pack of ours
        }
        String prompt = plugin.getConfig().getString("pack.prompt", "");
        // The SHA-1 lets the client check the download. An empty prompt becomes null so no custom
        // prompt is shown.
        p.addResourcePack(PACK_ID, url, pack.sha1(),
                prompt == null || prompt.isEmpty() ? null : prompt,
                plugin.getConfig().getBoolean("pack.required", false));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Players joining before the first load are not sent here; finishLoad sends everyone
        // online instead.
        if (ready && plugin.getConfig().getBoolean("pack.send", true)) send(e.getPlayer());
    }

    // ---- API ----------------------------------------------------------------

    public boolean ready() { return ready; }

    /** Runs on the server thread after every load; right away too if models are already loaded. */
    public void whenReady(Runnable task) {
        // The task is kept even when it runs right away, so it runs again after every later
        // reload.
        readyTasks.add(task);
        if (ready) task.run();
    }

    public Optional<Model> model(String name) {
        return Optional.ofNullable(models.get(name));
    }

    public Collection<Model> models() {
        return Collections.unmodifiableCollection(models.values());
    }

    /**
     * The map is swapped whole and is unmodifiable; a reader sees either the old set or the new
     * one.
     */
    Map<String, LoadedModel> loadedModels() { return models; }

    /** The problems from the last reload (empty when everything built). */
    List<String> errors() { return lastErrors; }

    /** The folder models load from (models/, under the plugin's data folder). */
    public Path modelsFolder() { return folder; }

    /** The current resource pack, or null until the first load. */
    PackBuilder.Pack pack() { return pack; }

    public ModelInstance spawn(String name, Location at, boolean persistent) {
        LoadedModel m = models.get(name);
        if (m == null) throw new IllegalArgumentException("No model called " + name
                + (ready ? "" : " (3D Engine is still loading)"));
        // Keep the yaw, drop the pitch.
        Location to = at.clone();
        to.setPitch(0);
        // The callback runs before the display is added to the world, so it never appears
        // unconfigured.
        ItemDisplay d = to.getWorld().spawn(to, ItemDisplay.class, x -> {
            Instance.setUp(x, persistent);
            // A persistent display carries its model name, so it can be adopted after a restart.
            if (persistent) x.getPersistentDataContainer().set(Instance.MODEL, PersistentDataType.STRING, name);
        });
        Instance i = new Instance(this, m, d, m.defaultState(), to.getWorld().getGameTime());
        instances.put(d.getUniqueId(), i);
        i.build();
        // Fired after build, so listeners see a fully built instance.
        callEvent(new ModelSpawnEvent(i));
        return i;
    }

    public Mover mover(ModelInstance body, EntityType brainType) {
        if (!(body instanceof Instance inst)) throw new IllegalArgumentException("Not a 3D Engine instance");
        // A body keeps one mover: a still-valid one is returned instead of spawning a second
        // brain.
        if (inst.mover != null && inst.mover.valid()) return inst.mover;
        Class<? extends org.bukkit.entity.Entity> type = brainType.getEntityClass();
        if (type == null || !Mob.class.isAssignableFrom(type))
            throw new IllegalArgumentException(brainType + " can't walk: pick a mob");
        Location at = inst.location();
        // Made invisible inside the spawn callback, before the entity enters the world, so it is
        // never seen.
        Mob brain = (Mob) at.getWorld().spawn(at, type, e -> ((Mob) e).setInvisible(true));
        Steering s = new Steering(inst, brain);
        inst.mover = s;
        Steering.prepare(brain, s, plugin);
        movers.add(s);
        return s;
    }

    public org.bukkit.inventory.ItemStack item(String name, String state) {
        LoadedModel m = models.get(name);
        if (m == null) throw new IllegalArgumentException("No model called " + name);
        // A null or unknown state falls back to the model's default state.
        Manifest.State s = m.manifest.states.get(state != null && m.manifest.states.containsKey(state) ? state : m.defaultState());
        return Animator.item(name, m.manifest.icon != null ? m.manifest.icon : s.model, 0);
    }

    /** The names of the loaded effects. */
    public java.util.Set<String> effectNames() { return effects.names(); }

    public EffectInstance effect(String name, Location at, double size) {
        return effects.spawn(name, at, size);
    }

    /** An effect everyone sees except one player. */
    public EffectInstance effect(String name, Location at, double size, Player except) {
        // Each spawned entity is hidden from that one player.
        return effects.spawn(name, at, size, false, t -> except.hideEntity(plugin, t));
    }

    /** A view-model effect only one player sees: hidden by default, shown to the viewer. */
    public EffectInstance viewModelEffect(String name, Player viewer, Location at, double size) {
        return effects.spawn(name, at, size, true, t -> {
            t.setVisibleByDefault(false);
            viewer.showEntity(plugin, t);
        });
    }

    /** One particle of the named effect; null options mean the defaults. */
    public ai.resourcepack.engine3d.api.Particle particle(String name, Location at, Vector velocity,
                                                          ai.resourcepack.engine3d.api.Particle.Options options) {
        return effects.particle(name, at, velocity,
                options == null ? new ai.resourcepack.engine3d.api.Particle.Options() : options);
    }

    public Collection<ModelInstance> instances() {
        return Collections.unmodifiableCollection(new ArrayList<>(instances.values()));
    }

    public Optional<ModelInstance> instance(org.bukkit.entity.Entity e) {
        return Optional.ofNullable(owner(e));
    }

    Instance owner(org.bukkit.entity.Entity e) {
        Instance i = instances.get(e.getUniqueId());
        if (i == null) i = parts.get(e.getUniqueId());
        // A mover's brain resolves to the body it walks, so hits on the brain reach the model.
        if (i == null) for (Steering s : movers) if (s.brain().equals(e)) { i = (Instance) s.body(); }
        // A removed instance is reported as no owner.
        return i != null && !i.removed() ? i : null;
    }

    void own(org.bukkit.entity.Entity part, Instance owner) { parts.put(part.getUniqueId(), owner); }

    void disown(org.bukkit.entity.Entity part) { parts.remove(part.getUniqueId()); }

    void solid(Instance owner, long[] keys) {
        Map<Long, Instance> world = solidBlocks.computeIfAbsent(owner.display.getWorld().getUID(), id -> new HashMap<>());
        // Replaces this owner's previous blocks (matched by identity) with the new keys. An empty
        // array clears them.
        world.values().removeIf(x -> x == owner);
        for (long k : keys) world.put(k, owner);
    }

    Instance solidOwner(org.bukkit.block.Block b) {
        Map<Long, Instance> world = solidBlocks.get(b.getWorld().getUID());
        Instance i = world == null ? null : world.get(Blocks.key(b));
        return i != null && !i.removed() ? i : null;
    }

    JavaPlugin plugin() { return plugin; }

    double seatNudge() { return plugin.getConfig().getDouble("seats.height-offset", 0); }

    void later(Runnable r) { Bukkit.getScheduler().runTask(plugin, r); }

    void callEvent(org.bukkit.event.Event e) {
        Bukkit.getPluginManager().callEvent(e);
    }

    /** Fires the event; false when something cancelled it. */
    boolean call(org.bukkit.event.Event e) {
        Bukkit.getPluginManager().callEvent(e);
        // An event that can't be cancelled always counts as going ahead.
        return !(e instanceof org.bukkit.event.Cancellable c) || !c.isCancelled();
    }

    /** The brain a driven model walks with: the manifest's override, else one matching its size. */
    EntityType brainFor(Instance i, Spec.Drive d) {
        if (d.brain != null) {
            try {
                EntityType t = EntityType.valueOf(d.brain.toUpperCase(Locale.ROOT));
                if (t.getEntityClass() != null && Mob.class.isAssignableFrom(t.getEntityClass())) return t;
            } catch (IllegalArgumentException ignored) { }
            plugin.getLogger().warning(i.model.name() + ": drive brain " + d.brain + " is not a mob; picking one by size");
        }
        // Small drivables walk on a dog's brain, big ones on a horse's.
        double w = i.model.radius() * 2 * i.scale(), h = i.model.height() * i.scale();
        // Radius 0.4, height 0.9 at scale 1 gives width 0.8, which is a wolf. Width 1.0 or height
        // 1.1 gives a horse.
        return w <= 0.9 && h <= 1.0 ? EntityType.WOLF : EntityType.HORSE;
    }

    Collection<Instance> all() { return instances.values(); }

    private void forget(Instance i) {
        instances.remove(i.display.getUniqueId());
        if (i.mover != null) {
            movers.remove(i.mover);
            i.mover.removeBrain();
            i.mover = null;
        }
        parts.values().removeIf(x -> x == i);
        // Clears this instance's entries from the solid-block map.
        solid(i, new long[0]);
    }

    // ---- The one loop that animates everything ------------------------------

    private void tick() {
        effects.tick();
        // Copied because invalid movers are removed during the loop.
        for (Steering s : new ArrayList<>(movers)) {
            if (!s.valid()) {
                movers.remove(s);
                if (s.brain().isValid()) s.brain().remove();
                if (s.body() instanceof Instance b && b.mover == s) b.mover = null;
                continue;
            }
            s.tick();
        }
        // Copied because forget() removes from instances during the loop.
        for (Instance i : new ArrayList<>(instances.values())) {
            if (!i.valid()) {
                forget(i);
                i.removeParts();
                // Only a dead display clears its solid blocks.
                if (i.display.isDead()) i.clearSolid();
                continue;
            }
            i.tick(i.display.getWorld().getGameTime());
        }
    }

    /**
     * Adopts our persistent models found among newly loaded entities, bringing back their
     * animation, hitboxes and solid blocks.
     */
    private void adopt(Collection<? extends org.bukkit.entity.Entity> entities) {
        // Before the first load there is no model to bind to. finishLoad adopts everything in
        // loaded worlds once models exist.
        if (!ready && models.isEmpty()) return;
        for (org.bukkit.entity.Entity e : entities) {
            // Already tracked displays are skipped, so an instance is never built twice.
            if (!(e instanceof ItemDisplay d) || instances.containsKey(d.getUniqueId())) continue;
            String name = d.getPersistentDataContainer().get(Instance.MODEL, PersistentDataType.STRING);
            if (name == null) continue; // not one of ours
            LoadedModel m = models.get(name);
            if (m == null) continue; // its model isn't loaded
            String state = d.getPersistentDataContainer().get(Instance.STATE, PersistentDataType.STRING);
            Instance i = new Instance(this, m, d, state, d.getWorld().getGameTime());
            instances.put(d.getUniqueId(), i);
            solid(i, i.solidBlocks());
            i.build();
        }
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent e) { adopt(e.getEntities()); }

    @EventHandler
    public void onEntitiesUnload(EntitiesUnloadEvent e) {
        // Drop the state of persistent models being unloaded; adopt rebuilds it when they load again.
        for (org.bukkit.entity.Entity x : e.getEntities()) {
            Instance i = instances.get(x.getUniqueId());
            // Only persistent models are dropped on unload.
            if (i != null && x.isPersistent()) {
                forget(i);
                i.removeParts();
            }
        }
    }

    /** Entities tagged "3dengine" never take damage. */
    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        // Any entity carrying this tag is protected, whatever its owner.
        if (e.getEntity().getScoreboardTags().contains("3dengine")) e.setCancelled(true);
    }
}
