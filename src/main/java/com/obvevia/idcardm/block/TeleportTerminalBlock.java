/*
 * Keeps TeleportTerminalStore in step with the world on the server. The position is registered
 * when this block arrives in place of a different block, and unregistered when it is replaced by a
 * different block. Facing and placement rules come from FacingCounterBlock.
 */
package com.obvevia.idcardm.block;

import com.obvevia.idcardm.store.TeleportTerminalStore;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4970;

public final class TeleportTerminalBlock extends FacingCounterBlock {
    public TeleportTerminalBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    protected void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean movedByPiston) {
        super.method_9615(state, level, pos, oldState, movedByPiston);
        // A state change within the same block is not a new terminal, so registration happens only
        // when the previous block was a different one.
        if (level.field_9236 || state.method_27852(oldState.method_26204())) {
            return;
        }
        if (level instanceof class_3218 serverLevel) {
            TeleportTerminalStore.ensureRegistered(serverLevel, pos);
        }
    }

    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // Changes from one of this block's states to another keep the registration; only
        // replacement by a different block on the server removes it from the store.
        if (!level.field_9236 && !state.method_27852(newState.method_26204()) && level instanceof class_3218 serverLevel) {
            TeleportTerminalStore.unregister(serverLevel, pos);
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }
}
