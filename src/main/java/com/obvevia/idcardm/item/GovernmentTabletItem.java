package com.obvevia.idcardm.item;

import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

/**
 * Agency tablet. Using it asks the client to open the hub screen for its key (e.g. "jpj", "polis");
 * "menu" and unknown keys open the general database menu. Permissions are checked per action on
 * the server, not here.
 */
public class GovernmentTabletItem extends class_1792 {
    private final String tabletKey;

    public GovernmentTabletItem(String tabletKey, class_1792.class_1793 settings) {
        super(settings);
        this.tabletKey = tabletKey;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // The client only reports success; the server sends the open request.
        if (world.field_9236) return class_1271.method_29237(stack, true);

        if (user instanceof class_3222 serverPlayer) {
            ServerPlayNetworking.send(serverPlayer, new OpenDatabaseUiS2CPayload(tabletKey));
            return class_1271.method_22427(stack);
        }
        return class_1271.method_22430(stack);
    }
}
