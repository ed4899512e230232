/*
 * Checks that a message given to dispatchToUi reaches the registered UI listener, and that the
 * listener runs on the main looper.
 */
package com.nd.pad.icr.message;

import static org.junit.Assert.assertSame;

import com.nd.smartcan.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDispatcherTest {

    /** A UI message crosses the UI handler thread and EventBus and reaches the UI listener on the main thread. */
    @Test
    public void uiMessageReachesTheUiListenerOnTheMainThread() throws Exception {
        // One-element arrays let the anonymous listener record the message and the looper it ran
        // on.
        final Message[] delivered = new Message[1];
        final Looper[] on = new Looper[1];
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        dispatcher.register();
        dispatcher.setUiListener(new MessageHandler() {
            @Override
            public void deliver(Message message) {
                delivered[0] = message;
                on[0] = Looper.myLooper();
            }
        });
        Message message = new Message();
        message.setType("ShowEndLesson");
        dispatcher.dispatchToUi(message);

        // Delivery is asynchronous, so the test waits on the condition that a message was
        // recorded, with 5000 as the limit.
        MainLooper.runUntil(() -> delivered[0] != null, 5000);
        assertSame(message, delivered[0]);
        // Comparing loopers shows the listener ran on the main thread rather than on the UI
        // handler thread it passed through.
        assertSame(Looper.getMainLooper(), on[0]);
    }
}
