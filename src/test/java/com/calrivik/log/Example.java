/*
 * Starts the SDK as an app would and records two track events and one profile event. It then polls
 * the store until the worker has posted them all to the collector named by the gasdk.url system
 * property.
 */
package com.calrivik.log;

import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calrivik.log.adapter.DbAdapter;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.ebarton.ProfileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the SDK; see README.md for how to run it against the collector.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void trackEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GAConfiguration config = new GAConfiguration("20001", "p-100", "c-200", System.getProperty("gasdk.url"));
        GASDKAPI sdk = GASDKFactory.getInstance(context, config);
        sdk.userAgreePrivacy();
        sdk.setUserId("u-42");
        sdk.track("login", new ParamsBuilder().append("channel", "email"));
        sdk.track(EventType.TRACK, "level_up", new ParamsBuilder().append("level", 5));
        sdk.profileTrack(ProfileType.PROFILE_SET, new ParamsBuilder().append("nickname", "Ann"));

        DbAdapter store = DbAdapter.getInstance(context, context.getPackageName());
        // Waits at least five rounds, one second in all, because events reach the store only when
        // the worker runs, and gives up after fifty rounds, ten seconds.
        for (int i = 0; i < 50 && (i < 5 || store.generateDataString(1) != null); i++) {
            Thread.sleep(200);
        }
        // generateDataString(1) is null only when the table is empty, which means every event got
        // a 2xx answer.
        assertNull("events not posted", store.generateDataString(1));
    }
}
