package ai.resourcepack.engine3d.bake;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Bakes an animated mesh into one OBJCubed-format texture: a header, one texel per face, the
 * source image, then the positions, UVs and per-vertex indices, plus the matching item-model
 * elements.
 */
public final class ObjCubed {

  private ObjCubed() {
  }


  /**
   * An 8-bit RGBA image.
   *
   * @param width  pixel width.
   * @param height pixel height.
   * @param rgba   {@code width * height * 4} bytes, row-major.
   */
  public record Image(int width, int height, byte[] rgba) {
  }


  /** The item display slots written into every model. */
  public static final String[] SLOTS = {
    "thirdperson_righthand", "thirdperson_lefthand", "firstperson_righthand",
    "firstperson_lefthand", "head", "ground", "fixed", "on_shelf"};

  /** The animation clock source, packed into the header. */
  public enum Clock {
    DIRECT(0), TIME(1);

    final int code;

    Clock(int code) {
      this.code = code;
    }
  }

  /** The encoded texture and its item-model elements. */
  public record Result(byte[] png, int width, int height, int faces, int frames, JsonArray elements) {

    /** The item model with identity displays in every slot. */
    public String model(String textureRef) {
      return slotModel(textureRef, null, null);
    }

    /**
     * The item model with {@code calibration} as the display of slot {@code calibrate}; ground and
     * on-shelf elements are raised eight units, and hand, ground and shelf slots sample a narrowed,
     * slot-shifted UV.
     */
    public String slotModel(String textureRef, String calibrate, double[][] calibration) {
      JsonObject textures = new JsonObject();
      textures.addProperty("0", textureRef);
      textures.addProperty("particle", textureRef);

      JsonObject display = new JsonObject();
      for (String slot : SLOTS) {
        // Only the slot named calibrate gets calibration. A null calibration still yields
        // identity.
        display.add(slot, display(slot.equals(calibrate) ? calibration : null));
      }

      JsonObject model = new JsonObject();
      model.add("textures", textures);
      model.add("elements", calibrate == null ? elements : calibrated(calibrate));
      model.add("display", display);
      return model.toString();
    }

    private JsonArray calibrated(String slot) {
      // Third-person slots get neither lift nor UV shift and reuse the original elements.
      int lift = slot.equals("ground") || slot.equals("on_shelf") ? 8 : 0;
      int id = switch (slot) {
        case "firstperson_righthand" -> 1;
        case "firstperson_lefthand" -> 2;
        case "ground" -> 3;
        case "on_shelf" -> 4;
        default -> 0;
      };
      if (lift == 0 && id == 0) {
        return elements;
      }
      JsonArray out = new JsonArray();
      for (JsonElement e : elements) {
        // A deep copy, so the elements of the plain model are not changed.
        JsonObject el = e.getAsJsonObject().deepCopy();
        if (lift != 0) {
          for (String k : new String[]{"from", "to"}) {
            JsonArray v = el.getAsJsonArray(k);
            v.set(1, new JsonPrimitive(v.get(1).getAsDouble() + lift));
          }
        }
        if (id != 0) {
          JsonObject north = el.getAsJsonObject("faces").getAsJsonObject("north");
          JsonArray uv = north.getAsJsonArray("uv");
          double u0 = uv.get(0).getAsDouble(), u1 = uv.get(2).getAsDouble();
          // The encoded UV spans 0.8 texel, so this recovers one texel's width. This relies on
          // elements built by encode.
          double texel = (u1 - u0) / 0.8;
          // The centre moves id * 0.035 texel right of the texel middle, and the new span is 0.4
          // texel wide.
          double mid = u0 - 0.1 * texel + (0.5 + id * 0.035) * texel;
          uv.set(0, new JsonPrimitive(mid - 0.2 * texel));
          uv.set(2, new JsonPrimitive(mid + 0.2 * texel));
        }
        out.add(el);
      }
      return out;
    }

