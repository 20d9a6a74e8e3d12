package com.day.cq.workflow.exec;

/** Stand-in for AEM's workflow API (the maker's, not served): only what this project calls. */
public interface WorkflowProcess {
}
