// Stand-in for Minecraft's HungerManager (net.minecraft.entity.player.HungerManager): food level (saturation is not kept)
// and natural regeneration (its slow path: 1 health every 80 ticks at food 18+ while the naturalRegeneration rule is on).
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private int healTimer;

    public void tick(class_1657 player) {
        boolean regen = player.method_37908() instanceof class_3218 w
                && w.method_8503().method_3767().method_20746(class_1928.field_19395).method_20753();
        if (!regen || foodLevel < 18 || player.method_6032() >= player.method_6063()) healTimer = 0;
        else if (++healTimer >= 80) {
            healTimer = 0;
            player.method_6033(player.method_6032() + 1.0F);
        }
    }

    public void method_7580(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void method_7581(float saturation) {
    }
}
