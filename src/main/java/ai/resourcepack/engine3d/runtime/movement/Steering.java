/*
 * Drives an invisible mob (the brain) each tick and keeps a model body on top of it with a
 * separately eased yaw and a locomotion state picked from measured speed. tick() first updates a
 * smoothed horizontal speed. With a valid rider, steerByRider() turns rider input into velocity.
 * Otherwise it applies the leash, picks a target from goTo or follow, plans a direct or
 * path-derived aim with Terrain, turns yaw at a capped rate and sets velocity in steer(). The Legs
 * view reads the goal, goalSpeed, steered and frozen fields that tick() writes, so the platform
 * sees the current tick's plan.
 */
package ai.resourcepack.engine3d.runtime.movement;

import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.Mover;
import ai.resourcepack.engine3d.bake.Spec;
import ai.resourcepack.engine3d.runtime.platform.Platform;

import java.util.List;
import java.util.Map;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Moves a model's body under code's control: follow, goTo, face and drive.
 * Direct lines are checked against the terrain (Terrain); blocked ones fall
 * back to the platform's path. Facing is eased toward the direction of travel;
 * the animation state follows measured motion, not commands.
 */
public final class Steering implements Mover
{
    private final ModelInstance body;
    /**
     * The mob that physically moves; its location is what tick() measures and what the body is
     * teleported onto.
     */
    private final Mob brain;

    //locomotion bands
    private final String idleState, walkState, runState, turnState;
    /**
     * Thresholds on the smoothed speed in blocks per tick: above walkAbove plays walk, above
     * runAbove plays run.
     */
    private final double walkAbove, runAbove;
    /**
     * Turn caps are degrees per tick; turningAbove is the yaw error in degrees that starts the
     * 8-tick turn countdown.
     */
    private final float turnStanding, turnMoving, turningAbove;

    /**
     * Previous brain location; the horizontal distance from it each tick feeds speed.
     */
    private Location last;
    private double speed;
    /**
     * The body's facing, kept apart from the brain's rotation so it can be eased.
     */
    private float yaw;
    private int turning;

    //follow
    private Entity follow;
    private double followStart = 6.0;
    private double followStop = 2.5;
    private double followRun = 9.0;
    /**
     * Latch for follow hysteresis: set beyond followStart, cleared inside followStop, unchanged in
     * between.
     */
    private boolean following;
    /**
     * Distance in blocks beyond which tick() teleports onto the followed entity; zero or less
     * disables it.
     */
    private double leash = 24.0;

    //goTo
    private Location goTo;
    private double goSpeed;
    private double goArrive;

    //face
    private Location faceAt;
    /**
     * When non-null, this state replaces the computed locomotion state on the body.
     */
    private String hold;
    private boolean frozen;

    //tick plan
    private Location goal;
    private double goalSpeed;
    /**
     * Horizontal distance to the goal minus its arrival radius; steer() uses it to slow down on
     * approach.
     */
    private double remaining;
    /**
     * Current waypoint; when aimIsTarget is true it is re-copied from the moving target on each
     * reuse.
     */
    private Location aim;
    private boolean aimIsTarget;
    private boolean steered;
    /**
     * Game time after which plan() discards the aim and checks again.
     */
    private long replanAt;
    private double steerSpeed;
    private boolean removed;

    //drive
    private Player driver;
    private Spec.Drive drive;
    private double driveSpeed;

    public Steering(ModelInstance body, Mob brain)
    {
        this.body = body;
        this.brain = brain;

        Map<String, Object> loco = body.model().locomotion();
        this.idleState = str(loco, "idle", body.model().defaultState());
        // Fallbacks chain, so a model without "run" uses walk, and one without walk or run uses
        // idle for both.
        this.walkState = str(loco, "walk", body.model().states().contains("walk") ? "walk" : idleState);
        this.runState = str(loco, "run", body.model().states().contains("run") ? "run" : walkState);
        this.turnState = str(loco, "turn", body.model().states().contains("turn") ? "turn" : idleState);
        this.walkAbove = num(loco, "walk-above", 0.035);
        this.runAbove = num(loco, "run-above", 0.13);
        this.turnStanding = (float) num(loco, "turn-standing", 9.0);
        this.turnMoving = (float) num(loco, "turn-moving", 14.0);
        this.turningAbove = 6.0f;

        this.last = brain.getLocation();
        this.yaw = brain.getLocation().getYaw();
    }

    private static String str(Map<String, Object> m, String k, String fallback)
    {
        Object v = m.get(k);
        // Any non-null value is turned into text, so a number under a state key becomes its string
        // form.
        return v != null ? String.valueOf(v) : fallback;
    }

