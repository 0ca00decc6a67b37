/*
 * A timed plan step; on and units come from its kind.
 */
package pl.ralvilix.mors.domain

data class Segment(val kind: SegmentKind, val symbolIndex: Int) {
    val on: Boolean get() = kind.on
    val units: Int get() = kind.units
}
