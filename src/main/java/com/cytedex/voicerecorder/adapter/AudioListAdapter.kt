/*
 * Shows AudioInfo recordings in a RecyclerView and passes taps to an AudioItemListener. One
 * selectMode flag switches the whole list between plain clicks and multi-selection: in select mode
 * each row shows a checkbox, and a tap flips it and reports the new state. Replacing the list or
 * changing the mode rebinds every row through notifyDataSetChanged.
 */
package com.cytedex.voicerecorder.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cytedex.voicerecorder.R
import com.cytedex.voicerecorder.bean.AudioInfo

class AudioListAdapter(private val context: Context, private var audioList: ArrayList<AudioInfo>) :
    RecyclerView.Adapter<AudioListAdapter.AudioHolder>() {

    private var listener: AudioItemListener? = null

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show after the next
     * rebind.
     */
    fun setAudioList(list: ArrayList<AudioInfo>) {
        audioList = list
        notifyDataSetChanged()
    }

    fun setListener(listener: AudioItemListener) {
        this.listener = listener
    }

    private var selectMode = false

    fun isSelectMode(): Boolean  = selectMode

    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = audioList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.audio_item_layout, parent, false)
        return AudioHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: AudioHolder, position: Int) {
        holder.nameText.text = audioList[position].name
        holder.dateText.text = audioList[position].date + "    " + audioList[position].timeLength
        // Taps are ignored until setListener has been called.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener {
            if (listener != null) {
                if (selectMode) {
                    if (holder.checkBox.isChecked) {
                        holder.checkBox.isChecked = false
                        // adapterPosition is read at tap time, so the reported position stays
                        // current even if rows moved since binding; it can be
                        // RecyclerView.NO_POSITION.
                        listener!!.onItemSelected(it, holder.adapterPosition, false)
                    } else {
                        holder.checkBox.isChecked = true
                        // The adapter never writes AudioInfo.isSelect itself; after a rebind the
                        // box again shows isSelect, so the listener has to keep it in step.
                        listener!!.onItemSelected(it, holder.adapterPosition, true)
                    }
                } else {
                    listener!!.onItemClick(it, holder.adapterPosition)
                }
            }
        }
        // Both branches set visibility because recycled holders keep the state of the row they
        // last showed.
        if (selectMode) {
            holder.checkBox.visibility = View.VISIBLE
            holder.checkBox.isChecked = audioList[position].isSelect
        } else {
            holder.checkBox.visibility = View.GONE
        }
    }

    inner class AudioHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findViewById(R.id.audio_item_name)
        val dateText: TextView = itemView.findViewById(R.id.audio_item_date)
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
    }

    interface AudioItemListener {
        fun onItemClick(view: View, position: Int)
        fun onItemSelected(view: View, position: Int, checked: Boolean)
    }

}
