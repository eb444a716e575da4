/*
 * Checks SortTypeUtils against the default quote columns. Each id must map to a nonzero sort code
 * unique within the set and have a non-empty title, and asking for descending must OR 0x80 into
 * the code.
 */
package com.sellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SortTypeUtilsTest {

    /** The quote columns QlMobileApp saves by default (initHybjFiled / initTxbjFiled). */
    private static final int[] DEFAULT_COLUMNS = {5, 17, 23, 6, 160, 0x48, 0x49, 0xB6, 0xB2, 0xB3,
            0xB1, 0xB4, 0xB5, 0xAB, 0xB7, 0xAC, 0xAD, 0xAE, 0xAF, 0xB0};

    @Test
    public void everyDefaultColumnHasItsOwnCodeTitleAndDescendingBit() {
        Set<Integer> codes = new HashSet<>();
        for (int id : DEFAULT_COLUMNS) {
            int code = SortTypeUtils.getSortType(id, false);
            assertNotEquals("id " + id, 0, code);
            // Set.add returns false on a repeat, so two columns sharing a code fail with the id in
            // the message.
            assertTrue("id " + id, codes.add(code));
            // Descending is the ascending code with bit 0x80 set: id 17 gives 2 ascending and 2 |
            // 0x80 = 130 descending.
            assertEquals(code | 0x80, SortTypeUtils.getSortType(id, true));
            assertFalse("id " + id, SortTypeUtils.getSortName(id).isEmpty());
        }
        assertEquals(3, SortTypeUtils.getSortType(5, false));
        assertEquals(2 | 0x80, SortTypeUtils.getSortType(17, true));
        assertEquals("涨跌", SortTypeUtils.getSortName(17));
        // An id without a code stays 0, descending or not.
        assertEquals(0, SortTypeUtils.getSortType(999, true));
    }
}
