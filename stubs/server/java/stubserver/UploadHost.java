/*
 * Stand-in for qiniu's upload host, served by the stand-in server. It takes a form upload as
 * qiniu-android-sdk's UploadManager.put sends it (multipart fields token, key, crc32 and file),
 * checks the upload token the stand-in server issued, keeps the file in memory and answers
 * {"hash", "key"} with an X-Reqid header, as qiniu does. Stored files are served back by
 * TalkieServer under /files/<key>.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class UploadHost {

    /** An upload refused with the HTTP code and error text qiniu would give. */
    static class Refused extends Exception {
        final int code;

        Refused(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private static final String ACCESS_KEY = "talkie-stub";
    private final String secretKey;
    /**
     * Uploads live only in this map for the life of the process, unlike qiniu's lasting storage.
     */
    private final Map<String, byte[]> files = new HashMap<>();

    UploadHost(String secretKey) {
        this.secretKey = secretKey;
    }

    /** An upload token as qiniu makes it: accessKey:sign:encodedPutPolicy. */
    String token(String bucket, String key, long seconds) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", bucket + ":" + key);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + seconds);
        String encoded = b64(policy.toString().getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + b64(hmac(encoded)) + ":" + encoded;
    }

    synchronized byte[] file(String key) {
        return files.get(key);
    }

    /** Takes one form upload and answers its JSON body. */
    synchronized JsonObject upload(byte[] body, String contentType) throws Refused {
        Map<String, byte[]> parts = multipart(body, contentType);
        byte[] data = parts.get("file");
        String token = text(parts.get("token"));
        if (data == null || token == null) throw new Refused(400, "file or token not specified");
        String[] t = token.split(":");
        if (t.length != 3 || !t[0].equals(ACCESS_KEY) || !t[1].equals(b64(hmac(t[2])))) {
            throw new Refused(401, "bad token");
        }
        // Only deadline and scope are read from the policy, so other put-policy fields that qiniu
        // honours, such as returnBody or insertOnly, have no effect here, and the answer is always
        // just hash and key.
        JsonObject policy = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new Refused(401, "expired token");
        }
        // The bucket before the colon is never checked, and files from every bucket share one map
        // under their key alone, whereas qiniu rejects an unknown bucket and keeps each bucket's
        // keys apart.
        String scope = policy.get("scope").getAsString();
        String key = text(parts.get("key"));
        String scopeKey = scope.contains(":") ? scope.substring(scope.indexOf(':') + 1) : null;
        if (scopeKey != null && key != null && !scopeKey.equals(key)) {
            throw new Refused(403, "key doesn't match with scope");
        }
        String crc = text(parts.get("crc32"));
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        if (crc != null && !crc.equals(String.valueOf(crc32.getValue()))) {
            throw new Refused(406, "crc32 not match");
        }
        String hash = etag(data);
        if (key == null) key = scopeKey != null ? scopeKey : hash;
        files.put(key, data);
        JsonObject answer = new JsonObject();
        answer.addProperty("hash", hash);
        answer.addProperty("key", key);
        return answer;
    }

    /** qiniu's etag: urlsafe base64 of 0x16 + sha1 for one 4 MB block, else 0x96 + sha1 of block sha1s. */
    static String etag(byte[] data) {
        int block = 4 << 20;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length <= block) {
            out.write(0x16);
            out.writeBytes(sha1(data));
        } else {
            ByteArrayOutputStream sums = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                sums.writeBytes(sha1(Arrays.copyOfRange(data, i, Math.min(data.length, i + block))));
            }
            out.write(0x96);
            out.writeBytes(sha1(sums.toByteArray()));
        }
        return b64(out.toByteArray());
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) throws Refused {
        Map<String, byte[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) throw new Refused(400, "not a form upload");
        String boundary = contentType.replaceAll("(?i)^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, blank, start);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) throw new Refused(400, "bad multipart body");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?is)^.*?\\bname=\"([^\"]*)\".*$", "$1");
            parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] part) {
        return part == null ? null : new String(part, StandardCharsets.UTF_8);
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }
}
