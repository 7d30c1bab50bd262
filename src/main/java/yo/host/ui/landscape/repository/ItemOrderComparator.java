/*
 * Orders category view items so new ones come before ones that are not new, and items with the
 * same new state follow their stored position.
 */
package yo.host.ui.landscape.repository;

import java.util.Comparator;

import yo.host.ui.landscape.view.CategoryViewItem;

/**
 * Puts new categories first, otherwise keeps the original order.
 */
final class ItemOrderComparator<T> implements Comparator<CategoryViewItem> {
    static final ItemOrderComparator INSTANCE = new ItemOrderComparator();

    ItemOrderComparator() {
    }

    @Override
    public final int compare(CategoryViewItem categoryViewItem, CategoryViewItem categoryViewItem2) {
        // Example: a new item against an old one returns -1, so the new one sorts first; old
        // against new returns 1; two old items at positions 3 and 5 return -2, keeping 3 first.
        boolean isNew = categoryViewItem.isNew;
        if (!isNew || categoryViewItem2.isNew) {
            return (isNew || !categoryViewItem2.isNew) ? categoryViewItem.position - categoryViewItem2.position : 1;
        }
        return -1;
    }
}
