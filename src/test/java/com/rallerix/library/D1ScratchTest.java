package com.rallerix.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class D1ScratchTest {
    void probe(String name, Runnable r) {
        Thread.currentThread().interrupt();
        try { r.run(); } catch (Throwable t) { System.out.println("PROBE threw " + t); }
        System.out.println("PROBE " + name + " interrupted=" + Thread.interrupted());
    }
    @Test
    public void probeInterrupt() throws Exception {
        Thread t = new Thread(() -> {
            SdkTestSupport.startLibrary("tok"); BxManager m = BxManager.getInstance();
            probe("lastrun", () -> m.getWork().getLastPeriodicRun());
            probe("periodic", () -> m.getWork().runPeriodicTasks());
            probe("periodic2", () -> m.getWork().runPeriodicTasks());
            probe("release", () -> m.releaseServices());
        });
        t.start(); t.join(30000);
    }
}
