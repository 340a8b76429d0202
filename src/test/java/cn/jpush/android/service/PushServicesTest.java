/*
 * Smoke-tests two push SDK components under Robolectric. Each test passes only if its component's
 * class loads and handles one intent without throwing.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's receiver and download service load (their string tables decode) and take an intent. */
@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    @Test
    public void pushReceiverTakesAnIntent() {
        new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("android.intent.action.USER_PRESENT"));
    }

    @Test
    public void downloadServiceTakesAnIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        // create() runs the service's onCreate first. onHandleIntent is then called directly on
        // the test thread, so its work finishes before the test returns.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        assertNotNull(service);
        service.onHandleIntent(intent);
    }
}