    private static double num(Map<String, Object> m, String k, double fallback)
    {
        Object v = m.get(k);
        // Only Number values count; a numeric string falls back to the default.
        return v instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * Configures a freshly spawned brain: invisible, silent, invulnerable,
     * not persistent, tagged and with a wider follow range, then hands the
     * platform this steering's legs.
     */
    public static void prepare(Mob brain, Steering steering, Plugin plugin)
    {
        brain.setInvisible(true);
        brain.setSilent(true);
        brain.setInvulnerable(true);
        brain.setPersistent(false);
        brain.setRemoveWhenFarAway(false);
        brain.setCollidable(false);
        brain.addScoreboardTag("3dengine");
        AttributeInstance range = brain.getAttribute(Attribute.FOLLOW_RANGE);
        if (range != null) range.setBaseValue(48);
        // Legs is an inner instance, so what the platform reads is this steering's live tick
        // fields.
        Platform.CURRENT.prepareBrain(brain, plugin, steering.new Legs());
    }

    @Override public ModelInstance body() { return body; }
    @Override public Mob brain() { return brain; }

    //-------- commands

    @Override
    public void follow(Entity target, double start, double stop, double run)
    {
        this.follow = target;
        this.followStart = start;
        this.followStop = stop;
        // following is left as it was, so switching target keeps the latch until target()
        // re-evaluates it.
        this.followRun = run;
    }

    @Override public void leash(double blocks) { this.leash = blocks; }

    @Override public void unfollow() { this.follow = null; this.following = false; }

    @Override
    public void goTo(Location to, double speed, double arrive)
    {
        // Copied so the caller can change its Location without moving the goal; clearing aim
        // forces plan() to start over.
        this.goTo = to.clone();
        this.goSpeed = speed;
        this.goArrive = arrive;
        this.aim = null;
    }

    @Override public boolean going() { return goTo != null; }

    @Override
    public void stop()
    {
        // follow is kept, so a following body resumes chasing on the next tick.
        this.goTo = null;
        this.aim = null;
    }

    @Override
    public void face(Location at)
    {
        this.faceAt = at == null ? null : at.clone();
    }

    @Override public double speed() { return speed; }

    @Override public void hold(String state)
    {
        this.hold = state;
    }

    @Override
    public String locomotion()
    {
        // Checked fastest first; speed 0.1 with defaults gives walk, while turnState only shows
        // when nearly still.
        if (speed > runAbove) return runState;
        if (speed > walkAbove) return walkState;
        if (turning > 0) return turnState;
        return idleState;
    }

    @Override
    public void freeze(boolean frozen)
    {
        this.frozen = frozen;
        if (frozen)
        {
            // steerSpeed reset means unfreezing accelerates again from rest.
            Platform.CURRENT.stopPathfinding(brain);
            steerSpeed = 0;
        }
    }

    @Override
    public void teleport(Location at)
    {
        brain.teleport(at);
        // Resetting last keeps the jump out of the next speed sample; aim is cleared because it
        // belonged to the old spot.
        this.last = at.clone();
        this.aim = null;
        body.teleport(withYaw(at));
    }

    @Override public boolean driven() { return driver != null && driver.isValid(); }

    @Override public boolean valid() { return !removed && brain.isValid() && body.valid(); }

    /**
     * Only the body is removed; the brain needs removeBrain().
     */
    @Override public void remove() { body.remove(); }

    //-------- driving

    /**
     * The rider takes control: forward/back input drives along the facing at
     * the model's drive speeds, and yaw turns toward the rider's at a capped rate.
     * Null releases the body back to its own steering.
     */
    public void drive(Player driver, Spec.Drive drive)
    {
        // On release the horizontal velocity is zeroed but vertical is kept, so a falling body
        // keeps falling.
        if (driver == null && this.driver != null)
        {
            driveSpeed = 0;
            brain.setVelocity(new Vector(0, brain.getVelocity().getY(), 0));
        }
        this.driver = driver;
        this.drive = drive;
    }

    public void removeBrain()
    {
        removed = true;
        brain.remove();
    }

    //-------- tick

    /**
     * Decides where this body wants to be: while a rider owns it, the input and
     * yaw are theirs; otherwise follow/goTo/face steer it across the terrain.
     * The Legs class below is all the platform is told about the plan.
     */
    public void tick()
    {
        Location now = brain.getLocation();
        long time = now.getWorld().getGameTime();

        // Horizontal only and zero across worlds.
        double moved = now.getWorld() == last.getWorld()
                ? Math.hypot(now.getX() - last.getX(), now.getZ() - last.getZ()) : 0.0;
        last = now.clone();
        // Moves are capped at 1 block so teleports don't spike the average; stopping from 0.2
        // gives 0.12, then 0.072.
        speed = speed * 0.6 + Math.min(moved, 1.0) * 0.4;

        if (driver != null && driver.isValid())
        {
            // The rider's input replaces any goal, so the platform no longer walks toward it.
            goal = null;
            steerByRider();
            body.state(hold != null ? hold : locomotion());
            body.teleport(withYaw(brain.getLocation()));
            return;
        }

        //leash: too far from the followed entity (or in another world) teleports back to it
        if (follow != null && follow.isValid() && leash > 0 && goTo == null && !frozen)
        {
            Location t = follow.getLocation();
            if (t.getWorld() != now.getWorld() || t.distance(now) > leash)
            {
                // teleport() resets last, and now is re-read so this tick plans from the new spot.
                teleport(t);
                now = brain.getLocation();
            }
        }

        goal = frozen ? null : target(now);
        steered = goal != null && plan(now, goal, time);
        // A face order is dropped as soon as there is somewhere to go.
        if (goal != null) faceAt = null;

        float want;
        // atan2(-dx, dz) matches the forward vector (-sin, cos) used in steer(): +Z is 0°, +X is
        // -90°.
        if (steered) want = (float) Math.toDegrees(Math.atan2(
                -(aim.getX() - now.getX()), aim.getZ() - now.getZ()));
        else if (faceAt != null && faceAt.getWorld() == now.getWorld()) want = (float) Math.toDegrees(Math.atan2(
                -(faceAt.getX() - now.getX()), faceAt.getZ() - now.getZ()));
        else want = yaw;

        //turn toward the wanted facing at a capped rate
        float off = wrap(want - yaw);
        float cap = speed > walkAbove ? turnMoving : turnStanding;
        yaw = wrap(yaw + Math.max(-cap, Math.min(cap, off)));

        if (Math.abs(off) > turningAbove) turning = 8;
        else if (turning > 0) turning--;

        // With no steered goal, steer() gets null and only decelerates.
        steer(steered ? goal : null, off);

        body.state(hold != null ? hold : locomotion());
        body.teleport(withYaw(now));
    }

    private void steerByRider()
    {
        Input in = driver.getCurrentInput();
        double want;
        // Sprint speed applies if either the input or the player reports sprinting.
        if (in.isForward()) want = !in.isSprint() && !driver.isSprinting() ? drive.speed : drive.sprint;
        else if (in.isBackward()) want = -drive.back;
        else want = 0.0;

        float off = wrap(driver.getLocation().getYaw() - yaw);
        float cap = (float) drive.turn;
        // Yaw only follows the rider while driving or still coasting, so looking around while
        // parked leaves the body still.
        if (want != 0 || Math.abs(driveSpeed) > 0.02)
            yaw = wrap(yaw + Math.max(-cap, Math.min(cap, off)));

        if (want != 0 && Math.abs(off) > turningAbove) turning = 8;
        else if (turning > 0) turning--;

        double v = driveSpeed;
        // Speeds up 0.025 per tick and slows 0.04, so reaching 0.1 from rest takes 4 ticks.
        v = want > v ? Math.min(want, v + 0.025) : Math.max(want, v - 0.04);
        driveSpeed = v;

        double r = Math.toRadians(yaw);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);

        double vy = brain.getVelocity().getY();
        if (brain.isOnGround())
        {
            // The probe reaches further at speed and points behind when reversing; v 0.1 probes
            // 0.8 blocks ahead.
            double dir = v >= 0 ? 0.6 + Math.abs(v) * 2 : -0.6 - Math.abs(v) * 2;
            Block ahead = brain.getLocation().add(fx * dir, 0, fz * dir).getBlock();

            // An automatic step-up jump needs the block ahead to be solid but at most 1 high, with
            // two clear blocks above it.
            if (Math.abs(v) > 0.02 && !Terrain.clear(ahead) && Terrain.height(ahead) <= 1
                    && Terrain.clear(ahead.getRelative(0, 1, 0)) && Terrain.clear(ahead.getRelative(0, 2, 0)))
                vy = 0.42;

            // A jump input replaces the step-up value.
            if (in.isJump() && drive.jump > 0) vy = drive.jump;
        }

        brain.setVelocity(new Vector(fx * v, vy, fz * v));
        brain.setRotation(yaw, 0f);
    }

