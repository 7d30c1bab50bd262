package yo.host.ui.landscape.livedata

import androidx.lifecycle.MutableLiveData

/**
 * LiveData that its owner publishes results into.
 */
class ResultLiveData<T> : MutableLiveData<T>()
