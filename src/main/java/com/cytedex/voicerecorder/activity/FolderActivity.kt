/*
 * Lists the audio files that AudioFileUtils finds and lets the user play one or select several and
 * delete them. initViews wires the buttons and starts loadAudio, which queries on an IO coroutine
 * and then binds an AudioListAdapter on the UI thread. The adapter and this activity share the
 * AudioInfo objects and their isSelect flags, so either side can change a selection. A delete ends
 * in deleteSelectedFiles on a background thread, whether it goes through a MediaStore write
 * request (Android R and later) or a confirm dialog (older versions). That thread then swaps in
 * the surviving list and leaves edit mode.
 */
package com.cytedex.voicerecorder.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import utils.AnimationHelper
import app.audio.AudioFileUtils
import app.audio.DialogUtils
import com.zenvivel.umlibrary.UMPostUtils
import com.cytedex.voicerecorder.R
import com.cytedex.voicerecorder.adapter.AudioListAdapter
import com.cytedex.voicerecorder.base.BaseActivity
import com.cytedex.voicerecorder.bean.AudioInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FolderActivity : BaseActivity() {
    /**
     * Loads and deletes replace this list as a whole. Adapter positions index into it, so it has
     * to match the list the adapter was last given.
     */
    private var audioList: ArrayList<AudioInfo> = ArrayList()
    private lateinit var recyclerView: RecyclerView
    private lateinit var backBtn: Button
    private lateinit var editBtn: Button
    private lateinit var totalCheckbox: CheckBox
    private lateinit var okDeleteBtn: Button
    /**
     * Stays null until bindAdapter runs after the first query finishes.
     */
    private var adapter: AudioListAdapter? = null
    private lateinit var totalSelectLayout: RelativeLayout
    private lateinit var deleteLayout: RelativeLayout
    /**
     * Mirrors the select-all checkbox. Any single-item change resets it, so the checkbox stops
     * showing as ticked.
     */
    private var selectAll = false

    /**
     * Holds only the first load so that onDestroy can cancel it. The reload in onActivityResult is
     * not stored here.
     */
    private var loadJob: Job? = null

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val deleteLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            onDeleteResult(result)
        }

    private fun onDeleteResult(result: ActivityResult) {
        // Any other result code, such as the user refusing, leaves the files and the selection as
        // they were.
        if (result.resultCode == RESULT_OK) {
            // 用户同意删除
            Thread(deleteRunnable).start()
        }
    }

    private fun loadAudio() {
        DialogUtils.showLoadingDialog(this)
        // The query runs off the main thread. bindAdapter is posted back because it touches views
        // and closes the loading dialog opened just above.
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            audioList = AudioFileUtils.queryAudioFiles(applicationContext)
            runOnUiThread {
                bindAdapter()
            }
        }
    }

    private fun bindAdapter() {
        // Each bind builds a new adapter over the current audioList reference.
        adapter = AudioListAdapter(this, audioList)
        adapter?.setListener(object : AudioListAdapter.AudioItemListener {
            override fun onItemClick(view: View, position: Int) {
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val path = audioList[position].path
                // A missing file closes the whole activity rather than refreshing the list.
                if (!AudioFileUtils.fileExists(path!!)) {
                    Toast.makeText(
                        this@FolderActivity,
                        getString(R.string.cant_play_file),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                    return
                }
                val intent = Intent(this@FolderActivity, AudioPlayActivity::class.java)
                intent.putExtra("audiobean", audioList[position])
                // Request code 126 is matched in onActivityResult to trigger a re-query.
                startActivityForResult(intent, 126)
            }

            override fun onItemSelected(view: View, position: Int, select: Boolean) {
                // Any item change clears the select-all state, even ticking an item. For example,
                // after select all, unticking one item unchecks the box while the other items stay
                // selected.
                if (selectAll) {
                    selectAll = false
                    totalCheckbox.isChecked = false
                }
                audioList[position].isSelect = select
                adapter?.notifyItemChanged(position)
            }
        })
        recyclerView.adapter = adapter
        // Closes the dialog that loadAudio showed.
        DialogUtils.dismissDialog()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    //切换编辑管理状态
    private fun onEditClick(view: View) {
        UMPostUtils.onEvent(applicationContext, "folder_edit_click")
        toggleEditMode()
    }

    //全选
    private fun onSelectAllClick(view: View) {
        // Each tap flips the flag, and refreshSelection then applies it to every item.
        selectAll = !selectAll
        refreshSelection()
    }

    //删除选中的录音
    private fun onDeleteClick(view: View?) {
        UMPostUtils.onEvent(applicationContext, "edit_delete_click")
        // From R on, the system consent dialog for write access to the selected uris is shown
        // first. Deletion only proceeds from onDeleteResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val uris = ArrayList<Uri>()
            for (item in audioList) {
                if (item.isSelect) {
                    uris.add(Uri.parse(item.uriStr))
                }
            }
            // createWriteRequest throws on an empty list; with nothing selected the delete pass
            // only reports that.
            if (uris.isEmpty()) {
                Thread(deleteRunnable).start()
                return
            }
            val intentSender = MediaStore.createWriteRequest(contentResolver, uris).intentSender
            deleteLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
        } else {
            // Below R, only a confirm dialog guards the delete. Cancel just closes the dialog and
            // keeps the selection.
            DialogUtils.showConfirmDialog(this, getString(R.string.string_tip), getString(R.string.string_delete_tip),
                getString(R.string.string_finish), object : DialogUtils.ConfirmListener {
                    override fun onConfirm() {
                        Thread(deleteRunnable).start()
                    }

                    override fun onCancel() {
                        DialogUtils.dismissDialog()
                    }
                })
        }
    }

    private val deleteRunnable = Runnable { deleteSelectedFiles() }

    /**
     * Runs on a plain background thread over a copy of audioList; every view update is posted
     * back with runOnUiThread.
     */
    private fun deleteSelectedFiles() {
        val pathList: MutableList<String> = ArrayList()
        var failedCount = 0
        var i = 0
        // A copy is walked here, so the adapter's list changes only on the UI thread.
        val list = ArrayList(audioList)
        // After a removal, i-- makes the element that shifted into slot i get checked next. For [A
        // sel, B sel, C]: A is deleted and i returns to 0. Then B is deleted and i returns to 0
        // again. C is unselected, so i becomes 1 and the loop ends.
        while (i < list.size) {
            if (list[i].isSelect) {
                val path = list[i].path!!
                val deleted = AudioFileUtils.deleteFile(this.applicationContext, path)
                if (deleted) {
                    pathList.add(path)
                    list.removeAt(i)
                    i--
                } else {
                    // A file that failed to delete stays in the list with isSelect still true,
                    // until toggleEditMode clears the flags.
                    failedCount++
                }
            }
            i++
        }
        runOnUiThread {
            // The ArrayList copy holds the same AudioInfo objects, so the flags cleared later by
            // toggleEditMode are the ones the adapter shows.
            audioList = list
            adapter?.setAudioList(list)
            DialogUtils.dismissDialog()
            // For 3 deleted and 1 failed, the text is "3" + string_delete_success1 + two spaces +
            // "1" + string_delete_success2.
            if (pathList.size > 0) {
                Toast.makeText(
                    this,
                    if (failedCount > 0) pathList.size
                        .toString() + getString(R.string.string_delete_success1) + "  " + failedCount + getString(
                        R.string.string_delete_success2
                    ) else pathList.size.toString() + getString(R.string.string_delete_success1),
                    Toast.LENGTH_SHORT
                ).show()
                pathList.clear()
            } else if (failedCount > 0) {
                Toast.makeText(
                    this,
                    failedCount.toString() + getString(R.string.string_delete_success2),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // No deletions and no failures means nothing was selected. The empty-uri path on R
                // and later ends here.
                Toast.makeText(
                    this,
                    getString(R.string.string_please_select),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Flips the adapter's select mode and, when leaving it, clears the flags still set on
            // items that failed to delete.
            toggleEditMode()
        }
    }

    private fun toggleEditMode() {
        // The adapter's own select-mode flag decides which way the toggle goes, so this activity
        // keeps no separate copy.
        if (adapter?.isSelectMode()!!) {
            for (item in audioList) {
                item.isSelect = false
            }
            selectAll = false
            adapter?.setSelectMode(false)
            deleteLayout.setAnimation(AnimationHelper.hideAnimation())
            deleteLayout.visibility = View.GONE
            totalSelectLayout.visibility = View.GONE
            totalCheckbox.isChecked = false
            editBtn.text = getString(R.string.edit)
        } else {
            // Edit mode is entered only when there is at least one recording.
            if (audioList.size > 0) {
                adapter?.setSelectMode(true)
                totalSelectLayout.visibility = View.VISIBLE
                deleteLayout.setAnimation(AnimationHelper.showAnimation())
                deleteLayout.visibility = View.VISIBLE
                editBtn.text = getString(R.string.string_finish)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.string_voice_list_empty),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Sets every item to the selectAll value and redraws the whole list, since any number of rows
     * may change.
     */
    private fun refreshSelection() {
        if (selectAll) {
            for (item in audioList) {
                item.isSelect = true
            }
        } else {
            for (item in audioList) {
                item.isSelect = false
            }
        }
        adapter?.notifyDataSetChanged()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_folder
    }

    override fun initViews() {
        deleteLayout = findViewById(R.id.delete_layout)
        totalSelectLayout = findViewById(R.id.total_select_layout)
        recyclerView = findViewById(R.id.rvAudios)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        val divider =
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(divider)
        backBtn = findViewById(R.id.title_back)
        // Bound method references, so each handler runs with this activity's state.
        backBtn.setOnClickListener(this::onBackClick)
        editBtn = findViewById(R.id.tv_edit)
        editBtn.setOnClickListener(this::onEditClick)
        totalCheckbox = findViewById(R.id.tv_select_all)
        totalCheckbox.setOnClickListener(this::onSelectAllClick)
        okDeleteBtn = findViewById(R.id.ok_btn)
        okDeleteBtn.setOnClickListener(this::onDeleteClick)

        // Runs last so every view field is set before bindAdapter can touch them.
        loadAudio()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the player re-queries the files. Any other result keeps the
        // current list.
        if (requestCode == 126 && resultCode == RESULT_OK) {
            DialogUtils.showLoadingDialog(this)
            CoroutineScope(Dispatchers.IO).launch {
                audioList = AudioFileUtils.queryAudioFiles(this@FolderActivity.applicationContext)
                runOnUiThread {
                    refreshAdapter()
                }
            }
        }
    }

    /**
     * Swaps the list inside the existing adapter, so the item listener from bindAdapter stays in
     * place.
     */
    private fun refreshAdapter() {
        adapter!!.setAudioList(audioList)
        DialogUtils.dismissDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        DialogUtils.dismissDialog()
        // The coroutine is cancelled only while it is still active. A runOnUiThread block it
        // already posted can still run.
        loadJob?.let {
            if (it.isActive)
                loadJob?.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
    }
}
