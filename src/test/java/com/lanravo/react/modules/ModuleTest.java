package com.lanravo.react.modules;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.lanravo.Host;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;

import org.junit.Before;
import org.junit.Rule;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A React module's tests: home is up, and the module comes from the React context the bridge
 * built for it, as the JS side reaches it.
 */
public abstract class ModuleTest<M extends NativeModule> {
    @Rule
    public final Host host = new Host();
    protected HomeActivity home;
    protected ReactContext react;
    protected M module;

    // The module's class is the type argument that the test class gives.
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        home = host.launchToHome();
        react = LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext();
        // Only a test class that extends ModuleTest directly, with a concrete type argument, gets
        // a ParameterizedType here. A deeper subclass or a raw extension fails this cast with
        // ClassCastException.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        module = react.getNativeModule((Class<M>) type);
    }
}
