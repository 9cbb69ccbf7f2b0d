/*
 * Shows a top-down radar of nearby vehicles for the workshop agency. Init sends a bengkel_map
 * request through DatabaseRecordPageC2SPayload, and each frame parses whatever lines
 * DatabaseRecordPageClientState holds into points relative to the local player and plots them.
 * DatabaseRecordPageClientState is cleared before every request, so the map and list stay empty
 * until a reply fills it. The filter text is sent only on init or when Refresh Map is pressed.
 * Below the map the screen lists the six nearest vehicles and the latest status message.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.DatabaseRecordPageC2SPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class BengkelVehicleMapScreen extends class_437 {
    private static final int PANEL_WIDTH = 352;
    private static final int PANEL_HEIGHT = 336;

    private final class_437 parent;

    /**
     * Created in method_25426. It is null before the first init, which requestMap and the key
     * handler check for.
     */
    private class_342 filterBox;

    private String status = "";
    private int statusColor = 0xE0E0A0;

    public BengkelVehicleMapScreen(class_437 parent) {
        super(class_2561.method_43470("Bengkel: Vehicle Map"));
        this.parent = parent;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the filter box has focus, keys go straight to the superclass so typed letters
        // reach the text field. forwardMovementKey is consulted only when the box is not focused,
        // and a key it handles returns false.
        if ((this.filterBox != null && this.filterBox.method_25370())
            || !ScreenUiHelper.forwardMovementKey(this.field_22787, keyCode, scanCode, true)) {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        return false;
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        if (ScreenUiHelper.forwardMovementKey(this.field_22787, keyCode, scanCode, false)) {
            return false;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    protected void method_25426() {
        // Cleared before the widgets are built so lines from an earlier page are not plotted while
        // the new request is pending.
        DatabaseRecordPageClientState.clear();

        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        // The box takes the panel width minus 84, leaving 78 pixels for the refresh button plus a
        // 6 pixel gap. It is never narrower than 180.
        this.filterBox = new class_342(this.field_22793, left, top + 42, Math.max(180, panelWidth - 84), 20, class_2561.method_43470("Filter"));
        this.filterBox.method_47404(class_2561.method_43470("Cari plate / owner / type / status"));
        this.method_37063(this.filterBox);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh Map"), b -> requestMap())
            .method_46434(left + panelWidth - 78, top + 42, 78, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.idcardm.common.back"), b -> this.method_25419())
            .method_46434(left, top + panelHeight - 30, panelWidth, 20)
            .method_46431());

        // Init runs again on resize, so a resize also re-sends the request.
        requestMap();
    }

    private void requestMap() {
        // The filter is trimmed, or empty if the box does not exist yet. This screen always sends
        // page 1 with an empty second argument.
        String filter = this.filterBox == null ? "" : this.filterBox.method_1882().trim();
        DatabaseRecordPageClientState.clear();
        ClientPlayNetworking.send(new DatabaseRecordPageC2SPayload("bengkel_map", "", 1, filter));
        // This loading text stays until method_25394 finds a non-blank status in
        // DatabaseRecordPageClientState.
        setStatus("Muat peta kenderaan...", 0x9CFF9C);
    }

    private void setStatus(String msg, int color) {
        // Null becomes empty, so the status.isEmpty() check in render never sees null.
        this.status = msg == null ? "" : msg;
        this.statusColor = color;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    public boolean shouldBlurBackground() {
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
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, panelWidth);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, panelHeight);

        guiGraphics.method_25294(left - 8, top - 8, left + panelWidth + 8, top + panelHeight + 8, 0x7010181C);
        guiGraphics.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0x8A1B211E);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + panelHeight + 4, 0xA0232A26);
        guiGraphics.method_25294(left - 4, top - 4, left + panelWidth + 4, top + 24, 0xC06A4C22);

        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.method_27534(this.field_22793, this.field_22785, left + panelWidth / 2, top + 8, 0xFFFFFF);
        ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793,
            "Map radar kedudukan kenderaan Automobility dalam radius 256 block.",
            left,
            top + 28,
            panelWidth,
            0xBFD7CF);

        int mapLeft = left + 12;
        int mapTop = top + 70;
        // The map is a square capped at 206 pixels and by the panel height, so the summary, six
        // rows and the status line fit below it. A 352x336 panel gives min(328, 206, 148) = 148.
        int mapSize = Math.min(Math.min(panelWidth - 24, 206), panelHeight - 40 - 70 - 18 - 6 * 10);
        int mapRight = mapLeft + mapSize;
        int mapBottom = mapTop + mapSize;
        int centerX = mapLeft + (mapSize / 2);
        int centerY = mapTop + (mapSize / 2);

        // Map background plus a 2 pixel crosshair through the center, where the player sits.
        guiGraphics.method_25294(mapLeft, mapTop, mapRight, mapBottom, 0x6622303A);
        guiGraphics.method_25294(centerX - 1, mapTop, centerX + 1, mapBottom, 0x8894AEC5);
        guiGraphics.method_25294(mapLeft, centerY - 1, mapRight, centerY + 1, 0x8894AEC5);

        // Parsed on every frame, so the points follow both new replies and the player's own
        // movement.
        List<MapPoint> points = parsePoints(DatabaseRecordPageClientState.lines(), class_310.method_1551());
        // The scale is set by the farthest point. It is 128 when there are no points and never
        // below 64, so a single vehicle 10 blocks away is not pushed to the map edge.
        double maxDist = points.stream()
            .mapToDouble(MapPoint::distance)
            .max()
            .orElse(128.0D);
        maxDist = Math.max(64.0D, maxDist);

        // Keeps a 6 pixel margin inside the square. With mapSize 148 and maxDist 64, usable is 68,
        // so dx 32 is drawn 34 pixels right of center. Positive dz is drawn downward on the
        // screen.
        double usable = (mapSize / 2.0D) - 6.0D;
        for (MapPoint p : points) {
            double px = centerX + ((p.dx() / maxDist) * usable);
            double py = centerY + ((p.dz() / maxDist) * usable);

            // Status is matched case-insensitively. Any value other than IN_USE or IDLE, including
            // an empty one, gets the default color.
            int color = switch (p.status().toUpperCase(Locale.ROOT)) {
                case "IN_USE" -> 0xFFFF7A7A;
                case "IDLE" -> 0xFF7AFFA7;
                default -> 0xFFDDEBF4;
            };
            int x = (int) Math.round(px);
            int y = (int) Math.round(py);
            // Each vehicle is a 3x3 dot around the rounded position. The 5x5 player marker is
            // drawn after the loop, so it sits on top of them.
            guiGraphics.method_25294(x - 1, y - 1, x + 2, y + 2, color);
        }

        guiGraphics.method_25294(centerX - 2, centerY - 2, centerX + 3, centerY + 3, 0xFF4FD2FF);

        String summary = DatabaseRecordPageClientState.summary();
        if (!summary.isBlank()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, summary, left, mapBottom + 6, panelWidth, 0xBFE6FF);
        }

        // A copy sorted by ascending distance. Only six rows are drawn, which matches the 6 * 10
        // pixels reserved when sizing the map.
        List<MapPoint> topPoints = new ArrayList<>(points);
        topPoints.sort(Comparator.comparingDouble(MapPoint::distance));
        int listY = mapBottom + 18;
        int limit = Math.min(6, topPoints.size());
        for (int i = 0; i < limit; i++) {
            MapPoint p = topPoints.get(i);
            // Distance is rounded to whole blocks, for example "#1 ABC123 | owner | 42m | IDLE".
            String line = "#" + (i + 1) + " " + p.plate() + " | " + p.owner() + " | " + Math.round(p.distance()) + "m | " + p.status();
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, line, left, listY, panelWidth, 0xDDEBF4);
            listY += 10;
        }
        if (topPoints.isEmpty()) {
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, "Tiada kenderaan untuk dipaparkan pada map.", left, listY, panelWidth, 0xDDEBF4);
        }

        // A non-blank reply status replaces the local message each frame, in green when ok() is
        // true and red otherwise.
        if (!DatabaseRecordPageClientState.status().isBlank()) {
            setStatus(DatabaseRecordPageClientState.status(), DatabaseRecordPageClientState.ok() ? 0x9CFF9C : 0xFF8080);
        }
        if (!this.status.isEmpty()) {
            // Drawn at panelHeight - 40, just above the back button at panelHeight - 30.
            ScreenUiHelper.drawClampedSmallText(guiGraphics, this.field_22793, this.status, left, top + panelHeight - 40, panelWidth, this.statusColor);
        }
    }

    /**
     * Turns reply lines of semicolon-separated key=value pairs into points offset from the player.
     * Without a client or player, offsets are measured from the world origin. A distance that is
     * zero, negative or unparseable is replaced by the planar distance: x 130, z -40 with the
     * player at 100, 0 gives dx 30, dz -40 and distance 50.
     */
    private List<MapPoint> parsePoints(List<String> rawLines, class_310 mc) {
        List<MapPoint> points = new ArrayList<>();
        if (rawLines == null || rawLines.isEmpty()) {
            return points;
        }

        double playerX = 0.0D;
        double playerZ = 0.0D;
        if (mc != null && mc.field_1724 != null) {
            playerX = mc.field_1724.method_23317();
            playerZ = mc.field_1724.method_23321();
        }

        for (String line : rawLines) {
            if (line == null || line.isBlank()) {
                continue;
            }

            String plate = field(line, "plate");
            String owner = field(line, "owner");
            String status = field(line, "status");

            double x = parseDouble(field(line, "x"));
            double z = parseDouble(field(line, "z"));

            double dx = x - playerX;
            double dz = z - playerZ;
            double distance = parseDouble(field(line, "distance"));
            if (distance <= 0.0D) {
                distance = Math.sqrt(dx * dx + dz * dz);
            }

            points.add(new MapPoint(plate, owner, status, dx, dz, distance));
        }

        return points;
    }

    /**
     * Keys are trimmed and lowercased before comparing, so "Plate = X" matches plate. Pairs with
     * no '=' or a leading '=' are skipped, the first match wins, and a missing key yields an empty
     * string.
     */
    private String field(String line, String key) {
        String[] parts = line.split(";");
        for (String part : parts) {
            int idx = part.indexOf('=');
            if (idx <= 0) {
                continue;
            }
            String k = part.substring(0, idx).trim().toLowerCase(Locale.ROOT);
            if (!k.equals(key)) {
                continue;
            }
            return part.substring(idx + 1).trim();
        }
        return "";
    }

    /**
     * Empty or malformed text yields 0. A vehicle missing x or z is therefore plotted at
     * coordinate 0, and a missing distance triggers the planar fallback.
     */
    private double parseDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception ignored) {
            return 0.0D;
        }
    }

    private int panelWidth() {
        return ScreenUiHelper.responsivePanelWidth(this.field_22789, PANEL_WIDTH);
    }

    private int panelHeight() {
        return ScreenUiHelper.responsivePanelHeight(this.field_22790, PANEL_HEIGHT);
    }

    /**
     * dx and dz are in blocks relative to the player. distance comes either from the reply line or
     * from the computed fallback.
     */
    @Environment(EnvType.CLIENT)
    private record MapPoint(String plate, String owner, String status, double dx, double dz, double distance) {
    }
}
