package tasks

import events.EventContext
import events.EventRecord

import scheduling.EventScheduler

/* A scheduling step; [kind] selects which one. Kind 1 persists the event for its context. */
class ScheduleTask(
    @JvmField val scheduler: EventScheduler,
    @JvmField val context: EventContext,
    @JvmField val event: EventRecord?,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> scheduler.guard.persist(context, event)
        }
    }
}
