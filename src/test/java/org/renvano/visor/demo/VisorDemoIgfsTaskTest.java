package org.renvano.visor.demo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteFileSystem;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.igfs.IgfsInputStream;
import org.apache.ignite.igfs.IgfsMetrics;
import org.apache.ignite.igfs.IgfsOutputStream;
import org.apache.ignite.igfs.IgfsPath;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Tests of the demo IGFS task on real nodes configured as the start configures them.
 */
public class VisorDemoIgfsTaskTest {
    /** */
    private static final IgfsPath README = new IgfsPath("/igfsDemo/README.TXT");

    /** */
    private static final IgfsPath WORK_DIR = new IgfsPath("/igfsload");

    /** Stops every node a test started. */
    @After
    public void stopNodes() {
        // All tests use the same loopback discovery, so a node left running would join the next
        // test's grid; true cancels jobs still running.
        Ignition.stopAll(true);
    }

    /** The task's own load writes the readme, leaves no work directory and shows in the metrics. */
    @Test
    public void testDemoLoad() throws Exception {
        Ignite ignite = Ignition.start(VisorDemoIgfsStartup.configuration("load"));

        assertNull(ignite.compute().execute(VisorDemoIgfsTask.class, null));

        IgniteFileSystem fs = ignite.fileSystem("igfs");

        // The expected text is taken from the job's own constant, read by reflection, so it cannot
        // drift from what the job writes.
        Field text = VisorDemoIgfsTask.VisorDemoCachePopulateJob.class.getDeclaredField("STATIC_TEXT");

        text.setAccessible(true);

        assertEquals(text.get(null), read(fs, README));
        assertFalse(fs.exists(WORK_DIR));

        IgfsMetrics metrics = fs.metrics();

        // 60 * 100 * 1024 = 6,144,000 bytes, checked as a floor rather than an exact count.
        assertTrue(metrics.bytesWritten() >= 60 * 100 * 1024);
        assertTrue(metrics.bytesRead() > 0);
    }

    /** A later run keeps an existing readme, and runs with a caller's counts and equal sizes. */
    @Test
    public void testLaterRunKeepsReadme() throws Exception {
        Ignite ignite = Ignition.start(VisorDemoIgfsStartup.configuration("later"));

        IgniteFileSystem fs = ignite.fileSystem("igfs");

        // The readme exists before the load, so the check below shows the job left it alone.
        try (IgfsOutputStream out = fs.create(README, true)) {
            out.write("Own text".getBytes());
        }

        VisorDemoIgfsTask.VisorDemoCachePopulateJob job = new VisorDemoIgfsTask.VisorDemoCachePopulateJob();

        // Set by hand because the job runs outside compute, which would otherwise inject it.
        job.ignite = ignite;

        job.runLoad(2, 3, 3, 2, 1000, 1000, 0);

        assertEquals("Own text", read(fs, README));
        assertFalse(fs.exists(WORK_DIR));
    }

    /** An empty subgrid gets no job; a grid of two gets one job, on the subgrid's first node. */
    @Test
    public void testMap() {
        VisorDemoIgfsTask task = new VisorDemoIgfsTask();

        assertTrue(task.map(Collections.<ClusterNode>emptyList(), null).isEmpty());

        // Both nodes find each other through loopback discovery, giving a subgrid of two.
        Ignition.start(VisorDemoIgfsStartup.configuration("map-1"));

        Ignite ignite = Ignition.start(VisorDemoIgfsStartup.configuration("map-2"));

        List<ClusterNode> subgrid = new ArrayList<>(ignite.cluster().nodes());

        assertEquals(2, subgrid.size());

        Map<? extends ComputeJob, ClusterNode> map = task.map(subgrid, null);

        assertEquals(1, map.size());

        Map.Entry<? extends ComputeJob, ClusterNode> e = map.entrySet().iterator().next();

        assertTrue(e.getKey() instanceof VisorDemoIgfsTask.VisorDemoCachePopulateJob);
        assertSame(subgrid.get(0), e.getValue());
    }

    /** On a node without IGFS the job logs its failure and returns null, and so does the task. */
    @Test
    public void testNoIgfs() {
        // Calling with no arguments leaves the node without any file system.
        Ignite ignite = Ignition.start(VisorDemoIgfsStartup.configuration("no-igfs").setFileSystemConfiguration());

        assertNull(ignite.compute().execute(VisorDemoIgfsTask.class, null));

        VisorDemoIgfsTask.VisorDemoCachePopulateJob job = new VisorDemoIgfsTask.VisorDemoCachePopulateJob();

        job.ignite = ignite;
        job.log = ignite.log();

        assertNull(job.execute());
    }

    /**
     * @param fs File system.
     * @param path File path.
     * @return File's text.
     * @throws IOException If failed.
     */
    private static String read(IgniteFileSystem fs, IgfsPath path) throws IOException {
        try (IgfsInputStream in = fs.open(path)) {
            byte[] buf = new byte[(int)in.length()];

            in.readFully(0, buf);

            // Decodes with the default charset, as getBytes() above encodes.
            return new String(buf);
        }
    }
}
