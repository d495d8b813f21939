/*
 * Robolectric tests for LicenseActivator's result codes. The stub server is told, before each
 * activation, which refusal text to send back to the next licence request. activate() builds a
 * fresh activator, records the listener's answer in result (onMissingInfo records -1), and idles
 * until an answer arrives. The recorded requests show which endpoint was asked, and the offline
 * test checks that no request is made at all.
 */
package com.welraren.license;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welraren.Fixture;
import com.welraren.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * LicenseActivator's result codes from the licence host's refusals (the stand-in never grants, so
 * codes 1 and 5 are not reached), and the offline key check's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivatorTest {

    private StubServer server;
    private Context context;
    /**
     * An Integer, so null means no answer has arrived yet.
     */
    private Integer result;

    @Before
    public void device() {
        server = Fixture.server();
        Fixture.signIn();
        context = MyApp.getContext();
        Fixture.hostDevice();
    }

    /** Runs one activation; the host refuses, naming refusal (null: its plain refusal). */
    private int activate(String refusal) {
        // Cleared first, so the wait below cannot pick up the previous run's answer.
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
        // Set before activate(), so the request this run makes gets the chosen refusal.
        server.setNextLicenceRefusal(refusal);
        activator.activate();
        Fixture.idleUntil(() -> result != null);
        return result;
    }

    @Test
    public void resultCodesFollowTheHostsRefusal() {
        TokenStore tokens = new TokenStore(context);
        // no key stored: the key request, refused
        assertEquals(0, activate(null));
        // With no stored key, the request goes to responseCheckout.
        assertEquals("POST /guide/api/code/responseCheckout.html", last());

        // a key stored on the card (one not made for this device): the key check, refused
        DeviceIdentity.saveSerialKey("test-key", context);
        tokens.setToken("test-token");
        assertEquals(0, activate(null));
        assertEquals("POST /guide/api/code/checkKey.html", last());
        assertEquals("test-key", server.lastForm("/guide/api/code/checkKey.html").get("key"));
        // need_off gives 3 and need_change_device gives 4; the refusal after these gives 0 and
        // also clears the stored key and token to "".
        assertEquals(3, activate("need_off"));
        assertEquals(4, activate("need_change_device"));
        assertEquals(0, activate("doesn`t exist record"));
        assertEquals("", DeviceIdentity.readSerialKey(context));
        assertEquals("", tokens.getToken());
    }

    @Test
    public void offlineKeyCheckRefusesAKeyNotMadeForThisDevice() {
        DeviceIdentity.saveSerialKey("test-key", context);
        new TokenStore(context).setToken("test-token");
        // no network: the offline check alone, nothing asked
        int asked = server.requests().size();
        Fixture.offline();
        assertEquals(0, activate(null));
        assertEquals(asked, server.requests().size());
    }

    private String last() {
        // Each recorded request reads as method and path, for example "POST
        // /guide/api/code/checkKey.html".
        return server.requests().get(server.requests().size() - 1);
    }
}
