/*
 * Runs the voice-class page while an RtcEngine created by the test sits in the same channel as the
 * teacher (uid 11). The engine's volume callback records each speaker's uid and volume in a
 * concurrent map, because the callbacks come from other threads. The test launches the activity
 * with a page URL and type 2, takes the "myObj" bridge from the shadow WebView and drives it as
 * page script would. It joins the channel and unmutes, checking through the teacher's map that the
 * student's volume goes from 0 to above 0. It then checks that pause and resume leave the page
 * unreloaded and walks the toast, inner-page and go-back calls.
 */
package com.syrivik.student.oldlive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syrivik.student.R;
import com.syrivik.student.app.App;
import com.syrivik.student.ui.activity.ShengWangChartActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.widet.CustomWebView;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** J5 (older copy): the voice-class page and its bridge, on the Agora stand-in (a teacher in the same channel hears the student). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ShengWangChartOldTest {

    @Test
    public void pageJoinsTheVoiceChannelAndAnswersItsBridge() throws Exception {
        Map<Integer, Integer> heard = new ConcurrentHashMap<>();
        RtcEngine teacher = RtcEngine.create(RuntimeEnvironment.getApplication(), "app", new IRtcEngineEventHandler() {
            @Override
            public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
                for (AudioVolumeInfo s : speakers) {
                    heard.put(s.uid, s.volume);
                }
            }
        });
        teacher.joinChannel("key", "voice-1", null, 11);
        // The callback that fills heard fires only once volume indication is on, here every 50 ms.
        teacher.enableAudioVolumeIndication(50, 3, false);

        String url = "http://learning.example/h5/stu.html#/voice";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShengWangChartActivity.class).putExtra("url", url).putExtra("type", 2);
        ActivityController<ShengWangChartActivity> controller = Robolectric.buildActivity(ShengWangChartActivity.class, intent).setup();
        ShengWangChartActivity a = controller.get();
        android.webkit.WebView page = (android.webkit.WebView) ((CustomWebView) a.findViewById(R.id.webView)).getView();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // The activity registers the bridge under "myObj", and the test calls its methods
        // directly.
        ShengWangChartActivity.MyObject bridge = (ShengWangChartActivity.MyObject) shadowOf(page).getJavascriptInterface("myObj");

        bridge.joinChannel("stub-key", "voice-1");
        // volumeOfStudent returns -1 until the student appears, so this waits until the student is
        // heard at volume 0, not merely until the student is absent.
        OldLive.until(() -> volumeOfStudent(heard) == 0);   // type 2: the page starts with the microphone off
        bridge.toggleMicrophone(true);
        OldLive.until(() -> volumeOfStudent(heard) > 0);

        controller.pause().resume();   // a pause keeps the page as it is
        assertEquals(0, shadowOf(page).getReloadInvocations());
        bridge.showToasts("稍等");
        OldLive.until(() -> "稍等".equals(ShadowToast.getTextOfLatestToast()));
        // With false, the inner page opens as a WebActivity started from this screen.
        bridge.innerPages("http://learning.example/h5/stu.html#/home", false);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        bridge.gobackAction();
        OldLive.until(a::isFinishing);
        controller.pause().stop().destroy();
        // Releases the engine created at the start of the test.
        RtcEngine.destroy();
    }

    /** The student is the channel member other than the teacher (uid 11). */
    private static int volumeOfStudent(Map<Integer, Integer> heard) {
        for (Map.Entry<Integer, Integer> e : heard.entrySet()) {
            // Both 0 and the teacher's 11 are skipped, and the first other uid counts as the
            // student; -1 means no such entry yet.
            if (e.getKey() != 0 && e.getKey() != 11) {
                return e.getValue();
            }
        }
        return -1;
    }
}
