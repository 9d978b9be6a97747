package tw.torrevex.winsrv;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Update request building, reply parsing and the request/response ciphering.
 */
final class UpdateQuery {

    /** Payload format version sent with each request. */
    static final String PAYLOAD_VERSION = "1.2.0";

    private UpdateQuery() {}

    /**
     * The fixed request body with empty machine-identification fields.
     * Built through minimal-json so field values are escaped.
     */
    static String buildRequest(String version, String torrevexVersion, String userAccount) {
        return Json.object()
                .add("version", version)
                .add("torrevexVersion", torrevexVersion)
                .add("userAccount", userAccount)
                .add("name", "")
                .add("machineId", "")
                .add("licenseRegisterRequest", false)
                .toString();
    }

    /**
     * Two random keys per request.
     */
    static byte[] cipherToBytes(String s) {
        Random rand = new Random();
        // keyA falls in 55..1165 and keyB in 66..2287. Both fit a short, so the casts below lose
        // nothing.
        int keyA = rand.nextInt(1111) + 55;
        int keyB = rand.nextInt(2222) + 66;
        return cipherToBytes(s, keyA, keyB);
    }

    /** Writes both keys as shorts, then each ciphered char. */
    static byte[] cipherToBytes(String s, int keyA, int keyB) {
        // Big-endian, ByteBuffer's default, with 4 header bytes and 2 per char: "ab" gives 8
        // bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 + (s.length() << 1));
        buffer.putShort((short) keyA);
        buffer.putShort((short) keyB);
        for (char c : s.toCharArray()) {
            buffer.putShort(cipher(c, keyA, keyB));
        }
        return buffer.array();
    }

    /** Reads both keys, then deciphers the remaining shorts. */
    static String decipherFromBytes(byte[] buffer, int dataLength) {
        // Reads only the first dataLength bytes. An odd trailing byte is ignored, and fewer than 4
        // bytes throws BufferUnderflowException.
        ByteBuffer data = ByteBuffer.wrap(buffer, 0, dataLength);
        short keyA = data.getShort();
        short keyB = data.getShort();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (dataLength - 4) / 2; i++) {
            sb.append(decipher(data.getShort(), keyA, keyB));
        }
        return sb.toString();
    }

    /**
     * Returns the new version, or null when no download is available.
     * Throws IOException when the reply cannot be parsed.
     */
    static String parseLatestVersion(String result) throws IOException {
        try {
            JsonObject json = Json.parse(result).asObject();
            JsonValue latest = json.get("latestVersionToDownload");
            // Absent, JSON null and empty string all mean no update. A non-string value lands in
            // the catch.
            if (latest == null || latest.isNull()) {
                return null;
            }
            String version = latest.asString();
            return version == null || version.isEmpty() ? null : version;
        } catch (Exception e) {
            throw new IOException("unreadable update reply", e);
        }
    }

    /**
     * The ciphered value is (code - keyA) ^ keyB in 16 bits. 'A' (65) with keys 55 and 66 gives 10
     * ^ 66 = 72.
     */
    private static short cipher(char c, int keyA, int keyB) {
        // NUL maps to 0 without using the keys.
        if (c == '\0') {
            return 0;
        }
        byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_16BE);
        return (short) ((((((bytes[0]) & 0xFF) << 8) + (bytes[1] & 0xFF)) - keyA) ^ keyB);
    }

    /**
     * Reverses cipher: 72 ^ 66 = 10, plus 55 gives 65. Only the low 16 bits survive intToChar, so
     * sign extension of the shorts does not matter.
     */
    private static char decipher(short s, short keyA, short keyB) {
        if (s == 0) {
            return '\0';
        }
        return intToChar((s ^ keyB) + keyA);
    }

    private static char intToChar(int s) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((s >> 8) & 0xFF);
        bytes[1] = (byte) (s & 0xFF);
        return new String(bytes, StandardCharsets.UTF_16BE).charAt(0);
    }
}
