/*
 * Stores a punch-card block's configured agency and check-in/check-out mode. Both are normalized
 * whenever they are set, loaded or read. Every setter or cycle call marks the entity changed and,
 * when placed in a level, sends a block update so clients get the new values through the update
 * tag.
 */
package com.obvevia.idcardm.block.entity;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.agency.ShiftStore;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public final class PunchCardBlockEntity extends class_2586 {
    /**
     * Cycling walks this order and wraps from the last entry back to the empty agency.
     */
    public static final List<String> ROLE_ORDER = List.of("", "polis", "medic", "bank", "bomba", "jpn", "lhdn", "sispa", "jpj", "mahkamah", "mprk", "bengkel", "penjara", "perumahan", "masjid", "pekerjaan", "logistik", "rkstar", "7e", "pokemon");
    private String agency = "";
    private String mode = "checkin";

    public PunchCardBlockEntity(class_2338 pos, class_2680 state) {
        super(IDCardM.PUNCH_CARD_BLOCK_ENTITY, pos, state);
    }

    public String agency() {
        return ShiftStore.normalizeAgency(this.agency);
    }

    public String mode() {
        // Any stored value other than "checkout" reads as "checkin".
        return "checkout".equals(this.mode) ? "checkout" : "checkin";
    }

    public String cycleAgency() {
        // An agency missing from the list gives index -1 and is treated as 0, so the next one is
        // "polis". From "pokemon" at index 19, (19+1)%20 gives 0, the empty agency.
        int index = ROLE_ORDER.indexOf(this.agency());
        if (index < 0) {
            index = 0;
        }
        this.agency = ROLE_ORDER.get((index + 1) % ROLE_ORDER.size());
        this.sync();
        return this.agency();
    }

    public String cycleMode() {
        this.mode = "checkout".equals(this.mode()) ? "checkin" : "checkout";
        this.sync();
        return this.mode();
    }

    public void setAgency(String nextAgency) {
        this.agency = ShiftStore.normalizeAgency(nextAgency);
        this.sync();
    }

    public void setMode(String nextMode) {
        this.mode = "checkout".equals(nextMode) ? "checkout" : "checkin";
        this.sync();
    }

    private void sync() {
        this.method_5431();
        // The level is null until the entity is attached, so only the changed flag is set then.
        if (this.field_11863 != null) {
            class_2680 state = this.method_11010();
            this.field_11863.method_8413(this.field_11867, state, state, 3);
        }
    }

    public class_2487 method_16887(class_7225.class_7874 registries) {
        class_2487 tag = super.method_16887(registries);
        this.method_11007(tag, registries);
        return tag;
    }

    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        tag.method_10582("Agency", this.agency());
        tag.method_10582("Mode", this.mode());
    }

    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        // Loaded values are normalized the same way as setter input.
        this.agency = ShiftStore.normalizeAgency(tag.method_10558("Agency"));
        this.mode = "checkout".equals(tag.method_10558("Mode")) ? "checkout" : "checkin";
    }
}
