// Stand-in for the host platform's JobType: the kind of a scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
