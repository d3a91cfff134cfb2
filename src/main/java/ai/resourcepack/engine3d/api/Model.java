package ai.resourcepack.engine3d.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A loaded model definition. Read-only. */
public interface Model {

    String name();

    /** The model's state names. */
    Set<String> states();

    String defaultState();

    /** Whether the model can go from one state to another. */
    boolean reachable(String fromState, String toState);

    /** Named points on the model. */
    Set<String> points();

    /** The model's size. */
    double height();

    /**
     * Together with height(), gives the model's size.
     */
    double radius();

    /** The movement settings, or empty if none. */
    Map<String, Object> locomotion();

    /** The rider seats. */
    List<String> seats();

    boolean looks();

    boolean drivable();

    /** The model's settings. */
    Map<String, Object> settings();
}
