/*
 * Builds Discord webhook request bodies and hands them to one shared HTTP client. All three public
 * senders go through payload, which shapes the JSON, and then post, which uses mustSendNow to
 * choose between a blocking send and an async one. In both paths, check logs any answer that is
 * not 2xx. sendImageAttachment wraps the same JSON as the first part of a two-part multipart body
 * instead of posting it directly.
 */
package com.obvevia.idcardm.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts messages to a Discord webhook. Sends run off the calling thread; only the JVM shutdown hook
 * and the uncaught-exception handler send synchronously with a short timeout, because the process
 * may end right after. A blank URL is ignored and failures are logged, never thrown.
 */
public final class DiscordWebhookClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/DiscordWebhookClient");
    private static final String SHUTDOWN_HOOK_THREAD = "idcardm-server-status-hook";
    /**
     * Applies to message content only; in payload, username and footer have their own limits of 80
     * and 2048 characters.
     */
    private static final int MAX_CONTENT = 2000;
    /**
     * One client is shared by every send; its 5 s connect timeout is separate from the per-request
     * timeout set in post.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    private DiscordWebhookClient() {
    }

    public static void send(String webhookUrl, String username, String content) {
        // With a null image URL, payload leaves out the embed, so the body is only username and
        // content.
        post(webhookUrl, "application/json", bytes(payload(username, content, null, null).toString()));
    }

    /**
     * Adds an embed carrying the image URL and the footer text.
     */
    public static void sendWithImageFooter(String webhookUrl, String username, String content, String footerText, String imageUrl) {
        // A blank imageUrl drops the footer as well, because payload builds the footer only inside
        // the image embed.
        post(webhookUrl, "application/json", bytes(payload(username, content, footerText, imageUrl).toString()));
    }

    /**
     * Uploads the image as files[0] in a multipart body; the embed image points at
     * attachment://fileName.
     */
    public static void sendImageAttachment(String webhookUrl, String username, String content, String footerText,
            String fileName, byte[] imageBytes, String contentType) {
        try {
            String name = fileName == null || fileName.isBlank() ? "image.png" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            String type = contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType;
            JsonObject json = payload(username, content, footerText, "attachment://" + name);
            // A random hex boundary is unlikely to appear inside the JSON or the image bytes. The
            // same string opens each part and, followed by "--", closes the body.
            String boundary = "----idcardm" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The first part, payload_json, carries the message and the embed that refers to the
            // attached file.
            body.writeBytes(bytes("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"payload_json\"\r\n"
                    + "Content-Type: application/json\r\n\r\n" + json + "\r\n"));
            body.writeBytes(bytes("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"files[0]\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: " + type + "\r\n\r\n"));
            // A null image still gives a well-formed file part, with an empty body.
            body.writeBytes(imageBytes == null ? new byte[0] : imageBytes);
            // The CRLF ends the file bytes before the closing delimiter.
            body.writeBytes(bytes("\r\n--" + boundary + "--\r\n"));
            // The header must name the same boundary, or the receiver cannot split the parts.
            post(webhookUrl, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        } catch (Exception e) {
            // This catch covers failures while building the body; failures during the send are
            // logged inside post.
            LOGGER.warn("Discord webhook attachment failed", e);
        }
    }

    // {username, content} plus an embed when an image is given; content is cut to Discord's 2000.
    private static JsonObject payload(String username, String content, String footerText, String imageUrl) {
        JsonObject json = new JsonObject();
        if (username != null && !username.isBlank()) {
            // The username is trimmed, then cut to 80 characters.
            json.addProperty("username", cut(username.trim(), 80));
        }
        // The content key is always present, as "" when content is null.
        json.addProperty("content", cut(content == null ? "" : content, MAX_CONTENT));
        if (imageUrl != null && !imageUrl.isBlank()) {
            JsonObject embed = new JsonObject();
            JsonObject image = new JsonObject();
            image.addProperty("url", imageUrl.trim());
            embed.add("image", image);
            if (footerText != null && !footerText.isBlank()) {
                JsonObject footer = new JsonObject();
                footer.addProperty("text", cut(footerText, 2048));
                embed.add("footer", footer);
            }
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            json.add("embeds", embeds);
        }
        return json;
    }

    private static void post(String webhookUrl, String contentType, byte[] body) {
        // A blank URL returns at once: no request is built and nothing is logged.
        if (webhookUrl == null || webhookUrl.isBlank()) return;
        try {
            // This is decided on the calling thread before any async hop, because the stack walk
            // sees only that thread's frames.
            boolean now = mustSendNow();
            // Synchronous sends get a 3 s timeout so shutdown or crash handling is not held up
            // long; async sends get 10 s. A malformed URL makes URI.create throw, and the catch
            // below logs it.
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl.trim()))
                    .timeout(Duration.ofSeconds(now ? 3 : 10))
                    .header("Content-Type", contentType)
                    .header("User-Agent", "IDCardM")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();
            if (now) {
                // Blocks until the answer arrives or the timeout expires; an IO error or
                // interruption goes to the catch below.
                check(HTTP.send(request, HttpResponse.BodyHandlers.ofString()));
                return;
            }
            // The future is not kept, so the caller never waits; the callback runs when the client
            // completes the request.
            HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
                if (error != null) {
                    LOGGER.warn("Discord webhook send failed: {}", error.toString());
                } else {
                    check(response);
                }
            });
        } catch (Exception e) {
            LOGGER.warn("Discord webhook send failed: {}", e.toString());
        }
    }

    private static void check(HttpResponse<String> response) {
        // Integer division maps 200 through 299 to 2; any other status, 3xx included, is logged
        // with at most 300 characters of the body.
        if (response.statusCode() / 100 != 2) {
            LOGGER.warn("Discord webhook answered HTTP {}: {}", response.statusCode(), cut(response.body(), 300));
        }
    }

    /**
     * True inside IDCardM's shutdown hook thread, or while the JVM dispatches an uncaught exception
     * (the crash handler runs below Thread.dispatchUncaughtException).
     */
    private static boolean mustSendNow() {
        // The cheap thread-name check runs first; the stack walk happens only when it fails.
        if (SHUTDOWN_HOOK_THREAD.equals(Thread.currentThread().getName())) return true;
        // anyMatch stops at the first frame named dispatchUncaughtException.
        return StackWalker.getInstance().walk(frames ->
                frames.anyMatch(f -> "dispatchUncaughtException".equals(f.getMethodName())));
    }

    private static String cut(String text, int max) {
        if (text == null) return "";
        // Cuts by char count, not by bytes or code points.
        return text.length() <= max ? text : text.substring(0, max);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
