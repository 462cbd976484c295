/*
 * Checks that the config file is created and normalised, that loading the mod without Create logs
 * a warning, and how the woven findPackagersForRequest picks and reorders links. The enabled flag
 * is shared static state, so each test that changes it sets it back to true.
 */
package io.github.evvelio.stocklinkpriorityfix;

import static org.junit.jupiter.api.Assertions.*;

import com.simibubi.create.content.logistics.packagerLink.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import net.neoforged.fml.loading.FMLLoader;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class StockLinkPriorityFixTest {
    @BeforeAll
    static void launch() throws Exception {
        // This must run before any Create class is loaded, because the transformer registered here
        // applies mixins only to classes as they load.
        FMLLoader.launch();
    }

    /**
     * Each link is named by its input index and sees 5 items, so a list's toString shows which
     * positions it holds and in what order.
     */
    static List<LogisticallyLinkedBehaviour> links(int... powers) {
        List<LogisticallyLinkedBehaviour> links = new ArrayList<>();
        for (int i = 0; i < powers.length; i++)
            links.add(new LogisticallyLinkedBehaviour("#" + i, powers[i], 5));
        return links;
    }

    @Test
    void configIsCreatedAndNormalised(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("config/stock_link_priority_fix.properties");
        StockLinkPriorityFix.loadConfig(file.getParent());
        assertTrue(StockLinkPriorityFix.enabled && Files.readString(file).contains("enabled=true"));
        // An unrecognised value is expected to switch the feature off and to be rewritten as
        // enabled=false.
        Files.writeString(file, "enabled=yes");
        StockLinkPriorityFix.loadConfig(file.getParent());
        assertFalse(StockLinkPriorityFix.enabled || !Files.readString(file).contains("enabled=false"));
        StockLinkPriorityFix.enabled = true;
    }

    @Test
    void targetCheckWarnsWithoutCreate() throws Exception {
        String mod = StockLinkPriorityFix.class.getName();
        URL[] classes = {StockLinkPriorityFix.class.getProtectionDomain().getCodeSource().getLocation()};
        // This loader hides every com.simibubi class and defines the mod class itself instead of
        // delegating, so that class is linked here and cannot reach Create.
        ClassLoader withoutCreate = new URLClassLoader(classes, getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.simibubi"))
                    throw new ClassNotFoundException(name);
                return name.equals(mod) ? findClass(name) : super.loadClass(name, resolve);
            }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            withoutCreate.loadClass(mod).getConstructor().newInstance();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("WARN"));
    }

    @Test
    void originIsALowestPriorityLinkAtRandom() {
        Set<String> origins = new HashSet<>();
        // Powers 2,1,3,1 make #1 and #3 the lowest. If each were picked half the time, 50 runs
        // would miss one with odds of 2 in 2^50.
        for (int i = 0; i < 50; i++)
            origins.add(LogisticsManager.findPackagersForRequest(links(2, 1, 3, 1), 5).get(0).toString());
        assertEquals(Set.of("#1", "#3"), origins);
    }

    @Test
    void availableLinksAreSortedStably() {
        var links = links(2, 1, 0, 1);
        // Twenty items need all four links. Afterwards the list must be sorted by power 0,1,1,2,
        // with the tied #1 and #3 kept in input order.
        LogisticsManager.findPackagersForRequest(links, 20);
        assertEquals("[#2, #1, #3, #0]", links.toString());
    }

    @Test
    void disabledKeepsCreatesChoice() {
        StockLinkPriorityFix.enabled = false;
        var links = links(3, 1, 2);
        // With the fix off, input order decides: #0 supplies 5, leaving 3, #1 covers that, and #2
        // is never used.
        assertEquals("[#0, #1]", LogisticsManager.findPackagersForRequest(links, 8).toString());
        assertEquals("[#0, #1, #2]", links.toString());
        StockLinkPriorityFix.enabled = true;
    }
}
