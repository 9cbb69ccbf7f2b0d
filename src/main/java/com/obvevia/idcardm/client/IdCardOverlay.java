/*
 * Shows a card sent by the server as a timed overlay at the top of the client screen. show stores
 * the payload and everything derived from it in static fields: the style, the owner's head
 * texture, the spouse's head texture for marriage cards, and a photo texture that is requested
 * asynchronously. tick counts down and clears that state when the count reaches zero. render draws
 * nothing until show has been called, then picks the ID, license or marriage layout, or falls back
 * to the generic styled card. Because the state is static and shared, each show replaces the
 * visible card and restarts its timer, and helpers such as fieldValue read whichever payload is
 * current.
 */
package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.OpenIdS2CPayload;

import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class IdCardOverlay {
    /**
     * The generic, license and marriage layouts all use this 236x138 box; only the ID layout uses
     * the separate 242x128 template size.
     */
    private static final int CARD_WIDTH = 236;
    private static final int CARD_HEIGHT = 138;
    private static final int IC_TEMPLATE_WIDTH = 242;
    private static final int IC_TEMPLATE_HEIGHT = 128;
    private static final int PHOTO_WIDTH = 62;
    private static final int PHOTO_HEIGHT = 76;
    /**
     * show sets ticksLeft to this value and each tick call removes one, so a card stays visible
     * for 50 tick calls unless another show restarts the count.
     */
    private static final int DISPLAY_TICKS = 50;

    /**
     * Null while nothing is displayed. It also acts as an identity token: the photo callback in
     * show compares against it to ignore results for a card that has since been replaced.
     */
    private static OpenIdS2CPayload payload;
    /**
     * Only the generic layout reads the style; the ID, license and marriage layouts use fixed
     * colours.
     */
    private static CardTemplates.Style style;
    private static class_2960 headTexture;
    private static class_2960 spouseHeadTexture;
    private static class_2960 photoTexture;
    /**
     * Stays at zero between cards; render treats zero as hidden even if payload were still set.
     */
    private static int ticksLeft;

    private IdCardOverlay() {
    }

    public static void show(OpenIdS2CPayload p) {
        payload = p;
        // A template_style field overrides the card type when choosing the style. For example,
        // cardType "custom" with template_style "marriage" calls forType("marriage").
        String template = p.fields().getOrDefault("template_style", p.cardType());
        style = CardTemplates.forType(template);

        String ownerUuid = p.ownerUuid();
        String username = resolveOwnerUsername(p);
        headTexture = findOwnerHeadTexture(ownerUuid, username);
        // Reset first so that a previous marriage card's spouse head cannot carry over to a card
        // that has no spouse.
        spouseHeadTexture = null;
        if (isMarriageCard(p)) {
            String spouseUuid = p.fields().getOrDefault("spouse_uuid", "").trim();
            String spouseName = p.fields().getOrDefault("spouse_name", "").trim();
            spouseHeadTexture = findOwnerHeadTexture(spouseUuid, spouseName);
        }
        // Fallback when neither the player list nor the world yields a texture. The local player's
        // texture is used if its UUID or name matches the owner case-insensitively, and also
        // whenever mc.method_1496() is true, regardless of owner.
        if (headTexture == null) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                boolean sameOwner = (!ownerUuid.isBlank() && mc.field_1724.method_5667().toString().equalsIgnoreCase(ownerUuid))
                    || (!username.isBlank() && mc.field_1724.method_5477().getString().equalsIgnoreCase(username));
                if (sameOwner || mc.method_1496()) {
                    headTexture = mc.field_1724.method_52814().comp_1626();
                }
            }
        }
        // The card's photo URL, when set, is loaded through CardImageCache and drawn in place of
        // the head once it arrives; a blank or failed URL leaves the head or the no-photo text.
        photoTexture = null;
        // The callback may arrive after a later show has replaced the payload. The payload == p
        // check keeps a late photo from appearing on the wrong card.
        CardImageCache.requestTexture(p.photoUrl(), id -> {
            if (payload == p) photoTexture = id;
        });
        ticksLeft = DISPLAY_TICKS;
    }

    /**
     * Clears the card data only on the step from 1 to 0; later calls at zero do nothing. The style
     * is left in place because render never reads it while ticksLeft is zero.
     */
    public static void tick() {
        if (ticksLeft > 0) {
            ticksLeft--;
            if (ticksLeft == 0) {
                payload = null;
                headTexture = null;
                spouseHeadTexture = null;
                photoTexture = null;
            }
        }
    }

    /**
     * The order of checks decides the layout when several match. A card with type "id" and
     * template "license" gets the ID layout, and a license-template card with a spouse name gets
     * the license layout. Anything that matches none of the three falls through to the generic
     * card.
     */
    public static void render(class_332 context) {
        if (payload == null || ticksLeft <= 0) {
            return;
        }
        if (isIdCard(payload)) {
            renderIdTemplate(context);
            return;
        }
        if (isLicenseCard(payload)) {
            renderLicenseTemplate(context);
            return;
        }
        if (isMarriageCard(payload)) {
            renderMarriageTemplate(context);
            return;
        }

        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int width = mc.method_22683().method_4486();
        mc.method_22683().method_4502();

        // The card is centred horizontally at a fixed top offset. For example, a scaled width of
        // 427 gives left = (427 - 236) / 2 = 95 and right = 331.
        int left = (width - CARD_WIDTH) / 2;
        int top = 8;
        int right = left + CARD_WIDTH;
        int bottom = top + CARD_HEIGHT;

        // Later fills paint over earlier ones: frame, base inset by one pixel, top banner, then a
        // bottom strip. Reordering them would hide layers.
        context.method_25294(left, top, right, bottom, style.frameColor());
        context.method_25294(left + 1, top + 1, right - 1, bottom - 1, style.baseColor());
        context.method_25294(left + 1, top + 1, right - 1, top + 20, style.bannerColor());
        context.method_25294(left + 1, bottom - 12, right - 1, bottom - 1, 0x22000000);

        int textX = left + 10;
        int y = top + 10;
        context.method_51433(font, style.label(), textX, y, 0xFFFFFFFF, false);
        y += 14;

        context.method_51433(font, displayCardType(payload.cardType()), textX, y, style.accentColor(), false);
        y += 12;
        context.method_51439(font, class_2561.method_43469("overlay.idcardm.name", resolveDisplayName(payload)), textX, y, style.textColor(), false);
        y += 12;
        context.method_51439(font, class_2561.method_43469("overlay.idcardm.serial", payload.serial()), textX, y, style.textColor(), false);
        y += 12;

        // House and business cards get fixed lines here. Their keys are excluded by
        // shouldDisplayField, so the extra-field loop below does not repeat them.
        if (isHouseCard(payload)) {
            context.method_51433(font, "Lot: " + fieldValue("house_lot_no"), textX, y, style.textColor(), false);
            y += 12;
            context.method_51433(font, "Location: " + cut(fieldValue("house_location"), 22), textX, y, style.textColor(), false);
            y += 12;
            context.method_51433(font, "Detail: " + cut(fieldValue("house_detail"), 20), textX, y, style.textColor(), false);
            y += 12;
        } else if (isBusinessCard(payload)) {
            context.method_51433(font, "Player: " + fieldValue("owner_name", "name"), textX, y, style.textColor(), false);
            y += 12;
            context.method_51433(font, "Niaga: " + cut(fieldValue("business_name"), 20), textX, y, style.textColor(), false);
            y += 12;
            context.method_51433(font, "Detail: " + cut(fieldValue("business_detail", "business_notes"), 20), textX, y, style.textColor(), false);
            y += 12;
            context.method_51433(font, "Daftar: " + fieldValue("business_registered_date"), textX, y, style.textColor(), false);
            y += 12;
            context.method_51433(font, "Expired: " + fieldValue("business_expiry_date"), textX, y, style.textColor(), false);
            y += 12;
        }

        // At most three extra fields are drawn, in the map's iteration order. shown takes the
        // values 0, 1 and 2 on the drawn entries; the fourth qualifying entry sees 3 and breaks.
        // Skipped entries do not count.
        int shown = 0;
        for (Map.Entry<String, String> entry : payload.fields().entrySet()) {
            if (!shouldDisplayField(entry.getKey(), entry.getValue())) {
                continue;
            }
            if (shown++ >= 3) {
                break;
            }
            context.method_51433(font,
                formatFieldLabel(entry.getKey()) + ": " + entry.getValue(),
                textX,
                y,
                style.textColor(),
                false);
            y += 10;
        }

        // The photo box sits 8 pixels from the right edge, so its left edge is right - 70. It
        // occupies 62x76 starting 16 pixels below the top.
        int photoX = right - PHOTO_WIDTH - 8;
        int photoY = top + 16;
        context.method_25294(photoX - 1, photoY - 1, photoX + PHOTO_WIDTH + 1, photoY + PHOTO_HEIGHT + 1, style.accentColor());
        context.method_25294(photoX, photoY, photoX + PHOTO_WIDTH, photoY + PHOTO_HEIGHT, 0xFFD7D7D7);
        if (drawPhoto(context, photoX, photoY, PHOTO_WIDTH, PHOTO_HEIGHT)) {
            // The card photo replaces the head.
        } else if (headTexture != null) {
            // headSize = min(40, min(62, 76) - 8) = 40. This centres the head at offsets (62 - 40)
            // / 2 = 11 and (76 - 40) / 2 = 18 inside the box.
            int headSize = Math.min(40, Math.min(PHOTO_WIDTH, PHOTO_HEIGHT) - 8);
            int hx = photoX + (PHOTO_WIDTH - headSize) / 2;
            int hy = photoY + (PHOTO_HEIGHT - headSize) / 2;
            drawHead(context, headTexture, hx, hy, headSize);
        } else {
            context.method_27534(font, class_2561.method_43471("overlay.idcardm.no_photo"), photoX + PHOTO_WIDTH / 2, photoY + PHOTO_HEIGHT / 2 - 3, 0xFF3A3A3A);
        }
    }

    /**
     * Uses its own 242-wide frame and a 64x54 photo well. Unlike the other layouts it shows no
     * placeholder text when neither photo nor head is available.
     */
    private static void renderIdTemplate(class_332 context) {
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int width = mc.method_22683().method_4486();
        int left = (width - IC_TEMPLATE_WIDTH) / 2;
        int top = 6;

        context.method_25294(left - 2, top - 2, left + IC_TEMPLATE_WIDTH + 2, top + IC_TEMPLATE_HEIGHT + 2, 0xFF4D0F12);
        context.method_25294(left, top, left + IC_TEMPLATE_WIDTH, top + IC_TEMPLATE_HEIGHT, 0xEE222529);

        context.method_25294(left, top, left + IC_TEMPLATE_WIDTH, top + 18, 0xFF6F1419);

        context.method_25294(left + 8, top + 28, left + 84, top + 96, 0xFF3D4248);
        context.method_25294(left + 11, top + 31, left + 81, top + 93, 0xFF59616A);

        int photoX = left + 14;
        int photoY = top + 34;
        int photoW = 64;
        int photoH = 54;
        if (!drawPhoto(context, photoX, photoY, photoW, photoH) && headTexture != null) {
            // headSize = min(40, min(64, 54) - 8) = 40, so the head lands 12 pixels in and 7
            // pixels down. It is drawn with the same face and hat regions as drawHead.
            int headSize = Math.min(40, Math.min(photoW, photoH) - 8);
            int hx = photoX + (photoW - headSize) / 2;
            int hy = photoY + (photoH - headSize) / 2;
            float scale = headSize / 8.0F;
            context.method_51448().method_22903();
            context.method_51448().method_46416(hx, hy, 0);
            context.method_51448().method_22905(scale, scale, 1.0F);
            context.method_25290(headTexture, 0, 0, 8.0F, 8.0F, 8, 8, 64, 64);
            context.method_25290(headTexture, 0, 0, 40.0F, 8.0F, 8, 8, 64, 64);
            context.method_51448().method_22909();
        }

        context.method_51433(font, "ID Ramadan Kraft", left + 96, top + 5, 0xFFFFD84A, false);

        int textX = left + 92;
        int y = top + 28;
        int valueColor = 0xFFD8D8D8;
        context.method_51433(font, "NAMA : " + cut(resolveDisplayName(payload), 15), textX, y, valueColor, false);
        y += 14;
        context.method_51433(font, "NOIC : " + cut(payload.serial(), 15), textX, y, valueColor, false);
        y += 14;
        // Takes the first non-blank of citizenship, nationality, then gender, and cuts it to 12
        // characters.
        context.method_51433(font, "WARGA: " + cut(fieldValue("citizenship", "nationality", "gender"), 12), textX, y, valueColor, false);
        y += 14;
        context.method_51433(font, "JOB  : " + cut(fieldValue("job"), 14), textX, y, valueColor, false);

        int subX = left + 10;
        int subY = top + 106;
        context.method_51433(font, "BIRTHDAY: " + cut(fieldValue("birthday"), 10), subX, subY, 0xFFE0E0E0, false);
        // Prefers height_cm over height. The text starts 126 pixels to the right of the birthday
        // line on the same row.
        context.method_51433(font, "HEIGHT: " + cut(fieldValue("height_cm", "height"), 6), subX + 126, subY, 0xFFE0E0E0, false);
    }

    /**
     * Follows the same centring as the generic card, with fixed colours and the photo box 28
     * pixels below the top, under the header.
     */
    private static void renderLicenseTemplate(class_332 context) {
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int width = mc.method_22683().method_4486();
        int left = (width - CARD_WIDTH) / 2;
        int top = 8;
        int right = left + CARD_WIDTH;
        int bottom = top + CARD_HEIGHT;

        context.method_25294(left - 2, top - 2, right + 2, bottom + 2, 0xFF1B2E36);
        context.method_25294(left, top, right, bottom, 0xFFEAF3F5);
        context.method_25294(left, top, right, top + 20, 0xFF287884);
        context.method_25294(left, top + 20, right, top + 22, 0xFF194A52);

        context.method_25294(left + 6, top + 44, right - 6, top + 68, 0x22FFFFFF);
        context.method_25294(left + 6, top + 70, right - 70, top + 72, 0x44387077);
        context.method_25300(font, "RAMADAN KRAF", left + 118, top + 54, 0x668FC5CF);

        context.method_51433(font, "LESEN MEMANDU", left + 8, top + 6, 0xFFFFFFFF, false);
        context.method_51433(font, "RAMADAN KRAF - JPJ", left + 8, top + 26, 0xFF24464E, false);

        // The serial is trimmed and cut to 22 characters; a blank serial shows "-".
        String licenseNo = cut(payload.serial(), 22);
        context.method_51433(font, "NO. LESEN", left + 8, top + 46, 0xFF2C4A51, false);
        context.method_51433(font, licenseNo, left + 8, top + 58, 0xFF0E2E35, false);

        int photoX = right - PHOTO_WIDTH - 8;
        int photoY = top + 28;
        context.method_25294(photoX - 1, photoY - 1, photoX + PHOTO_WIDTH + 1, photoY + PHOTO_HEIGHT + 1, 0xFF287884);
        context.method_25294(photoX, photoY, photoX + PHOTO_WIDTH, photoY + PHOTO_HEIGHT, 0xFFD6E4E7);
        if (drawPhoto(context, photoX, photoY, PHOTO_WIDTH, PHOTO_HEIGHT)) {
            // The card photo replaces the head.
        } else if (headTexture != null) {
            int headSize = Math.min(40, Math.min(PHOTO_WIDTH, PHOTO_HEIGHT) - 8);
            int hx = photoX + (PHOTO_WIDTH - headSize) / 2;
            int hy = photoY + (PHOTO_HEIGHT - headSize) / 2;
            drawHead(context, headTexture, hx, hy, headSize);
        } else {
            context.method_27534(font, class_2561.method_43471("overlay.idcardm.no_photo"), photoX + PHOTO_WIDTH / 2, photoY + PHOTO_HEIGHT / 2 - 3, 0xFF3A3A3A);
        }

        int textX = left + 8;
        int y = top + 78;
        context.method_51433(font, "Nama: " + cut(resolveDisplayName(payload), 22), textX, y, 0xFF1B2E31, false);
        y += 12;
        context.method_51433(font, "Expired: " + fieldValue("expiry"), textX, y, 0xFF1B2E31, false);
        y += 12;
        // A missing field gives "-", which fails to parse and counts as 0, so the status reads
        // CLEAR. For example, "3" produces the unpaid text with x3, while "-2" is clamped to 0.
        int unpaid = parseUnpaidSummons(fieldValue("unpaid_summons"));
        int statusColor = unpaid <= 0 ? 0xFF2C8A50 : 0xFFB13F3F;
        String statusText = unpaid <= 0 ? "STATUS: CLEAR" : "STATUS: SAMAN BELUM BAYAR x" + unpaid;
        context.method_25294(textX - 1, y - 1, right - 70, y + 10, 0x22FFFFFF);
        context.method_51433(font, statusText, textX, y, statusColor, false);
        y += 12;
        // The value comes from the last line in summons_details that has a non-empty due entry, or
        // "-".
        String due = latestSummonsDueDate();
        context.method_51433(font, "Due Date: " + (due.equals("-") ? "-" : due), textX, y, 0xFF33545A, false);
    }

    /**
     * Shows both partners side by side in 32-pixel head boxes inside a tinted panel, with dates
     * and notes below.
     */
    private static void renderMarriageTemplate(class_332 context) {
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int width = mc.method_22683().method_4486();
        int left = (width - CARD_WIDTH) / 2;
        int top = 8;
        int right = left + CARD_WIDTH;
        int bottom = top + CARD_HEIGHT;

        context.method_25294(left - 2, top - 2, right + 2, bottom + 2, 0xFF4B2737);
        context.method_25294(left, top, right, bottom, 0xFFF8EEF3);
        context.method_25294(left, top, right, top + 20, 0xFFB64D7D);
        context.method_25294(left, top + 20, right, top + 22, 0xFF7E3457);

        context.method_51433(font, "KAD KAHWIN", left + 8, top + 6, 0xFFFFFFFF, false);
        context.method_25300(font, "JABATAN PENDAFTARAN NEGARA", left + 118, top + 26, 0xFF4F3240);

        int panelX = left + 10;
        int panelY = top + 42;
        int panelW = CARD_WIDTH - 20;
        int panelH = 50;
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0x22A34D76);

        String husbandName = cut(fieldValue("husband_name", "name"), 14);
        String wifeName = cut(fieldValue("wife_name", "spouse_name"), 14);
        // The card owner's head is placed by marriage_role. "wife" puts the owner in the
        // right-hand box and the spouse in the left. Any other value, including the "-" for a
        // missing field, treats the owner as the husband.
        String role = fieldValue("marriage_role").toLowerCase(java.util.Locale.ROOT);
        class_2960 husbandTex = role.equals("wife") ? spouseHeadTexture : headTexture;
        class_2960 wifeTex = role.equals("wife") ? headTexture : spouseHeadTexture;

        int boxY = panelY + 7;
        int leftBoxX = panelX + 8;
        // panelW is 216, so the right box starts at panelX + 216 - 40 = panelX + 176. Each border
        // fill extends one pixel around the 32-pixel head.
        int rightBoxX = panelX + panelW - 32 - 8;
        context.method_25294(leftBoxX - 1, boxY - 1, leftBoxX + 33, boxY + 33, 0xFF7E3457);
        context.method_25294(rightBoxX - 1, boxY - 1, rightBoxX + 33, boxY + 33, 0xFF7E3457);

        // drawHead returns without drawing for a null texture, so an unresolved partner leaves
        // only the bordered box.
        drawHead(context, husbandTex, leftBoxX, boxY, 32);
        drawHead(context, wifeTex, rightBoxX, boxY, 32);
        context.method_51433(font, "SUAMI: " + husbandName, panelX + 46, panelY + 10, 0xFF3D2732, false);
        context.method_51433(font, "ISTERI: " + wifeName, panelX + 46, panelY + 24, 0xFF3D2732, false);

        context.method_25300(font, "<3", left + 118, panelY + 35, 0xFFB64D7D);

        int y = top + 98;
        context.method_51433(font, "Tarikh Nikah : " + fieldValue("marriage_date"), left + 10, y, 0xFF4F3240, false);
        y += 12;
        context.method_51433(font, "No Kad       : " + cut(payload.serial(), 22), left + 10, y, 0xFF4F3240, false);
        y += 12;
        context.method_51433(font, "Catatan      : " + cut(fieldValue("marriage_notes"), 22), left + 10, y, 0xFF4F3240, false);
    }

    /**
     * Searches three sources in order and returns the first match, matching UUID or name
     * case-insensitively. When both the trimmed UUID and the name are blank, nothing can match and
     * the result is null.
     */
    private static class_2960 findOwnerHeadTexture(String ownerUuid, String ownerName) {
        class_310 mc = class_310.method_1551();
        String ownerId = ownerUuid == null ? "" : ownerUuid.trim();
        String owner = ownerName == null ? "" : ownerName.trim();

        if (mc.method_1562() != null) {
            for (class_640 info : mc.method_1562().method_2880()) {
                // Entries lacking the value whose id and name are compared are skipped, so they
                // cannot match.
                if (info == null || info.method_2966() == null) {
                    continue;
                }
                boolean matchUuid = !ownerId.isBlank()
                    && info.method_2966().getId() != null
                    && info.method_2966().getId().toString().equalsIgnoreCase(ownerId);
                boolean matchName = !owner.isBlank() && info.method_2966().getName().equalsIgnoreCase(owner);
                // A matching entry whose method_52810() is null is passed over, and the search
                // continues with later entries.
                if ((matchUuid || matchName) && info.method_52810() != null) {
                    return info.method_52810().comp_1626();
                }
            }
        }

        // When mc.field_1687 is null the method returns here, so the check against mc.field_1724
        // below is not reached.
        if (mc.field_1687 == null) {
            return null;
        }

        for (class_742 p : mc.field_1687.method_18456()) {
            boolean matchUuid = !ownerId.isBlank() && p.method_5667().toString().equalsIgnoreCase(ownerId);
            boolean matchName = !owner.isBlank() && p.method_5477().getString().equalsIgnoreCase(owner);
            if ((matchUuid || matchName) && p instanceof class_742 acp) {
                return acp.method_52814().comp_1626();
            }
        }

        if (mc.field_1724 != null) {
            boolean matchSelfUuid = !ownerId.isBlank() && mc.field_1724.method_5667().toString().equalsIgnoreCase(ownerId);
            boolean matchSelfName = !owner.isBlank() && mc.field_1724.method_5477().getString().equalsIgnoreCase(owner);
            if (matchSelfUuid || matchSelfName) {
                return mc.field_1724.method_52814().comp_1626();
            }
        }
        return null;
    }

    /**
     * Prefers the mc_username field and otherwise uses the trimmed ownerName. It never returns
     * null, which the isBlank checks in show rely on.
     */
    private static String resolveOwnerUsername(OpenIdS2CPayload p) {
        String username = p.fields().getOrDefault("mc_username", "").trim();
        if (username.isBlank()) {
            username = p.ownerName() == null ? "" : p.ownerName().trim();
        }
        return username;
    }

    /**
     * Prefers a non-blank name field and otherwise falls back to ownerName as given, untrimmed.
     */
    private static String resolveDisplayName(OpenIdS2CPayload p) {
        String displayName = p.fields().getOrDefault("name", "").trim();
        if (displayName.isBlank()) {
            displayName = p.ownerName();
        }
        return displayName;
    }

    /**
     * Hides blank values and keys that are internal or already drawn elsewhere. Keys are compared
     * in lower case, and any key containing "summons" is hidden, for example unpaid_summons and
     * summons_details.
     */
    private static boolean shouldDisplayField(String key, String value) {
        if (key == null || value == null || value.isBlank()) {
            return false;
        }
        String normalized = key.toLowerCase(java.util.Locale.ROOT);
        return !normalized.equals("name")
            && !normalized.equals("mc_username")
            && !normalized.equals("criminal_record")
            && !normalized.equals("template_style")
            && !normalized.equals("agency_logo")
            && !normalized.equals("marriage_role")
            && !normalized.equals("husband_name")
            && !normalized.equals("wife_name")
            && !normalized.equals("spouse_name")
            && !normalized.equals("spouse_uuid")
            && !normalized.equals("owner_name")
            && !normalized.equals("house_lot_no")
            && !normalized.equals("house_location")
            && !normalized.equals("house_location_staff")
            && !normalized.equals("house_detail")
            && !normalized.equals("house_status")
            && !normalized.equals("house_registered_by")
            && !normalized.equals("house_registered_date")
            && !normalized.equals("business_name")
            && !normalized.equals("business_detail")
            && !normalized.equals("business_notes")
            && !normalized.equals("business_serial_no")
            && !normalized.equals("business_category")
            && !normalized.equals("business_registered_by")
            && !normalized.equals("business_registered_date")
            && !normalized.equals("business_expiry_date")
            && !normalized.equals("business_status")
            && !normalized.equals("expiry")
            && !normalized.contains("summons");
    }

    /**
     * Only "id" is renamed here. The house and business checks read the static payload rather than
     * rawType, so a card whose template_style contains "house" shows "HOUSE" whatever its type.
     * Other types are shown trimmed and upper-cased, so " custom " becomes "CUSTOM".
     */
    private static String displayCardType(String rawType) {
        String normalized = rawType == null ? "" : rawType.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.equals("id")) return "IC";
        if (isHouseCard(payload)) return "HOUSE";
        if (isBusinessCard(payload)) return "BUSINESS";
        return normalized.toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Unknown keys become their own label with underscores replaced by spaces, so "blood_type"
     * becomes "BLOOD TYPE".
     */
    private static String formatFieldLabel(String key) {
        String normalized = key == null ? "" : key.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (normalized) {
            case "birthday" -> "BIRTHDAY";
            case "height_cm", "height" -> "HEIGHT";
            case "citizenship", "nationality" -> "CITIZENSHIP";
            default -> normalized.replace('_', ' ').toUpperCase(java.util.Locale.ROOT);
        };
    }

    private static boolean isIdCard(OpenIdS2CPayload p) {
        String normalized = p.cardType() == null ? "" : p.cardType().trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.equals("id") || normalized.equals("ic");
    }

    private static boolean isLicenseCard(OpenIdS2CPayload p) {
        String type = p.cardType() == null ? "" : p.cardType().trim().toLowerCase(java.util.Locale.ROOT);
        String template = p.fields().getOrDefault("template_style", "").trim().toLowerCase(java.util.Locale.ROOT);
        // The template test is a substring match, so a template_style such as "license_blue" also
        // counts.
        return type.equals("license") || template.contains("license");
    }

    private static boolean isMarriageCard(OpenIdS2CPayload p) {
        String type = p.cardType() == null ? "" : p.cardType().trim().toLowerCase(java.util.Locale.ROOT);
        String template = p.fields().getOrDefault("template_style", "").trim().toLowerCase(java.util.Locale.ROOT);
        // A "custom" card counts as a marriage card once it carries a non-blank spouse_name.
        return template.contains("marriage")
            || type.equals("marriage")
            || (type.equals("custom") && !p.fields().getOrDefault("spouse_name", "").isBlank());
    }

    private static boolean isHouseCard(OpenIdS2CPayload p) {
        String type = p.cardType() == null ? "" : p.cardType().trim().toLowerCase(java.util.Locale.ROOT);
        String template = p.fields().getOrDefault("template_style", "").trim().toLowerCase(java.util.Locale.ROOT);
        return type.equals("house") || template.contains("house");
    }

    private static boolean isBusinessCard(OpenIdS2CPayload p) {
        String type = p.cardType() == null ? "" : p.cardType().trim().toLowerCase(java.util.Locale.ROOT);
        String template = p.fields().getOrDefault("template_style", "").trim().toLowerCase(java.util.Locale.ROOT);
        return type.equals("business") || template.contains("business");
    }

    /**
     * Returns the first trimmed, non-empty value among the keys in the order given, otherwise "-".
     * For example, fieldValue("height_cm", "height") with height_cm blank and height "170" returns
     * "170".
     */
    private static String fieldValue(String... keys) {
        if (payload == null || payload.fields() == null) {
            return "-";
        }
        for (String key : keys) {
            String v = payload.fields().getOrDefault(key, "").trim();
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "-";
    }

    private static String cut(String value, int max) {
        // Null or blank values become "-"; others are trimmed and cut to max characters with no
        // ellipsis. For example, "ABCDEFGHIJKL" with max 10 gives "ABCDEFGHIJ".
        String v = value == null || value.isBlank() ? "-" : value.trim();
        return v.length() <= max ? v : v.substring(0, max);
    }

    /**
     * Draws the loaded card photo (CardImageCache's 96x120 canvas) scaled to fit the box and
     * centred in it. Returns false when no photo is loaded.
     */
    private static boolean drawPhoto(class_332 context, int x, int y, int w, int h) {
        if (photoTexture == null) {
            return false;
        }
        // The smaller ratio keeps the whole 96x120 photo inside the box. For the 62x76 box the
        // scale is min(0.646, 0.633) = 0.633, giving about 60.8x76 offset 0.6 to the right. For
        // the ID layout's 64x54 well the scale is 0.45, giving 43.2x54 offset 10.4.
        float scale = Math.min(w / 96.0F, h / 120.0F);
        context.method_51448().method_22903();
        // The translate and scale are applied only between the surrounding matrix calls, so the
        // scaling does not carry over into later text and fills.
        context.method_51448().method_46416(x + (w - 96 * scale) / 2, y + (h - 120 * scale) / 2, 0);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_25290(photoTexture, 0, 0, 0.0F, 0.0F, 96, 120, 96, 120);
        context.method_51448().method_22909();
        return true;
    }

    /**
     * Draws an 8x8 source region enlarged by size / 8: a 40-pixel head uses scale 5 and a 32-pixel
     * head uses scale 4. A null texture draws nothing.
     */
    private static void drawHead(class_332 context, class_2960 texture, int x, int y, int size) {
        if (texture == null) {
            return;
        }
        float scale = size / 8.0F;

        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0);
        context.method_51448().method_22905(scale, scale, 1.0F);

        // Face layer, then hat layer, from the 64x64 skin texture.
        context.method_25290(texture, 0, 0, 8.0F, 8.0F, 8, 8, 64, 64);
        context.method_25290(texture, 0, 0, 40.0F, 8.0F, 8, 8, 64, 64);

        context.method_51448().method_22909();
    }

    private static String latestSummonsDueDate() {
        if (payload == null || payload.fields() == null) {
            return "-";
        }
        String details = payload.fields().getOrDefault("summons_details", "").trim();
        if (details.isEmpty()) {
            return "-";
        }
        // Lines are scanned from last to first, so the latest entry with a due value wins. For
        // example, a line "A | Due: D1 | B" yields "D1", because the text after "Due:" is cut at
        // the next '|'.
        String[] lines = details.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            if (line == null || line.isBlank()) {
                continue;
            }
            int dueIdx = line.indexOf("Due:");
            if (dueIdx < 0) {
                continue;
            }
            String rest = line.substring(dueIdx + 4).trim();
            int pipe = rest.indexOf('|');
            if (pipe >= 0) {
                rest = rest.substring(0, pipe).trim();
            }
            // A line whose due text is empty is skipped, so the scan moves on to earlier lines.
            if (!rest.isEmpty()) {
                return rest;
            }
        }
        return "-";
    }

    private static int parseUnpaidSummons(String raw) {
        try {
            // A null or non-numeric input throws, and the catch turns it into 0. Negative numbers
            // are clamped, so only positive values count as unpaid.
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (Exception ignored) {
            return 0;
        }
    }
}
