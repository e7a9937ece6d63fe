package org.renvano.visor.demo;

import java.util.Collections;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteFileSystem;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.FileSystemConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.igfs.IgfsMetrics;
import org.apache.ignite.igfs.IgfsPath;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * Starts a node with IGFS, runs the demo IGFS load on it and prints what the load left.
 */
public class VisorDemoIgfsStartup {
    /**
     * @param args Unused.
     */
    public static void main(String[] args) {
        // Closing the node at the end of the block stops it, so the process exits once the totals
        // are printed.
        try (Ignite ignite = Ignition.start(configuration("visor-demo-igfs"))) {
            // Runs the load before the metrics are read, so they include its reads and writes; the
            // task takes no argument.
            ignite.compute().execute(VisorDemoIgfsTask.class, null);

            IgniteFileSystem fs = ignite.fileSystem("igfs");

            System.out.println("IGFS root: " + fs.listPaths(IgfsPath.ROOT));

            IgfsMetrics metrics = fs.metrics();

            System.out.println("IGFS bytes written: " + metrics.bytesWritten());
            System.out.println("IGFS bytes read: " + metrics.bytesRead());
        }
    }

    /**
     * Node configuration: IGFS named {@code igfs}, bound to this machine and discovering only it.
     *
     * @param name Ignite instance name.
     * @return Configuration.
     */
    static IgniteConfiguration configuration(String name) {
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();

        // Discovery looks only at ports 47500 to 47509 on loopback, so nodes on other hosts never
        // join.
        ipFinder.setAddresses(Collections.singletonList("127.0.0.1:47500..47509"));

        return new IgniteConfiguration()
            .setIgniteInstanceName(name)
            .setLocalHost("127.0.0.1")
            .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(ipFinder))
            .setFileSystemConfiguration(new FileSystemConfiguration().setName("igfs"));
    }
}
