package rs.lib.mp.net

/**
 * Makes the program's HTTP tasks.
 */
class HttpTasks {
    /**
     * Each call gives a new, unstarted task.
     */
    fun createGetTextTask(url: String): HttpGetTextTask = HttpGetTextTask(url)

    companion object {
        @JvmField
        val instance = HttpTasks()
    }
}
