// Stand-in for Paper's mob goals: each aware mob's goals started, ticked and stopped every tick.
package stubserver;

import com.destroystokyo.paper.entity.ai.Goal;
import com.destroystokyo.paper.entity.ai.MobGoals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Mob;

/** The goals of every mob; the stand-in mobs have none of their own. */
final class StubMobGoals implements MobGoals {
    private final Map<Mob, List<Entry>> goals = new LinkedHashMap<>();

    private static final class Entry {
        final int priority;
        final Goal<?> goal;
        boolean running;

        Entry(int priority, Goal<?> goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    @Override
    public <T extends Mob> void addGoal(T mob, int priority, Goal<T> goal) {
        List<Entry> list = goals.computeIfAbsent(mob, m -> new ArrayList<>());
        list.add(new Entry(priority, goal));
        list.sort(Comparator.comparingInt(e -> e.priority));
    }

    @Override
    public <T extends Mob> void removeGoal(T mob, Goal<T> goal) {
        List<Entry> list = goals.get(mob);
        if (list == null) return;
        for (Entry e : list) if (e.goal == goal && e.running) goal.stop();
        list.removeIf(e -> e.goal == goal);
    }

    @Override
    public <T extends Mob> void removeAllGoals(T mob) {
        List<Entry> list = goals.remove(mob);
        if (list != null) for (Entry e : list) if (e.running) e.goal.stop();
    }

    /** A goal not running starts when shouldActivate says so; a running one stops when shouldStayActive says no. */
    void tick() {
        for (Map.Entry<Mob, List<Entry>> m : new ArrayList<>(goals.entrySet())) {
            Mob mob = m.getKey();
            if (mob.isDead()) {
                goals.remove(mob);
                continue;
            }
            if (!mob.isValid() || !mob.isAware()) continue;
            for (Entry e : new ArrayList<>(m.getValue())) {
                if (!e.running && e.goal.shouldActivate()) {
                    e.running = true;
                    e.goal.start();
                } else if (e.running && !e.goal.shouldStayActive()) {
                    e.running = false;
                    e.goal.stop();
                }
                if (e.running) e.goal.tick();
            }
        }
    }
}
