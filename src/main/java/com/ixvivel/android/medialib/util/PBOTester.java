/*
 * Times two pixel-read paths and picks the faster one. Each test method stamps a start time and
 * says whether more runs of its kind are needed; the matching count method then records the
 * elapsed time.
 */
package com.ixvivel.android.medialib.util;

public class PBOTester {
    
    private final static int MAX_TEST_COUNT = 3;
    
    private int pboCount = -1;
    
    private int pboTime;
    
    private int count = -1;
    
    private int time;
    
    private long now;
    
    public static PBOTester test() {
        return new PBOTester();
    }
    
    public boolean testPBOReadPixels() {
        now = System.currentTimeMillis();
        return pboCount < MAX_TEST_COUNT;
    }
    
    public boolean testReadPixels() {
        now = System.currentTimeMillis();
        return count < MAX_TEST_COUNT;
    }
    
    public boolean testFinish() {
        return !testPBOReadPixels() && !testReadPixels();
    }
    
    /**
     * The counter starts at -1, so the first timing is discarded; with a limit of 3, four timings
     * are taken and the last three are summed.
     */
    public long countPBOTime() {
        pboCount++;
        long ret = System.currentTimeMillis() - now;
        if (pboCount > 0) {
            pboTime += ret;
        }
        return ret;
    }
    
    public long countTime() {
        count++;
        long ret = System.currentTimeMillis() - now;
        if (count > 0) {
            time += ret;
        }
        return ret;
    }
    
    public boolean enablePBO() {
        ZLog.e(pboTime / pboCount + " : " + time / count);
        return (float) pboTime / pboCount < (float) time / count;
    }
}
