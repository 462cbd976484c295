package io.github.evvelio.stocklinkpriorityfix;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stock Link Priority Fix.
 *
 * <p>The mixin here makes the stock links' redstone priority count when picking an order's origin:
 * an order takes its stock from the visible inventory with the lowest priority, and among links of
 * equal priority one is picked at random.
 */
@Mod("stock_link_priority_fix")
public class StockLinkPriorityFix {
    public static final String MOD_ID = "stock_link_priority_fix";
    public static final Logger LOGGER = LoggerFactory.getLogger("Stock Link Priority Fix");

    public static boolean enabled = true;

    public StockLinkPriorityFix() {
        // Runs before the target check, so the flag is already set from the file when the warning
        // is logged; the check itself does not read it.
        loadConfig(FMLPaths.CONFIGDIR.get());
        checkTarget();
    }

    // Confirms that the mixin's target method exists in the loaded Create version and logs a
    // warning if it does not.
    private static void checkTarget() {
        try {
            // Passing false loads the class without initializing it, so Create's static setup does
            // not run merely because of this check.
            Class<?> manager = Class.forName(
                    "com.simibubi.create.content.logistics.packagerLink.LogisticsManager", false,
                    StockLinkPriorityFix.class.getClassLoader());
            boolean found = false;
            // Only the name is matched, so any overload with this name counts as present.
            for (Method m : manager.getDeclaredMethods())
                found |= m.getName().equals("findPackagersForRequest");
            if (!found)
                throw new NoSuchMethodException("findPackagersForRequest");
        } catch (ReflectiveOperationException | LinkageError e) {
            LOGGER.warn("This Create version has no LogisticsManager.findPackagersForRequest; "
                    + "the fix is inactive ({})", e.toString());
        }
    }

    static void loadConfig(Path configDir) {
        Path file = configDir.resolve(MOD_ID + ".properties");
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                LOGGER.warn("Could not read {}, using defaults", file, e);
            }
        }
        // A missing key, an unreadable file or any value other than "true" (ignoring case) is
        // treated as false, except that a missing key defaults to true.
        enabled = Boolean.parseBoolean(props.getProperty("enabled", "true"));
        // Stores the normalized value, so an invalid entry such as "yes" is written back as
        // "false".
        props.setProperty("enabled", Boolean.toString(enabled));

        // Write the file back out, also when it was absent.
        try {
            // Creates the config directory if it does not exist, so the first write also works on
            // a fresh install.
            Files.createDirectories(configDir);
            try (Writer writer = Files.newBufferedWriter(file)) {
                props.store(writer, "Stock Link Priority Fix. enabled: use the stock links' "
                        + "redstone priority when picking which inventory an order comes from.");
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
        }
    }
}
