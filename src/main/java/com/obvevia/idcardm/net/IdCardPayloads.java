/*
 * Registers the mod's custom network payload types with Fabric's PayloadTypeRegistry. Each
 * registration binds a payload type's ID to the CODEC that type defines, which lets the networking
 * layer encode and decode that payload. The single static method splits them into a
 * server-to-client group of 30 types and a client-to-server group of 45. The class holds no state.
 * It runs during startup, before any of these payloads is sent or a receiver for one is set up.
 */
package com.obvevia.idcardm.net;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public class IdCardPayloads {
    /**
     * Each call pairs a type's ID with its CODEC under the direction the packet travels. playS2C
     * is for data the server sends to a client, and playC2S is for data a client sends to the
     * server. A type placed in the wrong group cannot be sent in the direction its own code uses.
     * Each ID is registered once here, so this method runs once rather than on every connection.
     */
    public static void register() {
        // Server-to-client group, 30 registrations, one line per payload type.
        PayloadTypeRegistry.playS2C().register(OpenIdS2CPayload.ID, OpenIdS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenDatabaseUiS2CPayload.ID, OpenDatabaseUiS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenOnboardingS2CPayload.ID, OpenOnboardingS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlayerProfileS2CPayload.ID, PlayerProfileS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(WantedNoticeS2CPayload.ID, WantedNoticeS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SevenECatalogS2CPayload.ID, SevenECatalogS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PolisReportsS2CPayload.ID, PolisReportsS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(WantedLegalStatusS2CPayload.ID, WantedLegalStatusS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SispaReportsS2CPayload.ID, SispaReportsS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(WelcomePopupS2CPayload.ID, WelcomePopupS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(AdminRuntimeConfigS2CPayload.ID, AdminRuntimeConfigS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HrStaffListS2CPayload.ID, HrStaffListS2CPayload.CODEC);
        // AgencyServiceQuery and DatabaseRecordPage appear in both groups as separate S2C and C2S
        // types. Each has its own ID field and CODEC, so each direction needs its own line.
        PayloadTypeRegistry.playS2C().register(AgencyServiceQueryS2CPayload.ID, AgencyServiceQueryS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DatabaseRecordPageS2CPayload.ID, DatabaseRecordPageS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BankVaultSummaryS2CPayload.ID, BankVaultSummaryS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MarriageStatsS2CPayload.ID, MarriageStatsS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenTeleportTerminalAdminS2CPayload.ID, OpenTeleportTerminalAdminS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DailyDutyStatusS2CPayload.ID, DailyDutyStatusS2CPayload.CODEC);
        // InboxNotificationS2CPayload has ID idcardm:inbox_notification. Its CODEC writes four
        // capped strings and a flag, and it sends empty strings in place of nulls.
        PayloadTypeRegistry.playS2C().register(InboxNotificationS2CPayload.ID, InboxNotificationS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BroadcastMessageS2CPayload.ID, BroadcastMessageS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BountyNoticeS2CPayload.ID, BountyNoticeS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StruggleQuicktimeS2CPayload.ID, StruggleQuicktimeS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ShiftBoardStatusS2CPayload.ID, ShiftBoardStatusS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TaxStatusS2CPayload.ID, TaxStatusS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MprkTrashStatusS2CPayload.ID, MprkTrashStatusS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenRadioUrlEditorS2CPayload.ID, OpenRadioUrlEditorS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenRadioBlockEditorS2CPayload.ID, OpenRadioBlockEditorS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RadioStreamControlS2CPayload.ID, RadioStreamControlS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RadioMonitorSnapshotS2CPayload.ID, RadioMonitorSnapshotS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ElectionSnapshotS2CPayload.ID, ElectionSnapshotS2CPayload.CODEC);

        // Client-to-server group, 45 registrations. The server decodes each of these with the
        // CODEC given here before any handler sees the values. A cap or field-order change inside
        // a payload's CODEC therefore applies to both ends at once.
        PayloadTypeRegistry.playC2S().register(AdminUpdateCardMetaC2SPayload.ID, AdminUpdateCardMetaC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AdminSetPhotoC2SPayload.ID, AdminSetPhotoC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DatabaseQueryC2SPayload.ID, DatabaseQueryC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DatabaseRecordPageC2SPayload.ID, DatabaseRecordPageC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AgencyServiceSubmitC2SPayload.ID, AgencyServiceSubmitC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AgencyServiceQueryC2SPayload.ID, AgencyServiceQueryC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MedicOperationC2SPayload.ID, MedicOperationC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MprkTrashActionC2SPayload.ID, MprkTrashActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PunchCardAdminActionC2SPayload.ID, PunchCardAdminActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RenewLicenseExpiryC2SPayload.ID, RenewLicenseExpiryC2SPayload.CODEC);
        // JpjCreateLicense, JpjRegisterVehicle, JpnRegisterCitizen and JpnRegisterBusinessLicense
        // all send the target player name first, capped at 64. JpnRegisterMarriage instead sends
        // an action capped at 16 first.
        PayloadTypeRegistry.playC2S().register(JpjCreateLicenseC2SPayload.ID, JpjCreateLicenseC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(JpjRegisterVehicleC2SPayload.ID, JpjRegisterVehicleC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(JpnRegisterCitizenC2SPayload.ID, JpnRegisterCitizenC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(JpnRegisterMarriageC2SPayload.ID, JpnRegisterMarriageC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(JpnRegisterBusinessLicenseC2SPayload.ID, JpnRegisterBusinessLicenseC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RealEstateRegisterHouseCardC2SPayload.ID, RealEstateRegisterHouseCardC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(JpnReissueCardC2SPayload.ID, JpnReissueCardC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PolisSetFlagC2SPayload.ID, PolisSetFlagC2SPayload.CODEC);
        // The three summons payloads share a target name capped at 64 as their first field. The
        // add payload carries reason, amount and due date, the pay payload a payAll flag, and the
        // action payload an action string capped at 24.
        PayloadTypeRegistry.playC2S().register(JpjAddSummonsC2SPayload.ID, JpjAddSummonsC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(JpjPaySummonsC2SPayload.ID, JpjPaySummonsC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(JpjSummonsActionC2SPayload.ID, JpjSummonsActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PokemonCreateGymLeaderC2SPayload.ID, PokemonCreateGymLeaderC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SubmitOnboardingC2SPayload.ID, SubmitOnboardingC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestPlayerProfileC2SPayload.ID, RequestPlayerProfileC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SevenEActionC2SPayload.ID, SevenEActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PolisReportActionC2SPayload.ID, PolisReportActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(WantedLegalActionC2SPayload.ID, WantedLegalActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CounterReportSubmitC2SPayload.ID, CounterReportSubmitC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SispaReportActionC2SPayload.ID, SispaReportActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SispaCounterReportSubmitC2SPayload.ID, SispaCounterReportSubmitC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AdminRuntimeConfigActionC2SPayload.ID, AdminRuntimeConfigActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(HrStaffActionC2SPayload.ID, HrStaffActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BankVaultActionC2SPayload.ID, BankVaultActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TeleportTerminalAdminActionC2SPayload.ID, TeleportTerminalAdminActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DailyDutyActionC2SPayload.ID, DailyDutyActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(BroadcastActionC2SPayload.ID, BroadcastActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StruggleQuicktimeInputC2SPayload.ID, StruggleQuicktimeInputC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShiftBoardActionC2SPayload.ID, ShiftBoardActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(TaxStatusQueryC2SPayload.ID, TaxStatusQueryC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RadioUrlSetC2SPayload.ID, RadioUrlSetC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RadioBlockConfigC2SPayload.ID, RadioBlockConfigC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RadioMonitorRequestC2SPayload.ID, RadioMonitorRequestC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ElectionActionC2SPayload.ID, ElectionActionC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RkstarNewsSubmitC2SPayload.ID, RkstarNewsSubmitC2SPayload.CODEC);
        // Last client-to-server registration. A new payload type needs its own line in the
        // matching group, with its ID and CODEC.
        PayloadTypeRegistry.playC2S().register(RkstarNewsImageUploadC2SPayload.ID, RkstarNewsImageUploadC2SPayload.CODEC);
    }
}
