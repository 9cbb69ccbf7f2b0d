// Stand-in for Minecraft's HungerManager (net.minecraft.entity.player.HungerManager): food level and saturation.
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private float saturation = 5.0F;

    public void method_7580(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void method_7581(float saturation) {
        this.saturation = saturation;
    }
}
