package org.renvano.visor.demo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteFileSystem;
import org.apache.ignite.IgniteLogger;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.ComputeJobAdapter;
import org.apache.ignite.compute.ComputeJobResult;
import org.apache.ignite.compute.ComputeJobResultPolicy;
import org.apache.ignite.compute.ComputeTask;
import org.apache.ignite.igfs.IgfsInputStream;
import org.apache.ignite.igfs.IgfsOutputStream;
import org.apache.ignite.igfs.IgfsPath;
import org.apache.ignite.internal.IgniteInterruptedCheckedException;
import org.apache.ignite.internal.util.typedef.internal.U;
import org.apache.ignite.resources.IgniteInstanceResource;
import org.apache.ignite.resources.LoggerResource;
import org.jetbrains.annotations.Nullable;

/**
 * Demo compute task to generate workload on IGFS.
 */
public class VisorDemoIgfsTask implements ComputeTask<Void, Void> {
    /** */
    private static final long serialVersionUID = 0L;

    /** {@inheritDoc} */
    @Nullable @Override
    public Map<? extends ComputeJob, ClusterNode> map(List<ClusterNode> subgrid, @Nullable Void arg) {
        Map<ComputeJob, ClusterNode> map = new HashMap<>(1);

        // Only the first node gets the job. An empty subgrid yields an empty map, so no job runs.
        if (!subgrid.isEmpty())
            map.put(new VisorDemoCachePopulateJob(), subgrid.get(0));

        return map;
    }

    /** {@inheritDoc} */
    @Override public ComputeJobResultPolicy result(ComputeJobResult res, List<ComputeJobResult> rcvd) {
        // Every result goes straight to reduce. There is only one job, and its result is unused.
        return ComputeJobResultPolicy.REDUCE;
    }

    /** {@inheritDoc} */
    @Nullable @Override public Void reduce(List<ComputeJobResult> results) {
        return null;
    }

    /**
     * Job puts data to IGFS.
     */
    public static class VisorDemoCachePopulateJob extends ComputeJobAdapter {
        /** Ignite instance. */
        @IgniteInstanceResource
        protected Ignite ignite;

        /** Injected logger. */
        @LoggerResource
        protected IgniteLogger log;

        /** */
        private static final String IGFS_NAME = "igfs";

        /** */
        private static final String WORK_DIR = "/igfsload";

        /** */
        private static final String STATIC_DIR = "/igfsDemo";

        /** */
        private static final String STATIC_TEXT = "Grid will be started with following options available:\n" +
            "    1) Usual grid\n" +
            "    2) Grid with security (login: visor, password: 1)\n" +
            "After grid stated following demo load will be executed:\n" +
            "    1) Caches will be started: local, partitioned and replicated\n" +
            "    2) Caches will be populated with data for SQL queries\n" +
            "    3) Random put / get / remove operations will be executed on caches\n" +
            "    4) Demo compute task will be executed\n" +
            "    5) Random write / read / delete operations will be executed on IGFS\n";

        /** */
        private static final int CREATE_BUF_SIZE = 100 * 1024;

        /** */
        private final Random rnd = new Random();

        /** {@inheritDoc} */
        @Nullable @Override public Object execute() {
            try {
                // The arguments are 50 files, 150 reads, 150 writes, 10 deletes, sizes from 100 KB
                // up to 1 MB, and a 5 ms delay.
                runLoad(50, 150, 150, 10, CREATE_BUF_SIZE, 1024 * 1024, 5);
            }
            catch (IgniteInterruptedCheckedException ignored) {
                // No-op.
            }
            catch (Throwable e) {
                // Other failures are logged and swallowed, so the job still returns null and the
                // task itself does not fail.
                log.error("Failed to execute igfs load task.", e);
            }

            return null;
        }

