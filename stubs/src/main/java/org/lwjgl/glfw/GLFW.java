// Stand-in for LWJGL's GLFW binding: real key/button constants; the mouse state is set by the host, not a device.
package org.lwjgl.glfw;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_BACKSPACE = 259;

    private static final boolean[] MOUSE = new boolean[8];

    // Host hook: press (true) or release (false) a mouse button.
    public static synchronized void setMouseButton(int button, boolean pressed) {
        MOUSE[button] = pressed;
    }

    public static synchronized int glfwGetMouseButton(long window, int button) {
        return button >= 0 && button < MOUSE.length && MOUSE[button] ? GLFW_PRESS : GLFW_RELEASE;
    }
}
