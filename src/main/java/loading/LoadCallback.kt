package loading

/* Told the result of a background font load. */
interface LoadCallback {
    fun onLoaded(font: ByteArray)

    fun onFailure(throwable: Throwable)
}