        /**
         * Run load generation routine on IGFS.
         *
         * @param files Number of files to generate at a time.
         * @param reads Number of fragmented reads to execute.
         * @param writes Number of fragmented writes to execute.
         * @param deletes Number of fragmented deletes to execute.
         * @param minSize Minimum file size.
         * @param maxSize Maximum file size.
         * @param delay Delay between iterations in milliseconds.
         * @throws Exception In case of error.
         */
        public void runLoad(final int files, final int reads,
            final int writes, final int deletes,
            final int minSize, final int maxSize, final long delay) throws Exception {
            IgniteFileSystem fs = ignite.fileSystem(IGFS_NAME);

            try {
                IgfsPath staticPath = new IgfsPath(STATIC_DIR);

                // The readme is written only when the static directory is missing. It survives
                // between runs, unlike the work directory.
                if (!fs.exists(staticPath)) {
                    fs.mkdirs(staticPath);

                    // Create static file designation.
                    IgfsPath file = new IgfsPath(staticPath, "README.TXT");

                    try (IgfsOutputStream out = fs.create(file, false)) {
                        // Uses the platform default charset.
                        out.write(STATIC_TEXT.getBytes());
                    }
                }

                IgfsPath workPath = new IgfsPath(WORK_DIR);

                // This removes leftovers from an earlier run that failed before its final cleanup,
                // so the new files start in an empty directory.
                fs.delete(workPath, true);
                fs.mkdirs(workPath);

                runLoad(fs, workPath, files, reads, writes, deletes, minSize, maxSize, delay);

                fs.delete(workPath, true);
            }
            catch (Throwable e) {
                // The error is rethrown after printing, and execute logs it again.
                e.printStackTrace();

                throw e;
            }
        }

        /**
         * @param fs Filesystem.
         * @param dir Directory.
         * @param filesNum Files number to generate at a time.
         * @param reads Number of reads to perform.
         * @param writes Number of writes to perform.
         * @param deletes Number of deletes to perform.
         * @param minSize Minimum file size.
         * @param maxSize Maximum file size.
         * @param delay Delay between iterations in milliseconds.
         * @throws Exception If failed.
         */
        private void runLoad(IgniteFileSystem fs, IgfsPath dir, int filesNum, int reads, int writes, int deletes,
            int minSize, int maxSize, long delay) throws Exception {
            // Store paths created.
            Map<IgfsPath, Integer> files = new HashMap<>(filesNum);

            // Generate files.
            for (int i = 0; i < filesNum; i++) {
                // The size falls in [minSize, maxSize), so maxSize itself is never produced. The
                // equality guard avoids nextInt(0), which throws. With the defaults, sizes run
                // from 102400 to 1048575.
                int size = maxSize == minSize ? minSize : minSize + rnd.nextInt(maxSize - minSize);

                IgfsPath file = new IgfsPath(dir, "file-" + UUID.randomUUID());

                createFile(fs, file, size, CREATE_BUF_SIZE);

                files.put(file, size);
            }

            List<IgfsPath> toDel = new ArrayList<>(deletes);

            // Generate more files for deletion.
            for (int i = 0; i < deletes; i++) {
                int size = maxSize == minSize ? minSize : minSize + rnd.nextInt(maxSize - minSize);

                IgfsPath file = new IgfsPath(dir, "file-to-delete-" + UUID.randomUUID());

                createFile(fs, file, size, CREATE_BUF_SIZE);

                toDel.add(file);
            }

            int r = reads;
            int w = writes;
            int d = deletes;

            // Each pass performs at most one read, one write and one delete. With 150/150/10, the
            // loop runs 150 times and sleeps delay ms after each pass.
            while (r > 0 || w > 0 || d > 0) {
                if (r > 0) {
                    r--;

                    // Make iterator pointer fast forward.
                    Iterator<Map.Entry<IgfsPath, Integer>> it = files.entrySet().iterator();

                    Map.Entry<IgfsPath, Integer> file = null;

                    // The divisor is files.size(), so at least one file must have been generated.
                    // Because r counts down, this picks the entry at position r % size in HashMap
                    // iteration order. With 150 reads over 50 files, the first read has r = 149
                    // and lands on entry 49.
                    for (int i = 0; i <= r % files.size(); i++)
                        if (it.hasNext())
                            file = it.next();

                    if (file != null) {
                        readFull(fs, file.getKey(), CREATE_BUF_SIZE);
                        // The read length is in [1, size]. The seek offset is drawn separately, so
                        // a read near the end of the file returns fewer bytes than asked for.
                        readRandom(fs, file.getKey(), file.getValue(), rnd.nextInt(file.getValue()) + 1);
                    }
                }

                if (w > 0) {
                    w--;

                    // Make iterator pointer fast forward.
                    Iterator<Map.Entry<IgfsPath, Integer>> it = files.entrySet().iterator();

                    Map.Entry<IgfsPath, Integer> file = null;

                    // Same selection as for reads, driven by w. The first write with w = 149 and
                    // 50 files takes entry 49.
                    for (int i = 0; i <= w % files.size(); i++)
                        if (it.hasNext())
                            file = it.next();

                    if (file != null) {
                        // The rewrite restores the size recorded in the map, and the append then
                        // adds 1 to CREATE_BUF_SIZE bytes. The map is never updated, so the real
                        // file is always at least the recorded size. That keeps readRandom's
                        // offsets within the file.
                        overwriteFile(fs, file.getKey(), file.getValue(), CREATE_BUF_SIZE);
                        appendToFile(fs, file.getKey(), rnd.nextInt(CREATE_BUF_SIZE) + 1);
                    }
                }

                if (d > 0) {
                    d--;

                    // d counts down, so files are deleted from the end of toDel, each exactly
                    // once. d never exceeds toDel.size().
                    deleteFile(fs, toDel.get(d));
                }

                U.sleep(delay);
            }
        }

