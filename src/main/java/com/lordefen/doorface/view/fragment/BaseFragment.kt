/*
 * Base fragment whose navigation helpers forward to the hosting BaseFragmentActivity. When the
 * host is some other activity, or the fragment is detached, each helper does nothing. onBack is an
 * empty hook for subclasses.
 */
package com.lordefen.doorface.view.fragment

import android.content.Context
import androidx.fragment.app.Fragment
import com.lordefen.doorface.BaseFragmentActivity

open class BaseFragment : Fragment() {
    open fun onBack(){

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Adds the fragment through the host's push, as opposed to replaceFragment with an animation
     * type.
     */
    fun push(fragment: Fragment){
        (this.activity as? BaseFragmentActivity)?.let {
            it.push(fragment)
        }
    }

    fun replace(fragment: Fragment, animateType: BaseFragmentActivity.FragmentAnimateType) {
        (activity as? BaseFragmentActivity)?.replaceFragment(fragment,animateType)
    }

    fun popFragment() {
        (activity as? BaseFragmentActivity)?.popFragment()
    }

    fun popFragment(num:Int) {
        (activity as? BaseFragmentActivity)?.popFragment(num)
    }
}
