/*
 * Robolectric tests for the strategy center and StrategyList: per-network caching, loading, saving
 * and eviction; the scheme and unit tables built from dispatch responses; and in-place item
 * updates. Storage folder and network state are static, so each test gets a fresh folder and
 * resets the network afterwards. Background loads and writes run on the single TaskExecutor
 * thread, so drain waits for them before anything is checked.
 */
package anet.channel.strategy;

import static org.junit.Assert.*;
import anet.channel.status.NetworkStatusHelper;
import anet.channel.status.NetworkStatusHelper.NetworkStatus;
import anet.channel.strategy.StrategyResult.ConnInfo;
import anet.channel.strategy.StrategyResult.DnsInfo;
import anet.channel.strategy.StrategyResult.Response;
import anet.channel.strategy.utils.LruMap;
import anet.channel.strategy.utils.TaskExecutor;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrategyCenterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void isolateStorage() throws Exception {
        // A fresh folder per test keeps files written by one test from being loaded by the next.
        StrategyLoader.dir = tmp.newFolder();
    }

    @After
    public void resetNetwork() {
        // Without this reset, a later test's center would start on this test's network.
        NetworkStatusHelper.setStatus(NetworkStatus.NONE, "", "unknown");
    }

    // Tasks run in order: once this one has run, all earlier ones have.
    private static void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.submit(latch::countDown);
        // Fails instead of hanging if the queue does not reach the latch within five seconds.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private static ConnInfo conn(int port, int timeout) {
        ConnInfo c = new ConnInfo();
        c.port = port;
        // All three get the same value, so a check can use their sum, e.g. 9 + 9 + 9 = 27.
        c.connectTimeout = c.readTimeout = c.heartbeat = timeout;
        return c;
    }

    private static DnsInfo dns(String host, String scheme, String unit, String... ips) {
        DnsInfo d = new DnsInfo();
        d.host = host;
        d.scheme = scheme;
        d.unit = unit;
        d.ips = ips;
        // One ConnInfo on port 80, so each ip yields exactly one item through HostStrategy.update.
        d.connInfos = new ConnInfo[] {conn(80, 1)};
        return d;
    }

    private static DnsInfo alias(String host, String target) {
        // No ips, so the host gets no items; only aliasHost matters.
        DnsInfo d = dns(host, null, null);
        d.aliasHost = target;
        return d;
    }

    private static DnsInfo clearOf(String host) {
        DnsInfo d = dns(host, null, null);
        d.clear = true;
        return d;
    }

    private static Response response(DnsInfo... dnsInfos) {
        Response r = new Response();
        r.dnsInfos = dnsInfos;
        return r;
    }

    /**
     * Writes a strategy with one item for host under key, as if saved earlier, for the center to
     * load from disk.
     */
    private static void store(String key, String host) {
        HostStrategy h = new HostStrategy(key);
        h.update(response(dns(host, "https", null, "1.1.1.1")));
        StrategyLoader.store(h, key, null);
    }

    @Test
    public void keepsAStrategyPerNetworkAndPersistsThem() throws Exception {
        store("4G$cmnet", "old.com");
        store("WIFI$home", "w.com");
        StrategyConfig config = new StrategyConfig();
        config.schemes = new LruMap<>(256);
        config.schemes.put("old.com", "https");
        StrategyLoader.store(config, "StrategyConfig", null);
        // Set after the files exist, so the new center starts on key 4G$cmnet and finds that
        // strategy and the config on disk.
        NetworkStatusHelper.setStatus(NetworkStatus.G4, "home", "cmnet");

        StrategyCenter center = new StrategyCenter();
        // The stored strategy and config are checked only once the queued loads have run.
        drain();
        Map<String, String> schemes = center.strategyConfig.schemes;
        assertEquals("https", schemes.get("old.com"));
        HostStrategy g4 = center.getCurrentStrategy();
        assertEquals("4G$cmnet", g4.host);
        // One stored ip times one ConnInfo gives one item.
        assertEquals(1, g4.hosts.get("old.com").items.size());

        // The alias comes before its target in the same response, and b.com still gets a.com's
        // scheme.
        center.updateStrategy(response(alias("b.com", "a.com"), dns("a.com", "https", "u1", "2.2.2.2")));
        assertEquals("https", schemes.get("b.com"));
        assertEquals("u1", center.strategyConfig.units.get("a.com"));
        // The update marks the current network's strategy dirty; saveStrategies writes it and the
        // config, then clears the flag.
        assertTrue(g4.dirty);
        center.saveStrategies();
        assertFalse(g4.dirty);
        // Read back from disk, not the cache, so the write itself is checked.
        assertTrue(((HostStrategy) StrategyLoader.load("4G$cmnet", null)).hosts.containsKey("a.com"));
        assertEquals("https", ((StrategyConfig) StrategyLoader.load("StrategyConfig", null)).schemes.get("b.com"));

        // Dirty again, then three other networks: 4G is evicted and written.
        center.updateStrategy(response(dns("c.com", "http", null, "3.3.3.3")));
        // Same apn, so the keys become 3G$cmnet and 2G$cmnet; each switch loads on the task thread
        // before the check.
        for (NetworkStatus status : new NetworkStatus[] {NetworkStatus.G3, NetworkStatus.G2}) {
            center.onNetworkChanged(status);
            drain();
            assertEquals(status.getType() + "$cmnet", center.getCurrentStrategy().host);
        }
        // A fourth network pushes the least recently used entry, 4G, out of the cache.
        center.onNetworkChanged(NetworkStatus.WIFI);
        drain(); // loads the Wi-Fi strategy; its put queues the eviction write
        // The eviction write sits behind the load in the queue, so a second drain waits for it.
        drain();
        assertTrue(center.getCurrentStrategy().hosts.containsKey("w.com"));
        assertFalse(center.strategies.containsKey("4G$cmnet"));
        assertFalse(g4.dirty);
        // The evicted strategy was written with c.com, added while 4G was current, and its flag
        // was cleared.
        assertTrue(((HostStrategy) StrategyLoader.load("4G$cmnet", null)).hosts.containsKey("c.com"));
    }

    @Test
    public void savesWhileTheNetworkChanges() throws Exception {
        StrategyCenter center = new StrategyCenter();
        AtomicBoolean done = new AtomicBoolean();
        // Switches networks and marks the current strategy dirty in a loop, so saves run while the
        // cache and flags change under them.
        Thread network = new Thread(() -> {
            NetworkStatus[] statuses = {NetworkStatus.G4, NetworkStatus.G3, NetworkStatus.G2};
            for (int i = 0; !done.get(); i++) {
                center.onNetworkChanged(statuses[i % statuses.length]);
                center.getCurrentStrategy().dirty = true;
            }
        });
        network.start();
        try {
            // The test passes if these 200 saves finish without an exception and the join and
            // drain return.
            for (int i = 0; i < 200; i++) center.saveStrategies();
        } finally {
            // Set in finally so the switching thread stops even when a save throws; join then
            // waits for it.
            done.set(true);
            network.join();
        }
        drain();
    }

    @Test
    public void clearKeepsTheUnitAndAnEmptyUnitRemovesIt() {
        StrategyCenter center = new StrategyCenter();
        center.updateStrategy(response(dns("a.com", "https", "u1"), dns("b.com", "http", "u2")));
        // Clearing a.com drops its scheme but keeps unit u1; an empty unit for b.com removes its
        // unit while its scheme stays.
        center.updateStrategy(response(clearOf("a.com"), dns("b.com", "http", "")));
        StrategyConfig c = center.strategyConfig;
        assertNull(c.schemes.get("a.com"));
        assertEquals("u1", c.units.get("a.com"));
        assertEquals("http", c.schemes.get("b.com"));
        assertNull(c.units.get("b.com"));
    }

    @Test
    public void otherSchemesAndUnknownAliasesGiveNoResult() {
        StrategyCenter center = new StrategyCenter();
        center.updateStrategy(response(dns("a.com", "HTTPS", null)));
        // Upper-case HTTPS is kept as given. ftp is recorded as No_Result, as is an alias whose
        // target x.com has no scheme.
        center.updateStrategy(response(alias("b.com", "a.com"), alias("c.com", "x.com"), dns("d.com", "ftp", null)));
        Map<String, String> s = center.strategyConfig.schemes;
        assertEquals("HTTPS", s.get("b.com")); // target known from an earlier response
        assertEquals("No_Result", s.get("c.com"));
        assertEquals("No_Result", s.get("d.com"));
    }

    @Test
    public void addOrUpdateUpdatesAMatchInPlace() {
        StrategyList list = new StrategyList();
        list.addOrUpdate("1.1.1.1", 0, conn(80, 1));
        list.addOrUpdate("1.1.1.2", 0, conn(80, 1));
        StrategyItem item = list.items.get(1);
        item.failureCount = 3;
        item.failed = true;
        // Same ip and key, so the existing item is updated in its slot: timeouts 9 each, source 2,
        // and its failure count and flag reset.
        list.addOrUpdate("1.1.1.2", 2, conn(80, 9));
        assertEquals(2, list.items.size());
        assertSame(item, list.items.get(1));
        assertEquals(27, item.connectTimeout + item.readTimeout + item.heartbeat);
        assertEquals(2, item.source);
        assertEquals(0, item.failureCount);
        assertFalse(item.failed);
    }

    @Test
    public void addOrUpdateAppendsNewItemsAndSkipsInvalid() {
        StrategyList list = new StrategyList();
        list.addOrUpdate("1.1.1.1", 0, conn(80, 1));
        list.addOrUpdate("1.1.1.1", 1, conn(443, 1)); // same ip, other port: a new item
        // An empty ip and a null ConnInfo are skipped, since StrategyItem.create returns null for
        // them.
        list.addOrUpdate("", 1, conn(80, 1));
        list.addOrUpdate("1.1.1.2", 1, null);
        assertEquals(2, list.items.size());
        StrategyItem added = list.items.get(1);
        assertEquals(443, added.key.port);
        assertEquals(1, added.source);
        // Each new item gets a group keyed by its hash, which depends only on ip and key.
        assertTrue(list.groups.containsKey(added.hashCode()));
    }
}
