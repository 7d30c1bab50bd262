package rs.lib.mp.animator

/**
 * A Float property, written with a primitive float.
 */
abstract class FloatProperty<T>(name: String) : Property<T, Float>(name) {
    abstract fun setValue(target: T, value: Float)

    /**
     * Subclasses implement setValue; the boxed set only forwards to it.
     */
    override fun set(target: T, value: Float) = setValue(target, value)
}
