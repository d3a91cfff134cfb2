/*
 * Tests effects, GLSL sources that each define a vec4 object(...) entry point. started writes two
 * good effects, one broken effect and a box model, then starts a server and waits for its first
 * bake. One test reloads and reads the report and the text shaders linked into pack.zip, and
 * another drives /3d effect as an op player. The last calls EffectLinker.problems directly,
 * expecting no message for a valid source and exactly one for each rule broken.
 */
package ai.resourcepack.engine3d.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ai.resourcepack.engine3d.TestServer;
import ai.resourcepack.engine3d.bake.Sources;

class EffectsTest {

    /**
     * Ray against a sphere of radius 0.8: h below 0 is a miss and returns full transparency,
     * otherwise depth is the nearer hit -b - sqrt(h); rpw_param is not declared here, so it must
     * come from the linked code.
     */
    static final String SPHERE = """
            // A lit sphere; the parameter blends orange to blue.
            const float RADIUS = 0.8;
            vec4 object(vec3 ro, vec3 rd, float t0, float t1, float time, vec3 light, inout float depth) {
                float b = dot(ro, rd);
                float h = b * b - dot(ro, ro) + RADIUS * RADIUS;
                if (h < 0.0) return vec4(0.0);
                depth = -b - sqrt(h);
                return vec4(mix(vec3(0.95, 0.45, 0.1), vec3(0.2, 0.55, 1.0), rpw_param) * light, 1.0);
            }
            """;
    /**
     * Marches 48 fixed steps from t0 to t1, adding alpha front to back, within the 160-step limit;
     * rpw_fbm is not declared here either.
     */
    static final String FLAME = """
            float density(vec3 p, float time) {
                return clamp(1.5 - 2.0 * length(p) + rpw_fbm(p * 3.0 - vec3(0.0, time, 0.0)), 0.0, 1.0);
            }
            vec4 object(vec3 ro, vec3 rd, float t0, float t1, float time, vec3 light, inout float depth) {
                float dt = (t1 - t0) / 48.0, alpha = 0.0;
                for (int i = 0; i < 48; i++) alpha += (1.0 - alpha) * density(ro + rd * (t0 + float(i) * dt), time) * dt;
                depth = t0;
                return vec4(1.0, 0.5, 0.1, alpha);
            }
            """;
    /**
     * Uses a while loop, which the linker refuses, so this effect is the one reported as failed.
     */
    static final String BROKEN = """
            vec4 object(vec3 ro, vec3 rd, float t0, float t1, float time, vec3 light, inout float depth) {
                float t = t0;
                while (t < t1) t += 0.05;
                return vec4(0.0);
            }
            """;

    /** Two good effects, a broken one and a model, then a reload. */
    private static TestServer started(Path root) throws IOException {
        Path effects = TestServer.folder(root).resolve("effects");
        Files.createDirectories(effects);
        Files.writeString(effects.resolve("sphere.glsl"), SPHERE);
        Files.writeString(effects.resolve("flame.glsl"), FLAME);
        Files.writeString(effects.resolve("broken_while.glsl"), BROKEN);
        TestServer.box(root, "box", "");
        return TestServer.start(root, false).baked();
    }

    @Test
    @DisplayName("J6: effects are checked and linked into the pack's text shaders; a broken one is reported and skipped")
    void reloadLinksGoodEffectsIntoTextShadersAndReportsTheBrokenOne(@TempDir Path root) throws IOException {
        // The server's own pack/ folder can't take the name the linked shader uses.
        Sources.put(TestServer.folder(root).resolve("pack/assets/minecraft/shaders/core/text.fsh"), "mine".getBytes());
        try (TestServer s = started(root)) {
            String out = s.until("(pack ", "3d reload", 600);
            // 1 model (box), 2 effects (flame, sphere) and 1 failure (broken_while).
            assertTrue(out.contains("1 model and 2 effects ready, 1 failed"), out);
            assertTrue(out.contains("effect broken_while: no while/do loops"), out);
            Map<String, byte[]> zip = Sources.unzip(Files.readAllBytes(TestServer.folder(root).resolve("pack.zip")));
            String vsh = new String(zip.get("assets/minecraft/shaders/core/text.vsh"));
            String fsh = new String(zip.get("assets/minecraft/shaders/core/text.fsh"));
            assertTrue(vsh.contains("rpe_vanilla_main();") && vsh.contains("rpwToClip"), vsh);
            // Sorted by path: flame is effect 0, sphere effect 1, each behind its own prefix.
            assertTrue(fsh.contains("// ---- flame (effect 0)") && fsh.contains("// ---- sphere (effect 1)"), fsh);
            // Every top-level name gets its effect's prefix: flame's density becomes rpw0_density
            // and sphere's RADIUS becomes rpw1_RADIUS.
            assertTrue(fsh.contains("rpw0_density(") && fsh.contains("float rpw1_RADIUS"), fsh);
            // Effects are picked by number at run time, and the broken effect leaves no trace in
            // the linked shader.
            assertTrue(fsh.contains("if (id == 1) return rpw1_object(") && !fsh.contains("broken_while"), fsh);
            // Effects are drawn through a marker glyph, whose texture and font file are added to
            // the pack.
            assertTrue(zip.containsKey("assets/3dengine/textures/font/effect_marker.png"));
            assertTrue(new String(zip.get("assets/3dengine/font/effects.json")).contains("3dengine:font/effect_marker.png"));
            assertTrue(zip.containsKey("assets/3dengine/items/box/default.json"));
        }
    }

