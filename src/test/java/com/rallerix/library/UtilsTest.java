package com.rallerix.library;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** OptOutManager's flags; FormatUtils as the library's log lines use it. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private BxManager mManager;

    @Before
    public void startLibrary() {
        mManager = ServiceTest.start("token-utils");
    }

    @After
    public void stop() {
        new ServiceTest().stop();
    }

    @Test
    public void optOutFlagsAreSetClearedAndPersisted() {
        OptOutManager optOut = new OptOutManager(mManager);
        OptOutManager.setOptOutFlag(OptOutManager.OptOutBit4 | OptOutManager.OptOutBit18, true);
        OptOutManager.setOptOutFlag(OptOutManager.OptOutBit4, false);
        assertFalse(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit4));
        assertTrue(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit18));
        // A mask asks whether any of its bits is set.
        assertTrue(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit4 | OptOutManager.OptOutBit18));
        assertEquals(OptOutManager.OptOutBit18, mManager.getPersists().getLong2(PersistentStore.OPT_OUT_FLAGS, 0L));

        // A new process reads them back from storage.
        mManager.getPersists().putLong2(PersistentStore.OPT_OUT_FLAGS, OptOutManager.OptOutBit0);
        mManager.getPersists().beginBatch();
        optOut.loadOptOut();
        assertTrue(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit0));
        assertFalse(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit18));
        OptOutManager.setOptOutFlag(OptOutManager.OptOutBit0, false);
    }

    @Test
    public void suspensionIsLoggedWithItsTimeSpan() {
        mManager.getControl().suspend(3660000L, 3);
        assertTrue(ShadowLog.getLogsForTag("Bx").stream().anyMatch(log -> log.msg.endsWith("CONTROL Suspended (reason 3) for 1h 1m")));
    }

    @Test
    public void timeSpansInEachStyle() {
        assertEquals("1d 1h 1m 1.5s", FormatUtils.timeSpan(90061500L));
        assertEquals("1h", FormatUtils.timeSpan(3600000L, false));
        assertEquals("0s", FormatUtils.timeSpan(0L));
        try {
            FormatUtils.setTimeSpanFormat(FormatUtils.STYLE_SPACED);
            assertEquals(FormatUtils.STYLE_SPACED, mManager.getPersists().getInt2("TimeSpanFormat", -1));
            assertEquals("2 hours 1 second", FormatUtils.timeSpan(7201000L, false));
            FormatUtils.setTimeSpanFormat(FormatUtils.STYLE_LONG);
            assertEquals("1min 2secs", FormatUtils.timeSpan(62000L));
        } finally {
            FormatUtils.setTimeSpanFormat(FormatUtils.STYLE_SHORT);
        }
    }

    @Test
    public void sizesAndRatesStepByThousands() {
        assertEquals("0.5 KB", FormatUtils.formatBytes(500L));
        assertEquals("1.5 MB", FormatUtils.formatBytes(1500000L));
        assertEquals("2.5 GB", FormatUtils.formatBytes(2500000000L));
        assertEquals("2.5 GB", FormatUtils.formatMegabytes(2500000L));
        assertEquals("800 bps", FormatUtils.formatBitRate(100L));
        assertEquals("8 Kbps", FormatUtils.formatBitRate(1000L));
        assertEquals("1.2 Mbps", FormatUtils.formatBitRate(150000L));
        assertEquals("0:00:00", FormatUtils.clockTime(0L));
        assertEquals("0/0/00 0:00:00", FormatUtils.dateTime(0L));
        assertEquals("Unable to get stack trace", FormatUtils.stackTraceToString(null));
    }
}
