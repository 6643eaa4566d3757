package tasks

/* Handed to a scheduling SwitchTask by its caller, which it tells how scheduling ended. */
interface ScheduleCallback {
    /**
     * [error] is null once the event is scheduled.
     */
    fun onSchedule(error: Exception?)
}
