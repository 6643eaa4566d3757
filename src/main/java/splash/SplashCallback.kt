package splash

/* Told when the launch splash is done. */
fun interface SplashCallback {
    fun onSplashDone()
}
