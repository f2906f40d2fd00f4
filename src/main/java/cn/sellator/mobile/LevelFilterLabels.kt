/*
 * Appends the level suffix to each filter value to make its display label.
 */
package cn.sellator.mobile

internal fun FloatingPanel.levelFilterLabels(values: List<String>): List<CharSequence> {
    // Each value gains the 级 suffix, e.g. "S" becomes "S级".
    return values.map { it + "级" }
}
