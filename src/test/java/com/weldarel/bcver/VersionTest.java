/*
 * Tests for VersionNumber and VersionRange. parse accepts only two integers joined by a dot, such
 * as major.minor. compareTo orders by major version before minor version. A VersionRange can be
 * grown by a single version or by another range, and an empty range leaves it unchanged.
 */
package com.weldarel.bcver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The version rules the limits rest on: VersionNumber parsing and ordering, VersionRange merging.
 */
public class VersionTest {
    @Test
    public void parse() {
        VersionNumber v = VersionNumber.parse("52.3");
        assertEquals(52, v.getMajor());
        assertEquals(3, v.getMinor());
        // Rejected in order: a missing minor part, a third part, and parts that are not numbers.
        String[] bad = {"52", "1.2.3", "a.b"};
        for (int i = 0; i < bad.length; i++) {
            try {
                VersionNumber.parse(bad[i]);
                fail(bad[i]);
            } catch (BcVerException expected) {
            }
        }
    }

    @Test
    public void majorOrdersBeforeMinor() {
        assertTrue(VersionNumber.parse("52.3").compareTo(VersionNumber.parse("53.0")) < 0);
        assertTrue(VersionNumber.parse("52.3").compareTo(VersionNumber.parse("52.0")) > 0);
        // The one-argument constructor gives minor 0, so it compares equal to 52.0.
        assertEquals(0, VersionNumber.parse("52.0").compareTo(new VersionNumber(52)));
    }

    @Test
    public void rangeMerging() {
        VersionRange range = new VersionRange();
        // Merging an empty range into an empty one keeps it empty rather than giving it bounds.
        range.add(new VersionRange());
        assertEquals("empty", range.toString());
        range.add(VersionNumber.parse("50.0"));
        assertEquals("50.0 -- 50.0", range.toString());
        VersionRange other = new VersionRange();
        other.add(VersionNumber.parse("49.0"));
        VersionRange wide = new VersionRange();
        wide.add(VersionNumber.parse("52.0"));
        wide.add(other);
        // wide already holds 49.0 from other, so merging it into 50.0 -- 50.0 widens both ends at
        // once.
        range.add(wide);
        assertEquals("49.0 -- 52.0", range.toString());
    }
}
