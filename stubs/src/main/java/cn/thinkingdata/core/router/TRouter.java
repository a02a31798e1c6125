/*
 * Stand-in for the core library's TRouter: resolves a path to a registered target (a provider
 * object, or an ActionReceiver for action calls) or to a plug-in named by the route maps of the
 * cn.thinkingdata.module.routes.* classes on the class path.
 */
package cn.thinkingdata.core.router;

import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TRouter {
    /** A registered target for action calls such as "track". */
    public interface ActionReceiver {
        Object onAction(String action, Map<String, Object> arguments);
    }

    private static final String ROUTES_PACKAGE = "cn.thinkingdata.module.routes";
    private static final Pattern ROUTE = Pattern.compile("name=([^,}\\s]+).*?needCache=(\\w+).*?type=(\\d+)");
    private static final TRouter INSTANCE = new TRouter();

    private final Map<String, Object> targets = new ConcurrentHashMap<>();
    private final Map<String, Object> pluginCache = new ConcurrentHashMap<>();
    private Map<String, String> routes;

    public static TRouter getInstance() {
        return INSTANCE;
    }

    /** Registers (or, with null, removes) the target of a path. */
    public void register(String path, Object target) {
        if (target == null) {
            targets.remove(path);
        } else {
            targets.put(path, target);
        }
    }

    /** Paths of the route maps whose type is the given one (1 = IPlugin). */
    public synchronized List<String> routes(int type) {
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, String> route : routeMap().entrySet()) {
            Matcher m = ROUTE.matcher(route.getValue());
            if (m.find() && Integer.parseInt(m.group(3)) == type) {
                paths.add(route.getKey());
            }
        }
        return paths;
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    private synchronized Map<String, String> routeMap() {
        if (routes == null) {
            routes = new HashMap<>();
            for (String className : routeClasses()) {
                try {
                    Object map = Class.forName(className).getMethod("getRouterMap").invoke(null);
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
                        routes.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return routes;
    }

    private List<String> routeClasses() {
        List<String> names = new ArrayList<>();
        String dir = ROUTES_PACKAGE.replace('.', '/');
        try {
            Enumeration<URL> urls = TRouter.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) connection).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(dir + "/") && name.endsWith(".class") && name.indexOf('/', dir.length() + 1) < 0) {
                            names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                } else {
                    File[] files = new File(url.toURI()).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.getName().endsWith(".class")) {
                            names.add(ROUTES_PACKAGE + "." + file.getName().replace(".class", ""));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    private Object navigate(Postcard card) {
        Object target = targets.get(card.path);
        if (target instanceof ActionReceiver && card.action != null) {
            return ((ActionReceiver) target).onAction(card.action, card.arguments);
        }
        if (target != null) {
            return target;
        }
        String route = routeMap().get(card.path);
        if (route == null) {
            return null;
        }
        Matcher m = ROUTE.matcher(route);
        if (!m.find()) {
            return null;
        }
        try {
            Object plugin = pluginCache.get(card.path);
            if (plugin == null) {
                plugin = Class.forName(m.group(1)).getDeclaredConstructor().newInstance();
                if (Boolean.parseBoolean(m.group(2))) {
                    pluginCache.put(card.path, plugin);
                }
            }
            if (plugin instanceof IPlugin && card.action != null) {
                ((IPlugin) plugin).onMethodCall(new MethodCall(card.action, card.arguments));
            }
            return plugin;
        } catch (Exception e) {
            return null;
        }
    }

    /** A call being built: a path, an action and named arguments. */
    public final class Postcard {
        private final String path;
        private String action;
        private final Map<String, Object> arguments = new LinkedHashMap<>();

        Postcard(String path) {
            this.path = path;
        }

        public Postcard withAction(String action) {
            this.action = action;
            return this;
        }

        public Postcard withString(String key, String value) {
            arguments.put(key, value);
            return this;
        }

        public Postcard withInt(String key, int value) {
            arguments.put(key, value);
            return this;
        }

        public Postcard withObject(String key, Object value) {
            arguments.put(key, value);
            return this;
        }

        public Object navigation() {
            return navigate(this);
        }
    }
}
