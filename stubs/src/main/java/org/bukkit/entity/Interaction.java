// Stand-in for the Bukkit API's Interaction: an invisible box that players click and hit.
package org.bukkit.entity;

/** An invisible, clickable box. */
public interface Interaction extends Entity {

    float getInteractionWidth();

    void setInteractionWidth(float width);

    float getInteractionHeight();

    void setInteractionHeight(float height);

    boolean isResponsive();

    void setResponsive(boolean responsive);
}
