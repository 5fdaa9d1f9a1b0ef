/*
 * Shared setup for the library's tests. It lazily starts one SdkServer on a free port and keeps it
 * for the whole JVM, and it starts and stops the library the way a host app does. startLibrary
 * releases any earlier manager, binds the manager to the current application, persists the
 * server's URL and then builds BxLibrary with the token. stopLibrary undoes this.
 */
package com.rallerix.library;

import android.content.Context;

import com.rallerix.server.SdkServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Shared support of the library's tests: the library server's stand-in (started once, on a free
 * port of 127.0.0.1) and the library's start as a host app does it, pointed at the stand-in.
 */
public final class SdkTestSupport {

    private static SdkServer sServer;

    private SdkTestSupport() {
    }

    /** The library server's stand-in, started on first use. */
    public static synchronized SdkServer server() {
        // Synchronized so that concurrent first calls start only one server; port 0 lets the
        // system pick a free port.
        if (sServer == null) {
            try {
                sServer = SdkServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sServer;
    }

    /**
     * Starts the library in this test's application: the persisted "URL" points at the stand-in,
     * then new BxLibrary(context, token, true) stores the token and starts the service.
     */
    public static BxLibrary startLibrary(String token) {
        Context context = RuntimeEnvironment.getApplication();
        // An earlier test's manager is released first so its threads and database do not carry
        // over into this one.
        BxManager previous = BxManager.getInstance();
        if (previous != null) {
            previous.releaseServices();
        }
        BxManager.setContext(context);
        BxManager manager = BxManager.obtain(context);
        manager.getPersists().putString(PersistentStore.URL, server().getUrl());
        // The URL write is followed by beginBatch before BxLibrary is built, the same order the
        // settings test uses before a refresh.
        manager.getPersists().beginBatch();
        return new BxLibrary(context, token, true);
    }

    /** Stops the library's service and threads and closes its database. */
    public static void stopLibrary() {
        // The stop is requested even when no manager exists; the null check guards only the
        // release.
        BxService.stopService(RuntimeEnvironment.getApplication());
        BxManager manager = BxManager.getInstance();
        if (manager != null) {
            manager.releaseServices();
        }
    }
}
