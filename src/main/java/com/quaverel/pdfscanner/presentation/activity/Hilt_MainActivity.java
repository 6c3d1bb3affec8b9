/*
 * Gives the activity a lazily built ComponentManager and exposes that manager's generated
 * component. It also replaces the default ViewModel factory with a DelegatingViewModelFactory that
 * wraps the framework's factory. When the application is itself a ComponentProvider, onCreate
 * fetches a retained ViewModelHolder through the manager's delegate and fills in its creation
 * extras. onDestroy clears those extras again, so the holder only carries extras while the
 * activity is alive.
 */
package com.quaverel.pdfscanner.presentation.activity;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider.Factory;

import java.util.Objects;

import unnamed.ActivityComponentImpl;
import unnamed.ActivityEntryPoint;
import unnamed.ComponentManager;
import unnamed.ComponentProvider;
import unnamed.ContextAvailableListener;
import unnamed.DelegatingViewModelFactory;
import unnamed.EntryPointLookup;
import unnamed.RetainedComponentEntryPoint;
import unnamed.ViewModelHolder;
import unnamed.ViewModelOptions;

public abstract class Hilt_MainActivity extends AppCompatActivity implements ComponentProvider {
    public ViewModelHolder extrasHolder;
    /**
     * Declared volatile so that the unsynchronized first check in getComponentManager sees a
     * manager that another thread has fully published.
     */
    public volatile ComponentManager componentManager;
    public final Object componentLock = new Object();
    public boolean injected = false;

    public Hilt_MainActivity() {
        super();
        // The listener is registered in the constructor so that it is in place before any context
        // becomes available; the injected flag starts out false.
        addOnContextAvailableListener(new ContextAvailableListener(this, 1));
    }

    /**
     * Uses double-checked locking. The outer check skips the lock once the manager exists, and the
     * inner check makes sure that two racing threads build only one ComponentManager.
     */
    public final ComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public final Factory getDefaultViewModelProviderFactory() {
        // The framework's own factory must not be null, because it becomes the fallback inside the
        // returned delegating factory.
        Factory defaultFactory = super.getDefaultViewModelProviderFactory();
        ((ActivityComponentImpl) (ActivityEntryPoint) EntryPointLookup.get(ActivityEntryPoint.class, this)).getClass();
        ViewModelOptions options = new ViewModelOptions(10);
        return new DelegatingViewModelFactory(Objects.requireNonNull(defaultFactory), options);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The retained holder is looked up only for a ComponentProvider application; otherwise
        // extrasHolder stays null.
        if (getApplication() instanceof ComponentProvider) {
            ComponentManager retainedManager = (ComponentManager) getComponentManager().delegate;
            ViewModelHolder viewmodelholder = ((RetainedComponentEntryPoint) ComponentManager.retainedComponent(
                    retainedManager.parent, (ComponentActivity) retainedManager.delegate)
                    .getEntryPoint(RetainedComponentEntryPoint.class)).holder;
            extrasHolder = viewmodelholder;
            // Extras the holder already has are kept, so a later onCreate that reuses the same
            // holder does not overwrite them.
            if (viewmodelholder.creationExtras == null) {
                viewmodelholder.creationExtras = getDefaultViewModelCreationExtras();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // extrasHolder is set only on the ComponentProvider path in onCreate, so it may still be
        // null here.
        if (extrasHolder != null) {
            extrasHolder.creationExtras = null;
        }
    }
}
