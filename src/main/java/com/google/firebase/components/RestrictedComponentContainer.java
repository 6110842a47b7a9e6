package com.google.firebase.components;

import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Restricts a component to the dependencies it declared. Each lookup checks the matching set first
 * and only then forwards to the delegate f.
 */
final class RestrictedComponentContainer extends AbstractComponentContainer {
    private final Set<Class<?>> b;
    private final Set<Class<?>> e;
    private final Set<Class<?>> c;
    private final Set<Class<?>> d;
    private final Set<Class<?>> a;
    private final ComponentContainer f;

    private static class RestrictedPublisher implements Publisher {
        public RestrictedPublisher(Set<Class<?>> registeredDeps, Publisher subscriber) {
        }
    }

    RestrictedComponentContainer(Component<?> component, ComponentContainer delegate) {
        Set<Class<?>> singleDeps = new HashSet<>();
        Set<Class<?>> providerDeps = new HashSet<>();
        Set<Class<?>> setDeps = new HashSet<>();
        Set<Class<?>> setProviderDeps = new HashSet<>();
        // Each dependency goes into exactly one of four sets, chosen by its isDirectInjection() and isSet() flags. A
        // class declared in several ways ends up in several sets.
        for (Dependency dependency : component.getDependencies()) {
            if (dependency.isDirectInjection()) {
                if (dependency.isSet()) {
                    setDeps.add(dependency.getInterface());
                } else {
                    singleDeps.add(dependency.getInterface());
                }
            } else if (dependency.isSet()) {
                setProviderDeps.add(dependency.getInterface());
            } else {
                providerDeps.add(dependency.getInterface());
            }
        }
        // A component with a non-empty getPublishedEvents() set may also request Publisher as a single
        // dependency, so that class is added to the allowed set.
        if (!component.getPublishedEvents().isEmpty()) {
            singleDeps.add(Publisher.class);
        }
        this.a = Collections.unmodifiableSet(singleDeps);
        this.b = Collections.unmodifiableSet(providerDeps);
        this.c = Collections.unmodifiableSet(setDeps);
        this.d = Collections.unmodifiableSet(setProviderDeps);
        this.e = component.getPublishedEvents();
        this.f = delegate;
    }

    @Override
    public <T> T get(Class<T> anInterface) {
        // Undeclared requests throw before the delegate is ever asked.
        if (!this.a.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency %s.", anInterface));
        }
        T instance = this.f.get(anInterface);
        // Only Publisher results are wrapped, together with the set from component.getPublishedEvents(). Every
        // other type is returned as is.
        if (!anInterface.equals(Publisher.class)) {
            return instance;
        }
        return (T) new RestrictedPublisher(this.e, (Publisher) instance);
    }

    @Override
    public <T> Set<T> setOf(Class<T> anInterface) {
        if (!this.c.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency Set<%s>.", anInterface));
        }
        return this.f.setOf(anInterface);
    }

    @Override
    public <T> Provider<T> getProvider(Class<T> anInterface) {
        if (!this.b.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency Provider<%s>.", anInterface));
        }
        return this.f.getProvider(anInterface);
    }
}
