package yo.host.ui.landscape.common.model

/**
 * A question a view model asks through its screen: the message and what each answer does.
 */
class DialogMessage {
    @JvmField var message: String? = null
    @JvmField var positiveAction: (() -> Unit)? = null
    @JvmField var neutralAction: (() -> Unit)? = null
    @JvmField var dismissAction: (() -> Unit)? = null

    val positiveCallback get() = positiveAction
    /**
     * The negative callback is the neutral action; the cancel callback is the dismiss action.
     */
    val negativeCallback get() = neutralAction
    val cancelCallback get() = dismissAction
}
