// Stand-in for the server's attribute instance behind the Bukkit API's AttributeInstance: a base
// value and no modifiers.
package stubserver.api;

import org.bukkit.attribute.AttributeInstance;

/** An attribute with no modifiers, so its value is its base value. */
public class SimpleAttribute implements AttributeInstance {
    private double base;

    public SimpleAttribute(double base) {
        this.base = base;
    }

    @Override
    public void setBaseValue(double value) {
        base = value;
    }

    @Override
    public double getValue() {
        return base;
    }
}
