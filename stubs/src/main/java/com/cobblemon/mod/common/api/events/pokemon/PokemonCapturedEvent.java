// Stand-in for Cobblemon's PokemonCapturedEvent: who caught which Pokémon, and where.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class PokemonCapturedEvent {
    private final Pokemon pokemon;
    private final class_3222 player;
    private final class_3218 world;

    public PokemonCapturedEvent(Pokemon pokemon, class_3222 player, class_3218 world) {
        this.pokemon = pokemon;
        this.player = player;
        this.world = world;
    }

    public Pokemon getPokemon() { return pokemon; }
    public class_3222 getPlayer() { return player; }
    public class_3218 getWorld() { return world; }
}
