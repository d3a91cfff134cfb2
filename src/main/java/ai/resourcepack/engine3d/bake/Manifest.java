package ai.resourcepack.engine3d.bake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The description of one baked model: its states, the transitions between them, the baked models
 * and their per-frame points, serialized as JSON.
 */
public final class Manifest {

  /** The bake format version. */
  public static final int BAKE_VERSION = 5;

  public int version = BAKE_VERSION;

  public String name;

  public String hash;

  public boolean item;

  public double radius;
  public double height;

  public double[] bounds;

  public String icon;

  public String lookBone;

  public long texels;

  public static final String LOOK = ".look";
  public static final String LOOK_PIVOT = "_look";
  public static final String SEAT = "_seat:";

  public static final class State {
    public String model;
    public int ticks;
    public List<Integer> syncs;
    public boolean wait;
  }

  public static final class Out {
    public Map<String, Pair> to = new LinkedHashMap<>();
  }

  public static final class Pair {
    public String model;
    public List<Range> ranges;
  }

  public static final class Range {
    public int sync;
    public int length;
    public int start;
  }

  public static final class Model {
    public String kind;

    public int frames;

    public int ticks;

    public Map<String, List<float[]>> points = new LinkedHashMap<>();
  }

  public Map<String, State> states = new LinkedHashMap<>();

  public Map<String, Out> transitions = new LinkedHashMap<>();

  public Map<String, Model> models = new LinkedHashMap<>();

  public String defaultState;

  public Map<String, Object> locomotion = new LinkedHashMap<>();

  private static final Gson GSON = new GsonBuilder().create();

  public String toJson() {
    return GSON.toJson(this);
  }

  public static Manifest fromJson(String json) {
    return GSON.fromJson(json, Manifest.class);
  }

  /**
   * The state to enter next on the way from {@code from} to {@code to} - the first step of the
   * breadth-first shortest path - or {@code null} when already there or unreachable.
   */
  public String nextHop(String from, String to) {
    // Returning null here means a caller cannot tell "already there" apart from "unreachable".
    if (from.equals(to)) {
      return null;
    }

    Map<String, String> came = new HashMap<>();
    ArrayDeque<String> queue = new ArrayDeque<>();

    queue.add(from);
    // came maps each discovered state to its predecessor. Mapping from to itself marks it visited
    // and stops the walk back below.
    came.put(from, from);

    while (!queue.isEmpty()) {
      String at = queue.poll();

      // A state with no outgoing transitions is a dead end, including a from that has none.
      Out out = transitions.get(at);
      if (out == null) {
        continue;
      }

      // Targets come in the insertion order of the LinkedHashMap, so among equally short paths the
      // first inserted wins.
      for (String next : out.to.keySet()) {
        if (came.containsKey(next)) {
          continue;
        }

        came.put(next, at);

        // The target is caught when it is discovered rather than when it is dequeued, which still
        // gives a shortest path in an unweighted graph.
        if (next.equals(to)) {
          String step = next;

          // This walks back until the predecessor is from. When to is directly reachable,
          // came.get(to) is already from and to itself is returned.
          while (!came.get(step).equals(from)) {
            step = came.get(step);
          }

          return step;
        }

        queue.add(next);
      }
    }

    return null;
  }
}