    /** The given rotation/translation/scale display, or identity when {@code null}. */
    private static JsonObject display(double[][] display) {
      JsonObject d = new JsonObject();
      d.add("rotation", array(display != null ? display[0] : new double[]{0, 0, 0}));
      d.add("translation", array(display != null ? display[1] : new double[]{0, 0, 0}));
      d.add("scale", array(display != null ? display[2] : new double[]{1, 1, 1}));
      return d;
    }
  }


  /** Writes one RGBA texel, ignoring coordinates outside the texture. */
  @FunctionalInterface
  private interface Put {
    void at(int x, int y, int r, int g, int b, int a);
  }

  /** Encodes with an icon scale of 1. */
  public static Result encode(List<double[][]> frames, double[][] uvs, int[][] faces, Image texture, int fps, Clock clock) {
    return encode(frames, uvs, faces, texture, fps, clock, 1);
  }

  /**
   * {@code frames} are the per-frame vertex positions, {@code uvs} per-vertex {@code {u, v}},
   * {@code faces} triangle or quad vertex indices into both; triangles repeat their last vertex.
   */
  public static Result encode(List<double[][]> frames, double[][] uvs, int[][] faces, Image texture, int fps, Clock clock, double iconScale) {
    // frames must be non-empty, because the bounds are read from frame 0.
    int frameCount = frames.size();
    int faceCount = faces.length;
    if (faceCount == 0) {
      throw new IllegalArgumentException("No faces");
    }
    int tw = texture.width, th = texture.height;
    // The header fills texels 0 to 15 of row 0, and put drops anything outside the texture, so a
    // narrower texture would lose header texels.
    if (tw < 16) {
      throw new IllegalArgumentException("The texture must be at least 16 pixels wide");
    }

    // Deduplicate rounded positions and UVs; every face is written as four vertices per frame.
    List<double[]> positions = new ArrayList<>();
    List<double[]> uvList = new ArrayList<>();
    Map<String, Integer> seenPositions = new HashMap<>();
    Map<String, Integer> seenUvs = new HashMap<>();
    // There are four vertex slots per face.
    int vertexCount = faceCount * 4;
    int[] vertPos = new int[vertexCount * frameCount];
    int[] vertUv = new int[vertexCount * frameCount];
    int vi = 0;
    String[] keys = new String[uvs.length];
    double[][] qUv = new double[uvs.length][];
    for (int i = 0; i < uvs.length; i++) {
      double u = round(uvs[i][0], 6), v = round(uvs[i][1], 6);
      qUv[i] = new double[]{u, v};
      keys[i] = "%.8f,%.8f".formatted(u, v);
    }
    for (double[][] frame : frames) {
      for (int[] face : faces) {
        // A triangle {a, b, c} is emitted as a, b, c, c. Vertices beyond the fourth are ignored.
        int n = Math.min(4, face.length);
        for (int k = 0; k < 4; k++) {
          int v = face[k < n ? k : n - 1];
          double[] p = frame[v];
          // Rounding to 5 places merges near-equal positions. round also turns -0.0 into 0, so
          // both produce the same string key.
          double x = round(p[0], 5), y = round(p[1], 5), z = round(p[2], 5);
          String pk = x + "," + y + "," + z;
          Integer pi = seenPositions.get(pk);
          if (pi == null) {
            pi = positions.size();
            seenPositions.put(pk, pi);
            positions.add(new double[]{x, y, z});
          }
          Integer ui = seenUvs.get(keys[v]);
          if (ui == null) {
            ui = uvList.size();
            seenUvs.put(keys[v], ui);
            uvList.add(qUv[v]);
          }
          vertPos[vi] = pi;
          vertUv[vi] = ui;
          vi++;
        }
      }
    }

    int headerRows = 2;
    int uvRows = ceilDiv(faceCount, tw);
    int textureRows = th;
    int pRows = ceilDiv(positions.size() * 3, tw), tRows = ceilDiv(uvList.size() * 2, tw);
    // Each vertex takes two texels, one for the position index and one for the UV index.
    int vRows = ceilDiv(vi * 2, tw);

    // Positions (y lowered by half a unit) must fit the signed fixed-point range.
    for (double[] p : positions) {
      for (int a = 0; a < 3; a++) {
        double w = p[a] - (a == 1 ? 0.5 : 0);
        // The negated comparisons also reject NaN. The range [-128, 128) is what a 24-bit value
        // with 16 fraction bits, offset by 2^23, can hold.
        if (!(w >= -128) || !(w < 128)) {
          throw new IllegalArgumentException("The model reaches past 128 blocks from its centre");
        }
      }
    }
    // Indices are written as 24-bit texels.
    if (positions.size() > 0xFFFFFF || uvList.size() > 0xFFFFFF) {
      throw new IllegalArgumentException("Too many vertices");
    }
    // pRows and tRows are written as 16-bit header fields.
    if (pRows > 0xFFFF || tRows > 0xFFFF) {
      throw new IllegalArgumentException("Too much data for the texture width: use fewer frames or triangles");
    }
    int rows = headerRows + uvRows + textureRows + pRows + tRows + vRows;
    // The height is rounded up to a multiple of 16, e.g. 37 rows becomes 48.
    int ty = ceilDiv(rows, 16) * 16;

    byte[] buf = new byte[tw * ty * 4];

    Put put = (x, y, r, g, b, a) -> {
      if (x < 0 || x >= tw || y < 0 || y >= ty) {
        return;
      }
      int i = (y * tw + x) * 4;
      buf[i] = (byte) r;
      buf[i + 1] = (byte) g;
      buf[i + 2] = (byte) b;
      buf[i + 3] = (byte) a;
    };

    // Row 0: header.
    int cb = clock.code << 6 | clock.code << 3 | clock.code;
    // An fps of 0 falls back to the frame count.
    int frameRate = fps == 0 ? frameCount : fps;
    int easing = 1, interpolation = 1;
    int autorotate = 3, visibility = 0x7;
    boolean autoplay = true;
    int textureCount = 1;
    put.at(0, 0, 12, 34, 56, 255);
    // Multi-byte fields are big-endian. The low bytes of th and vertexCount, and the low byte of
    // tRows, go into texel 7.
    put.at(1, 0, tw / 256, tw % 256, th / 256, 255);
    put.at(2, 0, vertexCount / 16777216 % 256, vertexCount / 65536 % 256, vertexCount / 256 % 256, 255);
    put.at(3, 0, frameCount / 65536 % 256, frameCount / 256 % 256, frameCount % 256, textureCount);
    // The alpha is a flag byte: 0x80 | 64 | 1 << 4 | 1 << 2 = 212 with the current settings.
    put.at(4, 0, frameRate / 65536 % 256, frameRate / 256 % 256, frameRate % 256, 0x80 | (autoplay ? 64 : 0) | (easing & 3) << 4 | (interpolation & 3) << 2 | easing >> 2 & 3);
    put.at(5, 0, pRows / 256 % 256, pRows % 256, tRows / 256 % 256, 255);
    put.at(6, 0, autorotate << 5 | visibility << 2 | cb / 256, cb % 256, 2, 255);
    put.at(7, 0, th % 256, vertexCount % 256, tRows % 256, 255);

    // Bounds of the first frame, centred for the pivot and shift.
    double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    // The bounds cover only vertices referenced by faces in frame 0, with y lowered by 0.5 exactly
    // as in the position data.
    for (int[] face : faces) {
      for (int v : face) {
        for (int a = 0; a < 3; a++) {
          double w = frames.get(0)[v][a] - (a == 1 ? 0.5 : 0);
          min[a] = Math.min(min[a], w);
          max[a] = Math.max(max[a], w);
        }
      }
    }
    // For example, iconScale 1 in [0, 4] quantizes to 16384, giving bytes 64, 0.
    int[] meshScale = q16(iconScale, 0, 4);
    int[] modelRotate = q16(0, 0, 360);
    int[][] mid = new int[3][], shift = new int[3][];
    for (int a = 0; a < 3; a++) {
      double c = (min[a] + max[a]) / 2.0;
      mid[a] = q16(c, -128, 128);
      // The shift is -centre * 16 clamped to [-128, 128], so a centre further than 8 from the
      // origin saturates.
      shift[a] = q16(-c * 16.0, -128, 128);
    }
    // Each 16-bit value alternates high and low bytes across two texels, three channels each.
    put.at(8, 0, meshScale[0], meshScale[1], meshScale[0], 255);
    put.at(9, 0, meshScale[1], meshScale[0], meshScale[1], 255);
    put.at(10, 0, shift[0][0], shift[0][1], shift[1][0], 255);
    put.at(11, 0, shift[1][1], shift[2][0], shift[2][1], 255);
    put.at(12, 0, modelRotate[0], modelRotate[1], modelRotate[0], 255);
    put.at(13, 0, modelRotate[1], modelRotate[0], modelRotate[1], 255);
    put.at(14, 0, mid[0][0], mid[0][1], mid[1][0], 255);
    put.at(15, 0, mid[1][1], mid[2][0], mid[2][1], 255);
    // Row 1: constant settings texels.
    for (int i = 0; i < tw; i++) {
      put.at(i, 1, 0, 0, 0, 255);
    }
    put.at(0, 1, 0, 0, 2, 255);
    put.at(1, 1, 0, 0, 2, 255);
    put.at(2, 1, 0, 0, 1, 255);
    put.at(3, 1, 0, 0, 1, 255);
    put.at(5, 1, 8, 0, 2, 255);
    JsonArray elements = new JsonArray();

    // One texel per face holding its own coordinates, sampled through its element's north-face UV.
    for (int i = 0; i < faceCount; i++) {
      // The face texel stores its own x and y as two 16-bit values in RGBA. For example, face 70
      // at tw 64 becomes px 6, py 3.
      int px = i % tw, py = i / tw + headerRows;
      put.at(px, py, px / 256 % 256, px % 256, py / 256 % 256, py % 256);
      JsonObject north = new JsonObject();
      // The UV covers only 0.1 to 0.9 of the texel, scaled to the 0 to 16 model UV range.
      north.add("uv", array((px + 0.1) * 16.0 / tw, (py + 0.1) * 16.0 / ty, (px + 0.9) * 16.0 / tw, (py + 0.9) * 16.0 / ty));
      north.addProperty("texture", "#0");
      north.addProperty("tintindex", 0);
      JsonObject faceObj = new JsonObject();
      faceObj.add("north", north);
      JsonObject element = new JsonObject();
      // Every element is the same 16 by 16 north face. Only its UV tells faces apart.
      element.add("from", array(8, 8, 8));
      element.add("to", array(24, 24, 8));
      element.add("faces", faceObj);
      elements.add(element);
    }

    // Texture: the source image, flipped vertically.
    int source = headerRows + uvRows;
    for (int y = 0; y < th; y++) {
      // Source row th - 1 is written first. rgba must hold at least th * tw * 4 bytes.
      int srcY = th - 1 - y;
      System.arraycopy(texture.rgba, srcY * tw * 4, buf, (source + y) * tw * 4, tw * 4);
    }
    // Positions: red, green, blue as big-endian 24-bit fixed point (16 fraction bits, offset by
    // 2^23), with y lowered by half a unit.
    int y0 = headerRows + uvRows + textureRows;
    for (int i = 0; i < positions.size(); i++) {
      double[] p = positions.get(i);
      for (int j = 0; j < 3; j++) {
        double off = j == 1 ? 0.5 : 0;
        // For example, x 1.0 gives 2^23 + 65536 = 0x810000, i.e. bytes 129, 0, 0. The range check
        // keeps v non-negative, so the cast floors.
        long v = (long) (8388608 + p[j] * 65536.0 - off * 65536.0);
        int q = i * 3 + j;
        put.at(q % tw, y0 + q / tw, (int) (v >> 16 & 0xFF), (int) (v >> 8 & 0xFF), (int) (v & 0xFF), 255);
      }
    }
    y0 += pRows;
    // UVs: clamped to [0, 1] and scaled to 16 bits.
    for (int i = 0; i < uvList.size(); i++) {
      double[] uv = uvList.get(i);
      for (int j = 0; j < 2; j++) {
        // The value is at most 65535, so red is always 0. For example, 0.5 gives 32767, i.e. 0,
        // 127, 255.
        long v = (long) (Math.max(0, Math.min(1, uv[j])) * 65535.0);
        int q = i * 2 + j;
        put.at(q % tw, y0 + q / tw, (int) (v >> 16 & 0xFF), (int) (v >> 8 & 0xFF), (int) (v & 0xFF), 255);
      }
    }
    y0 += tRows;
    // Vertices: a position index texel then a UV index texel, 24 bits apiece.
    for (int i = 0; i < vi; i++) {
      int q = i * 2;
      int p = vertPos[i], u = vertUv[i];
      // The earlier 0xFFFFFF check keeps both indices within these 24 bits.
      put.at(q % tw, y0 + q / tw, p >> 16 & 0xFF, p >> 8 & 0xFF, p & 0xFF, 255);
      q++;
      put.at(q % tw, y0 + q / tw, u >> 16 & 0xFF, u >> 8 & 0xFF, u & 0xFF, 255);
    }

    return new Result(png(tw, ty, buf), tw, ty, faceCount, frameCount, elements);
  }

