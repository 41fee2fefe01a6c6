/*
 * Stand-in for datatransport's JobInfoSchedulerService: a JobService with no work of its own
 * (TaskRunner 6 calls the inherited jobFinished).
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
