package rs.lib.mp.animator

/**
 * A named value of a target object that animators read and write.
 */
abstract class Property<T, V>(val name: String) {
    abstract fun get(target: T): V

    abstract fun set(target: T, value: V)
}
