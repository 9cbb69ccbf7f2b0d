// Stand-in for Minecraft's Entity (net.minecraft.entity.Entity): id, UUID, type, position, rotation, world, name, riding.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_1297 implements class_1275, class_5568, class_2165 {
    protected final class_1299<?> type;
    protected class_1937 world;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yaw, pitch;
    private class_243 velocity = class_243.field_1353;
    public float field_6017; // fallDistance
    public boolean field_6037; // velocityModified
    private class_2561 customName;
    private boolean sneaking, removed;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_37908() {
        return world;
    }

    public void setWorld(class_1937 world) {
        this.world = world;
    }

    public MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    @Override
    public UUID method_5667() {
        return uuid;
    }

    /**
     * Minecraft's Entity.tick runs the base tick (fire, water, portal and void checks); this stub
     * does none of it.
     */
    public void method_5773() {
        // tick: plain entities do nothing each tick
    }

    // --- position and rotation ---
    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public int method_31477() {
        return (int) Math.floor(x);
    }

    public int method_31478() {
        return (int) Math.floor(y);
    }

    public int method_31479() {
        return (int) Math.floor(z);
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    @Override
    public class_2338 method_24515() {
        return new class_2338(method_31477(), method_31478(), method_31479());
    }

    public float method_5751() {
        return type.height * 0.85F;
    }

    public class_243 method_33571() {
        return new class_243(x, y + method_5751(), z);
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void method_5859(double x, double y, double z) {
        method_5814(x, y, z);
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    // Unit vector the entity looks along (yaw 0 = +Z, pitch 90 = down).
    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    @Override
    public class_238 method_5829() {
        double w = type.width / 2;
        return new class_238(x - w, y, z - w, x + w, y + type.height, z + w);
    }

    public void method_18382() {
        // calculateDimensions: dimensions come from the type, nothing cached
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5858(class_1297 other) {
        return method_5649(other.x, other.y, other.z);
    }

    public float method_5739(class_1297 other) {
        return (float) Math.sqrt(method_5858(other));
    }

    // --- names, teams, permissions ---
    @Override
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43471(type.method_5882());
    }

    @Override
    public class_2561 method_5797() {
        return customName;
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    /**
     * Stores nothing here, whereas Minecraft keeps this flag in the entity's tracked data.
     */
    public void method_5880(boolean visible) {
    }

    public String method_5820() {
        return uuid.toString();
    }

    public class_268 method_5781() {
        MinecraftServer server = method_5682();
        // Goes through the server, so a world without one gives null; Minecraft reads the world's
        // own scoreboard.
        return server == null ? null : server.method_3845().method_1164(method_5820());
    }

    public boolean method_5687(int level) {
        return false;
    }

    @Override
    public void method_43496(class_2561 message) {
    }

    // --- state flags ---
    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_7325() {
        return false;
    }

    // glowing and fire (like name visibility above): nothing reads them back
    public void method_5834(boolean glowing) {
    }

    /**
     * Setting fire ticks and extinguishing do nothing here, unlike Minecraft, which keeps a fire
     * counter on the entity.
     */
    public void method_20803(int ticks) {
    }

    public void method_5646() {
    }

    /**
     * Plays nothing; in Minecraft a non-silent entity plays the sound at its position.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {
    }

    public boolean method_31481() {
        return removed;
    }

    public void method_31472() {
        removed = true;
        method_5848();
        for (class_1297 p : new ArrayList<>(passengers)) {
            p.method_5848();
        }
        if (world != null) {
            world.removeEntity(this);
        }
    }

    // --- riding (nothing mounts an entity here) ---
    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public class_1297 method_5668() {
        class_1297 e = this;
        while (e.vehicle != null) {
            e = e.vehicle;
        }
        return e;
    }

    public List<class_1297> method_5685() {
        return List.copyOf(passengers);
    }

    public class_1309 method_5642() {
        return !passengers.isEmpty() && passengers.get(0) instanceof class_1309 l ? l : null;
    }
}
