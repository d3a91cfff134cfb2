// Stand-in for the Bukkit API's TextDisplay (with Paper's component text).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

/** A display that draws text. */
public interface TextDisplay extends Display {

    String getText();

    void setText(String text);

    /** Paper: the text as a component. */
    Component text();

    /** Paper: sets the text as a component, with its font and colour. */
    void text(Component text);

    void setLineWidth(int width);

    void setBackgroundColor(Color color);

    void setDefaultBackground(boolean defaultBackground);

    void setShadowed(boolean shadowed);

    void setSeeThrough(boolean seeThrough);

    byte getTextOpacity();

    void setTextOpacity(byte opacity);
}
