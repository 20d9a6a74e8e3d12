/*
 * The repository here is an in-memory Oak mock, reloaded from task-store.xml on each start, so
 * task records do not outlive the process as they would in AEM's persistent repository.
 */
package host;

import com.adobe.fmdita.scheduling.JobSchedulerImpl;
import com.adobe.fmdita.service.JobScheduler;
import com.adobe.fmdita.timeadvancer.AbsTimeAutoAdvancer;
import com.codahale.metrics.MetricRegistry;
import com.day.cq.workflow.job.AbsoluteTimeoutHandler;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;

import javax.jcr.ImportUUIDBehavior;

import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.Scheduler;
import org.apache.sling.commons.scheduler.impl.QuartzScheduler;
import org.apache.sling.commons.scheduler.impl.SchedulerServiceFactory;
import org.apache.sling.commons.threads.ThreadPoolManager;
import org.apache.sling.commons.threads.impl.DefaultThreadPoolManager;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.osgi.context.OsgiContextImpl;
import org.apache.sling.testing.mock.sling.oak.OakMockSlingRepository;

/**
 * Stand-in for the AEM server: starts what AEM provides, registers both components and drives
 * them with commands read from standard input.
 */
public class Host {

    public static OsgiContextImpl start() throws Exception {
        OsgiContextImpl context = new OsgiContextImpl() {{ setUp(); }};
        context.registerService(ThreadPoolManager.class, new DefaultThreadPoolManager(context.bundleContext(), new Hashtable<>()));
        context.registerService(MetricRegistry.class, new MetricRegistry(), "name", "sling");
        context.registerInjectActivateService(new QuartzScheduler());
        var scheduler = new SchedulerServiceFactory();
        MockOsgi.injectServices(scheduler, context.bundleContext());
        context.registerService(Scheduler.class, scheduler);

        var session = context.registerInjectActivateService(new OakMockSlingRepository()).loginAdministrative(null);
        session.importXML("/", Host.class.getResourceAsStream("/task-store.xml"), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
        session.save();
        session.logout();

        context.registerInjectActivateService(new JobSchedulerImpl());
        context.registerInjectActivateService(new AbsTimeAutoAdvancer());
        return context;
    }

    public static void main(String[] args) throws Exception {
        var context = start();
        var jobs = context.getService(JobScheduler.class);
        var timeouts = context.getService(AbsoluteTimeoutHandler.class);
        Job job = run -> System.out.println("run " + run.getName() + " " + run.getConfiguration());
        var in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String line = in.nextLine().trim();
            String[] word = line.split(" ");
            if (line.matches("schedule \\d+ \\S+ \\S+( -?\\d+ \\d+)?")) {
                var date = new Date(System.currentTimeMillis() + 1000 * Long.parseLong(word[1]));
                Map<String, Serializable> config = Map.of("title", word[2]);
                System.out.println(word.length == 4 ? jobs.Schedule(job, config, date, word[2], word[3])
                        : jobs.Schedule(job, config, date, word[2], word[3], Integer.parseInt(word[4]), Long.parseLong(word[5])));
            } else if (line.matches("unschedule \\S+")) {
                System.out.println(jobs.Unschedule(word[1]));
            } else if (line.equals("list")) {
                for (var task : jobs.getAllTasks()) {
                    System.out.println(task.name + " " + task.category + " " + task.title + " " + task.date);
                }
            } else if (line.matches("timeout( \\d+)?")) {
                var meta = new MetaDataMap();
                if (word.length == 2) {
                    meta.put("absoluteTime", Long.parseLong(word[1]));
                }
                System.out.println(timeouts.getTimeoutDate(() -> () -> meta));
            } else {
                System.out.println("usage: schedule SECONDS TITLE CATEGORY [TIMES PERIOD] | unschedule NAME | list | timeout [MILLIS]");
            }
        }
        System.exit(0);
    }
}
