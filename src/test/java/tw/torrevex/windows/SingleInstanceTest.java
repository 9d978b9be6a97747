package tw.torrevex.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import it.sauronsoftware.junique.AlreadyLockedException;
import it.sauronsoftware.junique.JUnique;

/**
 * Issue 5, single instance: the second start fails to lock and its message reaches the first.
 */
class SingleInstanceTest {

    @Test
    void secondInstanceMessagesTheFirst() throws Exception {
        String id = "torrevex-test-" + System.nanoTime();
        List<String> received = new CopyOnWriteArrayList<>();
        JUnique.acquireLock(id, message -> {
            received.add(message);
            return "shown";
        });
        try {
            assertThrows(AlreadyLockedException.class, () -> JUnique.acquireLock(id, message -> null));
            assertEquals("shown", JUnique.sendMessage(id, "showUp"));
            assertEquals(List.of("showUp"), received);
        } finally {
            JUnique.releaseLock(id);
        }
        // Released, the id can be locked again.
        JUnique.acquireLock(id);
        JUnique.releaseLock(id);
    }
}
