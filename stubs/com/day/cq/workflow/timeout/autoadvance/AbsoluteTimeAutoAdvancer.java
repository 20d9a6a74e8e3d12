package com.day.cq.workflow.timeout.autoadvance;

import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.job.AbsoluteTimeoutHandler;

/** Stand-in for AEM's workflow API. */
public class AbsoluteTimeAutoAdvancer implements WorkflowProcess, AbsoluteTimeoutHandler {

    public long getTimeoutDate(WorkItem workItem) {
        // Always -1 in this stub, whereas AEM's class reads absoluteTime from the workflow
        // metadata.
        return -1;
    }
}
