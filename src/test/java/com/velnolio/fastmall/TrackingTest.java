/*
 * Tests how Tracking delivers actions. While the gateway is unreachable, an action is appended to
 * a local log named after the device id. The next action that the server accepts makes the log
 * reach the backend, whose processTracking stores each line under the device id, and the local
 * file is then gone. actionsOf picks one device's entries from everything the backend stored.
 */
package com.velnolio.fastmall;

import com.velnolio.fastmall.utils.Paths;
import com.velnolio.fastmall.utils.Tracking;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrackingTest extends AppTestSupport {

    private List<String> actionsOf(String device) {
        // Streaming a Collections.synchronizedList needs its lock to be held by hand. Without it,
        // an add from a backend handler thread could throw ConcurrentModificationException.
        synchronized (backend.actions) {
            return backend.actions.stream().filter(action -> action.startsWith(device + ":")).collect(Collectors.toList());
        }
    }

    private String phone7() {
        return actionsOf("phone-7").toString();
    }

    @Test
    public void actionsLoggedWhileTheServerIsDownAreUploadedAfterAConfirmedOne() throws Exception {
        File log = new File(Paths.LOCAL_FILES_DIRECTORY + "phone-7");
        System.setProperty("fastmall.gateway", "http://localhost:1/gateway?json_param=");
        new Tracking("phone-7").trackMallOpen(1);
        waitUntil(() -> log.length() > 0);
        // The local log line starts with the action and objID. The backend later prefixes
        // "phone-7:" to each uploaded line.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").startsWith("open_mall-1--"));
        assertEquals("[]", phone7());

        System.setProperty("fastmall.gateway", backend.gatewayUrl());
        new Tracking("phone-7").trackShakeForRestrooms(1);
        waitUntil(() -> phone7().contains("open_mall"));
        // The confirmed shake_for_restrooms is stored before the uploaded open_mall line, so the
        // log is handled only after a call succeeds.
        assertTrue(phone7().startsWith("[phone-7:shake_for_restrooms-1-, phone-7:open_mall-1--"));
        // The local log is deleted once it has been uploaded.
        assertFalse(log.exists());
    }

    @Test
    public void actionsFiredTogetherArriveEachWithItsOwnValues() throws Exception {
        Tracking tracking = new Tracking("phone-8");
        List<String> sent = new ArrayList<String>();
        for (int i = 1; i <= 50; i++) {
            // 50 rounds of two calls give 100 concurrent actions. The notes carry '#', '&' and
            // spaces, which must survive URL encoding. For example, i=3 gives
            // "phone-8:store_search-3-name:Toys #3 & More|pointid:203|floorid:11".
            tracking.trackStoreSearch(i, 200 + i, 11, "Toys #" + i + " & More");
            tracking.trackMallOpen(i);
            sent.add("phone-8:store_search-" + i + "-name:Toys #" + i + " & More|pointid:" + (200 + i) + "|floorid:11");
            sent.add("phone-8:open_mall-" + i + "-");
        }
        waitUntil(() -> actionsOf("phone-8").size() >= sent.size());
        List<String> arrived = actionsOf("phone-8");
        // Arrival order is not fixed, so both lists are sorted. Equality then shows that no action
        // was lost, duplicated, or given another call's values.
        Collections.sort(sent);
        Collections.sort(arrived);
        assertEquals(sent, arrived);
    }
}
