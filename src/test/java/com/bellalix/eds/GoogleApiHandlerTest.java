/*
 * Checks that GoogleApiHandler hands a web service answer to the callback given to its
 * constructor, on the main looper, with the caller's object carried in the response. A geocode
 * call yields RESULT_OK with the parsed JSON, and an unknown endpoint yields RESULT_FAILED with no
 * object.
 */
package com.bellalix.eds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.os.Message;

import com.bellalix.data.GoogleApiHandler;
import com.bellalix.data.GoogleApiResponseObject;

import java.util.HashMap;

import org.junit.Test;

/** The Google web services' answers reach their callback on the main thread; a failure as one. */
public class GoogleApiHandlerTest extends AppTestBase {

    private Message answer;
    private Looper answeredOn;

    /**
     * answer is reset first so that an earlier call's message cannot end the wait. The message is
     * copied with Message.obtain because a looper recycles the original after dispatch, and the
     * callback's looper is recorded for the main-thread check.
     */
    private void call(String url, HashMap<String, String> params, Object callBackObj) {
        answer = null;
        new GoogleApiHandler(msg -> {
            answer = Message.obtain(msg);
            answeredOn = Looper.myLooper();
            return true;
        }).makeCall(params, url, callBackObj);
        waitFor("the answer", () -> answer != null);
        assertSame(Looper.getMainLooper(), answeredOn);
    }

    @Test
    public void geocoderAnswersAndFailures() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("latlng", "48.72,21.26");
        Object mine = new Object();
        call("https://maps.googleapis.com/maps/api/geocode/json?key=YOUR_API_KEY", params, mine);
        assertEquals(GoogleApiHandler.RESULT_OK, answer.what);
        GoogleApiResponseObject response = (GoogleApiResponseObject) answer.obj;
        assertSame(mine, response.getCallBackObj());
        assertEquals("OK", response.getResponse().getString("status"));
        // The third address component of the first result is the city.
        assertEquals("Košice", response.getResponse().getJSONArray("results").getJSONObject(0)
                .getJSONArray("address_components").getJSONObject(2).getString("long_name"));

        call("https://maps.googleapis.com/maps/api/nothing/json?key=YOUR_API_KEY", params, mine);
        assertEquals(GoogleApiHandler.RESULT_FAILED, answer.what);
        assertNull(answer.obj);
    }
}
