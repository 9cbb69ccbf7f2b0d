package com.obvevia.idcardm.client;

import com.obvevia.idcardm.block.ElectionBillboardBlock;
import com.obvevia.idcardm.block.entity.ElectionBillboardBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_827;

/**
 * Draws the billboard text (title, phase line, candidates with votes, notice) on the front of the
 * 4x4 wall. Only the controller (bottom right, seen from the front) has the block entity, so all is
 * placed from there: the wall runs along FACING's clockwise side and upward, and its 2 px panel
 * sits at 7..9 px with the front on the FACING side. Text is flat, with no images.
 */
@Environment(EnvType.CLIENT)
public class ElectionBillboardBlockEntityRenderer implements class_827<ElectionBillboardBlockEntity> {
    // 48 text pixels per block, so the 4-block face is 192 x 192 text pixels.
    private static final float SCALE = 1.0f / 48.0f;
    private static final int FACE_PX = 192;
    private static final int MARGIN = 8;
    private static final int LINE = 12;

    private final class_327 textRenderer;

    public ElectionBillboardBlockEntityRenderer(class_5614.class_5615 ctx) {
        this.textRenderer = ctx.method_32143();
    }

    @Override
    public void method_3569(ElectionBillboardBlockEntity be, float tickDelta, class_4587 matrices, class_4597 consumers, int light, int overlay) {
        class_2350 facing = be.method_11010().method_11654(ElectionBillboardBlock.FACING);
        class_2350 right = facing.method_10170();

        matrices.method_22903();
        // Centre of the whole face, just in front of the panel (the panel front is 1/16 from the
        // block centre).
        float offset = 1.0f / 16.0f + 0.01f;
        matrices.method_46416(
                0.5f + right.method_10148() * 1.5f + facing.method_10148() * offset,
                2.0f,
                0.5f + right.method_10165() * 1.5f + facing.method_10165() * offset);
        // Turn the flat text to face FACING, as signs do: text x then runs to the front viewer's
        // right (against `right`), and text y runs down.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-facing.method_10144()));
        matrices.method_22905(SCALE, -SCALE, SCALE);
        matrices.method_46416(-FACE_PX / 2.0f, -FACE_PX / 2.0f, 0.0f);

        int y = MARGIN;
        y = drawCentered(be.title(), y, 0xFFFFD24A, matrices, consumers, light);
        String phaseLine = be.subtitle().isBlank() ? be.phase().toUpperCase(Locale.ROOT) : be.subtitle();
        y = drawCentered(phaseLine, y, 0xFFFFFFFF, matrices, consumers, light) + LINE / 2;

        List<ElectionBillboardBlockEntity.CandidateRenderData> candidates = be.candidates();
        if (candidates.isEmpty()) {
            y = drawLeft("Tiada calon.", y, 0xFFAAAAAA, matrices, consumers, light);
        }
        for (int i = 0; i < candidates.size(); i++) {
            ElectionBillboardBlockEntity.CandidateRenderData c = candidates.get(i);
            String votes = c.votes() + " undi";
            String name = (i + 1) + ". " + c.displayName() + (c.flagName().isBlank() ? "" : " [" + c.flagName() + "]");
            int width = FACE_PX - 2 * MARGIN - this.textRenderer.method_1727(votes) - 6;
            drawLeft(this.textRenderer.method_27523(name, width), y, 0xFFE0E0E0, matrices, consumers, light);
            draw(votes, FACE_PX - MARGIN - this.textRenderer.method_1727(votes), y, 0xFF7CFF7C, matrices, consumers, light);
            y += LINE;
        }

        // The notice (which repeats the footer when no notice is set) fills the bottom lines.
        String bottom = be.notice().isBlank() ? be.footer() : be.notice();
        List<String> lines = wrap(bottom, FACE_PX - 2 * MARGIN);
        int bottomY = FACE_PX - MARGIN - LINE * Math.min(3, lines.size());
        for (int i = 0; i < lines.size() && i < 3; i++) {
            drawCentered(lines.get(i), Math.max(y, bottomY) + i * LINE, 0xFFB0C4FF, matrices, consumers, light);
        }
        matrices.method_22909();
    }

    @Override
    public boolean method_3563(ElectionBillboardBlockEntity be) {
        // The face reaches 3 blocks beyond the controller.
        return true;
    }

    private int drawCentered(String text, int y, int color, class_4587 matrices, class_4597 consumers, int light) {
        String shown = this.textRenderer.method_27523(text, FACE_PX - 2 * MARGIN);
        draw(shown, (FACE_PX - this.textRenderer.method_1727(shown)) / 2, y, color, matrices, consumers, light);
        return y + LINE;
    }

    private int drawLeft(String text, int y, int color, class_4587 matrices, class_4597 consumers, int light) {
        draw(text, MARGIN, y, color, matrices, consumers, light);
        return y + LINE;
    }

    private void draw(String text, int x, int y, int color, class_4587 matrices, class_4597 consumers, int light) {
        if (text == null || text.isEmpty()) return;
        this.textRenderer.method_27521(text, x, y, color, false, matrices.method_23760().method_23761(),
                consumers, class_327.class_6415.field_33993, 0, light);
    }

    // Greedy word wrap by rendered width.
    private List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && this.textRenderer.method_1727(next) > width) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(next);
            }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }
}
