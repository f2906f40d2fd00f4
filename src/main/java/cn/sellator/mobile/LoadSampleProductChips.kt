/*
 * Fetches the enabled sample products and rebuilds the quick-pick row as one tappable chip per
 * product name. Each chip's tap appends its name to the product field. The row is cleared only
 * after the fetch succeeds, so a failed load keeps the old chips.
 */
package cn.sellator.mobile

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import cn.sellator.mobile.data.repository.SellatorRepository

internal suspend fun FloatingPanel.loadSampleProductChips(
    quick: LinearLayout,
    productField: EditText
) {
    // On failure nothing happens, and the existing quick-pick chips stay.
    SellatorRepository.getEnabledSampleProducts().onSuccess { names ->
        quick.removeAllViews()
        // The row was just emptied, so each load rebuilds the chips instead of adding to them; an
        // empty product list leaves the row empty.
        names.forEach { name ->
            val tv = TextView(context).apply {
                text = name
                textSize = 13f
                setTextColor(FloatingPanel.COLOR_ACTIVE)
                setPadding(dp(10), dp(6), dp(10), dp(6))
                setBackgroundColor(0x11000000)
                setOnClickListener {
                    val cur = productField.text.toString()
                    // Joins with "、". A blank field takes the name alone, e.g. "A" plus tapping B
                    // gives "A、B".
                    productField.setText(if (cur.isBlank()) name else "$cur、$name")
                    // setText moves the cursor, so put it back at the end.
                    productField.setSelection(productField.text.length)
                }
            }
            quick.addView(tv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(6)
            })
        }
    }
}
