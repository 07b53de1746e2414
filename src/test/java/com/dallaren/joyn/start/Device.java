package com.dallaren.joyn.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.TestBackend;
import com.dallaren.joyn.data.DataManager;
import com.dallaren.joyn.data.MyDatabase;
import com.dallaren.joyn.data.model.Country;
import com.dallaren.joyn.data.model.User;
import com.dallaren.joyn.network.RetrofitApi;
import com.dallaren.joyn.stub.JoynServer;
import com.dallaren.joyn.utils.ClickDebouncer;
import com.dallaren.joyn.viewmodel.SignInViewModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a device would do it: the backend stand-in, a new process for each test,
 * activities started, stopped, finished and given their results as the system would, with the
 * main looper idled and background work let finish.
 */
public final class Device {
    private static final Pattern SMS = Pattern.compile("SMS to (\\+\\d+): your Joyn code is (\\d{4})");
    private static final Pattern MAIL = Pattern.compile("e-mail to (\\S+): confirm at (\\S+)");
    private static final Map<String, String> sms = new ConcurrentHashMap<>();
    private static final Map<String, String> mail = new ConcurrentHashMap<>();
    public static final JoynServer server;

    static {
        // The stand-in sends its SMS and e-mails to its log; the tests read them there, as a person would.
        // Each Robolectric sandbox loads its own Device: every one passes the line on to the last.
        PrintStream previous = System.out;
        System.setOut(new PrintStream(previous, true) {
            @Override public void println(String line) {
                Matcher m = SMS.matcher(String.valueOf(line));
                if (m.find()) sms.put(m.group(1), m.group(2));
                m = MAIL.matcher(String.valueOf(line));
                if (m.find()) mail.put(m.group(1), m.group(2));
                previous.println(line);
            }
        });
        server = TestBackend.get();
    }

    private static final class Shown {
        ActivityController<? extends Activity> controller; Activity starter; Intent intent; int requestCode;
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<String> history = new ArrayList<>();
    private final List<Shown> stack = new ArrayList<>();
    /** The model of the last sign-up, as SignupActivity holds it. */
    public SignInViewModel signIn;

