/*
 * Checks the smoothing step uniforms a BeautyFilter sets on init for each level and frame size, in
 * test mode, and after a level change. steps() clears the recorded GL calls, initialises the
 * filter at the given size, checks the one-texel texOffset, and returns the Gaussian and bilateral
 * values.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import com.ixvivel.android.medialib.R;
import com.ixvivel.android.medialib.RecordingGLES20;
import com.ixvivel.android.medialib.util.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
@SuppressWarnings("deprecation")
public class BeautyFilterTest {

    /**
     * The Gaussian and bilateral steps that a level's filter sets at the given frame size.
     */
    private static float[] steps(BeautyFilter filter, int width, int height) {
        RecordingGLES20.reset();
        filter.onInit(width, height);
        assertArrayEquals(new float[]{1f / width, 1f / height}, RecordingGLES20.uniform("texOffset"), 0f);
        return new float[]{RecordingGLES20.uniform("p_k_ga")[0], RecordingGLES20.uniform("p_k_bi")[0]};
    }

    /**
     * Every level uses the same vertex shader and original_beauty_plus shader, so only the level
     * differs between filters.
     */
    private static BeautyFilter filter(int level) {
        return new BeautyFilter(level,
                ResourceHelper.getStringFromRaw(RuntimeEnvironment.getApplication().getResources(), R.raw.beauty_vertex),
                ResourceHelper.getStringFromRaw(RuntimeEnvironment.getApplication().getResources(),
                        R.raw.original_beauty_plus));
    }

    @Test
    public void levelsSetSmoothingFromFrameSize() {
        // At 1000x1000 the Gaussian step is 0.6 of the level's sharp base, the bilateral one 0.375
        // of its blur base, even-rounded above 2.
        assertArrayEquals(new float[]{3f, 1.125f}, steps(filter(1), 1000, 1000), 1e-5f);
        // Level 1's bilateral step of 1.125 is below 2 and stays unrounded, while the higher
        // levels give even values.
        assertArrayEquals(new float[]{3f, 4f}, steps(filter(2), 1000, 1000), 1e-5f);
        assertArrayEquals(new float[]{2.7f, 6f}, steps(filter(3), 1000, 1000), 1e-5f);
        assertArrayEquals(new float[]{2.1f, 10f}, steps(filter(4), 1000, 1000), 1e-5f);
        // Level 7 gives the same steps as level 3.
        assertArrayEquals(new float[]{2.7f, 6f}, steps(filter(7), 1000, 1000), 1e-5f);
        // Doubling both sides to 2000x2000 doubles both of level 3's steps: 2.7 becomes 5.4 and 6
        // becomes 12.
        assertArrayEquals(new float[]{5.4f, 12f}, steps(filter(3), 2000, 2000), 1e-5f);

        BeautyFilter testMode = filter(1);
        testMode.setBeautyTestMode(true);
        testMode.setR(2f);
        testMode.setG(8f);
        // In test mode, R and G replace the level's bases: 0.6 × 2 = 1.2, and 0.375 × 8 = 3, which
        // rounds to the even 4.
        assertArrayEquals(new float[]{1.2f, 4f}, steps(testMode, 1000, 1000), 1e-5f);

        BeautyFilter changed = filter(1);
        steps(changed, 1000, 1000);
        // The new level takes effect without another onInit: p_k_ga moves straight to level 4's
        // value of 2.1.
        changed.setBeautyLevel(4);
        assertEquals(2.1f, RecordingGLES20.uniform("p_k_ga")[0], 1e-5f);
    }
}
