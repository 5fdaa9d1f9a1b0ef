/*
 * Exercises shared utilities against a library freshly started through ServiceTest for each test.
 * It covers OptOutManager's static flag word and its copy under PersistentStore.OPT_OUT_FLAGS,
 * FormatUtils' time span, size, rate, clock and date text, Clock's zone offset under an overridden
 * time, and CaptivePortalCheck's probe through a local HTTP server used as a proxy. Log output is
 * checked through ShadowLog under the tag Bx. Every test that changes static or JVM-wide state
 * (the span style, the default zone, the time override, opt-out bits, proxy properties) restores
 * it in a finally block.
 */
package com.rallerix.library;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.TimeZone;

/** OptOutManager's flags; FormatUtils as the library's log lines use it; Clock's zone offset; the captive probe. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private BxManager mManager;

    @Before
    public void startLibrary() {
        mManager = ServiceTest.start("token-utils");
    }

    @After
    public void stop() {
        // ServiceTest's stop() is an instance method, so a throwaway instance is made only to call
        // it.
        new ServiceTest().stop();
    }

    @Test
    public void optOutFlagsAreSetClearedAndPersisted() {
        OptOutManager optOut = new OptOutManager(mManager);
        // Sets two bits in one call and then clears one, so the word holds only Bit18; the stored
        // long must then equal Bit18 exactly.
        OptOutManager.setOptOutFlag(OptOutManager.OptOutBit4 | OptOutManager.OptOutBit18, true);
        OptOutManager.setOptOutFlag(OptOutManager.OptOutBit4, false);
        assertFalse(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit4));
        assertTrue(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit18));
        // A mask asks whether any of its bits is set.
        assertTrue(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit4 | OptOutManager.OptOutBit18));
        assertEquals(OptOutManager.OptOutBit18, mManager.getPersists().getLong(PersistentStore.OPT_OUT_FLAGS, 0L));

        // A new process reads them back from storage.
        mManager.getPersists().putLong(PersistentStore.OPT_OUT_FLAGS, OptOutManager.OptOutBit0);
        // The store is changed directly, and loadOptOut then replaces the in-memory flags with its
        // value: Bit0 appears and Bit18, set above, is gone.
        mManager.getPersists().beginBatch();
        optOut.loadOptOut();
        assertTrue(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit0));
        assertFalse(OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit18));
        // Clears the static flag so later tests start with none set.
        OptOutManager.setOptOutFlag(OptOutManager.OptOutBit0, false);
    }

    @Test
    public void suspensionIsLoggedWithItsTimeSpan() {
        // 3660000 ms = 3600000 + 60000, which the short span style writes as 1h 1m; the reason
        // number 3 is logged alongside it.
        mManager.getControl().suspend(3660000L, 3);
        assertTrue(ShadowLog.getLogsForTag("Bx").stream().anyMatch(log -> log.msg.endsWith("CONTROL Suspended (reason 3) for 1h 1m")));
    }

    @Test
    public void timeSpansInEachStyle() {
        // 90061500 ms = 86400000 (1d) + 3600000 (1h) + 60000 (1m) + 1500 (1.5s); units with a zero
        // count are left out, and zero itself gives 0s, not an empty string.
        assertEquals("1d 1h 1m 1.5s", FormatUtils.timeSpan(90061500L));
        assertEquals("1h", FormatUtils.timeSpan(3600000L, false));
        assertEquals("0s", FormatUtils.timeSpan(0L));
        try {
            FormatUtils.setTimeSpanFormat(FormatUtils.STYLE_SPACED);
            // Choosing a style also stores it under TimeSpanFormat in the library's store.
            assertEquals(FormatUtils.STYLE_SPACED, mManager.getPersists().getInt("TimeSpanFormat", -1));
            // 7201000 ms = 7200000 + 1000, that is 2 hours 1 second; the spaced style writes full
            // unit names in the plural where needed and skips the zero minutes.
            assertEquals("2 hours 1 second", FormatUtils.timeSpan(7201000L, false));
            FormatUtils.setTimeSpanFormat(FormatUtils.STYLE_LONG);
            // 62000 ms is 1 minute and 2 seconds in the long style's abbreviations.
            assertEquals("1min 2secs", FormatUtils.timeSpan(62000L));
        } finally {
            // The style is static and stored, and the other checks expect the short form, so it is
            // put back even when an assertion fails.
            FormatUtils.setTimeSpanFormat(FormatUtils.STYLE_SHORT);
        }
    }

    @Test
    public void sizesAndRatesStepByThousands() {
        // Units step by 1000, not 1024: 500 bytes give 0.5 KB and 1500000 give 1.5 MB.
        // formatMegabytes(2500000) gives the same text as formatBytes(2500000000).
        assertEquals("0.5 KB", FormatUtils.formatBytes(500L));
        assertEquals("1.5 MB", FormatUtils.formatBytes(1500000L));
        assertEquals("2.5 GB", FormatUtils.formatBytes(2500000000L));
        assertEquals("2.5 GB", FormatUtils.formatMegabytes(2500000L));
        // Rates are bytes per second shown as bits: 100 × 8 = 800 bps, 1000 × 8 = 8 Kbps, and
        // 150000 × 8 = 1200000, that is 1.2 Mbps.
        assertEquals("800 bps", FormatUtils.formatBitRate(100L));
        assertEquals("8 Kbps", FormatUtils.formatBitRate(1000L));
        assertEquals("1.2 Mbps", FormatUtils.formatBitRate(150000L));
        // A zero time prints as zeros in both clock and date form rather than as a converted
        // instant; a null throwable gives fixed text.
        assertEquals("0:00:00", FormatUtils.clockTime(0L));
        assertEquals("0/0/00 0:00:00", FormatUtils.dateTime(0L));
        assertEquals("Unable to get stack trace", FormatUtils.stackTraceToString(null));
    }

    @Test
    public void clockTimeShowsMillisecondsInThreeDigits() {
        // Built in the default zone, the same zone clockTime uses here, so the expected text holds
        // wherever the test runs.
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MARCH, 5, 9, 7, 3);
        time.set(Calendar.MILLISECOND, 5);
        // The hour has no padding, minutes and seconds take two digits, and 5 ms is padded to 005.
        assertEquals("9:07:03.005", FormatUtils.clockTime(time.getTimeInMillis()));
    }

    @Test
    public void timeZoneOffsetFollowsTheDateAndTheZone() {
        // The JVM-wide default is saved so that finally can restore it.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // The override fixes the instant the offset is taken at, so one zone gives -5 h and -4
            // h at two different instants.
            Clock.setTimeOverride(1705320000000L);  // 15 Jan 2024, standard time
            assertEquals(-5 * 3600000L, (long) Clock.getTimeZoneOffset());
            Clock.setTimeOverride(1721044800000L);  // 15 Jul 2024, daylight saving time
            assertEquals(-4 * 3600000L, (long) Clock.getTimeZoneOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));  // the user moved the device
            // No new override: the offset follows the new default zone at once, so it is read from
            // the current default rather than kept from earlier.
            assertEquals(9 * 3600000L, (long) Clock.getTimeZoneOffset());
        } finally {
            TimeZone.setDefault(zone);
            // 0 ends the override, so Clock follows the real time again for later tests.
            Clock.setTimeOverride(0L);
        }
    }

    @Test
    public void failedCaptiveProbeMakesTheInternetUnreachable() throws Exception {
        // Port 0 picks a free loopback port; the handler answers /generate_204 with status 204 and
        // no body (-1 length).
        HttpServer net = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        net.createContext("/generate_204", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        net.start();
        // With these properties, plain HTTP from the probe goes to this server as a proxy, so the
        // check never leaves the machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(net.getAddress().getPort()));
        try {
            CaptivePortalCheck check = new CaptivePortalCheck(mManager);
            // The 204 answer gives false. After the server stops, the check returns true and logs
            // that the internet is not reachable.
            assertFalse(check.checkCaptivePortal());
            net.stop(0);  // the probe now reaches nothing
            assertTrue(check.checkCaptivePortal());
            assertTrue(ShadowLog.getLogsForTag("Bx").stream().anyMatch(log -> log.msg.endsWith("Internet not reachable")));
        } finally {
            net.stop(0);
            // Proxy settings are JVM-wide, so they are cleared for any HTTP in later tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
