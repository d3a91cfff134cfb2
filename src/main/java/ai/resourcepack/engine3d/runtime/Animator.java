package ai.resourcepack.engine3d.runtime;

import ai.resourcepack.engine3d.bake.Manifest;
import ai.resourcepack.engine3d.pack.PackBuilder;

import java.util.List;
import java.util.function.BiConsumer;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** One placed instance's animation. Holds the state's wall-clock loop and the single transition
 *  in flight; the loop frame is derived from {@link #loopPhase}. */
final class Animator {
    private final LoadedModel model;
    private final ItemDisplay display;
    private final Manifest manifest;

    private String state;            // state whose loop is playing
    private long loopStart;          // anchor: loopPhase(now) = floorMod(now - loopStart, state.ticks)
    private String toward;           // transition in flight; null while cruising the loop
    private Manifest.Pair pair;      // current hop (toward != null)
    private Manifest.Range range;
    private long transitionStart;

    private String shownModel;       // the exact frame last written, skipped when unchanged
    private int shownColour = -1;    // loop playhead, or 32768 + start for a transition
    ItemDisplay head;                // optional paired display showing the model's head variant
    BiConsumer<String, String> changed;   // state settled into (previous, now)

    Animator(LoadedModel model, ItemDisplay display, String initial, long now) {
        this.model = model;
        this.manifest = model.manifest;
        this.display = display;
        // An unknown initial state falls back to the manifest default.
        if (!manifest.states.containsKey(initial)) initial = manifest.defaultState;
        startLoop(initial, now);
    }

    /** Marker form of the state: "idle" at rest, "idle>rising" mid-transition. */
    String state() { return toward != null ? state + ">" + toward : state; }

    /** The state whose loop is playing, or being left while a transition runs. */
    String current() { return state; }

    /** True when at rest in {@code s} with no transition in flight. */
    boolean settledIn(String s) { return toward == null && state.equals(s); }

    long loopPhase(long now) { return Math.floorMod(now - loopStart, manifest.states.get(state).ticks); }

    void tick(String desired, long now) {
        if (toward != null) {
            // The transition frame keeps showing until its range length has elapsed.
            if (now < transitionStart + range.length) return;
            startLoop(toward, now);              // the entered state's wall-clock loop
            toward = null;
            // fall through: a hop out of the new loop may start on this same tick
        }
        Manifest.State current = manifest.states.get(state);
        long phase = loopPhase(now);
        // rewrite the loop frame on each day boundary
        if (Math.floorMod(now, 24000) == 0) {
            show(current.model, loopColour(now, phase, current.ticks));
        }

        if (desired == null || desired.equals(state) || !manifest.states.containsKey(desired)) return;
        String next = manifest.nextHop(state, desired);
        // Snapping starts the desired loop at phase 0 and still reports the change through the
        // changed callback.
        if (next == null) { startLoop(desired, now); return; }   // no route on the graph - snap into it
        Manifest.Pair p = manifest.transitions.get(state).to.get(next);

        // a wait-flagged state needs an entry whose sync matches the phase exactly;
        // otherwise take the entry whose sync is nearest on the loop
        Manifest.Range chosen = null;
        if (current.wait) {
            // When several entries share this sync, the last one listed wins.
            for (Manifest.Range r : p.ranges) if (r.sync == phase) chosen = r;
            // No hop starts and nothing is recorded, so the same check runs again on the next
            // tick.
            if (chosen == null) return;          // no entry at this phase: try again later
        } else {
            long best = Long.MAX_VALUE;
            for (Manifest.Range r : p.ranges) {
                // Circular distance on the loop. With ticks 40, phase 35 and sync 2, floorMod
                // gives 7 and the other way round is 33, so d is 7.
                long d = Math.floorMod(r.sync - phase, current.ticks);
                d = Math.min(d, current.ticks - d);
                if (d < best) { best = d; chosen = r; }
            }
        }

        // The transition playhead is day time minus the range start, wrapped to a day. For
        // example, at day time 1000 with start 300 it is 700, sent as colour 33468. The 32768
        // offset keeps it apart from loop playheads, which stay below the loop length.
        int start = Math.floorMod(Math.floorMod(now, 24000) - chosen.start, 24000);
        show(p.model, 32768 + start);
        toward = next; pair = p; range = chosen; transitionStart = now;
    }

    /** Interpolated position of the named point track at {@code now}, taken from the current
     *  loop frame or the transition frame. null if the model has no such point. */
    float[] point(String name, long now) {
        Manifest.Model m;
        double frame;
        boolean loop;
        if (toward != null) {
            m = manifest.models.get(pair.model);
            // The frame is clamped so a hop outlasting its model holds the last frame.
            frame = Math.min(range.start + (now - transitionStart), m.frames - 1);
            loop = false;
        } else {
            Manifest.State s = manifest.states.get(state);
            m = manifest.models.get(s.model);
            // Loop phase is scaled to model frames. With phase 10, ticks 40 and 20 frames, the
            // frame is 5.0.
            frame = (double) loopPhase(now) * m.frames / s.ticks;
            loop = true;
        }
        List<float[]> a = m.points.get(name);
        if (a == null || a.isEmpty()) return null;
        int i = (int) Math.floor(frame);
        // A loop blends its last frame back into frame 0, while a transition holds its last frame.
        int j = loop ? (i + 1) % m.frames : Math.min(i + 1, m.frames - 1);
        float f = (float) (frame - i);
        // A track shorter than the model's frame count repeats its final entry.
        float[] p = a.get(Math.min(i, a.size() - 1)), q = a.get(Math.min(j, a.size() - 1));
        return new float[]{
                p[0] + (q[0] - p[0]) * f,
                p[1] + (q[1] - p[1]) * f,
                p[2] + (q[2] - p[2]) * f,
        };
    }

    private void startLoop(String name, long now) {
        String was = state;
        state = name;
        loopStart = now;
        toward = null;
        Manifest.State s = manifest.states.get(name);
        show(s.model, loopColour(now, 0, s.ticks));
        // Nothing is reported on the first start from the constructor or when a state restarts
        // itself.
        if (was != null && !was.equals(name) && changed != null) changed.accept(was, name);
    }

    private static int loopColour(long now, long phase, int ticks) {
        // day time minus loop phase, modulo the loop length
        return Math.floorMod(Math.floorMod(now, 24000) - phase, ticks);
    }

    /** Forget the last-shown fingerprint and resend the current frame. */
    void refresh() {
        String m = shownModel;
        int c = shownColour;
        // Clearing the model defeats the unchanged-frame skip in show, so the same frame is
        // written again.
        shownModel = null;
        show(m, c);
    }

    /** Write one frame, skipping the write when model and colour are unchanged. */
    private void show(String id, int colour) {
        if (id.equals(shownModel) && colour == shownColour) return;
        shownModel = id;
        shownColour = colour;
        display.setItemStack(item(model.name(), id, colour));
        String h = model.head(id);
        if (head != null && h != null) head.setItemStack(item(model.name(), h, colour));
    }

    /** The render item: one paper, its item-model frame, its playhead in the colour data. */
    static ItemStack item(String model, String id, int colour) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setItemModel(NamespacedKey.fromString(PackBuilder.itemModel(model, id)));
        CustomModelDataComponent data = meta.getCustomModelDataComponent();
        // Only the low 24 bits fit an RGB colour.
        data.setColors(List.of(Color.fromRGB(colour & 0xFFFFFF)));
        meta.setCustomModelDataComponent(data);
        item.setItemMeta(meta);
        return item;
    }
}
