/*
 * Robolectric tests that drive MainActivity through its lifecycle and call its AndroidStatusBar
 * JavaScript interface by reflection. They then check preferences, window flags, view colours and
 * the scripts evaluated in the WebView. Tests seed the shared app_version_prefs store before
 * launch so that creation reads the seeded values. launch fills controller and activity, and every
 * helper except colorOf relies on them. dispatchInsets pushes synthetic insets in at the decor
 * view.
 */
package ir.fenneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboSplashScreen;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("app_version_prefs", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        // setup runs create through resume and visible, so each test starts with a shown, resumed
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    /**
     * Invokes the first public method with this name, without matching parameter types, so
     * overloads are not told apart; boxed arguments are unboxed by reflection, and an unknown name
     * throws NoSuchMethodException.
     */
    private Object js(String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("AndroidStatusBar");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Lets invoke reach a public method even when the bridge object's class is not
                // itself public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    /**
     * The tests expect the activity's status-bar backdrop to be the decor view's last child.
     */
    private View backdrop() {
        ViewGroup root = (ViewGroup) decor();
        return root.getChildAt(root.getChildCount() - 1);
    }

    private static int colorOf(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private void assertThemeColor(String hex) {
        int color = Color.parseColor(hex);
        assertEquals(color, shadowOf(webView()).getBackgroundColor());
        assertEquals(color, colorOf(decor()));
        assertEquals(color, colorOf(activity.findViewById(android.R.id.content)));
    }

    /**
     * Fills the system-bar top and bottom; a positive imeBottom also adds a visible keyboard
     * inset, while 0 means no keyboard.
     */
    private void dispatchInsets(int top, int bottom, int imeBottom) {
        WindowInsets.Builder builder = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, bottom));
        if (imeBottom > 0) {
            builder.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeBottom))
                .setVisible(WindowInsets.Type.ime(), true);
        }
        decor().dispatchApplyWindowInsets(builder.build());
    }

    private String lastScript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    @Test
    public void launchShowsTheBridgeWebViewWithTheStatusBarInterface() throws Exception {
        launch();
        assertEquals("ir.fenneno.app", activity.getPackageName());
        assertEquals(1, activity.getPackageManager().getPackageInfo("ir.fenneno.app", 0).getLongVersionCode());
        assertSame(webView(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("AndroidStatusBar"));
        assertEquals("file:///android_asset/public/index.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void themeColorIsRestoredSavedAppliedAndReappliedOnResume() throws Exception {
        prefs.edit().putString("theme_color", "#123456").commit();
        launch();
        assertThemeColor("#123456");

        js("setThemeColor", "#abcdef");
        assertEquals("#abcdef", prefs.getString("theme_color", null));
        assertThemeColor("#abcdef");

        js("setBackdropColor", "#00ff00");
        assertEquals("#abcdef", prefs.getString("theme_color", null));
        assertThemeColor("#00ff00");

        // Red on the decor must be painted over on resume, using the colour last applied, #00ff00,
        // not the stored #abcdef.
        decor().setBackgroundColor(Color.RED);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertThemeColor("#00ff00");
    }

    @Test
    public void invalidThemeColorsAreNeitherSavedNorApplied() throws Exception {
        prefs.edit().putString("theme_color", "not a colour").commit();
        launch();
        // An unparsable stored value falls back to #0e7490, which the backdrop also takes.
        assertThemeColor("#0e7490");
        assertEquals(Color.parseColor("#0e7490"), colorOf(backdrop()));
        // Both calls must refuse a three-digit shorthand, an eight-digit value with alpha, a
        // colour name and null.
        for (String bad : new String[] {"#abc", "#ff00ff00", "red", null}) {
            js("setThemeColor", bad);
            js("setBackdropColor", bad);
        }
        assertEquals("not a colour", prefs.getString("theme_color", null));
        assertThemeColor("#0e7490");
    }

    @Test
    public void systemBarsAreEdgeToEdgeWithLightIconsOnResumeAndFocus() {
        launch();
        Window window = activity.getWindow();
        // Reads the window's private field; false means content is laid out edge to edge behind
        // the bars.
        assertFalse((boolean) ReflectionHelpers.getField(window, "mDecorFitsSystemWindows"));
        assertFalse(window.isStatusBarContrastEnforced());
        assertFalse(window.isNavigationBarContrastEnforced());
        int flags = window.getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        WindowInsetsController bars = window.getInsetsController();
        // Dark icons are forced from outside; a pause and resume must turn the light bit back off,
        // giving light icons.
        bars.setSystemBarsAppearance(light, light);
        controller.pause().resume();
        assertEquals(0, bars.getSystemBarsAppearance() & light);

        // Next come three overrides at once, and regaining focus must undo each of them.
        bars.setSystemBarsAppearance(light, light);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        decor().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        activity.onWindowFocusChanged(true);
        assertEquals(0, bars.getSystemBarsAppearance() & light);
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertEquals(0, decor().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void backdropTakesTheStatusBarHeightAndColour() throws Exception {
        launch();
        // The backdrop's height follows the 96 px top inset only, not the 48 px bottom one, and it
        // starts in the default colour.
        dispatchInsets(96, 48, 0);
        assertEquals(96, backdrop().getLayoutParams().height);
        assertEquals(Color.parseColor("#0e7490"), colorOf(backdrop()));
        js("setStatusBarColor", "#ff0000");
        assertEquals(Color.RED, colorOf(backdrop()));
    }

    @Test
    public void backdropAnimationIsCappedAtOneSecondAndImmediateWhenItCannotRun() throws Exception {
        launch();
        // A 5000 ms request is held to about one second: the colour is unchanged right after the
        // call, and idling until blue must take 1000 to 1099 ms of uptime.
        long start = SystemClock.uptimeMillis();
        js("animateStatusBarColor", "#0000ff", 5000);
        assertEquals(Color.parseColor("#0e7490"), colorOf(backdrop()));
        ShadowLooper.idleMainLooper();
        long elapsed = SystemClock.uptimeMillis() - start;
        assertTrue("animated for " + elapsed + " ms", elapsed >= 1000 && elapsed < 1100);
        assertEquals(Color.BLUE, colorOf(backdrop()));

        start = SystemClock.uptimeMillis();
        // Duration 0 applies green at once; asking again for green with 500 ms schedules nothing,
        // so idling leaves the clock at start.
        js("animateStatusBarColor", "#00ff00", 0);
        assertEquals(Color.GREEN, colorOf(backdrop()));
        js("animateStatusBarColor", "#00ff00", 500);
        ShadowLooper.idleMainLooper();
        assertEquals(start, SystemClock.uptimeMillis());

        // The shorthand #00f is refused even with duration 0, so green remains.
        js("animateStatusBarColor", "#00f", 0);
        assertEquals(Color.GREEN, colorOf(backdrop()));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreaIsSentToThePageInCssPixels() throws Exception {
        launch();
        View webViewParent = (View) webView().getParent();
        // Bottom padding placed on the WebView's parent beforehand must be reset to 0 by the
        // insets handling.
        webViewParent.setPadding(0, 0, 0, 30);
        // At xxhdpi the density is 3, so the 96 and 48 px bars reach the page as 32px and 16px, in
        // CSS variables and in the JSON.
        dispatchInsets(96, 48, 0);
        assertTrue(lastScript().contains("'--safe-top','32px'"));
        assertTrue(lastScript().contains("'--safe-bottom','16px'"));
        assertEquals("{\"top\":32,\"right\":0,\"bottom\":16,\"left\":0}", js("getSafeAreaInsets"));
        assertEquals(0, webViewParent.getPaddingBottom());
    }

    @Test
    public void keyboardZeroesTheBottomForThePageAndTheViewsBelow() throws Exception {
        launch();
        WindowInsets[] received = new WindowInsets[1];
        ((ViewGroup) decor()).getChildAt(0).setOnApplyWindowInsetsListener((v, insets) -> {
            received[0] = insets;
            return insets;
        });
        // With a 300 px keyboard the page's bottom becomes 0px, and views below lose the bottom
        // bar inset while keeping the top 96.
        dispatchInsets(96, 48, 300);
        assertTrue(lastScript().contains("'--safe-bottom','0px'"));
        assertEquals(Insets.of(0, 96, 0, 0), received[0].getInsets(WindowInsets.Type.systemBars()));

        dispatchInsets(96, 48, 0);
        assertTrue(lastScript().contains("'--safe-bottom','48px'"));
        assertEquals(Insets.of(0, 96, 0, 48), received[0].getInsets(WindowInsets.Type.systemBars()));
    }

    @Test
    public void unchangedInsetsAreSkippedButPageEventsForceThem() {
        launch();
        dispatchInsets(96, 0, 0);
        String script = lastScript();
        webView().evaluateJavascript("other", null);
        // Dispatching the same insets again evaluates nothing, so the marker script stays last.
        dispatchInsets(96, 0, 0);
        assertEquals("other", lastScript());

        // Page-finished and commit-visible events both re-evaluate the stored insets script,
        // although the insets did not change.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "file:///index.html");
        assertEquals(script, lastScript());
        webView().evaluateJavascript("other", null);
        shadowOf(webView()).getWebViewClient().onPageCommitVisible(webView(), "file:///index.html");
        assertEquals(script, lastScript());
    }

    @Test
    public void onboardingCompletionIsSaved() throws Exception {
        launch();
        js("setOnboardingCompleted", true);
        assertTrue(prefs.getBoolean("onboarding_completed", false));
    }

    @Test
    public void versionChangeClearsTheCacheOnceAndSavesTheCode() {
        launch();
        // With no stored code, the first stop clears the WebView cache and saves the current code
        // 1.
        controller.pause().stop();
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertEquals(1, prefs.getInt("last_version_code", -1));

        // A stored 99 survives another restart and stop, so this activity instance does not check
        // the version again.
        prefs.edit().putInt("last_version_code", 99).commit();
        controller.restart().resume().pause().stop();
        assertEquals(99, prefs.getInt("last_version_code", -1));
    }

    @Test
    public void sameVersionKeepsTheCache() {
        prefs.edit().putInt("last_version_code", 1).commit();
        launch();
        controller.pause().stop();
        assertFalse(shadowOf(webView()).wasClearCacheCalled());
    }

    @Test
    public void launchThemeIsSetOnTheSplashScreen() {
        launch();
        // The launch theme must be handed to the splash screen, which is read back from
        // Robolectric's fake.
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
            ((RoboSplashScreen) activity.getSplashScreen()).getSplashScreenTheme());
    }
}
