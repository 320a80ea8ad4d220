/*
 * Loads a reward video and shows it as soon as its video is cached, forwarding each SDK event to
 * the matching TXRewardListener method. The ad is kept in a field because the cache callback needs
 * it to call showAD, so no separate show step is exposed to the caller.
 */
package lorvelio.txReward

import android.content.Context

import api.reward.Reward_API_TX

import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError

class TX_Reward : Reward_API_TX() {

    /**
     * Assigned before loadAD runs, so it is already set when onVideoCached asserts it non-null.
     */
    private var rewardVideoAD: RewardVideoAD?=null

    override fun LoadTXReward(context: Context, adposid: String, listener: TXRewardListener) {
        rewardVideoAD = RewardVideoAD(
            context, adposid, object : RewardVideoADListener {
                override fun onVideoCached() {
                    listener.onVideoCached()
                    // Showing starts right after the listener hears onVideoCached, so the caller
                    // cannot delay playback.
                    rewardVideoAD!!.showAD()
                }

                override fun onADShow() {
                    listener.onShow()
                }

                override fun onADExpose() {
                    listener.onExpose()
                }

                // The reward map is dropped, so the listener learns only that a reward happened,
                // not its details.
                override fun onReward(map: Map<String, Any>?) {
                    listener.onReward()
                }

                override fun onADClick() {
                    listener.onClick()
                }

                override fun onVideoComplete() {
                    listener.onVideoComplete()
                }

                override fun onADClose() {
                    listener.onClose()
                }

                override fun onADLoad() {
                    listener.onLoad()
                }

                override fun onError(adError: AdError?) {
                    listener.onError(adError!!.errorCode, adError.errorMsg)
                }
            }
        )
            rewardVideoAD!!.loadAD()
    }

}
