/*
 * Drives Compat.sendCommand through fake connections. An ordinary exception fails only that one
 * send. A success marks scene commands as tested. A NoSuchMethodError switches chat commands off
 * for the rest of the run. Compat holds this as static state, so the steps must run in this order
 * within one test.
 */
package dev.valence.benchmark.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_634;

import org.junit.jupiter.api.Test;

class CompatTest {
    final List<String> sent = new ArrayList<>();

    /**
     * The fake send throws the given exception, else the given error, else records the command in
     * sent.
     */
    class_634 connection(RuntimeException or, Error error) {
        return new class_634() {
            @Override
            public void method_45730(String command) {
                if (or != null) throw or;
                if (error != null) throw error;
                sent.add(command);
            }
        };
    }

    @Test
    void aLinkageErrorRetiresAFeatureForTheSessionOtherErrorsAreRetried() {
        assertTrue(Compat.untested().contains("scene commands"));
        assertFalse(Compat.sendCommand(connection(new IllegalStateException("not now"), null), "a"));
        assertFalse(Compat.chatCommandsUnsupported());
        assertTrue(Compat.untested().contains("scene commands"), "a failure is no verdict");
        assertTrue(Compat.sendCommand(connection(null, null), "b"));
        assertFalse(Compat.untested().contains("scene commands"));

        assertFalse(Compat.sendCommand(connection(null, new NoSuchMethodError("method_45730")), "c"));
        assertTrue(Compat.chatCommandsUnsupported());
        assertEquals("scene commands unavailable", Compat.capabilities());
        // After that error even a working connection is no longer called, so "d" never reaches
        // sent.
        assertFalse(Compat.sendCommand(connection(null, null), "d"));
        assertEquals(List.of("b"), sent);
    }
}
