/*
 * Converts a NetworkMessage to and from a byte layout of ints in ByteBuffer's default big-endian
 * order. The layout is the type, then a length-prefixed UTF-8 activityId, then length-prefixed
 * UTF-8 properties, then a block count followed by length-prefixed blocks, and finally an int
 * extra. fromBytes walks the array with a running index, checks every read with fits and gives
 * null at the first bad field. toBytes first sums the total length, then fills one exactly sized
 * buffer in the same order. The reader is stricter than the writer: it rejects an empty
 * activityId, empty properties and zero-length blocks, which toBytes can still write as length 0.
 */
package com.nd.pad.icr.network;

import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * NetworkMessage转化器,负责对象与字节数组的转化.
 * NetworkMessage结构包括:
 * <ul>
 * <li>activityType NetworkMessage消息的类型.4 bytes.</li>
 * <li>activityIdLength activityId字段的长度.4 bytes.</li>
 * <li>activityId Message的一个识别码.activityIdLength bytes.</li>
 * <li>propertiesLength properties字段的长度.4 bytes.</li>
 * <li>properties 一些Properties配置.propertiesLength bytes.</li>
 * <li>blockCount 数据分块的总数量,没有传送数据为0.4 bytes.</li>
 * <li>block1Length 数据分块长度.</li>
 * <li>block1 Message包含的数据.block1Length bytes.</li>
 * <li>block2Length 数据分块长度.</li>
 * <li>block2 Message包含的数据.block2Length bytes.</li>
 * <li>...</li>
 * <li>extra 扩展属性</li>
 * </ul>
 */
public final class NetworkMessageConverter {
    private final static LogTag[] logTag = new LogTag[]{LogTag.NETWORK_MESSAGE_CONVERTOR};

    /**
     * 私有化构造
     */
    private NetworkMessageConverter() {
    }

