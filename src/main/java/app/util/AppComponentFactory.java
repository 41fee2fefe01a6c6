/*
 * Assembles the app's dependency graph from a context. createComponents wraps the context once and
 * builds the providers that depend on it. It then hands one shared provider to a request builder,
 * a bindings holder and a bundle, which a final factory provider combines. context must be set
 * before the call, and each call builds a fresh graph.
 */
package app.util;

import registry.Registry;

import net.RequestBuilder;

import android.content.Context;

import binding.Bindings;

import component.ApplicationModule;
import component.Components;

import logging.Log;

import bundle.Bundle;

import base.Closure;

import di.Providers;

import inject.Provider;

import wrap.Wrapper;

import common.Factory;

public final class AppComponentFactory {
    /**
     * Must be assigned before createComponents; otherwise that method throws IllegalStateException
     * naming android.content.Context.
     */
    public Context context;

    public Components createComponents() {
        Context ctx = context;
        if (ctx == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        Components components = new Components();
        components.applicationProvider = Providers.provider(ApplicationModule.instance);
        Closure contextValue = new Closure(14, ctx);
        components.contextValue = contextValue;
        Log contextLog = new Log(contextValue, 0);
        components.wrapperProvider = Providers.provider(new Wrapper(contextValue, contextLog, 14, false));
        Closure storedContext = components.contextValue;
        components.log = new Log(storedContext, 2);
        Provider sessionManager = Providers.provider(new Log(storedContext, 1));
        Log log = components.log;
        // sharedProvider depends on log and the session provider, so it is built after both. It
        // then fills every shared, guarded and locked slot below.
        Provider sharedProvider = Providers.provider(new Wrapper(log, sessionManager, 15, false));
        components.sharedProvider = sharedProvider;
        Registry registry = new Registry();
        Closure registryContext = components.contextValue;
        Factory factory = new Factory(registryContext, sharedProvider, registry, 9);
        Provider applicationProvider = components.applicationProvider;
        Provider wrapperProvider = components.wrapperProvider;

        RequestBuilder requestBuilder = new RequestBuilder(0);
        requestBuilder.applicationProvider = applicationProvider;
        requestBuilder.wrapperProvider = wrapperProvider;
        requestBuilder.factory = factory;
        requestBuilder.sharedProvider = sharedProvider;
        requestBuilder.guardedProvider = sharedProvider;

        Bindings bindings = new Bindings();
        bindings.contextValue = registryContext;
        bindings.wrapperProvider = wrapperProvider;
        bindings.sharedProvider = sharedProvider;
        bindings.factory = factory;
        bindings.applicationProvider = applicationProvider;
        bindings.guardedProvider = sharedProvider;
        bindings.lockedProvider = sharedProvider;

        Bundle bundle = new Bundle();
        bundle.applicationProvider = applicationProvider;
        bundle.sharedProvider = sharedProvider;
        bundle.factory = factory;
        bundle.guardedProvider = sharedProvider;

        // Built last because it takes the three filled holders; of these, only the factory
        // provider is stored on components.
        components.factoryProvider = Providers.provider(new Factory(requestBuilder, bindings, bundle, 7));
        return components;
    }
}
