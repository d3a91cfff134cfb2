/*
 * Turns an avatar's YAML spec text into a plain object of public fields, most starting at a
 * default that parse overwrites only when the document supplies that key. parse loads the text
 * with SnakeYAML, reads each known key in a fixed order, and passes nested values to helpers:
 * state and transition build the animation policy, box builds hitboxes, and num, vec and strings
 * coerce scalars, vectors and name lists. Keys with an unexpected shape are skipped rather than
 * rejected. A non-numeric value where a number is read makes parsing throw. The full parsed map
 * stays in raw for keys not modelled here.
 */
package ai.resourcepack.engine3d.bake;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The declarative contract for one avatar: the YAML that sits next to its GLB.
 * Parsed with SnakeYAML; keys the spec does not set keep their defaults.
 */
public final class Spec {
    /** Uniform GLB scale; {@code height} is an optional target height. */
    public double scale = 1.0;
    public Double height;
    public double yaw;
    public double[] offset = {0, 0, 0};
    public int triangles = 20000;
    public int textureWidth = 512;
    /** True when the spec set the triangle budget explicitly. */
    public boolean trianglesSet;
    /**
     * Set by parse only when texture-width is present, like trianglesSet.
     */
    public boolean textureWidthSet;
    public Double iconScale;

    /** Bind clips from a different GLB. */
    public String animationsFrom;
    /** {@code retarget: {translate: [bone, ...]}}. */
    public List<String> retargetTranslate;
    public List<String> rebind = new ArrayList<>();
    /** Bones to hide. */
    public List<String> hide = new ArrayList<>();
    public List<Leg> legs = new ArrayList<>();
    /**
     * Named attachment points; the LinkedHashMap keeps the spec's order.
     */
    public Map<String, Point> points = new LinkedHashMap<>();

    /**
     * Policy states keyed by name, in the order the spec lists them.
     */
    public Map<String, State> states = new LinkedHashMap<>();
    public List<Transition> transitions = new ArrayList<>();
    /**
     * Frame count given to every transition that does not set its own frames.
     */
    public int transitionFrames = 6;
    public String defaultState;

    /** Free-form locomotion settings, copied as given. */
    public Map<String, Object> locomotion = new LinkedHashMap<>();

    /** {@code name -> [rotation, translation, scale]} — non-null enables the item slot
     * ({@code true} in the spec gives an empty map). */
    public Map<String, double[][]> item;
    public Look look;
    public Map<String, Seat> seats = new LinkedHashMap<>();
    public boolean hitbox = true;
    /**
     * Null unless hitbox is a map or hitboxes is a list.
     */
    public List<Box> hitboxes;
    public boolean solid;
    /**
     * Null unless drive is a map or true.
     */
    public Drive drive;

    /** The whole document, for keys this class does not model. */
    public Map<String, Object> raw = new LinkedHashMap<>();

    /** A bone chain and the target it reaches for. */
    public record Leg(List<String> chain, String target) {}

    public record Point(String bone, double[] at) {}

    public record Blend(String clip, double weight, double at) {}

    /**
     * Either component is null when the spec omits it.
     */
    public record PoseBone(double[] rotate, double[] translate) {}

    /** A policy state: either just a clip name or a map with clip, timing, blend and pose. */
    public static final class State {
        public String clip;
        /**
         * Playback rate used when the state map gives no fps.
         */
        public double fps = 10;
        /** Number of sync points, counted in frames. */
        public int syncs = 1;
        /** Explicit frame map for a clip whose phases are not uniform. */
        public List<Integer> syncAt;
        /**
         * True only when the YAML value is a boolean true.
         */
        public boolean wait;
        public Blend blend;
        public Map<String, PoseBone> pose = new LinkedHashMap<>();
    }

    /**
     * One directed transition; a two-way rule in the spec becomes two of these records.
     */
    public record Transition(String from, String to, int frames) {}

    public static final class Look {
        public String bone;
        /** Extra bones that follow the look; none by default. */
        public List<String> with = new ArrayList<>();
        public double yaw = 70;
        public double pitch = 35;
        public double range = 8;
        public double speed = 9;
        /** States in which the look applies; null means all. */
        public List<String> states;
    }

    /** {@code at} plus an optional bone. {@code sitting} defaults true;
     * {@code pose: standing} opts out. */
    public record Seat(double[] at, String bone, boolean sitting) {}

