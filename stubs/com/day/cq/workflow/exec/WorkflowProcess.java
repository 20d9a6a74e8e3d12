package com.day.cq.workflow.exec;

/** Stand-in for AEM's workflow API. */
public interface WorkflowProcess {
}
