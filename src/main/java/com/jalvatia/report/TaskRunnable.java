/*
 * Runs validate and then buildRequest without sending anything; for SaveReportTask, the lasting
 * effect is the row stored during validate.
 */
package com.jalvatia.report;

class TaskRunnable implements Runnable {
    
    final ReportTask owner;
    
    private Object[] args;
    
    public TaskRunnable(ReportTask owner, Object... args) {
        this.owner = owner;
        this.args = args;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        boolean validated = owner.validate(args);
        
        if(validated) {
            owner.buildRequest(args);
        }
    }

}
