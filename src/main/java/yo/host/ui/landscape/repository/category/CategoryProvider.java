package yo.host.ui.landscape.repository.category;

import java.util.List;

import yo.host.ui.landscape.view.CategoryViewItem;

/**
 * Adds a source's categories to the organizer's category list; callers name the act three ways.
 * provideCategories reaches whichever of the three a source overrides.
 */
public interface CategoryProvider {
    default List<CategoryViewItem> addCategories(List<CategoryViewItem> list) {
        return list;
    }

    default List<CategoryViewItem> addRecentItem(List<CategoryViewItem> list) {
        return addCategories(list);
    }

    /**
     * The chain runs provideCategories, addRecentItem, addCategories; by default nothing is added
     * and the given list comes back.
     */
    default List<CategoryViewItem> provideCategories(List<CategoryViewItem> list) {
        return addRecentItem(list);
    }
}
