/*
 * Builds a scrollable, category-tabbed list of ContentAD items and returns its root view to the
 * caller. loadInfo resets the page state, initView inflates the layout and wires the tab strip,
 * the scroll-to-end listener and pull-to-refresh, and setTx attaches the adapter and starts the
 * first load. Tab clicks, refreshes and load-more all call content.loadAD with the page counter
 * index and the category id mIds[p]. The listener callbacks use refreshLayout.isRefreshing to
 * decide whether a result replaces or extends contentDataList, and report results through the
 * optional LoadInfoCallBack.
 */
package api.txInfo

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import b.f.a.a.R
import com.qq.e.ads.contentad.ContentAD
import com.qq.e.ads.contentad.ContentAdData

class TX_Info : InfoListAPI_TX() {

    private var myAdapter: LoadMoreAdapter? = null
    // 数据
    private var contentDataList: ArrayList<ContentAdData> = ArrayList()

    private var content: ContentAD? = null
    private var view: View? = null
    private var recyclerView: RecyclerView? = null
    private var tabRecyclerView: RecyclerView? = null
    private var refreshLayout: SwipeRefreshLayout? = null

    /**
     * Page number passed to loadAD; reset to 0 for a fresh load and advanced after each non-empty
     * result.
     */
    private var index: Int = 0

    /**
     * Category id of the last successful load, compared with mIds[p] in onNoContentAD to tell a
     * category switch from the end of the current list.
     */
    private var lastId: Int = 0

    /**
     * Selected tab position, used to index mIds; starts at 0, the first tab.
     */
    private var p: Int = 0
    private var tabAdapter: TabAdapter? = null

    private val mItems = arrayOf(
            "推荐",
            "时事",
            "军事",
            "财经",
            "汽车",
            "体育",
            "娱乐",
            "房产",
            "科技",
            "教育",
            "时尚",
            "人文",
            "摄影",
            "旅游",
            "健康",
            "星座",
            "美食",
            "家居",
            "育儿",
            "科普",
            "动漫",
            "图片",
            "生活",
            "社会",
            "国际"
    )
    /**
     * Paired by position with mItems; both hold 25 entries, so tab position i loads category
     * mIds[i].
     */
    private val mIds = intArrayOf(
            98,
            100,
            103,
            104,
            105,
            106,
            107,
            108,
            109,
            110,
            111,
            112,
            113,
            115,
            116,
            117,
            118,
            119,
            122,
            123,
            128,
            136,
            143,
            1002,
            10001
    )

    private fun initView(context: Context) {

        view = LayoutInflater.from(context).inflate(R.layout.info_content, null, false)

        tabRecyclerView = view!!.findViewById(R.id.tab_recycler_view)
        recyclerView = view!!.findViewById(R.id.recycler_view)
        refreshLayout = view!!.findViewById(R.id.refreshLayout)
        refreshLayout!!.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.YELLOW)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        tabRecyclerView!!.layoutManager = layoutManager
        // Setting isRefreshing before loading makes onContentADLoaded replace the list rather than
        // append to it.
        tabAdapter = TabAdapter(context, mItems, object : TabAdapter.TabOnItemClickListener{
            override fun onItemClick(temView: View, i: Int) {
                // 刷新
                refreshLayout!!.isRefreshing = true
                index = 0
                p = i
                Log.e("info", mIds[p].toString())
                content!!.loadAD(index, mIds[p], true)
            }

        })
        tabRecyclerView!!.adapter = tabAdapter
        recyclerView!!.layoutManager = LinearLayoutManager(context)

        // Load-more requests the current index, which already points past the last page received.
        recyclerView!!.addOnScrollListener(object : RecyclerOnScrollListener(){
            override fun onLoadMore() {
                myAdapter!!.setLoadState(myAdapter!!.LOADING)
                if (content != null) {
                    content!!.loadAD(index, mIds[p], true)
                }
            }
        })

        refreshLayout!!.setOnRefreshListener (object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // A refresh starts again from the first page, as a tab click does.
                index = 0
                if (content != null) {
                    content!!.loadAD(index, mIds[p], true)
                }
            }

        })
    }

    private fun setTx(context: Context, obj: String?, callBack: InfoListAPI_TX.LoadInfoCallBack?){
        // The adapter holds contentDataList itself, so clearing or filling that list and notifying
        // the adapter updates the screen.
        myAdapter = LoadMoreAdapter(context, contentDataList, TxLoadMoreListener(callBack))

        recyclerView!!.adapter = myAdapter
        content = ContentAD(context, obj, object: com.qq.e.ads.contentad.ContentAD.ContentADListener{
            override fun onADVideoLoaded(contentAdData: ContentAdData?) {
                Log.e("info", "onADVideoLoaded")
            }

            override fun onContentADError(contentAdData: ContentAdData?, i: Int) {
                Log.e("info", "onContentADError")

                refreshLayout!!.isRefreshing = false
                myAdapter!!.setLoadState(myAdapter!!.LOADING_COMPLETE)
                Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show()
                callBack?.onContentError(i)
            }

            override fun onContentADLoaded(contentAdDataList: List<ContentAdData>?) {
                Log.e("info", "onContentADLoaded")
                // Recorded only on success, so a failed switch to another tab leaves lastId on the
                // old category.
                lastId = mIds[p]

                myAdapter!!.setLoadState(myAdapter!!.LOADING_COMPLETE)

                if (!contentAdDataList!!.isEmpty()) {
                    // A refresh or tab click is still in progress, so the new page replaces the
                    // old items.
                    if (refreshLayout!!.isRefreshing) {
                        contentDataList.clear()
                        contentDataList.addAll(contentAdDataList)
                        recyclerView!!.adapter = myAdapter
                        refreshLayout!!.isRefreshing = false
                        // Reset here and then incremented below, so after a refresh index is 1 and
                        // the next load-more asks for page 1.
                        index = 0
                    } else {
                        contentDataList.addAll(contentAdDataList)
                        myAdapter!!.notifyDataSetChanged()
                    }
                    index++

                    callBack?.onContentLoaded()
                } else {
                    // An empty result is reported to the caller as error -1, with the load state
                    // already set to complete.
                    callBack?.onContentError(-1)
                }

            }

            override fun onContentADStatusChanged(contentAdData: ContentAdData?) {
                Log.e("info", "onContentADStatusChanged")
            }

            override fun onNoContentAD(i: Int) {
                Log.e("info", "onContentADError:${i}")
                refreshLayout!!.isRefreshing = false
                // No content for a newly chosen category: the old category's items are removed so
                // they are not shown under the new tab.
                if (lastId != mIds[p]) {
                    // 切换其它
                    contentDataList.clear()
                    myAdapter!!.notifyDataSetChanged()
                    Toast.makeText(context, "没有更多咯", Toast.LENGTH_SHORT).show()
                } else {
                    // The end marker is shown only when there are items to scroll past.
                    if (contentDataList.size > 0) {
                        // 滑到底部
                        myAdapter!!.setLoadState(myAdapter!!.LOADING_END)
                    }
                }
                callBack?.onNoContent(i)
            }

        })
        // The first load uses 98, the same id as mIds[0], matching the initial tab p = 0.
        content?.loadAD(index, 98, true)
    }

    /**
     * initView must run before setTx, because setTx uses recyclerView and the listener callbacks
     * use refreshLayout.
     */
    override fun loadInfo(context: Context?, obj: String?, callBack: InfoListAPI_TX.LoadInfoCallBack?): View? {
        contentDataList.clear()
        index = 0
        initView(context!!)
        setTx(context, obj, callBack)
        return view
    }
}
