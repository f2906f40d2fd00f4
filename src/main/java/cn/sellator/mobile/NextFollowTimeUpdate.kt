/*
 * A callback that takes a formatted follow-up time, writes it into a shared Ref box and mirrors it
 * on the time label.
 */
package cn.sellator.mobile

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Stores the picked follow-up time and shows it in the time label. */
internal class NextFollowTimeUpdate(
    private val nextTime: Ref.ObjectRef<String>,
    private val tvTime: TextView
) : (String) -> Unit {
    /**
     * The Ref box lets the dialog read the picked time after this returns.
     */
    override fun invoke(formatted: String) {
        nextTime.element = formatted
        tvTime.text = formatted
    }
}
