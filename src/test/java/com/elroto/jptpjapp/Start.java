package com.elroto.jptpjapp;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CaptureRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import yubo.cordova.plugin.flashlightcamera.FlashCameraActivity;

/**
 * The start, not part of the test run:
 * mvn -q test -Dtest=Start -Dfeature=F -Daction=A[,B] -Dargs=JSON [-Dpaired=addr=name,...] [-Dnearby=addr=name,...]
 * runs each action on the plugin that Cordova created for feature F; -Dcamera=Quality (or
 * -Dcamera= for none) opens FlashCameraActivity and presses its shutter instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String camera = System.getProperty("camera");
        if (camera != null) {
            FlashCameraActivity activity = host.camera(camera.isEmpty() ? null : Integer.valueOf(camera));
            CaptureRequest still = host.shoot(activity);
            System.out.println("still capture: JPEG quality " + still.get(CaptureRequest.JPEG_QUALITY));
            System.out.println("result: " + shadowOf(activity).getResultCode() + " " + shadowOf(activity).getResultIntent().getData());
            return;
        }
        host.pair(list("paired"));
        host.nearby(list("nearby"));
        for (String action : System.getProperty("action").split(",")) {
            host.execute(System.getProperty("feature"), action, System.getProperty("args", "[]"));
        }
        host.results.forEach(System.out::println);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("printed: " + host.printed());
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }
}
