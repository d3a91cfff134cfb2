package ai.resourcepack.engine3d.bake.mesh;

import ai.resourcepack.engine3d.bake.ObjCubed;
import ai.resourcepack.engine3d.bake.rig.Rig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * One image covers the whole model. Every distinct texture is copied into its own square cell, and
 * a vertex's u,v is rewritten to sit inside the cell of the material it is painted with.
 *
 * <p>v is flipped on the way out: the source puts v = 0 at the top, the output at the bottom.</p>
 *
 * <p>A material with no image (a plain colour) gets a single-colour swatch instead of being dropped,
 * so its colour survives the bake.</p>
 */
public final class Atlas {

    public final ObjCubed.Image image;

    /** uv[vertex]: [u, v] in 0..1, with v already flipped. */
    private final double[][] uv;

    private Atlas(ObjCubed.Image image, double[][] uv) {
        this.image = image;
        this.uv = uv;
    }

    public double[] uvOf(int v) {
        return uv[v];
    }

    /**
     * Each tris entry is [a, b, c, material]. The atlas is width pixels wide, and its height
     * follows from how many cells are needed.
     */
    public static Atlas build(final Rig rig, final List<int[]> tris, final int width) throws IOException {
        final List<Rig.Material> mats = rig.materials;

        // Only materials something is actually painted with get a cell, in the order they appear.
        // The same texture reused across materials shares one cell.
        final Set<Integer> used = new LinkedHashSet<>();
        for (final int[] t : tris) used.add(t[3]);

        final List<byte[]> images = new ArrayList<>();
        final Map<Integer, Integer> cellOfMaterial = new HashMap<>();
        final List<Integer> swatches = new ArrayList<>();
        for (final int mi : used) {
            final byte[] img = mats.get(mi).image();
            if (img == null) { swatches.add(mi); continue; }
            int found = -1;
            // Compared by reference. Two materials holding the same array share a cell, but equal
            // bytes in separate arrays get separate cells.
            for (int k = 0; k < images.size(); k++) if (images.get(k) == img) found = k;
            if (found < 0) { found = images.size(); images.add(img); }
            cellOfMaterial.put(mi, found);
        }
        // All swatches together take one extra cell. Example: 5 textures plus swatches is 6 cells,
        // so per = 3. With width 512 that gives cell = 170, rows = 2 and height = 340; the 2
        // leftover columns on the right are never written.
        final int cells = images.size() + (swatches.isEmpty() ? 0 : 1);
        final int per = (int) Math.ceil(Math.sqrt(cells));
        final int cell = width / per;
        final int rows = (cells + per - 1) / per;
        final int height = Math.max(1, rows * cell);

        final byte[] data = new byte[width * height * 4];
        // Pixels no cell covers stay opaque white.
        Arrays.fill(data, (byte) 0xFF);

        // Each texture is scaled to its cell by averaging the source pixels it covers.
        //
        // A tint factor is given in linear light, so it is converted to sRGB before it scales the
        // texture. Only the first material found for a cell decides its tint.
        for (int k = 0; k < images.size(); k++) {
            final BufferedImage src = ImageIO.read(
                new MemoryCacheImageInputStream(new ByteArrayInputStream(images.get(k))));
            if (src == null) throw new IOException("A texture isn't a PNG or JPEG");
            final int[] px = resample(src, cell, cell);
            final double[] f = { 1, 1, 1 };
            // cellOfMaterial is a HashMap, so when several materials share a cell, the one whose
            // tint wins depends on hash order, not on the order of use.
            for (final var e : cellOfMaterial.entrySet()) {
                if (e.getValue() != k) continue;
                final double[] fac = mats.get(e.getKey()).factor();
                // Factors at or above 0.999 count as exactly 1, so an untinted texture keeps its
                // bytes.
                for (int c = 0; c < 3; c++) f[c] = fac[c] >= 0.999 ? 1.0 : toSrgb(fac[c]) / 255.0;
                break;
            }
            // Cells fill row by row: with per = 3, cell k = 4 is column 1, row 1.
            final int ox = (k % per) * cell, oy = (k / per) * cell;
            for (int y = 0; y < cell; y++)
                for (int x = 0; x < cell; x++) {
                    final int rgb = px[y * cell + x];
                    // RGBA, 4 bytes per pixel, rows top to bottom. Values above 127 wrap to
                    // negative bytes, which is the unsigned value's bit pattern.
                    final int d = ((oy + y) * width + ox + x) * 4;
                    data[d]     = (byte) Math.round(((rgb >> 16) & 255) * f[0]);
                    data[d + 1] = (byte) Math.round(((rgb >> 8)  & 255) * f[1]);
                    data[d + 2] = (byte) Math.round(( rgb        & 255) * f[2]);
                    data[d + 3] = (byte) 0xFF;
                }
        }

        // The swatches share the last cell, each flooding a small square of it. A vertex samples
        // its middle, and the middle is the same colour everywhere in its square.
        final Map<Integer, double[]> swatchAt = new HashMap<>();
        if (!swatches.isEmpty()) {
            final int k = images.size();
            final int ox = (k % per) * cell, oy = (k / per) * cell;
            final int grid = (int) Math.ceil(Math.sqrt(swatches.size()));
            // At least one pixel, even if the cell is narrower than the grid.
            final int sub = Math.max(1, cell / grid);
            for (int s = 0; s < swatches.size(); s++) {
                final double[] fac = mats.get(swatches.get(s)).factor();
                final int sx = ox + (s % grid) * sub, sy = oy + (s / grid) * sub;
                for (int y = 0; y < sub; y++)
                    for (int x = 0; x < sub; x++) {
                        final int d = ((sy + y) * width + sx + x) * 4;
                        for (int c = 0; c < 3; c++) data[d + c] = (byte) toSrgb(fac[c]);
                        data[d + 3] = (byte) 0xFF;
                    }
                // Stored in atlas pixels; converted to 0..1 with the rest below.
                swatchAt.put(swatches.get(s), new double[] { sx + sub / 2.0, sy + sub / 2.0 });
            }
        }

        // Which material each vertex is painted with: that of the last triangle touching it.
        final int[] matOf = new int[rig.verts.size()];
        // A vertex in no triangle keeps material 0.
        for (final int[] t : tris) for (int k = 0; k < 3; k++) matOf[t[k]] = t[3];

        // Half a texel off the edge: linear filtering otherwise reads the neighbouring cell at the
        // borders of the island.
        final double inset = 0.5;
        final double[][] uv = new double[rig.verts.size()][];
        for (int v = 0; v < uv.length; v++) {
            final int mi = matOf[v];
            final Integer c = cellOfMaterial.get(mi);
            final double px, py;
            if (c == null) {
                // A colour swatch: every vertex of this material samples the middle of its square.
                final double[] at = swatchAt.getOrDefault(mi, new double[] { 0.5, 0.5 });
                px = at[0]; py = at[1];
            } else {
                final int ox = (c % per) * cell, oy = (c / per) * cell;
                final double[] src = rig.verts.get(v).uv;
                // Clamped to 0..1: a repeating texture is not tiled.
                final double cu = Math.min(1, Math.max(0, src[0]));
                final double cv = Math.min(1, Math.max(0, src[1]));
                // With cell = 170, u = 0 lands at ox + 0.5 and u = 1 at ox + 169.5, the centres of
                // the cell's first and last texels.
                px = ox + inset + cu * (cell - 2 * inset);
                py = oy + inset + cv * (cell - 2 * inset);
            }
            uv[v] = new double[] { px / width, 1.0 - py / height };
        }

        return new Atlas(new ObjCubed.Image(width, height, data), uv);
    }

