package com.lanravo.activity;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.lanravo.Host;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void homeHostsTheReactRootView() {
        HomeActivity home = host.launchToHome();
        ViewGroup container = home.findViewById(R.id.react_container);
        assertTrue(container.getChildAt(0) instanceof ReactRootView);
    }
}
