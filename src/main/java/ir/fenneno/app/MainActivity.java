package ir.fenneno.app;

import systembars.BarInsets;
import systembars.BarsAppearanceController;
import systembars.ViewInsets;
import systembars.WindowBars;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

import geometry.EdgeInsets;

public class MainActivity extends BridgeActivity {

    private static final String INSETS_PX_JSON_FORMAT =
        "{\"top\":%d,\"right\":%d,\"bottom\":%d,\"left\":%d}";
    private static final String SAFE_AREA_CSS_SCRIPT_FORMAT = "(function(){try{var s=document.documentElement.style;s.setProperty('--safe-top','%dpx');s.setProperty('--safe-right','%dpx');s.setProperty('--safe-bottom','%dpx');s.setProperty('--safe-left','%dpx');}catch(e){}})();";

    // Status bar backdrop - covers WebView area under status bar
    private View backdropView;
    private String statusBarColor = "#0e7490";
    // themeColor is updated from a WebView JS-bridge thread and read on the UI
    // thread in reapplyWindowStyle(); mark it volatile for visibility
    private volatile String themeColor = "#0e7490";
    // Safe area insets in CSS pixels (px)
    private volatile int safeTop = 0;
    private volatile int safeRight = 0;
    private volatile int safeBottom = 0;
    private volatile int safeLeft = 0;
    // Last injected script; not evaluated again unless it changes or injection is forced
    private String injectedScript = "";

    // Active color animation for backdrop
    private ValueAnimator colorAnimator;

    // Version change detection
    private boolean versionChanged = false;
    private int lastVersionCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load saved theme color early
        SharedPreferences prefs = getSharedPreferences("app_version_prefs", MODE_PRIVATE);
        String savedTheme = prefs.getString("theme_color", "#0e7490");
        // An unparseable stored color falls back to the default.
        try { Color.parseColor(savedTheme); } catch (Exception e) { savedTheme = "#0e7490"; }
        statusBarColor = savedTheme;

        // Splash screen: dedicated launch theme
        configureSplashScreen();

        // Apply saved theme color as background
        applyThemeColor(savedTheme);

        // Configure system bars for edge-to-edge content
        configureSystemBars();

        // Create backdrop view that covers status bar area
        addBackdropView();

        // Register WebView listener to re-inject insets on page load
        registerWebViewListener();

        // Apply saved color to backdrop as initial state
        applyBackdropColor(statusBarColor);

        // Re-apply edge-to-edge window flags
        enableEdgeToEdge();

        // Register JavaScript interface for safe area and theme
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public String getSafeAreaInsets() {
                        // Locale.US keeps the digits ASCII so the JSON parses on every device
                        // locale.
                        return String.format(Locale.US, INSETS_PX_JSON_FORMAT, safeTop, safeRight, safeBottom, safeLeft);
                    }

                    @JavascriptInterface
                    public void setThemeColor(String hexColor) {
                        try {
                            if (hexColor == null || !hexColor.matches("^#[0-9a-fA-F]{6}$")) return;
                            getSharedPreferences("app_version_prefs", MODE_PRIVATE).edit().putString("theme_color", hexColor).apply();
                        } catch (Exception ignored) {}
                        // This runs even if saving failed. applyThemeColor rechecks the format, so
                        // an invalid color is neither saved nor applied.
                        applyThemeColor(hexColor);
                    }

                    @JavascriptInterface
                    public void setOnboardingCompleted(boolean completed) {
                        try {
                            getSharedPreferences("app_version_prefs", MODE_PRIVATE).edit().putBoolean("onboarding_completed", completed).apply();
                        } catch (Exception ignored) {}
                    }

                    @JavascriptInterface
                    public void setStatusBarColor(String hexColor) {
                        // JavaScript interface methods run on a WebView background thread, so view
                        // work is posted to the UI thread.
                        runOnUiThread(() -> applyStatusBar(hexColor));
                    }

