// Stand-in for the ad SDK's switch-driven ad manager (ads.*): it serves no ad.
package ads

import android.content.Context
import com.zenvivel.switchmodel.bean.SMResponseData

/**
 * Slots are keyed by SMData.uadActionKey. No switch list is set by default, so every slot is
 * off until a test calls setSwitches.
 */
class AdManager private constructor() {

    private val adConfig = AdConfig()

    private val adSdk = AdSdk()

    /**
     * Sets the switch list the slots are read from; null turns every slot off.
     */
    fun setSwitches(response: SMResponseData?) {
        adConfig.switches = response
    }

    fun isAdEnabled(context: Context, slot: String): Boolean = adConfig.find(slot)?.adIsOpen ?: false

    fun getAdConfig(): AdConfig = adConfig

    /**
     * The slot's sources in uadSdkSort order (a comma-separated list of names).
     */
    fun getAdSources(context: Context, slot: String): Array<AdSource> {
        val sort = adConfig.find(slot)?.uadSdkSort ?: return emptyArray()
        return sort.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { AdSource(it) }.toTypedArray()
    }

    fun getAdSdk(): AdSdk = adSdk

    companion object {
        private val singleton by lazy { AdManager() }

        fun getInstance(): AdManager = singleton
    }
}
