/*
 * Carries a client-to-server request to register a vehicle to a named player. It sends the owner
 * name, plate number and vehicle tag as capped strings. IdCardPayloads registers its idcardm ID in
 * the client-to-server group.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JpjRegisterVehicleC2SPayload(String targetPlayerName, String plateNumber, String vehicleTag) implements class_8710 {
    public static final class_8710.class_9154<JpjRegisterVehicleC2SPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("idcardm", "jpj_register_vehicle"));

    public static final class_9139<class_9129, JpjRegisterVehicleC2SPayload> CODEC = new class_9139<>() {
        @Override
        public JpjRegisterVehicleC2SPayload decode(class_9129 buf) {
            // Fields are read in the order owner, plate, tag, with caps of 64, 32 and 48. These
            // caps mirror encode, so a change to any limit must be made in both places.
            return new JpjRegisterVehicleC2SPayload(
                    buf.method_10800(64),
                    buf.method_10800(32),
                    buf.method_10800(48)
            );
        }

        @Override
        public void encode(class_9129 buf, JpjRegisterVehicleC2SPayload value) {
            buf.method_10788(value.targetPlayerName(), 64);
            buf.method_10788(value.plateNumber(), 32);
            buf.method_10788(value.vehicleTag(), 48);
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
