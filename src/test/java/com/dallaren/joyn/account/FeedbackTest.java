/*
 * Walks through the feedback screens via the Device helper, which signs up, launches activities
 * and settles until a foreground activity is returned. The first test seeds the rating preferences
 * so that MainActivity shows the rating prompt. It follows the positive path to the store link,
 * then opens feedback from the third tab and follows the negative path back to the same main
 * screen. The second test sends negative feedback and then brings another screen up and away
 * before checking the result. After each test the shared rating preferences are cleared, so entry
 * counts and the feedback type do not carry into the next test.
 */
package com.dallaren.joyn.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.dallaren.joyn.R;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.MainActivity;
import com.dallaren.joyn.ui.WebViewActivity;
import com.dallaren.joyn.ui.support.FeedbackActivity;
import com.dallaren.joyn.ui.support.FeedbackType;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the rating prompt opens the feedback screens, which send the feedback to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @After
    public void forget() {
        RatingDialogHelperTest.prefs().edit().clear().commit();
    }

    private static boolean shows(Activity activity, int text) {
        // A string counts as shown only when it equals one of the texts Device collects from the
        // activity.
        return Device.texts(activity).contains(activity.getString(text));
    }

    @Test
    public void promptAndHomeTabOpenFeedback() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000007", "Kari", "Nordmann");
        // the app first started a day ago, and this start is its third
        RatingDialogHelperTest.prefs().edit().clear().putInt("joynAppEntry", 2).commit();
        RatingDialogHelperTest.shownAgo("joynFirstStart", Duration.ofHours(25).toMillis());
        MainActivity main = (MainActivity) device.launch(device.launcher());
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FeedbackPopUpFragment");
        // Tapping the excited image takes the positive path, which the stored "positive" feedback
        // type confirms.
        prompt.getDialog().findViewById(R.id.excitedImageView).performClick();
        Activity feedback = device.settle();
        assertEquals("positive", RatingDialogHelperTest.prefs().getString("joynFeedbackType", null));
        assertTrue(shows(feedback, R.string.feedback_thumbsup_response));
        ((EditText) feedback.findViewById(R.id.optionalFeedbackEditText)).setText("Handy");
        feedback.findViewById(R.id.sendFeedbackButton).performClick();
        device.settle();
        assertTrue(shows(feedback, R.string.feedback_rate_store_question));
        feedback.findViewById(R.id.feedbackReceivedPrimaryButton).performClick();
        // Robolectric doesn't open the store; peekNextStartedActivity reads the intent that the
        // click started.
        assertEquals("market://details?id=com.dallaren.joyn", shadowOf(device.app).peekNextStartedActivity().getDataString());
        feedback.finish();
        device.settle();

        // Index 2 is the third tab; letting 1 s pass before the click clears the click debouncer's
        // 700 ms window.
        main.getTabHost().setCurrentTab(2);
        device.after(Duration.ofSeconds(1));
        main.findViewById(R.id.feedback).performClick();
        feedback = device.settle();
        feedback.findViewById(R.id.negativeFeedbackButton).performClick();
        device.settle();
        assertTrue(shows(feedback, R.string.feedback_thumbsdown_response));
        feedback.findViewById(R.id.sendFeedbackButton).performClick();
        device.settle();
        assertTrue(shows(feedback, R.string.feedback_confirmation_description));
        feedback.findViewById(R.id.feedbackReceivedPrimaryButton).performClick();
        // The last button must return to the same MainActivity instance, not to a new one.
        assertEquals(main, device.settle());
    }

    /** Feedback sent just before the user goes to another screen: back on it, the confirmation shows. */
    @Test
    public void feedbackAnsweredWhileAnotherScreenIsInFront() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000011", "Kari", "Nordmann");
        Activity feedback = device.launch(new Intent(device.app, FeedbackActivity.class).putExtra("feedback", FeedbackType.NEGATIVE));
        // Another screen is launched and finished right after the send, so the feedback screen
        // gets its answer while it is not in front.
        feedback.findViewById(R.id.sendFeedbackButton).performClick();
        device.launch(WebViewActivity.create(device.app, "<p>Elsewhere</p>", "Elsewhere")).finish();
        // Settling must bring the same feedback instance back to the front, showing the
        // confirmation.
        assertEquals(feedback, device.settle());
        assertTrue(shows(feedback, R.string.feedback_confirmation_description));
    }
}
