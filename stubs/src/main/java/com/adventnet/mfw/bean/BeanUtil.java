// Stand-in for the application framework's BeanUtil (not served by any registry): hands out the
// framework's shared service objects ("beans") by the names the code asks for, one instance of each
// per process.
package com.adventnet.mfw.bean;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    /** Bean name to the class that does its work. */
    private static final Map<String, String> BEAN_CLASSES = new HashMap<>();

    static {
        // Reads and writes go to the one database of this program, so the plain, "lite" and
        // data-sync persistence beans are the same persistence object.
        BEAN_CLASSES.put("Persistence", "com.adventnet.persistence.Persistence");
        BEAN_CLASSES.put("PurePersistenceLite", "com.adventnet.persistence.Persistence");
        BEAN_CLASSES.put("DBSyncPersistence", "com.adventnet.persistence.Persistence");
        BEAN_CLASSES.put("PureCachedPersistence", "com.adventnet.persistence.ReadOnlyPersistence");
        BEAN_CLASSES.put("Scheduler", "com.adventnet.taskengine.internal.SchedulerBean");
        BEAN_CLASSES.put("TableViewManager", "com.adventnet.customview.CustomViewManager");
    }

    /** Class name to its one instance. */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private BeanUtil() {
    }

    /**
     * The bean of that name. The instance comes from the class's public static getInstance() when it
     * has one, otherwise from its public no-argument constructor; it is made once and kept.
     */
    public static Object lookup(String beanName) throws Exception {
        String className = BEAN_CLASSES.get(beanName);
        if (className == null) {
            throw new IllegalArgumentException("No bean named " + beanName);
        }
        Object bean = INSTANCES.get(className);
        if (bean != null) {
            return bean;
        }
        synchronized (INSTANCES) {
            bean = INSTANCES.get(className);
            if (bean == null) {
                bean = create(Class.forName(className));
                INSTANCES.put(className, bean);
            }
        }
        return bean;
    }

    private static Object create(Class<?> beanClass) throws Exception {
        try {
            Method getInstance = beanClass.getMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers()) && beanClass.isAssignableFrom(getInstance.getReturnType())) {
                return getInstance.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            // no factory method: use the constructor
        }
        return beanClass.getConstructor().newInstance();
    }
}
