/*
 * Stand-in for Amazon S3, which can't be reached here, served by the backend replacement
 * (PaxiBackend) on its port and sharing its records. It takes the path-style PUT of one object
 * (/bucket/key) that TntBankPaymentActivity makes through the AWS SDK, refuses (403) an access key
 * the backend did not hand out, and answers the ETag the SDK checks: the MD5 hex of the body. A
 * slip that names a bill's payment fields puts that bill in wait_approve.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class S3Replacement {
    /** The access key in an "AWS KEY:signature" or "AWS4-HMAC-SHA256 Credential=KEY/..." header. */
    private static final Pattern ACCESS_KEY = Pattern.compile("^AWS (\\S+?):|Credential=([^/,\\s]+)/");

    static void put(PaxiBackend backend, HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = ACCESS_KEY.matcher(authorization == null ? "" : authorization);
        String accessKey = matcher.find() ? (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : "";
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
        int slash = path.indexOf('/');
        byte[] body = readAll(exchange.getRequestBody());
        // Only the access key is checked, never the signature, unlike S3, which refuses a bad
        // signature with 403.
        if (!backend.isS3AccessKey(accessKey) || slash < 1) {
            byte[] error = ("<Error><Code>" + (slash < 1 ? "InvalidRequest" : "InvalidAccessKeyId")
                    + "</Code></Error>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
            return;
        }
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (sha != null && sha.startsWith("STREAMING-")) {
            body = unchunk(body);
        }
        // The body is not kept, unlike S3, which stores the object's bytes.
        backend.slipUploaded(path.substring(0, slash), path.substring(slash + 1));
        exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** Joins the data of an aws-chunked body: "size;chunk-signature=...\r\n data \r\n", to size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
