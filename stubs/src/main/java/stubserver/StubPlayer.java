// Stand-in for a server's player: chat printed as "[name] text", permissions, input, inventory,
// per-player visibility and resource-pack offers.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

import stubserver.api.SimpleAttribute;

/** A player who joined from the console. */
final class StubPlayer extends LivingBase implements Player {
    private final String name;
    private boolean op;
    /** Permissions granted with the console's perm line. */
    final Map<String, Boolean> grants = new LinkedHashMap<>();
    boolean online = true;
    private boolean sneaking;
    InputState input = new InputState(false, false, false, false, false, false, false);
    private final Inventory inventory = new Inventory();
    /** Entities hidden from this player (visible by default ones), and by which plug-ins. */
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    /** Entities shown to this player that are hidden by default, and by which plug-ins. */
    private final Map<UUID, Set<Plugin>> shown = new HashMap<>();

    /** The movement keys held. */
    record InputState(boolean isForward, boolean isBackward, boolean isLeft, boolean isRight, boolean isJump,
                      boolean isSneak, boolean isSprint) implements Input {}

    StubPlayer(StubServer server, StubWorld world, String name, boolean op) {
        // Offline-mode ids: the same name always gets the same id.
        super(world, EntityType.PLAYER, new Location(world, 0.5, StubWorld.GROUND + 1, 0.5),
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
        attributes.put(Attribute.ATTACK_DAMAGE, new SimpleAttribute(1));
    }

    @Override
    double width() {
        return 0.6;
    }

    @Override
    double height() {
        return 1.8;
    }

    @Override
    double eyeHeight() {
        return 1.62;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n", -1)) world.server.print("[" + name + "] " + line);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                world.server.print("[" + name + "] " + StubServer.plain(components));
            }
        };
    }

    @Override
    public boolean hasPermission(String permission) {
        return world.server.host.hasPermission(op, grants, permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public GameMode getGameMode() {
        // Always survival in this stub, unlike a server, where it reports the game mode the player
        // is actually in.
        return GameMode.SURVIVAL;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        this.sneaking = sneak;
    }

    @Override
    public boolean isSprinting() {
        return input.isSprint();
    }

    @Override
    public Input getCurrentInput() {
        return input;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        UUID id = entity.getUniqueId();
        if (entity.isVisibleByDefault()) hidden.computeIfAbsent(id, k -> new HashSet<>()).add(plugin);
        else if (shown.containsKey(id) && shown.get(id).remove(plugin) && shown.get(id).isEmpty()) shown.remove(id);
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        UUID id = entity.getUniqueId();
        if (!entity.isVisibleByDefault()) shown.computeIfAbsent(id, k -> new HashSet<>()).add(plugin);
        else if (hidden.containsKey(id) && hidden.get(id).remove(plugin) && hidden.get(id).isEmpty()) hidden.remove(id);
    }

    @Override
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() ? !hidden.containsKey(entity.getUniqueId()) : shown.containsKey(entity.getUniqueId());
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        // This stub only prints the offer and ignores the id, whereas a server sends the pack
        // offer to the player's client.
        world.server.print("[" + name + "] resource pack offered: " + url + " sha1 "
                + (hash == null ? "none" : HexFormat.of().formatHex(hash))
                + (force ? " (required)" : "") + (prompt == null ? "" : " prompt: " + ChatColor.stripColor(prompt)));
    }

    /** 36 slots; the held one is slot 0, the off hand apart. */
    private static final class Inventory implements PlayerInventory {
        private final ItemStack[] slots = new ItemStack[36];
        private ItemStack offHand;

        @Override
        public ItemStack getItemInMainHand() {
            // The held slot is always slot 0 in this stub, whereas on a server it is whichever
            // hotbar slot the player has selected.
            return slots[0] == null ? new ItemStack(Material.AIR) : slots[0].clone();
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            slots[0] = item == null ? null : item.clone();
        }

        @Override
        public ItemStack getItemInOffHand() {
            return offHand == null ? new ItemStack(Material.AIR) : offHand.clone();
        }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            next:
            for (int i = 0; i < items.length; i++) {
                // Each item goes whole into the first empty slot in this stub, whereas Bukkit's
                // addItem first merges it into similar stacks up to their maximum size.
                for (int s = 0; s < slots.length; s++) {
                    if (slots[s] == null) {
                        slots[s] = items[i].clone();
                        continue next;
                    }
                }
                left.put(i, items[i]);
            }
            return left;
        }
    }
}
