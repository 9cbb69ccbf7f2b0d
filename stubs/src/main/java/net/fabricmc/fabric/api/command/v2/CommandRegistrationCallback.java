// Stand-in for Fabric API's CommandRegistrationCallback (v2): lets mods add commands when the dispatcher is built
// (registryAccess is typed as its supertype RegistryWrapper.WrapperLookup; the mod does not read it).
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7225;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(CommandRegistrationCallback.class);

    void register(CommandDispatcher<class_2168> dispatcher, class_7225.class_7874 registryAccess, class_2170.class_5364 environment);
}