  /** Clamps {@code v} to {@code [min, max]} and quantizes it into one unsigned 16-bit word, high byte first. */
  private static int[] q16(double v, double min, double max) {
    double c = Math.max(min, Math.min(max, v));
    int u = (int) Math.round((c - min) / (max - min) * 65535.0);
    return new int[]{u >> 8 & 0xFF, u & 0xFF};
  }

  private static double round(double v, int places) {
    double k = Math.pow(10, places);
    double r = Math.round(v * k) / k;
    // Without this, -0.0 and 0.0 would produce different dedup keys.
    return r == 0 ? 0 : r; // collapse -0.0
  }

  private static int ceilDiv(int a, int b) {
    return (a + b - 1) / b;
  }

  static JsonArray array(double... v) {
    JsonArray a = new JsonArray();
    for (double x : v) {
      // Integral values are written as integers, so JSON shows 8 rather than 8.0.
      if (x == Math.rint(x) && Math.abs(x) < 1e9) {
        a.add((long) x); // integral doubles as integers
      } else {
        a.add(x);
      }
    }
    return a;
  }

  /**
   * Encodes 8-bit RGBA as an unfiltered PNG.
   */
  public static byte[] png(int w, int h, byte[] rgba) {
    // Each scanline: filter byte 0 (None) + W*4 bytes.
    ByteArrayOutputStream raw = new ByteArrayOutputStream(h * (w * 4 + 1));
    for (int y = 0; y < h; y++) {
      raw.write(0);
      raw.write(rgba, y * w * 4, w * 4);
    }
    Deflater deflater = new Deflater(6);
    deflater.setInput(raw.toByteArray());
    deflater.finish();
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    byte[] chunk = new byte[65536];
    while (!deflater.finished()) {
      z.write(chunk, 0, deflater.deflate(chunk));
    }
    deflater.end();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    // IHDR holds bit depth 8, colour type 6 (RGBA), then zero compression, filter and interlace.
    ByteBuffer ihdr = ByteBuffer.allocate(13)
      .putInt(w).putInt(h).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
    chunk(out, "IHDR", ihdr.array());
    chunk(out, "IDAT", z.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    out.writeBytes(t);
    out.writeBytes(data);
    // The CRC covers the type and data but not the length.
    out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }
}
