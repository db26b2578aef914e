/*
 * Checks what LibraryExample prints, then the finer rules behind it: which card end times survive
 * a query or count as available, when the reader fails or yields no text, the camera's framing
 * arithmetic and the finder's dimming. The tests share the static s_reply slot, which callbacks
 * fill and reply() reads, so reply() must follow each asynchronous call. setUp builds a fresh
 * FragmentActivity and registers camera 0 before each test, and LibraryExample.LastCamera supplies
 * the camera that was opened.
 */
package com.dalrira.e1196;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.*;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.*;
import android.widget.*;

import com.dalrira.e1196.UI.Dialog.ResultDialogFragment;
import com.dalrira.e1196.VirtualCard.*;
import com.google.zxing.Result;
import com.ralvifen.xqrcode.*;
import com.ralvifen.xview.ViewTools.*;
import com.ralvifen.xview.XMumProgress.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The library parts, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LibraryExample.LastCamera.class)
public class LibraryTest {
    public static class Scanner extends XQRCodeScannerFragment {
        @Override protected Cipher onCreateCipher() { return null; }
        @Override protected boolean onDecodeFailed(Bitmap frame) { return true; }
        /**
         * Unlike LibraryExample's scanner, this one stores the text untrimmed, so the assertion
         * compares it exactly.
         */
        @Override protected boolean onDecodeSucceed(Bitmap frame, Result result, String text) {
            s_reply = text;
            return false;
        }
    }

    private static Object s_reply;
    private final EDBOperateResultHandler m_db = new EDBOperateResultHandler() {
        @Override public void onSucceed(Object result) { s_reply = result; }
    };
    private final XQRCodeReaderHandler m_decoded = new XQRCodeReaderHandler() {
        @Override public void onSucceed(Bitmap frame, Result result, String text) {
            // A decoded code with a null text is reported along with the code's raw text; this is
            // how the decrypting test tells "read, but no message" apart.
            s_reply = text != null ? text : "no message for " + result.getText();
        }
        @Override public void onFailed(Bitmap frame) {
            // Reports the failed frame's size, for example "120x80" for the blank bitmap.
            s_reply = frame.getWidth() + "x" + frame.getHeight();
        }
    };
    private FragmentActivity m_activity;

