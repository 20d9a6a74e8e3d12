package com.day.cq.workflow.job;

import com.day.cq.workflow.exec.WorkItem;

/** Stand-in for AEM's workflow API (the maker's, not served): only what this project calls. */
public interface AbsoluteTimeoutHandler {
    long getTimeoutDate(WorkItem workItem);
}
