/*
 * Starts one server for the whole class, with a box model that has a point, a seat, driving, look
 * and solidity, a broken.glb that fails to bake, and a config with no pack server. Every test
 * sends console lines or player lines ("as Name ...") and compares the text that comes back. Tests
 * share that server and the players who join it, so each one uses its own player and spot. Tests
 * that rewrite config.yml put CONFIG back in finally, so later tests see the default quality.
 */
package ai.resourcepack.engine3d.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine3d.TestServer;
import ai.resourcepack.engine3d.api.Engine3D;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /3d command, from the console and from players, on one server: J8-J11, J13, J14, J19. */
class CommandsTest {
    /** No pack server, so nothing here binds a port. */
    private static final String CONFIG = "update-check: false\ntelemetry: false\npack:\n  host: none\n";

    /**
     * Static, so the folder lasts for the whole class, which the BeforeAll setup needs.
     */
    @TempDir
    static Path root;
    static TestServer s;
    static Path config;

    @BeforeAll
    static void start() throws IOException {
        // These model options are what info later reports as points, seats, drive, look and
        // solidity.
        TestServer.box(root, "box", """
                points: {top: {bone: root, at: [0, 1, 0]}}
                seats: {front: {at: [0, 0.5, 0]}}
                drive: {seat: front}
                look: true
                solid: true
                """);
        // Text that is not a model makes broken fail to bake, which list shows under its failures.
        Files.writeString(TestServer.folder(root).resolve("models/broken.glb"), "not a model");
        config = TestServer.folder(root).resolve("config.yml");
        Files.writeString(config, CONFIG);
        s = TestServer.start(root, false).baked();
        // Op joins as an operator and serves as the sender who holds every permission.
        s.run("join Op op");
    }

    @AfterAll
    static void stop() {
        // s stays null if start threw, and then there is nothing to close.
        if (s != null) s.close();
    }

    /** Runs a console line that bakes, and waits for the bake (not just for "already"). */
    private static String bake(String line) {
        // Waits for "effects ready", up to a limit of 200, so a bake that is still running counts
        // as unfinished.
        return s.until("effects ready", line, 200);
    }

    private static int instances() {
        // Reads the instance count on the server thread through sync.
        return s.sync(() -> Engine3D.get().instances().size());
    }

    @Test
    @DisplayName("J8: help and tab completion offer only the subcommands the sender may use")
    void helpAndTabListOnlyPermittedSubcommands() {
        s.run("join Nia");
        s.run("perm Nia 3dengine.info");
        // Nia holds only 3dengine.info, so help lists info alone and tab offers only info and the
        // model names.
        assertEquals("[Nia] 3D /3d info [model]\n", s.run("as Nia 3d"));
        assertEquals("Completions: info\n", s.run("as Nia tab 3d "));
        assertEquals("Completions: box\n", s.run("as Nia tab 3d info b"));
        // place is not permitted for Nia, so nothing is offered for it, even though box matches b.
        assertEquals("Completions: (none)\n", s.run("as Nia tab 3d place b"));
        String op = s.run("as Op 3d");
        assertTrue(op.contains("/3d list | place <model> [scale] | give <model> [player] | remove") && op.contains("| reload | pack\n")
                && op.contains("Look at a placed model"), op);
        // Op gets all thirteen subcommands, in this order.
        assertEquals("Completions: list, place, give, remove, scale, rotate, state, sit, info, quality, effect, reload, pack\n",
                s.run("as Op tab 3d "));
    }

    @Test
    @DisplayName("J9: list shows each model's height and states, and the failures")
    void listShowsModelsAndFailures() {
        String list = s.run("3d list");
        assertTrue(list.contains("3D box  1.00 blocks tall  states: default\n"), list);
        assertTrue(list.contains("3D failed: broken"), list);
    }

    @Test
    @DisplayName("J10: reload re-reads config.yml, names settings needing a restart, and bakes again")
    void reloadRereadsConfigAndBakes() throws IOException {
        try {
            // The two-space port line falls under the pack: block that CONFIG ends with, so it
            // reads as pack.port, which the reload reports as changed. The 1000 triangles becomes
            // the new default.
            Files.writeString(config, CONFIG + "  port: 8299\nquality:\n  triangles: 1000\n");
            String out = bake("3d reload");
            assertTrue(out.contains("Re-read config.yml.") && out.contains("pack.port changed") && out.contains("effects ready"), out);
            assertTrue(s.run("3d quality").contains("Default 1000 triangles"));
        } finally {
            // Restores the config and bakes again, so the default goes back to 20000 triangles for
            // the other tests.
            Files.writeString(config, CONFIG);
            bake("3d reload");
        }
    }

    @Test
    @DisplayName("J11: quality shows the settings, and sets and resets a model's, saved to config.yml and baked")
    void qualitySetsAndResetsAModelAndSavesIt() throws IOException {
        assertTrue(s.run("3d quality").contains("Default 20000 triangles and 512px textures, at most 200000 and 2048px."));
        String set = bake("3d quality box 300 64");
        assertTrue(set.contains("Baking box at 300 triangles and 64px...") && set.contains("effects ready"), set);
        // The per-model setting is saved nested under box with a six-space indent.
        assertTrue(Files.readString(config).contains("box:\n      triangles: 300\n      texture-width: 64"), Files.readString(config));
        assertTrue(s.run("3d quality").contains("  box: 300 triangles, 64px texture"));
        String one = s.run("3d quality box");
        assertTrue(one.contains("box: 300 triangles, 64px texture"), one);
        assertTrue(bake("3d quality box reset").contains("box goes back to its own settings"));
        // reset removes every mention of box from config.yml.
        assertFalse(Files.readString(config).contains("box"), Files.readString(config));
        assertTrue(s.run("3d quality box").contains("box: 20000 triangles, 512px texture"));
    }

