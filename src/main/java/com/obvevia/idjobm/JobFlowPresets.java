/*
 * Returns the preset duty steps for a job from one switch, each list built with List.of, so
 * callers get a fixed list they cannot modify.
 */
package com.obvevia.idjobm;

import java.util.List;

/**
 * Ordered duty steps per job, shown in chat as each one is done. Every job gets a non-empty list;
 * POLICE and JPJ use kiosks instead when any are set.
 */
public final class JobFlowPresets {
    /**
     * Only stepsFor is used, through the class itself, so no instances are made.
     */
    private JobFlowPresets() {
    }

    public static List<String> stepsFor(JobType job) {
        // A null job is treated as CITIZEN, so it falls through to the default three-step list
        // instead of failing in the switch.
        if (job == null) {
            job = JobType.CITIZEN;
        }
        return switch (job) {
            case POLICE -> List.of("Lapor diri di balai", "Rondaan kawasan", "Semak IC orang awam", "Tulis laporan rondaan");
            case JPJ -> List.of("Lapor diri di pejabat JPJ", "Sekatan jalan raya", "Semak lesen memandu", "Rekod saman");
            case JPN -> List.of("Buka kaunter JPN", "Terima permohonan IC", "Sahkan dokumen", "Serah IC kepada pemohon");
            case SEVENE -> List.of("Buka kaunter 7E", "Susun stok rak", "Layan pelanggan di kaunter", "Kira kutipan dan tutup kaunter");
            case FNB -> List.of("Sediakan bahan", "Masak pesanan", "Hidang kepada pelanggan", "Bersihkan dapur");
            case JKR -> List.of("Pakai kelengkapan keselamatan", "Pasang papan tanda kerja", "Baiki jalan", "Bersihkan tapak kerja");
            case MEDIC -> List.of("Semak peralatan ambulans", "Respon panggilan kecemasan", "Rawat pesakit", "Hantar pesakit ke hospital");
            case MASJID -> List.of("Bersihkan ruang solat", "Laungkan azan", "Urus jemaah", "Kemas kini rekod aktiviti masjid");
            case POKEMON -> List.of("Daftar pencabar", "Semak pasukan Pokemon", "Adili pertarungan gym", "Rekod keputusan liga");
            // Every other JobType has its own case, so only CITIZEN, or a null job, ends up here.
            default -> List.of("Mula kerja", "Bantu orang awam", "Selesai kerja");
        };
    }
}
