// Stand-in for NeoForge's loader: a Mixin service weaving the mod's mixins; starts it, places an order.
package net.neoforged.fml.loading;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import com.simibubi.create.content.logistics.packagerLink.*;
import io.github.evvelio.stocklinkpriorityfix.StockLinkPriorityFix;
import java.io.*;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.regex.*;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

@SuppressWarnings("unchecked")
public class FMLLoader extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private static final ClassLoader LOADER = FMLLoader.class.getClassLoader();
    private static IMixinTransformer transformer;
    private final Map<IPropertyKey, Object> properties = new HashMap<>();

    record Key(String name) implements IPropertyKey {}

    public static void launch() throws Exception {
        MixinBootstrap.init();
        String toml = new String(LOADER.getResourceAsStream("META-INF/neoforge.mods.toml").readAllBytes());
        // This regex finds a config key only when it directly follows a [[mixins]] header.
        // NeoForge instead parses neoforge.mods.toml as TOML, so other layouts of that table are
        // missed here.
        Matcher m = Pattern.compile("\\[\\[mixins]]\\s+config=\"(.+?)\"").matcher(toml);
        while (m.find())
            Mixins.addConfiguration(m.group(1));
        MixinExtrasBootstrap.init();
        var gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader l, String name, Class<?> c, ProtectionDomain d, byte[] bytes) {
                if (!name.startsWith("com/simibubi/create/"))
                    return null;
                name = name.replace('/', '.');
                return transformer.transformClassBytes(name, name, bytes);
            }
        });
    }

    /** Arguments: the amount ordered, then each link as {@code power:count}. */
    public static void main(String[] args) throws Exception {
        launch();
        new StockLinkPriorityFix();
        var links = new ArrayList<LogisticallyLinkedBehaviour>();
        for (int i = 1; i < args.length; i++) {
            String[] link = args[i].split(":");
            links.add(new LogisticallyLinkedBehaviour("#" + i + " " + args[i],
                    Integer.parseInt(link[0]), Integer.parseInt(link[1])));
        }
        System.out.println("Taken from: "
                + LogisticsManager.findPackagersForRequest(links, Integer.parseInt(args[0])));
        System.out.println("Available links after: " + links);
    }

    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory)
            transformer = factory.createTransformer();
        super.offer(internal);
    }

    public String getName() { return "FMLLoader"; }
    public boolean isValid() { return true; }
    public IClassProvider getClassProvider() { return this; }
    public IClassBytecodeProvider getBytecodeProvider() { return this; }
    public ITransformerProvider getTransformerProvider() { return null; }
    public IClassTracker getClassTracker() { return null; }
    public IMixinAuditTrail getAuditTrail() { return null; }
    public Collection<String> getPlatformAgents() { return List.of(); }
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
    public URL[] getClassPath() { return new URL[0]; }

    public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }

    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, LOADER);
    }

    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return findClass(name, initialize);
    }

    public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true); }
    public ClassNode getClassNode(String name, boolean run) throws IOException { return getClassNode(name, run, 0); }

    public ClassNode getClassNode(String name, boolean run, int flags) throws IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, flags);
            return node;
        }
    }

    public IPropertyKey resolveKey(String name) { return new Key(name); }
    public void setProperty(IPropertyKey key, Object value) { properties.put(key, value); }

    public <T> T getProperty(IPropertyKey key) { return (T) properties.get(key); }
    public <T> T getProperty(IPropertyKey key, T fallback) { return (T) properties.getOrDefault(key, fallback); }

    public String getPropertyString(IPropertyKey key, String fallback) {
        return Objects.toString(properties.getOrDefault(key, fallback), null);
    }
}
