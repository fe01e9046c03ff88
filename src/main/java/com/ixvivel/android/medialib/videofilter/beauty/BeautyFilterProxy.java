/*
 * Wraps one swappable beauty filter behind a single video filter, choosing among three patterns
 * (Custom, Dispatch, Original) and two effect levels. The constructor files each pattern's effect
 * items into a per-level config array and requests activation; onInit, and the next onDraw after
 * any active call, build the matching Plus or Minus filter from that array. Setters record values
 * in currentParams and forward them only when the live filter implements the matching interface,
 * and onDraw pushes currentParams into the filter whenever its reported values differ. Drawing,
 * the setters and active share one lock.
 */
package com.ixvivel.android.medialib.videofilter.beauty;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ixvivel.android.medialib.util.ZLog;
import com.ixvivel.android.medialib.videofilter.BaseHardVideoFilter;

import java.nio.FloatBuffer;

public class BeautyFilterProxy extends BaseHardVideoFilter implements CustomBeauty,
    DispatchBeauty, OriginalBeauty {
    private static final String TAG = "BeautyFilterProxy";

    /**
     * Keys of the effect SparseArray and values of effectPattern; any other pattern value falls
     * through to the Original configs in createFilter.
     */
    public static class EffectPattern {
        public static final int Custom = 0;
        public static final int Dispatch = 1;
        public static final int Original = 2;
    }

    /**
     * Levels double as indexes into the per-pattern config arrays, so they must stay in 0 to
     * LEVEL_COUNT - 1; High builds a Plus filter and any other level a Minus filter.
     */
    public static class EffectLevel {
        public static final int High = 0;
        public static final int Medium = 1;
    }

    /**
     * Size of each config array, one slot per effect level.
     */
    public static final int LEVEL_COUNT = 2;

    public static boolean isLowestEffect(int effectLevel) {
        return EffectLevel.Medium == effectLevel;
    }

    public static boolean isHighestEffect(int effectLevel) {
        return EffectLevel.High == effectLevel;
    }

    /**
     * effectArray may be null or lack patterns; then no config is stored for them and no filter is
     * built when they are chosen.
     */
    public static BeautyFilterProxy create(int effectLevel, int effectPattern, SparseArray<EffectWrapper> effectArray) {
        return new BeautyFilterProxy(effectArray, effectLevel, effectPattern);
    }

    /**
     * Guards effectLevel, effectPattern, requestActive, filter, curBitmap and currentParams
     * between the setters, active and onDraw.
     */
    private final Object lock = new Object();
    private int effectLevel, effectPattern;
    /**
     * Set by active and consumed by onDraw, which rebuilds the filter on its next frame rather
     * than in the caller.
     */
    private boolean requestActive = false;
    /**
     * Last bitmap given to setImg, kept so a Dispatch filter built later receives it at its first
     * onDraw.
     */
    private Bitmap curBitmap;


    /**
     * Live filter for the current pattern and level, or null before onInit or when the chosen slot
     * has no config.
     */
    private BaseHardVideoFilter filter;
    /**
     * Each array holds one config per effect level, filled by configBeauty; a slot stays null if
     * the wrapper had no item for that level.
     */
    private BeautyFilterConfig[] customBeautyConfigs = new BeautyFilterConfig[LEVEL_COUNT];
    private BeautyFilterConfig[] dispatchBeautyConfigs = new BeautyFilterConfig[LEVEL_COUNT];
    private BeautyFilterConfig[] originalBeautyConfigs = new BeautyFilterConfig[LEVEL_COUNT];
    /**
     * Local defaults until the selected pattern's wrapper gives its own.
     */
    private BeautyParams currentParams = BeautyParams.getLocalDefaultParams();

    /**
     * Only stores configs and raises requestActive; the filter itself is first built in onInit.
     */
    private BeautyFilterProxy(SparseArray<EffectWrapper> effectArray, int effectLevel, int effectPattern) {
        this.effectLevel = effectLevel;
        this.effectPattern = effectPattern;

        configBeauty(effectArray);
        activeCurrent(effectArray);
    }

    /**
     * Replaces the local defaults with the default params of the item at index High (0) of the
     * chosen pattern's wrapper, then requests activation at the constructor's level. A null array
     * or a pattern without a wrapper keeps the local defaults and leaves requestActive false.
     */
    private void activeCurrent(SparseArray<EffectWrapper> effectArray) {
        if (null == effectArray) {
            return;
        }
        EffectWrapper effectWrapper = effectArray.get(this.effectPattern);
        if (null == effectWrapper) {
            return;
        }
        currentParams = effectWrapper.items.get(EffectLevel.High).config.getDefaultParams();
        active(this.effectLevel);
    }

    /**
     * Sends each wrapper by its key to the matching config method; keys outside the three patterns
     * are ignored.
     */
    private void configBeauty(SparseArray<EffectWrapper> effectArray) {
        if (null == effectArray) {
            return;
        }

        for (int i = 0; i < effectArray.size(); i++) {
            int pattern = effectArray.keyAt(i);
            EffectWrapper effectWrapper = effectArray.valueAt(i);
            if (pattern == EffectPattern.Custom) {
                configCustomBeauty(effectWrapper);
            } else if (pattern == EffectPattern.Dispatch) {
                configDispatchBeauty(effectWrapper);
            } else if (pattern == EffectPattern.Original) {
                configOriginalBeauty(effectWrapper);
            }
        }
    }

    /**
     * Gives every item's config the wrapper's server params, then stores it at the slot named by
     * the item's own level; two items with one level leave the later one. An item level outside 0
     * to 1 throws ArrayIndexOutOfBoundsException.
     */
    private void configCustomBeauty(EffectWrapper wrapper) {
        for (EffectItem effectItem : wrapper.items) {
            effectItem.config.setServerDefaultParams(wrapper.serverParams);
            this.customBeautyConfigs[effectItem.effectLevel] = effectItem.config;
        }
    }

    /**
     * Same steps as configCustomBeauty, filling the Dispatch array.
     */
    private void configDispatchBeauty(EffectWrapper wrapper) {
        for (EffectItem effectItem : wrapper.items) {
            effectItem.config.setServerDefaultParams(wrapper.serverParams);
            this.dispatchBeautyConfigs[effectItem.effectLevel] = effectItem.config;
        }
    }

    /**
     * Same steps as configCustomBeauty, filling the Original array.
     */
    private void configOriginalBeauty(EffectWrapper wrapper) {
        for (EffectItem effectItem : wrapper.items) {
            effectItem.config.setServerDefaultParams(wrapper.serverParams);
            this.originalBeautyConfigs[effectItem.effectLevel] = effectItem.config;
        }
    }

    /**
     * Only records the level and flags a rebuild; the new filter appears on the next onDraw and
     * the pattern stays as it was.
     */
    public void active(int effectLevel) {
        synchronized (lock) {
            this.effectLevel = effectLevel;

            requestActive = true;
        }
    }

    /**
     * Like active(int), but also switches the pattern; currentParams is kept, so the new filter
     * gets the same values where it uses them.
     */
    public void active(int effectLevel, int effectPattern) {
        synchronized (lock) {
            this.effectLevel = effectLevel;
            this.effectPattern = effectPattern;

            requestActive = true;
        }
    }

    public int getEffectLevel() {
        return effectLevel;
    }

    public int getEffectPattern() {
        return effectPattern;
    }

    public boolean isCustomBeauty() {
        return EffectPattern.Custom == effectPattern;
    }

    public boolean isOriginalBeauty() {
        return EffectPattern.Original == effectPattern;
    }

    public boolean isDispatchBeauty() {
        return EffectPattern.Dispatch == effectPattern;
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        super.onInit(VWidth, VHeight);
        createFilter();
    }


    /**
     * Tears down the previous filter, then picks the config array by pattern and the class by
     * level. Example: pattern Dispatch with level Medium builds DispatchBeautyMinusFilter from
     * dispatchBeautyConfigs[1]. The new filter is initialised after the lock is released.
     */
    private void createFilter() {
        // The old filter is destroyed even when the new slot turns out empty, which leaves filter
        // null.
        if (null != filter) {
            filter.onDestroy();
        }

        synchronized (lock) {
            BeautyFilterConfig[] configs = effectPattern == EffectPattern.Custom ? customBeautyConfigs
                    : effectPattern == EffectPattern.Dispatch ? dispatchBeautyConfigs : originalBeautyConfigs;
            // A pattern and level with no effect item build no filter, and onDraw then draws nothing.
            if (null == configs[effectLevel]) {
                filter = null;
                return;
            }
            if (effectPattern == EffectPattern.Custom) {
                if (effectLevel == EffectLevel.High) {
                    filter = new CustomBeautyPlusFilter(customBeautyConfigs[effectLevel]);

                } else {
                    filter = new CustomBeautyMinusFilter(customBeautyConfigs[effectLevel]);
                }
            } else if (effectPattern == EffectPattern.Dispatch) {
                if (effectLevel == EffectLevel.High) {
                    filter = new DispatchBeautyPlusFilter(dispatchBeautyConfigs[effectLevel]);
                } else {
                    filter = new DispatchBeautyMinusFilter(dispatchBeautyConfigs[effectLevel]);
                }
            } else {
                if (effectLevel == EffectLevel.High) {
                    filter = new OriginalBeautyPlusFilter(originalBeautyConfigs[effectLevel]);
                } else {
                    filter = new OriginalBeautyMinusFilter(originalBeautyConfigs[effectLevel]);
                }
            }
        }
        // Reached only when a filter was built, since the empty-slot case returned above.
        filter.onInit(SIZE_WIDTH, SIZE_HEIGHT);
    }


    /**
     * Exact float comparison against the values a Custom filter reports, in the order beauty,
     * white, rosy, pink; a mismatch makes onDraw push all four values.
     */
    private boolean equalsCustomBeautyParams(float[] params) {
        return params[0] == currentParams.beauty && params[1] == currentParams.white && params[2] == currentParams.rosy && params[3] == currentParams.pink;
    }

    /**
     * Dispatch filters report beauty, then mixing ratio.
     */
    private boolean equalsDispatchBeautyParams(float[] params) {
        return params[0] == currentParams.beauty && params[1] == currentParams.mixingRatio;
    }

    /**
     * Original filters report only beauty, at index 0.
     */
    private boolean equalsOriginalBeautyParams(float[] params) {
        return params[0] == currentParams.beauty;
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        synchronized (lock) {
            if (requestActive) {
                requestActive = false;
                createFilter();
            }

            if (null == filter) {
                return;
            }

            // The interface the live filter implements decides which values are pushed, checked in
            // the order Custom, Dispatch, Original.
            if (filter instanceof CustomBeauty) {
                if (!equalsCustomBeautyParams(((CustomBeauty) filter).getCurrentParams())) {
                    ((CustomBeauty) filter).setCustomParams(currentParams.beauty, currentParams.white, currentParams.rosy, currentParams.pink);
                }
            } else if (filter instanceof DispatchBeauty) {
                if (!equalsDispatchBeautyParams(((DispatchBeauty) filter).getCurrentParams())) {
                    ((DispatchBeauty) filter).setCustomParams(currentParams.beauty, currentParams.mixingRatio);
                }
                // Reference comparison: the stored bitmap is set again only when the filter holds
                // a different object, and a null stored bitmap never clears the filter's.
                if (curBitmap != null && curBitmap != ((DispatchBeauty) filter).getCurBitmap()) {
                    ((DispatchBeauty) filter).setImg(curBitmap);
                }
            } else if (filter instanceof OriginalBeauty) {
                if (!equalsOriginalBeautyParams(((OriginalBeauty) filter).getCurrentParams())) {
                    ((OriginalBeauty) filter).setOriginalGrind(currentParams.beauty);
                }
            }

            filter.onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
        }
    }

    @Override
    public void onDirectionUpdate(int _directionFlag) {
        // Direction changes are dropped when no filter exists and are not stored for a later
        // filter.
        synchronized (lock) {
            if (null == filter) {
                return;
            }

            filter.onDirectionUpdate(_directionFlag);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the base class state before the wrapped filter.
        super.onDestroy();
        synchronized (lock) {
            if (null == filter) {
                return;
            }

            ZLog.i("BeautyFilterProxy onDestroy");
            filter.onDestroy();
        }
    }


    @Override
    public void setInputSize(float realWidth, float realHeight) {
        // Input size and the disable flag are only forwarded; neither is kept in currentParams, so
        // a filter built later does not receive them.
        synchronized (lock) {
            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return;
            }

            ((CustomBeauty) filter).setInputSize(realWidth, realHeight);
        }
    }

    @Override
    public void setBeauty(float beauty) {
        // Each setter stores its value in currentParams first, so it is kept even when no matching
        // filter is live and is applied by onDraw once one is.
        synchronized (lock) {
            currentParams.beauty = beauty;
            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return;
            }
            ((CustomBeauty) filter).setBeauty(beauty);
        }
    }

    @Override
    public void setWhite(float white) {
        synchronized (lock) {
            currentParams.white = white;
            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return;
            }

            ((CustomBeauty) filter).setWhite(white);
        }
    }

    @Override
    public void setRosy(float rosy) {
        synchronized (lock) {
            currentParams.rosy = rosy;
            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return;
            }
            ((CustomBeauty) filter).setRosy(rosy);
        }
    }

    @Override
    public void setPink(float pink) {
        synchronized (lock) {
            currentParams.pink = pink;

            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return;
            }

            ((CustomBeauty) filter).setPink(pink);
        }
    }

    @Override
    public void setDisableFilter(boolean isDisableFilter) {
        synchronized (lock) {
            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return;
            }

            ((CustomBeauty) filter).setDisableFilter(isDisableFilter);
        }
    }

    @Override
    @Nullable
    public float[] getCurrentParams() {
        synchronized (lock) {
            return getConfigParams();
        }
    }

    /**
     * Stores all four values even with no Custom filter live; mixing ratio is left unchanged.
     */
    @Override
    public void setCustomParams(float beauty, float white, float rosy, float pink) {
        synchronized (lock) {
            setConfigParams(beauty, white, rosy, pink);
            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return;
            }
            ((CustomBeauty) filter).setCustomParams(beauty, white, rosy, pink);
        }
    }

    /**
     * A fresh array each call, so callers may change it without touching currentParams.
     */
    private float[] getConfigParams() {
        return new float[]{
                currentParams.beauty,
                currentParams.white,
                currentParams.rosy,
                currentParams.pink,
                currentParams.mixingRatio,
        };
    }

    private void setConfigParams(float beauty, float white, float rosy, float pink) {
        currentParams.beauty = beauty;
        currentParams.white = white;
        currentParams.rosy = rosy;
        currentParams.pink = pink;
    }

    /**
     * Dispatch counterpart that writes only beauty and mixing ratio.
     */
    private void setConfigParams(float beauty, float mixRatio) {
        currentParams.beauty = beauty;
        currentParams.mixingRatio = mixRatio;
    }

    @Override
    @Nullable
    public float[] resetServerDefaultParams() {
        synchronized (lock) {
            if (null == filter
                    || !(filter instanceof CustomBeauty)) {
                return null;
            }

            float[] params = ((CustomBeauty) filter).resetServerDefaultParams();
            setConfigParams(params[0], params[1], params[2], params[3]);
            return params;
        }
    }

    @Override
    public void setGrind(float beauty) {
        synchronized (lock) {
            currentParams.beauty = beauty;
            if (null == filter
                    || !(filter instanceof DispatchBeauty)) {
                return;
            }
            ((DispatchBeauty) filter).setGrind(beauty);
        }
    }

    @Override
    public void setMixingRatio(float value) {
        synchronized (lock) {
            currentParams.mixingRatio = value;
            if (null == filter
                    || !(filter instanceof DispatchBeauty)) {
                return;
            }
            ((DispatchBeauty) filter).setMixingRatio(value);
        }
    }

    @Override
    public void setImg(Bitmap bmp) {
        synchronized (lock) {
            curBitmap = bmp;
            if (null == filter
                    || !(filter instanceof DispatchBeauty)) {
                return;
            }
            ((DispatchBeauty) filter).setImg(bmp);
        }
    }


    /**
     * Stores grind as beauty along with the mixing ratio, leaving white, rosy and pink untouched.
     */
    @Override
    public void setCustomParams(float grind, float mixRatio) {
        synchronized (lock) {
            setConfigParams(grind, mixRatio);
            if (null == filter
                    || !(filter instanceof DispatchBeauty)) {
                return;
            }
            ((DispatchBeauty) filter).setCustomParams(grind, mixRatio);
        }
    }

    @Override
    public Bitmap getCurBitmap() {
        return null;
    }

    /**
     * Stored as beauty, which the Original branch of onDraw compares at index 0.
     */
    @Override
    public void setOriginalGrind(float beauty) {
        synchronized (lock) {
            currentParams.beauty = beauty;
            if (null == filter
                    || !(filter instanceof OriginalBeauty)) {
                return;
            }
            ((OriginalBeauty) filter).setOriginalGrind(beauty);
        }
    }
}
