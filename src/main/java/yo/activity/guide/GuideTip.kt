package yo.activity.guide

/**
 * A tip of the main screen's guide: its text, and whether it is enabled, visible and active.
 */
class GuideTip(val guide: GuideController) {
    /**
     * All three flags must be true for GuideController to show the tip.
     */
    var enabled = false
    var visible = false
    var active = false
    var text: CharSequence? = null
}
