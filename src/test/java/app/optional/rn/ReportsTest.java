/*
 * Checks what reaches the server's /events log: a page's open, close and performance events, and
 * what RnExceptionHandler reports or holds depending on module info, callback and reset.
 */
package app.optional.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportsTest extends HostTest {
    boolean reported(String... parts) {
        // The list is a synchronized wrapper, which needs its lock held by hand while it is
        // streamed, because events are added from the server's thread.
        synchronized (server.events) {
            return server.events.stream().anyMatch(event -> {
                for (String part : parts) {
                    if (!event.contains(part)) {
                        return false;
                    }
                }
                return true;
            });
        }
    }

    @Test
    public void aPagesOpenAndCloseEventsReachTheServer() throws Exception {
        download();
        RnSwitches.splitBundle = true;
        ActivityController<RnPageActivity> page =
                Robolectric.buildActivity(RnPageActivity.class, open(URL, null)).setup();
        String windowId = opened.get(0);
        // Events are tab-separated, with the page name and windowId joined by &.
        waitFor(() -> reported("rn_page_open\tHome&" + windowId));
        page.pause().stop().destroy();
        waitFor(() -> reported("rn_page_close\tHome&" + windowId));
        assertTrue(reported("rn_perf_loaded") && reported("rn_perf_first_display"));
    }

    @Test
    public void theExceptionHandlerReportsOnceNamedAndHoldsWhatNoCallbackTakes() throws Exception {
        RnExceptionHandler handler = new RnExceptionHandler(new HashMap<>());
        handler.handleException(new Exception("unnamed"));
        // Without module info nothing is reported; the exception is only held as pending.
        assertTrue(handler.exceptionPending);

        List<Exception> received = new ArrayList<>();
        handler.setCallback(received::add);
        handler.setModuleInfo("1.0", "Home");
        Exception named = new Exception("named");
        handler.handleException(named);
        assertEquals(named, received.get(0));

        // After reset the callback no longer receives exceptions; the next one waits in
        // pendingException.
        handler.reset();
        Exception afterReset = new Exception("after reset");
        handler.handleException(afterReset);
        assertEquals(1, received.size());
        assertEquals(afterReset, handler.pendingException);

        // A handler built with a null map still reports, with null in the text.
        new RnExceptionHandler(null).handleException(new Exception("no details"));
        waitFor(() -> reported("no details", "null"));
        assertTrue(reported("named", "moduleName=Home", "moduleVersion=1.0"));
        assertFalse(reported("unnamed") || reported("after reset"));
    }
}
