package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Restricts a component to the dependencies it declared. Each lookup checks the matching set first
 * and only then forwards to the delegate f.
 */
final class w extends com.google.firebase.components.a {
    private final Set<Class<?>> b;
    private final Set<Class<?>> e;
    private final Set<Class<?>> c;
    private final Set<Class<?>> d;
    private final Set<Class<?>> a;
    private final e_2 f;

    private static class a implements e.b.e.e.c_2 {
        public a(Set<Class<?>> registeredDeps, e.b.e.e.c_2 subscriber) {
        }
    }

    w(d_2<?> component, e_2 delegate) {
        Set<Class<?>> singleDeps = new HashSet<>();
        Set<Class<?>> providerDeps = new HashSet<>();
        Set<Class<?>> setDeps = new HashSet<>();
        Set<Class<?>> lazyDeps = new HashSet<>();
        // Each dependency goes into exactly one of four sets, chosen by its b() and d() flags. A
        // class declared in several ways ends up in several sets.
        for (p dependency : component.a()) {
            if (dependency.b()) {
                if (dependency.d()) {
                    setDeps.add(dependency.a());
                } else {
                    singleDeps.add(dependency.a());
                }
            } else if (dependency.d()) {
                lazyDeps.add(dependency.a());
            } else {
                providerDeps.add(dependency.a());
            }
        }
        // A component with a non-empty d() set may also request e.b.e.e.c_2 as a single
        // dependency, so that class is added to the allowed set.
        if (!component.d().isEmpty()) {
            singleDeps.add(e.b.e.e.c_2.class);
        }
        this.a = Collections.unmodifiableSet(singleDeps);
        this.b = Collections.unmodifiableSet(providerDeps);
        this.c = Collections.unmodifiableSet(setDeps);
        this.d = Collections.unmodifiableSet(lazyDeps);
        this.e = component.d();
        this.f = delegate;
    }

    @Override
    public <T> T a(Class<T> anInterface) {
        // Undeclared requests throw before the delegate is ever asked.
        if (!this.a.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency %s.", anInterface));
        }
        T instance = this.f.a(anInterface);
        // Only e.b.e.e.c_2 results are wrapped, together with the set from component.d(). Every
        // other type is returned as is.
        if (!anInterface.equals(e.b.e.e.c_2.class)) {
            return instance;
        }
        return (T) new a(this.e, (e.b.e.e.c_2) instance);
    }

    @Override
    public <T> Set<T> b(Class<T> anInterface) {
        if (!this.c.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency Set<%s>.", anInterface));
        }
        return this.f.b(anInterface);
    }

    @Override
    public <T> e.b.e.g.a<T> c(Class<T> anInterface) {
        if (!this.b.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency Provider<%s>.", anInterface));
        }
        return this.f.c(anInterface);
    }
}
