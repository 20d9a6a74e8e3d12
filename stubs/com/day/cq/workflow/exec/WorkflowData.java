package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;

/** Stand-in for AEM's workflow API (the maker's, not served): only what this project calls. */
public interface WorkflowData {
    MetaDataMap getMetaDataMap();
}
