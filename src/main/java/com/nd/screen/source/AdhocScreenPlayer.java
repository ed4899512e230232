package com.nd.screen.source;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.nd.eci.sdk.events.EventBusHolder;
import com.nd.eci.sdk.log.AppLogger;
import com.nd.screen.activity.VideoActivity;
import com.nd.screen.event.FrameEvent;
import com.nd.screen.event.StopPlayEvent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The player end of AdhocScreenPlayerSource: listens on its local socket, and for each connection
 * reads the width, height and frame rate, opens VideoActivity with them, posts each frame as a
 * FrameEvent and, when the source closes, a StopPlayEvent.
 */
public class AdhocScreenPlayer implements Runnable {
    private static final String TAG = "AdhocScreenPlayer";

    private final Context context;
    private final LocalServerSocket server;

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
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                EventBusHolder.getEventbus().post(new FrameEvent(frame));
            }
        } catch (IOException e) {
            AppLogger.infoWithTag(TAG, "source closed, " + e);
        }
        if (playing) {
            EventBusHolder.getEventbus().post(new StopPlayEvent());
        }
    }
}