    @Test
    @DisplayName("J13: give hands a placer item; right-clicking a block with it places the model, with 3dengine.place")
    void givenPlacerItemPlacesTheModelOnTheClickedBlock() {
        s.run("join Gus");
        s.run("tp Gus 10.5 64 10.5 0 90");
        assertTrue(s.run("as Op 3d give box Gus").contains("[Op] 3D Gave Gus a box: right-click a block to place it."));
        int before = instances();
        // Without 3dengine.place the click is refused and the instance count stays the same.
        assertTrue(s.run("click Gus").contains("[Gus] 3D You need 3dengine.place to place models."));
        assertEquals(before, instances());
        s.run("perm Gus 3dengine.place");
        s.run("click Gus");
        // Once the permission is granted, the same click adds exactly one instance.
        assertEquals(before + 1, instances());
        // The placed display lands at the player's x and z of 10.5 on y 64 and stays in the world.
        assertTrue(s.run("entities").contains("ITEM_DISPLAY 10.50 64.00 10.50 yaw 180.0 item 3dengine:box/default persistent"));
    }

    @Test
    @DisplayName("J14: info tells size, states, points, seats, drive, look, hitboxes and solidity")
    void infoDescribesTheModel() {
        // The text block ends with a newline, which matches the final line break of the output.
        assertEquals("""
                3D box: 1.00 tall, 1.41 wide; states default; points top; 1 game models, 0.3 megatexels
                3D seats front (drivable from front); looks with its whole body; 1 hitbox, solid
                """, s.run("3d info box"));
    }

    @Test
    @DisplayName("J19: from the console, a trailing online player name runs the subcommand for that player")
    void consoleRunsSubcommandForNamedPlayer() {
        s.run("join Cy");
        s.run("tp Cy 20.5 64 20.5 90 90");
        // Cy has no permission of his own: the console's count.
        assertEquals("[Cy] 3D Placed box.\n", s.run("3d place box Cy"));
        // The display takes the player's spot at 20.5, 20.5 and gets yaw 270.
        assertTrue(s.run("entities").contains("ITEM_DISPLAY 20.50 64.00 20.50 yaw 270.0"));
        assertTrue(s.run("3d list Cy").contains("[Cy] 3D box  1.00 blocks tall"));
    }

    @Test
    @DisplayName("J8, J13, J19 rules: place asks 3dengine.place.command, giving to others its own permission, "
            + "help without any permission says so; only an exact online name is taken off the console's line")
    void permissionRulesAndConsolePlayerName() {
        s.run("join Dee");
        // With no permission at all, bare /3d gets this refusal instead of help.
        assertEquals("[Dee] 3D You don't have permission to use /3d.\n", s.run("as Dee 3d"));
        s.run("perm Dee 3dengine.place");
        s.run("tp Dee 30.5 64 30.5 0 90");
        // Holding 3dengine.place alone is not enough for the place subcommand.
        assertEquals("[Dee] 3D You need 3dengine.place.command for that.\n", s.run("as Dee 3d place box"));
        s.run("perm Dee 3dengine.give");
        // Giving to oneself needs only 3dengine.give, but giving to someone else also needs
        // give.others.
        assertEquals("[Dee] 3D You need 3dengine.give.others to give to somebody else.\n", s.run("as Dee 3d give box Op"));
        assertTrue(s.run("as Dee 3d give box").contains("[Dee] 3D Gave Dee a box"));
        // "De" is nobody: the line stays whole, and give looks for a player called De.
        assertEquals("3D Usage: /3d give <model> <player>\n", s.run("3d give box De"));
        // Dee matches an online player exactly, so the name is taken off the line and the give
        // goes to Dee.
        assertTrue(s.run("3d give box Dee").contains("[Dee] 3D Gave Dee a box"));
    }

    @Test
    @DisplayName("J10, J11 rules: a config.yml that can't be read keeps the settings loaded and is not overwritten")
    void unreadableConfigKeepsSettingsAndIsNotOverwritten() throws IOException {
        // The unclosed bracket makes the YAML unparsable.
        String broken = CONFIG + "quality: [unclosed\n";
        try {
            Files.writeString(config, broken);
            String out = bake("3d reload");
            assertTrue(out.contains("config.yml can't be read") && out.contains("settings already loaded stay"), out);
            assertTrue(s.run("3d quality").contains("Default 20000 triangles"));
            // Setting quality while the file can't be read is not saved, so the broken text stays
            // exactly as it was written.
            assertTrue(s.run("3d quality box 300").contains("box's quality wasn't saved"));
            assertEquals(broken, Files.readString(config));
        } finally {
            // No new bake is needed here, since the loaded settings never changed.
            Files.writeString(config, CONFIG);
        }
    }
}
