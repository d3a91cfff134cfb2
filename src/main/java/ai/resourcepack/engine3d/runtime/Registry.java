/*
 * Scans the models folder for glb, gltf and obj sources after unpacking any zip archives, then
 * bakes each source into its own cache directory unless the stored manifest's hash and bake
 * version still match. load parses every sidecar .yml first so that animation donors can be
 * excluded, applies the Quality overrides, and hashes the source, recipe text, donor and sidecar
 * files for the cache check. Failures for a single model are collected as error strings instead of
 * aborting the load.
 */
package ai.resourcepack.engine3d.runtime;

import ai.resourcepack.engine3d.bake.Baker;
import ai.resourcepack.engine3d.bake.Manifest;
import ai.resourcepack.engine3d.bake.ObjCubed;
import ai.resourcepack.engine3d.bake.Spec;
import ai.resourcepack.engine3d.pack.PackBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Finds the model sources, bakes them, and hands back what the runtime needs. The cache is
 * keyed by a content hash, so a model that nothing touched is never re-rendered.
 */
final class Registry {
    private static final Set<String> EXTENSIONS = Set.of("glb", "gltf", "obj");

    private final Path folder;
    private final Path cache;
    private final Logger log;

    Registry(Path folder, Path cache, Logger log) {
        this.folder = folder;
        this.cache = cache;
        this.log = log;
    }

    /**
     * Models keyed by name, one pack entry per successful model in the same order, and readable
     * error messages.
     */
    record Loaded(Map<String, LoadedModel> models, List<PackBuilder.Entry> entries, List<String> errors) {}

    /** The configured quality, applied on top of each model's own settings. */
    record Quality(int triangles, int maxTriangles, int textureWidth, int maxTextureWidth,
                   Map<String, int[]> models) {
        /**
         * Each value takes a positive per-model override first, then a value set in the spec, then
         * the configured default, and is then clamped: with no override, no spec value, default
         * 5000 and maxTriangles 2000 the result is 2000, while 50 is raised to 100.
         */
        void apply(String name, Spec spec) {
            int[] o = models.get(name);
            int t = o != null && o[0] > 0 ? o[0] : (spec.trianglesSet ? spec.triangles : triangles);
            int w = o != null && o[1] > 0 ? o[1] : (spec.textureWidthSet ? spec.textureWidth : textureWidth);
            spec.triangles = Math.max(100, Math.min(maxTriangles, t));
            spec.textureWidth = Math.max(16, Math.min(maxTextureWidth, w));
        }
    }

    Loaded load(Quality quality) throws IOException {
        Files.createDirectories(folder);
        // Archives are unpacked before the walk so that their contents are picked up in this same
        // load.
        unzipDownloads();
        List<Path> files;
        try (Stream<Path> s = Files.walk(folder)) {
            // Sorting fixes the processing order, which decides which source keeps a name when two
            // collide.
            files = s.filter(Files::isRegularFile).filter(p -> EXTENSIONS.contains(ext(p))).sorted().toList();
        }

        // The specs first: one source can donate its animations to another, and donors are
        // not baked on their own, so they have to be known before anything is baked.
        Map<Path, Spec> specs = new LinkedHashMap<>();
        Map<Path, String> specText = new LinkedHashMap<>();
        Set<Path> donors = new HashSet<>();
        for (Path f : files) {
            Path yml = f.resolveSibling(base(f) + ".yml");
            // A missing sidecar is treated as empty recipe text; the text is also kept because it
            // feeds the hash.
            String text = Files.exists(yml) ? Files.readString(yml) : "";
            Spec spec;
            try {
                spec = Spec.parse(text);
            } catch (RuntimeException e) {
                log.warning(folder.relativize(yml) + " is not valid YAML: " + e.getMessage());
                // A recipe that fails to parse falls back to defaults, but its raw text is still
                // hashed.
                spec = new Spec();
            }
            specs.put(f, spec);
            specText.put(f, text);
            // The donor path is resolved against the source's folder and normalized so that it
            // matches the normalized file path checked below.
            if (spec.animationsFrom != null)
                donors.add(f.getParent().resolve(spec.animationsFrom).normalize());
        }

        Map<String, LoadedModel> models = new LinkedHashMap<>();
        List<PackBuilder.Entry> entries = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        for (Path f : files) {
            // Donors are consumed through the models that borrow from them and produce neither a
            // model nor an error.
            if (donors.contains(f.normalize())) continue;
            String name = nameOf(f);
            // The first source in sorted order keeps the name; each later one is reported and
            // skipped.
            if (models.containsKey(name)) {
                errors.add(name + ": two files have this name; " + folder.relativize(f) + " is skipped");
                continue;
            }
            Spec spec = specs.get(f);
            // Quality is applied before hashing, and the resulting numbers are appended to the
            // hashed text, so changing quality invalidates the cache.
            quality.apply(name, spec);
            try {
                String hash = hash(f, specText.get(f) + "\n#quality " + spec.triangles + " " + spec.textureWidth, spec);
                Path dir = cache.resolve(name);
                Path mf = dir.resolve("manifest.json");
                Manifest manifest = null;
                if (Files.exists(mf)) {
                    Manifest old = Manifest.fromJson(Files.readString(mf));
                    // The cached bake is reused only when the hash and bake version both match; an
                    // unreadable manifest that yields null forces a rebake.
                    if (old != null && hash.equals(old.hash) && old.version == Manifest.BAKE_VERSION) manifest = old;
                }
                if (manifest == null) {
                    long t0 = System.nanoTime();
                    Baker.Baked baked = Baker.bake(f, spec, name, log::info);
                    manifest = baked.manifest();
                    manifest.hash = hash;
                    // Regular files from the previous bake, including its manifest, are removed so
                    // that outputs of sub-models that no longer exist do not linger;
                    // subdirectories are kept.
                    if (Files.exists(dir))
                        try (Stream<Path> old = Files.list(dir)) {
                            for (Path p : old.toList()) if (Files.isRegularFile(p)) Files.delete(p);
                        }
                    Files.createDirectories(dir);
                    manifest.item = spec.item != null;
                    for (var e : baked.models().entrySet()) {
                        ObjCubed.Result r = e.getValue();
                        // Each sub-model key names its png, its json and the texture reference
                        // inside that json.
                        String tex = "3dengine:item/" + name + "/" + e.getKey();
                        Files.write(dir.resolve(e.getKey() + ".png"), r.png());
                        Files.writeString(dir.resolve(e.getKey() + ".json"), r.model(tex));
                        // One model file per equipment slot.
                        if (spec.item != null)
                            for (String slot : ObjCubed.SLOTS)
                                Files.writeString(dir.resolve(e.getKey() + "@" + slot + ".json"),
                                        r.slotModel(tex, slot, spec.item.get(slot)));
                    }
                    // The manifest is written last, so a bake that stops earlier leaves no
                    // manifest and is redone on the next load.
                    Files.writeString(mf, manifest.toJson());
                    log.info(String.format("Baked %s in %.1fs", name, (System.nanoTime() - t0) / 1e9));
                }
                // Both freshly baked and reused models reach this point.
                models.put(name, new LoadedModel(manifest, spec));
                entries.add(new PackBuilder.Entry(name, dir, manifest));
            } catch (Exception e) {
                // Any failure, whether in I/O, hashing or baking, is recorded and the loop moves
                // on to the next source.
                errors.add(name + ": " + e.getMessage());
                log.warning("Couldn't bake " + folder.relativize(f) + ": " + e);
            }
        }
        return new Loaded(models, entries, errors);
    }

