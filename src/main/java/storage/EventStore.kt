package storage

import events.EventContext
import events.EventRecord

/* Keeps the persisted events of each context, in memory. */
class EventStore {
    private val lock = Any()
    private val events = HashMap<EventContext, MutableList<EventRecord?>>()

    /**
     * Runs [task] while holding the store's lock.
     */
    fun runCritical(task: Runnable) {
        synchronized(lock) {
            task.run()
        }
    }

    fun persist(context: EventContext, event: EventRecord?) {
        synchronized(lock) {
            events.getOrPut(context) { ArrayList() }.add(event)
        }
    }

    fun events(context: EventContext): List<EventRecord?> {
        synchronized(lock) {
            return events[context]?.toList() ?: emptyList()
        }
    }
}
