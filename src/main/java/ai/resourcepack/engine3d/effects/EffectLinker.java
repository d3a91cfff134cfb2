package ai.resourcepack.engine3d.effects;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links the shaders every effect mark draws with.
 *
 * <p>The vanilla text shaders keep their bodies under a new name; the engine appends its own
 * <code>main()</code>, which runs the vanilla body for anything that isn't an effect mark and,
 * for a mark, traces the effect's bounding sphere and asks the effect for colour and depth.
 * Each effect module has its top-level names prefixed before it is linked, so two effects, or an
 * effect and the shared library, can use the same helper names.
 */
public final class EffectLinker {

    /** The red channel, as a byte, on every effect mark. */
    public static final int SIGNATURE_RED = 253;

    /** The blue channel, as a byte, on an effect mark in the world. */
    public static final int SIGNATURE_BLUE = 250;

    /**
     * The blue channel, as a byte, on an effect mark drawn as the held item;
     * {@code rpw_is_ours()} accepts either blue.
     */
    public static final int SIGNATURE_BLUE_VIEW_MODEL = 251;

    /** The view-model's projection scale for the hand's field of view, 70°. */
    static final double HAND_SCALE = 1 / Math.tan(Math.toRadians(35));

    /** The width and height of the marker texture in texels. */
    public static final int GLYPH_TEXELS = 16;

    public static final int GLYPH_HEIGHT = 80;

    public static final int GLYPH_ASCENT = 38;

    /**
     * The alpha byte at which a mark's parameter is 0: alpha from here to 255 maps onto
     * {@code rpw_param} 0..1.
     */
    public static final int PARAM_FLOOR = 27;

    private EffectLinker() {
    }

    /**
     * An effect as the engine links it.
     *
     * @param name the effect's name, written into the generated source's comment
     * @param glsl the author's file, verbatim
     */
    public record Effect(String name, String glsl) {
    }

    /**
     * The rules an effect's source breaks, as messages; empty when it passes.
     *
     * <p>Comments are stripped first, so an example inside one is not checked.
     */
    public static java.util.List<String> problems(String glsl) {
        String code = stripComments(glsl);
        var problems = new java.util.ArrayList<String>();
        // \b keeps names like `done` or `whileCount` from matching; `do` counts only when a brace
        // follows.
        if (java.util.regex.Pattern.compile("\\bwhile\\b|\\bdo\\s*\\{").matcher(code).find()) {
            problems.add("no while/do loops: use a for with a constant bound");
        }
        // Only effect sources are checked; the engine's own #include and #ifdef are added later.
        if (java.util.regex.Pattern.compile("#\\s*\\w+").matcher(code).find()) {
            problems.add("no preprocessor directives: use const values");
        }
        // This also catches textureSize; only the engine's rpw_main samples Sampler0.
        if (java.util.regex.Pattern.compile("\\buniform\\b|\\bsampler\\w*\\b|\\btexture\\w*\\s*\\(").matcher(code).find()) {
            problems.add("no uniforms, samplers or textures");
        }
        if (java.util.regex.Pattern.compile("\\bgl_\\w+").matcher(code).find()) {
            problems.add("no gl_ built-ins");
        }
        // The engine owns main(); an effect is reached only through its object(), which the
        // dispatch calls.
        if (java.util.regex.Pattern.compile("\\bmain\\s*\\(").matcher(code).find()) {
            problems.add("write object(), not main()");
        }
        // The engine's main discards any result with alpha under 0.004, so alpha 0 gives the same
        // outcome.
        if (java.util.regex.Pattern.compile("\\bdiscard\\b").matcher(code).find()) {
            problems.add("don't discard: return alpha 0");
        }
        // The bound must be a literal closing the condition, as in `i < 64` or `i <= 64`; `64 > i`
        // or `i < N` is reported. A bound of exactly 160 passes.
        java.util.regex.Matcher loop = java.util.regex.Pattern
                .compile("\\bfor\\s*\\(([^;]*);([^;]*);([^)]*)\\)").matcher(code);
        while (loop.find()) {
            java.util.regex.Matcher bound = java.util.regex.Pattern.compile("<=?\\s*(\\d+)\\s*$").matcher(loop.group(2).trim());
            if (!bound.find()) {
                problems.add("a loop needs a literal upper bound, like i < 64");
            } else if (Integer.parseInt(bound.group(1)) > 160) {
                problems.add("a loop runs more than 160 times");
            }
        }
        // Only the name and return type are checked. The dispatch calls it with (ro, rd, t0, t1,
        // time, light, depth), so another parameter list fails only when the shader is compiled.
        if (!java.util.regex.Pattern.compile("\\bvec4\\s+object\\s*\\(").matcher(code).find()) {
            problems.add("there's no vec4 object(...) function");
        }
        // This is measured on the stripped text: line comments don't count, but block comments
        // still count as spaces.
        if (code.length() > 20_000) {
            problems.add("the source is over 20,000 characters");
        }
        return problems;
    }