                    @JavascriptInterface
                    public void animateStatusBarColor(String hexColor, int durationMs) {
                        // Only #RRGGBB is accepted. Three-digit and alpha forms are dropped before
                        // posting.
                        if (hexColor == null || !hexColor.matches("^#[0-9a-fA-F]{6}$")) return;
                        runOnUiThread(() -> animateStatusBar(hexColor, durationMs));
                    }

                    @JavascriptInterface
                    public void setBackdropColor(String hexColor) {
                        // Goes through applyThemeColor. The page, window and content backgrounds
                        // change, while the backdrop view keeps its color.
                        applyThemeColor(hexColor);
                    }

                    private void applyStatusBar(String hexColor) {
                        try {
                            cancelColorAnimation();
                            statusBarColor = hexColor;
                            applyBackdropColor(hexColor);
                            Window w = getWindow();
                            if (w != null) {
                                View decor = w.getDecorView();
                                BarsAppearanceController controller = WindowBars.getAppearanceController(w, decor);
                                if (controller != null) controller.setLightStatusBars(false);
                            }
                        } catch (Exception e) { /* ignore */ }
                    }

                    private void animateStatusBar(String hexColor, int durationMs) {
                        animateBackdropColor(hexColor, durationMs);
                    }
                }, "AndroidStatusBar");
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Get current app version
        int currentVersionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // getLongVersionCode exists from API 28. The int cast keeps only the low 32 bits.
                currentVersionCode = (int) pInfo.getLongVersionCode();
            } else {
                @SuppressWarnings("deprecation")
                int legacyCode = pInfo.versionCode;
                currentVersionCode = legacyCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int savedVersionCode = prefs.getInt("last_version_code", -1);

        // The default -1 makes the first launch count as a version change. A failed package lookup
        // leaves the current code at 0.
        if (savedVersionCode != currentVersionCode) {
            versionChanged = true;
            lastVersionCode = currentVersionCode;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply now, then again on the next tick
        enableEdgeToEdge();
        // reapplyWindowStyle also restores the last theme color, not only the bar flags.
        getWindow().getDecorView().post(this::reapplyWindowStyle);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clear the WebView cache once after a version change
        if (versionChanged) {
            // The flag is cleared first, so the cache is cleared at most once per process even if
            // clearing throws.
            versionChanged = false;
            try {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    WebView webView = getBridge().getWebView();
                    webView.clearCache(true);
                }
                // Save new version after clearing the cache
                getSharedPreferences("app_version_prefs", MODE_PRIVATE).edit()
                    .putInt("last_version_code", lastVersionCode).apply();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Ensure the window edge-to-edge flags are enforced whenever focus returns
        if (hasFocus) enableEdgeToEdge();
    }

    private void configureSplashScreen() {
        // Android 13+ (API 33+): splash screen theme can be set at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // Use the launch theme for the splash screen
                int themeResId = getResources().getIdentifier("AppTheme_NoActionBarLaunch", "style", getPackageName());
                // getIdentifier returns 0 when the style does not exist.
                if (themeResId != 0) {
                    getSplashScreen().setSplashScreenTheme(themeResId);
                }
            } catch (Exception e) { /* ignore */ }
        }

    }

    private void registerWebViewListener() {
        try {
            if (getBridge() != null) {
                getBridge().addWebViewListener(new WebViewListener() {
                    @Override
                    public void onPageLoaded(WebView webView) {
                        super.onPageLoaded(webView);
                        // Forced: the freshly loaded document has no --safe-* properties yet, even
                        // if the values are unchanged.
                        injectSafeAreaCss(true);
                    }

                    @Override
                    public void onPageCommitVisible(WebView webView, String url) {
                        super.onPageCommitVisible(webView, url);
                        injectSafeAreaCss(true);
                        // Request a fresh insets pass
                        webView.requestApplyInsets();
                    }
                });
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Create a backdrop view that sits at the top of the window,
     * covering the status bar area.
     */
    private void addBackdropView() {
        try {
            Window window = getWindow();
            View decorView = window.getDecorView();
            
            // Without a FrameLayout decor, neither the backdrop nor the insets listener is
            // installed. The safe* values then stay 0.
            if (!(decorView instanceof FrameLayout)) return;
            FrameLayout root = (FrameLayout) decorView;
            
            backdropView = new View(this);
            backdropView.setBackgroundColor(Color.parseColor(statusBarColor));
            backdropView.setClickable(false);
            backdropView.setFocusable(false);
            // Flat, non-interactive backdrop
            backdropView.setElevation(0);
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP);
            root.addView(backdropView, params);

            // WebView's parent; its padding is reset whenever insets are applied
            View webViewParent = findWebViewParent();

            // The WebView parent is looked up once here. If the bridge has no WebView yet, it is
            // null and padding is never reset.
            ViewInsets.setOnApplyInsetsListener(root, (v, insets) -> applyWindowInsets(webViewParent, v, insets));
            
            ViewInsets.requestApplyInsets(root);
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Find the WebView's parent view hierarchy to properly handle insets
     */
    private View findWebViewParent() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                View parent = (View) webView.getParent();
                if (parent != null) return parent;
            }
        } catch (Exception e) { /* ignore */ }
        return null;
    }

    private void reinjectSafeAreaCss() {
        injectSafeAreaCss(false);
    }

    private void injectSafeAreaCss(boolean force) {
        String js = String.format(
            Locale.US,
            SAFE_AREA_CSS_SCRIPT_FORMAT,
            safeTop,
            safeRight,
            safeBottom,
            safeLeft
        );
        // The script runs on the UI thread, so injectedScript is only read and written there.
        runOnUiThread(() -> evaluateScript(force, js));
    }

    private void evaluateScript(boolean force, String js) {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            // Identical scripts are skipped unless forced. Page loads force it because a new
            // document has lost the custom properties set on the old one.
            if (webView != null && (force || !js.equals(injectedScript))) {
                injectedScript = js;
                webView.evaluateJavascript(js, null);
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Sizes the status bar backdrop, clears the WebView parent's padding and
     * publishes the safe area to the page; the bottom inset is zero while the
     * keyboard is visible.
     */
    private BarInsets applyWindowInsets(View target, View root, BarInsets insets) {
        // Get system bar and display cutout insets
        EdgeInsets systemBarInsets = insets.getInsets(BarInsets.Type.systemBars() | BarInsets.Type.displayCutout());
        
        // Check if keyboard is visible
        boolean isImeVisible = insets.isVisible(BarInsets.Type.ime());

        // Update backdrop height based on status bar
        if (backdropView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) backdropView.getLayoutParams();
            // Layout params are only reassigned when the height changes, so repeated insets passes
            // do not request a new layout.
            if (lp.height != systemBarInsets.top) {
                lp.height = systemBarInsets.top;
                lp.gravity = Gravity.TOP;
                backdropView.setLayoutParams(lp);
            }
        }

        // Ensure WebView parent stays intact (no extra bottom padding)
        if (target != null && target.getPaddingBottom() != 0) {
            // Padding is cleared only when a bottom padding is present. This avoids a relayout
            // when it is already zero.
            target.setPadding(0, 0, 0, 0);
        }

        // Calculate safe area in CSS pixels
        float density = getResources().getDisplayMetrics().density;
        // This converts physical pixels to CSS pixels. For example, a 96 px top inset at density
        // 2.75 gives round(34.9) = 35.
        safeTop = Math.round(systemBarInsets.top / density);
        safeRight = Math.round(systemBarInsets.right / density);
        safeLeft = Math.round(systemBarInsets.left / density);
        // While the keyboard is shown, the page gets a zero bottom inset. This keeps the nav-bar
        // inset from adding to the keyboard's space.
        safeBottom = isImeVisible ? 0 : Math.round(systemBarInsets.bottom / density);

        // Reinject safe area CSS
        reinjectSafeAreaCss();

        // Pass on the bar insets, without a bottom inset while the keyboard is visible
        EdgeInsets safeInsets = EdgeInsets.of(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, isImeVisible ? 0 : systemBarInsets.bottom);
        // Views below the decor receive the adjusted insets, without a bottom inset while the
        // keyboard is visible.
        return new BarInsets.Builder(insets)
            .setInsets(BarInsets.Type.systemBars() | BarInsets.Type.displayCutout(), safeInsets)
            .build();
    }

    private void enableEdgeToEdge() {
        try {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // Light (white) status bar icons
                BarsAppearanceController controller = WindowBars.getAppearanceController(window, window.getDecorView());
                if (controller != null) {
                    controller.setLightStatusBars(false);
                }
                View decorView = window.getDecorView();
                // The legacy light-status-bar flag is cleared as well, so icons stay light on
                // either path.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void configureSystemBars() {
        try {
            Window window = getWindow();
            // Enable edge-to-edge content
            WindowBars.setDecorFitsSystemWindows(window, false);
            // Make system bars transparent
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
            // Disable contrast enforcement so content can go edge-to-edge
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
        } catch (Exception e) { /* ignore */ }
    }

    private void reapplyWindowStyle() {
        enableEdgeToEdge();
        applyThemeColor(themeColor);
    }

    private void applyBackdropColor(String hexColor) {
        try {
            if (backdropView != null) backdropView.setBackgroundColor(Color.parseColor(hexColor));
        } catch (Exception e) { /* ignore */ }
    }

    private void applyThemeColor(String hexColor) {
        // Only #RRGGBB is accepted. Anything else leaves themeColor and all backgrounds unchanged.
        if (hexColor == null || !hexColor.matches("^#[0-9a-fA-F]{6}$")) return;
        themeColor = hexColor;
        // Callers include JS bridge threads, so view changes are posted to the UI thread.
        // themeColor is set before that.
        runOnUiThread(() -> applyBackgroundColor(hexColor));
    }

    private void applyBackgroundColor(String hexColor) {
        try {
            int color = Color.parseColor(hexColor);
            // Set WebView background color
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setBackgroundColor(color);
            }
            // Also set window and decor view background
            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(color));
            window.getDecorView().setBackgroundColor(color);

            // Also set android.R.id.content background color if available
            View content = findViewById(android.R.id.content);
            if (content != null) {
                content.setBackgroundColor(color);
            }
        } catch (Exception e) { /* ignore */ }
    }

    private void cancelColorAnimation() {
        if (colorAnimator != null) {
            colorAnimator.cancel();
            colorAnimator = null;
        }
    }

    private void animateBackdropColor(String hexColor, int durationMs) {
        try {
            int toColor = Color.parseColor(hexColor);
            int fromColor;
            // If the previous color cannot be parsed, the start equals the target, so the change
            // is applied at once.
            try { fromColor = Color.parseColor(statusBarColor); } catch (Exception e) { fromColor = toColor; }
            
            cancelColorAnimation();
            // The target is stored before the animation runs. A later call starts from this
            // target, not from the color shown mid-animation.
            statusBarColor = hexColor;
            
            // With no backdrop, the same color, or a duration of 0 or less, the color is set
            // directly without animating.
            if (backdropView == null || fromColor == toColor || durationMs <= 0) {
                applyBackdropColor(hexColor);
                return;
            }
            
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            // The duration is capped at one second. For example, 2500 ms becomes 1000 ms.
            colorAnimator.setDuration(Math.min(durationMs, 1000));
            colorAnimator.addUpdateListener(this::onAnimatedColorChanged);
            colorAnimator.start();
        } catch (Exception e) {
            // Any failure still tries a direct set. applyBackdropColor ignores unparseable colors.
            applyBackdropColor(hexColor);
        }
    }

    private void onAnimatedColorChanged(ValueAnimator animator) {
        if (backdropView != null) {
            backdropView.setBackgroundColor((int) animator.getAnimatedValue());
        }
    }

}
