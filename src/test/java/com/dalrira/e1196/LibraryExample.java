/*
 * Exercises the app's virtual-card store, QR code creator, reader and camera scanner, result
 * dialog, waiting animation and min/max text watchers in one Robolectric run, and prints one line
 * per step. Each asynchronous call reports through a callback that writes the shared static
 * s_reply. reply() clears that slot and then idles until a callback fills it, so each call here is
 * followed by reply() before the next one starts. LastCamera is installed as Camera's shadow, so
 * the camera the scanner opens can be reached and fed a synthetic preview frame.
 */
package com.dalrira.e1196;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrira.e1196.UI.Dialog.ResultDialogFragment;
import com.dalrira.e1196.VirtualCard.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvifen.xqrcode.*;
import com.ralvifen.xview.ViewTools.XMinMaxDecimalTextWatcher;
import com.ralvifen.xview.ViewTools.XMinMaxIntegerTextWatcher;
import com.ralvifen.xview.XMumProgress.XMumProgressDialog;
import com.ralvifen.xview.XMumProgress.XMumProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uses the library parts as a caller would and prints what each did.
 * Run it with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LibraryExample.LastCamera.class)
public class LibraryExample {
    /** Robolectric's camera, keeping the one opened last so that frames can be fed to it. */
    @Implements(Camera.class)
    public static class LastCamera extends ShadowCamera {
        /**
         * Set on every open() and read right after scanner.surfaceCreated; it stays null until a
         * camera is opened. Being static, it is shared with LibraryTest, which installs this same
         * shadow.
         */
        static Camera s_last;

        @Implementation
        protected static Camera open() {
            return s_last = ShadowCamera.open();
        }
    }

    /** A caller's scanner: keeps what it read and stops there. */
    public static class Scanner extends XQRCodeScannerFragment {
        @Override protected Cipher onCreateCipher() { return null; }
        /**
         * Returns true after a failed frame and false after a decoded one, which fits the class's
         * rule of reading until one code is found and then stopping.
         */
        @Override protected boolean onDecodeFailed(Bitmap frame) { return true; }
        @Override protected boolean onDecodeSucceed(Bitmap frame, Result result, String text) {
            s_reply = "onDecodeSucceed \"" + text + "\"";
            return false;
        }
    }

    /**
     * The one slot every callback here writes; typed Object because it carries card lists, bitmaps
     * and strings in turn.
     */
    private static Object s_reply;

    @Test
    public void run() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        long now = System.currentTimeMillis();
        EVirtualCardManager cards = EVirtualCardManager.Instance(activity);
        // It loads the cards on a thread and takes them on the main looper; until then it has none.
        idle(500);
        EDBOperateResultHandler saved = new EDBOperateResultHandler() {
            @Override public void onSucceed(Object result) { s_reply = result; }
        };
        // "forever" has end time 0 and survives the reload below, as LibraryTest's card rules also
        // expect.
        cards.addVirtualCard(new EVirtualCard("forever", now, 0, "00:11:22:33:44:01"), saved);
        reply();
        // Ends 30 s from now; LibraryTest expects such a card, with a minute or less left, to be
        // stored but not listed as available.
        cards.addVirtualCard(new EVirtualCard("half-minute", now, now + 30000, null), saved);
        reply();
        cards.addVirtualCard(new EVirtualCard("expired", 0, now - 60000, null), saved);
        reply();
        // The 500 ms idle above matters here: before the load finishes, getAvailableVirtualCards
        // returns null (LibraryTest asserts this), and names() would then fail on it.
        say("cards: added 3, available " + names(cards.getAvailableVirtualCards()));
        // A separate EDBManager queries the stored rows directly; its list comes back through the
        // same handler, and the expired card is missing from it.
        new EDBManager(activity).queryVirtualCard(saved);
        say("cards: loaded again, expired dropped: " + names(reply()));

