package scheduling

import backends.DecoratingBackend

import storage.EventStore

import java.util.logging.Logger

/* Schedules events through the backend that their context names, into [guard]. */
class EventScheduler(
    @JvmField val backendRegistry: Map<String, DecoratingBackend>,
    @JvmField val guard: EventStore
) {
    companion object {
        @JvmField val LOGGER: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
