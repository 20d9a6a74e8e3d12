package com.day.cq.workflow.job;

import com.day.cq.workflow.exec.WorkItem;

/** Stand-in for AEM's workflow API. */
public interface AbsoluteTimeoutHandler {
    long getTimeoutDate(WorkItem workItem);
}
