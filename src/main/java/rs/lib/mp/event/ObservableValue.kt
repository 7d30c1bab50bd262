package rs.lib.mp.event

/**
 * A value whose listeners get each new value.
 */
class ObservableValue<T>(initial: T) : EventSignal<T>() {
    var value: T = initial
        set(v) {
            // Values that are equal by equals are not dispatched, so listeners only see real
            // changes.
            if (field == v) return
            field = v
            dispatch(v)
        }
}