    /** Box-filter scaling: each output pixel averages the source pixels it covers. */
    private static int[] resample(final BufferedImage img, final int w, final int h) {
        final int iw = img.getWidth(), ih = img.getHeight();
        final int[] src = img.getRGB(0, 0, iw, ih, null, 0, iw);
        final int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Source rows y0..y1-1 feed output row y. y1 is at least y0 + 1, so upscaling repeats
            // the nearest row. Example: ih = 4, h = 2 maps row 0 to source rows 0..1.
            final int y0 = (int) Math.floor(y * (double) ih / h);
            final int y1 = Math.max(y0 + 1, (int) Math.floor((y + 1) * (double) ih / h));
            for (int x = 0; x < w; x++) {
                final int x0 = (int) Math.floor(x * (double) iw / w);
                final int x1 = Math.max(x0 + 1, (int) Math.floor((x + 1) * (double) iw / w));
                long r = 0, g = 0, b = 0; int n = 0;
                for (int sy = y0; sy < y1 && sy < ih; sy++)
                    for (int sx = x0; sx < x1 && sx < iw; sx++) {
                        final int p = src[sy * iw + sx];
                        // sRGB stored, so this averages gamma values.
                        r += (p >> 16) & 255; g += (p >> 8) & 255; b += p & 255; n++;
                    }
                if (n == 0) n = 1;
                // Alpha is dropped; a transparent source pixel contributes its stored colour.
                out[y * w + x] = (int) (Math.round((double) r / n) << 16 | Math.round((double) g / n) << 8
                                      | Math.round((double) b / n));
            }
        }
        return out;
    }

    private static int toSrgb(final double c) {
        // Linear-to-sRGB transfer, clamped to 0..1 before scaling. Example: 0.5 gives 188.
        final double v = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        return (int) Math.round(255 * Math.min(1, Math.max(0, v)));
    }
}
