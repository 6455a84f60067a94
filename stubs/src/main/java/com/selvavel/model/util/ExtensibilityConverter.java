// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.util;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Maps fragment classes to their JSON names and back. The name of a class is its full name with
 * every '.' replaced by '_' (c8y.ua.ClientConfig is c8y_ua_ClientConfig), unless the class carries
 * {@link Alias}.
 */
public class ExtensibilityConverter {

    private static final Logger log = LoggerFactory.getLogger(ExtensibilityConverter.class);

    /**
     * Packages searched once for classes that carry an alias.
     */
    private static final String[] ALIAS_PACKAGES = {"c8y", "com.selvavel"};

    private static final Map<String, Optional<Class<?>>> CLASSES = new ConcurrentHashMap<>();

    private static volatile boolean aliasesScanned;

    public static String classToStringRepresentation(Class<?> clazz) {
        Alias alias = clazz.getAnnotation(Alias.class);
        if (alias != null) {
            CLASSES.putIfAbsent(alias.value(), Optional.of(clazz));
            return alias.value();
        }
        return clazz.getName().replace('.', '_');
    }

    /**
     * The class whose fragment name this is, or null when there is none. Only names made of Java
     * identifiers joined by '_' are looked up, so keys such as node ids never reach the class
     * loader; answers are kept.
     */
    public static Class<?> stringRepresentationToClass(String name) {
        if (name == null || name.indexOf('_') < 0 || !isIdentifier(name)) {
            return null;
        }
        scanAliases();
        return CLASSES.computeIfAbsent(name, key -> loadClass(key.replace('_', '.'))).orElse(null);
    }

    private static Optional<Class<?>> loadClass(String className) {
        try {
            return Optional.of(Class.forName(className, false, ExtensibilityConverter.class.getClassLoader()));
        } catch (ClassNotFoundException | LinkageError e) {
            return Optional.empty();
        }
    }

    private static boolean isIdentifier(String name) {
        for (String part : name.split("_", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void scanAliases() {
        if (aliasesScanned) {
            return;
        }
        synchronized (ExtensibilityConverter.class) {
            if (aliasesScanned) {
                return;
            }
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Alias.class));
            for (String pkg : ALIAS_PACKAGES) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                    loadClass(candidate.getBeanClassName()).ifPresent(ExtensibilityConverter::classToStringRepresentation);
                }
            }
            aliasesScanned = true;
            log.debug("Fragment aliases: {}", CLASSES.keySet());
        }
    }

    /**
     * True for classes svenson can create: concrete, not an enum, not an array.
     */
    public static boolean isInstantiable(Class<?> clazz) {
        return !clazz.isInterface() && !clazz.isEnum() && !clazz.isArray() && !clazz.isPrimitive()
                && !Modifier.isAbstract(clazz.getModifiers());
    }
}
