/*
 * Carries five strings (targetPlayerName, gymType, badgeName, city, rank) under the ID
 * pokemon_create_gym_leader. encode writes them in record order and decode hands them to the
 * constructor in that order, each with a bound of 64.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record PokemonCreateGymLeaderC2SPayload(
        String targetPlayerName,
        String gymType,
        String badgeName,
        String city,
        String rank
) implements class_8710 {
    public static final class_8710.class_9154<PokemonCreateGymLeaderC2SPayload> ID =
            new class_8710.class_9154(class_2960.method_60655("idcardm", "pokemon_create_gym_leader"));
    public static final class_9139<class_9129, PokemonCreateGymLeaderC2SPayload> CODEC =
            new class_9139<class_9129, PokemonCreateGymLeaderC2SPayload>() {
                public PokemonCreateGymLeaderC2SPayload decode(class_9129 buf) {
                    // All five fields share the same type and bound, so a swapped order on one
                    // side would still decode cleanly but put values in the wrong fields, for
                    // example city text landing in badgeName.
                    return new PokemonCreateGymLeaderC2SPayload(
                            buf.method_10800(64),
                            buf.method_10800(64),
                            buf.method_10800(64),
                            buf.method_10800(64),
                            buf.method_10800(64)
                    );
                }

                public void encode(class_9129 buf, PokemonCreateGymLeaderC2SPayload payload) {
                    buf.method_10788(payload.targetPlayerName(), 64);
                    buf.method_10788(payload.gymType(), 64);
                    buf.method_10788(payload.badgeName(), 64);
                    buf.method_10788(payload.city(), 64);
                    buf.method_10788(payload.rank(), 64);
                }
            };

    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
