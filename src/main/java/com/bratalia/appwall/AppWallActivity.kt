/*
 * Hosts the app wall screen: onCreate sets the activity layout and, when the fragment field is
 * empty, creates an AppWallFragment and commits it into the app_wall_frame_layout container, where
 * it does the rest of the work.
 */
package com.bratalia.appwall

import com.cytedex.voicerecorder.R

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class AppWallActivity : AppCompatActivity() {

    private var fragment:AppWallFragment? =null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_wall)
        val transaction = getSupportFragmentManager().beginTransaction()
        fragment?.let {
            transaction.hide(it)
        } ?: run {
            fragment = AppWallFragment()
            transaction.replace(R.id.app_wall_frame_layout, fragment!!)
            transaction.commit()
        }
    }
}
