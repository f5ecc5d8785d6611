package com.lordefen.doorface

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows one fragment at a time in the container view and asks for the permissions the terminal
 * needs.
 */
open class BaseFragmentActivity : FragmentActivity() {
    enum class FragmentAnimateType { FADE }

    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )
    private var containerId = 0

    fun setFragmentContainer(id: Int) {
        containerId = id
    }

    fun checkPermission(): Boolean = permissions.all {
        checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission() {
        requestPermissions(permissions, 1)
    }

    fun replaceFragment(fragment: Fragment, animateType: FragmentAnimateType) {
        supportFragmentManager.beginTransaction().apply {
            if (animateType == FragmentAnimateType.FADE) {
                setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            replace(containerId, fragment)
        }.commitAllowingStateLoss()
    }

    fun push(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    fun popFragment() {
        supportFragmentManager.popBackStack()
    }

    fun popFragment(num: Int) {
        repeat(num) { supportFragmentManager.popBackStack() }
    }
}
