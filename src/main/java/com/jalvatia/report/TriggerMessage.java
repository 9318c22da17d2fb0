/*
 * Message body for TriggerHandler: action picks the task, and payload is set only for batches.
 */
package com.jalvatia.report;

class TriggerMessage {

    String action;
    String url;
    String type;
    Object payload;

    final ReportTrigger trigger;
    
    TriggerMessage(ReportTrigger trigger) {
        this.trigger = trigger;
    }
}
