// Stand-in for Cobblemon's CobblemonEvents: the capture event, plus a host entry point to fire it.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.class_3222;

public final class CobblemonEvents {
    public static final EventObservable<PokemonCapturedEvent> POKEMON_CAPTURED = new EventObservable<>();

    // Host entry: the player caught a Pokémon of this species in the world they stand in.
    public static PokemonCapturedEvent fireCapture(class_3222 player, String species) {
        PokemonCapturedEvent event = new PokemonCapturedEvent(new Pokemon(new Species(species)), player,
                player.method_51469());
        POKEMON_CAPTURED.emit(event);
        return event;
    }
}
