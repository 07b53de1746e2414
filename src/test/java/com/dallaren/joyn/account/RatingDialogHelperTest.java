/*
 * Checks when the rating prompt may be offered by driving the helper's singleton against the one
 * preferences object it keeps. prefs reaches that object through reflection so the test can clear
 * it, and shownAgo can back-date the times stored in it. forget clears it after each test so the
 * next test starts from empty preferences. The single test runs in a fixed order: first start,
 * then the entry count, then the waiting period each saved answer sets.
 */
package com.dallaren.joyn.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dallaren.joyn.utils.RatingDialogHelper;
import com.dallaren.joyn.utils.RatingDialogHelper.FeedbackType;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When MainActivity may show the rating prompt (J26). */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogHelperTest {
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    /**
     * The preferences the helper holds. It keeps those of the first application that used it, and
     * Robolectric keeps the object between tests, so the tests set its times there.
     */
    static SharedPreferences prefs() {
        try {
            // The field is read with a null receiver, so the helper must keep it as a static
            // field.
            Field field = RatingDialogHelper.class.getDeclaredField("preferences");
            field.setAccessible(true);
            return (SharedPreferences) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the current time minus millis under key, so the helper sees that moment as millis
     * ago. For example, 25 * HOUR makes the first start one day and one hour old.
     */
    static void shownAgo(String key, long millis) {
        // The helper reads the time through Calendar, as here.
        prefs().edit().putLong(key, Calendar.getInstance().getTimeInMillis() - millis).commit();
    }

    @After
    public void forget() {
        prefs().edit().clear().commit();
    }

    @Test
    public void firstAfterADayAndThreeEntriesThenByTheLastAnswer() {
        // Cleared at the start as well, so the first call below finds no stored first start,
        // whatever ran before.
        prefs().edit().clear().commit();
        assertFalse("the first start only records the time", RatingDialogHelper.INSTANCE.shouldShowDialog());
        assertFalse("before a day has passed", RatingDialogHelper.INSTANCE.shouldShowDialog());
        // 25 hours is past the one day that the two calls above had not yet reached.
        shownAgo("joynFirstStart", 25 * HOUR);
        // Sets the entry count directly, so the next call counts as the second entry and the call
        // after it as the third.
        prefs().edit().putInt("joynAppEntry", 1).commit();
        assertFalse("a day has passed, but this is the second entry", RatingDialogHelper.INSTANCE.shouldShowDialog());
        assertTrue("a day and the third entry", RatingDialogHelper.INSTANCE.shouldShowDialog());
        assertFalse("just shown", RatingDialogHelper.INSTANCE.shouldShowDialog());

        RatingDialogHelper.INSTANCE.saveLastFeedbackType(FeedbackType.POSITIVE);
        // 400 days is past every waiting period tested here, so only the positive answer can
        // explain the refusal.
        shownAgo("joynLastTimeShown", 400 * DAY);
        assertFalse("never again after positive feedback", RatingDialogHelper.INSTANCE.shouldShowDialog());

        RatingDialogHelper.INSTANCE.saveLastFeedbackType(FeedbackType.NEGATIVE);
        // 29 and 30 days bracket the wait after a negative answer, and exactly 30 days already
        // passes.
        shownAgo("joynLastTimeShown", 29 * DAY);
        assertFalse("29 days after negative feedback", RatingDialogHelper.INSTANCE.shouldShowDialog());
        shownAgo("joynLastTimeShown", 30 * DAY);
        assertTrue("30 days after negative feedback", RatingDialogHelper.INSTANCE.shouldShowDialog());

        RatingDialogHelper.INSTANCE.saveLastFeedbackType(FeedbackType.NONE);
        // After a dismissal the wait is a week: at 6 days the prompt is refused and at 7 days it
        // is shown.
        shownAgo("joynLastTimeShown", 6 * DAY);
        assertFalse("6 days after a dismissal", RatingDialogHelper.INSTANCE.shouldShowDialog());
        shownAgo("joynLastTimeShown", 7 * DAY);
        assertTrue("7 days after a dismissal", RatingDialogHelper.INSTANCE.shouldShowDialog());
    }
}