    /**
     * Renames the vanilla vertex shader's `main()`, and appends ours: the same transform, plus
     * the three things the effect vertex shader provides — the raw colour (the gate), and the
     * camera-relative position and the position-to-clip projection, which the fragment shader
     * uses to turn fragments into rays and depths.
     */
    public static String vertex(String vanilla) {
        // These locations must match the inputs fragment() declares.
        String decl = "layout(location = 4) out vec4 rawColor;\n"
                + "layout(location = 5) out vec3 rpwPos;\n"
                + "layout(location = 6) flat out mat4 rpwToClip;\n";
        // The declarations go before the first `void main()`; a shader without one is rejected.
        String renamed = insertBefore(vanilla, "void main()", decl);
        // replaceFirst renames only that first main, the one the declarations went before.
        renamed = renamed.replaceFirst("void main\\(\\)", "void rpe_vanilla_main()");
        // Locale.ROOT keeps the decimal point a dot; a comma would not parse as GLSL. The values
        // are 253/255 = 0.992157, 251/255 = 0.984314 and 1/tan(35°) ≈ 1.428148. ProjMat[1][1] is
        // the current 1/tan(fov/2), so the ratio swaps the field of view for 70: at 70 the factor
        // is 1, and at a wider one it is above 1. A tolerance of half a byte means the channel
        // must hold exactly that byte.
        return renamed + String.format(Locale.ROOT, """

                void main() {
                    rpe_vanilla_main();
                    // 3D Engine effects: the raw colour (the gate), and camera-relative world position.
                    rawColor = Color;
                    rpwPos = Position;
                    rpwToClip = ProjMat * ModelViewMat;
                    // A view-model effect is drawn as if the field of view were the hand's, 70,
                    // scaled about the centre of the screen: it then sits where the held item is.
                    if (abs(Color.r - %.6f) < 0.5 / 255.0 && abs(Color.b - %.6f) < 0.5 / 255.0)
                        gl_Position.xy *= %.6f / ProjMat[1][1];
                }
                """,
                SIGNATURE_RED / 255.0, SIGNATURE_BLUE_VIEW_MODEL / 255.0, HAND_SCALE);
    }

    /**
     * Renames the vanilla `main()` to `rpe_vanilla_main` and appends the effect library plus an
     * owned `main()`: an effect mark, recognised by its signature colour, is traced and drawn;
     * anything else runs the vanilla body. `gl_FragDepth` is written on every path, as a shader
     * that writes it anywhere must.
     *
     * @param effects indexed 0..n-1; the dispatch table is built from this list in order, so a
     *     mark's green byte indexes straight into it
     */
    public static String fragment(String vanilla, java.util.List<Effect> effects) {
        // These locations must match vertex()'s outputs.
        String decl = "layout(location = 4) in vec4 rawColor;\n"
                + "layout(location = 5) in vec3 rpwPos;\n"
                + "layout(location = 6) flat in mat4 rpwToClip;\n"
                + "#include <minecraft:globals.glsl>\n";
        // The declarations go before the first Sampler0 declaration; a shader without one is
        // rejected.
        String renamed = insertBefore(vanilla, "uniform sampler2D Sampler0;", decl);
        renamed = renamed.replaceFirst("void main\\(\\)", "void rpe_vanilla_main()");
        // GLSL needs a name declared before use. The core reads vanilla's Sampler0, texCoord0 and
        // vertexColor, and MAIN calls both rpe_vanilla_main and rpw_main, so this order must hold.
        return renamed + "\n" + core(effects) + MAIN;
    }

