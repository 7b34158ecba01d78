/*
 * Collects what JavaScript callbacks receive and drives Robolectric's paused main looper alongside
 * real time. The two recorder types store every value handed to them. await and run advance the
 * looper in 20 ms steps, so delayed work posted there keeps pace with background threads that
 * really sleep.
 */
package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** JavaScript callbacks as the runtimes hand them in, recording what they receive. */
public final class Js {
    private Js() {
    }

    /**
     * Keeps only the first argument of each call. The copy-on-write list lets callbacks arrive on
     * worker threads while the test thread reads the list.
     */
    public static class Utscb extends UTSCallback {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object... args) {
            events.add(args[0]);
        }

        public String last() {
            return String.valueOf(events.get(events.size() - 1));
        }
    }

    /**
     * invoke and invokeAndKeepAlive record into the same list, so repeated answers from a
     * kept-alive callback appear in order.
     */
    public static class Unicb implements UniJSCallback, JSCallback {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            events.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add(data);
        }

        public Object last() {
            return events.get(events.size() - 1);
        }
    }

    /** Runs the main looper, its clock keeping up with real time, until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() / 1_000_000 + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that first holds on the
            // last step still passes.
            if (System.nanoTime() / 1_000_000 > end) fail("timed out");
        }
    }

    /** Runs the main looper for ms milliseconds, its clock keeping up with real time. */
    public static void run(long ms) {
        long end = System.nanoTime() / 1_000_000 + ms;
        while (System.nanoTime() / 1_000_000 < end) {
            step();
        }
    }

    private static void step() {
        long before = System.nanoTime();
        sleep(20);
        // Idling by the measured time rather than a nominal 20 ms keeps the looper clock from
        // falling behind when a sleep overruns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - before));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes an AssertionError, so the test fails instead of resuming early.
            throw new AssertionError(e);
        }
    }
}
