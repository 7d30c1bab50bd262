package rs.lib.mp

/**
 * A piece of work that a thread controller runs.
 */
fun interface Task {
    /**
     * A fun interface, so Kotlin lambdas convert to it directly.
     */
    fun run()
}
