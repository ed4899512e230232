package com.nd.pad.icr.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.nd.pad.icr.message.NetworkMessage;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMessageConverterTest {

    private static NetworkMessage message(String id, String properties, byte[]... blocks) {
        NetworkMessage message = new NetworkMessage();
        message.setActivityType(211);
        message.setActivityId(id);
        message.setProperties(properties);
        message.setData(blocks);
        message.setExtra(7);
        return message;
    }

    /** A frame read back gives the type, id, properties, blocks and extra that were written. */
    @Test
    public void frameRoundTrips() {
        byte[] frame = NetworkMessageConverter.toBytes(
                message("课堂-1", "{\"pCount\":1,\"idx\":0}", new byte[] {1, 2, 3}, new byte[] {4}));

        NetworkMessage read = NetworkMessageConverter.fromBytes(frame);

        assertEquals(211, read.getActivityType());
        assertEquals("课堂-1", read.getActivityId());
        assertEquals("{\"pCount\":1,\"idx\":0}", read.getProperties());
        assertEquals(2, read.getBlockCount());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getData()[0]);
        assertArrayEquals(new byte[] {4}, read.getData()[1]);
        assertEquals(7, read.getExtra());
    }

    /** A frame with an empty id, empty properties or an empty block is refused as a whole. */
    @Test
    public void frameWithEmptyIdPropertiesOrBlockIsRefused() {
        assertNull(NetworkMessageConverter.fromBytes(NetworkMessageConverter.toBytes(message(null, "{}"))));
        assertNull(NetworkMessageConverter.fromBytes(NetworkMessageConverter.toBytes(message("a", ""))));
        assertNull(NetworkMessageConverter.fromBytes(
                NetworkMessageConverter.toBytes(message("a", "{}", new byte[] {1}, new byte[0]))));
    }

    /** A null block is left out of the frame, so the blocks around it still read back. */
    @Test
    public void nullBlockIsLeftOut() {
        NetworkMessage read = NetworkMessageConverter.fromBytes(
                NetworkMessageConverter.toBytes(message("a", "{}", new byte[] {1}, null, new byte[] {2})));

        assertEquals(2, read.getBlockCount());
        assertArrayEquals(new byte[] {2}, read.getData()[1]);
        assertEquals(7, read.getExtra());
    }

    /** A message with a block count but no data is written with no blocks and reads back whole. */
    @Test
    public void blockCountWithoutDataReadsBack() {
        NetworkMessage message = message("a", "{}");
        message.setData(null);
        message.setBlockCount(1);

        NetworkMessage read = NetworkMessageConverter.fromBytes(NetworkMessageConverter.toBytes(message));

        assertEquals(0, read.getBlockCount());
        assertEquals(7, read.getExtra());
    }
}
