package yo.host.ui.landscape.repository

/**
 * A loaded value with its load state: idle (nothing asked yet), loading, success with data, or error with a message.
 */
class Resource<T> private constructor(private val status: Int, private val data: T?, val message: String?) {
    fun getData(): T? = data
    fun isLoading() = status == LOADING
    fun isSuccess() = status == SUCCESS
    fun isError() = status == ERROR
    fun isIdle() = status == IDLE

    companion object {
        /**
         * The status codes are private and only the factories set them, so each Resource is in
         * exactly one of the four states.
         */
        private const val LOADING = 0
        private const val SUCCESS = 1
        private const val ERROR = 2
        private const val IDLE = 3

        @JvmStatic fun <T> idle(): Resource<T> = Resource(IDLE, null, null)

        @JvmStatic fun <T> loading(): Resource<T> = Resource(LOADING, null, null)
        /**
         * Only success carries data; error carries a message, which may be null.
         */
        @JvmStatic fun <T> success(data: T): Resource<T> = Resource(SUCCESS, data, null)
        @JvmStatic fun <T> error(message: String?): Resource<T> = Resource(ERROR, null, message)
    }
}
