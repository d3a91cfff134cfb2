/*
 * Checks the version ordering and the well-formedness filter of Versions against fixed pairs of
 * strings. Each assertion stands alone, and no state is shared between the two tests.
 */
package ai.resourcepack.engine3d.libs.common.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/** The ordering the update check (J3) rests on. */
class VersionsTest {
    @Test
    @DisplayName("J3 rule: numeric parts compare as numbers, missing ones as zero, a pre-release below its release")
    void newerComparesNumericallyWithPreReleasesBelowReleases() {
        // "1.10.0" beats "1.9.0" because 10 > 9 as numbers, even though the text "1.1" would sort
        // before "1.9".
        assertTrue(Versions.isNewer("1.10.0", "1.9.0"));
        assertFalse(Versions.isNewer("1.9.0", "1.10.0"));
        assertTrue(Versions.isNewer("2.0", "1.99.99"));
        // The missing third part of "1.2" reads as 0, so 1.2 and 1.2.0 are equal and neither is
        // newer; the next line checks the other way round.
        assertFalse(Versions.isNewer("1.2", "1.2.0"));
        assertFalse(Versions.isNewer("1.2.0", "1.2"));
        assertTrue(Versions.isNewer("1.2.0.1", "1.2"));
        assertFalse(Versions.isNewer("1.0.0", "1.0.0"));
        // With equal numbers, the version carrying a suffix ranks lower. A higher patch number
        // still wins even with a suffix, as "3.1.1-beta" over "3.1.0" shows.
        assertTrue(Versions.isNewer("3.1.0", "3.1.0-beta"));
        assertFalse(Versions.isNewer("3.1.0-beta", "3.1.0"));
        assertTrue(Versions.isNewer("3.1.1-beta", "3.1.0"));
        // A leading lowercase v is taken. The uppercase form against the same number is not
        // reported newer.
        assertTrue(Versions.isNewer("v1.2.1", "1.2.0"));
        assertFalse(Versions.isNewer("V1.2.0", "1.2.0"));
    }

    @Test
    @DisplayName("J3 rule: junk is never newer, and only short plain answers are taken from the listing")
    void junkIsNeverNewerAndOnlyPlainAnswersAreWellFormed() {
        // Text without numbers, or null, on either side answers false rather than failing.
        assertFalse(Versions.isNewer("beta", "1.0.0"));
        assertFalse(Versions.isNewer("2.0.0", "snapshot"));
        assertFalse(Versions.isNewer(null, "1.0.0"));
        assertTrue(Versions.wellFormed("1.0.0-rc.1+build_7"));
        assertFalse(Versions.wellFormed(null));
        assertFalse(Versions.wellFormed(""));
        assertFalse(Versions.wellFormed(" 1.0"));
        assertFalse(Versions.wellFormed("<html>1.0</html>"));
        // 33 characters are refused and 32 are taken, so the length limit sits at exactly 32.
        assertFalse(Versions.wellFormed("1".repeat(33)));
        assertTrue(Versions.wellFormed("1".repeat(32)));
    }
}
