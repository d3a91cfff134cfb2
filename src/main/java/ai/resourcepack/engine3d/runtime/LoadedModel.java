/*
 * Presents one baked model as a Model by answering every query from its manifest and its parsed
 * spec. The constructor collects point names from all sub-models once, so points() returns a
 * fixed, read-only view. settings() wraps the spec's raw map rather than copying it.
 */
package ai.resourcepack.engine3d.runtime;

import ai.resourcepack.engine3d.api.Model;
import ai.resourcepack.engine3d.bake.Manifest;
import ai.resourcepack.engine3d.bake.Spec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One baked model as the registry sees it: its manifest plus the parsed build recipe. */
final class LoadedModel implements Model {
    final Manifest manifest;
    final Spec spec;
    private final Map<String, Object> settings;
    /**
     * Kept in insertion order, so points() follows the manifest's iteration order; a name shared
     * by several sub-models appears once, and names starting with "_" are left out.
     */
    private final Set<String> points = new LinkedHashSet<>();

    LoadedModel(Manifest manifest, Spec spec) {
        this.manifest = manifest;
        this.spec = spec;
        this.settings = spec.raw;
        for (Manifest.Model m : manifest.models.values())
            for (String p : m.points.keySet())
                if (!p.startsWith("_")) points.add(p);
    }

    /** The look bone's id for this instance, if the model has one. */
    String head(String id) {
        // Appends Manifest.LOOK to the instance id; returns null whenever the manifest has no look
        // bone.
        return manifest.lookBone != null ? id + Manifest.LOOK : null;
    }

    /** The drive settings, or null when the model has no seats to drive from. */
    Spec.Drive drive() {
        // Requires both a drive block and at least one seat, which lets driverSeat fall back to
        // the first seat without an empty check.
        return spec.drive != null && !spec.seats.isEmpty() ? spec.drive : null;
    }

    /** Which seat carries the driver. */
    String driverSeat() {
        Spec.Drive d = drive();
        if (d == null) return null;
        // A configured seat that the spec does not declare falls back to the first key in the
        // seats map's iteration order.
        return d.seat != null && spec.seats.containsKey(d.seat) ? d.seat : spec.seats.keySet().iterator().next();
    }

    @Override public List<String> seats() { return List.copyOf(spec.seats.keySet()); }
    @Override public boolean looks()      { return spec.look != null; }
    @Override public boolean drivable()   { return drive() != null; }
    @Override public String name() {
        return manifest.name;
    }

    @Override public Set<String> states() {
        return Collections.unmodifiableSet(manifest.states.keySet());
    }

    @Override public String defaultState() {
        return manifest.defaultState;
    }

    @Override public boolean reachable(String from, String to) {
        // A state always reaches itself; otherwise the manifest must report a next hop from it
        // toward the target.
        return from.equals(to) || manifest.nextHop(from, to) != null;
    }

    @Override public Set<String> points() {
        return Collections.unmodifiableSet(points);
    }

    @Override public double height() {
        return manifest.height;
    }

    @Override public double radius() {
        return manifest.radius;
    }

    @Override public Map<String, Object> locomotion() {
        return Collections.unmodifiableMap(manifest.locomotion);
    }

    @Override public Map<String, Object> settings() {
        return Collections.unmodifiableMap(settings);
    }
}
