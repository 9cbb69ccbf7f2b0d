// Stand-in for Minecraft's TextureManager (net.minecraft.client.texture.TextureManager): textures registered by id.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = Collections.synchronizedMap(new LinkedHashMap<>());

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    // getTexture
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }

    public Map<class_2960, class_1044> textures() {
        return textures;
    }
}
