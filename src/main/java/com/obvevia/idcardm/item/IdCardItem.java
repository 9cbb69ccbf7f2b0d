/*
 * Handles use of an ID card on the server. It applies a per-item cooldown, then looks up the
 * card's bound record through CardStore. If the stack's CardType tag or its item no longer match
 * the record's normalized type, it rewrites the tag and may replace the held stack. It then sends
 * the record as an open-screen payload to the user and, unless shift is held, to every other
 * player in the same world within SHOW_RADIUS blocks. The client side returns at once, so all of
 * this runs only on the server.
 */
package com.obvevia.idcardm.item;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.card.IdCardData;
import com.obvevia.idcardm.net.OpenIdS2CPayload;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class IdCardItem extends class_1792 {
    /**
     * Compared against squared distance below, so 4.0 becomes 16.0 and no square root is taken per
     * player.
     */
    private static final double SHOW_RADIUS = 4.0; // radius dalam block
    private static final int COOLDOWN_TICKS = 60;   // 3 saat
    /**
     * Used only in the unbound-card message; migration uses the type stored in the record instead.
     */
    private final String cardType;

    public IdCardItem(String cardType, class_1792.class_1793 settings) {
        super(settings);
        this.cardType = cardType;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);

        if (world.field_9236) return class_1271.method_29237(stack, true);

        if (user instanceof class_3222 serverPlayer) {

            // Cooldown
            if (serverPlayer.method_7357().method_7904(this)) {
                return class_1271.method_22431(stack);
            }

            // mulakan cooldown untuk item ini sahaja
            serverPlayer.method_7357().method_7906(this, COOLDOWN_TICKS);

            IdCardData card = CardStore.getFromItem(stack);
            if (card == null) {
                // kad tiada rekod yang terikat
                serverPlayer.method_43496(class_2561.method_43470("This " + cardType + " card is not bound to any record. Reissue it to keep owner data safe."));
                return class_1271.method_22431(stack);
            }

            String normalizedType = CardStore.normalizeType(card.type);
            class_1792 expectedItem = IDCardM.itemForType(normalizedType);
            class_9279 existingCustom = stack.method_57824(class_9334.field_49628);
            class_2487 tag = existingCustom == null ? new class_2487() : existingCustom.method_57461();
            String tagType = tag.method_10558("CardType");
            // The comparison ignores case, so a tag that differs from the normalized type only in
            // letter case is not rewritten unless the item itself must change.
            boolean needsTagUpdate = !normalizedType.equalsIgnoreCase(tagType);
            boolean needsItemSwap = stack.method_7909() != expectedItem;
            if (needsTagUpdate || needsItemSwap) {
                tag.method_10582("CardId", card.cardId);
                tag.method_10582("CardType", normalizedType);
                // When only the tag differs, the held stack is edited in place. When the item
                // differs, a new stack of the expected item with the same count receives the tag
                // and replaces the held one. The variable is repointed so that the returned result
                // carries the new stack.
                class_1799 migrated = needsItemSwap ? new class_1799(expectedItem, stack.method_7947()) : stack;
                migrated.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
                if (needsItemSwap) {
                    serverPlayer.method_6122(hand, migrated);
                    stack = migrated;
                }
            }

            // Built once and reused for the owner and every nearby viewer.
            OpenIdS2CPayload payload = CardStore.toPayload(card);

            // OWNER sentiasa buka GUI
            IDCardM.sendOpenScreen(serverPlayer, payload);

            // Jika shift ditekan, TIDAK ada propagate
            if (serverPlayer.method_5715()) {
                return class_1271.method_22427(stack); // SUCCESS: owner sahaja
            }

            // Propagate kepada player lain dalam radius
            List<class_3222> viewers = serverPlayer.method_51469().method_18456().stream()
                    .filter(p -> p != serverPlayer && p.method_5858(serverPlayer) <= (SHOW_RADIUS * SHOW_RADIUS))
                    .toList();

            for (class_3222 v : viewers) {
                IDCardM.sendOpenScreen(v, payload);
            }

            return class_1271.method_22427(stack);
        }

        return class_1271.method_22430(stack);
    }
}
