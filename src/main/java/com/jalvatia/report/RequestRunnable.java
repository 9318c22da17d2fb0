/*
 * Runs the full chain of a ReportTask on the executor thread, with the same arguments throughout:
 * validate, build the request, send it, create the handler and dispatch the reply. When validate
 * returns false, nothing is sent.
 */
package com.jalvatia.report;

import com.jalvatia.v4.request.BaseRequest;
import com.jalvatia.v4.response.ResponseHandler;

class RequestRunnable implements Runnable {
    
    final ReportTask owner;
    
    private Object[] args;
    
    @SuppressWarnings("unchecked")
    public RequestRunnable(ReportTask owner, Object... args) {
        this.owner = owner;
        this.args = args;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void run() {
        boolean validated = owner.validate(args);
        
        if(validated) {
            BaseRequest request = owner.buildRequest(args);
           String result =  owner.submitRequest(request);
           ResponseHandler handler = owner.createHandler(result);
           owner.dispatchResult(request, handler);
        }
    }

}
