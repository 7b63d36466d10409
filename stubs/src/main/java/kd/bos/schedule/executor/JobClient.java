// Stand-in for the host platform's JobClient: dispatches a job, here run at once in-process as its run-by user.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    /** Every job dispatched, in order (tests read them). */
    public static final List<JobInfo> DISPATCHED = new ArrayList<>();
    private static final Log LOG = LogFactory.getLog(JobClient.class);

    /** Like the platform's background run, a failing task is logged and does not reach the caller. */
    public static String dispatch(JobInfo job) {
        DISPATCHED.add(job);
        RequestContext rc = RequestContext.get();
        long caller = rc.getCurrUserId();
        if (job.getRunByUserId() != 0) {
            rc.setCurrUserId(job.getRunByUserId());
        }
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(rc, job.getParams());
        } catch (Exception e) {
            LOG.error("job " + job.getName() + " (" + job.getTaskClassname() + ") failed: " + e, e);
        } finally {
            rc.setCurrUserId(caller);
        }
        return job.getId();
    }
}
