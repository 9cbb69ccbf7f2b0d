package com.obvevia.idcardm;

import com.obvevia.idcardm.core.MasterPlayerRecordStore;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.profile.PlayerProfileStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {

	/**
	 * Maps an agency code and rank to a display title. Agency keys must match the normalized codes
	 * that the permission store uses.
	 */
	private String hrRankTitle(String agencyRaw, int rankRaw) {
		String agency = normalizeManagedAgency(agencyRaw);
		// Rank is clamped to 1..10 before lookup, so 0 or negative reads as rank 1 and anything
		// above 10 reads as rank 10. Each inner default therefore only ever serves rank 10.
		int rank = Math.max(1, Math.min(10, rankRaw));
		return switch (agency) {
			case "jpn" -> switch (rank) {
				case 1 -> "Kerani";
				case 2 -> "Pembantu Tadbir";
				case 3 -> "Penolong Pegawai";
				case 4 -> "Pegawai";
				case 5 -> "Pegawai Kanan";
				case 6 -> "Ketua Unit";
				case 7 -> "Penolong Pengarah";
				case 8 -> "Timbalan Pengarah";
				case 9 -> "Pengarah";
				default -> "Ketua Pengarah";
			};
			case "jpj" -> switch (rank) {
				case 1 -> "Pembantu Penguat Kuasa";
				case 2 -> "Penguat Kuasa";
				case 3 -> "Penolong Pegawai";
				case 4 -> "Pegawai";
				case 5 -> "Penolong Pengarah";
				case 6 -> "Pengarah Cawangan";
				case 7 -> "Pengarah Negeri";
				case 8 -> "Timbalan Pengarah";
				case 9 -> "Pengarah";
				default -> "Ketua Pengarah";
			};
			case "sispa" -> switch (rank) {
				case 1 -> "Kerani Aduan";
				case 2 -> "Pembantu SISPA";
				case 3 -> "Pegawai Meja Aduan";
				case 4 -> "Pegawai Siasatan Aduan";
				case 5 -> "Pegawai Operasi SISPA";
				case 6 -> "Ketua Unit Aduan";
				case 7 -> "Penyelia SISPA";
				case 8 -> "Pengurus Aduan";
				case 9 -> "Pengarah SISPA";
				default -> "Ketua Pengarah SISPA";
			};
			case "polis" -> switch (rank) {
				case 1 -> "Konstabel";
				case 2 -> "Koperal";
				case 3 -> "Sarjan";
				case 4 -> "Sarjan Mejar";
				case 5 -> "Inspektor";
				case 6 -> "ASP";
				case 7 -> "DSP";
				case 8 -> "ACP";
				case 9 -> "SAC";
				default -> "CP";
			};
			case "lhdn" -> switch (rank) {
				case 1 -> "Kerani Cukai";
				case 2 -> "Pembantu Tadbir Cukai";
				case 3 -> "Penolong Pegawai Audit";
				case 4 -> "Pegawai Cukai";
				case 5 -> "Pegawai Audit Kanan";
				case 6 -> "Ketua Unit Hasil";
				case 7 -> "Penolong Pengarah Cukai";
				case 8 -> "Timbalan Pengarah Audit";
				case 9 -> "Pengarah Cawangan LHDN";
				default -> "Ketua Pengarah LHDN";
			};
			case "medic" -> switch (rank) {
				case 1 -> "Medical Assistant";
				case 2 -> "Staff Nurse";
				case 3 -> "Paramedik";
				case 4 -> "Pegawai Perubatan";
				case 5 -> "Pakar";
				case 6 -> "Pakar Kanan";
				case 7 -> "Ketua Jabatan";
				case 8 -> "Pengarah Hospital";
				case 9 -> "Pengarah Negeri";
				default -> "Ketua Pengarah Kesihatan";
			};
			case "masjid" -> switch (rank) {
				case 1 -> "Bilal";
				case 2 -> "Siak";
				case 3 -> "Kerani Masjid";
				case 4 -> "Penolong Imam";
				case 5 -> "Imam";
				case 6 -> "Imam Kanan";
				case 7 -> "Pegawai Hal Ehwal Masjid";
				case 8 -> "Penyelia Masjid";
				case 9 -> "Ketua Imam";
				default -> "Pengarah Hal Ehwal Islam";
			};
			case "bank" -> switch (rank) {
				case 1 -> "Teller";
				case 2 -> "Customer Service";
				case 3 -> "Pegawai Bank";
				case 4 -> "Senior Officer";
				case 5 -> "Supervisor";
				case 6 -> "Assistant Manager";
				case 7 -> "Manager";
				case 8 -> "Senior Manager";
				case 9 -> "Branch Director";
				default -> "Chief Executive Officer";
			};
			case "bomba" -> switch (rank) {
				case 1 -> "Pelatih Bomba";
				case 2 -> "Anggota Bomba";
				case 3 -> "Lance Koperal Bomba";
				case 4 -> "Koperal Bomba";
				case 5 -> "Sarjan Bomba";
				case 6 -> "Pegawai Bomba";
				case 7 -> "Senior Officer";
				case 8 -> "Ketua Balai";
				case 9 -> "Pengarah Negeri";
				default -> "Ketua Pengarah Bomba";
			};
			case "mprk" -> switch (rank) {
				case 1 -> "Pekerja Pembersihan";
				case 2 -> "Operator Lapangan";
				case 3 -> "Penyelia Zon";
				case 4 -> "Inspektor Kebersihan";
				case 5 -> "Pegawai Operasi";
				case 6 -> "Pegawai Kanan";
				case 7 -> "Ketua Unit";
				case 8 -> "Pengurus Bandar";
				case 9 -> "Pengarah Jabatan";
				default -> "Datuk Bandar";
			};
			case "pru" -> switch (rank) {
				case 1 -> "Kerani PRU";
				case 2 -> "Pembantu Pegawai Undi";
				case 3 -> "Pegawai Pendaftaran";
				case 4 -> "Pegawai Undi";
				case 5 -> "Pegawai Pilihan Raya";
				case 6 -> "Penyelia Pusat Undi";
				case 7 -> "Ketua Operasi PRU";
				case 8 -> "Pengarah Negeri PRU";
				case 9 -> "Timbalan Pengerusi SPR";
				default -> "Pengerusi SPR";
			};
			case "mahkamah" -> switch (rank) {
				case 1 -> "Kerani Mahkamah";
				case 2 -> "Bailif";
				case 3 -> "Pembantu Pendaftar";
				case 4 -> "Pendaftar";
				case 5 -> "Majistret";
				case 6 -> "Hakim Sesyen";
				case 7 -> "Hakim Kanan";
				case 8 -> "Pesuruhjaya Kehakiman";
				case 9 -> "Hakim Mahkamah Tinggi";
				default -> "Ketua Hakim";
			};
			case "bengkel" -> switch (rank) {
				case 1 -> "Trainee Mechanic";
				case 2 -> "Junior Mechanic";
				case 3 -> "Mechanic";
				case 4 -> "Senior Mechanic";
				case 5 -> "Foreman";
				case 6 -> "Service Advisor";
				case 7 -> "Workshop Supervisor";
				case 8 -> "Workshop Manager";
				case 9 -> "Operations Director";
				default -> "Owner";
			};
			case "penjara" -> switch (rank) {
				case 1 -> "Warder";
				case 2 -> "Senior Warder";
				case 3 -> "Sarjan Penjara";
				case 4 -> "Inspektor Penjara";
				case 5 -> "Pegawai Penjara";
				case 6 -> "Ketua Unit";
				case 7 -> "Timbalan Komandan";
				case 8 -> "Komandan";
				case 9 -> "Pengarah Negeri";
				default -> "Ketua Pengarah Penjara";
			};
			case "perumahan" -> switch (rank) {
				case 1 -> "Ejen Hartanah";
				case 2 -> "Ejen Senior";
				case 3 -> "Perunding Hartanah";
				case 4 -> "Pegawai Operasi";
				case 5 -> "Penyelia Jualan";
				case 6 -> "Pengurus Cawangan";
				case 7 -> "Pengurus Kawasan";
				case 8 -> "Pengarah Jualan";
				case 9 -> "Pengarah Operasi";
				default -> "Pengarah Urusan";
			};
			case "pekerjaan" -> switch (rank) {
				case 1 -> "Kerani HR";
				case 2 -> "Pembantu HR";
				case 3 -> "Eksekutif HR";
				case 4 -> "Pegawai HR";
				case 5 -> "Senior HR Officer";
				case 6 -> "HR Manager";
				case 7 -> "Head of Talent";
				case 8 -> "Director of HR";
				case 9 -> "Chief People Officer";
				default -> "Menteri Sumber Manusia";
			};
			case "logistik" -> switch (rank) {
				case 1 -> "Dispatcher";
				case 2 -> "Runner Logistik";
				case 3 -> "Penyelia Stok";
				case 4 -> "Penyelia Operasi";
				case 5 -> "Pegawai Logistik";
				case 6 -> "Senior Logistics Officer";
				case 7 -> "Operations Manager";
				case 8 -> "Regional Manager";
				case 9 -> "Operations Director";
				default -> "Chief Logistics Officer";
			};
			case "rkstar" -> switch (rank) {
				case 1 -> "Wartawan Pelatih";
				case 2 -> "Wartawan";
				case 3 -> "Editor Junior";
				case 4 -> "Editor";
				case 5 -> "Penerbit Segmen";
				case 6 -> "Pengacara";
				case 7 -> "Penerbit Kanan";
				case 8 -> "Ketua Editor";
				case 9 -> "Pengarah Media";
				default -> "Ketua Penyiaran RKStar";
			};
			case "7e" -> switch (rank) {
				case 1 -> "Crew";
				case 2 -> "Senior Crew";
				case 3 -> "Cashier Lead";
				case 4 -> "Shift Leader";
				case 5 -> "Assistant Supervisor";
				case 6 -> "Store Supervisor";
				case 7 -> "Assistant Manager";
				case 8 -> "Store Manager";
				case 9 -> "Area Manager";
				default -> "Retail Director";
			};
			case "pokemon" -> switch (rank) {
				case 1 -> "League Staff";
				case 2 -> "Gym Aide";
				case 3 -> "Arena Marshal";
				case 4 -> "Gym Officer";
				case 5 -> "Gym Leader";
				case 6 -> "Senior Gym Leader";
				case 7 -> "Elite Coordinator";
				case 8 -> "Elite Four";
				case 9 -> "League Champion";
				default -> "League Commissioner";
			};
			// Agencies without a title table get a generic title from the clamped rank, e.g. rank
			// 42 gives "Rank 10".
			default -> "Rank " + rank;
		};
	}

	/**
	 * A blank agency after normalizing yields a failed result with an empty summary and no lines.
	 * Otherwise the request goes to the core or the service store.
	 */
	private HrListResult buildHrListResult(MinecraftServer server, String agencyRaw) {
		String agency = normalizeManagedAgency(agencyRaw);
		if (agency.isBlank()) {
			return new HrListResult(false, "", List.of(), "[HR] Agency tak sah.");
		}
		if (AgencyPermissionStore.isCoreAgency(agency)) {
			return buildCoreHrList(server, agency);
		}
		return buildServiceHrList(server, agency);
	}

	private HrListResult buildCoreHrList(MinecraftServer server, String agency) {
		String core = AgencyPermissionStore.normalizeCoreAgency(agency);
		// Only these core codes have member lists here. Any other core code lists nobody, giving
		// total=0 and the "Tiada staff." status.
		Set<String> members = switch (core) {
			case "jpn" -> AgencyPermissionStore.listJpn();
			case "jpj" -> AgencyPermissionStore.listJpj();
			case "sispa" -> AgencyPermissionStore.listSispa();
			case "polis" -> AgencyPermissionStore.listPolis();
			case "lhdn" -> AgencyPermissionStore.listLhdn();
			case "7e" -> AgencyPermissionStore.listSevenE();
			case "pokemon" -> AgencyPermissionStore.listPokemonLeague();
			default -> Set.of();
		};
		Map<String, Integer> ranks = AgencyPermissionStore.listCoreAgencyRanks(core);
		Set<String> leaders = AgencyPermissionStore.listCoreAgencyLeaders(core);
		List<String> lines = new ArrayList<>();
		for (String id : members) {
			// Members with no stored rank are shown as rank 1, matching the lowest title.
			int rank = ranks.getOrDefault(id, 1);
			boolean leader = leaders.contains(id);
			String title = hrRankTitle(core, rank);
			lines.add(formatHrStaffLine(server, id, title, rank, leader));
		}
		// The agency code is upper-cased with Locale.ROOT so the summary does not change with the
		// server locale, e.g. "7e" becomes "7E". The status stays empty unless the list is empty.
		return new HrListResult(true, "[HR] " + core.toUpperCase(Locale.ROOT) + " list total=" + members.size(), lines, lines.isEmpty() ? "[HR] Tiada staff." : "");
	}

	private HrListResult buildServiceHrList(MinecraftServer server, String agency) {
		// Normalized again here because the service store is queried with the trimmed, lower-cased
		// key. Null becomes "".
		String normalized = agency == null ? "" : agency.trim().toLowerCase(Locale.ROOT);
		Set<String> members = AgencyPermissionStore.listServiceAgency(normalized);
		Map<String, Integer> ranks = AgencyPermissionStore.listServiceAgencyRanks(normalized);
		Set<String> leaders = AgencyPermissionStore.listServiceAgencyLeaders(normalized);
		List<String> lines = new ArrayList<>();
		for (String uuid : members) {
			// Same default as core agencies: no stored rank means rank 1.
			int rank = ranks.getOrDefault(uuid, 1);
			boolean leader = leaders.contains(uuid);
			String title = hrRankTitle(normalized, rank);
			lines.add(formatHrStaffLine(server, uuid, title, rank, leader));
		}
		return new HrListResult(true, "[HR] Staff list agency: " + normalized + " total=" + members.size(), lines, lines.isEmpty() ? "[HR] Tiada staff." : "");
	}

	/**
	 * Builds one staff line, e.g. "[ON] <name> | Konstabel [R1] | Ketua". The " | Ketua" suffix
	 * appears only for leaders.
	 */
	private String formatHrStaffLine(MinecraftServer server, String uuidRaw, String title, int rank, boolean leader) {
		String name = resolveOnlineName(server, uuidRaw);
		boolean online = isPlayerOnline(server, uuidRaw);
		// A null or blank title falls back to "Rank N" so the line never shows an empty title.
		String safeTitle = title == null || title.isBlank() ? ("Rank " + rank) : title.trim();
		boolean useReadableStatus = true;
		if (useReadableStatus) {
			return (online ? "[ON]" : "[OFF]") + " " + name + " | " + safeTitle + " [R" + rank + "]" + (leader ? " | Ketua" : "");
		}
		String statusDot = online ? "\ud83d\udfe2" : "\ud83d\udd34";
		return statusDot + " " + name + " | R" + rank + (leader ? " | Ketua" : "");
	}

	/**
	 * Online means a non-null lookup by UUID. Null or blank input and text that is not a valid
	 * UUID all count as offline rather than throwing.
	 */
	private boolean isPlayerOnline(MinecraftServer server, String uuidRaw) {
		if (server == null || uuidRaw == null || uuidRaw.isBlank()) {
			return false;
		}
		try {
			UUID uuid = UUID.fromString(uuidRaw.trim());
			return server.method_3760().method_14602(uuid) != null;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * An online player matched by exact name wins. Otherwise the UUID comes from the stored
	 * profiles. Returns null for blank input, an unknown name or an unparseable stored UUID.
	 */
	private HrTargetRef resolveHrTarget(MinecraftServer server, String rawTargetName) {
		if (rawTargetName == null || rawTargetName.isBlank()) {
			return null;
		}
		String targetName = rawTargetName.trim();
		if (server != null) {
			class_3222 online = server.method_3760().method_14566(targetName);
			if (online != null) {
				return new HrTargetRef(online.method_5667(), online.method_5477().getString());
			}
		}
		String uuidText = PlayerProfileStore.findUuidByPlayerName(server, targetName);
		if (uuidText.isBlank()) {
			return null;
		}
		try {
			UUID uuid = UUID.fromString(uuidText);
			// The stored username is preferred for display. If it is missing, the name as typed is
			// used.
			String displayName = MasterPlayerRecordStore.lookupUsername(uuidText);
			if (displayName == null || displayName.isBlank()) {
				displayName = targetName;
			}
			return new HrTargetRef(uuid, displayName);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Prefers the live name of an online player, then the stored username. Blank input or no
	 * stored name gives "Unknown". If the text is not a valid UUID, the raw text is returned so
	 * the list still shows something.
	 */
	private String resolveOnlineName(MinecraftServer server, String uuidRaw) {
		if (uuidRaw == null || uuidRaw.isBlank()) {
			return "Unknown";
		}
		try {
			UUID uuid = UUID.fromString(uuidRaw.trim());
			if (server != null) {
				class_3222 online = server.method_3760().method_14602(uuid);
				if (online != null) {
					return online.method_5477().getString();
				}
			}
			String storedName = MasterPlayerRecordStore.lookupUsername(uuid.toString());
			if (storedName.isBlank()) {
				return "Unknown";
			}
			return storedName;
		} catch (Exception ignored) {
			return uuidRaw;
		}
	}

	/**
	 * Refreshes tag, tab name and wanted notice for every online player. Does nothing without a
	 * server.
	 */
	private void applyNameTagsToOnlinePlayers(MinecraftServer server) {
		if (server == null) {
			return;
		}
		for (class_3222 online : server.method_3760().method_14571()) {
			// The profile is ensured first because its rpName feeds the name tag applied next.
			PlayerProfileStore.ProfileSnapshot profile = PlayerProfileStore.ensurePlayer(online);
			applyNameTag(online, profile.rpName());
			applyTabNamePreference(online);
			syncWantedNotice(online);
		}
	}

	/**
	 * A resolved HR target: the player's UUID and the name to display for them.
	 */
	private record HrTargetRef(UUID uuid, String name) {
	}

	/**
	 * ok is true even for an empty list. status holds the message to show when there are no lines
	 * or the request failed.
	 */
	private record HrListResult(boolean ok, String summary, List<String> lines, String status) {
	}
}
