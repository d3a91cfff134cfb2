package ai.resourcepack.engine3d.libs.common.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Numeric dotted-version comparison (SemVer-lite). */
public final class Versions {
    /** A plausible version string: short and limited to safe characters. */
    private static final Pattern WELL_FORMED = Pattern.compile("[0-9A-Za-z.+_-]{1,32}");

    private Versions() {
    }

    /**
     * False for null; otherwise 1 to 32 characters from the allowed set, with no trimming.
     */
    public static boolean wellFormed(String value) {
        return value != null && WELL_FORMED.matcher(value).matches();
    }

    /** True when {@code candidate} is a strictly newer release than {@code running}.
     *  Compared numerically, so {@code 1.10.0} beats {@code 1.9.0} (plain string
     *  comparison gets that wrong). A leading {@code v} is ignored; a pre-release suffix
     *  ranks below its release ({@code 3.1.0 > 3.1.0-beta}). Anything unparseable is
     *  "not newer" on purpose: never nag on junk input. */
    public static boolean isNewer(String candidate, String running) {
        Parsed ahead = parse(candidate);
        Parsed behind = parse(running);
        if (ahead == null || behind == null) {
            return false;
        }
        return compare(ahead, behind) > 0;
    }

    private static int compare(Parsed a, Parsed b) {
        // Missing components count as zero, so 1.2 and 1.2.0 compare equal.
        int length = Math.max(a.numbers.size(), b.numbers.size());
        for (int i = 0; i < length; i++) {
            long left = i < a.numbers.size() ? a.numbers.get(i) : 0;
            long right = i < b.numbers.size() ? b.numbers.get(i) : 0;
            if (left != right) {
                return Long.compare(left, right);
            }
        }
        // numbers equal: a pre-release suffix ranks below the plain release
        if (a.suffix.isEmpty() != b.suffix.isEmpty()) {
            return a.suffix.isEmpty() ? 1 : -1;
        }
        return 0;
    }

    private static Parsed parse(String version) {
        if (version == null) {
            return null;
        }
        String text = version.trim();
        if (text.startsWith("v") || text.startsWith("V")) {
            text = text.substring(1);
        }
        List<Long> numbers = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            int start = i;
            while (i < text.length() && Character.isDigit(text.charAt(i))) {
                i++;
            }
            // Parsing stops at a non-digit or at a run longer than 18 digits, which keeps
            // Long.parseLong below the 19-digit long range.
            if (i == start || i - start > 18) {
                break;
            }
            numbers.add(Long.parseLong(text.substring(start, i)));
            if (i < text.length() && text.charAt(i) == '.') {
                i++;
            } else {
                break;
            }
        }
        // The suffix is whatever follows the parsed numbers: "v1.2.3-beta" gives [1, 2, 3] and
        // "-beta". Input with no leading number, such as "beta", gives null.
        return numbers.isEmpty() ? null : new Parsed(numbers, text.substring(i));
    }

    private static final class Parsed {
        final List<Long> numbers;
        final String suffix;

        Parsed(List<Long> numbers, String suffix) {
            this.numbers = numbers;
            this.suffix = suffix;
        }
    }
}