    /**
     * A new process on a new backend: Robolectric keeps static fields between tests, so JoynApp's
     * api and db are built again.
     */
    public Device() {
        try {
            server.reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        renew("api", RetrofitApi.api(app));
        renew("db", MyDatabase.Companion.db(app));
        // DataManager is an object: its card cache, update flag and fetch stamp start empty.
        DataManager.INSTANCE.dispose();
        DataManager.INSTANCE.hasNewUpdates();
        // The view model factory keeps the first test's application, so AndroidViewModels would too.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        // Robolectric's clock starts again at each test, the click debouncer's stamp does not.
        ReflectionHelpers.setStaticField(ClickDebouncer.class, "lastClickTime", 0L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    private static void renew(String lazy, Object value) {
        try {
            Field field = JoynApp.class.getDeclaredField(lazy + "$delegate");
            field.setAccessible(true);
            Object delegate = field.get(null);
            Field held = delegate.getClass().getDeclaredField("_value");
            held.setAccessible(true);
            held.set(delegate, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent the launcher sends. */
    public Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the activity the intent resolves to and lets the app run until it rests. */
    public Activity launch(Intent intent) {
        start(intent, null, -1);
        return settle();
    }

    /** The activity in front. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The code the stand-in sent by SMS to the number. */
    public static String sms(String msisdn) {
        return sms.get(msisdn);
    }

    /** The confirmation link of the last e-mail the stand-in sent to the address, read once. */
    public static String mailLink(String address) {
        return mail.remove(address);
    }

    /** Lets the clock run on (delayed work falls due), then lets the app rest. */
    public Activity after(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return settle();
    }

    /**
     * Runs the main looper, starts what the app started and closes what it finished, until the
     * main looper is idle, no background work runs and nothing changes for a while.
     */
    public Activity settle() {
        long end = System.currentTimeMillis() + 30_000;
        for (int quiet = 0; quiet < 5; ) {
            assertTrue("the app did not come to rest", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            List<IntentForResult> started = started();
            Activity from = top();
            for (IntentForResult s : started) start(s.intent, from, s.requestCode);
            boolean closed = closeFinished();
            if (!started.isEmpty() || closed || busy()) {
                quiet = 0;
            } else {
                quiet++;
            }
            pause();
        }
        return top();
    }

    /** Idles the main looper, with short waits for background work, until the condition holds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activities the app asked to start since the last call, in order. */
    public List<IntentForResult> started() {
        List<IntentForResult> started = new ArrayList<>();
        for (IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, s);
        // Popped, not cleared: an activity started from a background thread meanwhile stays for the next call.
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return started;
    }

    private void start(Intent intent, Activity starter, int requestCode) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) return;
        if (!stack.isEmpty()) {
            Shown below = stack.get(stack.size() - 1);
            below.controller.pause().stop();
            if (below.controller.get().isFinishing()) {
                below.controller.destroy();
                stack.remove(below);
            }
        }
        Shown shown = new Shown();
        shown.starter = starter;
        shown.intent = intent;
        shown.requestCode = requestCode;
        try {
            shown.controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(shown);
        history.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        shown.controller.setup();
    }

    /** Destroys the finished activities; a finished front one hands its result back and the one below comes to the front. */
    private boolean closeFinished() {
        boolean closed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Shown shown = stack.get(i);
            Activity activity = shown.controller.get();
            if (!activity.isFinishing()) continue;
            boolean front = i == stack.size() - 1;
            if (front) shown.controller.pause().stop();
            shown.controller.destroy();
            stack.remove(i);
            closed = true;
            if (!front || stack.isEmpty()) continue;
            Shown below = stack.get(stack.size() - 1);
            if (shown.requestCode >= 0 && shown.starter == below.controller.get()) {
                shadowOf(below.controller.get()).receiveResult(shown.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (!below.controller.get().isFinishing()) below.controller.restart().resume();
        }
        return closed;
    }

    /** True while a background thread of RxJava, AsyncTask or Room is at work. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            String name = t.getKey().getName();
            if (!name.startsWith("RxCachedThreadScheduler") && !name.startsWith("AsyncTask") && !name.startsWith("arch_disk_io")) continue;
            boolean waiting = false;
            for (StackTraceElement f : t.getValue()) waiting |= f.getMethodName().equals("getTask");
            if (!waiting) return true;
        }
        return false;
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) texts.add(shown.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The first view of the type in the tree, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Draws the activity's window into a PNG (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The app opened from the launcher (a new install: its sign-up screen shows), then the user signed up. */
    public User signUpFromLauncher(String countryCode, String number, String firstName, String lastName) {
        launch(launcher());
        return signUp(countryCode, number, firstName, lastName);
    }

    /**
     * A user of the country signed up through the app's own SignInViewModel: the device
     * registered, the SMS code verified (the account stored) and, when a name is given, the name
     * form sent with the terms accepted.
     */
    public User signUp(String countryCode, String number, String firstName, String lastName) {
        // The model logs the sign-up; in the app SignupActivity's BaseActivity starts the log first.
        com.dallaren.joyn.log.Log.INSTANCE.initialize(Robolectric.buildActivity(Activity.class).get());
        SignInViewModel model = signIn = new SignInViewModel(app);
        Country country = null;
        for (Country c : JoynApp.getApi().getCountries().blockingGet()) if (c.getCountryCode().equals(countryCode)) country = c;
        model.registerDevice(country, number).blockingAwait();
        User user = model.verifyUser(sms("+" + countryCode + number)).blockingGet();
        return firstName == null ? user : model.updateUser(firstName, lastName).blockingGet();
    }
}
