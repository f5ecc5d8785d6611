/*
 * Runs the parent's registration again as a separate service that takes the upper half of the
 * files.
 */
package com.lannorio.arc_face.service

import android.content.Context
import android.content.Intent

class TestArcRegisterFaceIntentService2 : TestArcRegisterFaceIntentService("TestArcRegisterFaceIntentService2") {
    override val TAG = TestArcRegisterFaceIntentService2::class.java.simpleName

    /**
     * Index 1 makes the parent take files from half to the end, including the extra file when the
     * count is odd.
     */
    override var serviceIndex = 1

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, TestArcRegisterFaceIntentService2::class.java))
        }
    }
}
