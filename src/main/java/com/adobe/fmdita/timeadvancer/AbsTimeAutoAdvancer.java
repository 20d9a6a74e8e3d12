/*
 * Registered as a workflow process and an absolute-timeout handler, this component delays a
 * workflow step until an absolute time. It takes that time from the workflow data's metadata when
 * set there, and otherwise uses the inherited lookup.
 */
package com.adobe.fmdita.timeadvancer;

import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.job.AbsoluteTimeoutHandler;
import com.day.cq.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.timeout.autoadvance.AbsoluteTimeAutoAdvancer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component (metatype = false)
@Service ({WorkflowProcess.class, AbsoluteTimeoutHandler.class})
@Properties ({
        @Property (name = "service.description", value = "Delay execution of workflow step until an absolute date & time."),
        @Property (name = "process.label", value = "Publish DITA Absolute Time Auto Advancer")
})

public class AbsTimeAutoAdvancer extends AbsoluteTimeAutoAdvancer {

    protected final Logger log = LoggerFactory.getLogger(AbsTimeAutoAdvancer.class);

    // This is the metadata key read for the timeout value.
    private static  String DATE_TIMES_PROP = "absoluteTime";

    @Override
    public long getTimeoutDate(WorkItem workItem) {
        MetaDataMap meta = workItem.getWorkflowData().getMetaDataMap();
        Long millis = null;
        if (meta != null) {
            // A missing entry gives null here, the same as a null metadata map.
            millis = meta.get(DATE_TIMES_PROP, Long.class);
        }
        // A stored value such as 5000 is returned unchanged; without one, the superclass decides
        // the timeout.
        return millis == null ? super.getTimeoutDate(workItem) : millis;
    }
}
