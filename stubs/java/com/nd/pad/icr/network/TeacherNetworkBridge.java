package com.nd.pad.icr.network;

import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.ConnectionChangeListener;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.bridge.network.NetworkBridge;
import com.nd.pad.icr.message.NetworkMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the classroom link (AdHocNetworkManager over the adhoc SDK) with the teacher's PC at
 * its other end, for tests. Messages the student sends are kept for the test to read (a payload sent
 * beside its message in payloads), and each send is acknowledged, or refused while failSends lasts.
 * The teacher's command and data frames are decoded as the link decodes them and go to the listeners
 * the app registered.
 */
public class TeacherNetworkBridge implements NetworkBridge {

    public final List<NetworkMessage> sent = new ArrayList<>();
    public final List<byte[]> payloads = new ArrayList<>();
    public String teacherId;
    /** The number of the student's next sends that fail. */
    public int failSends;
    private CommandReceiveListener commandListener;
    private DataReceiveListener dataListener;
    private long nextId = 1;

    /** The teacher sends a command frame; returns false when the frame is refused by the codec. */
    public boolean teacherSends(byte[] frame) {
        NetworkMessage message = NetworkMessageConverter.fromBytes(frame);
        if (message == null) {
            return false;
        }
        commandListener.onCommandReceived(-1L, message);
        return true;
    }

    /** The teacher sends data with its descriptor frame; returns false when the app refuses it. */
    public boolean teacherSendsData(byte[] frame, byte[] payload) {
        long id = nextId++;
        if (dataListener.onDataReceived(id, NetworkMessageConverter.fromBytes(frame), payload.length) <= 0) {
            return false;
        }
        dataListener.onChunk(id, payload);
        return true;
    }

    /** The last message the student sent of an activity type; null if none. */
    public NetworkMessage lastSent(int activityType) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getActivityType() == activityType) {
                return sent.get(i);
            }
        }
        return null;
    }

    private synchronized long send(NetworkMessage message, ChannelStateListener listener) {
        sent.add(message);
        long id = nextId++;
        boolean acknowledged = failSends <= 0;
        if (!acknowledged) {
            failSends--;
        }
        listener.onStateChanged(acknowledged);
        return id;
    }

    @Override
    public long sendData(NetworkMessage message, int requiredStatus, ChannelStateListener listener) {
        return send(message, listener);
    }

    @Override
    public long sendRequest(NetworkMessage message, ChannelStateListener listener) {
        return send(message, listener);
    }

    @Override
    public long sendPayload(NetworkMessage message, byte[] payload, int priority, ChannelStateListener listener) {
        payloads.add(payload);
        return send(message, listener);
    }

    @Override
    public long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    @Override
    public void setCommandReceivedListener(CommandReceiveListener listener) {
        commandListener = listener;
    }

    @Override
    public void setConnectionChangeListener(ConnectionChangeListener listener) {
    }

    @Override
    public void setDataReceivedListener(DataReceiveListener listener) {
        dataListener = listener;
    }

    @Override
    public void setFileReceiveListener(FileReceiveListener listener) {
    }

    @Override
    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }
}
