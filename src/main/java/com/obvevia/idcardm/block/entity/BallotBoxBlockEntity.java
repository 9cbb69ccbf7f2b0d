/*
 * Keeps a ballot box block's FILL_LEVEL state property in step with election turnout. The server
 * tick runs the check only on staggered ticks. It maps the current turnout percent from
 * PresidentialElectionStore to a level from 0 to 3 and writes a new block state only when the
 * level differs. The entity stores no data of its own.
 */
package com.obvevia.idcardm.block.entity;

import com.obvevia.idcardm.IDCardM;
import com.obvevia.idcardm.block.BallotBoxBlock;
import com.obvevia.idcardm.store.PresidentialElectionStore;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

public final class BallotBoxBlockEntity extends class_2586 {
    private static final int UPDATE_INTERVAL_TICKS = 20;

    public BallotBoxBlockEntity(class_2338 pos, class_2680 state) {
        super(IDCardM.BALLOT_BOX_BLOCK_ENTITY, pos, state);
    }

    public static void serverTick(class_3218 level, class_2338 pos, class_2680 state, BallotBoxBlockEntity entity) {
        // Runs once per interval, offset by block position.
        if ((level.method_8510() + pos.method_10063()) % UPDATE_INTERVAL_TICKS != 0L) {
            return;
        }
        int desired = resolveVisualFillLevel();
        // States without the FILL_LEVEL property are skipped, so reading the property below cannot
        // fail.
        if (!state.method_28498(BallotBoxBlock.FILL_LEVEL)) {
            return;
        }
        if (state.method_11654(BallotBoxBlock.FILL_LEVEL) != desired) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.method_8652(pos, state.method_11657(BallotBoxBlock.FILL_LEVEL, desired), 3);
        }
    }

    /**
     * The bands are: 10% and up gives 1, 50% and up gives 2, and 100% and up gives 3. For example,
     * 49% gives 1, and anything under 10%, including negatives, gives 0.
     */
    private static int resolveVisualFillLevel() {
        int percent = PresidentialElectionStore.currentTurnoutPercent(System.currentTimeMillis());
        if (percent >= 100) {
            return 3;
        }
        if (percent >= 50) {
            return 2;
        }
        if (percent >= 10) {
            return 1;
        }
        return 0;
    }
}
