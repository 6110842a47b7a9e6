package com.google.firebase.components;

import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Provider;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Restricts a component to the dependencies it declared. Each lookup checks the matching set first
 * and only then forwards to the delegate container.
 */
final class RestrictedComponentContainer extends AbstractComponentContainer {
    private final Set<Class<?>> allowedProviderInterfaces;
    private final Set<Class<?>> allowedPublishedEvents;
    private final Set<Class<?>> allowedSetDirectInterfaces;
    private final Set<Class<?>> allowedSetProviderInterfaces;
    private final Set<Class<?>> allowedDirectInterfaces;
    private final ComponentContainer delegateContainer;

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
        this.allowedDirectInterfaces = Collections.unmodifiableSet(singleDeps);
        this.allowedProviderInterfaces = Collections.unmodifiableSet(providerDeps);
        this.allowedSetDirectInterfaces = Collections.unmodifiableSet(setDeps);
        this.allowedSetProviderInterfaces = Collections.unmodifiableSet(setProviderDeps);
        this.allowedPublishedEvents = component.getPublishedEvents();
        this.delegateContainer = delegate;
    }

    @Override
    public <T> T get(Class<T> anInterface) {
        // Undeclared requests throw before the delegate is ever asked.
        if (!this.allowedDirectInterfaces.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency %s.", anInterface));
        }
        T instance = this.delegateContainer.get(anInterface);
        // Only Publisher results are wrapped, together with the set from component.getPublishedEvents(). Every
        // other type is returned as is.
        if (!anInterface.equals(Publisher.class)) {
            return instance;
        }
        return (T) new RestrictedPublisher(this.allowedPublishedEvents, (Publisher) instance);
    }

    @Override
    public <T> Set<T> setOf(Class<T> anInterface) {
        if (!this.allowedSetDirectInterfaces.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency Set<%s>.", anInterface));
        }
        return this.delegateContainer.setOf(anInterface);
    }

    @Override
    public <T> Provider<T> getProvider(Class<T> anInterface) {
        if (!this.allowedProviderInterfaces.contains(anInterface)) {
            throw new IllegalArgumentException(String.format("Attempting to request an undeclared dependency Provider<%s>.", anInterface));
        }
        return this.delegateContainer.getProvider(anInterface);
    }
}
