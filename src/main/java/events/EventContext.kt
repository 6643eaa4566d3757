package events

/* Where an event goes: the transport backend that sends it. */
data class EventContext(@JvmField val backendName: String)
