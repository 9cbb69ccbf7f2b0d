package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.AgencyQueueStore;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2170;
import net.minecraft.class_2186;

/**
 * Fabric entry point. This part builds the /idcardm command tree and the root-level reportpolis,
 * voice and kaunterpolis commands.
 */
public class IDCardM implements ModInitializer {
    /**
     * One queue store serves every /idcardm queue subcommand. Take, mynumber, status, next and
     * reset all read and write this instance, so their ticket numbers agree.
     */
    private static final AgencyQueueStore AGENCY_QUEUE = new AgencyQueueStore();

    /**
     * Identifies an HR target by UUID plus the display name captured when the command ran, so the
     * HR action does not need to keep the player object.
     */
    private record HrTargetRef(UUID uuid, String name) {
    }
    /**
     * Member listing built for a source that has no player. It is printed in this order: summary,
     * then each line, then status only when status is not blank.
     */
    private record HrListResult(boolean ok, String summary, List<String> lines, String status) {
    }

    /**
     * Registers every command into the given dispatcher. Each executes returns 1 on success and 0
     * on refusal or bad input, and Brigadier passes that count back to callers such as command
     * blocks and execute store.
     */
    private void registerCommands(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        // Brigadier prefers a literal child over a sibling argument when the input matches the
        // literal. So under agency, the words list, jpj, polis, jpn, 7e, pokemon, medic, mprk and
        // pru always reach their own branches and never the generic agency argument. Permission
        // gates are set per branch with requires; a branch without one accepts any source and
        // depends on the checks inside its handler.
        dispatcher.register(class_2170.method_9247("idcardm")
                .then(class_2170.method_9247("give")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .executes(this::executeGiveCommand))))
                .then(class_2170.method_9247("setfield")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .then(class_2170.method_9244("field", StringArgumentType.word())
                                                .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            // This can be null when the source has no player;
                                                            // canEditSource receives it unchanged and makes the
                                                            // decision.
                                                            net.minecraft.class_3222 source = ((net.minecraft.class_2168) ctx.getSource()).method_44023();
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            // Only the card type is normalized. Field is passed
                                                            // as typed, and value is a greedy string, so it may
                                                            // contain spaces and must stay the last argument.
                                                            String type = CardStore.normalizeType(StringArgumentType.getString(ctx, "type"));
                                                            String field = StringArgumentType.getString(ctx, "field");
                                                            String value = StringArgumentType.getString(ctx, "value");
                                                            // The edit check runs before any write, so a refused
                                                            // caller never changes the card.
                                                            if (!canEditSource((net.minecraft.class_2168) ctx.getSource(), source, target)) {
                                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("You are not allowed to edit this card."), false);
                                                                return 0;
                                                            }
                                                            // False means the target has no card of that type,
                                                            // and nothing is written.
                                                            boolean ok = CardStore.setFieldForPlayer(target, type, field, value);
                                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(ok ? "Updated field." : "No card for that type."), false);
                                                            return ok ? 1 : 0;
                                                        }))))))
                .then(class_2170.method_9247("setphoto")
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // This can be null when the source has no player;
                                                    // canEditSource receives it unchanged.
                                                    net.minecraft.class_3222 source = ((net.minecraft.class_2168) ctx.getSource()).method_44023();
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // The type is normalized the same way as in
                                                    // setfield, so both commands address the same card.
                                                    String type = CardStore.normalizeType(StringArgumentType.getString(ctx, "type"));
                                                    String url = StringArgumentType.getString(ctx, "url");
                                                    if (!canEditSource((net.minecraft.class_2168) ctx.getSource(), source, target)) {
                                                        ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("You are not allowed to edit this card."), false);
                                                        return 0;
                                                    }
                                                    // False covers both a rejected url and a missing
                                                    // card; the feedback text does not tell them apart.
                                                    boolean ok = CardStore.setPhotoUrlForPlayer(target, type, url);
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(ok ? "Photo updated." : "Invalid url or no card for that type."), false);
                                                    return ok ? 1 : 0;
                                                })))))
                .then(class_2170.method_9247("radio")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("seturl")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .then(class_2170.method_9244("url", StringArgumentType.greedyString())
                                                .executes(ctx -> setRadioUrl((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), StringArgumentType.getString(ctx, "url"))))))
                        .then(class_2170.method_9247("clearurl")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> setRadioUrl((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), ""))))
                        .then(class_2170.method_9247("panic")
                                .executes(ctx -> radioPanicStatus((net.minecraft.class_2168) ctx.getSource()))
                                .then(class_2170.method_9247("on").executes(ctx -> radioPanicToggle((net.minecraft.class_2168) ctx.getSource(), true)))
                                .then(class_2170.method_9247("off").executes(ctx -> radioPanicToggle((net.minecraft.class_2168) ctx.getSource(), false))))
                        .then(class_2170.method_9247("flush")
                                .executes(ctx -> radioFlush((net.minecraft.class_2168) ctx.getSource(), false))
                                .then(class_2170.method_9247("hard").executes(ctx -> radioFlush((net.minecraft.class_2168) ctx.getSource(), true))))
                        .then(class_2170.method_9247("refresh")
                                .executes(ctx -> radioRefresh((net.minecraft.class_2168) ctx.getSource()))))
                .then(class_2170.method_9247("editor")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> setEditorRole((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), true))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> setEditorRole((net.minecraft.class_2168) ctx.getSource(), class_2186.method_9315(ctx, "player"), false))))
                        .then(class_2170.method_9247("list")
                                .executes(this::listEditors)))
                .then(class_2170.method_9247("dbgui")
                        .executes(ctx -> {
                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            // The role check comes before the payload is sent, so a denied player
                            // never receives the request to open the database UI.
                            if (!canOpenAgencyUi(player)) {
                                player.method_43496(net.minecraft.class_2561.method_43470("Access denied: agency/editor/admin role required."));
                                return 0;
                            }
                            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("menu"));
                            return 1;
                        }))
                .then(buildVoiceCommandLiteral("voice"))
                .then(buildBountyCommand())
                .then(buildTaxCommand())
                .then(buildElectionCommand())
                .then(class_2170.method_9247("agency")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9247("list")
                                .executes(ctx -> {
                                    // Always reports success, whatever the list contains.
                                    sendAgencyList((net.minecraft.class_2168) ctx.getSource());
                                    return 1;
                                }))
                        .then(class_2170.method_9244("agency", StringArgumentType.word())
                                .suggests(this::suggestManagedAgencyIds)
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // A blank result from normalization is rejected
                                                    // before any permission store is touched. This
                                                    // generic branch is reached only by agency words
                                                    // that are not one of the literal siblings.
                                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    if (agency.isBlank()) {
                                                        ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Agency tak sah. Guna /idcardm agency list"), false);
                                                        return 0;
                                                    }
                                                    // Core agencies keep their members through
                                                    // addCoreAgencyMember, and all other managed
                                                    // agencies through the service-agency store.
                                                    if (AgencyPermissionStore.isCoreAgency(agency)) {
                                                        addCoreAgencyMember(agency, target.method_5667());
                                                    } else {
                                                        AgencyPermissionStore.addServiceAgency(agency, target.method_5667());
                                                    }
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added agency role [" + agency + "]: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // Same normalization and blank check as add, so add
                                                    // and remove accept the same agency names.
                                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    if (agency.isBlank()) {
                                                        ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Agency tak sah. Guna /idcardm agency list"), false);
                                                        return 0;
                                                    }
                                                    // This must mirror the core/service split used on
                                                    // add; otherwise a member added to one store would
                                                    // be removed from the other.
                                                    if (AgencyPermissionStore.isCoreAgency(agency)) {
                                                        removeCoreAgencyMember(agency, target.method_5667());
                                                    } else {
                                                        AgencyPermissionStore.removeServiceAgency(agency, target.method_5667());
                                                    }
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed agency role [" + agency + "]: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            // The literal "list" directly under agency catches
                                            // /idcardm agency list, so this branch only runs as
                                            // /idcardm agency <agency> list.
                                            String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Agency tak sah. Guna /idcardm agency list"), false);
                                                return 0;
                                            }
                                            // A player source gets the member list through
                                            // sendAnyAgencyPlayerList. Any other source gets the
                                            // list built here and printed as plain feedback lines.
                                            if (((net.minecraft.class_2168) ctx.getSource()).method_44023() != null) {
                                                sendAnyAgencyPlayerList(((net.minecraft.class_2168) ctx.getSource()).method_9207(), agency);
                                            } else {
                                                // The server is taken from the source because there
                                                // is no player to address.
                                                HrListResult result = buildHrListResult(((net.minecraft.class_2168) ctx.getSource()).method_9211(), agency);
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(result.summary()), false);
                                                for (String line : result.lines()) {
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(line), false);
                                                }
                                                // The status line is optional; an empty or blank
                                                // status prints nothing.
                                                if (!result.status().isBlank()) {
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(result.status()), false);
                                                }
                                            }
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("jpj")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // Reached only by "agency jpj add", because the
                                                    // literal jpj shadows the generic agency argument.
                                                    // This writes the dedicated JPJ role, not the
                                                    // managed-agency stores.
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.addJpj(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added JPJ role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    // Removes only the dedicated JPJ role, mirroring
                                                    // add.
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeJpj(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed JPJ role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("JPJ: " + String.join(", ", AgencyPermissionStore.listJpj())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("polis")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated POLIS role, kept apart from the
                                                    // managed-agency stores; remove and list below use
                                                    // the same role.
                                                    AgencyPermissionStore.addPolis(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added POLIS role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removePolis(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed POLIS role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("POLIS: " + String.join(", ", AgencyPermissionStore.listPolis())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("jpn")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated JPN role, kept apart from the
                                                    // managed-agency stores.
                                                    AgencyPermissionStore.addJpn(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added JPN role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeJpn(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed JPN role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("JPN: " + String.join(", ", AgencyPermissionStore.listJpn())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("7e")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated 7E role; the literal 7e is matched
                                                    // before the generic agency argument.
                                                    AgencyPermissionStore.addSevenE(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added 7E role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeSevenE(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed 7E role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("7E: " + String.join(", ", AgencyPermissionStore.listSevenE())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("pokemon")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Dedicated Pokemon League role, kept apart from the
                                                    // managed-agency stores.
                                                    AgencyPermissionStore.addPokemonLeague(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added Pokemon League role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removePokemonLeague(target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed Pokemon League role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Pokemon League: " + String.join(", ", AgencyPermissionStore.listPokemonLeague())), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("medic")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Stored under the service-agency key "medic" even
                                                    // though the messages say JKRK. Remove and list use
                                                    // the same key, so all three must change together.
                                                    AgencyPermissionStore.addServiceAgency("medic", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added JKRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeServiceAgency("medic", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed JKRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("JKRK staff: " + String.join(", ", AgencyPermissionStore.listServiceAgency("medic"))), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("mprk")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Service-agency key "mprk"; add, remove and list
                                                    // must share it.
                                                    AgencyPermissionStore.addServiceAgency("mprk", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added MPRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeServiceAgency("mprk", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed MPRK role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("MPRK: " + String.join(", ", AgencyPermissionStore.listServiceAgency("mprk"))), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("pru")
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // Service-agency key "pru"; add, remove and list
                                                    // must share it.
                                                    AgencyPermissionStore.addServiceAgency("pru", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Added PRU role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("remove")
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    AgencyPermissionStore.removeServiceAgency("pru", target.method_5667());
                                                    ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("Removed PRU role: " + target.method_5477().getString()), false);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9247("list")
                                        .executes(ctx -> {
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("PRU: " + String.join(", ", AgencyPermissionStore.listServiceAgency("pru"))), false);
                                            return 1;
                                        }))))
                .then(class_2170.method_9247("listplayer")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9244("agency", StringArgumentType.word())
                                .suggests(this::suggestManagedAgencyIds)
                                .executes(ctx -> {
                                    // This branch is limited to sources with a player, so the
                                    // requester is always a player here.
                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                    if (agency.isBlank()) {
                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Agency tak sah."));
                                        return 0;
                                    }
                                    // Viewing needs either agency use rights or management rights.
                                    // The hr branch below accepts management rights only.
                                    if (!canUseAgency(requester, agency) && !canManageAgency(requester, agency)) {
                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Tiada akses untuk lihat list agency ini."));
                                        return 0;
                                    }
                                    sendAnyAgencyPlayerList(requester, agency);
                                    return 1;
                                })))
                .then(class_2170.method_9247("hr")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9244("action", StringArgumentType.word())
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            // The action is trimmed and lower-cased with
                                            // Locale.ROOT, so matching ignores case the same way
                                            // on every server locale.
                                            String action = StringArgumentType.getString(ctx, "action").trim().toLowerCase(Locale.ROOT);
                                            String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                            // The agency is checked for emptiness before the
                                            // permission check, so an unknown name gets the
                                            // invalid-agency message rather than an access error.
                                            if (agency.isEmpty()) {
                                                requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Agency tak sah."));
                                                return 0;
                                            }
                                            // Management rights are required before any action,
                                            // including list.
                                            if (!canManageAgency(requester, agency)) {
                                                requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Hanya ketua agensi/admin."));
                                                return 0;
                                            }
                                            // Without a player argument only "list" is valid; any
                                            // other action prints the usage line and returns 0.
                                            if (action.equals("list")) {
                                                sendAnyAgencyPlayerList(requester, agency);
                                                return 1;
                                            }
                                            requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Guna action: list|assign|fire|promote|demote|set_leader|unset_leader|payroll_list|payroll_set|payroll_reset"));
                                            return 0;
                                        })
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String action = StringArgumentType.getString(ctx, "action").trim().toLowerCase(Locale.ROOT);
                                                    String agency = normalizeManagedAgency(StringArgumentType.getString(ctx, "agency"));
                                                    // The player argument resolves an online player; its
                                                    // UUID and current name are captured into
                                                    // HrTargetRef below.
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    if (agency.isEmpty()) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Agency tak sah."));
                                                        return 0;
                                                    }
                                                    // Same management check as the player-less form,
                                                    // applied before the action is attempted.
                                                    if (!canManageAgency(requester, agency)) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Hanya ketua agensi/admin."));
                                                        return 0;
                                                    }
                                                    // applyHrAction returns false for an action it does
                                                    // not accept, which produces the invalid-action
                                                    // message and a 0 result.
                                                    if (!applyHrAction(requester, action, agency, new HrTargetRef(target.method_5667(), target.method_5477().getString()))) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[HR] Action tak sah."));
                                                        return 0;
                                                    }
                                                    return 1;
                                                })))))
                .then(class_2170.method_9247("records")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9244("mode", StringArgumentType.word())
                                .executes(ctx -> {
                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                    String mode = StringArgumentType.getString(ctx, "mode");
                                    // The short form passes an empty target name, page 1 and an
                                    // empty filter.
                                    handleDatabaseRecordPage(requester, mode, "", 1, "");
                                    return 1;
                                })
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String mode = StringArgumentType.getString(ctx, "mode");
                                            // The integer(1) bound guarantees page is at least 1.
                                            int page = IntegerArgumentType.getInteger(ctx, "page");
                                            handleDatabaseRecordPage(requester, mode, "", page, "");
                                            return 1;
                                        })
                                        .then(class_2170.method_9244("filter", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String mode = StringArgumentType.getString(ctx, "mode");
                                                    int page = IntegerArgumentType.getInteger(ctx, "page");
                                                    // Filter is a greedy string, so it may contain
                                                    // spaces and must stay the last argument.
                                                    String filter = StringArgumentType.getString(ctx, "filter");
                                                    handleDatabaseRecordPage(requester, mode, "", page, filter);
                                                    return 1;
                                                })))
                                .then(class_2170.method_9244("player", class_2186.method_9305())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String mode = StringArgumentType.getString(ctx, "mode");
                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                            // The target is passed by its current name, not its
                                            // UUID, so the lookup depends on that string.
                                            handleDatabaseRecordPage(requester, mode, target.method_5477().getString(), 1, "");
                                            return 1;
                                        })
                                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String mode = StringArgumentType.getString(ctx, "mode");
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    int page = IntegerArgumentType.getInteger(ctx, "page");
                                                    handleDatabaseRecordPage(requester, mode, target.method_5477().getString(), page, "");
                                                    return 1;
                                                })
                                                .then(class_2170.method_9244("filter", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                            String mode = StringArgumentType.getString(ctx, "mode");
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            int page = IntegerArgumentType.getInteger(ctx, "page");
                                                            String filter = StringArgumentType.getString(ctx, "filter");
                                                            // Same call shape as the player-less forms, with the
                                                            // target name filled in.
                                                            handleDatabaseRecordPage(requester, mode, target.method_5477().getString(), page, filter);
                                                            return 1;
                                                        }))))))
                .then(class_2170.method_9247("staffweek")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9247("show")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            // The agency is passed as typed, with no normalization
                                            // here, unlike the agency, listplayer and hr branches.
                                            String agency = StringArgumentType.getString(ctx, "agency");
                                            return handleStaffWeekShow(requester, agency);
                                        })))
                        .then(class_2170.method_9247("nominate")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String agency = StringArgumentType.getString(ctx, "agency");
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    // When the reason is omitted, it is passed as an
                                                    // empty string.
                                                    return handleStaffWeekNominate(requester, agency, target, "");
                                                })
                                                .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                                                        .executes(ctx -> {
                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                            String agency = StringArgumentType.getString(ctx, "agency");
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            String reason = StringArgumentType.getString(ctx, "reason");
                                                            return handleStaffWeekNominate(requester, agency, target, reason);
                                                        })))))
                        .then(class_2170.method_9247("clear")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .suggests(this::suggestManagedAgencyIds)
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String agency = StringArgumentType.getString(ctx, "agency");
                                            return handleStaffWeekClear(requester, agency);
                                        }))))
                .then(class_2170.method_9247("service")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9247("query")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .executes(ctx -> {
                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                    String agency = StringArgumentType.getString(ctx, "agency");
                                                    // Hospital agency input is refused before the target
                                                    // is resolved, and the user is pointed to the MEDIC
                                                    // tablet. The same check repeats in every query and
                                                    // submit form, so a new form needs it too.
                                                    if (isHospitalAgencyInput(agency)) {
                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                        return 0;
                                                    }
                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                    handleAgencyServiceQuery(requester, agency, target.method_5477().getString(), 1, "");
                                                    return 1;
                                                })
                                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> {
                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                            String agency = StringArgumentType.getString(ctx, "agency");
                                                            if (isHospitalAgencyInput(agency)) {
                                                                requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                                return 0;
                                                            }
                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                            int page = IntegerArgumentType.getInteger(ctx, "page");
                                                            // The page comes from an integer(1) bound; the
                                                            // filter is left empty in this form.
                                                            handleAgencyServiceQuery(requester, agency, target.method_5477().getString(), page, "");
                                                            return 1;
                                                        })
                                                        .then(class_2170.method_9244("filter", StringArgumentType.greedyString())
                                                                .executes(ctx -> {
                                                                    net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                                    String agency = StringArgumentType.getString(ctx, "agency");
                                                                    if (isHospitalAgencyInput(agency)) {
                                                                        requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                                        return 0;
                                                                    }
                                                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                                    int page = IntegerArgumentType.getInteger(ctx, "page");
                                                                    String filter = StringArgumentType.getString(ctx, "filter");
                                                                    handleAgencyServiceQuery(requester, agency, target.method_5477().getString(), page, filter);
                                                                    return 1;
                                                                }))))))
                        .then(class_2170.method_9247("submit")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                                .then(class_2170.method_9244("title", StringArgumentType.string())
                                                        .then(class_2170.method_9244("status", StringArgumentType.string())
                                                                .then(class_2170.method_9244("notes", StringArgumentType.greedyString())
                                                                        .executes(ctx -> {
                                                                            net.minecraft.class_3222 requester = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                                                            String agency = StringArgumentType.getString(ctx, "agency");
                                                                            // Submit applies the same hospital refusal as query.
                                                                            if (isHospitalAgencyInput(agency)) {
                                                                                requester.method_43496(net.minecraft.class_2561.method_43470("[SERVICE] JKRK guna MEDIC tablet."));
                                                                                return 0;
                                                                            }
                                                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                                                            // Title and status are parsed with
                                                                            // StringArgumentType.string(), so multi-word values
                                                                            // must be quoted. Notes is greedy and must stay
                                                                            // last.
                                                                            String title = StringArgumentType.getString(ctx, "title");
                                                                            String stat = StringArgumentType.getString(ctx, "status");
                                                                            String notes = StringArgumentType.getString(ctx, "notes");
                                                                            handleAgencyServiceSubmit(requester, agency, target.method_5477().getString(), title, stat, notes);
                                                                            return 1;
                                                                        }))))))))
                .then(class_2170.method_9247("marriage")
                        .requires(src -> src.method_44023() != null)
                        .then(class_2170.method_9247("accept")
                                .then(class_2170.method_9244("request_id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String requestId = StringArgumentType.getString(ctx, "request_id");
                                            // Accept and decline both pass the same request id;
                                            // only the boolean differs.
                                            return handleMarriageApprovalResponse(player, requestId, true);
                                        })))
                        .then(class_2170.method_9247("decline")
                                .then(class_2170.method_9244("request_id", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String requestId = StringArgumentType.getString(ctx, "request_id");
                                            return handleMarriageApprovalResponse(player, requestId, false);
                                        }))))
                .then(class_2170.method_9247("guide")
                        .executes(ctx -> {
                            sendGuidePage((net.minecraft.class_2168) ctx.getSource(), 1);
                            return 1;
                        })
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1, 6))
                                .executes(ctx -> {
                                    // The argument bound limits the page to 1..6, so sendGuidePage
                                    // never receives a value outside that range.
                                    sendGuidePage((net.minecraft.class_2168) ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page"));
                                    return 1;
                                })))
                .then(class_2170.method_9247("commands")
                        .executes(ctx -> {
                            sendCommandList((net.minecraft.class_2168) ctx.getSource());
                            return 1;
                        }))
                .then(class_2170.method_9247("guidebook")
                        .requires(src -> src.method_44023() != null)
                        .executes(ctx -> {
                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            giveGuideBook((net.minecraft.class_2168) ctx.getSource(), player);
                            return 1;
                        }))
                .then(class_2170.method_9247("test_marriage_dummy")
                        .requires(src -> src.method_9259(2))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ctx -> {
                                    net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                    // Without dummy_name, the name "dummyplayer1" is used.
                                    return issueMarriageTestCard((net.minecraft.class_2168) ctx.getSource(), target, "dummyplayer1");
                                })
                                .then(class_2170.method_9244("dummy_name", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 target = class_2186.method_9315(ctx, "player");
                                            String dummyName = StringArgumentType.getString(ctx, "dummy_name");
                                            return issueMarriageTestCard((net.minecraft.class_2168) ctx.getSource(), target, dummyName);
                                        }))))
                .then(class_2170.method_9247("medicqueue")
                        .then(class_2170.method_9247("take")
                                .requires(src -> src.method_44023() != null)
                                .executes(ctx -> medicQueueCommandDisabled(((net.minecraft.class_2168) ctx.getSource()).method_9207())))
                        .then(class_2170.method_9247("mynumber")
                                .requires(src -> src.method_44023() != null)
                                .executes(ctx -> medicQueueCommandDisabled(((net.minecraft.class_2168) ctx.getSource()).method_9207())))
                        .then(class_2170.method_9247("status")
                                .executes(ctx -> medicQueueCommandDisabled((net.minecraft.class_2168) ctx.getSource())))
                        .then(class_2170.method_9247("next")
                                .requires(src -> src.method_44023() != null)
                                .executes(ctx -> medicQueueCommandDisabled(((net.minecraft.class_2168) ctx.getSource()).method_9207())))
                        .then(class_2170.method_9247("reset")
                                .requires(src -> src.method_9259(2))
                                .executes(ctx -> medicQueueCommandDisabled((net.minecraft.class_2168) ctx.getSource()))))
                .then(class_2170.method_9247("queue")
                        .then(class_2170.method_9247("take")
                                .requires(src -> src.method_44023() != null)
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            // A blank normalized name is rejected before any queue
                                            // access. The same check repeats in every queue
                                            // subcommand.
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), true);
                                                return 0;
                                            }
                                            // The counter-distance rule applies only to JPJ, and
                                            // only to players who are neither JPJ staff, JPJ
                                            // managers nor level-2 operators. Those players may
                                            // take a JPJ ticket from anywhere. Everyone else must
                                            // pass isNearCounter with JPJ_COUNTER_BLOCK and 4.
                                            if (agency.equals("jpj")
                                                    && !AgencyPermissionStore.canUseJpj(player)
                                                    && !AgencyPermissionStore.canManageCoreAgency(player, "jpj")
                                                    && !player.method_5687(2)
                                                    && !isNearCounter(player, JPJ_COUNTER_BLOCK, 4)) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Sila ambil nombor JPJ di kaunter JPJ."), true);
                                                return 0;
                                            }
                                            // Agencies other than JPJ have no location rule at
                                            // this point.
                                            return takeAgencyQueueTicket(player, agency);
                                        })))
                        .then(class_2170.method_9247("mynumber")
                                .requires(src -> src.method_44023() != null)
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), true);
                                                return 0;
                                            }
                                            // A ticket of 0 or less counts as having no number. It
                                            // is still formatted into the message, but the command
                                            // returns 0.
                                            int ticket = AGENCY_QUEUE.getTicket(agency, player.method_5667());
                                            player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " nombor anda: " + formatQueueTicket(agency, ticket)), true);
                                            return ticket > 0 ? 1 : 0;
                                        })))
                        .then(class_2170.method_9247("status")
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), false);
                                                return 0;
                                            }
                                            // The status holds now serving, next waiting and the
                                            // waiting count. Both ticket values go through the
                                            // agency's own ticket format.
                                            AgencyQueueStore.Status st = AGENCY_QUEUE.status(agency);
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470(
                                                    "[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " | Now: " + formatQueueTicket(agency, st.nowServing()) +
                                                            " | Next: " + formatQueueTicket(agency, st.nextWaiting()) +
                                                            " | Waiting: " + st.waitingCount()
                                            ), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("next")
                                .requires(src -> src.method_44023() != null)
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            net.minecraft.class_3222 player = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), true);
                                                return 0;
                                            }
                                            // Calling the next ticket requires queue-manage rights
                                            // for that agency. Taking a ticket, checking your own
                                            // number and reading the status do not.
                                            if (!canManageQueueAgency(player, agency)) {
                                                player.method_7353(net.minecraft.class_2561.method_43470("[QUEUE] Tiada akses untuk panggil giliran agensi ini."), true);
                                                return 0;
                                            }
                                            return callNextAgencyQueue(player, agency);
                                        })))
                        .then(class_2170.method_9247("reset")
                                .requires(src -> src.method_9259(2))
                                .then(class_2170.method_9244("agency", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String agency = normalizeQueueAgency(StringArgumentType.getString(ctx, "agency"));
                                            if (agency.isBlank()) {
                                                ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("[QUEUE] Agensi tak sah."), false);
                                                return 0;
                                            }
                                            // Clears only the named agency's queue; this branch is
                                            // behind the level-2 requires.
                                            AGENCY_QUEUE.reset(agency);
                                            ((net.minecraft.class_2168) ctx.getSource()).method_9226(() -> net.minecraft.class_2561.method_43470("[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " queue direset."), false);
                                            return 1;
                                        })))));

        // Root-level command outside /idcardm, with no requires. It shares submitPolisReport with
        // kaunterpolis and passes false as the flag.
        dispatcher.register(class_2170.method_9247("reportpolis")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            net.minecraft.class_3222 reporter = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            String message = StringArgumentType.getString(ctx, "message");
                            submitPolisReport(reporter, message, false);
                            return 1;
                        })));

        // The same voice tree is also mounted as /idcardm voice. Each call to
        // buildVoiceCommandLiteral builds its own node.
        dispatcher.register(buildVoiceCommandLiteral("voice"));

        dispatcher.register(class_2170.method_9247("kaunterpolis")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            net.minecraft.class_3222 reporter = ((net.minecraft.class_2168) ctx.getSource()).method_9207();
                            String message = StringArgumentType.getString(ctx, "message");
                            // Identical to reportpolis except that the flag is true.
                            submitPolisReport(reporter, message, true);
                            return 1;
                        })));
    }
}
