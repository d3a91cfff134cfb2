package ai.resourcepack.engine3d.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ai.resourcepack.engine3d.bake.Spec;

class QualityTest {

    /** The triangles and texture width a model with this recipe gets. */
    private static String applied(Registry.Quality q, String model, String recipe) {
        Spec spec = Spec.parse(recipe);
        q.apply(model, spec);
        return spec.triangles + " " + spec.textureWidth;
    }

    @Test
    void overrideBeatsRecipeBeatsDefaultClampedByMaxAndFloor() {
        Registry.Quality q = new Registry.Quality(20000, 30000, 512, 1024,
                Map.of("over", new int[] {5000, 0}, "wide", new int[] {0, 4096}, "tiny", new int[] {50, 8}));
        String recipe = "triangles: 8000\ntexture-width: 256";
        assertEquals("20000 512", applied(q, "plain", ""));
        assertEquals("8000 256", applied(q, "plain", recipe));
        // An override's zero leaves that setting to the recipe, then the default.
        assertEquals("5000 256", applied(q, "over", recipe));
        assertEquals("5000 512", applied(q, "over", ""));
        assertEquals("8000 1024", applied(q, "wide", recipe));
        assertEquals("30000 1024", applied(q, "plain", "triangles: 90000\ntexture-width: 9000"));
        assertEquals("100 16", applied(q, "tiny", recipe));
        // The floor holds even under a lower ceiling.
        assertEquals("100 16", applied(new Registry.Quality(20000, 50, 512, 8, Map.of()), "plain", ""));
    }
}
