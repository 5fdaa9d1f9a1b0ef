package com.rallerix.library;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;

/**
 * Each job runs one work cycle off the main thread, finishes the job, cancels any other scheduled
 * work, then schedules the next job after the computed delay.
 */
public class WorkJobService extends JobService {
    private Long minDelay = 1000L; // minimum part of total cycle for connected states
    private Long maxDelay = 5000L; // maximum part of total cycle for connected states
    private Long busyDelay = 60000L; // delay to use between connected states
    private Long idleDelay = 120000L; // long delay to use when not connected
    private Long connectedDelay = 120000L; // delay to use when connected
    private Long idleLimit = 300000L; // longest delay when idle (5 min)

    @Override
    public boolean onStartJob(final JobParameters params) {
        try {
            AsyncTask<JobParameters, Void, JobParameters[]> task = new AsyncTask<JobParameters, Void, JobParameters[]>() {
                // Stays 0 when the service is absent or the cycle ends in an Error, and then no
                // further work is scheduled.
                private Long nextDelay = 0L;

                @Override
                protected JobParameters[] doInBackground(JobParameters... jobParameters) {
                    TaskTracker.start(this, "Job");

                    try {
                        BxService.setWorkInProgress(BxManager.getContext());
                        nextDelay = computeNextDelay();
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }

                    TaskTracker.end(this);
                    return jobParameters;
                }

                @Override
                protected void onPostExecute(JobParameters[] jobParameters) {
                    try {
                        for (JobParameters p : jobParameters) {
                            // false means the system does not reschedule this job. The next run
                            // comes only from scheduleWork below.
                            jobFinished(p, false);
                        }
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }

                    try {
                        // Cancelling first leaves at most one pending job.
                        BxService.cancelAllScheduledWork(BxManager.getContext());
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }

                    try {
                        if (nextDelay != 0L) {
                            BxService.scheduleWork(BxManager.getContext(), nextDelay);
                        }
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                }
            };

            task.execute(params);
        } catch (Throwable ex) {
            Log2.error(ex);
        }

        // true tells the system the work continues asynchronously until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a job stopped by the system is not retried.
        return false;
    }

    private Long computeNextDelay() {
        Long suspended, opDelay, opTime = 0L;
        Long nextDelay = 0L;

        try {
            if (BxService.getService() != null) {
                suspended = BxService.getWorkSuspension();
                opDelay = minDelay;

                BxApproval.ConnectedState connectedState = BxManager.getInstance().getApproval().getConnectedState();

                // Interactive use and transitional connection states take short, work-scaled
                // delays. All other states take the longer idle delays.
                if (BxManager.getInstance().getDevice().isInteractive() || (connectedState == BxApproval.ConnectedState.SCANNING) || (connectedState == BxApproval.ConnectedState.CONNECTING) ||
                        (connectedState == BxApproval.ConnectedState.VERIFYING) || (connectedState == BxApproval.ConnectedState.TESTING_QUALITY)) {
                    if (suspended == 0L) {
                        opTime = Clock.currentTime();
                        BxService.getService().doWork();

                        // scale the operation time to get the sleep delay, cap it at maxDelay
                        opDelay = Math.min(maxDelay, Math.max(minDelay, (5L * (Clock.currentTime() - opTime))));

                        if (!BxManager.getInstance().getControl().isActive()) {
                            // use the full busy delay between cycles
                            opDelay = (BxManager.getInstance().getWifi().isConnecting() || BxManager.getInstance().getWifi().isConnected()) ? busyDelay : idleDelay;
                        }

                        // Overrides are ordered so that later ones win: pending notifications (1
                        // s) beat queued diagnostics (30 s), which beat the busy and idle delays.
                        if (BxManager.getInstance().getDiagnostics().hasQueued()) {
                            // override delay when any diagnostics are queued (to clear faster)
                            opDelay = 30L * 1000L; // 30 sec
                        }

                        if (!BxManager.getInstance().getNotifications().getPendingNotifications().isEmpty()) {
                            // override delay when any events are queued
                            opDelay = 1000L; // 1 sec
                        }

                        nextDelay = opDelay;

                        Log2.debug("Work completed " + Long.toString(Clock.currentTime() - opTime) + " ms (next in " + opDelay + " ms)");
                    } else {
                        // While suspended, work is skipped and the job checks again after minDelay
                        // (1 s).
                        nextDelay = opDelay;

                        Log2.debug("Work suspended " + suspended.toString() + " ms");
                    }
                } else {
                    if (suspended == 0L) {
                        opTime = Clock.currentTime();
                        BxService.getService().doWork();

                        if (BxManager.getInstance().getDiagnostics().hasQueued()) {
                            // override delay when any diagnostics are queued (to clear faster)
                            opDelay = 30L * 1000L; // 30 sec
                        } else {
                            // compute next cycle from the connection state
                            opDelay = (BxManager.getInstance().getWifi().isConnecting() || BxManager.getInstance().getWifi().isConnected()) ? connectedDelay : BxManager.getInstance().getApproval().isRegistered() ? ((BxManager.getInstance().getSettings().getLong(17) < idleLimit) ? BxManager.getInstance().getSettings().getLong(17) : idleLimit) : idleLimit;
                        }

                        nextDelay = opDelay;

                        Log2.debug("Sleep completed " + Long.toString(Clock.currentTime() - opTime) + " ms (next in " + opDelay + " ms)");
                    } else {
                        // While suspended, work is skipped and the job checks again after minDelay
                        // (1 s).
                        nextDelay = opDelay;

                        Log2.debug("Sleep suspended " + suspended.toString() + " ms");
                    }
                }
            }
        } catch (Exception ex) {
            Log2.error(ex);

            // A failed cycle still schedules the next one, after the idle delay.
            nextDelay = idleDelay;
        }

        return nextDelay;
    }
}
