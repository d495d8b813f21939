package com.welraren.license;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welraren.Fixture;
import com.welraren.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** LicenseActivator's result codes, each from the reply the test itself gives the licence host. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivatorTest {

    private StubServer server;
    private Context context;
    private Integer result;

    @Before
    public void device() {
        server = Fixture.server();
        Fixture.signIn();
        context = MyApp.getContext();
        Fixture.hostDevice();
    }

    /** Runs one activation; the host answers reply (null: its own refusal). */
    private int activate(String reply) {
        result = null;
        LicenseActivator activator = new LicenseActivator(context, false);
        activator.setListener(new LicenseActivator.ActivationListener() {
            @Override
            public void onResult(int state) {
                result = state;
            }

            @Override
            public void onMissingInfo() {
                result = -1;
            }
        });
        server.setNextLicenceReply(reply);
        activator.activate();
        Fixture.idleUntil(() -> result != null);
        return result;
    }

    @Test
    public void resultCodesFollowTheHostsReply() {
        TokenStore tokens = new TokenStore(context);
        // no key stored: the key request; the stand-in refuses, a key in the reply is stored
        assertEquals(0, activate(null));
        assertEquals("POST /guide/api/code/responseCheckout.html", last());
        assertEquals(5, activate("{\"success\":true,\"key\":\"test-key\",\"tokenId\":\"test-token\"}"));
        assertEquals("test-key", DeviceIdentity.readSerialKey(context));
        assertEquals("test-token", tokens.getToken());

        // a key stored: the key check
        assertEquals(1, activate("{\"success\":true,\"msg\":\"\"}"));
        assertEquals("POST /guide/api/code/checkKey.html", last());
        assertEquals("test-key", server.lastForm("/guide/api/code/checkKey.html").get("key"));
        assertEquals(3, activate("{\"success\":false,\"msg\":\"need_off\"}"));
        assertEquals(4, activate("{\"success\":false,\"msg\":\"need_change_device\"}"));
        assertEquals(5, activate("{\"success\":true,\"msg\":\"new-token\"}"));
        assertEquals("new-token", tokens.getToken());
        assertEquals(0, activate(null));
        assertEquals(0, activate("{\"success\":false,\"msg\":\"doesn`t exist record\"}"));
        assertEquals("", DeviceIdentity.readSerialKey(context));
        assertEquals("", tokens.getToken());
    }

    @Test
    public void offlineKeyCheckRefusesAKeyNotMadeForThisDevice() {
        DeviceIdentity.saveSerialKey("test-key", context);
        new TokenStore(context).setToken("test-token");
        // a check reply without its msg leaves it to the offline check
        assertEquals(0, activate("{\"success\":true}"));
        // no network: the offline check alone, nothing asked
        int asked = server.requests().size();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, activate(null));
        assertEquals(asked, server.requests().size());
    }

    private String last() {
        return server.requests().get(server.requests().size() - 1);
    }
}
