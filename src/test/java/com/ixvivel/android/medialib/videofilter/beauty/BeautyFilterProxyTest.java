/*
 * Checks that BeautyFilterProxy builds the right filter for each pattern and level, passes setters
 * on to whichever filter is active, and restores defaults from the server parameters. A recording
 * GLES20 shadow captures the uniforms each draw sets. create() builds one effect wrapper per
 * pattern from raw shaders, initialises the proxy at 1280x720 and draws once. The tests then
 * switch pattern or level with active() and draw again before reading the recorded uniforms, or
 * the proxy's fields by reflection.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.content.res.Resources;
import android.util.SparseArray;

import com.ixvivel.android.medialib.R;
import com.ixvivel.android.medialib.RecordingGLES20;
import com.ixvivel.android.medialib.videocapture.gl.GLHelper;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyFilterProxy.EffectLevel;
import com.ixvivel.android.medialib.videofilter.beauty.BeautyFilterProxy.EffectPattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class BeautyFilterProxyTest {

    /**
     * Rows follow the pattern keys 0, 1 and 2, and columns hold the High then the Medium shader.
     * FILTERS uses the same layout, so the loop below uses row and column indices directly as
     * pattern and level.
     */
    private static final int[][] SHADERS = {
            {R.raw.custom_beauty_plus, R.raw.custom_beauty_minus},
            {R.raw.dispatch_beauty_plus, R.raw.dispatch_beauty_minus},
            {R.raw.original_beauty_plus, R.raw.original_beauty_minus},
    };

    private static final Class<?>[][] FILTERS = {
            {CustomBeautyPlusFilter.class, CustomBeautyMinusFilter.class},
            {DispatchBeautyPlusFilter.class, DispatchBeautyMinusFilter.class},
            {OriginalBeautyPlusFilter.class, OriginalBeautyMinusFilter.class},
    };

    private BeautyFilterProxy proxy;

    @Before
    public void setUp() {
        // Clearing the recorded calls keeps uniforms from an earlier test out of this test's
        // assertions.
        RecordingGLES20.reset();
    }

    private void create(int pattern, BeautyParams serverParams) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        SparseArray<EffectWrapper> effects = new SparseArray<>();
        for (int i = 0; i < SHADERS.length; i++) {
            // The same server params go to every pattern's wrapper, with the plus shader for High
            // and the minus shader for Medium.
            effects.put(i, EffectWrapper.build(serverParams)
                    .add(EffectLevel.High, resources, R.raw.beauty_vertex, SHADERS[i][0])
                    .add(EffectLevel.Medium, resources, R.raw.beauty_vertex, SHADERS[i][1]));
        }
        proxy = BeautyFilterProxy.create(EffectLevel.High, pattern, effects);
        proxy.onInit(1280, 720);
        // The first draw builds the filter for the starting pattern and level.
        draw();
    }

    private void draw() {
        proxy.onDraw(1, 2, GLHelper.getShapeVerticesBuffer(), GLHelper.getCameraTextureVerticesBuffer());
    }

    private static float uniform(String name) {
        return RecordingGLES20.uniform(name)[0];
    }

    @Test
    public void eachPatternAndLevelBuildsAndDrawsItsFilter() {
        create(EffectPattern.Custom, null);
        for (int pattern = 0; pattern < FILTERS.length; pattern++) {
            for (int level = 0; level < BeautyFilterProxy.LEVEL_COUNT; level++) {
                // Resetting before each draw leaves only the uniforms of the newly active filter
                // to check.
                RecordingGLES20.reset();
                proxy.active(level, pattern);
                draw();

                BaseHardVideoFilter filter = ReflectionHelpers.getField(proxy, "filter");
                assertEquals(FILTERS[pattern][level], filter.getClass());
                // Initialised means the program linked and, where the filter has them, the LUTs loaded.
                assertTrue(ReflectionHelpers.<Boolean>getField(filter, "mInitialized"));
                String shader = ReflectionHelpers.getField(filter, "mFragmentShader");
                // Every uniform name the filter sets must appear declared in its fragment shader
                // as " name;", so a uniform the shader doesn't declare fails here.
                for (String name : RecordingGLES20.uniformNames()) {
                    assertTrue(name, shader.contains(" " + name + ";"));
                }
                // texOffset is one texel, 1/1280 by 1/720, for the size given to onInit.
                assertArrayEquals(new float[]{1 / 1280f, 1 / 720f}, RecordingGLES20.uniform("texOffset"), 0f);
                assertTrue(uniform("p_k_bi") > 0);
            }
        }
    }

    @Test
    public void settersReachActiveFilterAndSurviveSwitch() {
        create(EffectPattern.Custom, null);
        proxy.setWhite(0.2f);
        proxy.setMixingRatio(0.3f);
        draw();
        // In the Custom filter, the white value lands in p_LUT_ratio1.
        assertEquals(0.2f, uniform("p_LUT_ratio1"), 0f);

        proxy.active(EffectLevel.High, EffectPattern.Dispatch);
        draw();
        // The mixing ratio set while Custom was active reaches Dispatch's p_LUT_ratio after the
        // switch.
        assertEquals(0.3f, uniform("p_LUT_ratio"), 0f);

        proxy.active(EffectLevel.Medium, EffectPattern.Custom);
        draw();
        assertEquals(0.2f, uniform("p_LUT_ratio1"), 0f);
        // Of the five current params, index 1 holds the white value and index 4 the mixing ratio
        // set above; the other three come from the defaults.
        assertArrayEquals(new float[]{0.59f, 0.2f, 0.79f, 0.34f, 0.3f}, proxy.getCurrentParams(), 0f);
    }

    @Test
    public void resetRestoresServerDefaults() {
        BeautyParams server = new BeautyParams();
        server.white = 0.5f;
        create(EffectPattern.Custom, server);
        proxy.setWhite(0.9f);
        // This change after create still shows in the reset below, so reset reads the server
        // object as it is at call time.
        server.white = 0.6f;

        // Reset returns four values, without the mixing ratio that getCurrentParams adds as a
        // fifth, and the white value it restores also becomes current.
        assertArrayEquals(new float[]{0.59f, 0.6f, 0.79f, 0.34f}, proxy.resetServerDefaultParams(), 0f);
        assertEquals(0.6f, proxy.getCurrentParams()[1], 0f);
        proxy.active(EffectLevel.High, EffectPattern.Original);
        draw();
        // With Original active, reset gives null even though its wrapper got the same server
        // params.
        assertNull(proxy.resetServerDefaultParams());
    }

    @Test
    public void patternWithoutEffectsBuildsNoFilter() {
        SparseArray<EffectWrapper> effects = new SparseArray<>();
        effects.put(EffectPattern.Custom, EffectWrapper.build(null).add(EffectLevel.High,
                RuntimeEnvironment.getApplication().getResources(), R.raw.beauty_vertex, R.raw.custom_beauty_plus));
        // Starting on Dispatch, which has no wrapper, builds no filter, yet setters and draws are
        // still accepted.
        proxy = BeautyFilterProxy.create(EffectLevel.High, EffectPattern.Dispatch, effects);
        proxy.onInit(1280, 720);
        proxy.setMixingRatio(0.3f);
        draw();
        assertNull(ReflectionHelpers.getField(proxy, "filter"));

        proxy.active(EffectLevel.High, EffectPattern.Custom);
        draw();
        assertEquals(CustomBeautyPlusFilter.class, ReflectionHelpers.getField(proxy, "filter").getClass());
        // The mixing ratio set while no filter existed is kept and reported once Custom is active.
        assertEquals(0.3f, proxy.getCurrentParams()[4], 0f);
    }

    @Test
    public void paramsAndWrapperRules() {
        BeautyParams params = new BeautyParams();
        params.beauty = 0.1f;
        params.setDisableFilter(true);
        BeautyParams copy = BeautyParams.cloneBeautyParams(params);
        // Equal toString output shows that the clone copied the fields, including the disable
        // flag.
        assertEquals(params.toString(), copy.toString());
        assertEquals("0.1 0.0 0.0 0.0 35.0", copy.beauty + " " + copy.white + " " + copy.rosy + " " + copy.pink
                + " " + copy.blurMid);
        // Cloning null yields default params.
        assertEquals(new BeautyParams().toString(), BeautyParams.cloneBeautyParams(null).toString());

        // Adding a second item for a level already present keeps the first one: the wrapper holds
        // one item, with fragment shader 2.
        EffectWrapper wrapper = EffectWrapper.build(null).add(EffectLevel.High, null, 1, 2).add(EffectLevel.High, null, 3, 4);
        assertEquals(1, wrapper.items.size());
        assertEquals(2, wrapper.items.get(0).config.fragmentShaderID);
        // Each item hands out a copy of the shared defaults.
        wrapper.items.get(0).config.getDefaultParams().white = 0;
        // The wrapper's default white stays 0.69 after an item's copy was changed.
        assertEquals(0.69f, wrapper.getDefaultParams().white, 0f);
    }
}
