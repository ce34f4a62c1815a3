/*
 * Drives MainActivity inside Robolectric from the comma-separated "steps" system property and
 * prints what is on screen after each step. run brings up the HTTP server from
 * LibraryApiStub.start. start then registers fake handler activities, turns on NFC and reroutes
 * AsyncTask before building the activity. Each step is a menu click, a dialog confirm or a login.
 * settle then waits for background work and the main looper, and describe prints the result. The
 * running counter is shared between the executor installed in start and the loop in settle, so
 * start must come first.
 */
package eco.app.suwonlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import app.menu.MenuNavigator;
import libraryapi.LibraryApiStub;

/**
 * 앱 시작: Robolectric 안에서 휴대폰처럼 앱을 띄우고, 명령줄의 단계를 차례로 실행한 뒤 화면을 출력한다.
 * mvn -q test -Dtest=AppRunner -Dsteps=LIB_MOBILECARD,login:hong/hong1234,LIB_NEW_BOOK
 * 단계: 메뉴 키 (메뉴로 돌아가 그 항목을 누른다; 메뉴에 없는 키는 navigate 로 바로), ok (열린 알림창의 확인), login:아이디/비밀번호 (로그인 창에 입력 후 로그인).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Number of AsyncTask jobs handed to the overridden executor and not yet finished. It is
     * raised before the hand-off, so settle never sees zero while a job is queued but not yet
     * started.
     */
    private static final AtomicInteger running = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // The server is up before the activity is built, in case startup already calls the API.
        // The finally block stops it at once even when a step throws.
        HttpServer server = LibraryApiStub.start(LibraryApiStub.PORT);
        try {
            MainActivity activity = start();
            // With no property set, the empty default splits into one empty element, which the
            // length check skips. Likewise "a,,b" runs only a and b.
            for (String step : System.getProperty("steps", "").split(",")) {
                if (step.length() != 0) {
                    System.out.println("== " + step);
                    step(activity, step);
                    describe(activity);
                }
            }
        } finally {
            server.stop(0);
        }
    }

    // 휴대폰에 있는 것: 브라우저(http, https), 스토어 앱(market), 설정 앱, 켜진 NFC. 매거진 앱은 없다
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities(true), startActivity throws when no registered activity resolves
        // the intent, so only the targets registered below can be opened.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // An entry containing a dot is used as an intent action (the NFC settings screen). Any
        // other entry is a URI scheme for ACTION_VIEW. For example, "https" registers
        // app.https/app.https.Viewer for VIEW intents with scheme https.
        for (String handled : new String[] {"http", "https", "market", Settings.ACTION_NFC_SETTINGS}) {
            ComponentName handler = new ComponentName("app." + handled, "app." + handled + ".Viewer");
            packageManager.addActivityIfNotPresent(handler);
            IntentFilter filter = new IntentFilter(handled.contains(".") ? handled : Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (!handled.contains(".")) {
                filter.addDataScheme(handled);
            }
            packageManager.addIntentFilterForActivity(handler, filter);
        }
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // AsyncTask 는 실제 백그라운드 스레드에서 돌고, 끝날 때까지 센다
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // 백그라운드 작업과 메인 스레드의 할 일이 모두 끝날 때까지 기다린다
    public static void settle() throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, so roughly ten seconds. If work is still
        // pending after that, it returns without error, and describe prints an unfinished screen.
        for (int i = 0; i < 1000; i++) {
            // Idling runs queued main-thread work first, which can start new tasks. The counter is
            // therefore checked only after idling.
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Assumes the matching UI is present. "ok" casts the latest dialog to AlertDialog, and
     * "login:" looks up the fragment tagged LibLoginPopupDialog, so either step fails when nothing
     * suitable is shown.
     */
    public static void step(MainActivity activity, String step) throws InterruptedException {
        if (step.equals("ok")) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else if (step.startsWith("login:")) {
            View login = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LibLoginPopupDialog")).getView();
            // Splits only at the first slash: "login:hong/a/b" gives id hong and password a/b. A
            // step with no slash has no second element and throws.
            String[] idPwd = step.substring(6).split("/", 2);
            ((EditText) login.findViewById(R.id.login_id)).setText(idPwd[0]);
            ((EditText) login.findViewById(R.id.login_pwd)).setText(idPwd[1]);
            login.findViewById(R.id.login_button).performClick();
        } else {
            // 메뉴로 돌아가서 그 항목을 누른다
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            ListView menu = activity.findViewById(R.id.menu_list);
            // The row position is the key's index in R.array.menu_keys, which assumes the list
            // shows rows in that order. The same number is passed as the row id.
            int position = Arrays.asList(activity.getResources().getStringArray(R.array.menu_keys)).indexOf(step);
            if (position < 0) {
                MenuNavigator.navigate(activity, step); // 메뉴에 없는 키
            } else {
                menu.performItemClick(null, position, position);
            }
        }
        // Every kind of step waits here, so describe sees finished results.
        settle();
    }

    /**
     * Each part prints only when present. getNextStartedActivity consumes the intent, so each
     * started screen is printed once. The latest toast is not cleared, so an earlier toast is
     * printed again after later steps.
     */
    static void describe(MainActivity activity) {
        System.out.println("제목: " + activity.getTitle());
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            System.out.println("내용: " + fragment.getClass().getSimpleName() + " " + shown(fragment.getView()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the last dialog even after it is dismissed, so isShowing filters out
        // closed ones.
        if (dialog != null && dialog.isShowing()) {
            // An AlertDialog shows its message. Any other dialog, such as the login popup, shows
            // the text of its login_button.
            System.out.println("창: " + shadowOf(dialog).getTitle() + " | "
                    + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : shown(dialog.findViewById(R.id.login_button))));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("토스트: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("시작된 화면: " + started.getComponent() + " " + started.getAction() + " " + started.getData()
                    + (started.getExtras() == null ? "" : " " + started.getExtras().toString()));
        }
    }

    // 웹뷰는 주소, 그 밖에는 글자
    private static String shown(View view) {
        // Returns the last loaded URL for a WebView and the text of any TextView, buttons
        // included. Groups are walked recursively.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuffer sb = new StringBuffer();
        // Children are joined with spaces and the result is trimmed. A null view or a view that is
        // neither a group nor text gives an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(shown(((ViewGroup) view).getChildAt(i))).append(" ");
        }
        return sb.toString().trim();
    }
}
