package com.nd.screen.source;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Looper;

import com.nd.eci.sdk.events.EventBusHolder;
import com.nd.eci.sdk.log.AppLogger;
import com.nd.screen.activity.VideoActivity;
import com.nd.screen.event.FrameEvent;
import com.nd.screen.event.StopPlayEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * The player end of AdhocScreenPlayerSource: listens on its local socket, and for each connection
 * reads the width, height and frame rate, opens VideoActivity with them, posts each frame as a
 * FrameEvent and, when the source closes, a StopPlayEvent. The page gets the events of a cast only
 * once it has registered on the bus, and in order: the frames on the main thread, the end after them.
 */
public class AdhocScreenPlayer implements Runnable {
    private static final String TAG = "AdhocScreenPlayer";

    private final Context context;
    private final LocalServerSocket server;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Listens from here on, at the socket name that the source of this package connects to. */
    public AdhocScreenPlayer(Context context) throws IOException {
        this.context = context;
        server = new LocalServerSocket(context.getPackageName() + AdhocScreenPlayerSource.getInstance().getLocalSocketUuid());
        new Thread(this, TAG).start();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            AppLogger.warnWithTag(TAG, "close failed, " + e);
        }
    }

    @Override
    public void run() {
        while (true) {
            LocalSocket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                AppLogger.infoWithTag(TAG, "closed, " + e);
                return;
            }
            play(socket);
        }
    }

    /** Plays one connection of the source: a cast, from its size and rate to its end. */
    private void play(LocalSocket socket) {
        boolean playing = false;
        try (LocalSocket source = socket) {
            DataInputStream in = new DataInputStream(source.getInputStream());
            Intent intent = new Intent(context, VideoActivity.class);
            intent.putExtra("width", in.readInt());
            intent.putExtra("height", in.readInt());
            intent.putExtra("frame_rate", in.readInt());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            playing = true;
            // events posted before the page registers, in its onCreate, reach no one
            while (!EventBusHolder.getEventbus().hasSubscriberForEvent(FrameEvent.class)) {
                Thread.sleep(10);
            }
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                main.post(() -> EventBusHolder.getEventbus().post(new FrameEvent(frame)));
            }
        } catch (IOException | InterruptedException e) {
            AppLogger.infoWithTag(TAG, "source closed, " + e);
        }
        if (playing) {
            // the page drops the frames it has not handled when it stops: the end waits for them
            CountDownLatch played = new CountDownLatch(1);
            main.post(played::countDown);
            try {
                played.await();
            } catch (InterruptedException e) {
                AppLogger.infoWithTag(TAG, "interrupted, " + e);
            }
            EventBusHolder.getEventbus().post(new StopPlayEvent());
        }
    }
}
