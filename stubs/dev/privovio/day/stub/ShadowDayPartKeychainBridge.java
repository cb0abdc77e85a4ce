package dev.privovio.day.stub;

import static dev.privovio.day.stub.NativeCore.record;

import dev.privovio.day.bridge.day_part_keychain.DayPartKeychainBridge;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of the keychain's replies: each is recorded in {@link NativeCore}
 * as one line with its request id, status, payload and message.
 */
@Implements(DayPartKeychainBridge.class)
public class ShadowDayPartKeychainBridge {

    @Implementation
    protected static void dayComplete_get_native(long tid, int status, byte[] payload, String message) {
        record("keychainGet " + tid + " status=" + status + " payload=" + payload(payload) + " message=" + message);
    }

    @Implementation
    protected static void dayComplete_get_presence_native(long tid, int status, byte[] payload, String message) {
        record("keychainGetPresence " + tid + " status=" + status + " payload=" + payload(payload) + " message=" + message);
    }

    /**
     * Runs of printable UTF-8 are written as quoted text and other bytes in hex, so a status byte
     * followed by a secret reads 00 "secret"; an empty payload is "".
     */
    static String payload(byte[] payload) {
        if (payload == null) return "null";
        if (payload.length == 0) return "\"\"";
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < payload.length) {
            int end = i;
            while (end < payload.length && (payload[end] & 0xff) >= 0x20 && payload[end] != 0x7f) end++;
            String text = end > i ? utf8(payload, i, end) : null;
            if (sb.length() > 0) sb.append(' ');
            if (text != null) {
                sb.append('"').append(text).append('"');
                i = end;
            } else {
                sb.append(String.format("%02x", payload[i] & 0xff));
                i++;
            }
        }
        return sb.toString();
    }

    private static String utf8(byte[] data, int from, int to) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, from, to - from)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