    private static String insertBefore(String text, String marker, String insert) {
        int at = text.indexOf(marker);
        // Failing here stops a shader from being emitted with no hook for the marks.
        if (at < 0) {
            throw new IllegalStateException("The text shader isn't the shape 3D Engine was written against (no " + marker + ")");
        }
        return text.substring(0, at) + insert + text.substring(at);
    }

    // ---- The shared core: everything a shape may name. --------------------------------------

    /** The library, the namespaced effect modules, their dispatch, and the bounds trace. */
    private static String core(java.util.List<Effect> effects) {
        var modules = new StringBuilder();
        // The id is the mark's green byte, so at most 256 effects are reachable. An id with no
        // effect falls through to vec4(0.0), which main discards as transparent.
        var dispatch = new StringBuilder("vec4 rpw_dispatch(int id, vec3 ro, vec3 rd, float t0, float t1,"
                + " float time, vec3 light, inout float depth) {\n");
        for (int i = 0; i < effects.size(); i++) {
            Effect e = effects.get(i);
            // A line break in the name would end the // comment and let the rest become code.
            modules.append("\n// ---- ").append(e.name().replaceAll("[\\r\\n]", " ")).append(" (effect ")
                   .append(i).append(") ----\n");
            // Every top-level name gets this effect's prefix, so one effect can name a helper
            // `hash` without colliding with another effect or the library's `rpw_hash`.
            modules.append(namespace(e.glsl(), "rpw" + i + "_")).append('\n');
            dispatch.append("    if (id == ").append(i).append(") return rpw").append(i)
                    .append("_object(ro, rd, t0, t1, time, light, depth);\n");
        }
        dispatch.append("    return vec4(0.0);\n}\n");
        // The order is constants, library, modules, dispatch, trace; each part uses only what is
        // above it.
        return "\n// ======== 3D Engine effects ========\n"
                + "const float RPW_GLYPH = " + GLYPH_TEXELS + ".0;\n"
                + "const float RPW_BOUND = 0.25;\n"
                + String.format(Locale.ROOT,
                        "const float RPW_SIG_R = %.6f;\nconst float RPW_SIG_B = %.6f;\nconst float RPW_SIG_B_VIEW = %.6f;\n",
                        SIGNATURE_RED / 255.0, SIGNATURE_BLUE / 255.0, SIGNATURE_BLUE_VIEW_MODEL / 255.0)
                + LIBRARY
                + modules
                + dispatch
                + TRACE;
    }

    // ---- The engine-owned parts: main(), the shared library and the bounds trace. -----------

    /** The fragment shader's entry point: effect marks are traced, everything else is vanilla. */
    private static final String MAIN = """

            void main() {
                // A shader that writes gl_FragDepth anywhere must write it on every path.
                gl_FragDepth = gl_FragCoord.z;
                if (rpw_is_ours()) {
                    vec4 color = rpw_main();
                    if (color.a < 0.004) discard;
            #ifdef OIT_ALPHA_ONLY
                    executeAlphaOnlyPhase(gl_FragDepth, color.a);
            #else
                    fragColor = calculateFinalColor(color);
            #endif
                    return;
                }
                rpe_vanilla_main();
            }
            """;