    /**
     * Width and height are 1 when the spec omits them.
     */
    public record Box(double[] at, double width, double height) {}

    /** Movement settings for a driven avatar. */
    public static final class Drive {
        public String seat;
        public double speed = 0.2;
        /** Sprint speed; when not set it is derived from {@code speed}. */
        public double sprint = 0.32;
        public double back = 0.08;
        public double turn = 7.0;
        public double jump = 0.42;
        /** Optional brain extension; null means none. */
        public String brain;
    }

    /**
     * Returns an all-default Spec for null, blank or non-map input, such as a top-level YAML list.
     * Two orders matter below: transition-frames is read before transitions so entries without
     * frames pick up its value, and hitboxes is read after hitbox so a list replaces a single
     * hitbox map.
     */
    @SuppressWarnings("unchecked")
    public static Spec parse(String yaml) {
        Spec s = new Spec();
        if (yaml == null || yaml.isBlank()) return s;
        Object loaded = new Yaml().load(yaml);
        if (!(loaded instanceof Map<?, ?> root)) return s;
        Map<String, Object> m = (Map<String, Object>) root;
        // raw is the loaded map itself, so it also holds every key already copied into fields.
        s.raw = m;

        if (m.containsKey("scale")) s.scale = num(m.get("scale"));
        if (m.containsKey("height")) s.height = num(m.get("height"));
        if (m.containsKey("yaw")) s.yaw = num(m.get("yaw"));
        if (m.containsKey("offset")) s.offset = vec(m.get("offset"));
        // The cast truncates toward zero, so triangles: 1500.7 gives 1500; the flag records that
        // the key was present even when the value equals the default.
        if (m.containsKey("triangles")) { s.triangles = (int) num(m.get("triangles")); s.trianglesSet = true; }
        if (m.containsKey("texture-width")) { s.textureWidth = (int) num(m.get("texture-width")); s.textureWidthSet = true; }
        if (m.containsKey("icon-scale")) s.iconScale = num(m.get("icon-scale"));
        if (m.containsKey("animations-from")) s.animationsFrom = String.valueOf(m.get("animations-from"));
        // retargetTranslate stays null unless retarget is a map holding a translate list.
        if (m.get("retarget") instanceof Map<?, ?> r && r.get("translate") instanceof List<?> l) {
            s.retargetTranslate = strings(l);
        }
        if (m.get("rebind") instanceof List<?> l) s.rebind = strings(l);
        // A single bone name is accepted as well as a list; that form gives an immutable
        // one-element list.
        if (m.get("hide") instanceof List<?> l) s.hide = strings(l);
        else if (m.get("hide") instanceof String one) s.hide = List.of(one);

        if (m.get("legs") instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> leg) {
                    // A leg without a chain gets an empty chain through strings(null), and non-map
                    // entries in legs are skipped.
                    s.legs.add(new Leg(strings((List<?>) leg.get("chain")), String.valueOf(leg.get("target"))));
                }
            }
        }
        // Only map-valued entries become points; at goes through vec, so a scalar such as 0.5
        // gives [0.5, 0.5, 0.5].
        if (m.get("points") instanceof Map<?, ?> pts) {
            for (Map.Entry<?, ?> e : pts.entrySet()) {
                if (e.getValue() instanceof Map<?, ?> p) {
                    s.points.put(String.valueOf(e.getKey()),
                            new Point(String.valueOf(p.get("bone")), vec(p.get("at"))));
                }
            }
        }
        // Must run before the transitions loop, which passes transitionFrames as the default frame
        // count.
        if (m.containsKey("transition-frames")) s.transitionFrames = (int) num(m.get("transition-frames"));
        if (m.get("states") instanceof Map<?, ?> sts) {
            for (Map.Entry<?, ?> e : sts.entrySet()) s.states.put(String.valueOf(e.getKey()), state(e.getValue()));
        }
        if (m.get("transitions") instanceof List<?> l) {
            for (Object o : l) s.transitions.addAll(transition(o, s.transitionFrames));
        }
        if (m.containsKey("default-state")) s.defaultState = String.valueOf(m.get("default-state"));

        // A map of named transforms fills each missing part with rotation 0, translation 0 and
        // scale 1; true enables an empty map; any other value leaves item null, keeping the slot
        // disabled.
        if (m.get("item") instanceof Map<?, ?> it) {
            s.item = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : it.entrySet()) {
                if (e.getValue() instanceof Map<?, ?> d) {
                    s.item.put(String.valueOf(e.getKey()), new double[][] {
                            d.containsKey("rotation") ? vec(d.get("rotation")) : new double[] {0, 0, 0},
                            d.containsKey("translation") ? vec(d.get("translation")) : new double[] {0, 0, 0},
                            d.containsKey("scale") ? vec(d.get("scale")) : new double[] {1, 1, 1}});
                }
            }
        } else if (Boolean.TRUE.equals(m.get("item"))) {
            s.item = new LinkedHashMap<>(); // enabled with no entries
        }
        // look accepts a map of overrides, true for all defaults, or a string taken as the bone
        // name; any other value leaves look null.
        if (m.get("look") instanceof Map<?, ?> lk) {
            Look l = new Look();
            if (lk.get("bone") != null) l.bone = String.valueOf(lk.get("bone"));
            if (lk.get("with") instanceof List<?> w) l.with = strings(w);
            if (lk.containsKey("yaw")) l.yaw = num(lk.get("yaw"));
            if (lk.containsKey("pitch")) l.pitch = num(lk.get("pitch"));
            if (lk.containsKey("range")) l.range = num(lk.get("range"));
            if (lk.containsKey("speed")) l.speed = num(lk.get("speed"));
            if (lk.get("states") instanceof List<?> st) l.states = strings(st);
            s.look = l;
        } else if (Boolean.TRUE.equals(m.get("look"))) {
            s.look = new Look();
        } else if (m.get("look") instanceof String bone) {
            s.look = new Look();
            s.look.bone = bone;
        }
        if (m.get("seats") instanceof Map<?, ?> seats) {
            for (Map.Entry<?, ?> e : seats.entrySet()) {
                if (e.getValue() instanceof Map<?, ?> st) {
                    // The pose test uses the string form, so a missing pose ("null") or any value
                    // other than standing yields a sitting seat; a bare list is taken as the
                    // position, with no bone and sitting.
                    s.seats.put(String.valueOf(e.getKey()),
                            new Seat(st.containsKey("at") ? vec(st.get("at")) : new double[] {0, 0, 0},
                                    st.get("bone") != null ? String.valueOf(st.get("bone")) : null,
                                    !"standing".equals(String.valueOf(st.get("pose")))));
                } else if (e.getValue() instanceof List<?> at) {
                    s.seats.put(String.valueOf(e.getKey()), new Seat(vec(at), null, true));
                }
            }
        }
        // Only an explicit false clears hitbox. A hitbox map gives an immutable one-element list,
        // which a hitboxes list read next replaces, skipping its non-map entries.
        if (Boolean.FALSE.equals(m.get("hitbox"))) s.hitbox = false;
        else if (m.get("hitbox") instanceof Map<?, ?> hb) s.hitboxes = List.of(box(hb));
        if (m.get("hitboxes") instanceof List<?> l) {
            s.hitboxes = new ArrayList<>();
            for (Object o : l) if (o instanceof Map<?, ?> hb) s.hitboxes.add(box(hb));
        }
        if (Boolean.TRUE.equals(m.get("solid"))) s.solid = true;
        if (m.get("drive") instanceof Map<?, ?> dr) {
            Drive d = new Drive();
            if (dr.get("seat") != null) d.seat = String.valueOf(dr.get("seat"));
            if (dr.containsKey("speed")) d.speed = num(dr.get("speed"));
            // Without an explicit sprint, sprint is 1.6 times speed, so speed 0.5 gives 0.8 and
            // the default 0.2 gives 0.32; Math.max stops a negative speed from producing a sprint
            // below it.
            d.sprint = dr.containsKey("sprint") ? num(dr.get("sprint")) : Math.max(d.speed, d.speed * 1.6);
            if (dr.containsKey("back")) d.back = num(dr.get("back"));
            if (dr.containsKey("turn")) d.turn = num(dr.get("turn"));
            if (dr.containsKey("jump")) d.jump = num(dr.get("jump"));
            if (dr.get("brain") != null) d.brain = String.valueOf(dr.get("brain"));
            s.drive = d;
        } else if (Boolean.TRUE.equals(m.get("drive"))) s.drive = new Drive();
        // Values are copied unconverted, keeping whatever types SnakeYAML produced; only the keys
        // become strings.
        if (m.get("locomotion") instanceof Map<?, ?> loco) {
            for (Map.Entry<?, ?> e : loco.entrySet()) s.locomotion.put(String.valueOf(e.getKey()), e.getValue());
        }
        return s;
    }

    private static Box box(Map<?, ?> m) {
        double[] at = m.containsKey("at") ? vec(m.get("at")) : new double[] {0, 0, 0};
        // A missing at is the origin.
        return new Box(at, m.containsKey("width") ? num(m.get("width")) : 1, m.containsKey("height") ? num(m.get("height")) : 1);
    }

    /**
     * A string is the clip name alone, with every other default. A map overrides only the keys it
     * holds. Any other value, including null, gives a State with no clip.
     */
    private static State state(Object o) {
        State st = new State();
        if (o instanceof String clip) {
            st.clip = clip;
            return st;
        }
        if (o instanceof Map<?, ?> m) {
            if (m.get("clip") != null) st.clip = String.valueOf(m.get("clip"));
            if (m.containsKey("fps")) st.fps = num(m.get("fps"));
            if (m.containsKey("syncs")) st.syncs = (int) num(m.get("syncs"));
            if (m.get("sync-at") instanceof List<?> l) {
                st.syncAt = new ArrayList<>();
                for (Object x : l) st.syncAt.add((int) num(x));
            }
            // Any present value other than boolean true sets wait to false.
            if (m.containsKey("wait")) st.wait = Boolean.TRUE.equals(m.get("wait"));
            if (m.get("blend") instanceof Map<?, ?> b) {
                // A blend without a clip stores the text "null"; weight falls back to 0.5 and at
                // to 0.
                st.blend = new Blend(String.valueOf(b.get("clip")),
                        b.containsKey("weight") ? num(b.get("weight")) : 0.5,
                        b.containsKey("at") ? num(b.get("at")) : 0.0);
            }
            if (m.get("pose") instanceof Map<?, ?> pose) {
                for (Map.Entry<?, ?> e : pose.entrySet()) {
                    // Non-map pose entries are skipped; an omitted rotate or translate stays null
                    // rather than zero.
                    if (e.getValue() instanceof Map<?, ?> p) {
                        st.pose.put(String.valueOf(e.getKey()), new PoseBone(
                                p.containsKey("rotate") ? vec(p.get("rotate")) : null,
                                p.containsKey("translate") ? vec(p.get("translate")) : null));
                    }
                }
            }
            return st;
        }
        return st;
    }

    /** {@code "idle <-> walk"}, {@code "idle -> jump"}, or a one-way map with {@code frames}/{@code both-ways}. */
    private static List<Transition> transition(Object o, int defaultFrames) {
        // Returns zero, one or two directed transitions. At each position the regex tries <->
        // before ->, so "idle <-> walk" splits into idle and walk and also adds walk to idle,
        // while "a -> b -> c" gives three parts and yields nothing.
        List<Transition> out = new ArrayList<>();
        if (o instanceof String text) {
            boolean both = text.contains("<->");
            String[] parts = text.split("<->|->");
            if (parts.length != 2) return out;
            String a = parts[0].trim(), b = parts[1].trim();
            out.add(new Transition(a, b, defaultFrames));
            if (both) out.add(new Transition(b, a, defaultFrames));
        } else if (o instanceof Map<?, ?> m) {
            // In the map form a missing from or to becomes the text "null"; both-ways adds the
            // reverse with the same frame count.
            int frames = m.containsKey("frames") ? (int) num(m.get("frames")) : defaultFrames;
            String a = String.valueOf(m.get("from")), b = String.valueOf(m.get("to"));
            out.add(new Transition(a, b, frames));
            if (Boolean.TRUE.equals(m.get("both-ways"))) out.add(new Transition(b, a, frames));
        }
        return out;
    }

    static double num(Object o) {
        // Numbers convert directly. Anything else goes through its string form, so "2.5" parses,
        // while a missing value ("null") or other text throws NumberFormatException out of parse.
        return o instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    /** A scalar broadcasts to all three axes; a list is taken as given. */
    static double[] vec(Object o) {
        // A list keeps its own length, so a two-element list gives a two-element array, not padded
        // to three.
        if (o instanceof List<?> l) {
            double[] v = new double[l.size()];
            for (int i = 0; i < v.length; i++) v[i] = num(l.get(i));
            return v;
        }
        double x = num(o);
        return new double[] {x, x, x};
    }
    static List<String> strings(List<?> l) {
        List<String> out = new ArrayList<>();
        // null gives an empty list, and each element, null included, is turned into text.
        if (l != null) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }
}
