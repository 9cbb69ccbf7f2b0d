/*
 * Implements an item that, when a server player uses it, records that player's block position and
 * dimension into the stack's custom-data tag and sets a coordinate text on the stack. The tooltip
 * reads the saved location text back from the same tag.
 */
package com.obvevia.idcardm.item;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class ReaLocationMarkerItem extends class_1792 {
    public ReaLocationMarkerItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // On the client it only reports success; the location is recorded in the server pass.
        if (level.field_9236) {
            return class_1271.method_29237(stack, true);
        }

        if (!(user instanceof class_3222 sp)) {
            return class_1271.method_22430(stack);
        }

        // Position is the block the player stands in, and the dimension is written as its registry
        // id text.
        class_2338 pos = sp.method_24515();
        String dim = sp.method_51469().method_27983().method_29177().toString();
        String staffLocation = "x=" + pos.method_10263() + ", y=" + pos.method_10264() + ", z=" + pos.method_10260() + " @" + dim;

        // Existing custom data is kept and the marker keys overwritten, so using the item again
        // replaces the previous location.
        class_9279 existing = stack.method_57824(class_9334.field_49628);
        class_2487 tag = existing == null ? new class_2487() : existing.method_57461();
        tag.method_10582("rea_marker_location", "LOT MARKER");
        tag.method_10582("rea_marker_staff", staffLocation);
        tag.method_10569("rea_marker_x", pos.method_10263());
        tag.method_10569("rea_marker_y", pos.method_10264());
        tag.method_10569("rea_marker_z", pos.method_10260());
        tag.method_10582("rea_marker_dim", dim);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        // This second component holds only the coordinates, without the dimension.
        stack.method_57379(class_9334.field_49631, class_2561.method_43470("REA Marker | " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260()));

        sp.method_43496(class_2561.method_43470("[RE] Marker lokasi disimpan: " + staffLocation));
        return class_1271.method_22427(stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltipComponents, class_1836 tooltipFlag) {
        super.method_7851(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(class_2561.method_43470("Right-click untuk simpan lokasi lot semasa."));
        // The no-location line appears only when custom data is absent; if data exists but lacks
        // the staff key, no location line is shown at all.
        class_9279 customData = stack.method_57824(class_9334.field_49628);
        if (customData == null) {
            tooltipComponents.add(class_2561.method_43470("Belum ada lokasi disimpan."));
            return;
        }
        class_2487 tag = customData.method_57461();
        String location = tag.method_10558("rea_marker_staff");
        if (!location.isBlank()) {
            tooltipComponents.add(class_2561.method_43470("Lokasi: " + location));
        }
    }
}