    /**
     * The library every effect may call, and the globals set per display before the effect runs:
     * parameter, world centre, world radius.
     */
    private static final String LIBRARY = """
            // ---- shared by every effect ----
            float rpw_hash(vec3 p) {
                p = fract(p * 0.3183099 + vec3(0.1, 0.2, 0.3));
                p *= 17.0;
                return fract(p.x * p.y * p.z * (p.x + p.y + p.z));
            }
            float rpw_noise(vec3 x) {
                vec3 i = floor(x);
                vec3 f = fract(x);
                f = f * f * (3.0 - 2.0 * f);
                return mix(mix(mix(rpw_hash(i + vec3(0, 0, 0)), rpw_hash(i + vec3(1, 0, 0)), f.x),
                               mix(rpw_hash(i + vec3(0, 1, 0)), rpw_hash(i + vec3(1, 1, 0)), f.x), f.y),
                           mix(mix(rpw_hash(i + vec3(0, 0, 1)), rpw_hash(i + vec3(1, 0, 1)), f.x),
                               mix(rpw_hash(i + vec3(0, 1, 1)), rpw_hash(i + vec3(1, 1, 1)), f.x), f.y), f.z);
            }
            float rpw_fbm(vec3 p) {
                float v = 0.0;
                float a = 0.5;
                for (int i = 0; i < 5; i++) {
                    v += a * rpw_noise(p);
                    p = p * 2.02 + vec3(1.7, 9.2, 3.1);
                    a *= 0.5;
                }
                return v;
            }
            mat2 rpw_rot(float a) {
                float c = cos(a);
                float s = sin(a);
                return mat2(c, -s, s, c);
            }
            vec3 rpw_sky(vec3 d) {
                float h = clamp(d.y, -1.0, 1.0);
                vec3 top = vec3(0.35, 0.55, 0.95);
                vec3 horizon = vec3(0.78, 0.86, 0.98);
                vec3 ground = vec3(0.32, 0.30, 0.27);
                return h > 0.0 ? mix(horizon, top, pow(h, 0.6)) : mix(horizon, ground, pow(-h, 0.4));
            }
            // Set per display before the effect runs: its parameter, and its centre in world blocks.
            float rpw_param = 1.0;
            vec3 rpw_world = vec3(0.0);
            float rpw_radius = 1.0;
            """;