    @Before
    public void setUp() {
        m_activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Without a registered camera info there is no camera 0 for the scanner or CameraManager
        // to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Test
    public void cardsAddedAreLoadedAgain() throws Exception {
        // asked and added to before its load has finished
        EVirtualCardManager cards = EVirtualCardManager.Instance(m_activity);
        // Asked straight after Instance, before the background load has finished, the available
        // list is null.
        assertNull(cards.getAvailableVirtualCards());
        assertTrue(cards.addVirtualCard(new EVirtualCard("ann", 0, 0, "00:11:22:33:44:01"), m_db));
        reply();
        // Instance is called again, and loaded() waits for the load flag; the card read back is
        // expected to carry id 1.
        EVirtualCard again =
                loaded(EVirtualCardManager.Instance(m_activity)).getAvailableVirtualCards().get(0);
        assertEquals("ann 1 00:11:22:33:44:01",
                again.getUuid() + " " + again.getId() + " " + again.getTargetMac());
    }

    @Test
    public void readerDecodesCameraBytesAndBitmapsWithACipher() throws Exception {
        byte[] plain = LibraryExample.qrBytes("plain", 200);
        new XQRCodeReader(null).decodeQRCodeData(plain, 200, 200, m_decoded);
        assertEquals("plain", reply());
        // Grey 150 modules on 250 white: the reader must still find the code at this lower
        // contrast.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (plain[i] == 0 ? 150 : 250); // grey on white
        new XQRCodeReader(null).decodeQRCodeData(plain, 200, 200, m_decoded);
        assertEquals("plain", reply());
        // A 240x200 image, not square, must still read back.
        new XQRCodeCreator(cipher(Cipher.ENCRYPT_MODE)).createQRCodeImage("secret", 240, 200, null,
                new XQRCodeCreatorHandler() {
                    @Override public void onFinished(Bitmap image) { s_reply = image; }
                }, true);
        new XQRCodeReader(cipher(Cipher.DECRYPT_MODE)).readQRCodeImage((Bitmap) reply(), m_decoded);
        // "secret" has 6 characters, so 10 spaces complete the one 16-byte block.
        assertEquals("secret          ", reply()); // padded with spaces to the cipher's block
    }

    @Test
    public void scannerPreviewsWithAutofocusAndDecodesAFrame() throws Exception {
        Scanner scanner = new Scanner();
        m_activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, scanner).commitNow();
        idle(100);
        View view = scanner.getView().findViewById(R.id.qrcode_scanner_surface);
        SurfaceHolder holder = holder(view.getWidth(), view.getHeight());
        scanner.surfaceCreated(holder);
        ShadowCamera camera = shadowOf(LibraryExample.LastCamera.s_last);
        // surfaceCreated alone must start the preview and request autofocus.
        assertTrue(camera.isPreviewing() && camera.hasRequestedAutoFocus());
        camera.invokeAutoFocusCallback(true, LibraryExample.LastCamera.s_last);
        idle(2000);
        // Two seconds after a successful autofocus, a new autofocus request is expected to be
        // pending again.
        assertTrue(camera.hasRequestedAutoFocus());
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) -1);
        byte[] code = LibraryExample.qrBytes("scanned", 200);
        // Uses the same placement as LibraryExample: rows 140 to 339 and columns 120 to 319 of the
        // 640x480 luminance plane, inside the framing rectangle.
        for (int row = 0; row < 200; row++)
            System.arraycopy(code, row * 200, frame, (140 + row) * 640 + 120, 200);
        camera.invokePreviewCallback(frame);
        assertEquals("scanned", reply());
        scanner.surfaceDestroyed(holder);
        idle(2000);
        // After surfaceDestroyed and 2 s, the camera must be released with no autofocus request
        // left pending.
        assertTrue(camera.isReleased() && !camera.hasRequestedAutoFocus());
    }

    @Test
    public void resultDialogShowsFieldsOrTextAndCallsBack() throws Exception {
        ResultDialogFragment fields = new ResultDialogFragment(), text = new ResultDialogFragment();
        fields.setResult("Ann", "1 March", "31 March");
        // The one-argument setResult, called after the three-argument one, decides the layout:
        // only the text is shown, as the expected string proves.
        text.setResult("Ann", "1 March", "31 March");
        text.setResult("not a card");
        // Each expected string is the visible texts in order, followed by the name of the callback
        // that the click reached.
        assertEquals("Ann 1 March 31 March positive", shownAndClicked(fields, Dialog.BUTTON_POSITIVE));
        assertEquals("not a card negative", shownAndClicked(text, Dialog.BUTTON_NEGATIVE));
    }

    @Test
    public void waitingAnimationRunsWhileShown() throws Exception {
        XMumProgressView view = new XMumProgressView(m_activity);
        m_activity.addContentView(view, new ViewGroup.LayoutParams(-2, -2));
        XMumProgressDialog dialog = new XMumProgressDialog(m_activity);
        dialog.show();
        idle(100);
        View window = dialog.getWindow().getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(window.getViewRootImpl())).callWindowFocusChanged(true);
        // The 300 ms after the focus change give both animations time to start.
        idle(300);
        AnimationDrawable inView = animation(view), inDialog = animation(window);
        assertTrue(inView.isRunning() && inDialog.isRunning());
        view.setVisibility(View.GONE);
        dialog.dismiss();
        idle(300);
        // Both animations must stop: the view's once it is gone, and the dialog's once it is
        // dismissed.
        assertFalse(inView.isRunning() || inDialog.isRunning());
    }

    @Test
    public void watchersSetOutOfRangeInputBackToTheBound() {
        EditText number = new EditText(m_activity), decimal = new EditText(m_activity);
        number.addTextChangedListener(new XMinMaxIntegerTextWatcher(1, 100));
        decimal.addTextChangedListener(new XMinMaxDecimalTextWatcher(0.1, 10));
        String seen = "";
        for (String typed : new String[] {"250", "0", "", "7"}) {
            number.setText(typed);
            decimal.setText(typed);
            seen += number.getText() + "/" + decimal.getText() + " ";
        }
        // Worked per input: "250" clamps to 100 and 10.0, "0" to 1 and 0.1, "" to the lower bounds
        // 1 and 0.1, and "7" is in range and kept.
        assertEquals("100/10.0 1/0.1 1/0.1 7/7 ", seen);
        // A lone "-" or "." cannot be parsed as a number yet, and the watchers must leave it for
        // the user to finish.
        number.setText("-"); // still being typed
        decimal.setText(".");
        assertEquals("-/.", number.getText() + "/" + decimal.getText());
    }

    // The rules the parts rest on.

    @Test
    public void endedCardsAreDroppedAndCardsWithAMinuteOrLessLeftAreNotAvailable() throws Exception {
        long now = System.currentTimeMillis();
        EDBManager db = new EDBManager(m_activity);
        String[] names = {"forever", "two minutes", "half a minute", "ended"};
        // End 0 stands for no end here; the other cards end in 2 minutes, in 30 s, and 1 s ago.
        long[] ends = {0, now + 120000, now + 30000, now - 1000};
        for (int i = 0; i < 4; i++) {
            db.insertVirtualCard(new EVirtualCard(names[i], now, ends[i], null), m_db);
            // Each insert is awaited before the next one, so the replies are not mixed up.
            reply();
        }
        db.queryVirtualCard(m_db);
        // The query drops only the card that has already ended.
        assertEquals("[forever, two minutes, half a minute]", names(reply()));
        // The available list also leaves out "half a minute", which has a minute or less left,
        // while "two minutes" stays.
        assertEquals("[forever, two minutes]",
                names(loaded(EVirtualCardManager.Instance(m_activity)).getAvailableVirtualCards()));
    }

    @Test
    public void decoderFailsWithoutACodeAndGivesNoMessageWhenItCannotDecrypt() throws Exception {
        XQRCodeReader reader = new XQRCodeReader(cipher(Cipher.DECRYPT_MODE));
        // A blank 120x80 bitmap holds no code, so onFailed fires with that frame.
        reader.readQRCodeImage(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888), m_decoded);
        assertEquals("120x80", reply());
        // A plain code given to a decrypting reader decodes, but yields no message text.
        reader.decodeQRCodeData(LibraryExample.qrBytes("not encrypted", 200), 200, 200, m_decoded);
        assertEquals("no message for not encrypted", reply());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void framingRectangleIsFiveEighthsOfTheSurfaceTurnedForTheCamera() {
        // 1080 × 5/8 = 675, the five eighths named in the test's title.
        assertEquals(675, CameraManager.findDesiredPreviewWidth(1080, 240, 1200));
        assertEquals(240, CameraManager.findDesiredPreviewWidth(320, 240, 1200));
        assertEquals(1200, CameraManager.findDesiredPreviewWidth(2000, 240, 1200));
        assertEquals(100, CameraManager.findDesiredPreviewWidth(1080, 100, 1200));
        // The expected rectangle is a 675-pixel square: left 202 is (1080 − 675) / 2 rounded down,
        // and it runs from top 311 to bottom 986.
        assertEquals(new Rect(202, 311, 877, 986),
                CameraManager.findDesiredPreviewRect(new Rect(0, 0, 1080, 1920)));
        // the 320x470 screen as the camera's 640x480 preview sees it, turned by 90 degrees
        CameraManager camera = new CameraManager(m_activity, holder(320, 470), null);
        // Succeeds because setUp registered camera 0.
        assertTrue(camera.openCamera());
        // The rectangle is in the preview's 640x480 landscape coordinates and measures 327 by 360.
        assertEquals(new Rect(77, 60, 404, 420), camera.getFramingRect());
        camera.startPreview(); // then paused and resumed
        camera.stopPreview();
        camera.startPreview();
        assertTrue(shadowOf(LibraryExample.LastCamera.s_last).isPreviewing());
        // the finder leaves the window (40, 57, 280, 297) clear and dims around it
        XQRCodeFinderView finder = new XQRCodeFinderView(m_activity);
        // Lays out the finder at the 320x470 screen size, so it can draw without a parent.
        finder.layout(0, 0, 320, 470);
        Bitmap drawn = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        finder.draw(new Canvas(drawn));
        // ORing the two pixels gives 0 only if both are fully transparent: one is on the window's
        // left edge column, the other is its bottom-right pixel.
        assertEquals(0, drawn.getPixel(40, 100) | drawn.getPixel(279, 296));
        // One pixel just outside each of the four edges must be black at alpha 0x60.
        for (int[] dimmed : new int[][] {{39, 100}, {280, 100}, {100, 56}, {100, 297}})
            assertEquals(0x60000000, drawn.getPixel(dimmed[0], dimmed[1]));
    }

    private static SurfaceHolder holder(int width, int height) {
        // Robolectric's fake holder reports no frame, so this one reports the size it was given.
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
        };
    }

    private String shownAndClicked(ResultDialogFragment result, int button) throws Exception {
        result.setResultCallback(new ResultDialogFragment.ResultCallback() {
            @Override public void onClickPositiveButton() { s_reply = "positive"; }
            @Override public void onClickNegativeButton() { s_reply = "negative"; }
        });
        result.show(m_activity.getSupportFragmentManager(), "result");
        idle(100);
        AlertDialog dialog = (AlertDialog) result.getDialog();
        String shown = "";
        for (int id : new int[] {R.id.result_dialog_name_text, R.id.result_dialog_start_time_text,
                R.id.result_dialog_end_time_text, R.id.result_dialog_unknown_result_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.isShown()) shown += view.getText() + " ";
        }
        dialog.getButton(button).performClick();
        shown += reply();
        // Returning "still showing" makes the assertion fail with a readable value if a click
        // leaves the dialog open.
        return dialog.isShowing() ? "still showing" : shown;
    }

    private static AnimationDrawable animation(View parent) {
        return (AnimationDrawable) parent.findViewById(R.id.progress_waiting_img).getBackground();
    }

    private static EVirtualCardManager loaded(EVirtualCardManager cards) throws Exception {
        // Polls the private m_bInit flag by reflection, up to 500 rounds of 10 ms, and fails if it
        // never turns true.
        Field init = EVirtualCardManager.class.getDeclaredField("m_bInit");
        init.setAccessible(true);
        for (int i = 0; i < 500; i++) {
            if (init.getBoolean(cards))
                return cards;
            idle(10);
        }
        throw new AssertionError("not loaded");
    }

    @SuppressWarnings("unchecked")
    private static String names(Object cards) {
        return ((List<EVirtualCard>) cards).stream().map(EVirtualCard::getUuid).toList().toString();
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        // A 16-byte key, so AES-128. It differs from LibraryExample's key; each class decrypts
        // only what it encrypted with its own key.
        cipher.init(mode, new SecretKeySpec("test key 1234567".getBytes("UTF-8"), "AES"));
        return cipher;
    }

    private static Object reply() throws InterruptedException {
        // Clears the slot first, so only a callback that runs during this wait counts;
        // assertNotNull fails after about 5 s.
        s_reply = null;
        for (int i = 0; i < 500 && s_reply == null; i++) idle(10);
        assertNotNull("no reply", s_reply);
        return s_reply;
    }

    private static void idle(long millis) throws InterruptedException {
        // Sleeps in real time for background threads, then advances the main looper's clock by the
        // same amount and runs what has come due.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
