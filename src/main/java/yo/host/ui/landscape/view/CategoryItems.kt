package yo.host.ui.landscape.view

/** Makes the fixed items of a category. */
object CategoryItems {
    /**
     * Gives a plain item with the category and id; toString shows them as "category/id".
     */
    @JvmStatic
    fun create(category: String, id: String) = LandscapeViewItem(category, id)
}
