/*
 * Keeps an ordered listener list and calls each listener in turn on dispatch. Removals made while
 * dispatching are deferred into removedDuringDispatch and applied when the outermost dispatch
 * ends, so loop indices stay valid. One-shot listeners sit in pendingOnce and are scheduled for
 * removal after their first call. Lambdas are wrapped as EventListener, and addFunction keeps the
 * wrapper in functionMap so the same function can be removed later. With debugChecks set, each
 * entry point asks the platform thread controller to check the calling thread.
 */
package rs.lib.mp.event

import rs.lib.mp.Log2
import rs.lib.mp.Platform

open class EventSignal<T> @JvmOverloads constructor(
    private val debugChecks: Boolean = false
) {
    private var dispatching = false
    private var removedDuringDispatch: MutableSet<EventListener<T>>? = null
    private var pendingOnce: MutableSet<EventListener<T>>? = null

    /**
     * Lazy, so a signal that never gets a listener allocates no list.
     */
    private val listenerList: ArrayList<EventListener<T>> by lazy { ArrayList() }
    private val functionMap: MutableMap<(T) -> Unit, EventListener<T>> by lazy { LinkedHashMap() }

    private fun checkDispatcher() {
        if (!debugChecks) return
        checkNotNull(Platform.threadController()).checkThread()
    }

    private fun addListenerInternal(listener: EventListener<T>, once: Boolean) {
        if (once) {
            if (pendingOnce == null) pendingOnce = HashSet()
            pendingOnce!!.add(listener)
        }
        if (listenerList.contains(listener)) {
            // Re-adding a listener that was removed during the current dispatch cancels that
            // removal instead of adding a second entry.
            if (removedDuringDispatch != null && removedDuringDispatch!!.contains(listener)) {
                removedDuringDispatch!!.remove(listener)
                return
            }
            Log2.warn("Signal.add(), listener is already added")
            return
        }
        listenerList.add(listener)
    }

    fun addListener(listener: EventListener<T>) {
        checkDispatcher()
        addListenerInternal(listener, false)
    }

    fun addFunction(f: (T) -> Unit) {
        checkDispatcher()
        val listener = f.toEventListener()
        functionMap[f] = listener
        addListenerInternal(listener, false)
    }

    fun addFunctionOnce(f: (T) -> Unit) {
        checkDispatcher()
        // The wrapper is not stored in functionMap, so hasFunction and removeFunction cannot find
        // a function added this way.
        addListenerInternal(f.toEventListener(), true)
    }

    fun addListenerOnce(listener: EventListener<T>) {
        checkDispatcher()
        addListenerInternal(listener, true)
    }

    @JvmOverloads
    fun dispatch(data: T? = null) {
        checkDispatcher()

        // A dispatch from inside a listener leaves the flag and the deferred removals to the
        // outer dispatch, so the outer loop's indices stay valid.
        val nested = dispatching
        dispatching = true
        // Listeners added during this dispatch fall past n and are not called in this pass; the
        // size check stops the loop early if the list shrank, for example through clear().
        val n = listenerList.size
        for (i in 0 until n) {
            if (i >= listenerList.size) break
            val listener = listenerList[i]
            // Skips listeners removed earlier in this dispatch.
            if (removedDuringDispatch?.contains(listener) == true) continue
            listener.onEvent(data)
            // A one-shot listener is scheduled for removal right after its first call.
            if (pendingOnce?.remove(listener) == true) {
                if (removedDuringDispatch == null) removedDuringDispatch = HashSet()
                removedDuringDispatch!!.add(listener)
            }
        }

        // An Event is told dispatch is complete only after every listener has run.
        if (data is Event) {
            data.dispatchComplete()
        }

        dispatching = nested

        val removed = removedDuringDispatch
        if (!nested && removed != null && removed.size != 0) {
            for (listener in removed) {
                listenerList.remove(listener)
            }
            removed.clear()
        }
    }

    fun hasListeners(): Boolean {
        checkDispatcher()
        return listenerList.size != 0
    }

    fun hasFunction(f: (T) -> Unit): Boolean = functionMap[f] != null

    fun hasListener(listener: EventListener<T>): Boolean = listenerList.contains(listener)

    fun removeListener(listener: EventListener<T>) {
        checkDispatcher()
        // During a dispatch the removal is deferred, and a listener not yet reached in this pass
        // is skipped.
        if (dispatching) {
            if (removedDuringDispatch == null) removedDuringDispatch = HashSet()
            removedDuringDispatch!!.add(listener)
            return
        }
        listenerList.remove(listener)
    }

    /**
     * Does not reset removedDuringDispatch, so removals deferred by a running dispatch are still
     * applied when it ends.
     */
    fun clear() {
        checkDispatcher()

        listenerList.clear()
        functionMap.clear()
        pendingOnce?.clear()
    }

    fun add(listener: EventListener<T>) = addListener(listener)
    fun add(f: (T) -> Unit) = addFunction(f)
    fun addCallback(f: (T) -> Unit) = addFunction(f)
    fun listen(listener: EventListener<T>) = addListener(listener)
    fun once(listener: EventListener<T>) = addListenerOnce(listener)
    fun once(f: (T) -> Unit) = addFunctionOnce(f)
    fun remove(listener: EventListener<T>) = removeListener(listener)
    fun remove(f: (T) -> Unit) = removeFunction(f)
    fun removeCallback(f: (T) -> Unit) = removeFunction(f)
    fun removeAll() = clear()
    fun removeAllListeners() = clear()
    fun dispose() = clear()


    fun removeFunction(f: (T) -> Unit) {
        checkDispatcher()
        // Removing a function that was never added through addFunction does nothing.
        val listener = functionMap.remove(f)
        if (listener != null) {
            removeListener(listener)
        }
    }
}
