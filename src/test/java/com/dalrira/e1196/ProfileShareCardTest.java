/*
 * Drives the profile and share-card screens end to end under Robolectric with native graphics.
 * Each test gets a fresh EAccessHost, launches the main screen and clicks through to the profile,
 * and from there to the share card, then checks what the screens show, store and produce. The
 * first test saves a name and pincode and reads them back after the screens and the service have
 * ended. The second walks the share card's time picker, its input cautions and the three QR dialog
 * buttons. The third rebuilds the expected card text and decrypts the QR code with a key built
 * from the id.
 */
package com.dalrira.e1196;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalrira.e1196.UI.Activity.MainActivity;
import com.dalrira.e1196.UI.Activity.ShareCardActivity;
import com.dalrira.e1196.UI.Activity.UserSettingsActivity;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.zxing.Result;
import com.ralvifen.xqrcode.XQRCodeReader;
import com.ralvifen.xqrcode.XQRCodeReaderHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The profile and its share card, reached from the main screen's person button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileShareCardTest {
    /**
     * Fields hold minutes only, so parsed times carry no seconds; the window checks in the second
     * test allow for this.
     */
    private final SimpleDateFormat m_format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * The restart step of the first test replaces this host, so the helpers read the field each
     * time instead of keeping a copy.
     */
    private EAccessHost m_host;

    @Before
    public void setUp() {
        m_host = new EAccessHost();
    }

    /**
     * Clicks the person button on a freshly launched main screen. The cast makes the test fail
     * here if the click opens a different screen.
     */
    private UserSettingsActivity openProfile() throws Exception {
        m_host.launch(MainActivity.class).findViewById(R.id.main_person_btn).performClick();
        return (UserSettingsActivity) m_host.launchStarted();
    }

    /**
     * Reaches the share card through the profile's share button, so every share-card test also
     * passes through openProfile.
     */
    private ShareCardActivity openShareCard() throws Exception {
        openProfile().findViewById(R.id.user_setting_share_btn).performClick();
        return (ShareCardActivity) m_host.launchStarted();
    }

    /**
     * EditTexts are read this way too, since they extend TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first from v for the first view of type cls. When text is given, the match
     * must also carry that label, read as a Button; this is how the picker's OK is told apart from
     * Cancel. Returns null when nothing in the subtree matches.
     */
    private static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString())))
            return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Returns the QR dialog only while it shows, and null when there is no fragment tagged
     * QRCodeImage, no dialog yet, or a dismissed one. That lets it serve both as a wait condition
     * and as a check that the dialog has closed.
     */
    private AlertDialog qrDialog(ShareCardActivity card) {
        DialogFragment f = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("QRCodeImage");
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    /**
     * Fails the test if the QR dialog does not appear within 8 seconds of the tap.
     */
    private AlertDialog generate(ShareCardActivity card) {
        card.findViewById(R.id.share_card_generate_btn).performClick();
        assertTrue(m_host.waitFor(() -> qrDialog(card) != null, 8000));
        return qrDialog(card);
    }

    private static Bitmap png(byte[] bytes) {
        // The first four bytes must be the PNG signature. ISO-8859-1 maps each byte to one char,
        // so 0x89 becomes U+0089 and the comparison is byte for byte.
        assertEquals("\u0089PNG", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Checks the newest alert's message, taps its positive button and, after 100 ms idle, checks
     * that it closed, so the next caution must be a new dialog.
     */
    private void assertCaution(ShareCardActivity card, int message) {
        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(caution.isShowing());
        assertEquals(card.getString(message), shadowOf(caution).getMessage().toString());
        caution.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m_host.idle(100);
        assertFalse(caution.isShowing());
    }

    @Test
    public void theProfileIsFilledLimitedToSixteenBytesAndKeptAfterARestart() throws Exception {
        // Seeds the stored profile so the screen's first fill can be checked before any edit.
        m_host.m_service.setNewUserProfile("Ann", "5678");
        UserSettingsActivity profile = openProfile();
        EditText name = profile.findViewById(R.id.user_settings_name_edit);
        EditText pincode = profile.findViewById(R.id.user_settings_pincode_edit);
        assertEquals("Ann", name.getText().toString());
        assertEquals("5678", pincode.getText().toString());
        name.setText("李小明 Lee");      // 13 bytes in UTF-8
        name.getText().append("王");     // 16 bytes: taken
        name.getText().append("x");      // 17 bytes: refused
        assertEquals("李小明 Lee王", name.getText().toString());
        pincode.setText("2468");
        // The save button sits in the action bar's custom view, not in the activity layout.
        profile.getActionBar().getCustomView().findViewById(R.id.user_settings_save_btn).performClick();
        assertEquals(profile.getString(R.string.user_settings_toast_save_success), ShadowToast.getTextOfLatestToast());

        // a restart: the screens and the service end, and new ones read the stored settings
        m_host.m_controller.pause().stop().destroy();
        // With the old service ended and a new host built, the values read below can only come
        // from what the save stored.
        m_host.m_service.onDestroy();
        m_host = new EAccessHost();
        profile = openProfile();
        assertEquals("李小明 Lee王", text(profile, R.id.user_settings_name_edit));
        assertEquals("2468", text(profile, R.id.user_settings_pincode_edit));
    }

    @Test
    public void theShareCardPicksTimesRefusesBlanksAndSavesSharesOrCancelsItsQRCode() throws Exception {
        ShareCardActivity card = openShareCard();
        EditText id = card.findViewById(R.id.share_card_id_edit);
        EditText start = card.findViewById(R.id.share_card_start_time_edit);
        // Both default times must parse. The start must lie within 2 minutes of now, and the end
        // 24 hours later, plus up to the one minute (60000 ms) that truncation to minutes can add.
        long from = m_format.parse(text(card, R.id.share_card_start_time_edit)).getTime();
        long to = m_format.parse(text(card, R.id.share_card_end_time_edit)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - from) < 120000);
        assertTrue(to - from >= 86400000 && to - from <= 86460000);

        // a tap on the start time opens the picker, and its OK sets the field
        start.performClick();
        m_host.idle(200);
        // The picker is found by the tag SlideDateTimePicker shows its fragment under.
        DialogFragment picker = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag(SlideDateTimePicker.TAG);
        assertTrue(picker.getDialog().isShowing());
        Calendar day = Calendar.getInstance();
        // Two days ahead, so the chosen day differs from the default start day.
        day.add(Calendar.DAY_OF_MONTH, 2);
        find(picker.getView(), DatePicker.class, null).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(picker.getView(), TimePicker.class, null);
        time.setHour(9);
        time.setMinute(30);
        // OK is found by its label, since the picker builds its buttons in code without ids.
        find(picker.getView(), Button.class, card.getString(android.R.string.ok)).performClick();
        m_host.idle(200);
        // %tF formats the calendar as yyyy-MM-dd, the same date form the field uses.
        assertEquals(String.format("%tF 09:30", day), start.getText().toString());

        Button generate = card.findViewById(R.id.share_card_generate_btn);
        generate.performClick();
        // An empty id gives the key caution.
        assertCaution(card, R.string.share_card_caution_key_null);
        id.setText("4294967296");     // past an int
        generate.performClick();
        // 4294967296 is 2^32, one past the largest 32-bit unsigned value, and it draws the same
        // caution as an empty id.
        assertCaution(card, R.string.share_card_caution_key_null);
        id.setText("1234");
        String picked = start.getText().toString();
        // With a valid id, blanking the start reaches the start-time caution; the picked value is
        // put back for the steps that follow.
        start.setText("");
        generate.performClick();
        assertCaution(card, R.string.share_card_caution_start_time_null);
        start.setText(picked);

        // Save: a PNG in Pictures, its path added to the gallery. A phone has Pictures, and its
        // MediaStore drops _data from an app targeting 33 where Robolectric's fake throws: record it.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Created so the saved picture has a folder to be written to.
        pictures.mkdirs();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // The positive button saves, and the QR dialog must be gone afterwards.
        generate(card).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        m_host.idle(300);
        assertNull(qrDialog(card));
        // Exactly one file named EAccess_ followed by digits and .png, which decodes as a PNG 150
        // pixels wide.
        File[] saved = pictures.listFiles((dir, n) -> n.matches("EAccess_\\d+\\.png"));
        assertEquals(1, saved.length);
        assertEquals(150, png(Files.readAllBytes(saved[0].toPath())).getWidth());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(card.getContentResolver()).getInsertStatements();
        // The last insert is the gallery entry for that file, and its DATA column holds the saved
        // path.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved[0].getPath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));

        // Share, also from a recreated screen: a chooser for ACTION_SEND with the FileProvider's content URI
        generate(card);
        // Recreating the screen while the dialog is open checks that the restored fragment still
        // has a working Share button.
        card = (ShareCardActivity) m_host.m_controller.recreate().get();
        m_host.idle(300);
        qrDialog(card).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        m_host.idle(300);
        // The neutral button starts a chooser that wraps an ACTION_SEND.
        Intent chooser = shadowOf(m_host.m_app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must use the content scheme with the app's FileProvider authority, and
        // must open as the same 150-pixel-wide image.
        assertEquals("content://com.gallelix.eaccess.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals(150, BitmapFactory.decodeStream(card.getContentResolver().openInputStream(uri)).getWidth());

        // Cancel closes it
        AlertDialog qr = generate(card);
        // Cancel dismisses the dialog and also removes its fragment.
        qr.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        m_host.idle(300);
        assertFalse(qr.isShowing());
        assertNull(card.getSupportFragmentManager().findFragmentByTag("QRCodeImage"));
    }

    /**
     * Builds an AES-128 CBC decrypter with a zero IV. The key is the four given bytes repeated
     * four times, e.g. 78 56 34 12 becomes 78 56 34 12 78 56 34 12 78 56 34 12 78 56 34 12.
     * NoPadding needs a plaintext that is a multiple of 16 bytes, which is why the expected text
     * is padded with spaces.
     */
    private static Cipher decrypter(byte... id) throws Exception {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++)
            key[i] = id[i % 4];
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    /** Reads the QR code through XQRCodeReader: its text as scanned, then as decrypted. */
    private String[] read(Bitmap bitmap, Cipher cipher) {
        // out[0] gets the scanned text and out[1] the decrypted one. out[1] is set first, so by
        // the time the wait sees out[0] both are filled.
        String[] out = new String[2];
        XQRCodeReader reader = new XQRCodeReader(cipher);
        reader.readQRCodeImage(bitmap, new XQRCodeReaderHandler() {
            @Override
            public void onSucceed(Bitmap b, Result result, String message) {
                out[1] = String.valueOf(message);
                out[0] = result.getText();
            }
        });
        // Allows the handler up to 8 seconds, then quits the reader.
        assertTrue(m_host.waitFor(() -> out[0] != null, 8000));
        reader.quit();
        return out;
    }

    @Test
    public void theQRCodeIsTheSpacePaddedCardMessageEncryptedWithTheIdAsKey() throws Exception {
        ShareCardActivity card = openShareCard();
        card.<TextView>findViewById(R.id.share_card_id_edit).setText("305419896");   // 0x12345678
        // fixed times, as the picker sets them, make the same code on every run
        card.<TextView>findViewById(R.id.share_card_start_time_edit).setText("2030-01-02 09:30");
        card.<TextView>findViewById(R.id.share_card_end_time_edit).setText("2030-01-03 09:30");
        // Rebuilds the card text: the prefix, the service UUID as uppercase hex, both times as
        // shown, and an empty TargetMac.
        StringBuilder message = new StringBuilder("EACCESS&UUID=");
        for (byte b : m_host.m_service.getAppUUID())
            message.append(String.format("%02X", b));
        message.append("&StartTime=").append(text(card, R.id.share_card_start_time_edit))
                .append("&EndTime=").append(text(card, R.id.share_card_end_time_edit)).append("&TargetMac=");
        // Pads with spaces to the next multiple of 16, adding a whole 16 when the text is already
        // aligned. For example, a 100-character message gives 100 % 16 = 4, so 12 spaces are
        // added, for 112 characters.
        String padded = message + "                ".substring(message.length() % 16);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) generate(card).findViewById(R.id.qrcode_img)).getDrawable()).getBitmap();

        // the id's four bytes, low byte first, repeated to 16 make the AES key
        String[] read = read(bitmap, decrypter((byte) 0x78, (byte) 0x56, (byte) 0x34, (byte) 0x12));
        // The scanned text contains no plain card text. Only the low-byte-first key recovers it;
        // the reversed byte order decrypts to something else.
        assertFalse(read[0].contains("EACCESS"));
        assertEquals(padded, read[1]);
        assertNotEquals(padded, read(bitmap, decrypter((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78))[1]);
    }
}
