package backends

import events.EventRecord

/* A transport backend; whoever builds the scheduler hands the backends in. */
interface DecoratingBackend {
    /**
     * Returns the event as this backend sends it.
     */
    fun decorate(event: EventRecord?): EventRecord?
}
