/*
 * Selects which panel CampaignFragment builds: campaign details or the member list.
 */
package hk.calberio.kdg.campaign;

enum CampaignPageType {

	Type_CampDetail,Type_CampMember
}
