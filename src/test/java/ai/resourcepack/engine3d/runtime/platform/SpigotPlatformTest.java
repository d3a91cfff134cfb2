package ai.resourcepack.engine3d.runtime.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine3d.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules under J22 (the Spigot A*) and J21 (solid block keys), in the stand-in's flat world. */
class SpigotPlatformTest {
    static TestServer server;

    @BeforeAll
    static void start(@TempDir Path root) {
        // false starts the Paper flavour, yet the path under test is SpigotPlatform's own.
        server = TestServer.start(root, false);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** The Spigot A* path for a wolf standing at from to the target, in the stand-in world. */
    static List<Location> path(double[] from, double[] to) {
        return server.sync(() -> {
            World w = Bukkit.getWorlds().get(0);
            Wolf wolf = w.spawn(new Location(w, from[0], from[1], from[2]), Wolf.class);
            // The wolf is only a mob to start the path from. finally removes it even when path
            // throws.
            try {
                // null is passed through as is, and the tests read it as no path.
                return new SpigotPlatform().path(wolf, new Location(w, to[0], to[1], to[2]));
            } finally {
                wolf.remove();
            }
        });
    }

    static void fill(int x0, int x1, int y0, int y1, int z0, int z1) {
        server.sync(() -> {
            // Bounds are inclusive on all three axes.
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
                Bukkit.getWorlds().get(0).getBlockAt(x, y, z).setType(Material.STONE);
            return null;
        });
    }

    @Test
    @DisplayName("J22 rules: the Spigot A* goes around a wall, steps up one block, falls, and gives up past 32 blocks")
    void spigotPathGoesAroundWallsUpStepsAndDownFallsWithinReach() {
        // a wall two high across x -3..3 at z 3
        fill(-3, 3, 64, 65, 3, 3);
        // The path runs from z 0.5 to z 6.5 across the wall. It must pass z 3 beside the wall's
        // ends (|x| > 3) and end at z 5 or beyond.
        List<Location> around = path(new double[] {0.5, 64, 0.5}, new double[] {0.5, 64, 6.5});
        assertNotNull(around);
        assertTrue(around.stream().anyMatch(p -> p.getBlockZ() == 3 && Math.abs(p.getBlockX()) > 3), around.toString());
        assertTrue(around.get(around.size() - 1).getBlockZ() >= 5);
        // a platform one block high at x 20..24: up onto it, and down off its far side
        fill(20, 24, 64, 64, -2, 2);
        List<Location> up = path(new double[] {17.5, 64, 0.5}, new double[] {22.5, 65, 0.5});
        assertNotNull(up);
        assertEquals(65, up.get(up.size() - 1).getBlockY());
        assertEquals(64, up.get(0).getBlockY());
        // Starts on the platform and ends at x 27.5, past its far edge at x 24, down on the ground
        // at y 64.
        List<Location> down = path(new double[] {22.5, 65, 0.5}, new double[] {27.5, 64, 0.5});
        assertNotNull(down);
        assertEquals(65, down.get(0).getBlockY());
        assertEquals(64, down.get(down.size() - 1).getBlockY());
        // a wall three high can't be stepped up: the way is around it
        fill(40, 40, 64, 66, -1, 1);
        List<Location> tall = path(new double[] {38.5, 64, 0.5}, new double[] {42.5, 64, 0.5});
        assertNotNull(tall);
        // Every point is at y 64, so the path went around the wall's ends at z -2 or 2 rather than
        // over it.
        assertTrue(tall.stream().allMatch(p -> p.getBlockY() == 64), tall.toString());
        // x 33.5 is 33 blocks from the start, past the 32-block reach, so there is no path.
        assertNull(path(new double[] {0.5, 64, 0.5}, new double[] {33.5, 64, 0.5}));
    }

    @Test
    @DisplayName("J21 rules: block keys give back the same block for negative x and z and y from -512 to 511")
    void blockKeysRoundTripNegativeCoordinatesAndHeightExtremes() {
        // The cases include x and z at -2^26 and 2^26 - 1, y at -512 and 511, all -1s, and
        // ±30,000,000 near the world border.
        int[][] cases = {{-1, -1, -1}, {0, 0, 0}, {-67_108_864, -512, 67_108_863}, {67_108_863, 511, -67_108_864},
                {-30_000_000, 64, 29_999_999}, {5, -64, -7}};
        server.sync(() -> {
            World w = Bukkit.getWorlds().get(0);
            for (int[] c : cases) {
                Block b = w.getBlockAt(c[0], c[1], c[2]);
                // key packs the block, and at turns the key back into a block of the same world.
                // The round trip must give the same x, y and z.
                Block back = Blocks.at(w, Blocks.key(b));
                assertEquals(List.of(c[0], c[1], c[2]), List.of(back.getX(), back.getY(), back.getZ()));
            }
            return null;
        });
    }
}
