/*
 * Sends one job's final state to the server; SmsGatewayLine.reportSms runs it on the line's
 * report executor, away from the caller's thread.
 */
package app.gateway;

/** Reports a job's state with GatewayApi.report. */
public final class ReportTask implements Runnable {
    public final SmsGatewayLine line;
    public final String id;
    public final String status;
    public final String error;

    public ReportTask(SmsGatewayLine line, String id, String status, String error) {
        this.line = line;
        this.id = id;
        this.status = status;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            line.gatewayApi.report(id, status, error);
        } catch (Exception e) {
            app.tasks.FileLog.write("report " + id + " FAILED " + e.getMessage());
        }
    }
}
