/*
 * Starts Host once per class and checks the scheduler and timeout handler it registers: jobs run
 * at their dates with the returned name and the given configuration, repeat or cancel as asked,
 * and leave task records that can be listed. The shared administrative session moves or edits the
 * record store under STORE to force failure paths, and restores it in finally blocks because every
 * test uses the same repository.
 */
package host;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.adobe.fmdita.scheduling.TaskInstance;
import com.adobe.fmdita.service.JobScheduler;
import com.day.cq.workflow.job.AbsoluteTimeoutHandler;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.osgi.context.OsgiContextImpl;
import org.junit.BeforeClass;
import org.junit.Test;

public class JobsTest {

    private static final String STORE = "/etc/fmdita/scheduler/tasks";
    private static OsgiContextImpl context;
    private static JobScheduler jobs;
    private static Session session;
    /**
     * JUnit 4 makes a new instance per test, so this list starts empty in each test and ran.get(0)
     * is that test's first run; it is copy-on-write because jobs append to it from scheduler
     * threads.
     */
    private final List<JobContext> ran = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        context = Host.start();
        jobs = context.getService(JobScheduler.class);
        session = context.getService(SlingRepository.class).loginAdministrative(null);
    }

    /**
     * Each run records its JobContext and counts down the latch, so a test can wait for a given
     * number of runs with a time limit.
     */
    private Job job(CountDownLatch latch) {
        return run -> {
            ran.add(run);
            latch.countDown();
        };
    }

    @Test
    public void scheduleOnceRunsAtItsDateAndKeepsItsRecordIfItCan() throws Exception {
        Map<String, Serializable> config = Map.of("title", "Nightly");
        Date date = new Date(System.currentTimeMillis() + 1000);
        CountDownLatch once = new CountDownLatch(1);
        String name = jobs.Schedule(job(once), config, date, "Nightly", "maps");
        assertTrue(once.await(5, SECONDS));
        assertTrue(System.currentTimeMillis() >= date.getTime());
        assertEquals(name, ran.get(0).getName());
        assertEquals(config, ran.get(0).getConfiguration());
        TaskInstance task = jobs.getAllTasks().stream().filter(t -> t.name.equals(name)).findFirst().get();
        assertEquals("Nightly maps " + date, task.title + " " + task.category + " " + task.date);

        // With the store moved away the record has nowhere to go, yet scheduling must still
        // succeed and the job must still run.
        session.move(STORE, STORE + "-away");
        session.save();
        try {
            CountDownLatch orphan = new CountDownLatch(1);
            String orphanName = jobs.Schedule(job(orphan), config, new Date(), "Orphan", "maps");
            assertTrue(orphan.await(5, SECONDS));
            assertEquals(orphanName, ran.get(1).getName());
        } finally {
            session.move(STORE + "-away", STORE);
            session.save();
        }
    }

    @Test
    public void scheduleRepeatingRunsTimesTimesPeriodSecondsApart() throws Exception {
        long start = System.currentTimeMillis();
        CountDownLatch three = new CountDownLatch(3);
        jobs.Schedule(job(three), Map.of(), new Date(start), "Hourly", "maps", 3, 1);
        assertTrue(three.await(5, SECONDS));
        // Three runs one second apart fall at start, start+1s and start+2s, so at least about 2000
        // ms pass; 1900 leaves 100 ms of slack.
        assertTrue(System.currentTimeMillis() - start >= 1900);
    }

    @Test
    public void unscheduleStopsAWaitingJobAndRefusesAnUnknownName() throws Exception {
        CountDownLatch never = new CountDownLatch(1);
        String name = jobs.Schedule(job(never), Map.of(), new Date(System.currentTimeMillis() + 1000), "Later", "maps");
        assertTrue(jobs.Unschedule(name));
        // Two seconds passes the one-second due time, so a run would have counted the latch down.
        assertFalse(never.await(2, SECONDS));
        assertFalse(jobs.Unschedule("unknown"));
    }

    @Test
    public void listReturnsEveryRecordAndThrowsOnAnIncompleteOne() throws Exception {
        int before = jobs.getAllTasks().size();
        Date later = new Date(System.currentTimeMillis() + 3600_000);
        jobs.Schedule(job(null), Map.of(), later, "A", "maps");
        // Both jobs are an hour away, so neither runs during the test and job(null) never touches
        // its latch.
        jobs.Schedule(job(null), Map.of(), later, "B", "docs", 2, 60);
        assertEquals(before + 2, jobs.getAllTasks().size());

        // A child node with no properties cannot be read as a task, and getAllTasks must throw
        // rather than skip it.
        Node incomplete = session.getNode(STORE).addNode("incomplete");
        session.save();
        try {
            assertThrows(RepositoryException.class, jobs::getAllTasks);
        } finally {
            incomplete.remove();
            session.save();
        }
    }

    @Test
    public void timeoutDateIsAbsoluteTimeElseTheParents() {
        AbsoluteTimeoutHandler handler = context.getService(AbsoluteTimeoutHandler.class);
        MetaDataMap meta = new MetaDataMap();
        // Each lambda is a WorkItem whose workflow data returns the given map; a null map and a
        // map without absoluteTime both give -1.
        assertEquals(-1, handler.getTimeoutDate(() -> () -> null));
        assertEquals(-1, handler.getTimeoutDate(() -> () -> meta));
        meta.put("absoluteTime", 1767225600000L);
        assertEquals(1767225600000L, handler.getTimeoutDate(() -> () -> meta));
    }
}
