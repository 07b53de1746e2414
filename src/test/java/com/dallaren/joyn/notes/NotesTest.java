/*
 * Robolectric tests of the member notes screens, reached from the card page's Notes tile. Each
 * test signs up a fresh user with its own phone number and joins Kaffebaren, then drives the list
 * and edit screens, which share one NotesActivity. The helpers read only the RecyclerView's
 * attached rows and save a note by pressing Back. The tests check results twice: against the
 * server through a blocking getNotes call on the club id, and against the list. Because list and
 * server catch up asynchronously, the tests use Device.until or device.after between a step and
 * its check.
 */
package com.dallaren.joyn.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.data.model.Note;
import com.dallaren.joyn.messages.InboxTest;
import com.dallaren.joyn.messages.SyncTest;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.WebViewActivity;
import com.dallaren.joyn.ui.notes.NotesActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * The club id passed to every server check in these tests.
     */
    private static final UUID KAFFEBAREN = UUID.fromString("3f1c2a5e-7d4b-4c61-9a0e-5b8d2f6c1a01");

    /**
     * Only the child views currently laid out, not the adapter's items, so a row scrolled off
     * screen would be missing.
     */
    private static List<View> rows(Activity notes) {
        RecyclerView list = notes.findViewById(R.id.notesList);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String header(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static List<String> headers(Activity notes) {
        List<String> headers = new ArrayList<>();
        for (View row : rows(notes)) headers.add(header(row));
        return headers;
    }

    /**
     * Clicks every row whose title matches, so duplicate titles would all be clicked.
     */
    private static void open(Device device, Activity notes, String header) {
        for (View row : rows(notes)) if (header(row).equals(header)) row.performClick();
        device.settle();
    }

    /** Types the texts on the edit screen; Back saves the note. */
    private static void write(Device device, Activity notes, String header, String body) {
        // A null header leaves the field as it is; the edit test uses this to change only the
        // body.
        if (header != null) ((EditText) notes.findViewById(R.id.txtHeader)).setText(header);
        ((EditText) notes.findViewById(R.id.txtBody)).setText(body);
        notes.onBackPressed();
        device.settle();
    }

    /** Taps the action bar's item. */
    private static void tap(Activity activity, int item) {
        // Runs the item through the inflated action menu, so the item must be in that menu at the
        // time of the call.
        Device.find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu().performIdentifierAction(item, 0);
    }

    /** Sara, a Kaffebaren member, on the edit screen of a new note opened from the card page's Notes tile. */
    private static Activity newNote(Device device, String number) throws Exception {
        // Country code 46 plus a number unique to each test, so no test reuses another's user.
        device.signUp("46", number, "Sara", "Berg");
        SyncTest.joinKaffebaren();
        Activity notes = InboxTest.cardTile(device, "Notes");
        // The add button opens the edit screen inside the same activity, which is why write works
        // on notes.
        notes.findViewById(R.id.btnAdd).performClick();
        device.settle();
        return notes;
    }

    /** J19: from the card page's Notes tile, two notes made, one edited, one deleted from its menu (the undo let pass): the list shows what the server holds. */
    @Test
    public void notesMadeEditedAndDeleted() throws Exception {
        Device device = new Device();
        Activity notes = newNote(device, "702000041");
        assertEquals(NotesActivity.class, notes.getClass());
        write(device, notes, "Favourite", "Oat latte");
        notes.findViewById(R.id.btnAdd).performClick();
        device.settle();
        write(device, notes, "Allergies", "No nuts");
        // Waits until both saves have shown in the list.
        Device.until(() -> headers(notes).size() == 2);

        open(device, notes, "Favourite");
        // Header kept as "Favourite", only the body changed.
        write(device, notes, null, "Oat latte, extra hot");
        open(device, notes, "Allergies");
        tap(notes, R.id.delete);
        // Five seconds of device time let the undo offer lapse, so the delete reaches the server.
        device.after(Duration.ofSeconds(5));

        List<Note> onServer = JoynApp.getApi().getNotes(KAFFEBAREN).blockingGet();
        assertEquals(1, onServer.size());
        assertEquals("Oat latte, extra hot", onServer.get(0).getBodyText());
        Device.until(() -> headers(notes).equals(Arrays.asList("Favourite")));
    }

    /** J19: a photo picked from the gallery is sent with the note and shows in its grid; full screen (loaded with the SAS key) it is deleted. */
    @Test
    public void photoAddedShownAndDeleted() throws Exception {
        Device device = new Device();
        Activity notes = newNote(device, "702000042");
        write(device, notes, "Receipt", "The espresso machine");
        open(device, notes, "Receipt");

        // A 120 x 80 JPEG, written on the JVM with ImageIO; its 3:2 shape is what photoShown later
        // checks for.
        File photo = new File(notes.getCacheDir(), "receipt.jpg");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The photo button opens a source dialog: the negative button picks from the gallery,
        // while the camera test uses the positive one.
        notes.findViewById(R.id.btnAddPhoto).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the queued click so the pick intent is started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult pick = shadowOf(notes).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Hands the file's URI back as the gallery's answer.
        shadowOf(notes).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Device.until(() -> ((RecyclerView) notes.findViewById(R.id.rvPhotos)).getChildCount() == 1);
        // The photo has reached the server as well as the grid.
        assertEquals(1, JoynApp.getApi().getNotes(KAFFEBAREN).blockingGet().get(0).getNoteImages().size());

        ((RecyclerView) notes.findViewById(R.id.rvPhotos)).getChildAt(0).performClick();
        device.settle();
        ImageView image = notes.findViewById(R.id.touchImgView);
        // Worked check: 120 x 80 gives |240 - 240| = 0, which passes. A square placeholder of 100
        // x 100 gives |200 - 300| = 100, which fails. The tolerance of 3 allows for rounding when
        // the bitmap is scaled.
        BooleanSupplier photoShown = () -> {
            Drawable shown = image.getDrawable();
            // the photo's 3:2, not the square placeholder
            return shown instanceof BitmapDrawable && Math.abs(2 * shown.getIntrinsicWidth() - 3 * shown.getIntrinsicHeight()) <= 3;
        };
        Device.until(photoShown);
        // back from another screen, the photo comes from the memory cache and stays shown
        device.launch(WebViewActivity.create(device.app, "<p>Receipt</p>", "Receipt")).finish();
        device.settle();
        assertTrue(photoShown.getAsBoolean());
        // Delete from the full-screen view's menu, then confirm in the alert that follows.
        shadowOf(notes).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> JoynApp.getApi().getNotes(KAFFEBAREN).blockingGet().get(0).getNoteImages().isEmpty());
        Device.until(() -> ((RecyclerView) notes.findViewById(R.id.rvPhotos)).getChildCount() == 0);
        // After the delete, the edit screen is showing again.
        assertTrue(notes.findViewById(R.id.txtHeader).isShown());
    }

    /** Two notes swiped away in turn, the first's undo still offered: both are deleted. */
    @Test
    public void twoNotesSwipedAwayAreBothDeleted() throws Exception {
        Device device = new Device();
        Activity notes = newNote(device, "702000044");
        write(device, notes, "Favourite", "Oat latte");
        notes.findViewById(R.id.btnAdd).performClick();
        device.settle();
        write(device, notes, "Allergies", "No nuts");
        Device.until(() -> headers(notes).size() == 2);

        RecyclerView list = notes.findViewById(R.id.notesList);
        // The last item decoration is taken to be the ItemTouchHelper; its private mCallback field
        // holds the swipe handler the list installed.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(list.getItemDecorationAt(list.getItemDecorationCount() - 1), "mCallback");
        // Both swipes use position 0, because the first swipe removes its note from the list and
        // the other note moves up.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        device.settle();
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Both undo offers lapse within these five seconds.
        device.after(Duration.ofSeconds(5));
        assertTrue(JoynApp.getApi().getNotes(KAFFEBAREN).blockingGet().isEmpty());
    }

    /** The edit screen of a new note restored in a new process while the camera was open: it shows, and takes the camera's answer. */
    @Test
    public void editScreenRestoredAfterTheCamera() throws Exception {
        Device device = new Device();
        Activity notes = newNote(device, "702000045");
        // Grants the permission and registers a fake camera, so an image-capture intent resolves.
        // The DEFAULT category is needed for an implicit intent to match an activity.
        shadowOf(device.app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Positive button: take a photo with the camera.
        notes.findViewById(R.id.btnAddPhoto).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult shot = shadowOf(notes).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());

        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called through reflection to capture what the
        // system would save before killing the process.
        ReflectionHelpers.callInstanceMethod(notes, "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
        // A new instance built from the same intent and restored from that state stands in for the
        // new process.
        Activity restored = Robolectric.buildActivity(NotesActivity.class, notes.getIntent()).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Delivered with the original request code and no data, as a camera writing to a given
        // output returns.
        shadowOf(restored).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        device.settle();
        assertTrue(restored.findViewById(R.id.txtHeader).isShown());
    }

    /** J19: a header past 100 characters keeps Back on the edit screen with the error and saves nothing; at 100 the note is saved. */
    @Test
    public void headerPastItsLimitIsNotSaved() throws Exception {
        Device device = new Device();
        Activity notes = newNote(device, "702000043");
        // A string of 100 nul characters, each turned into 'x'.
        String hundred = new String(new char[100]).replace('\0', 'x');
        // 101 characters, one past the limit.
        write(device, notes, hundred + "x", "Too long a header");
        EditText header = notes.findViewById(R.id.txtHeader);
        assertTrue(header.isShown() && header.getError() != null);
        assertTrue(JoynApp.getApi().getNotes(KAFFEBAREN).blockingGet().isEmpty());

        // Exactly 100 characters is accepted, so the limit is inclusive.
        write(device, notes, hundred, "Too long a header");
        Device.until(() -> headers(notes).equals(Arrays.asList(hundred)));
        assertEquals(1, JoynApp.getApi().getNotes(KAFFEBAREN).blockingGet().size());
    }
}
