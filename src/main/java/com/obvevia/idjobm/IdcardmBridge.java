package com.obvevia.idjobm;

import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;

import java.util.Locale;

import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional link to IDCardM: agency membership becomes a JobType and the ID profile gives the
 * height. IDCardM classes are only touched after the presence check, and every call is guarded,
 * so IDJobM keeps running without IDCardM (callers then fall back to JobStore).
 */
public final class IdcardmBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDJobM/IdcardmBridge");
    private static final String PERM_CLASS = "com.obvevia.idcardm.perm.AgencyPermissionStore";
    private final boolean available;
    private boolean warned;

    public IdcardmBridge() {
        boolean found;
        try {
            Class.forName(PERM_CLASS, false, IdcardmBridge.class.getClassLoader());
            found = true;
        } catch (Throwable ignored) {
            found = false;
        }
        this.available = found;
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * The player's job from real IDCardM membership (the ops shortcut of canUse* does not count).
     * The preferred main role wins when the player belongs to it; otherwise the first match in
     * order police, jpj, jpn, 7e, pokemon, medic, masjid. Null when none or IDCardM is absent.
     */
    public JobType resolveJob(class_3222 player) {
        if (!this.available || player == null) {
            return null;
        }
        try {
            String uuid = player.method_5667().toString();
            JobType preferred = jobForAgency(PlayerProfileStore.preferredMainRole(player));
            if (preferred != null && isMember(preferred, uuid)) {
                return preferred;
            }
            for (JobType job : JobType.values()) {
                if (isMember(job, uuid)) {
                    return job;
                }
            }
        } catch (Throwable t) {
            this.warnOnce(t);
        }
        return null;
    }

    /**
     * Height in cm from the IDCardM profile (digits or blank), or null without IDCardM.
     */
    public String getHeightCm(class_3222 player) {
        if (!this.available || player == null) {
            return null;
        }
        try {
            return PlayerProfileStore.ensurePlayer(player).heightCm();
        } catch (Throwable t) {
            this.warnOnce(t);
            return null;
        }
    }

    private static boolean isMember(JobType job, String uuid) {
        return switch (job) {
            case POLICE -> AgencyPermissionStore.listPolis().contains(uuid);
            case JPJ -> AgencyPermissionStore.listJpj().contains(uuid);
            case JPN -> AgencyPermissionStore.listJpn().contains(uuid);
            case SEVENE -> AgencyPermissionStore.listSevenE().contains(uuid);
            case POKEMON -> AgencyPermissionStore.listPokemonLeague().contains(uuid);
            case MEDIC -> AgencyPermissionStore.listServiceAgency("medic").contains(uuid);
            case MASJID -> AgencyPermissionStore.listServiceAgency("masjid").contains(uuid);
            default -> false;
        };
    }

    private static JobType jobForAgency(String raw) {
        String v = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "polis", "pdrm", "police" -> JobType.POLICE;
            case "jpj" -> JobType.JPJ;
            case "jpn" -> JobType.JPN;
            case "7e", "sevene" -> JobType.SEVENE;
            case "pokemon", "pokemon_league" -> JobType.POKEMON;
            case "medic", "klinik", "hospital" -> JobType.MEDIC;
            case "masjid", "jakim" -> JobType.MASJID;
            default -> null;
        };
    }

    private void warnOnce(Throwable t) {
        if (!this.warned) {
            this.warned = true;
            LOGGER.warn("IDCardM bridge call failed; using standalone data", t);
        }
    }
}
