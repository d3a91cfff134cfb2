// Stand-in for Paper's GoalKey.
package com.destroystokyo.paper.entity.ai;

import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mob;

/** Names a goal for a kind of mob. */
public final class GoalKey<T extends Mob> {
    private final Class<T> entityClass;
    private final NamespacedKey key;

    private GoalKey(Class<T> entityClass, NamespacedKey key) {
        this.entityClass = entityClass;
        this.key = key;
    }

    public static <A extends Mob> GoalKey<A> of(Class<A> entityClass, NamespacedKey key) {
        return new GoalKey<>(entityClass, key);
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    public NamespacedKey getNamespacedKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GoalKey<?> k && k.entityClass == entityClass && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityClass, key);
    }
}
