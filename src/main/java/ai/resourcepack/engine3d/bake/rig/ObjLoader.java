/*
 * Parses an OBJ text file line by line into a single-bone Rig. Positions and texture coordinates
 * are collected as they appear, and each distinct face-corner string becomes one output vertex.
 * Polygons are fan-split into triangles tagged with the current material index. A material library
 * is read when its mtllib line is met, so a usemtl name only gets its library entry if that
 * library came first. The collected parallel lists are then handed to Rig.fromMesh.
 */
package ai.resourcepack.engine3d.bake.rig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a Wavefront OBJ and its MTL. OBJ carries no skeleton, so the result
 * is a single-bone rigid rig.
 */
public final class ObjLoader {

    private ObjLoader() {}

    /**
     * Slot 0 is a grey default registered under the empty name, so faces before any usemtl use it;
     * a file without faces throws IOException.
     */
    public static Rig load(Path file) throws IOException {
        // v and vt hold the raw file lists, while positions and uvs hold one entry per distinct
        // corner and stay index-aligned.
        List<double[]> v = new ArrayList<>(), vt = new ArrayList<>();
        List<double[]> positions = new ArrayList<>(), uvs = new ArrayList<>();
        // Each entry is {a, b, c, material}, with a, b and c indexing positions.
        List<int[]> tris = new ArrayList<>();
        // obj indexes positions and uvs separately, so a vertex is a pair of both
        Map<String, Integer> corner = new HashMap<>();
        Map<String, Integer> materialIndex = new HashMap<>();
        List<Rig.Material> materials = new ArrayList<>();
        Map<String, Rig.Material> library = new HashMap<>();
        int material = 0;
        materials.add(new Rig.Material(null, new double[]{0.8, 0.8, 0.8, 1.0}));
        materialIndex.put("", 0);

        for (String raw : Files.readAllLines(file)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+");
            switch (p[0]) {
                case "v" -> v.add(new double[]{d(p, 1), d(p, 2), d(p, 3)});
                case "vt" -> vt.add(new double[]{d(p, 1), p.length > 2 ? d(p, 2) : 0});
                // substring(7) drops the keyword and keeps a file name containing spaces whole;
                // the library is resolved against the OBJ's own folder.
                case "mtllib" -> library.putAll(mtl(file.toAbsolutePath().normalize().getParent(), line.substring(7).trim()));
                case "usemtl" -> {
                    String name = line.substring(6).trim();
                    // A name gets its slot the first time it is seen, so a library read later
                    // cannot change a name already assigned grey.
                    material = materialIndex.computeIfAbsent(name, n -> {
                        materials.add(library.getOrDefault(n,
                            new Rig.Material(null, new double[]{0.8, 0.8, 0.8, 1}))); // unknown name: plain grey, do not fail
                        return materials.size() - 1;
                    });
                }
                case "f" -> {
                    int[] face = new int[p.length - 1];
                    for (int i = 1; i < p.length; i++) {
                        String key = p[i];
                        // The raw token is the key, so "3/5" and "3/5/2" become separate vertices
                        // even though they share position and uv.
                        Integer idx = corner.get(key);
                        if (idx == null) {
                            String[] refs = key.split("/");
                            int vi = index(refs[0], v.size());
                            // A missing or empty uv part, as in "3//2", gives -1, and the corner
                            // gets the texture centre 0.5, 0.5.
                            int ti = refs.length > 1 && !refs[1].isEmpty() ? index(refs[1], vt.size()) : -1;
                            idx = positions.size();
                            positions.add(v.get(vi));
                            // V is flipped, so vt 0.25 0.9 is stored as 0.25, 0.1.
                            uvs.add(ti >= 0 ? new double[]{vt.get(ti)[0], 1 - vt.get(ti)[1]}
                                : new double[]{0.5, 0.5});
                            corner.put(key, idx);
                        }
                        face[i - 1] = idx;
                    }
                    // A quad with corners 0, 1, 2, 3 gives triangles (0,1,2) and (0,2,3); a face
                    // with fewer than three corners adds nothing.
                    for (int k = 1; k + 1 < face.length; k++)   // fan-triangulate polygons
                        tris.add(new int[]{face[0], face[k], face[k + 1], material});
                }
                default -> { /* s, g, o, mg: not needed */ }
            }
        }
        if (tris.isEmpty()) throw new IOException("No faces in this file");
        return Rig.fromMesh(positions, uvs, tris, materials);
    }

    private static Map<String, Rig.Material> mtl(Path dir, String name) throws IOException {
        Map<String, Rig.Material> out = new HashMap<>();
        Path file = dir.resolve(name).normalize();
        // A name resolving outside the OBJ's folder, or a missing file, yields an empty map, and
        // the OBJ still loads with grey materials.
        if (!file.startsWith(dir) || !Files.exists(file)) return out;
        // Properties accumulate until the next newmtl or the end of the file flushes them into
        // out.
        String current = null;
        byte[] image = null;
        double[] colour = {1, 1, 1, 1};
        for (String raw : Files.readAllLines(file)) {
            String line = raw.trim();
            String[] p = line.split("\\s+");
            if (p[0].equals("newmtl")) {
                if (current != null) out.put(current, new Rig.Material(image, colour));
                current = line.substring(6).trim();
                // Resetting on newmtl keeps one material's texture and colour from carrying into
                // the next.
                image = null;
                colour = new double[]{1, 1, 1, 1};
            } else if (p[0].equals("Kd") && p.length >= 4) {
                // Kd has no alpha, so alpha is fixed at 1.
                colour = new double[]{d(p, 1), d(p, 2), d(p, 3), 1};
            } else if (p[0].equals("map_Kd")) {
                // The last token is taken, so options written before the file name are skipped; a
                // missing or outside path leaves image null.
                Path img = dir.resolve(p[p.length - 1]).normalize(); // texture sits next to the mtl
                if (img.startsWith(dir) && Files.exists(img)) image = Files.readAllBytes(img);
            }
        }
        // Stores the final material, which has no following newmtl to flush it.
        if (current != null) out.put(current, new Rig.Material(image, colour));
        // with a texture the diffuse colour is reset to white
        out.replaceAll((k, m) -> m.image() != null
            ? new Rig.Material(m.image(), new double[]{1, 1, 1, 1}) : m);
        return out;
    }

    /**
     * A missing component reads as 0, so "v 1 2" gives z 0; a malformed number throws
     * NumberFormatException.
     */
    private static double d(String[] p, int i) { return i < p.length ? Double.parseDouble(p[i]) : 0; }
    private static int index(String ref, int count) { // OBJ indices are 1-based and can be negative
        // With count 10, -1 maps to 9 (the last entry) and 1 maps to 0.
        int i = Integer.parseInt(ref);
        return i < 0 ? count + i : i - 1;
    }
}
