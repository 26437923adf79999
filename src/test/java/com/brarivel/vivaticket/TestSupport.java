package com.brarivel.vivaticket;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import ticketserver.TicketServer;

/**
 * Shared by the tests: starts the ticketing server replacement, and runs the main looper while the
 * app's background downloads finish.
 */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Starts the ticketing server replacement once per JVM on the port the build reserved; the app
     * reads its URL from the system property vivaticket.server, set with that port.
     */
    public static void startServer() {
        if (System.getProperty("ticketserver.started") == null) {
            TicketServer.start(Integer.getInteger("ticketserver.port"), new File("stubs/catalogue.xml"));
            System.setProperty("ticketserver.started", "true");
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
