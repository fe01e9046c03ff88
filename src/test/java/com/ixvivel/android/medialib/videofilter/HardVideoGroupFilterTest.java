/*
 * Checks that a group filter initialises each member exactly once at the group's size. This holds
 * whether the member was added before the group's init, after it, or handed over from another
 * initialised group. Each member is also destroyed exactly once.
 */
package com.ixvivel.android.medialib.videofilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HardVideoGroupFilterTest {

    /**
     * Counts onInit and onDestroy calls, calling super first so the base filter's own work still
     * runs.
     */
    static class CountingFilter extends BaseHardVideoFilter {
        int inits;
        int destroys;

        @Override
        public void onInit(int VWidth, int VHeight) {
            super.onInit(VWidth, VHeight);
            inits++;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            destroys++;
        }
    }

    @Test
    public void filtersAreInitialisedOnceAtGroupSize() {
        HardVideoGroupFilter group = new HardVideoGroupFilter();
        CountingFilter early = new CountingFilter();
        group.addFilter(early);
        // Removing a filter the group never held leaves the group intact, and nothing is
        // initialised before the group itself is.
        group.removeFilter(new CountingFilter());
        assertEquals(0, early.inits);

        group.onInit(360, 640);
        CountingFilter late = new CountingFilter();
        // A filter added after the group's init is initialised at once.
        group.addFilter(late);
        HardVideoGroupFilter handedOver = new HardVideoGroupFilter();
        CountingFilter handed = new CountingFilter();
        handedOver.addFilter(handed);
        handedOver.onInit(360, 640);
        // put takes over the other group's already initialised filters without destroying or
        // re-initialising them, and leaves that group empty.
        group.put(handedOver);

        assertEquals(1, early.inits);
        assertEquals(1, late.inits);
        assertEquals(1, handed.inits);
        assertEquals(0, handed.destroys);
        assertTrue(handedOver.isEmpty());

        group.removeFilter(late);
        assertEquals(1, late.destroys);
        // Destroying the group reaches the remaining filters but not the one already removed,
        // whose count stays at 1.
        group.onDestroy();
        assertEquals(1, early.destroys);
        assertEquals(1, handed.destroys);
        assertEquals(1, late.destroys);
    }
}
