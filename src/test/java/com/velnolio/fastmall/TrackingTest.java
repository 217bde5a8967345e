package com.velnolio.fastmall;

import com.velnolio.fastmall.utils.Paths;
import com.velnolio.fastmall.utils.Tracking;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrackingTest extends AppTestSupport {

    private String phone7() {
        synchronized (backend.actions) {
            return backend.actions.stream().filter(action -> action.startsWith("phone-7:")).collect(Collectors.toList()).toString();
        }
    }

    @Test
    public void actionsLoggedWhileTheServerIsDownAreUploadedAfterAConfirmedOne() throws Exception {
        File log = new File(Paths.LOCAL_FILES_DIRECTORY + "phone-7");
        System.setProperty("fastmall.gateway", "http://localhost:1/gateway?json_param=");
        new Tracking("phone-7").trackMallOpen(1);
        waitUntil(() -> log.length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").startsWith("open_mall-1--"));
        assertEquals("[]", phone7());

        System.setProperty("fastmall.gateway", backend.gatewayUrl());
        new Tracking("phone-7").trackShakeForRestrooms(1);
        waitUntil(() -> phone7().contains("open_mall"));
        assertTrue(phone7().startsWith("[phone-7:shake_for_restrooms-1-, phone-7:open_mall-1--"));
        assertFalse(log.exists());
    }
}
