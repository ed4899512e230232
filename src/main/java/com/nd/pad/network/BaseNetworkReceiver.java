/*
 * Base for network receivers that turns connection changes and incoming frames into EventCenter
 * events. onConnected and onDisconnected trigger fixed event names with no payload; onReceiveData
 * decodes a frame into an event name and optional payload and triggers that name, dropping any
 * frame that fails to decode.
 */
package com.nd.pad.network;

import android.util.Log;

import com.nd.pad.event.EventCenter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public abstract class BaseNetworkReceiver {

	public void onReceiveData(byte[] data) {
		Message2 message = extractMessage(data);
		if (message == null) {
			Log.e("NetworkService", "[onReceiveData] Invalid data received");
			return;
		}
		EventCenter.getInstance().trigger(message.eventName, message.payload);
	}

	public void onConnected() {
		EventCenter.getInstance().trigger("CONNECTED", null);
	}

	public void onDisconnected() {
		EventCenter.getInstance().trigger("DISCONNECTED", null);
	}

	// Layout: [int nameLength][int messageLength][name bytes][message bytes]
	private static Message2 extractMessage(byte[] data) {

		// At least 9 bytes are needed: two 4-byte length ints plus a name that cannot be empty.
		if (data == null || data.length <= 8) {
			Log.e("NetworkService", "[extractMessage] Invalid data to extract");
			return null;
		}

		ByteBuffer bb = ByteBuffer.wrap(data);
		// ByteBuffer reads big-endian by default, so both lengths must arrive in network byte
		// order.
		int nameLength = bb.getInt();
		int messageLength = bb.getInt();
		if (nameLength <= 0) {
			Log.e("NetworkService", "[extractMessage] Event name length invalid, length = " +
					nameLength);
			return null;
		}
		if (messageLength < 0) {
			Log.e("NetworkService", "[extractMessage] Message length invalid, length = " +
					messageLength);
			return null;
		}
		// Example: nameLength 5 and messageLength 3 need a frame of exactly 8 + 5 + 3 = 16 bytes;
		// one byte more or less rejects it.
		if (nameLength + 8 + messageLength != data.length) {
			Log.e("NetworkService", "[extractMessage] Data length invalid, name length = " +
					nameLength + ", messageLength length = " + messageLength + ", total length = " + data.length);
			return null;
		}
		byte[] nameData = new byte[nameLength];
		System.arraycopy(data, 8, nameData, 0, nameLength);
		String eventName;
		try {
			// Decoded as UTF-8; the catch runs only if the charset name is not recognised.
			eventName = new String(nameData, "utf8");
		} catch (UnsupportedEncodingException e) {
			Log.e("NetworkService", "[extractMessage] Parse bytes to string failed:\n" +
					Log.getStackTraceString(e));
			return null;
		}
		byte[] messageData = null;
		if (messageLength > 0) {
			messageData = new byte[messageLength];
			// Since the total length matched, the last messageLength bytes begin right after the
			// name, at offset 8 + nameLength; a zero-length message leaves payload null.
			System.arraycopy(data, data.length - messageLength, messageData, 0, messageLength);
		}
		Message2 message = new Message2();
		message.eventName = eventName;
		message.payload = messageData;
		return message;
	}

	private static class Message2 {

		String eventName;

		byte[] payload;
	}
}
