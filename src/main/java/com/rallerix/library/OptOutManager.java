/*
 * Keeps opt-out bits in a static long shared process-wide and stored under
 * PersistentStore.OPT_OUT_FLAGS. The constructor assigns the static core, so an instance must
 * exist before any method reaches the store. setOptOutFlag persists each change immediately.
 */
package com.rallerix.library;

/**
 * Manages various opt-outs.
 */
public class OptOutManager {

    private static BxManager core = null;
    /**
     * Starts at 0, nothing opted out, and is the default when loadOptOut finds no stored value.
     */
    private static Long optOutFlags = 0L;

    public static final long OptOutBit0  = 1L;
    public static final long OptOutBit4  = 0x10L;
    public static final long OptOutBit5  = 0x20L;
    public static final long OptOutBit6  = 0x40L;
    public static final long OptOutBit7  = 0x80L;
    public static final long OptOutBit8  = 0x100L;
    public static final long OptOutBit9  = 0x200L;
    public static final long OptOutBit10 = 0x400L;
    public static final long OptOutBit16 = 0x10000L;
    public static final long OptOutBit17 = 0x20000L;
    public static final long OptOutBit18 = 0x40000L;
    public static final long OptOutBit19 = 0x80000L;

    public OptOutManager(BxManager manager) {
        try {
            core = manager;
        } catch (Exception e) {
            Log2.error(e);
        }
    }

    public void loadOptOut() {
        optOutFlags = core.getPersists().getLong(PersistentStore.OPT_OUT_FLAGS, optOutFlags);
    }

    public void saveOptOut() {
        core.getPersists().putLong(PersistentStore.OPT_OUT_FLAGS, optOutFlags);
        core.getPersists().beginBatch();
    }

    /**
     * Sets the given bits when flag is true and clears them otherwise; flags 0x30 with bit 0x10
     * and false gives 0x20.
     */
    public static void setOptOutFlag (Long bit, Boolean flag)
    {
        if (flag) {
            optOutFlags |= bit;
        } else {
            optOutFlags &= ~bit;
        }
        Log2.debug("Set opt out flags: " + Long.toBinaryString(optOutFlags));
        core.getPersists().putLong(PersistentStore.OPT_OUT_FLAGS, optOutFlags);
        core.getPersists().beginBatch();
    }

    /**
     * For the single-bit constants above, true exactly when that bit is set.
     */
    public static Boolean isOptOutFlagSet (Long bit)
    {
        return (optOutFlags & bit) > 0;
    }

}