    /**
     * Ray and sphere meet in units of R with the sphere at the origin. ro = -C / R puts the camera
     * there, so t0 and t1 are distances over R, t0 is 0 when the camera is inside, and the hit is
     * scaled back by R. The radius is a quarter of the quad's edge U (RPW_BOUND 0.25). The
     * parameter maps alpha above PARAM_FLOOR: with 27, alpha 141 gives (141 - 27) / 228 = 0.5, and
     * alpha below 27 clamps to 0.
     */
    private static final String TRACE = """

            bool rpw_is_ours() {
                return abs(rawColor.r - RPW_SIG_R) < 0.5 / 255.0
                        && (abs(rawColor.b - RPW_SIG_B) < 0.5 / 255.0 || abs(rawColor.b - RPW_SIG_B_VIEW) < 0.5 / 255.0);
            }

            // The effect in its sphere of radius R at C (camera-relative world space), for the
            // fragment at P: its colour, and gl_FragDepth written.
            vec4 rpw_trace(int id, vec3 P, vec3 C, float R, vec3 light) {
                vec3 rd = normalize(P);
                vec3 ro = -C / R;
                float b = dot(ro, rd);
                float c = dot(ro, ro) - 1.0;
                float h = b * b - c;
                if (h < 0.0) return vec4(0.0);
                h = sqrt(h);
                float t0 = max(-b - h, 0.0);
                float t1 = -b + h;
                if (t1 <= 0.0) return vec4(0.0);
                rpw_world = C + vec3(CameraBlockPos) - CameraOffset;
                rpw_radius = R;
                float depth = t0;
                vec4 color = rpw_dispatch(id, ro, rd, t0, t1, GameTime * 1200.0, light, depth);
                if (color.a < 0.004) return vec4(0.0);
                // Depth of the surface the effect reported, so blocks in front hide it and it
                // hides what is behind. The quad's own fragment says which depth convention
                // (OpenGL's -1..1 or Vulkan's 0..1) this backend uses.
                vec3 hit = rd * (clamp(depth, t0, t1) * R);
                vec4 clip = rpwToClip * vec4(hit, 1.0);
                vec4 quadClip = rpwToClip * vec4(P, 1.0);
                float ndcQuad = quadClip.z / quadClip.w;
                bool halfRange = abs(gl_FragCoord.z - (ndcQuad * 0.5 + 0.5)) <= abs(gl_FragCoord.z - ndcQuad);
                float ndc = clip.z / clip.w;
                gl_FragDepth = clamp(halfRange ? ndc * 0.5 + 0.5 : ndc, 0.0, 1.0);
                return vec4(color.rgb, clamp(color.a, 0.0, 1.0));
            }

            vec4 rpw_main() {
                int id = int(rawColor.g * 255.0 + 0.5);
                rpw_param = clamp((rawColor.a * 255.0 - %FLOOR%.0) / (255.0 - %FLOOR%.0), 0.0, 1.0);
                // Where on the quad this fragment is: coarse from the texel's stored coordinate,
                // fine from the atlas coordinate's fraction.
                vec2 atlas = vec2(textureSize(Sampler0, 0));
                vec4 texel = texture(Sampler0, texCoord0);
                vec2 q = (floor(texel.rg * 255.0 + 0.5) + fract(texCoord0 * atlas)) / RPW_GLYPH;
                // The quad's edge vectors, from how position and quad coordinate change across
                // the screen; its centre and size follow.
                vec2 qx = dFdx(texCoord0) * atlas / RPW_GLYPH;
                vec2 qy = dFdy(texCoord0) * atlas / RPW_GLYPH;
                vec3 px = dFdx(rpwPos);
                vec3 py = dFdy(rpwPos);
                float det = qx.x * qy.y - qy.x * qx.y;
                if (abs(det) < 1e-12) return vec4(0.0);
                vec3 U = (px * qy.y - py * qx.y) / det;
                vec3 V = (py * qx.x - px * qy.x) / det;
                vec3 C = rpwPos - U * (q.x - 0.5) - V * (q.y - 0.5);
                // Light: vanilla multiplied the vertex colour by the lightmap; dividing the mark
                // back out leaves the light.
                vec3 light = clamp(vertexColor.rgb / max(rawColor.rgb, vec3(1.0 / 255.0)), 0.0, 1.0);
                return rpw_trace(id, rpwPos, C, length(U) * RPW_BOUND, vec3(light.r));
            }
            """
            .replace("%FLOOR%", String.valueOf(PARAM_FLOOR));

