package tasks

/* Handed to a scheduling SwitchTask by its caller. */
interface ScheduleCallback