    private Location withYaw(Location at)
    {
        Location to = at.clone();
        to.setYaw(yaw);
        to.setPitch(0f);
        return to;
    }

    private static float wrap(float degrees)
    {
        // % keeps the sign, so the two corrections give [-180, 180): 540 becomes 180 and then
        // -180, and -190 becomes 170.
        degrees %= 360f;
        if (degrees >= 180f) degrees -= 360f;
        if (degrees < -180f) degrees += 360f;
        return degrees;
    }

    /**
     * Where to go this tick: the goTo destination (cleared on arrival) or the
     * followed entity while following. Null means stand still.
     */
    private Location target(Location at)
    {
        Location t = null;
        double sp = 0, arrive = 0;

        if (goTo != null)
        {
            t = goTo;
            sp = goSpeed;
            arrive = goArrive;
        }
        else if (follow != null && follow.isValid())
        {
            Location f = follow.getLocation();
            // Another world counts as infinitely far, which latches following but is rejected as
            // null below.
            double d = f.getWorld() == at.getWorld() ? f.distance(at) : Double.MAX_VALUE;
            if (d > followStart) following = true;
            else if (d < followStop) following = false;
            if (following)
            {
                t = f;
                // Follow pace is fixed: 0.24 beyond followRun, 0.09 otherwise.
                sp = d > followRun ? 0.24 : 0.09;
                arrive = followStop;
            }
        }

        if (t == null || t.getWorld() != at.getWorld()) return null;

        // Arrival ignores height.
        double d = Math.hypot(t.getX() - at.getX(), t.getZ() - at.getZ());
        if (d <= arrive)
        {
            //arrived: a goTo order is finished
            if (t == goTo) goTo = null;
            return null;
        }

        goalSpeed = sp;
        remaining = d - arrive;
        return t;
    }

