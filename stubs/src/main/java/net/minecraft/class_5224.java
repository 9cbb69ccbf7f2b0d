// Stand-in for Minecraft's CharacterVisitor (net.minecraft.text.CharacterVisitor): receives one styled code point.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
