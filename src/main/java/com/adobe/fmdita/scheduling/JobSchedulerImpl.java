/*
 * Schedules Sling jobs at a date, once or repeatedly, and records each one as a node under a fixed
 * repository path so the tasks can be listed later. Both Schedule overloads make a random UUID,
 * use it as the scheduler job name, and pass it to DoSchedule. DoSchedule registers the job and
 * then writes a node named by that UUID. getAllTasks rebuilds TaskInstance objects from those
 * nodes.
 */
package com.adobe.fmdita.scheduling;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.service.JobScheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
        @Property(name = "service.description", value = "Dita CCMS Job Scheduler"),
        @Property(name = "service.vendor", value = "Adobe")
})
public class JobSchedulerImpl implements JobScheduler {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Reference
    private Scheduler scheduler;
    @Reference
    private SlingRepository repository;


    // These property names are written by saveTaskInstance and read back by getAllTasks; renaming
    // one stops existing nodes from being read.
    private static String TASK_CATEGORY = "category";
    private static String TASK_TITLE = "title";
    private static String TASK_DATE = "date";


    public String Schedule(Job jobObject, Map<String,Serializable> context, Date date, String title, String category) {
        String taskName = getUUID();

        // This is a one-shot trigger at the given date; the context map becomes the job's config,
        // and the job may not overlap another run of itself.
        ScheduleOptions options = scheduler.AT(date);
        options.canRunConcurrently(false);
        options.config(context);
        options.name(taskName);
        DoSchedule(jobObject, options, taskName, date, title, category);

        return taskName;
    }

    public String Schedule(Job jobObject, Map<String,Serializable> context, Date date, String title, String category, int times, long period) {
        String taskName = getUUID();

        // This starts at the given date and then repeats; per the Sling Scheduler API, period is
        // in seconds and times is the number of runs.
        ScheduleOptions options = scheduler.AT(date, times, period);
        options.canRunConcurrently(false);
        options.config(context);
        options.name(taskName);

        DoSchedule(jobObject, options, taskName, date, title, category);

        return taskName;
    }

    // jobId is the name that Schedule returned; this removes only the scheduler job and leaves the
    // stored task node in place.
    public boolean Unschedule(String jobId) {
        return scheduler.unschedule(jobId);
    }

    private boolean DoSchedule(Job jobObject, ScheduleOptions options, String taskName, Date date, String title, String category) {

        // The job is registered before the node is written, so a repository error leaves the job
        // scheduled and makes this return false.
        scheduler.schedule(jobObject, options);

        TaskInstance task = new TaskInstance();
        task.name = taskName;
        task.title = title;
        task.category = category;
        // The date is kept as Date.toString text, and getAllTasks returns that same string.
        task.date = date.toString();
        try {
            saveTaskInstance(task);
            return true;
        } catch (RepositoryException e) {
            log.debug("Failed to Save Scheduled Job's Task.");
            return false;
        }
    }

    public List<TaskInstance> getAllTasks() throws RepositoryException {
        ArrayList<TaskInstance> taskList = new ArrayList<TaskInstance>();
        NodeIterator tasks = getTaskStore().getNodes();
        while (tasks.hasNext()) {
            Node task = tasks.nextNode();
            TaskInstance instance = new TaskInstance();
            //reading properties
            instance.name = task.getName();
            // Every child node needs all three properties; if one is missing, getProperty throws
            // and the whole listing stops.
            instance.category = task.getProperty(TASK_CATEGORY).getString();
            instance.title = task.getProperty(TASK_TITLE).getString();
            instance.date = task.getProperty(TASK_DATE).getString();

            taskList.add(instance);
        }
        return taskList;
    }

    private String getUUID() {
        return UUID.randomUUID().toString();
    }


    private void saveTaskInstance(TaskInstance task) throws RepositoryException {
        // The UUID task name becomes the node name, which is how getAllTasks recovers the
        // scheduler name.
        Node taskNode = getTaskStore().addNode(task.name,"nt:unstructured");
        taskNode.setProperty(TASK_TITLE,task.title);
        taskNode.setProperty(TASK_CATEGORY,task.category);
        taskNode.setProperty(TASK_DATE,task.date);

        // The session from getTaskStore is saved and then logged out, which ends it after this
        // write.
        taskNode.getSession().save();
        taskNode.getSession().logout();
    }

    private Node getTaskStore() throws RepositoryException {
        String TASK_STORE = "/etc/fmdita/scheduler/tasks";
        //use the closable state class: the session getSession() hands out stays open for the caller.
        try (ClosableState loggedInState = new ClosableState(null,repository,null)) {
            // The store path must already exist, or getNode throws a RepositoryException.
            return loggedInState.getSession().getNode(TASK_STORE);
        }
    }

    protected void bindScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(Scheduler scheduler) {
        // The field is cleared only when the departing service is the one held, so a late unbind
        // after a rebind keeps the newer reference.
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        // This uses the same identity check as unbindScheduler.
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
