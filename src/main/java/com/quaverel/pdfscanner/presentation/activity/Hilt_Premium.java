/*
 * Does the same component wiring as the main activity's base, but this base extends BaseActivity
 * and passes 2 to its ContextAvailableListener. It builds a ComponentManager lazily and
 * thread-safely, and wraps the default ViewModel factory. onCreate seeds a retained
 * ViewModelHolder with creation extras only when the application is a ComponentProvider, and
 * onDestroy clears those extras.
 */
package com.quaverel.pdfscanner.presentation.activity;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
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

public abstract class Hilt_Premium extends BaseActivity implements ComponentProvider {
    public ViewModelHolder extrasHolder;
    /**
     * Declared volatile so that the lock-free first read in getComponentManager cannot see a
     * manager that is only partly constructed.
     */
    public volatile ComponentManager componentManager;
    public final Object componentLock = new Object();
    public boolean injected = false;

    public Hilt_Premium() {
        super();
        addOnContextAvailableListener(new ContextAvailableListener(this, 2));
    }

    /**
     * Double-checked locking: the manager is built at most once, even if several threads call this
     * at the same moment, and later calls do not lock.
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
        // The framework factory is wrapped, not replaced, and requireNonNull stops a null factory
        // from reaching the delegate.
        Factory defaultFactory = super.getDefaultViewModelProviderFactory();
        ((ActivityComponentImpl) (ActivityEntryPoint) EntryPointLookup.get(ActivityEntryPoint.class, this)).getClass();
        ViewModelOptions options = new ViewModelOptions(10);
        return new DelegatingViewModelFactory(Objects.requireNonNull(defaultFactory), options);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // If the application is not a ComponentProvider, no holder is fetched and extrasHolder
        // stays null.
        if (getApplication() instanceof ComponentProvider) {
            ComponentManager retainedManager = (ComponentManager) getComponentManager().delegate;
            ViewModelHolder viewmodelholder = ((RetainedComponentEntryPoint) ComponentManager.retainedComponent(
                    retainedManager.parent, (ComponentActivity) retainedManager.delegate)
                    .getEntryPoint(RetainedComponentEntryPoint.class)).holder;
            extrasHolder = viewmodelholder;
            // Existing extras take precedence; the defaults are stored only when the holder has
            // none yet.
            if (viewmodelholder.creationExtras == null) {
                viewmodelholder.creationExtras = getDefaultViewModelCreationExtras();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null guard covers activities whose onCreate skipped the holder lookup.
        if (extrasHolder != null) {
            extrasHolder.creationExtras = null;
        }
    }
}
