package com.oblerex.lpromis5.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.Button;


import com.oblerex.lpromis5.mobile.mobileyzgt.MainActivity;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.PluginHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The takephoto action through the plugin that Cordova created, CustomCameraActivity, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCameraTest {
    private MainActivity main;
    private CustomCamera plugin;
    private final PluginHelper.Results callback = new PluginHelper.Results();
    private Intent started;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = PluginHelper.plugin(main, "CustomCamera");
    }

    /** Runs takephoto with args and opens the camera activity that the plugin started. */
    private CustomCameraActivity open(String args) throws Exception {
        plugin.execute("takephoto", args, callback);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CustomCameraActivity.class, started).setup().get();
    }

    /** Hands the finished camera activity's result back to Cordova. */
    private void answer(CustomCameraActivity camera) {
        assertTrue(camera.isFinishing());
        ShadowActivity shadow = shadowOf(camera);
        shadowOf(main).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    private void takePhoto(String args, byte[] picture) throws Exception {
        CustomCameraActivity camera = open(args);
        camera.onPictureTaken(picture, null);
        answer(camera);
    }

    /** A JPEG of a light ground with a dark rectangle. */
    private static byte[] jpeg(int width, int height, int left, int top, int right, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(left, top, right, bottom, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** The photo that the plugin answered with, checked against its Base64 copy. */
    private Bitmap photo() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        JSONObject result = callback.lastObject();
        String path = Uri.parse(result.getString("ImageUri")).getPath();
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertNotNull(photo);
        byte[] code = Base64.decode(result.getString("CodeString"), Base64.DEFAULT);
        Bitmap coded = BitmapFactory.decodeByteArray(code, 0, code.length);
        assertEquals(photo.getWidth() + "x" + photo.getHeight(), coded.getWidth() + "x" + coded.getHeight());
        return photo;
    }

    @Test
    public void takesAPhotoWithoutCrop() throws Exception {
        takePhoto("[\"\", 80, 640, 480, true, null]", jpeg(1280, 720, 100, 100, 200, 200));
        Bitmap photo = photo();
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
    }

    @Test
    public void noCameraIsAnError() throws Exception {
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        plugin.execute("takephoto", "[\"\", 80, 640, 480, false, null]", callback);
        assertEquals("没有检测到相机！", callback.last().getStrMessage());
    }

    @Test
    public void anUndecodablePictureACancelOrARefusedPermissionIsAnError() throws Exception {
        // Robolectric's camera hands the shutter's callback empty bytes.
        CustomCameraActivity camera = open("[\"\", 80, 640, 480, false, null]");
        ViewGroup layout = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) layout.getChildAt(i).performClick();
        }
        answer(camera);
        assertEquals(PluginResult.Status.ERROR.ordinal(), callback.last().getStatus());
        assertEquals("无法读取照片！", callback.last().getStrMessage());

        camera = open("[\"\", 80, 640, 480, false, null]");
        camera.onBackPressed();
        answer(camera);
        assertEquals("已取消拍照！", callback.last().getStrMessage());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        camera = open("[\"\", 80, 640, 480, false, null]");
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        camera.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        answer(camera);
        assertEquals("没有相机权限！", callback.last().getStrMessage());
    }

    @Test
    public void autoCropCutsToTheDarkShapeWithItsPadding() throws Exception {
        takePhoto("[\"\", 100, 1280, 720, false, \"AUTO\"]", jpeg(1280, 720, 400, 208, 800, 496));
        Bitmap photo = photo();
        int minX = photo.getWidth(), minY = photo.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                if (Color.red(photo.getPixel(x, y)) < 128) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // The whole 400x288 shape, with the margins of the blurred box padded on every side.
        assertEquals("400x288", (maxX - minX + 1) + "x" + (maxY - minY + 1));
        int right = photo.getWidth() - 1 - maxX, bottom = photo.getHeight() - 1 - maxY;
        assertEquals("16,14,15,17", minX + "," + minY + "," + right + "," + bottom);
    }

    @Test
    public void customCropTakesThePercentagesOfTheScaledPhoto() throws Exception {
        // 2560x1440 is scaled to 1280x720, then cut to 81.5% x 93% by the default crop.
        takePhoto("[\"\", 90, 1280, 720, false, \"CUSTOM\", null]", jpeg(2560, 1440, 0, 0, 10, 10));
        Bitmap photo = photo();
        assertEquals(1043, photo.getWidth());
        assertEquals(669, photo.getHeight());
    }
}
