package yo.host.ui.landscape.card

import android.graphics.Bitmap

/** What a landscape card shows: its cover, and whether it came from the cache with no network. */
class CardState(val bitmap: Bitmap?, val isOfflineLoaded: Boolean = false)
