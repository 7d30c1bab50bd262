/*
 * Checks the categories ShowcaseViewItemRepository builds from the showcase server. While unpaid,
 * a banner follows the first two groups, and a premium group's items keep their own flags. Once
 * the license unlocks, the banners are gone and no item is premium. categories() reads only after
 * the repository reports success and the showcase repository has no load running.
 */
package yo.host.ui.landscape.repository

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.task.waitFor
import yo.host.billing.PurchaseState
import yo.host.ui.landscape.startShowcaseServer
import yo.host.ui.landscape.view.CategoryViewItem
import yo.lib.model.repository.YoRepository

@RunWith(RobolectricTestRunner::class)
class ShowcaseViewItemRepositoryTest {
    private fun categories(repository: ShowcaseViewItemRepository): List<CategoryViewItem> {
        // the load ends with the showcase's refresh, after the categories are out
        waitFor { repository.resultLiveData.value.isSuccess() && YoRepository.showcaseRepository.loadShowcaseTask == null }
        return repository.provideCategories(ArrayList())
    }

    @Test
    fun groupsGetOneBannerPairAndPremiumLandscapesUnlockWithTheLicense() {
        val server = startShowcaseServer()
        val repository = ShowcaseViewItemRepository()
        repository.loadMore()
        val unpaid = categories(repository)
        // Ids are the group ids as strings, with a banner only after 101 and 102.
        assertEquals(listOf("101", "banner", "102", "banner", "103"), unpaid.map { it.id })
        // In group 102, only its second landscape, s2, is premium.
        assertEquals(listOf(false, true, false), unpaid[2].items.map { it.isPremium })
        assertEquals("server/s2", unpaid[2].items[1].landscapeId)

        // The license is global state, so the finally block sets it back for later tests.
        PurchaseState.INSTANCE.setUnlocked(true)
        try {
            val paid = categories(repository)
            assertEquals(listOf("101", "102", "103"), paid.map { it.id })
            // Index 1 is group 102 now that the banners are gone.
            assertEquals(listOf(false, false, false), paid[1].items.map { it.isPremium })
        } finally {
            // Disposed first, it loads no showcase on the license's change back
            repository.dispose()
            PurchaseState.INSTANCE.setUnlocked(false)
            server.shutdown()
        }
    }
}
