/*
 * Turns an http or https image URL into a registered texture id (class_2960) and hands it to a
 * callback. On a background task, the image is downloaded with size and type limits, subsampled
 * while decoding, then scaled and centred on a fixed 96x120 canvas and saved as a PNG in the game
 * directory under the SHA-1 of the URL. The PNG is decoded into a class_1011, and a class_1043
 * built from it is registered on the class_310 executor. MEMORY and FAILED let later requests for
 * the same trimmed URL finish at once without loading again.
 */
package com.obvevia.idcardm.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class CardImageCache {
    /**
     * Canvas size: resize always returns an image of exactly MAX_WIDTH by MAX_HEIGHT, so every
     * cached PNG has these dimensions.
     */
    private static final int MAX_WIDTH = 96;
    private static final int MAX_HEIGHT = 120;
    private static final int CONNECT_TIMEOUT_MS = 3500;
    private static final int READ_TIMEOUT_MS = 5000;
    /**
     * 5 MiB, applied both to the declared content length and to the bytes actually read.
     */
    private static final int MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024;
    private static final Path CACHE_DIR = FabricLoader.getInstance().getGameDir().resolve("idcardm_cache");
    /**
     * Keyed by the trimmed URL; an entry is only added after its texture registration has
     * completed.
     */
    private static final Map<String, class_2960> MEMORY = new ConcurrentHashMap<>();
    /**
     * Filled only when loadOrDownload throws, and nothing here removes entries. Null results from
     * non-http URLs, rejected downloads or empty images are not recorded, so those URLs are tried
     * again on the next request.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    private CardImageCache() {
    }

    /**
     * The callback runs synchronously for blank, failed or already cached URLs; otherwise it runs
     * later on the class_310.method_1551() executor, receiving null on any failure.
     */
    public static void requestTexture(String url, Consumer<class_2960> callback) {
        if (url == null || url.isBlank()) {
            callback.accept(null);
            return;
        }
        // Trimming makes " x " and "x" share the same MEMORY, FAILED and file entries.
        String normalized = url.trim();
        if (FAILED.contains(normalized)) {
            callback.accept(null);
            return;
        }
        class_2960 cached = MEMORY.get(normalized);
        if (cached != null) {
            callback.accept(cached);
            return;
        }
        // The load runs on the common pool, and only the callback is passed back to the client
        // executor.
        CompletableFuture.supplyAsync(() -> loadOrDownload(normalized))
            .thenAccept(id -> class_310.method_1551().execute(() -> callback.accept(id)));
    }

    private static class_2960 loadOrDownload(String url) {
        try {
            if (!isHttpUrl(url)) {
                return null;
            }
            Files.createDirectories(CACHE_DIR);
            String hash = sha1(url);
            Path pngPath = CACHE_DIR.resolve(hash + ".png");
            // A PNG left by an earlier run is reused as is, with no download.
            if (!Files.exists(pngPath)) {
                BufferedImage image = downloadImage(url);
                if (image == null) {
                    return null;
                }
                BufferedImage resized = resize(image, MAX_WIDTH, MAX_HEIGHT);
                if (resized == null) {
                    return null;
                }
                writeCompressedPng(resized, pngPath);
            }
            final class_1011 nativeImage;
            try (InputStream stream = Files.newInputStream(pngPath)) {
                nativeImage = class_1011.method_4309(stream);
            } catch (IOException e) {
                Files.deleteIfExists(pngPath);
                throw e;
            }
            class_2960 id = class_2960.method_60655("idcardm", "cards/" + hash);
            class_310 client = class_310.method_1551();
            // Texture creation and registration run on the client executor. join blocks this
            // worker until they finish, so MEMORY never holds an unregistered id.
            CompletableFuture.runAsync(() -> {
                class_1043 texture = new class_1043(nativeImage);
                client.method_1531().method_4616(id, texture);
            }, client).join();
            MEMORY.put(url, id);
            return id;
        } catch (Exception ignored) {
            FAILED.add(url);
            return null;
        }
    }

    private static BufferedImage downloadImage(String rawUrl) {
        try {
            URI uri = URI.create(rawUrl);
            URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "IDCardM/1.0");
            String contentType = connection.getContentType();
            // A missing content type is allowed through; only an explicit non-image type is
            // rejected.
            if (contentType != null && !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                return null;
            }
            // An unknown length is reported as -1 and passes this check; the bounded read below
            // applies the cap in that case.
            int contentLength = connection.getContentLength();
            if (contentLength > MAX_DOWNLOAD_BYTES) {
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                // Reading one byte past the cap tells "exactly at the limit" apart from "over it":
                // 5,242,880 bytes are accepted, 5,242,881 are rejected.
                byte[] data = stream.readNBytes(MAX_DOWNLOAD_BYTES + 1);
                if (data.length > MAX_DOWNLOAD_BYTES) {
                    return null;
                }
                return readSubsampled(data);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The first matching reader decodes only every step-th pixel, so a huge source never gets
     * fully decoded. For 1000x800, step is max(1000/96=10, 800/120=6)=10, giving 100x80; an image
     * already inside 96x120 gets step 1.
     */
    private static BufferedImage readSubsampled(byte[] data) throws IOException {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = iis == null ? null : ImageIO.getImageReaders(iis);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                // The stream is forward-only and metadata is ignored, since only the pixels of
                // image 0 are needed.
                reader.setInput(iis, true, true);
                int step = Math.max(1, Math.max(reader.getWidth(0) / MAX_WIDTH, reader.getHeight(0) / MAX_HEIGHT));
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(step, step, 0, 0);
                return reader.read(0, param);
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Fits the image inside the canvas while keeping its aspect ratio, then centres it. The
     * uncovered margins stay at the ARGB default of zero. For 100x80, scale is min(0.96,
     * 1.5)=0.96, giving 96x77 drawn at (0,21).
     */
    private static BufferedImage resize(BufferedImage input, int maxWidth, int maxHeight) {
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }
        double scale = Math.min((double) maxWidth / srcWidth, (double) maxHeight / srcHeight);
        // Images are never enlarged: a 50x60 source stays 50x60, drawn at (23,30).
        scale = Math.min(scale, 1.0);
        int outWidth = Math.max(1, (int) Math.round(srcWidth * scale));
        int outHeight = Math.max(1, (int) Math.round(srcHeight * scale));
        BufferedImage output = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = output.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int x = (maxWidth - outWidth) / 2;
        int y = (maxHeight - outHeight) / 2;
        g.drawImage(input, x, y, outWidth, outHeight, null);
        g.dispose();
        return output;
    }

    private static void writeCompressedPng(BufferedImage image, Path out) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 0.0 requests the strongest compression; the PNG output itself is still
            // lossless.
            param.setCompressionQuality(0.0f);
        }
        try (OutputStream fileOut = Files.newOutputStream(out);
             ImageOutputStream ios = ImageIO.createImageOutputStream(fileOut)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    private static boolean isHttpUrl(String raw) {
        try {
            URI uri = URI.create(raw);
            String scheme = uri.getScheme();
            // The scheme match ignores case; malformed input makes URI.create throw, which is
            // treated as not http.
            return scheme != null && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String sha1(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, so the 20-byte digest yields a
                // 40-character file name.
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // The fallback name, used only if SHA-1 cannot be produced, is the hex of
            // String.hashCode.
            return Integer.toHexString(value.hashCode());
        }
    }
}
