/*
 * Checks that ItemOrderComparator puts new categories before the others and orders each group by
 * position.
 */
package yo.host.ui.landscape.repository

import org.junit.Assert.assertEquals
import org.junit.Test
import yo.host.ui.landscape.view.CategoryViewItem

class ItemOrderComparatorTest {
    @Test
    fun newCategoriesFirstThenServerOrder() {
        fun item(id: String, position: Int, isNew: Boolean = false) =
            CategoryViewItem(id, id).also { it.position = position; it.isNew = isNew }
        val sorted = listOf(item("c", 2), item("n2", 4, true), item("a", 0), item("n1", 3, true), item("b", 1))
            .sortedWith(ItemOrderComparator.INSTANCE)
        // n1 (position 3) comes before n2 (position 4) despite the input order, then a, b, c
        // follow by positions 0, 1, 2.
        assertEquals(listOf("n1", "n2", "a", "b", "c"), sorted.map { it.id })
    }
}
