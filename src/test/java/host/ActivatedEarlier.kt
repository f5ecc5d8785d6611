package host

import android.content.Context
import org.robolectric.RuntimeEnvironment

/**
 * Tests only: the flags that ArcFaceHelper and LivenessHelper store after a successful online
 * activation, as on a terminal activated earlier. The tests begin behind the licence check.
 */
fun activatedEarlier(context: Context = RuntimeEnvironment.getApplication()) {
    context.getSharedPreferences("ArcFaceHelper", Context.MODE_PRIVATE).edit().putBoolean("ArcFaceHelper_activeKey", true).commit()
    context.getSharedPreferences("LivenessHelper", Context.MODE_PRIVATE).edit().putBoolean("LivenessHelper_activeKey", true).commit()
}