    /** Comments, nulled but not removed: a comment must not become code, and its newlines stay so
        that reported line numbers still match the authored source. */
    public static String stripComments(String glsl) {
        var strip = java.util.regex.Pattern.compile("/\\*[\\s\\S]*?\\*/").matcher(glsl);
        var sb = new StringBuilder();
        while (strip.find()) {
            // quoteReplacement is needed, since a $ or \ in the comment would otherwise be read as
            // a group reference or an escape.
            strip.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(strip.group().replaceAll("[^\\n]", " ")));
        }
        strip.appendTail(sb);
        // Block comments go first, so a `//` inside one is already blanked and can't cut a line.
        // Line comments are removed up to, not including, the newline.
        return sb.toString().replaceAll("//[^\\n]*", "");
    }

    /**
     * The names the source declares at file level: struct and const names, and function names.
     */
    static Set<String> topLevelNames(String glsl) {
        Set<String> names = new LinkedHashSet<>();
        String code = stripComments(glsl);
        // One depth counts braces and parentheses together, so parameter lists and bodies are both
        // skipped and only file-level text is read.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < code.length(); i++) {
            char ch = code.charAt(i);
            if (ch == '{' || ch == '(') {
                if (depth == 0 && ch == '{') {
                    collect(code.substring(start, i), names);
                }
                if (depth == 0 && ch == '(') {
                    // A function definition or prototype: `type name(`, optionally qualified.
                    String head = code.substring(start, i).trim();
                    Matcher function = Pattern.compile("(\\w+)\\s*$").matcher(head);
                    // A head counts as a function only if it is exactly `type name`, with optional
                    // const or precision words. `const float K = sqrt(` or a constructor call at
                    // file level doesn't match.
                    if (function.find() && head.matches("(?:(?:const|highp|mediump|lowp)\\s+)*\\w+\\s+\\w+")) {
                        names.add(function.group(1));
                    }
                }
                depth++;
            } else if (ch == '}' || ch == ')') {
                depth--;
                if (depth == 0 && ch == '}') {
                    // A statement starts after a top-level closing brace. After a prototype's ')'
                    // it doesn't reset, so `vec4 f(int x);` reaches collect whole and, being
                    // neither struct nor const, adds nothing.
                    start = i + 1;
                }
            } else if (ch == ';' && depth == 0) {
                collect(code.substring(start, i), names);
                start = i + 1;
            }
        }
        return names;
    }

    /** Adds the names a top-level statement declares: a struct's name, or a const's names. */
    private static void collect(String statement, Set<String> names) {
        // Only struct and const declarations are collected; a file-level variable without const is
        // not prefixed.
        String trimmed = statement.trim();
        Matcher struct = Pattern.compile("^struct\\s+(\\w+)").matcher(trimmed);
        if (struct.find()) {
            names.add(struct.group(1));
            return;
        }
        Matcher declaration = Pattern.compile("^const\\s+(?:highp\\s+|mediump\\s+|lowp\\s+)?\\w+\\s+([\\s\\S]*)$").matcher(trimmed);
        if (declaration.find()) {
            String rest = declaration.group(1);
            int depth = 0;
            int from = 0;
            // Split on the commas between declarators, not those inside constructor calls.
            List<String> parts = new ArrayList<>();
            // Parentheses are tracked so vec3(1.0, 2.0, 3.0) in an initialiser stays one
            // declarator; `const float A = 1.0, B = 2.0` gives A and B.
            for (int i = 0; i < rest.length(); i++) {
                char c = rest.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth == 0) {
                    parts.add(rest.substring(from, i));
                    from = i + 1;
                }
            }
            parts.add(rest.substring(from));
            for (String part : parts) {
                Matcher name = Pattern.compile("^\\s*(\\w+)").matcher(part);
                if (name.find()) {
                    names.add(name.group(1));
                }
            }
        }
    }

    /** Word-boundary renaming of every top-level name to be prefixed with {@code prefix}. */
    static String namespace(String glsl, String prefix) {
        Set<String> names = topLevelNames(glsl);
        String code = stripComments(glsl);
        // With nothing to rename, the stripped source is returned as is.
        if (names.isEmpty()) {
            return code;
        }
        var alternation = new StringBuilder();
        for (String name : names) {
            alternation.append(alternation.length() == 0 ? "" : "|").append(java.util.regex.Pattern.quote(name));
        }
        var whole = java.util.regex.Pattern.compile("\\b(" + alternation + ")\\b");
        // This renames object to rpwN_object, the name the dispatch calls. Library names such as
        // rpw_hash aren't declared by the effect, so calls to them stay as written.
        return whole.matcher(code).replaceAll(
                r -> java.util.regex.Matcher.quoteReplacement(prefix + r.group(1)));
    }

    /**
     * The marker texture: bytes (x, y, 0, 1) at texel (x, y), 16×16 RGBA. The fragment shader
     * reads the stored coordinate back to find where on the quad a fragment is.
     */
    public static byte[] markerTexture() {
        final int size = GLYPH_TEXELS;
        byte[] rgba = new byte[size * size * 4];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = (y * size + x) * 4;
                // The shader reads R and G back as round(v * 255), giving the texel's integer
                // position; the fraction comes from the atlas coordinate.
                rgba[i] = (byte) x; // R = texel x
                rgba[i + 1] = (byte) y; // G = texel y
                rgba[i + 2] = 0; // B = 0
                rgba[i + 3] = 1; // A = 1
            }
        }
        return rgba;
    }
}
