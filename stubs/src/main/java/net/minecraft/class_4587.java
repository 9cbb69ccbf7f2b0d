// Stand-in for Minecraft's MatrixStack (net.minecraft.client.util.math.MatrixStack): a stack of translate/scale poses
// (no rotation) that DrawContext and the text renderer apply to the coordinates they record.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new double[]{0, 0, 0, 1, 1, 1}));
    }

    public void method_22903() {
        stack.push(new class_4665(stack.peek().m.clone()));
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("MatrixStack pop without push");
        stack.pop();
    }

    public void method_46416(float x, float y, float z) {
        double[] m = stack.peek().m;
        m[0] += m[3] * x;
        m[1] += m[4] * y;
        m[2] += m[5] * z;
    }

    public void method_22905(float x, float y, float z) {
        double[] m = stack.peek().m;
        m[3] *= x;
        m[4] *= y;
        m[5] *= z;
    }

    // peek
    public class_4665 method_23760() {
        return stack.peek();
    }

    // One pose: translation (m[0..2]) then scale (m[3..5]).
    public static final class class_4665 {
        final double[] m;

        class_4665(double[] m) {
            this.m = m;
        }

        // getPositionMatrix: a snapshot of this pose (stands in for the 4x4 matrix)
        public class_4665 method_23761() {
            return new class_4665(m.clone());
        }

        public double x(double x) {
            return m[0] + m[3] * x;
        }

        public double y(double y) {
            return m[1] + m[4] * y;
        }

        public double z(double z) {
            return m[2] + m[5] * z;
        }

        public double scaleX() {
            return m[3];
        }

        public double scaleY() {
            return m[4];
        }
    }
}