    /** Reuses the current aim while it holds (it re-checks every 5 ticks), asks the pathfinder when the direct way is blocked */
    private boolean plan(Location at, Location target, long time)
    {
        // Within 0.6 blocks of the aim counts as reached and forces a new plan.
        boolean reached = aim != null
                && Math.hypot(aim.getX() - at.getX(), aim.getZ() - at.getZ()) < 0.6;
        if (aim != null && !reached && time < replanAt)
        {
            // The refreshed aim is not re-checked for walkability until replanAt.
            if (aimIsTarget) aim = target.clone();
            return true;
        }

        replanAt = time + 5;
        aim = null;
        aimIsTarget = false;

        //direct leg, if it can walk
        if (Terrain.walkable(at, target))
        {
            aim = target.clone();
            aimIsTarget = true;
            return true;
        }

        //blocked: the platform plans the bends
        List<Location> points = Platform.CURRENT.path(brain, target);
        // Returning false leaves steered false, so Legs reports the goal to the platform instead
        // of this class moving the brain.
        if (points == null) return false;

        //the furthest path point within reach that is directly walkable
        for (int i = points.size() - 1; i >= 0; i--)
        {
            // Path points are block corners; adding 0.5 aims at the block centre.
            Location p = points.get(i).clone().add(0.5, 0, 0.5);
            double d = Math.hypot(p.getX() - at.getX(), p.getZ() - at.getZ());
            // Points over 24 blocks away are not tested, and ones under 0.6 are already reached.
            if (d > 24.0 || d < 0.6) continue;
            if (Terrain.walkable(at, p))
            {
                aim = p;
                return true;
            }
        }

        return false;
    }

    private void steer(Location target, float off)
    {
        double want = 0;
        if (target != null)
        {
            // Slows on approach: remaining 0.2 gives 0.04 + 0.06 = 0.10, capped by goalSpeed.
            want = Math.min(goalSpeed, 0.04 + remaining * 0.3);
            // The heading error scales speed: 60° halves it, and 90° or more stops forward motion
            // until the turn catches up.
            want *= Math.max(0.0, Math.cos(Math.toRadians(off)));
        }
        //accelerate slowly, slow down faster
        double v = steerSpeed;
        v = want > v ? Math.min(want, v + 0.02) : Math.max(want, v - 0.04);
        steerSpeed = v;

        // Below 0.005, or when frozen, no velocity is set and the brain is left to its own
        // physics.
        if (v < 0.005 || frozen) return;

        double r = Math.toRadians(yaw);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);

        double vy = brain.getVelocity().getY();
        if (brain.isOnGround())
        {
            Block ahead = brain.getLocation().add(fx * 0.6, 0, fz * 0.6).getBlock();
            if (!Terrain.clear(ahead) && Terrain.height(ahead) <= 1
                    && Terrain.clear(ahead.getRelative(0, 1, 0)) && Terrain.clear(ahead.getRelative(0, 2, 0)))
                vy = 0.42;
        }

        brain.setVelocity(new Vector(fx * v, vy, fz * v));
        brain.setRotation(yaw, 0f);
    }

    //what the platform's brain is told about this tick's plan
    private final class Legs implements Platform.Legs
    {
        @Override
        public boolean steering()
        {
            // False only when an unfrozen goal exists that plan() could not steer toward; goal()
            // and speed() then give the destination and pace.
            return Steering.this.frozen || Steering.this.steered || Steering.this.goal == null;
        }

        @Override
        public Location goal()
        {
            return Steering.this.goal;
        }

        @Override
        public double speed()
        {
            return Steering.this.goalSpeed;
        }
    }
}
