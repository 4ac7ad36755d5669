/*
 * Keeps a fixed pool of up to 64 Module instances, one per config path, shared by every caller.
 * Four parallel static arrays (modules, configs, activeFlags, useCounts) describe each slot by
 * index. acquireModule loads the config, picks and instantiates a class on first use, initializes
 * and optionally activates it, and counts holds. releaseModule drops a hold and deactivates at
 * zero. Slots stay pooled until releaseUnused, a cleanup sweep or shutdown evicts them through
 * destroy.
 */
package lib;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class ModulePool {

    /**
     * Shared exception instances, thrown again on each failure; because each is built once, its
     * stack trace points to class initialization rather than the failing call.
     */
    public static final RuntimeException classLoadFailure = new RuntimeException("class loading failed");
    public static final RuntimeException instantiationFailure = new RuntimeException("object instantiation failed");
    public static final RuntimeException configFailure = new RuntimeException("config method failed");
    public static final RuntimeException initFailure = new RuntimeException("init method failed");
    // Cached for paths whose requirements matched no class
    private static final Boolean FALSE_MARKER = new Boolean(false);

    private static final int MAX_POOL = 64;

    /**
     * Entries at the same index in these arrays belong together; a slot is free exactly when
     * configs[i] is null.
     */
    private static final int[] useCounts = new int[MAX_POOL];
    private static int instanceCount = 0;
    /**
     * Set by releaseAllExcept when a sweep evicted something and kept no exempt slot;
     * acquireModule and releaseModule clear it.
     */
    private static boolean allReleased = false;
    private static int evictCount = 0;
    private static int deactivateCount = 0;
    private static int activateCount = 0;
    private static final Module[] modules = new Module[MAX_POOL];

    private static final ConfigFile[] configs = new ConfigFile[MAX_POOL];

    private static final boolean[] activeFlags = new boolean[MAX_POOL];

    /**
     * Maps a config path to its resolved Class or to FALSE_MARKER; lookup and load failures are
     * not stored.
     */
    private static final Hashtable classCache = new Hashtable();

    private ModulePool() {
    }

    /**
     * Reads the key as a list of entries, each "name" or "name op value", where op is >=, >, <=, <
     * or contains. Every entry must pass, and an empty list passes. E.g. "Foo >= 2 Bar" tests node
     * Foo's compareVersion("2") against zero, then moves to "Bar", which needs only an available
     * node.
     */
    public static final boolean meetsRequirement(ConfigFile config, String key,
            SystemInfo sysInfo) {
        String[] reqList;
        if ((reqList = config.getList(key)).length == 0) {
            return true;
        }
        boolean matches = true;
        for (int i = 0; i < reqList.length && matches; i++) {
            String moduleName = reqList[i];
            String op = null;
            String value = null;
            if (reqList.length > i + 1) {
                op = reqList[i + 1];
            }
            if (reqList.length > i + 2) {
                value = reqList[i + 2];
            }
            int opCode = -1;
            // A token that is not a known operator is not consumed; it is checked as the next name
            // instead.
            if (op != null) {
                if (op.equals(">=")) {
                    opCode = 0;
                } else if (op.equals(">")) {
                    opCode = 1;
                } else if (op.equals("<=")) {
                    opCode = 2;
                } else if (op.equals("<")) {
                    opCode = 3;
                } else if (op.equals("contains")) {
                    opCode = 4;
                }
            }
            SpecNode node = sysInfo.getInfo(moduleName);
            // With an operator but no node, the else branch fails the check because node is null.
            if (opCode >= 0 && node != null) {
                if (value == null) {
                    throw new RuntimeException(key + " syntax err!");
                }
                switch (opCode) {
                    case 0:
                        matches = node.compareVersion(value) >= 0;
                        break;
                    case 1:
                        matches = node.compareVersion(value) > 0;
                        break;
                    case 2:
                        matches = node.compareVersion(value) <= 0;
                        break;
                    case 3:
                        matches = node.compareVersion(value) < 0;
                        break;
                    case 4:
                        matches = node.containsValue(value);
                        break;
                }
                // Skips the operator and value; the loop's own increment then moves to the next
                // name.
                i += 2;
            } else {
                matches = (node != null) && node.isAvailable;
            }
            if (!matches) {
                break;
            }
        }
        return matches;
    }

    private static Class resolveClass(ConfigFile config, SystemInfo sysInfo) {
        String path = config.path;
        Object cached;
        if ((cached = classCache.get(path)) != null) {
            if (cached instanceof Class) {
                return (Class) cached;
            }
            return null;
        }
        String className = null;
        try {
            // Variants are tried in order: SysReq/Class, then -0, -1 and -2. The first variant
            // whose requirement passes and which names a class wins; a passing requirement with no
            // Class entry falls through to the next variant.
            if (meetsRequirement(config, "SysReq", sysInfo)) {
                className = config.getString("Class", null);
            }
            if (className == null && meetsRequirement(config, "SysReq-0", sysInfo)) {
                className = config.getString("Class-0", null);
            }
            if (className == null && meetsRequirement(config, "SysReq-1", sysInfo)) {
                className = config.getString("Class-1", null);
            }
            if (className == null && meetsRequirement(config, "SysReq-2", sysInfo)) {
                className = config.getString("Class-2", null);
            }
            if (className == null) {
                // Remembering a miss makes later acquires of this path throw classLoadFailure
                // without re-reading the requirements.
                classCache.put(path, FALSE_MARKER);
                return null;
            }
            Class cls = Class.forName(className);
            classCache.put(path, cls);
            return cls;
        } catch (Throwable t) {
            return null;
        }
    }

    public static Module acquireModule(MIDlet midlet, String path,
            SystemInfo sysInfo, boolean activate) {
        ConfigFile config = sysInfo.config.load(path);
        Module module = null;
        boolean activated = false;
        int slot = -1;
        int i;
        // Evicts every idle slot except this path and those listed under IndirectObjRequired;
        // measureRun receives whether that sweep evicted something and kept no exempt slot.
        if (config.getBoolean("MemoryCleanupBefore", false)) {
            String[] required = config.getList("IndirectObjRequired");
            String[] exceptions = new String[required.length + 1];
            System.arraycopy(required, 0, exceptions, 0, required.length);
            exceptions[exceptions.length - 1] = config.path;
            releaseAllExcept(exceptions);
            sysInfo.measureRun(allReleased);
        }
        for (i = 0; i < MAX_POOL; i++) {
            // ConfigFile.equals compares paths, so one pool slot per path is shared by all callers,
            // and each hit bumps its use count.
            if (configs[i] != null && configs[i].equals(config)) {
                slot = i;
                module = modules[i];
                activated = activeFlags[i];
                useCounts[i]++;
                break;
            }
        }
        Class cls = null;
        if (module == null) {
            if ((cls = resolveClass(config, sysInfo)) == null) {
                throw classLoadFailure;
            }
        }
        // A failure in instantiation or initialize throws the shared exception and leaves the pool
        // untouched.
        if (module == null) {
            try {
                module = (Module) cls.newInstance();
                if (module == null) {
                    throw new IllegalStateException(
                            cls.getName() + " newInstance null");
                }
                instanceCount++;
            } catch (Throwable t) {
                throw instantiationFailure;
            }
            try {
                module.initialize(midlet, config, sysInfo);
                activated = false;
            } catch (Throwable t) {
                throw configFailure;
            }
        }
        if (module != null) {
            int target = slot;
            // A new module takes the first free slot and starts with one hold; when all 64 slots
            // are occupied, ArrayIndexOutOfBoundsException is thrown.
            if (target < 0) {
                for (i = 0; i < MAX_POOL; i++) {
                    if (configs[i] == null) {
                        target = i;
                        break;
                    }
                }
                if (target < 0) {
                    throw new ArrayIndexOutOfBoundsException("IndirectObj pool full");
                }
                useCounts[target] = 1;
            }
            allReleased = false;
            modules[target] = module;
            configs[target] = config;
            activeFlags[target] = activated;
            try {
                // The flag is set before activate() runs. If activate() throws, the slot is
                // evicted and destroyed, which also drops holds that other callers have on a
                // reused slot.
                if (activate && !activated) {
                    activateCount++;
                    activated = true;
                    activeFlags[target] = true;
                    module.activate();
                }
            } catch (Throwable t) {
                activeFlags[target] = false;
                evict(module, target);
                throw initFailure;
            }
            activeFlags[target] = activated;
        }
        // Registration runs for reused and new modules alike.
        registerSysInfo(sysInfo, module);
        return module;
    }

    /**
     * Acts only for pooled, active SysInfoModule instances, keyed by the "SysInfoModule" entry or
     * else the config path. It loads the module into sysInfo only when getModuleState returns the
     * "NOT DONE" literal, compared by reference, and ignores any error.
     */
    public static final void registerSysInfo(SystemInfo sysInfo, Module module) {
        int slot;
        if ((slot = indexOf(module)) < 0) {
            return;
        }
        ConfigFile config = configs[slot];
        boolean activated;
        if ((activated = activeFlags[slot]) && module instanceof SysInfoModule) {
            try {
                String key = config.getString("SysInfoModule", config.path);
                if (sysInfo.getModuleState(key) == "NOT DONE") {
                    sysInfo.loadModule(key, (SysInfoModule) module);
                }
            } catch (Throwable t) {
            }
        }
    }

    public static final void releaseUnused() {
        releaseAllExcept(null);
    }

    /**
     * Only slots with zero holds are evicted; exempt paths must equal configs[i].path exactly, and
     * null exempts nothing.
     */
    private static void releaseAllExcept(String[] exceptions) {
        int kept = 0;
        int evicted = 0;
        boolean evictedAny;
        // Passes repeat until one evicts nothing, since destroy may release other pooled modules
        // and bring their counts to zero; kept and evicted are totals over all passes.
        do {
            evictedAny = false;
            for (int i = 0; i < MAX_POOL; i++) {
                if (configs[i] == null) {
                    continue;
                }
                if (useCounts[i] != 0) {
                    continue;
                }
                boolean keepThis = false;
                if (exceptions != null) {
                    for (int j = 0; j < exceptions.length; j++) {
                        if (configs[i].path.equals(exceptions[j])) {
                            keepThis = true;
                            break;
                        }
                    }
                }
                if (keepThis) {
                    kept++;
                } else {
                    evict(modules[i], i);
                    evictedAny = true;
                    evicted++;
                }
            }
        } while (evictedAny);
        if (kept == 0 && evicted > 0) {
            allReleased = true;
        }
    }

    private static int indexOf(Module module) {
        for (int i = 0; i < MAX_POOL; i++) {
            if (modules[i] == module) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A negative index makes it look the module up. The slot is cleared before destroy runs,
     * destroy errors are ignored, and evictCount rises even when the module was not pooled.
     */
    private static void evict(Module module, int index) {
        if (index < 0) {
            index = indexOf(module);
        }
        if (index >= 0) {
            modules[index] = null;
            configs[index] = null;
            activeFlags[index] = false;
            useCounts[index] = 0;
        }
        try {
            module.destroy();
        } catch (Throwable t) {
        }
        evictCount++;
    }

    /**
     * Modules not in the pool are ignored, and the count never goes below zero. At zero an active
     * module is deactivated but stays pooled until an eviction sweep.
     */
    public static final void releaseModule(Module module) {
        allReleased = false;
        int slot;
        if ((slot = indexOf(module)) < 0) {
            return;
        }
        if (useCounts[slot] > 0) {
            useCounts[slot]--;
            if (useCounts[slot] == 0 && activeFlags[slot]) {
                try {
                    module.deactivate();
                } catch (Throwable t) {
                }
                deactivateCount++;
            }
        }
    }

    /**
     * The first sweep evicts idle modules. The rest have their holds forced to zero and are
     * deactivated, so the second sweep evicts them too; all errors are swallowed.
     */
    public static final void shutdown() {
        try {
            releaseUnused();
            boolean anyHeld = false;
            for (int i = 0; i < MAX_POOL; i++) {
                if (configs[i] == null) {
                    continue;
                }
                anyHeld = true;
                useCounts[i] = 0;
                Module module;
                if ((module = modules[i]) != null) {
                    try {
                        module.deactivate();
                    } catch (Throwable t) {
                    }
                }
            }
            if (anyHeld) {
                releaseUnused();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Counts evict calls since class load, including those from failed activation.
     */
    public static final int getEvictCount() {
        return evictCount;
    }

    public static final int getEvictTotal() {
        return evictCount;
    }
}
