package com.obvevia.idcardm.client;

import com.obvevia.idcardm.net.SevenECatalogS2CPayload;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Static client-side copy of the latest 7E catalog. Each apply replaces every field.
 */
@Environment(EnvType.CLIENT)
public final class SevenECatalogClientState {
    private static String shopId = "";
    private static List<Entry> entries = new ArrayList<>();
    private static List<String> paymentOptions = new ArrayList<>();
    private static List<String> allowedCatalogItems = new ArrayList<>();

    private SevenECatalogClientState() {
    }

    /**
     * Entries arrive as "itemId,stock,priceItemId,priceAmount" joined by ';'; an entry without
     * four parts or with a number that does not parse is skipped. The two other lists are comma
     * lists with blanks dropped. Fresh lists are assigned, so a list obtained earlier keeps its
     * old contents.
     */
    public static void apply(SevenECatalogS2CPayload payload) {
        shopId = payload.shopId() == null ? "" : payload.shopId().trim();
        List<Entry> parsed = new ArrayList<>();
        for (String raw : split(payload.entriesCsv(), ";")) {
            String[] parts = raw.split(",");
            if (parts.length != 4 || parts[0].isBlank()) continue;
            try {
                parsed.add(new Entry(parts[0].trim(), Integer.parseInt(parts[1].trim()),
                        parts[2].trim(), Integer.parseInt(parts[3].trim())));
            } catch (NumberFormatException ignored) {
                // malformed entry, skipped
            }
        }
        entries = parsed;
        paymentOptions = split(payload.paymentOptionsCsv(), ",");
        allowedCatalogItems = split(payload.allowedCatalogCsv(), ",");
    }

    private static List<String> split(String csv, String separator) {
        List<String> out = new ArrayList<>();
        if (csv == null || csv.isBlank()) return out;
        for (String part : csv.split(separator)) {
            if (!part.isBlank()) out.add(part.trim());
        }
        return out;
    }

    public static String shopId() { return shopId; }
    public static List<Entry> entries() { return entries; }
    public static List<String> paymentOptions() { return paymentOptions; }
    public static List<String> allowedCatalogItems() { return allowedCatalogItems; }

    public record Entry(String itemId, int stock, String priceItemId, int priceAmount) {
    }
}
