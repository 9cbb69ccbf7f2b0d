package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.RkstarNewsImageUploadC2SPayload;
import com.obvevia.idcardm.net.RkstarNewsSubmitC2SPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;

@Environment(EnvType.CLIENT)
public final class RkstarNewsScreen extends class_437 {
    /**
     * Preferred panel size; the actual width and height come from ScreenUiHelper's responsive
     * helpers.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 238;
    /**
     * 1024 * 1024 = 1,048,576 bytes; a larger screenshot is rejected outright, not trimmed.
     */
    private static final int IMAGE_BYTES_MAX = 1024 * 1024;
    /**
     * Accepted case-insensitively as the whole value, but only case-sensitively as a prefix
     * followed by "/".
     */
    private static final String AUTO_LATEST_PREFIX = "auto://latest";

    private final class_437 parent;
    private class_342 headlineBox;
    private class_7529 bodyBox;
    private class_342 imageUrlBox;
    private String status = "";
    private int statusColor = 0xE0E0A0;
    /**
     * Cached result of findLatestScreenshot; the file can vanish after caching, so submit
     * re-checks that it exists.
     */
    private Path latestScreenshotPath;

    public RkstarNewsScreen(class_437 parent) {
        super(class_2561.method_43470("RKStar News Tablet"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // Vertical offsets from top must stay in step with method_25394: headline at 38, body at
        // 60 (62 tall, ending at 122), URL at 126, Submit at 150, back at 174, and the status line
        // drawn at 198.
        this.headlineBox = new class_342(this.field_22793, left, top + 38, panelWidth, 18, class_2561.method_43470("Headline"));
        // Length caps are 80 for the headline, 800 for the body and 300 for the URL.
        this.headlineBox.method_1880(80);
        this.method_37063(this.headlineBox);

        this.bodyBox = new class_7529(this.field_22793, left, top + 60, panelWidth, 62, class_2561.method_43470("Berita (perenggan)"), class_2561.method_43473());
        this.bodyBox.method_44402(800);
        this.method_37063(this.bodyBox);

        this.imageUrlBox = new class_342(this.field_22793, left, top + 126, panelWidth, 18, class_2561.method_43470("Image URL (optional)"));
        this.imageUrlBox.method_1880(300);
        this.imageUrlBox.method_47404(class_2561.method_43470("Paste URL atau taip auto://latest"));
        this.method_37063(this.imageUrlBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Submit"), b -> submit())
            .method_46434(left, top + 150, panelWidth, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> method_25419())
            .method_46434(left, top + 174, panelWidth, 20)
            .method_46431());

        this.method_48265(this.headlineBox);
        // Runs after the widgets are added, so a detected screenshot is announced as soon as the
        // screen opens.
        prepareAutoLatestScreenshot();
    }

    private void submit() {
        // Null checks cover a submit before the widgets exist. Trimming makes padded input count
        // by its real length, e.g. "  ab " becomes "ab", length 2, and is rejected.
        String headline = this.headlineBox == null ? "" : this.headlineBox.method_1882().trim();
        String body = this.bodyBox == null ? "" : this.bodyBox.method_44405().trim();
        String imageUrl = this.imageUrlBox == null ? "" : this.imageUrlBox.method_1882().trim();
        if (headline.length() < 3) {
            setStatus("Headline mesti sekurang-kurangnya 3 aksara.", 0xFF8080);
            return;
        }
        if (body.length() < 5) {
            setStatus("Berita mesti sekurang-kurangnya 5 aksara.", 0xFF8080);
            return;
        }

        // "auto://latest" uploads the newest local screenshot instead of sending a URL
        if (imageUrl.equalsIgnoreCase(AUTO_LATEST_PREFIX) || imageUrl.startsWith(AUTO_LATEST_PREFIX + "/")) {
            if (this.latestScreenshotPath == null || !Files.exists(this.latestScreenshotPath)) {
                this.latestScreenshotPath = findLatestScreenshot();
            }
            if (this.latestScreenshotPath != null && Files.exists(this.latestScreenshotPath)) {
                submitScreenshotBytes(headline, body, this.latestScreenshotPath);
                return;
            }
            // Nothing is sent in this branch; the form stays filled so the user can retry.
            setStatus("Auto screenshot tak jumpa. Ambik F2 dulu atau guna URL biasa.", 0xFF8080);
            return;
        }

        // An empty URL is sent as "", so headline and body alone make a valid submission.
        ClientPlayNetworking.send(new RkstarNewsSubmitC2SPayload(headline, body, imageUrl));
        setStatus("Berita dihantar ke RKStar Discord thread.", 0x9CFF9C);
    }

    private void submitScreenshotBytes(String headline, String body, Path screenshotPath) {
        try {
            // The whole file is read into memory before the size limit is checked.
            byte[] bytes = Files.readAllBytes(screenshotPath);
            if (bytes.length <= 0) {
                setStatus("Fail screenshot kosong.", 0xFF8080);
                return;
            }
            if (bytes.length > IMAGE_BYTES_MAX) {
                setStatus("Fail screenshot terlalu besar (max 1MB).", 0xFF8080);
                return;
            }

            // The name falls back to screenshot.png when the path has no file-name element.
            String fileName = screenshotPath.getFileName() == null
                ? "screenshot.png"
                : screenshotPath.getFileName().toString();
            ClientPlayNetworking.send(new RkstarNewsImageUploadC2SPayload(headline, body, fileName, bytes));
            setStatus("Berita + screenshot dihantar ke server relay RKStar.", 0x9CFF9C);
        } catch (Exception e) {
            // Any read failure is reported by its exception's simple class name, and no payload is
            // sent.
            setStatus("Gagal baca screenshot: " + e.getClass().getSimpleName(), 0xFF8080);
        }
    }

    private void prepareAutoLatestScreenshot() {
        this.latestScreenshotPath = findLatestScreenshot();
        if (this.latestScreenshotPath == null) {
            return;
        }
        String name = this.latestScreenshotPath.getFileName() == null
            ? "screenshot.png"
            : this.latestScreenshotPath.getFileName().toString();
        setStatus("Screenshot terbaru dikesan: " + name + ". Taip auto://latest untuk guna fail ini.", 0xBFE6FF);
    }

    private Path findLatestScreenshot() {
        // Without field_22787 or its field_1697 there is no base directory to search, so no
        // screenshot is found.
        if (this.field_22787 == null || this.field_22787.field_1697 == null) {
            return null;
        }
        Path screenshots = this.field_22787.field_1697.toPath().resolve("screenshots");
        if (!Files.isDirectory(screenshots)) {
            return null;
        }
        // Only the top level of the screenshots directory is scanned. A file qualifies if it is
        // regular and its lowercased name ends in .png, .jpg, .jpeg or .webp, and the one with the
        // largest last-modified time wins. Listing errors and an empty result both give null.
        try (var stream = Files.list(screenshots)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(p -> {
                    String name = p.getFileName() == null ? "" : p.getFileName().toString().toLowerCase();
                    return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp");
                })
                .max(Comparator.comparingLong(p -> p.toFile().lastModified()))
                .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void setStatus(String msg, int color) {
        // Null becomes "" so the isEmpty check in method_25394 is always safe to call.
        this.status = msg == null ? "" : msg;
        this.statusColor = color;
    }

    @Override
    public void method_25419() {
        // Reopens the screen passed to the constructor rather than just closing this one.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(guiGraphics, mouseX, mouseY, partialTick);
        // Recomputed every frame from field_22789 and field_22790, matching method_25426's
        // arithmetic so the fills line up with the widgets.
        int panelWidth = ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
        int panelHeight = ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The fills form an 8-pixel outer frame, a 6-pixel panel, and a header strip ending at top
        // + 18 behind the title at top + 3. The top byte of each colour is alpha.
        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0xAA10141A);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xCC1C2A30);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + 18, 0xCC3B5568);

        // Widgets draw after the fills so they sit on the panel; the text follows so it lands on
        // top.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "RKStar News Upload", left, top + 3, panelWidth, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Isi borang dan tekan Submit. Guna URL biasa, atau taip auto://latest jika mahu upload screenshot terbaru.", left, top + 22, panelWidth, 0xCFE8FF);

        // The status line is skipped until setStatus supplies a non-empty message.
        if (!status.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, status, left, top + 198, panelWidth, statusColor);
        }
    }
}
