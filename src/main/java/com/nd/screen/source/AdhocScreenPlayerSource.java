/*
 * Singleton that sends queued frames to a local socket from one background thread. start launches
 * the thread, which connects to socketName plus the suffix in localSocketUuid, retrying every 50
 * ms, and then writes a header of width, height and frame rate as big-endian ints. It then writes
 * each queued frame prefixed by its length. On a write error it closes the socket, reconnects and
 * resends the header. pushFrame only enqueues; stop clears running, closes the stream and socket,
 * joins the thread and drops any leftover frames.
 */
package com.nd.screen.source;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.nd.eci.sdk.log.AppLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AdhocScreenPlayerSource {

    private static AdhocScreenPlayerSource instance = new AdhocScreenPlayerSource();
    private Thread sendThread;
    /**
     * Unbounded, so frames keep piling up while the socket is disconnected.
     */
    private BlockingQueue<byte[]> frameQueue = new LinkedBlockingDeque<byte[]>();
    /**
     * These are published by the send thread so that stop, on another thread, can close the
     * current connection.
     */
    private LocalSocket socket = null;
    private DataOutputStream outputStream = null;
    /**
     * Appended to the caller's socketName to form the address the thread connects to.
     */
    private String localSocketUuid = "AdhocScreenPlayerLocalSocketUuid";

    /**
     * Volatile so the send thread sees stop's write without holding the lock.
     */
    private volatile boolean running;

    public static AdhocScreenPlayerSource getInstance() {
        return instance;
    }

    /**
     * Returns false without side effects if a session is running. The queue is cleared so frames
     * from an earlier session are not sent.
     */
    public synchronized boolean start(final int width, final int height, final int frameRate, final String socketName) {
        if (running) {
            AppLogger.errorWithTag("AdhocScreenPlayerSource", "start failed , already start");
            return false;
        }
        AppLogger.infoWithTag("AdhocScreenPlayerSource", "started ");
        running = true;
        frameQueue.clear();

        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream dos = null;
                LocalSocket localSocket = null;
                boolean socketConnected = false;
                while (running) {
                    if (!socketConnected) {
                        // A fresh socket is made on each attempt, because a failed one is closed
                        // below.
                        localSocket = new LocalSocket();
                        socket = localSocket;
                        try {
                            AppLogger.infoWithTag("AdhocScreenPlayerSource", "connecting ");
                            localSocket.connect(new LocalSocketAddress(socketName + localSocketUuid));
                            AppLogger.infoWithTag("AdhocScreenPlayerSource", "connected ");
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                localSocket.close();
                                // Short back-off before the next attempt; an interrupt only cuts
                                // the sleep short.
                                Thread.currentThread().sleep(50);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            continue;
                        }

                        try {
                            dos = new DataOutputStream(localSocket.getOutputStream());
                            outputStream = dos;
                            // The 12-byte header is sent on every connect, e.g. 1280, 720, 30 as
                            // three 4-byte ints.
                            dos.writeInt(width);
                            dos.writeInt(height);
                            dos.writeInt(frameRate);
                            dos.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                localSocket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            continue;
                        }
                        AppLogger.infoWithTag("AdhocScreenPlayerSource", "connected ");
                        socketConnected = true;
                    }

                    try {
                        // The 100 ms poll timeout makes the loop recheck running even when no
                        // frames arrive.
                        byte[] data = frameQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (data == null) {
                            continue;
                        }
                        // frames larger than 8 MB are dropped
                        if (data.length > 8 * 1024 * 1024) {
                            continue;
                        }
                        // Each frame goes out as a 4-byte length plus its payload, so a 5000-byte
                        // frame takes 5004 bytes.
                        dos.writeInt(data.length);
                        dos.write(data);
                        dos.flush();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            localSocket.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // The frame being written is lost; the next pass reconnects and resends
                        // the header.
                        socketConnected = false;
                    }
                }

                if (localSocket != null) {
                    try {
                        localSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                AppLogger.infoWithTag("AdhocScreenPlayerSource", "closed ");
            }
        });
        sendThread.start();

        return true;
    }

    /**
     * May be called when not running: a null stream or socket throws inside its own try and is
     * only printed. Always returns true.
     */
    public synchronized boolean stop() {
        running = false;
        AppLogger.infoWithTag("AdhocScreenPlayerSource", "stopping ");
        try {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sendThread != null) {
                // Waits with this object's lock held, so pushFrame and start block until the
                // thread exits.
                sendThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing after the join discards anything pushed during shutdown.
        frameQueue.clear();
        AppLogger.infoWithTag("AdhocScreenPlayerSource", "stopped ");
        return true;
    }

    /**
     * Always returns true; a null frame makes LinkedBlockingDeque.add throw NullPointerException.
     */
    public synchronized boolean pushFrame(byte[] data) {
        frameQueue.add(data);
        return true;
    }

    public String getLocalSocketUuid() {
        return localSocketUuid;
    }
}
