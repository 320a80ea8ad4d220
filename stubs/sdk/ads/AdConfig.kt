// Stand-in for the ad SDK's slot config (ads.*): it serves no ad.
package ads

import android.content.Context
import com.zenvivel.switchmodel.bean.SMData
import com.zenvivel.switchmodel.bean.SMResponseData

class AdConfig internal constructor() {

    /**
     * The switch list the slots are read from. Null until AdManager.setSwitches sets one, so
     * every slot is off.
     */
    internal var switches: SMResponseData? = null

    /**
     * The slot's uadIntervalSeconds, or 0 when the slot has no switch entry.
     */
    fun getAdType(context: Context, slot: String): Int = find(slot)?.uadIntervalSeconds ?: 0

    internal fun find(slot: String): SMData? = switches?.data?.firstOrNull { it.uadActionKey == slot }
}
