/*
 * Drives the native side of the JS bridge the way an H5 page would, using H5's helpers. Each test
 * posts a handler message into the BridgeWebView, runs the main looper, and reads the envelope
 * (code, message, data) that native code evaluates back into the page. setUp opens a fresh WebPage
 * for every test. Permission dialogs and activities started for a result are answered through
 * Robolectric shadows, so the order is always: post, then answer the dialog or activity, then read
 * the answer. Contacts is a fake provider that stands in for the system contacts.
 */
package com.evvemex.jsbridge;

import static com.evvemex.jsbridge.H5.answer;
import static com.evvemex.jsbridge.H5.await;
import static com.evvemex.jsbridge.H5.call;
import static com.evvemex.jsbridge.H5.open;
import static com.evvemex.jsbridge.H5.post;
import static com.evvemex.jsbridge.H5.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.evvemex.jsbridge.page.BottomTabTemplatePage;
import com.evvemex.jsbridge.page.WebPage;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Robolectric runs every test, so activities, permissions, the package manager and the WebView are
 * shadows whose state the tests set and read directly.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Rebuilt in setUp for each test, so stored state such as a granted permission or a pushed
     * activity does not carry over between tests.
     */
    private WebPage page;
    /**
     * Found by the webView id; H5.web takes its child at index 1 as the BridgeWebView that the
     * messages go through.
     */
    private WebViewContainer container;

    @Before
    public void setUp() {
        page = open("http://127.0.0.1/h5/index.html");
        container = page.findViewById(R.id.webView);
    }

    /**
     * Grants at application level, which is where the shadow permission checks look, so the page's
     * later checks find the permissions held.
     */
    private void grant(String... permissions) {
        shadowOf(page.getApplication()).grantPermissions(permissions);
    }

    /** Answers the system's permission dialog that the page's activity shows, as a user would. */
    private void answerPermission(int result) {
        // The request is made only after the posted message is handled on the main looper, so the
        // last request stays null until await has idled it.
        await(() -> shadowOf(page).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // Grants before delivering the result, so a handler that checks the permission again in
        // its callback finds it held.
        if (result == PackageManager.PERMISSION_GRANTED) grant(request.requestedPermissions);
        // Gives one result per requested permission, all alike; for camera and storage asked
        // together a refusal is {DENIED, DENIED}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The activity that the page started for a result answers with resultCode and data. */
    private Intent result(int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the entry it returns, so each call uses up one
        // started activity; callers await a peek first when the start follows looper work.
        Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
        // receiveResult delivers to the page's onActivityResult with the request code of the
        // matching start, which is how the pending bridge callback gets its answer.
        shadowOf(page).receiveResult(started, resultCode, data);
        // Returned so that tests can check how the page started the activity, such as its action.
        return started;
    }

    @Test
    public void unknownNameAnswers404() {
        // A handler name that nothing is registered for still gets an answer, with code 404 and a
        // fixed message, rather than staying without a reply.
        JsonObject answer = call(container, "no.such", null);
        assertEquals(404, answer.get("code").getAsInt());
        assertEquals("接口未找到", answer.get("message").getAsString());
    }

    @Test
    public void systemInfo() {
        JsonObject data = call(container, "system.info", null).getAsJsonObject("data");
        assertEquals("android", data.get("platform").getAsString());
        assertEquals(35, data.get("sdkIni").getAsInt());
        assertEquals(1, data.get("versionCode").getAsInt());
        assertEquals("1.0", data.get("versionName").getAsString());
        // Only positivity is checked, since the width comes from the emulated display.
        assertTrue(data.get("width").getAsInt() > 0);
    }

    @Test
    public void storageKeepsJsonByKey() {
        // The value goes in as a JSON object, not as a string, and get hands back the same JSON
        // text under data.
        assertEquals(200, call(container, "nativeStorage.set", "{\"key\":\"cart\",\"value\":{\"n\":[1,2]}}").get("code").getAsInt());
        assertEquals("{\"n\":[1,2]}", call(container, "nativeStorage.get", "{\"key\":\"cart\"}").get("data").toString());
        call(container, "nativeStorage.remove", "{\"key\":\"cart\"}");
        // JsonObject.get returns null only when the member is absent, so after remove the answer
        // has no data field at all.
        assertNull(call(container, "nativeStorage.get", "{\"key\":\"cart\"}").get("data"));
    }

    @Test
    public void signDependsOnValuesAndKeyNotOrder() {
        // The signature covers both values, one a string and one a number, and comes back as 32
        // characters.
        String sign = call(container, "sign.string", "{\"a\":\"1\",\"b\":2}").get("data").getAsString();
        assertEquals(32, sign.length());
        // Same pairs in another key order give the same signature, so the keys must be put in a
        // fixed order before signing.
        assertEquals(sign, call(container, "sign.string", "{\"b\":2,\"a\":\"1\"}").get("data").getAsString());
        assertNotEquals(sign, call(container, "sign.string", "{\"a\":\"2\",\"b\":2}").get("data").getAsString());
        // Changing the stored sign key changes the signature of unchanged input, which shows the
        // key takes part in it.
        Sps.putEnsignkey(page, "other");
        assertNotEquals(sign, call(container, "sign.string", "{\"a\":\"1\",\"b\":2}").get("data").getAsString());
    }

    @Test
    public void pushThenPopBringsResultBack() {
        // The push answer arrives only when the pushed page returns, so the id is kept to read it
        // after the pop.
        String id = post(container, "page.push", "{\"url\":\"http://127.0.0.1/h5/detail.html\",\"backToPage\":\"main\"}");
        // The push starts its activity after looper work, so the test waits on a peek, which
        // leaves the entry in place.
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent pushed = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(WebPage.class.getName(), pushed.getComponent().getClassName());
        assertEquals("main", pushed.getStringExtra("backToPage"));

        // The pushed intent is built as its own activity to play the second page's side.
        WebPage second = Robolectric.buildActivity(WebPage.class, pushed).setup().get();
        // The pop carries its data back as the second page's result.
        post((WebViewContainer) second.findViewById(R.id.webView), "page.pop", "{\"picked\":7}");
        await(second::isFinishing);
        // Passing the second page's result code and intent back to the first one completes the
        // push callback with the pop's data, here picked = 7.
        shadowOf(page).receiveResult(pushed, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertEquals(7, answer(container, id).getAsJsonObject("data").get("picked").getAsInt());

        post(container, "page.push", "{\"url\":\"jsy://tabbar?index=3\"}");
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent tab = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(BottomTabTemplatePage.class.getName(), tab.getComponent().getClassName());
        assertEquals(3, tab.getIntExtra("index", 0));
    }

    /**
     * Answers the contacts queries of these tests with fixed rows and makes no changes: insert,
     * delete and update do nothing.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is a name and a phone; row i answers id i + 1.
         */
        static final String[][] ROWS = {{"张三", "13800000001"}, {"李四", "13800000002"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        /** Every phone row, or the one whose id (1-based) ends the uri. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection; MatrixCursor.addRow throws unless the
            // projection has exactly the two columns that each row holds.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A uri ending in .../data/2 gives id 2, so only row index 1 is added; a last segment
            // that is not all digits adds both rows.
            String id = uri.getLastPathSegment();
            for (int i = 0; i < ROWS.length; i++) {
                if (!TextUtils.isDigitsOnly(id) || id.equals(String.valueOf(i + 1))) cursor.addRow(ROWS[i]);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAfterPermission() {
        // Registered under the contacts authority, so the page's contact queries reach these rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String id = post(container, "contacts.gets", null);
        // The contacts list is read only after the permission dialog is answered, so the answer
        // comes after this line.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        JsonObject answer = answer(container, id);
        assertEquals(2, answer.getAsJsonArray("data").size());
        // Index 1 is the second fake row, so its phone is the one that row holds.
        assertEquals("13800000002", answer.getAsJsonArray("data").get(1).getAsJsonObject().get("phone").getAsString());

        // The permission was granted above, so no dialog is shown and the picker starts straight
        // away.
        id = post(container, "contacts.open", null);
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        // The picker answers with id 2, so the provider returns the second row and its name
        // becomes the answer's name.
        Intent picker = result(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/2")));
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("李四", answer(container, id).getAsJsonObject("data").get("name").getAsString());
    }

    @Test
    public void contactsRefused() {
        String id = post(container, "contacts.open", null);
        // Refusing the permission ends the call with 403 and a message asking for the contacts
        // permission, and no picker is started.
        answerPermission(PackageManager.PERMISSION_DENIED);
        JsonObject answer = answer(container, id);
        assertEquals(403, answer.get("code").getAsInt());
        assertEquals("请开启通讯录权限", answer.get("message").getAsString());
    }

    @Test
    public void locationWithAndWithoutFix() {
        // Granted first, so the handler reaches the location lookup instead of asking.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With no known fix the answer is code 500, with a nonzero error_code inside data.
        JsonObject none = call(container, "location", null);
        assertEquals(500, none.get("code").getAsInt());
        assertTrue(none.getAsJsonObject("data").get("error_code").getAsInt() != 0);

        LocationManager manager = page.getSystemService(LocationManager.class);
        // The provider is enabled and given a recent last known fix, which the handler returns as
        // longitude and latitude.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.47);
        fix.setLatitude(31.23);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        JsonObject data = call(container, "location", null).getAsJsonObject("data");
        assertEquals(121.47, data.get("longitude").getAsDouble(), 1e-9);
        assertEquals(31.23, data.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void imageFromAlbumOrCameraAsBase64AndForFileInput() throws Exception {
        // Only the types 1 (album) and 2 (camera) used below are answered; type 3 gets a parameter
        // error.
        assertEquals("参数错误", call(container, "getImage", "{\"type\":3}").get("message").getAsString());

        // A real 40x30 PNG on disk, so the album pick and the file input have an image to read.
        File file = File.createTempFile("picked", ".png");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera for ACTION_IMAGE_CAPTURE so that the capture intent resolves in the
        // shadow package manager.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as on a device, the public folders (DCIM) lie inside external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Type 2 asks for the camera, which needs permissions before anything starts.
        String id = post(container, "getImage", "{\"type\":2}");
        // camera and storage asked together, and granted: the camera opens once, after the dialog
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Intent capture = shadowOf(page).getNextStartedActivityForResult().intent;
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        // The camera is to write into this file provider uri instead of returning data.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.weltevan.jsy.fileprovider", output.getAuthority());
        // Writing the PNG through the resolver plays the camera's part, filling the file that the
        // page then reads.
        try (OutputStream out = page.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Data is null since the image is already in EXTRA_OUTPUT; the answer is a nonempty base64
        // string.
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(answer(container, id).get("data").getAsString().length() > 0);

        // Type 1 picks from the album without a permission dialog; the picked uri is the temp
        // file.
        id = post(container, "getImage", "{\"type\":1}");
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(answer(container, id).get("data").getAsString().length() > 0);

        Uri[][] chosen = new Uri[1][];
        // A one-element array lets the lambda store the chosen uris where the test can read them.
        ValueCallback<Uri[]> fileInput = value -> chosen[0] = value;
        shadowOf(web(container)).getWebChromeClient().onShowFileChooser(web(container), fileInput, null);
        // Item 0 of the chooser dialog leads to an activity started for a result, whose uri
        // reaches the WebView's file input.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        result(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Uri.fromFile(file), chosen[0][0]);

        // Cancelling the dialog must still call the WebView's callback, with null, or the page's
        // file input would keep waiting; answered turns true only on that null.
        boolean[] answered = {false};
        shadowOf(web(container)).getWebChromeClient().onShowFileChooser(web(container), value -> answered[0] = value == null, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        await(() -> answered[0]);
    }

    @Test
    public void cameraRefused() {
        // Refusing the camera and storage permissions ends the call with 403 and opens no camera.
        String id = post(container, "getImage", "{\"type\":2}");
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(403, answer(container, id).get("code").getAsInt());
    }

    @Test
    public void installedTellsWhetherWeChatIs() {
        // The answer is an int, 0 or 1, that tells whether the package is installed.
        assertEquals(0, call(container, "installed", null).getAsJsonObject("data").get("installed").getAsInt());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing the package in the shadow package manager turns the same call's answer to 1.
        shadowOf(page.getPackageManager()).installPackage(weChat);
        assertEquals(1, call(container, "installed", null).getAsJsonObject("data").get("installed").getAsInt());
    }

    @Test
    public void reload() {
        post(container, "page.reload", null);
        // The reload runs after looper work, so the test waits until the WebView has been reloaded
        // exactly once.
        await(() -> shadowOf(web(container)).getReloadInvocations() == 1);
    }

    @Test
    public void nativeCallsThePage() {
        // After a page load the bridge script is evaluated into the WebView, defining
        // window.WebViewJavascriptBridge.
        shadowOf(web(container)).performSuccessfulPageLoadClientCallbacks();
        container.loadUrl("http://127.0.0.1/h5/next.html");
        await(() -> H5.evaluated(container).contains("window.WebViewJavascriptBridge={"));

        String[] got = new String[1];
        // A native call to a page handler goes out with a callbackId; the page answers with a
        // message whose responseId is that id, and the native callback then gets responseData.
        container.callHandler("viewWillAppear", "{}", data -> got[0] = data);
        await(() -> H5.evaluated(container).contains("viewWillAppear"));
        JsonObject call = H5.message(container);
        JsonObject reply = new JsonObject();
        reply.add("responseId", call.get("callbackId"));
        reply.addProperty("responseData", "appeared");
        H5.send(container, reply.toString());
        await(() -> "appeared".equals(got[0]));

        // A javascript: url is evaluated without its prefix, and the callback gets the raw result,
        // quotes included.
        container.loadUrl("javascript:document.title", data -> got[0] = data);
        assertEquals("document.title", H5.evaluated(container));
        shadowOf(web(container)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"首页\"");
        assertEquals("\"首页\"", got[0]);
    }
}