        // The creator gets an encrypting cipher, and the reader further down decrypts with a
        // cipher built from the same key.
        new XQRCodeCreator(cipher(Cipher.ENCRYPT_MODE)).createQRCodeImage("encrypted", 200, 200, null,
                new XQRCodeCreatorHandler() {
                    @Override public void onFinished(Bitmap image) { s_reply = image; }
                }, true);
        Bitmap secret = (Bitmap) reply();
        // trim() is needed because the decrypted text comes back padded with spaces to the 16-byte
        // AES block: "encrypted" has 9 characters and gains 7 spaces.
        XQRCodeReaderHandler decoded = new XQRCodeReaderHandler() {
            @Override public void onSucceed(Bitmap frame, Result result, String text) {
                s_reply = "onSucceed \"" + text.trim() + "\"";
            }
        };
        // With a null cipher the code's text is read as is; the bytes form a 200x200 luminance
        // image, one byte per pixel.
        new XQRCodeReader(null).decodeQRCodeData(qrBytes("plain", 200), 200, 200, decoded);
        say("reader: camera bytes -> " + reply());
        new XQRCodeReader(cipher(Cipher.DECRYPT_MODE)).readQRCodeImage(secret, decoded);
        say("reader with a cipher: bitmap -> " + reply());

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        XQRCodeScannerFragment scanner = new Scanner();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, scanner).commitNow();
        idle(100);
        View view = scanner.getView().findViewById(R.id.qrcode_scanner_surface);
        // Android's holder tells the surface's frame and calls back once the surface exists;
        // Robolectric's does neither.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Rect getSurfaceFrame() {
                return new Rect(0, 0, view.getWidth(), view.getHeight());
            }
        };
        scanner.surfaceCreated(holder);
        ShadowCamera camera = shadowOf(LastCamera.s_last);
        // A 640x480 NV21 frame, the code inside the framing rectangle (x 61..388, y 60..420 here).
        byte[] data = new byte[640 * 480 * 3 / 2];
        // -1 is 0xFF, so the whole luminance plane starts out white. The buffer is 640x480
        // luminance plus half as much chroma, 460800 bytes in all.
        java.util.Arrays.fill(data, (byte) -1);
        byte[] code = qrBytes("camera frame", 200);
        // Copies each of the code's 200 rows into the luminance plane at columns 120 to 319 and
        // rows 140 to 339. For example, row 0 starts at 140 * 640 + 120 = 89720.
        for (int row = 0; row < 200; row++)
            System.arraycopy(code, row * 200, data, (140 + row) * 640 + 120, 200);
        // Hands the frame to the preview callback the scanner set; the decoded text arrives
        // through Scanner.onDecodeSucceed.
        camera.invokePreviewCallback(data);
        say("scanner: previewing " + camera.isPreviewing() + ", autofocus " + camera.hasRequestedAutoFocus()
                + "; frame -> " + reply());
        scanner.surfaceDestroyed(holder);
        say("scanner: surface gone, camera released " + camera.isReleased());

        ResultDialogFragment.ResultCallback clicked = new ResultDialogFragment.ResultCallback() {
            @Override public void onClickPositiveButton() { s_reply = "OK -> positive"; }
            @Override public void onClickNegativeButton() { s_reply = "Cancel -> negative"; }
        };
        // Makes two passes: the positive button on a dialog given a name and dates, then the
        // negative button on a dialog given only a text.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            ResultDialogFragment result = new ResultDialogFragment();
            if (button == AlertDialog.BUTTON_POSITIVE) result.setResult("Ann", "1 March", "31 March");
            else result.setResult("not a card");
            result.setResultCallback(clicked);
            result.show(activity.getSupportFragmentManager(), "result");
            idle(100);
            AlertDialog dialog = (AlertDialog) result.getDialog();
            // Only visible views are collected, so the printed text shows which layout the chosen
            // setResult filled.
            String shown = text(dialog, R.id.result_dialog_name_text, R.id.result_dialog_start_time_text,
                    R.id.result_dialog_end_time_text, R.id.result_dialog_unknown_result_text);
            dialog.getButton(button).performClick();
            say("result dialog:" + shown + "; " + reply() + ", showing " + dialog.isShowing());
        }

        XMumProgressView waiting = new XMumProgressView(activity);
        activity.addContentView(waiting, new android.view.ViewGroup.LayoutParams(-2, -2));
        XMumProgressDialog dialog = new XMumProgressDialog(activity);
        dialog.show();
        idle(100);
        // Android's window manager then gives the dialog's window the focus.
        ((ShadowViewRootImpl) Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        idle(300);
        AnimationDrawable inView = animation(waiting);
        AnimationDrawable inDialog = animation(dialog.getWindow().getDecorView());
        say("waiting view and dialog shown: running " + inView.isRunning() + ", " + inDialog.isRunning());
        waiting.setVisibility(View.GONE);
        dialog.dismiss();
        idle(100);
        say("waiting view and dialog hidden: running " + inView.isRunning() + ", " + inDialog.isRunning());

        EditText number = new EditText(activity), decimal = new EditText(activity);
        number.addTextChangedListener(new XMinMaxIntegerTextWatcher(1, 100));
        decimal.addTextChangedListener(new XMinMaxDecimalTextWatcher(0.5, 10));
        // By LibraryTest's rules, "250" becomes "100" and "10.0", "0" becomes "1" and "0.5", and
        // "5" stays. "" becomes the lower bounds "1" and "0.5".
        for (String typed : new String[] {"250", "0", "5", ""}) {
            number.setText(typed);
            decimal.setText(typed);
            say("watchers 1..100 and 0.5..10: \"" + typed + "\" -> \"" + number.getText() + "\" and \""
                    + decimal.getText() + "\"");
        }
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** Waits for a callback's reply, letting the main looper run. */
    private static Object reply() throws InterruptedException {
        // Clearing the slot first means only a callback that runs during this wait counts. The
        // wait is up to 500 rounds of 10 ms, about 5 s plus the looper work, before it gives up.
        s_reply = null;
        for (int i = 0; i < 500 && s_reply == null; i++) idle(10);
        if (s_reply == null) throw new AssertionError("no reply");
        return s_reply;
    }

    @SuppressWarnings("unchecked")
    private static String names(Object cards) {
        // Expects a List of EVirtualCard and prints their uuids, the first constructor argument,
        // for example [forever].
        return ((List<EVirtualCard>) cards).stream().map(EVirtualCard::getUuid).toList().toString();
    }

    private static String text(AlertDialog dialog, int... ids) {
        String shown = "";
        for (int id : ids) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.isShown()) shown += " \"" + view.getText() + "\"";
        }
        return shown;
    }

    private static AnimationDrawable animation(View parent) {
        return (AnimationDrawable) parent.findViewById(R.id.progress_waiting_img).getBackground();
    }

    private static Cipher cipher(int mode) throws Exception {
        // ECB without padding needs input in whole 16-byte blocks, hence the spaces seen after
        // decrypting; the 16-character key makes this AES-128.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec("example key 1234".getBytes("UTF-8"), "AES"));
        return cipher;
    }

    /** A QR code of the text, black on white, as a camera's luminance bytes (zxing's QRCodeWriter). */
    static byte[] qrBytes(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] bytes = new byte[size * size];
        // Bytes are row-major: byte i is pixel (i % size, i / size), so for size 200 byte 401 is x
        // 1, y 2. A set module becomes 0 (black) and all others 0xff (white).
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (matrix.get(i % size, i / size) ? 0 : 0xff);
        return bytes;
    }

    private static void idle(long millis) throws InterruptedException {
        // Sleeping first gives background threads real time; idleFor then moves the paused main
        // looper's clock by the same amount and runs whatever has come due.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
