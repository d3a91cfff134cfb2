package ai.resourcepack.engine3d.pack;

import ai.resourcepack.engine3d.bake.Manifest;
import ai.resourcepack.engine3d.bake.ObjCubed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds one deterministic resource pack zip from the jar's bundled pack, the
 * baked models and an optional folder pack.
 */
public final class PackBuilder {

    public static final String NAMESPACE = "3dengine";

    private PackBuilder() {}

    /** One model for the pack: a name, the output folder and the manifest from the bakery. */
    public record Entry(String name, Path dir, Manifest manifest) {}

    /** The zip, its SHA-1, and the same in hex. */
    public record Pack(byte[] zip, byte[] sha1, String hex) {}

    /** The namespaced item model id for a model of the given name. */
    public static String itemModel(String pluginName, String id) {
        // Example: plugin "Foo" and id "chair" give "3dengine:Foo/chair". This resolves to
        // assets/3dengine/items/Foo/chair.json when the entry name is also "Foo".
        return NAMESPACE + ":" + pluginName + "/" + id;
    }

    /**
     * A folder pack, read as a map of zip paths to their bytes.
     *
     * <p>{@code pack.mcmeta} and {@code pack.png} are left out with a warning,
     * since the engine writes its own.
     */
    public static Map<String, byte[]> folder(Path dir, Logger log) throws IOException {
        // A TreeMap sorts the names, so the walk order, which Files.walk does not fix, cannot
        // change the zip bytes.
        Map<String, byte[]> out = new TreeMap<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // Separators become '/' as zip names need. The exclusion below matches only the
                // two files at the folder root.
                String name = dir.relativize(file).toString().replace(File.separatorChar, '/');
                if (name.equals("pack.mcmeta") || name.equals("pack.png")) {
                    log.warning("pack/" + name + " is left out: the engine writes its own.");
                    continue;
                }
                out.put(name, Files.readAllBytes(file));
            }
        }
        return out;
    }

    /**
     * Builds the pack from the {@code pack.mcmeta} written here, the entries
     * bundled in the jar under {@code "pack/"}, the per-model output for each
     * {@code models} entry (textures, models and item definitions), and
     * {@code extra}, whose entries are skipped where a name is already taken.
     */
    public static Pack build(Path jar, List<Entry> models, Map<String, byte[]> extra,
                             int[] packFormat, String description) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Names already written; a second entry under the same name throws Duplicate.
        Set<String> written = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes) {
            @Override public void putNextEntry(ZipEntry entry) throws IOException {
                // The name is checked before super.putNextEntry, so a refused name leaves no entry
                // open and writing can go on.
                if (!written.add(entry.getName())) throw new Duplicate();
                super.putNextEntry(entry);
            }
        }) {
            // packFormat needs at least two values, and min and max get the same pair: {1, 2}
            // gives "min_format":[1,2] and "max_format":[1,2].
            put(zip, "pack.mcmeta", ("{\"pack\":{\"min_format\":[" + packFormat[0] + "," + packFormat[1]
                    + "],\"max_format\":[" + packFormat[0] + "," + packFormat[1]
                    + "],\"description\":" + quote(description) + "}}")
                    .getBytes(StandardCharsets.UTF_8));

            // The pack bundled in the jar, copied with the "pack/" prefix removed.
            try (JarFile jf = new JarFile(jar.toFile())) {
                Enumeration<JarEntry> entries = jf.entries();
                while (entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();
                    if (e.isDirectory() || !e.getName().startsWith("pack/")) continue;
                    try (InputStream in = jf.getInputStream(e)) {
                        // A Duplicate is caught only in the extras loop. A jar entry named
                        // pack/pack.mcmeta, or a clash with model output, fails the whole build.
                        put(zip, e.getName().substring("pack/".length()), in.readAllBytes());
                    }
                }
            }

            // The extra files are written last, after the models.
            List<Map.Entry<String, byte[]>> later = new ArrayList<>(extra.entrySet());
            for (Entry model : models) {
                for (String id : model.manifest().models.keySet()) {
                    String path = model.name() + '/' + id;
                    put(zip, "assets/" + NAMESPACE + "/textures/item/" + path + ".png",
                            Files.readAllBytes(model.dir().resolve(id + ".png")));
                    put(zip, "assets/" + NAMESPACE + "/models/item/" + path + ".json",
                            Files.readAllBytes(model.dir().resolve(id + ".json")));

                    // The plain model, tinted by custom_model_data index 0 with -1 as default.
                    String tints = "\"tints\":[{\"type\":\"minecraft:custom_model_data\",\"index\":0,"
                            + "\"default\":-1}]";
                    String neutral = "{\"type\":\"minecraft:model\",\"model\":\"" + NAMESPACE
                            + ":item/" + path + "\"," + tints + "}";
                    String body = neutral;

                    if (model.manifest().item) {
                        StringBuilder cases = new StringBuilder();
                        for (String slot : ObjCubed.SLOTS) {
                            Path slotModel = model.dir().resolve(id + "@" + slot + ".json");
                            // A slot without a slot model file gets no case. With none at all, the
                            // select has an empty cases list and always uses the fallback.
                            if (!Files.exists(slotModel)) continue;
                            put(zip, "assets/" + NAMESPACE + "/models/item/" + path + '_' + slot + ".json",
                                    Files.readAllBytes(slotModel));
                            if (cases.length() > 0) cases.append(',');
                            cases.append("{\"when\":\"").append(slot)
                                    .append("\",\"model\":{\"type\":\"minecraft:model\",\"model\":\"")
                                    .append(NAMESPACE).append(":item/").append(path).append('_').append(slot)
                                    .append("\",").append(tints).append("}}");
                        }
                        // A model per display context that has one, the plain model otherwise.
                        body = "{\"type\":\"minecraft:select\","
                                + "\"property\":\"minecraft:display_context\",\"cases\":[" + cases
                                + "],\"fallback\":" + neutral + "}";
                    }

                    // The item definition that applies the models.
                    String item = "{\"model\":" + body + ",\"hand_animation_on_swap\":false}";
                    put(zip, "assets/" + NAMESPACE + "/items/" + path + ".json",
                            item.getBytes(StandardCharsets.UTF_8));
                }
            }

            for (Map.Entry<String, byte[]> e : later) {
                try {
                    put(zip, e.getKey(), e.getValue());
                } catch (Duplicate duplicate) {
                    // entries already written take precedence
                }
            }
        }
        // Read only after the try block, because closing the zip is what writes its central
        // directory.
        byte[] zip = bytes.toByteArray();
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(zip);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, so 20 bytes of SHA-1 give 40 characters.
            for (byte b : sha1) hex.append(String.format("%02x", b));
            return new Pack(zip, sha1, hex.toString());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IOException(e);
        }
    }

    /** Thrown by {@code putNextEntry} instead of writing a second entry under a taken name. */
    private static final class Duplicate extends IOException {
        /**
         * Carries no message or cause, since it only signals the name clash to the caller.
         */
        Duplicate() { super(null, null); }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0); // fixed timestamp keeps the SHA-1 stable
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static String quote(String s) {
        // Backslashes, double quotes and control characters are escaped: a"b becomes "a\"b".
        return new com.google.gson.JsonPrimitive(s).toString();
    }
}
