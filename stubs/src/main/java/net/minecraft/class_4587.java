// Stand-in for Minecraft's MatrixStack (net.minecraft.client.util.math.MatrixStack): a stack of JOML pose matrices
// (translate, scale, rotate) that DrawContext and the text renderer apply to the coordinates they record.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f()));
    }

    public void method_22903() {
        stack.push(new class_4665(new Matrix4f(stack.peek().pose)));
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("MatrixStack pop without push");
        stack.pop();
    }

    public void method_46416(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        stack.peek().pose.scale(x, y, z);
    }

    // multiply(Quaternionf): rotate the pose
    public void method_22907(Quaternionf rotation) {
        stack.peek().pose.rotate(rotation);
    }

    // peek
    public class_4665 method_23760() {
        return stack.peek();
    }

    // Entry: one pose.
    public static final class class_4665 {
        final Matrix4f pose;

        class_4665(Matrix4f pose) {
            this.pose = pose;
        }

        // getPositionMatrix
        public Matrix4f method_23761() {
            return pose;
        }
    }
}
