// Stand-in for the Bukkit API's AttributeInstance: one entity's value of one attribute.
package org.bukkit.attribute;

/** An entity's instance of an attribute: a base value and the value after modifiers. */
public interface AttributeInstance {

    void setBaseValue(double value);

    /** The value with all modifiers applied. */
    double getValue();
}