    /**
     * Unzip every archive sitting in the models folder, next to where it was.
     * Anything already unpacked is left alone.
     */
    private void unzipDownloads() throws IOException {
        List<Path> zips;
        try (Stream<Path> s = Files.walk(folder)) {
            zips = s.filter(Files::isRegularFile).filter(p -> ext(p).equals("zip")).sorted().toList();
        }
        for (Path zip : zips) {
            // x.zip unpacks into a sibling folder x, and the mere existence of that folder marks
            // the archive as handled.
            Path into = zip.resolveSibling(base(zip));
            if (Files.exists(into)) continue;
            int count = 0;
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
                ZipEntry e;
                while ((e = in.getNextEntry()) != null) {
                    Path to = into.resolve(e.getName()).normalize();
                    if (!to.startsWith(into)) continue; // a tree that climbs out of the folder
                    if (e.isDirectory()) Files.createDirectories(to);
                    else {
                        Files.createDirectories(to.getParent());
                        // Copies only the current entry's bytes from the shared stream.
                        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                        count++;
                    }
                }
            } catch (IOException e) {
                log.warning("Couldn't unpack " + folder.relativize(zip) + ": " + e.getMessage());
                // An archive that cannot be read is logged and skipped, and the remaining archives
                // are still processed.
                continue;
            }
            log.info("Unpacked " + folder.relativize(zip) + " (" + count + " files)");
        }
    }

    /** The model's name doubles as its resource location, so care is taken of the separators. */
    String nameOf(Path f) {
        // Backslashes become slashes so that names match across operating systems.
        String rel = folder.relativize(f).toString().replace('\\', '/');
        // Drops the extension and its dot: "cars/Red Truck.glb" becomes "cars/Red Truck", then
        // "cars/red_truck" after the step below.
        rel = rel.substring(0, rel.length() - ext(f).length() - 1);
        // A file named scene takes the name of its folder, so "tank/scene.gltf" becomes "tank".
        if (rel.endsWith("/scene")) rel = rel.substring(0, rel.length() - "/scene".length());
        // Each run of characters outside the allowed set collapses into a single underscore.
        return rel.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]+", "_");
    }

    private static String ext(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // Lowercased text after the last dot, or an empty string when the name has no dot.
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String base(Path p) {
        String n = p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // Strips only the last extension, so "a.b.c" gives "a.b".
        return dot < 0 ? n : n.substring(0, dot);
    }

    /**
     * The bake is a function of the source, the build recipe, any animation donor, and the
     * sidecar files of an obj or gltf source.
     */
    private static String hash(Path f, String specText, Spec spec) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(Files.readAllBytes(f));
        md.update(specText.getBytes(StandardCharsets.UTF_8));
        if (spec.animationsFrom != null) {
            Path other = f.getParent().resolve(spec.animationsFrom).normalize();
            // A missing donor adds nothing to the hash.
            if (Files.exists(other)) md.update(Files.readAllBytes(other));
        }
        // For obj and gltf sources, every sibling mtl, bin or image file whose base name starts
        // with the source's base name is hashed in sorted order, so "car.obj" also covers
        // "car_red.png".
        if (f.toString().toLowerCase(Locale.ROOT).endsWith(".obj")
                || f.toString().toLowerCase(Locale.ROOT).endsWith(".gltf"))
            try (Stream<Path> s = Files.list(f.getParent())) {
                for (Path p : s.sorted().toList()) {
                    String e = ext(p);
                    if (base(p).startsWith(base(f)) && (e.equals("mtl") || e.equals("bin") || e.equals("png")
                            || e.equals("jpg") || e.equals("jpeg"))) md.update(Files.readAllBytes(p));
                }
            }
        md.update("bake5".getBytes(StandardCharsets.UTF_8)); // bake format version
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, which gives a 40-character string for SHA-1.
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
