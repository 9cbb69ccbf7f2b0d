// Stand-in for Minecraft's ClientWorld (net.minecraft.client.world.ClientWorld): the client's view of a world. It reads
// blocks and block entities from the server world it mirrors and lists that world's players as client players.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_638 extends class_1937 {
    private final class_1937 source;
    private final Map<UUID, class_742> mirrors = new HashMap<>();

    public class_638(class_1937 source) {
        super(source.method_27983(), true);
        this.source = source;
        setSpawnPos(source.method_43126());
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return source.method_8320(pos);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return source.method_8321(pos);
    }

    @Override
    public List<class_742> method_18456() {
        class_746 self = class_310.method_1551().field_1724;
        List<class_742> out = new ArrayList<>();
        for (class_1657 p : source.method_18456()) {
            class_742 m = self != null && self.method_5667().equals(p.method_5667()) ? self
                    : mirrors.computeIfAbsent(p.method_5667(), id -> new class_742(this, p.method_7334()));
            m.mirror(p);
            out.add(m);
        }
        mirrors.keySet().retainAll(out.stream().map(class_1297::method_5667).toList());
        return out;
    }
}