    /**
     * 字节数组转化为NetworkMessage型数据
     *
     * @param bytes 需要转化的数据字节数组
     * @return 返回转化之后的NetworkMessage数据
     */
    public static NetworkMessage fromBytes(byte[] bytes) {
        // The result becomes null at the first failed step. Every later step is guarded by result
        // != null, so parsing stops there and the method returns null.
        NetworkMessage result;
        // Eight bytes is the minimum needed for the two fixed ints, the type and the activityId
        // length, which are read at absolute positions 0 and 4.
        if (bytes == null || bytes.length < 8) {
            // 入口数据判空及长度检查
            IcrLog.logTaggedError(logTag, "get empty bytes data!");
            result = null;
        } else {
            result = new NetworkMessage();
            // 将bytes封装到缓冲区便于解析
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // 获取activityType属性
            result.setActivityType(buffer.getInt(0));

            // 获取activityId属性字节数组
            int activityIdLength = buffer.getInt(4);
            int index = 8;//bytes解析开始的index
            // A zero or negative length rejects the message, so activityId is mandatory. For
            // example, in a 12-byte array with length 3 at offset 4, fits(bytes, 8, 3) holds and
            // index moves to 11.
            if (activityIdLength > 0 && fits(bytes, 8, activityIdLength)) {
                byte[] activityIdBytes = new byte[activityIdLength];
                System.arraycopy(bytes, 8, activityIdBytes, 0, activityIdLength);
                // 更新开始index
                index = 8 + activityIdLength;
                // bytesToString yields null for empty input, and a blank decoded string is also
                // treated as a failure.
                String activityId = bytesToString(activityIdBytes);
                if (StringUtils2.isNotBlank(activityId)) {
                    result.setActivityId(activityId);
                } else {
                    result = null;
                    IcrLog.logTaggedError(logTag, "transfer activityId String is null!");
                }
            } else {
                result = null;

                IcrLog.logTaggedError(logTag, "get activityId bytes length is error!");
            }

            if (result != null) {
                //获取properties属性字节数组,有值则解析成String后存setProperties()
                int propertiesLength = fits(bytes, index, 4) ? buffer.getInt(index) : -1;
                byte[] propertiesBytes = null;
                index += 4;// 更新开始index
                // Properties must be non-empty to pass, so a message written by toBytes with blank
                // properties, encoded as length 0, is rejected here.
                if (propertiesLength > 0 && fits(bytes, index, propertiesLength)) {
                    propertiesBytes = new byte[propertiesLength];
                    System.arraycopy(bytes, index, propertiesBytes, 0, propertiesLength);
                    // 更新开始index
                    index += propertiesLength;
                    String propertiesJson = bytesToString(propertiesBytes);
                    if (StringUtils2.isNotBlank(propertiesJson)) {
                        result.setProperties(propertiesJson);
                    } else {
                        result = null;

                        IcrLog.logTaggedError(logTag, "transfer properties String is null!");
                    }
                } else {
                    result = null;

                    IcrLog.logTaggedError(logTag, "get properties bytes length is error!");
                }

                if (result != null) {
                    //获取data属性字节数组,按分块数组存入setData()
                    int blockCount = fits(bytes, index, 4) ? buffer.getInt(index) : -1;
                    index += 4;// 更新开始index
                    // The count is stored before it is checked. A count of 0 means no blocks, in
                    // which case setData is never called and parsing goes straight to extra.
                    result.setBlockCount(blockCount);
                    if (blockCount != 0) {
                        // Each block needs at least its 4-byte length prefix, so a count above the
                        // remaining bytes divided by four cannot fit. This also caps the array
                        // allocated below; for example, 20 remaining bytes allow at most 5 blocks.
                        if (blockCount > 0 && fits(bytes, index, 0) && blockCount <= (bytes.length - index) / 4) {
                            byte[][] data = new byte[blockCount][];
                            try {
                                for (int i = 0, j = 0; i < blockCount; i++, j++) {
                                    int blockLength = fits(bytes, index, 4) ? buffer.getInt(index) : -1;
                                    index += 4;// 更新开始index
                                    // A block must have at least one byte and must fit within the
                                    // array. The first block that fails stops the loop and
                                    // discards the whole message.
                                    if (blockLength > 0 && fits(bytes, index, blockLength)) {
                                        byte[] block = new byte[blockLength];
                                        System.arraycopy(bytes, index, block, 0, blockLength);
                                        // 更新开始index
                                        index += blockLength;
                                        data[j] = block;
                                    } else {
                                        result = null;

                                        IcrLog.logTaggedError(logTag,
                                                "get one block bytes length is error! index：" + i);
                                        break;
                                    }
                                }
                                if (result != null) {
                                    result.setData(data);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                IcrLog.logTaggedError(logTag, "block bytes ArrayIndexOutOfBoundsException");
                                e.printStackTrace();
                            }
                        } else {
                            result = null;

                            IcrLog.logTaggedWarn(logTag, "get blockCount bytes length is " + blockCount);
                        }
                    }
                }

                if (result != null) {
                    // The trailing extra int is required. Any bytes after it are ignored, because
                    // index is never compared with the array length afterwards.
                    if (fits(bytes, index, 4)) {
                        int extra = buffer.getInt(index);
                        index += 4;
                        result.setExtra(extra);
                    } else {
                        result = null;

                        IcrLog.logTaggedError(logTag, "get extra bytes length is error!");
                    }
                }
            }

            if (result != null) {
                IcrLog.logTaggedDebug(logTag, "transfer result: networkMessage:" + result.toString());
            }
        }
        return result;
    }

    /**
     * 将NetworkMessage转化为字节数组
     *
     * @param message 需要序列化的NetworkMessage数据
     * @return 返回转化之后的字节数组，如果NetworkMessage为null，则返回null
     */
    public static byte[] toBytes(NetworkMessage message) {
        // Stays null only when message is null; every other message produces an array.
        byte[] byteBuffer = null;
        if (message == null) {
            IcrLog.logTaggedError(logTag, "message is null!");
        } else {
            int totalLength = 0;
            // 获取activity_type属性,int型占4个字节
            int activityType = message.getActivityType();
            totalLength += 4;

            // 获取activityId属性,转换为byte[]存入数组
            int activityIdLength = 0;
            byte[] activityIdBytes = null;
            // A null activityId is written as length 0 with no bytes, and fromBytes rejects that.
            if (message.getActivityId() != null) {
                activityIdBytes = stringToBytes(message.getActivityId());
            } else {
                IcrLog.logTaggedWarn(logTag, "activityId is null!");
            }
            if (activityIdBytes != null) {
                activityIdLength = activityIdBytes.length;
                totalLength += (4 + activityIdLength);
            } else {
                totalLength += 4;
            }

            // 获取properties属性（自定义格式）,转换为byte[]存入数组
            int propertiesLength = 0;
            byte[] propertiesBytes = null;
            // Blank properties, including whitespace-only text, are not encoded and are written as
            // length 0.
            if (StringUtils2.isNotBlank(message.getProperties())) {
                propertiesBytes = stringToBytes(message.getProperties());
            } else {
                IcrLog.logTaggedWarn(logTag, "properties is null!");
            }

            if (propertiesBytes != null) {
                propertiesLength = propertiesBytes.length;
                totalLength += (4 + propertiesLength);
            } else {
                totalLength += 4;
            }

            // 获取blockCount属性,读取data属性长度,为0则不存入数组,不为0则分块循环存入数组
            int blockCount = message.getBlockCount();
            totalLength += 4;

            // 将data属性分块写入数组
            byte[][] data = message.getData();
            // The count written always follows data: data.length when data is present, otherwise
            // 0. The message's own blockCount only affects the warning.
            if (data != null) {
                if (data.length != blockCount) {
                    blockCount = data.length;
                    IcrLog.logTaggedWarn(logTag,
                            "blockCount != blockdata.length, " + "set blockdata.length equal blockdata.length!");
                }
            } else {
                blockCount = 0;
            }

            // A null block is not written, so it is neither counted nor given a length.
            int nullBlocks = 0;
            if (data != null) {
                // For example, with three blocks where the second is null and the others are 5 and
                // 2 bytes long, this adds 4+5 and 4+2 and counts one null block, so a count of 2
                // is written.
                for (int i = 0; i < blockCount; i++) {
                    byte[] block = data[i];
                    if (block != null) {
                        totalLength += 4 + block.length;
                    } else {
                        nullBlocks++;
                    }
                }
            }
            int extra = message.getExtra();
            totalLength += 4;
            IcrLog.logTaggedDebugFile(logTag, "message totoalLength:" + totalLength);
            // The buffer is sized exactly, so array() holds only what was written. For example,
            // type 4, id "ab" 4+2, properties "{}" 4+2, count 4, one 3-byte block 4+3 and extra 4
            // make 31 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(totalLength);
            buffer.putInt(activityType);

            buffer.putInt(activityIdLength);
            if (activityIdBytes != null) {
                buffer.put(activityIdBytes);
            }


            buffer.putInt(propertiesLength);
            if (propertiesBytes != null) {
                buffer.put(propertiesBytes);
            }


            // Null blocks are left out of the count, so fromBytes reads exactly as many
            // length-prefixed blocks as follow.
            buffer.putInt(blockCount - nullBlocks);
            if (data != null) {
                for (int i = 0; i < blockCount; i++) {
                    byte[] block = data[i];
                    if (block != null) {
                        buffer.putInt(block.length);
                        buffer.put(block);
                    }
                }
            }
            buffer.putInt(extra);
            byteBuffer = buffer.array();
        }
        return byteBuffer;
    }

    /**
     * 判断从index开始的length个字节是否在数组范围内
     */
    private static boolean fits(byte[] bytes, int index, int length) {
        // The test is written as length <= bytes.length - index, not index + length <=
        // bytes.length, so a huge length cannot overflow int. For example, index 10 with length
        // Integer.MAX_VALUE would wrap negative in the sum, while the subtraction correctly gives
        // false.
        return index >= 0 && length >= 0 && index <= bytes.length && length <= bytes.length - index;
    }

    /**
     * 将字节数组转成字符串.
     *
     * @param bytes 需要解析的字节数组
     * @return 返回转化好的字符串
     */
    private static String bytesToString(byte[] bytes) {
        String result = null;
        // Null or empty input yields null, and fromBytes treats both null and blank results as an
        // invalid field.
        if (bytes == null || bytes.length == 0) {
            IcrLog.logTaggedError(logTag, "Empty data to create String");
        } else {
            try {
                // UTF-8 must be supported on every Java platform, so the catch branch is not
                // expected to run in practice.
                result = new String(bytes, "utf8");
            } catch (UnsupportedEncodingException e) {
                IcrLog.logTaggedError(logTag, "Parse bytes to string failed:\n" + e.getMessage());
                result = null;
            }
        }
        return result;
    }

    /**
     * 将字符串转成字节数组
     *
     * @param str 需要转化的字符串
     * @return 返回转化好的byte数组
     */
    public static byte[] stringToBytes(String str) {
        // Public helper that returns null only for null input or an unsupported charset. An empty
        // string gives an empty array.
        byte[] result = null;
        if (str == null) {
            IcrLog.logTaggedError(logTag, "Transform String to json failed ");
        } else {
            try {
                result = str.getBytes("utf8");
            } catch (UnsupportedEncodingException e) {
                IcrLog.logTaggedError(logTag, "Transform Message to bytes failed");
                result = null;
            }
        }
        return result;
    }
}
