/*
 * Checks in one Robolectric test that starting the application leaves the image loader initialised
 * and the cache folder created under external storage, and that the database can store a client
 * and read it back.
 */
package com.welraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welraren.model.ModelClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** J01: the application object named by the manifest sets up storage, database and images. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appObjectSetsUpDatabaseImageLoaderAndFolders() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DroidGuide/Cache").isDirectory());

        // The profile's account is set to the id the client is created with, so saving and lookup
        // both run under that one account.
        MyApp.getUserProfile().setAccountId("42");
        new ModelClient("42", "c1", "Smith").save();
        assertEquals("Smith", ModelClient.getObject("c1").getName());
    }
}
