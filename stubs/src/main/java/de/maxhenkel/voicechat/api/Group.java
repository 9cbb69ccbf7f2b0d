// Stand-in for Simple Voice Chat's Group: a voice group and its builder.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    boolean isPersistent();

    enum Type { ISOLATED }

    interface Builder {
        Builder setId(UUID id);

        Builder setName(String name);

        Builder setType(Type type);

        Builder setPersistent(boolean persistent);

        Builder setHidden(boolean hidden);

        Group build();
    }
}
