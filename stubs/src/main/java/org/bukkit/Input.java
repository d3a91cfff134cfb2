// Stand-in for the Bukkit API's Input: the movement keys a player holds.
package org.bukkit;

/** The movement input a player's client sent last. */
public interface Input {

    boolean isForward();

    boolean isBackward();

    boolean isLeft();

    boolean isRight();

    boolean isJump();

    boolean isSneak();

    boolean isSprint();
}
