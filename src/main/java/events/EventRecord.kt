package events

/* An event and its payload. */
data class EventRecord(@JvmField val name: String, @JvmField val payload: String)
