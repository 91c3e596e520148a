/*
 * Drives CustomizeActivity in Robolectric and checks what its fields show, what it writes to the
 * default shared preferences and which dialogs it opens. The helpers at the top pick the
 * preference store, build the activity, read its widgets and answer its image request. Every test
 * sets up preferences first, then opens the activity, because the activity reads stored values as
 * it starts: the tests then act through menu clicks, avatar taps or billing callbacks. Dialog
 * checks always read the most recently shown dialog, so each assertion applies to whatever the
 * last action opened.
 */
package svg.krazeapps.com.smartvirtualgirlfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * Native graphics make bitmaps hold real pixels through creation, PNG compression and decoding,
 * which the width and getPixel assertions rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizeActivityTest {

    /**
     * The pixel colour that the tests expect at the corner of the default avatar, used both on a
     * fresh open and after reset.
     */
    private static final int CHAT_OTHER = Color.rgb(0xE9, 0x1E, 0x63);

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs the activity through create, start and resume, so fields are already filled
     * from preferences when this returns.
     */
    private CustomizeActivity open() {
        return Robolectric.buildActivity(CustomizeActivity.class).setup().get();
    }

    private static String text(EditText field) {
        return field.getText().toString();
    }

    /**
     * Throws ClassCastException if the activity ever shows a drawable that is not a BitmapDrawable
     * in imgAvatar.
     */
    private static Bitmap avatar(CustomizeActivity activity) {
        return ((BitmapDrawable) activity.imgAvatar.getDrawable()).getBitmap();
    }

    /**
     * Builds a solid-colour PNG of the given size, for example 7 by 5 in blue, so tests can check
     * both the decoded width and any pixel inside it.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the chooser as a gallery would: the image's bytes behind a URI. */
    private static void pickAvatar(CustomizeActivity activity, int width, int height, int color) throws Exception {
        byte[] bytes = png(width, height, color);
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), bytes);
        Uri uri = Uri.fromFile(file);
        // Calls the result handler directly with a file URI, skipping the chooser started by the
        // tap, so the activity must be able to read file URIs as well as gallery content.
        activity.onActivityResult(CustomizeActivity.PICK_IMAGE, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * ShadowDialog tracks only the last dialog shown, so after a button press a later menu click
     * must open a new dialog before this is read again.
     */
    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return dialog().getTitleView().getText().toString();
    }

    private static void press(DialogAction which) {
        dialog().getActionButton(which).performClick();
    }

    /**
     * The unlock flag is committed before open() because the activity reads it at start, and with
     * it set save validates and stores input instead of offering the upgrade.
     */
    private CustomizeActivity upgradedWith(String name, String age) {
        prefs().edit().putBoolean("unlock", true).commit();
        CustomizeActivity activity = open();
        activity.txtName.setText(name);
        activity.txtAge.setText(age);
        return activity;
    }

    @Test
    public void openWithNothingStoredShowsDefaults() {
        CustomizeActivity activity = open();

        assertEquals("Veronica", text(activity.txtName));
        assertEquals("26", text(activity.txtAge));
        assertFalse(activity.toggleSpeech.isChecked());
        // With no avatar_data stored, the shown avatar is a generated bitmap whose corner has the
        // CHAT_OTHER colour.
        assertEquals(CHAT_OTHER, avatar(activity).getPixel(0, 0));
    }

    @Test
    public void openShowsStoredValues() {
        prefs().edit().putString("name", "Anna").putString("age", "31").putBoolean("speech", true)
                .putString("avatar_data", Base64.encodeToString(png(7, 5, Color.BLUE), Base64.DEFAULT)).commit();

        CustomizeActivity activity = open();

        assertEquals("Anna", text(activity.txtName));
        assertEquals("31", text(activity.txtAge));
        assertTrue(activity.toggleSpeech.isChecked());
        assertEquals(7, avatar(activity).getWidth());
        // Pixel (3, 2) lies inside the stored 7 by 5 image, so a blue value proves the Base64 PNG
        // was decoded rather than replaced by the default.
        assertEquals(Color.BLUE, avatar(activity).getPixel(3, 2));
    }

    @Test
    public void tappingAvatarAsksForAnImageAndShowsThePickedOne() throws Exception {
        CustomizeActivity activity = open();

        activity.imgAvatar.performClick();

        // The tap must start a chooser wrapping a GET_CONTENT request for images, under the
        // PICK_IMAGE request code that pickAvatar later answers.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomizeActivity.PICK_IMAGE, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        pickAvatar(activity, 9, 4, Color.GREEN);
        assertEquals(9, avatar(activity).getWidth());
        assertEquals(Color.GREEN, avatar(activity).getPixel(1, 1));
    }

    @Test
    public void saveWithoutUpgradeOffersUpgradeThatStaysUnpaid() {
        CustomizeActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("\uD83D\uDC96\uFE0F Upgrade \uD83D\uDC96", title());
        assertEquals("Upgrade now!", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("Restore Purchase", dialog().getActionButton(DialogAction.NEGATIVE).getText().toString());
        assertEquals("Cancel", dialog().getActionButton(DialogAction.NEUTRAL).getText().toString());
        // Neither "Upgrade now!" nor "Restore Purchase" may write anything in this test: the
        // checks below require that unlock and name stay absent and the activity stays open.
        press(DialogAction.POSITIVE);

        shadowOf(activity).clickMenuItem(R.id.action_save);
        press(DialogAction.NEGATIVE);

        assertFalse(prefs().contains("unlock"));
        assertFalse(prefs().contains("name"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveWhenUpgradedRejectsMissingOrInvalidInput() {
        // Each row is name, age and the expected dialog title. A blank name counts as missing, and
        // ages 0, 126 and non-numbers are rejected, while 125 is accepted in the next test.
        String[][] cases = {
                {" ", "30", "Error: No name"},
                {"Anna", "", "Error: No age"},
                {"Anna", "0", "Error: Invalid age"},
                {"Anna", "126", "Error: Invalid age"},
                {"Anna", "old", "Error: Invalid age"},
        };
        for (String[] input : cases) {
            CustomizeActivity activity = upgradedWith(input[0], input[1]);

            shadowOf(activity).clickMenuItem(R.id.action_save);

            assertEquals(input[2], title());
            assertFalse(prefs().contains("name"));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void saveWhenUpgradedStoresInputAndPickedAvatarThenFinishes() throws Exception {
        // The padded " Anna " is stored as "Anna", so the name is trimmed before saving, and 125
        // is the upper age that still saves.
        CustomizeActivity activity = upgradedWith(" Anna ", "125");
        activity.toggleSpeech.setChecked(true);
        pickAvatar(activity, 6, 6, Color.RED);

        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals("Anna", prefs().getString("name", null));
        assertEquals("125", prefs().getString("age", null));
        assertTrue(prefs().getBoolean("speech", false));
        // The stored avatar must decode to a bitmap, so it has to be written as Base64 of image
        // bytes.
        byte[] stored = Base64.decode(prefs().getString("avatar_data", ""), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(stored, 0, stored.length));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetRestoresDefaultsAndSaveThenClearsTheAvatar() throws Exception {
        prefs().edit().putString("avatar_data", Base64.encodeToString(png(7, 5, Color.BLUE), Base64.DEFAULT)).commit();
        CustomizeActivity activity = upgradedWith("Anna", "31");
        activity.toggleSpeech.setChecked(true);
        pickAvatar(activity, 6, 6, Color.RED);

        // Reset changes only the widgets and the avatar shown; nothing reaches preferences until
        // the save below.
        shadowOf(activity).clickMenuItem(R.id.action_reset);

        assertEquals("Veronica", text(activity.txtName));
        assertEquals("26", text(activity.txtAge));
        assertFalse(activity.toggleSpeech.isChecked());
        assertEquals(CHAT_OTHER, avatar(activity).getPixel(0, 0));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals("Veronica", prefs().getString("name", null));
        // After reset the avatar is stored as an empty string, not removed, so a read with a null
        // default still yields "".
        assertEquals("", prefs().getString("avatar_data", null));
    }

    @Test
    public void billingCallbacksShowTheirDialogs() {
        CustomizeActivity activity = open();

        // A completed purchase opens a confirmation dialog, and unlock is written only when its
        // positive button is pressed, not when the callback arrives.
        activity.onProductPurchased(activity.product_id, null);
        assertEquals("\uD83D\uDC96\uFE0F Upgrade \uD83D\uDC96\uFE0F", title());
        assertFalse(prefs().contains("unlock"));
        press(DialogAction.POSITIVE);
        assertTrue(prefs().getBoolean("unlock", false));

        // Error code 7 opens the "Already Upgraded" dialog, while code 1 opens the failed purchase
        // dialog.
        activity.onBillingError(7, null);
        assertEquals("Already Upgraded", title());
        press(DialogAction.POSITIVE);

        activity.onBillingError(1, null);
        assertEquals("Could not complete purchase", title());
    }

    @Test
    public void upInTheActionBarFinishes() {
        CustomizeActivity activity = open();

        // Pressing the home (up) menu item must finish the activity without saving.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}
