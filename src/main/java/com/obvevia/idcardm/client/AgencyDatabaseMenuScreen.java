/*
 * Builds a fixed 260 by 328 menu panel whose buttons each open a different hub or database screen.
 * Each button passes this screen to its target as the parent argument. method_25426 places the
 * buttons, and method_25394 paints the panel, section tints, headings and 20-pixel logos at
 * offsets that must match the button rows. Both methods work out left and top with the same
 * ScreenUiHelper calls, so a change to the panel size or to a row offset has to be made in both
 * places. method_25419 hands control back to the screen given to the constructor.
 */
package com.obvevia.idcardm.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class AgencyDatabaseMenuScreen extends class_437 {
    /**
     * Logo textures under the idcardm namespace; several rows reuse the same texture, as the draw
     * calls in method_25394 show.
     */
    private static final class_2960 LOGO_JPJ = class_2960.method_60655("idcardm", "textures/gui/logo_jpj.png");
    private static final class_2960 LOGO_JPN = class_2960.method_60655("idcardm", "textures/gui/logo_jpn.png");
    private static final class_2960 LOGO_POLIS = class_2960.method_60655("idcardm", "textures/gui/logo_polis.png");
    /**
     * Panel size in pixels, used both to place the buttons and to paint the backdrop; the last row
     * runs from top + 296 to top + 316, inside the 328 height.
     */
    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 328;
    /**
     * Screen passed to method_1507 when this menu is closed through method_25419.
     */
    private final class_437 parent;

    public AgencyDatabaseMenuScreen(class_437 parent) {
        super(class_2561.method_43471("screen.idcardm.agency_menu.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Rows step down 24 pixels from top + 34, which starts just below the header band that
        // method_25394 paints from top - 4 to top + 20.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // The target screen is built with this screen as its parent argument, so it is given a way
        // back to this menu.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.jpj"),
                button -> this.field_22787.method_1507(new JpjDatabaseScreen(this))
        ).method_46434(left, top + 34, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.polis"),
                button -> this.field_22787.method_1507(new PolisDatabaseScreen(this))
        ).method_46434(left, top + 58, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.jpn"),
                button -> this.field_22787.method_1507(new JpnHubScreen(this))
        ).method_46434(left, top + 82, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.pokemon"),
                button -> this.field_22787.method_1507(new PokemonLeagueScreen(this))
        ).method_46434(left, top + 106, PANEL_WIDTH, 20).method_46431());

        // Unlike its neighbours, this button passes a fixed string to method_43470 instead of a
        // key to method_43471.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("JKRK"),
                button -> this.field_22787.method_1507(new MedicHubScreen(this))
        ).method_46434(left, top + 130, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.bank"),
                button -> this.field_22787.method_1507(new BankerHubScreen(this))
        ).method_46434(left, top + 154, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.masjid"),
                button -> this.field_22787.method_1507(new MasjidHubScreen(this))
        ).method_46434(left, top + 178, PANEL_WIDTH, 20).method_46431());
        // The last agency row spans top + 202 to top + 222, which stays inside the agency tint
        // that ends at top + 226.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Real Estate (House Card)"),
                button -> this.field_22787.method_1507(new RealEstateHubScreen(this))
        ).method_46434(left, top + 202, PANEL_WIDTH, 20).method_46431());

        // A 20-pixel gap after the previous row (top + 222 to top + 242) leaves room for the shop
        // heading drawn at top + 232.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.shop_7e"),
                button -> this.field_22787.method_1507(new SevenEShopHubScreen(this, "7e"))
        ).method_46434(left, top + 242, PANEL_WIDTH, 20).method_46431());

        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.agency_menu.tools"),
                button -> this.field_22787.method_1507(new AdminOperatorCardScreen(this))
        ).method_46434(left, top + 266, PANEL_WIDTH, 20).method_46431());

        // The close row at top + 296 sits below the shop tint, which ends at top + 290, so it
        // stands apart from both sections.
        this.method_37063(class_4185.method_46430(
                class_2561.method_43471("screen.idcardm.common.close"),
                button -> this.method_25419()
        ).method_46434(left, top + 296, PANEL_WIDTH, 20).method_46431());
    }

    @Override
    public void method_25419() {
        // Guard for the case where field_22787 has not been set; the parent is then not shown.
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
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawn from method_25394 ahead of the panel fills instead.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The screen background goes down first so it stays beneath the panel.
        super.method_25420(context, mouseX, mouseY, delta);
        // Recomputed every frame with the same helper calls as in method_25426, so the painted
        // panel follows the current size and stays lined up with the buttons.
        int left = ScreenUiHelper.panelLeftRightAligned(this.field_22789, PANEL_WIDTH);
        int top = ScreenUiHelper.panelTopCentered(this.field_22790, PANEL_HEIGHT);
        // Three nested fills at 8, 6 and 4 pixels outside the panel give a stepped border, each
        // painted over the one before. The header band follows, then two translucent tints: the
        // agency block covers rows top + 34 to top + 222, and the shop block covers rows top + 242
        // to top + 286.
        context.method_25294(left - 8, top - 8, left + PANEL_WIDTH + 8, top + PANEL_HEIGHT + 8, 0xAA0D1013);
        context.method_25294(left - 6, top - 6, left + PANEL_WIDTH + 6, top + PANEL_HEIGHT + 6, 0xCC1B2126);
        context.method_25294(left - 4, top - 4, left + PANEL_WIDTH + 4, top + PANEL_HEIGHT + 4, 0xDD232B31);
        context.method_25294(left - 4, top - 4, left + PANEL_WIDTH + 4, top + 20, 0xDD2A435E);
        context.method_25294(left, top + 24, left + PANEL_WIDTH, top + 226, 0x4A22313D);
        context.method_25294(left, top + 232, left + PANEL_WIDTH, top + 290, 0x4A2A3E2E);
        // Widgets are drawn after the fills so they appear above them; headings and logos come
        // afterwards so they sit on top of the buttons.
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, class_2561.method_43471("screen.idcardm.agency_menu.header"), left + PANEL_WIDTH / 2, top + 6, 0xFFFFFF);
        context.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.agency_menu.agency_section"), left + 4, top + 24, 0xBFD7FF, false);
        context.method_51439(this.field_22793, class_2561.method_43471("screen.idcardm.agency_menu.shop_section"), left + 4, top + 232, 0x9CF7C2, false);
        // Each logo is placed 8 pixels in from the left and one pixel below its row's top, for
        // example top + 35 for the row at top + 34, so it overlays the left end of that button.
        context.method_25290(LOGO_JPJ, left + 8, top + 35, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_POLIS, left + 8, top + 59, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPN, left + 8, top + 83, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPN, left + 8, top + 107, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPN, left + 8, top + 131, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPJ, left + 8, top + 155, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPJ, left + 8, top + 179, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPN, left + 8, top + 203, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPJ, left + 8, top + 243, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_25290(LOGO_JPJ, left + 8, top + 267, 0.0F, 0.0F, 20, 20, 20, 20);
    }
}
