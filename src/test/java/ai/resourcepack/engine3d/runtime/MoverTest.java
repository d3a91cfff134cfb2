/*
 * Uses the WorldJobsTest helpers to start a server with one model, builds a two-high stone wall
 * and makes a Mover that leads the model behind an invisible wolf. The first test checks that goTo
 * reaches a point beyond the wall and that removing the mover invalidates it and its mob. The
 * second seats a player on a cart whose goal sits just behind a wall, then checks that driving
 * backward moves the cart away from that goal.
 */
package ai.resourcepack.engine3d.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine3d.TestServer;
import ai.resourcepack.engine3d.api.Engine3D;
import ai.resourcepack.engine3d.api.ModelInstance;
import ai.resourcepack.engine3d.api.Mover;

import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoverTest {

    @Test
    @DisplayName("J22 a mover walks its model behind an invisible mob around a wall to the goTo point")
    void moverWalksTheModelAroundAWallToItsGoal(@TempDir Path root) throws IOException {
        try (TestServer s = WorldJobsTest.server(root, false, "crate", "")) {
            // a wall two blocks high across x -3..3 at z 3, between the model and its goal
            for (int x = -3; x <= 3; x++) for (int y = 64; y <= 65; y++) s.run("setblock " + x + " " + y + " 3 stone");
            Mover m = s.sync(() -> {
                ModelInstance body = Engine3D.get().spawn("crate", WorldJobsTest.at(0.5, 0.5));
                Mover mover = Engine3D.get().mover(body, EntityType.WOLF);
                mover.goTo(WorldJobsTest.at(0.5, 6.5), 0.25, 0.6);
                return mover;
            });
            // Right after goTo, the leading mob must be invisible and the mover must report that
            // it is still going.
            assertTrue(s.sync(() -> m.brain().isInvisible() && m.going()));
            // Waits up to 400 for the mover to stop going.
            WorldJobsTest.await(s, () -> !m.going(), 400);
            // The model must end within one block of the goal on both x and z.
            assertEquals(6.5, s.sync(() -> m.body().location().getZ()), 1.0);
            assertEquals(0.5, s.sync(() -> m.body().location().getX()), 1.0);
            s.sync(() -> { m.remove(); return null; });
            // One tick passes before checking, so the removal has taken effect before validity is
            // read.
            s.run("wait 1");
            assertFalse(s.sync(() -> m.valid() || m.brain().isValid()));
        }
    }

    @Test
    @DisplayName("rules under J22/J23: a rider takes a mover whose goTo is stuck behind a wall, and the old goal no longer pulls")
    void riderDrivesAwayFromAGoalThatCouldNotBeSteeredTo(@TempDir Path root) throws IOException {
        try (TestServer s = WorldJobsTest.server(root, false, "cart", WorldJobsTest.CART)) {
            // The wall stands at z 1. The cart starts at z -0.5 and its goal is at z 1.5.
            for (int x = -3; x <= 3; x++) for (int y = 64; y <= 65; y++) s.run("setblock " + x + " " + y + " 1 stone");
            Mover m = s.sync(() -> {
                Mover mover = Engine3D.get().mover(Engine3D.get().spawn("cart", WorldJobsTest.at(0.5, -0.5)), EntityType.WOLF);
                // just behind the wall: once at it, there is no direct line and no path point to steer to
                mover.goTo(WorldJobsTest.at(0.5, 1.5), 0.25, 0.1);
                return mover;
            });
            // Ten ticks pass before the rider joins.
            s.run("wait 10");
            s.run("join Alex op");
            s.run("tp Alex 0.5 64 -2.5 0 40");
            s.run("as Alex 3d sit");
            // backing away from the wall
            s.run("input Alex backward");
            // A z below -3 means the cart moved more than 2.5 blocks back from its start, away
            // from the old goal, within a limit of 100.
            WorldJobsTest.await(s, () -> m.body().location().getZ() < -3, 100);
        }
    }
}