    @Test
    @DisplayName("J17: /3d effect lists the effects, plays one where the player looks, and clears them")
    void effectCommandListsPlaysAndClearsEffects(@TempDir Path root) throws IOException {
        try (TestServer s = started(root)) {
            String list = s.run("3d effect");
            assertTrue(list.contains("Effects: ") && list.contains("flame") && list.contains("sphere"), list);
            s.run("join Alex op");
            // Yaw 0 and pitch 60 have Alex looking down at the ground, so the effect has a spot to
            // land on.
            s.run("tp Alex 0.5 64 0.5 0 60");
            s.run("as Alex 3d effect sphere 2");
            String shown = s.run("entities");
            // The effect is a text display in the effects font, tinted with a fixed colour.
            assertTrue(shown.contains("TEXT_DISPLAY") && shown.contains("font 3dengine:effects color #FD01FA"), shown);
            assertTrue(shown.contains("scale 2.00"), shown);
            // Only the one effect was played, so clear reports 1.
            assertTrue(s.run("3d effect clear").contains("Cleared 1 effects."));
            assertFalse(s.run("entities").contains("TEXT_DISPLAY"));
        }
    }

    @Test
    @DisplayName("EffectLinker refuses what an effect may not use")
    void linkerRefusesLoopsDirectivesUniformsBuiltinsMainDiscardAndMissingObject() {
        // The opening line of a valid object function, to which each case adds a body.
        String head = "vec4 object(vec3 ro, vec3 rd, float t0, float t1, float time, vec3 light, inout float depth) {\n";
        assertEquals(List.of(), EffectLinker.problems(SPHERE));
        assertEquals(List.of(), EffectLinker.problems(FLAME));
        // A rule broken only inside a comment, or by a name that merely contains a keyword, is fine.
        assertEquals(List.of(), EffectLinker.problems("// while (true)\n/* #define X */\n" + head
                + "float done = 1.0; float whileCount = 0.0;\nfor (int i = 0; i <= 160; i++) done += 1.0;\nreturn vec4(done);\n}"));
        assertEquals(List.of("no while/do loops: use a for with a constant bound"),
                EffectLinker.problems(head + "do { } while (false); return vec4(0.0); }"));
        assertEquals(List.of("no preprocessor directives: use const values"), EffectLinker.problems("#define N 4\n" + head + "return vec4(0.0); }"));
        assertEquals(List.of("no uniforms, samplers or textures"), EffectLinker.problems(head + "return texture(x, vec2(0.0)); }"));
        assertEquals(List.of("no gl_ built-ins"), EffectLinker.problems(head + "return gl_FragCoord; }"));
        assertEquals(List.of("write object(), not main()"), EffectLinker.problems("void main() {}\n" + head + "return vec4(0.0); }"));
        assertEquals(List.of("don't discard: return alpha 0"), EffectLinker.problems(head + "discard; }"));
        // The literal bound must be on the right of the comparison, so "64 > i" is refused.
        assertEquals(List.of("a loop needs a literal upper bound, like i < 64"),
                EffectLinker.problems(head + "for (int i = 0; 64 > i; i++) {} return vec4(0.0); }"));
        assertEquals(List.of("a loop runs more than 160 times"),
                EffectLinker.problems(head + "for (int i = 0; i < 161; i++) {} return vec4(0.0); }"));
        assertEquals(List.of("there's no vec4 object(...) function"), EffectLinker.problems("vec3 object() { return vec3(0.0); }"));
        // The 20,000 spaces appended push the source past the limit.
        assertEquals(List.of("the source is over 20,000 characters"),
                EffectLinker.problems(head + "return vec4(0.0); }\n" + " ".repeat(20_000)));
    }
}
