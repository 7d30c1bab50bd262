/*
 * Lists every live thread the JVM reports, sorted by name with its state, after a count line.
 */
package rs.lib.mp.thread

/**
 * Thread diagnostics.
 */
object ThreadUtil {
    @JvmStatic
    fun getThreadsReport(): String {
        val threads = Thread.getAllStackTraces().keys.sortedBy { it.name }
        return "threads=${threads.size}\n" + threads.joinToString("\n") { "${it.name} ${it.state}" }
    }
}
