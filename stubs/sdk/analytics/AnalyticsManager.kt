// Stand-in for the analytics SDK's manager (analytics.*): it serves no ad and sends nothing;
// init writes one log line.
package analytics

import android.content.Context
import android.util.Log

class AnalyticsManager private constructor() {

    fun init(context: Context, packageName: String, versionCode: Int, channel: String?) {
        Log.d("AnalyticsManager", "init $packageName $versionCode $channel")
    }

    companion object {
        private val singleton by lazy { AnalyticsManager() }

        fun getInstance(): AnalyticsManager = singleton
    }
}
