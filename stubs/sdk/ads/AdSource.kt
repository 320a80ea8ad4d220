// Stand-in for the ad SDK's ad source (ads.*): it serves no ad.
package ads

/**
 * One ad source of a slot, named as in the slot's uadSdkSort list.
 */
data class AdSource(val name: String)
