package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;

/** Stand-in for AEM's workflow API. */
public interface WorkflowData {
    MetaDataMap getMetaDataMap();
}