        /**
         * Overwrite file.
         *
         * @param fs Filesystem.
         * @param file File.
         * @param fileSize File size.
         * @param bufSize Buffer size.
         * @throws IOException If failed.
         */
        private void overwriteFile(IgniteFileSystem fs, IgfsPath file, int fileSize, int bufSize) throws IOException {
            createFile(fs, file, fileSize, bufSize, true);
        }

        /**
         * Append fixed amount of data to file.
         *
         * @param fs Filesystem.
         * @param file File.
         * @param appendSize Append size.
         * @throws IOException If failed.
         */
        private void appendToFile(IgniteFileSystem fs, IgfsPath file, int appendSize) throws IOException {
            try (IgfsOutputStream out = fs.append(file, true)) {
                out.write(new byte[appendSize]);
            }
        }

        /**
         * Read file fully.
         *
         * @param fs Filesystem.
         * @param file File.
         * @param bufSize Buffer size.
         * @throws IOException If failed.
         */
        private void readFull(IgniteFileSystem fs, IgfsPath file, int bufSize) throws IOException {
            try (IgfsInputStream in = fs.open(file)) {
                byte[] readBuf = new byte[bufSize];

                // The data is discarded. Reading continues until read reports no more bytes.
                while (in.read(readBuf) > 0)
                    ;
            }
        }

        /**
         * Delete file.
         *
         * @param fs Filesystem.
         * @param path File path.
         */
        private void deleteFile(IgniteFileSystem fs, IgfsPath path) {
            // A non-recursive delete, which is enough because the target is a single file.
            fs.delete(path, false);
        }

        /**
         * Read random chunk from the file.
         *
         * @param fs Filesystem.
         * @param path File path.
         * @param fileSize File size.
         * @param readSize Expected read size.
         * @throws IOException If failed.
         */
        private void readRandom(IgniteFileSystem fs, IgfsPath path, int fileSize,
            int readSize) throws IOException {
            try (IgfsInputStream in = fs.open(path)) {
                byte[] readBuf = new byte[readSize];

                in.seek(rnd.nextInt(fileSize));

                in.read(readBuf);
            }
        }

        /**
         * Create file with specific size.
         *
         * @param fs FileSystem.
         * @param file File path.
         * @param fileSize File size.
         * @param bufSize Buffer size to create data with.
         * @throws IOException If failed.
         */
        private void createFile(IgniteFileSystem fs, IgfsPath file, int fileSize, int bufSize) throws IOException {
            createFile(fs, file, fileSize, bufSize, false);
        }

        /**
         * Create file with specific size.
         *
         * @param fs FileSystem.
         * @param file File path.
         * @param fileSize File size.
         * @param bufSize Buffer size to create data with.
         * @param overwrite Overwrite flag.
         * @throws IOException If failed.
         */
        private void createFile(IgniteFileSystem fs, IgfsPath file, int fileSize, int bufSize,
            boolean overwrite) throws IOException {
            try (IgfsOutputStream out = fs.create(file, overwrite)) {
                byte[] buf = new byte[bufSize];

                int size = 0;

                while (size < fileSize) {
                    // The final chunk is shortened to hit fileSize exactly. For example, 250000
                    // bytes with a 102400 buffer is written as 102400, 102400 and 45200. The
                    // content is all zero bytes.
                    int len = Math.min(fileSize - size, bufSize);

                    out.write(buf, 0, len);

                    size += len;
                }
            }
        }
    }
}
