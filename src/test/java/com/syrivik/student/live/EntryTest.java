/*
 * Drives the JavaScript bridge that the H5 pages call to enter a classroom, reached by reflection
 * on the object registered under the name myObj. A logged-in WebActivity is built, and its bridge
 * is found through the WebView's shadow. Each goClassRoom type is invoked and checked against the
 * activity it starts and the teacherdata extra it passes on. The voice room is then built from its
 * own intent, and its bridge's gobackAction must finish it.
 */
package com.syrivik.student.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syrivik.student.R;
import com.syrivik.student.ui.activity.video.ChatOneToOneActivity;
import com.syrivik.student.ui.activity.video.ChatSpeciActivity;
import com.syrivik.student.ui.activity.video.OneToOnePlayBackActivity;
import com.syrivik.student.ui.activity.video.ShengWangChartActivity;
import com.syrivik.student.ui.activity.video.SpecPlayBackActivity;
import com.syrivik.student.ui.activity.web.WebActivity;
import com.syrivik.student.widet.CustomWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

/** The classroom entries of the H5 pages (WebActivity's myObj.goClassRoom) and the voice-class page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class EntryTest {

    /**
     * CustomWebView wraps a platform WebView returned by getView. That WebView's shadow holds the
     * objects added with addJavascriptInterface, looked up here by name.
     */
    private static Object bridge(android.app.Activity a, int webViewId) {
        CustomWebView web = a.findViewById(webViewId);
        return shadowOf((android.webkit.WebView) web.getView()).getJavascriptInterface("myObj");
    }

    /**
     * Waits for the next started intent and then takes it off the queue, so consecutive calls see
     * each navigation exactly once.
     */
    private static Intent next(ShadowActivity web) throws Exception {
        LiveSupport.waitFor("next screen", () -> web.peekNextStartedActivity() != null);
        return web.getNextStartedActivity();
    }

    @Test
    public void goClassRoomOpensEachClassroomAndTheVoicePageGoesBack() throws Exception {
        LiveSupport.login();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "http://tutor.example/h5/course.html");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, start).setup().get();
        Object myObj = bridge(page, R.id.webView);
        // The bridge's class is not referenced by type, so its method is looked up by name with
        // three String parameters.
        Method goClassRoom = myObj.getClass().getMethod("goClassRoom", String.class, String.class, String.class);
        ShadowActivity web = shadowOf(page);

        Class<?>[] screens = {ChatOneToOneActivity.class, ChatSpeciActivity.class, OneToOnePlayBackActivity.class, SpecPlayBackActivity.class};
        // Types 1 to 4 map to screens[type - 1], and the third argument is the course-student id;
        // for example, type 2 sends 1002.
        for (int type = 1; type <= 4; type++) {
            goClassRoom.invoke(myObj, "", String.valueOf(type), String.valueOf(1000 + type));
            Intent opened = next(web);
            assertEquals(screens[type - 1].getName(), opened.getComponent().getClassName());
            String data = opened.getStringExtra("teacherdata");
            if (type <= 2) {   // the live lessons get the server's enterCourse reply
                // For type 1 the expected channel is course101, and for type 2 it is course102.
                assertEquals("course10" + type, new JSONObject(data).getJSONObject("result").getString("channelName"));
            } else {           // the replays get the playback request they post themselves
                // For example, type 3 carries courseStudentId 1003 inside its params.
                assertEquals(1000 + type, new JSONObject(data).getJSONObject("params").getInt("courseStudentId"));
            }
        }
        // Type 6 opens the one-to-one screen again, this time with IsAnswer set to true.
        goClassRoom.invoke(myObj, "", "6", "1001");
        Intent answer = next(web);
        assertEquals(ChatOneToOneActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra("IsAnswer", false));

        // The two-argument overload takes a type and a page address, and type 5 leads to the voice
        // screen.
        myObj.getClass().getMethod("goClassRoom", String.class, String.class).invoke(myObj, "5", "http://tutor.example/h5/voice.html");
        Intent voice = next(web);
        assertEquals(ShengWangChartActivity.class.getName(), voice.getComponent().getClassName());
        ShengWangChartActivity room = Robolectric.buildActivity(ShengWangChartActivity.class, voice).setup().get();
        CustomWebView roomPage = room.findViewById(R.id.webview);
        // The voice room must load exactly the address it was given in the intent.
        assertEquals("http://tutor.example/h5/voice.html", shadowOf((android.webkit.WebView) roomPage.getView()).getLastLoadedUrl());
        Object voiceObj = bridge(room, R.id.webview);
        voiceObj.getClass().getMethod("gobackAction").invoke(voiceObj);
        // gobackAction finishes the room by itself, so isFinishing is true without any back press.
        assertTrue(room.isFinishing());
    }
}
