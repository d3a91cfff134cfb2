/*
 * Abstract base that holds the model instance each model event is about, set once by the subclass
 * constructor.
 */
package ai.resourcepack.engine3d.api.event;

import ai.resourcepack.engine3d.api.ModelInstance;

import org.bukkit.event.Event;

/** Base for events about a model instance. */
public abstract class ModelEvent extends Event {

    private final ModelInstance model;

    protected ModelEvent(ModelInstance model) {
        this.model = model;
    }

    public ModelInstance getModel() {
        return model;
    }
}
