/*
 * Lets an ad page in a WebView control its own placement through the MRAID 2.0 calls exposed as
 * @JavascriptInterface methods. Most calls post their work to the main thread with
 * ThreadUtil.runOnMainThread. There the state field decides which rearrangement of the view tree
 * runs. Expand moves the WebView into the activity's content root and leaves a same-size
 * placeholder in its AdContainer. Resize lifts the whole layout and the WebView into a full-screen
 * frame and positions the WebView with margins. Close undoes whichever of these is active, and the
 * position and size getters convert pixels to density-independent units before returning JSON.
 */
package app.mraid.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ad.banner.AdBridgeHost;
import ad.banner.AdContainer;
import ad.banner.DeviceInfo2;
import ad.banner.Logger;
import ad.banner.ThreadUtil;

import app.util.ThreadInfo;

import com.greystripe.sdk.core.mraid.CalendarEventIntent;
import com.greystripe.sdk.core.mraid.a_2;
import com.greystripe.sdk.core.mraid.b_2;
import com.greystripe.sdk.core.mraid.e;
import com.greystripe.sdk.core.mraid.j;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class MraidBridge {
  /**
   * Suffixes that isImageFile tests against the lowercased file name; the match is by suffix only,
   * with no dot required.
   */
  private final String[] imageExtensions = { "jpg", "png", "gif", "jpeg" };

  /**
   * String names that supports() compares against what the page asks for; toString returns the
   * name, not the constant.
   */
  public enum Feature {
    SMS("sms"),
    TEL("tel"),
    CALENDAR("calendar"),
    STORE_PICTURE("storePicture"),
    INLINE_VIDEO("inlineVideo");

    final String value;

    Feature(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * close, expand and resize move state among DEFAULT, RESIZED, EXPANDED and HIDDEN.
   */
  public static enum ViewState {
    DEFAULT, LOADING, HIDDEN, RESIZED, EXPANDED
  }

  private AdBridgeHost host;
  /**
   * Read and written only inside the runnables that close, expand and resize post to the main
   * thread.
   */
  private ViewState state = ViewState.DEFAULT;
  /**
   * WebView position and size in pixels, captured by ensureDefaultPosition before the first expand
   * or resize and cleared by close so the next change captures it again.
   */
  private b_2 defaultPosition;
  private boolean enabled;
  /**
   * Expand state: the content root's first child (the activity layout) and its params, detached
   * during expand and re-added by restoreFromExpanded.
   */
  private View placeholderView;
  private ViewGroup.LayoutParams placeholderLayoutParams;
  /**
   * Empty frame that holds the WebView's slot in container, at placeholderIndex, while the WebView
   * is expanded.
   */
  private FrameLayout placeholderFrame;
  private AdContainer container;
  private int placeholderIndex;
  /**
   * Resize state saved by wrapForResize and read back by restoreFromResized: the WebView's
   * original parent, the detached activity layout, and the WebView's slot index and params.
   */
  private ViewGroup viewParent;
  private ViewGroup mainRoot;
  private int viewIndex;
  private ViewGroup.LayoutParams viewLayoutParams;

  /**
   * Empty frame that keeps the WebView's original slot in viewParent while the WebView floats in
   * fullscreenFrame.
   */
  public FrameLayout placeholderWrapper;
  private FrameLayout fullscreenFrame;

  public MraidBridge(AdBridgeHost host) {
    this.host = host;
  }

  /**
   * Fades from fully transparent to opaque over 3 seconds, slowing toward the end.
   */
  private AnimationSet createFadeInAnimation() {
    AlphaAnimation fadeInAnim = new AlphaAnimation(0, 1.0f);
    fadeInAnim.setInterpolator(new DecelerateInterpolator());
    fadeInAnim.setDuration(3000l);

    AnimationSet animationSet = new AnimationSet(false);
    animationSet.addAnimation(fadeInAnim);
    return animationSet;
  }

  /**
   * Offsets come from the given view's size, e.g. a 1080x1920 layout starts the motion at (540,
   * 960) and slides to (0, 0) while scaling from 0 to full size over 500 ms.
   */
  private AnimationSet createExpandAnimation(View content) {
    TranslateAnimation translateAnim = new TranslateAnimation(
        Animation.ABSOLUTE, content.getWidth() / 2,
        Animation.ABSOLUTE, 0,
        Animation.ABSOLUTE, content.getHeight() / 2,
        Animation.ABSOLUTE, 0);
    translateAnim.setDuration(500L);
    ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1);
    scaleAnim.setDuration(500L);
    scaleAnim.setFillBefore(false);

    AnimationSet animationSet = new AnimationSet(false);
    animationSet.addAnimation(translateAnim);
    animationSet.addAnimation(scaleAnim);
    return animationSet;
  }

  /**
   * Divides each of the four values by density and rounds up, passing them to b_2 in x, y, width,
   * height order; e.g. 101 px at density 2.0 gives 50.5, which becomes 51.
   */
  private b_2 scaleRectToDensity(b_2 originalRect) {
    float density = DeviceInfo2.from(host.getContext()).getDensity();
    
    int x = (int) Math.ceil(originalRect.d() / density);
    int y = (int) Math.ceil(originalRect.e() / density);
    int width = (int) Math.ceil(originalRect.c() / density);
    int height = (int) Math.ceil(originalRect.b() / density);

    return new b_2(x, y, width, height);
  }

  /**
   * Does nothing off the main thread. If the WebView has no parent, the saved layout reference is
   * cleared and the tree is left untouched.
   */
  private void expandWebView(a_2 size) {
    if (!ThreadInfo.isMainThread()) {
      return;
    }

    WebView view = host.getWebView();
    // Remove view from the content
    ViewGroup rootContent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
    placeholderView = rootContent.getChildAt(0);
    placeholderLayoutParams = placeholderView.getLayoutParams();
    container = (AdContainer) view.getParent();
    if (container == null) {
      placeholderView = null;
      container = null;
      return;
    }

    // The placeholder takes the WebView's current pixel size so the rest of the ad container does
    // not shift while the WebView is away.
    placeholderFrame = new FrameLayout(view.getContext());
    int childCount = container.getChildCount();
    int placeholderIndex = 0;
    // Finds the WebView's index in its parent; the WebView is a child of container, so the loop
    // stops before reaching childCount.
    for (; placeholderIndex < childCount; placeholderIndex++) {
      if (container.getChildAt(placeholderIndex) == view) {
        break;
      }
    }
    this.placeholderIndex = placeholderIndex;
    container.addView(placeholderFrame, placeholderIndex, new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));

    // A dimension of -1, given when it was not requested or does not fit, equals MATCH_PARENT, so
    // expand() without props fills the content area.
    a_2 scaledSize = clampSizeToMax(size);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledSize.c(), scaledSize.b());
    AnimationSet animationSet = createExpandAnimation(placeholderView);
    // Both removals come before addView because Android rejects adding a view that still has a
    // parent; index 0 is where restoreFromExpanded looks for it later.
    rootContent.removeViewAt(0);
    container.removeView(view);
    rootContent.addView(view, 0, params);
    view.startAnimation(animationSet);
    host.notifyExpanded();
  }

  /**
   * Expects the WebView's parent to be a FrameLayout, which holds once wrapForResize has placed it
   * in fullscreenFrame. Offsets and size arrive in dp and are converted to pixels with floor.
   */
  private void resizeWebView(b_2 defaultRect, j resizeParams) {
    if (!ThreadInfo.isMainThread()) {
      return;
    }

    WebView webView = host.getWebView();
    FrameLayout parentView = (FrameLayout) webView.getParent();
    float density = DeviceInfo2.from(host.getContext()).getDensity();

    int scaledOffsetX = (int) Math.floor(resizeParams.c() * density);
    int scaledOffsetY = (int) Math.floor(resizeParams.d() * density);
    int width = (int) Math.floor(resizeParams.e() * density);
    int height = (int) Math.floor(resizeParams.b() * density);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    // Offsets are relative to the default position, not the current one; e.g. default x 30 px plus
    // a 10 dp offset at density 2 gives leftMargin 50.
    params.leftMargin = defaultRect.d() + scaledOffsetX;
    params.topMargin = defaultRect.e() + scaledOffsetY;

    host.setCurrentRect(new b_2(params.leftMargin, params.topMargin, width, height));

    // Re-do the layout for the view.
    parentView.removeView(webView);
    parentView.addView(webView, params);
    webView.setAnimation(createFadeInAnimation());
    parentView.requestLayout();
    parentView.invalidate();
  }

  private void copyStream(InputStream from, OutputStream to) {
    try {
      byte[] b = new byte[512];
      int read;
      while ((read = from.read(b, 0, 512)) != -1) {
        to.write(b, 0, read);
      }
    } catch(IOException e) {
      throw new RuntimeException(e.getMessage());
    }

  }

  /**
   * Called from storePicture's background thread and posts the dialog to the main thread. Both
   * buttons recycle the bitmap, so it must not be used after the user answers.
   */
  private void promptSaveImage(final String url, final Bitmap bitmap) {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        final Context context = host.getActivity();
        if (context == null) {
          return;
        }

        final TextView view = new TextView(context);
        SpannableString spanString = new SpannableString("Do you want to save the following image " + url + " to your gallery?");
        // Turns the web address inside the message into a tappable link.
        Linkify.addLinks(spanString, Linkify.WEB_URLS);
        view.setText(spanString);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(view);

        dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String imageUrl = MediaStore.Images.Media.insertImage(host.getContext().getContentResolver(),
                bitmap, "noname", "noname");
            // insertImage returns null when the insert fails; in that case no scan is broadcast
            // and no saved notice is sent.
            if (imageUrl != null) {
              context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
              host.notifyImageSaved();
            }
            // Recycle the bitmap
            bitmap.recycle();
          }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Recycle the bitmap
            bitmap.recycle();
            host.reportError("User cancelled store picture", "storePicture");
          }
        });
        dialog.create().show();
      }
    });
  }

  private boolean isImageFile(String location) {
    File localFile = new File(location);
    if (localFile.exists()) {
      String filename = localFile.getName().toLowerCase();
      for (String extension : imageExtensions) {
        if (filename.endsWith(extension)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Adds each getLeft up the parent chain until the parent is the root view, giving x relative to
   * the root; e.g. left 10 inside a parent at left 20 under the root gives 30. A null or non-View
   * parent throws, and the callers' catch blocks handle it.
   */
  private int getViewX(View currentView) {
    if (currentView.getParent() == currentView.getRootView()) {
      return currentView.getLeft();
    } else {
      return currentView.getLeft() + getViewX((View) currentView.getParent());
    }
  }

  /**
   * Converts the requested dp to pixels with ceil and keeps a dimension only if it is positive and
   * fits the max size, otherwise -1. At density 2 with max width 1080, a width of 320 gives 640
   * and is kept, while 600 gives 1200 and becomes -1.
   */
  private a_2 clampSizeToMax(a_2 size) {
    DeviceInfo2 deviceInfo2 = DeviceInfo2.from(host.getContext());
    float density = deviceInfo2.getDensity();
    int scaledWidth = (int) Math.ceil(size.c() * density);
    int scaledHeight = (int) Math.ceil(size.b() * density);

    a_2 maxSize = computeMaxSize();
    int finalWidth = (size.c() > 0 && scaledWidth <= maxSize.c() ? scaledWidth : -1);
    int finalHeight = (size.b() > 0 && scaledHeight <= maxSize.b() ? scaledHeight : -1);

    return new a_2(finalWidth, finalHeight);
  }

  /**
   * Pixel rect of the WebView, with y measured below the status bar unless the activity is
   * fullscreen. If the lookup fails, for example because the content context is not an Activity,
   * the origin falls back to (0, 0).
   */
  private b_2 getCurrentRect()
  {
    WebView webView = host.getWebView();
    DeviceInfo2 deviceInfo2 = DeviceInfo2.from(webView.getContext());
    try {
      // Extract the context from the root view.
      Activity activity = (Activity) webView.getRootView().findViewById(android.R.id.content).getContext();

      int x = getViewX(webView);

      int statusBarHeight = deviceInfo2.isFullscreen(activity) ? 0 : deviceInfo2.getStatusBarHeight(activity);
      int y = getViewY(webView) - statusBarHeight;
      return new b_2(x, y, webView.getWidth(), webView.getHeight());
    }
    catch (Exception e) {
      return new b_2(0, 0, webView.getWidth(), webView.getHeight());
    }
  }

  /**
   * Vertical counterpart of getViewX, summing getTop up to the root view.
   */
  private int getViewY(View currentView) {
    if (currentView.getParent() == currentView.getRootView()) {
      return currentView.getTop();
    } else {
      return currentView.getTop() + getViewY((View) currentView.getParent());
    }
  }

  /**
   * Screen pixels, minus the status bar height when the activity is not fullscreen; if any lookup
   * throws, the full screen size is returned.
   */
  private a_2 computeMaxSize() {
    DeviceInfo2 deviceInfo2 = DeviceInfo2.from(host.getContext());
    try {
      WebView webView = host.getWebView();
      Activity activity = (Activity) webView.getRootView().findViewById(android.R.id.content).getContext();
      int width = -1;
      int height = -1;
      if (deviceInfo2.isFullscreen(activity)) {
          width = deviceInfo2.getWidthPixels();
          height = deviceInfo2.getHeightPixels();
      } else {
          width = deviceInfo2.getWidthPixels();
          height = deviceInfo2.getHeightPixels() - deviceInfo2.getStatusBarHeight(activity);
      }
      Logger.logError("getMaxSizeHelper: w=" + width + ", h=" + height);
      return new a_2(width, height);
    }
    catch (Exception e) {
      return new a_2(deviceInfo2.getWidthPixels(), deviceInfo2.getHeightPixels());
    }
  }

  /**
   * Pixels to dp with ceil; e.g. 1080 px at density 3.0 gives 360.
   */
  private a_2 scaleSizeToDensity(a_2 size) {
    float density = DeviceInfo2.from(host.getContext()).getDensity();
    int dpiWidth = (int) Math.ceil(size.c() / density);
    int dpiHeight = (int) Math.ceil(size.b() / density);
    return new a_2(dpiWidth, dpiHeight);
  }

  private a_2 computeScreenSize() {
    DeviceInfo2 deviceInfo2 = DeviceInfo2.from(host.getContext());
    int width = deviceInfo2.getWidthPixels();
    int height = deviceInfo2.getHeightPixels();
    return new a_2(width, height);
  }

  /**
   * Computes the rect only while none is cached, using the same steps as getCurrentRect, so it
   * records where the WebView sat before the first expand or resize.
   */
  private void ensureDefaultPosition() {
    WebView webView = host.getWebView();
    if (defaultPosition == null) {
      try {
        DeviceInfo2 deviceInfo2 = DeviceInfo2.from(host.getContext());
        // Extract the context from the root view.
        Activity activity = (Activity) webView.getRootView().findViewById(android.R.id.content).getContext();

        int x = getViewX(webView);
        int statusBarHeight = deviceInfo2.isFullscreen(activity) ? 0 : deviceInfo2.getStatusBarHeight(activity);
        int y = getViewY(webView) - statusBarHeight;
        defaultPosition = new b_2(x, y, webView.getWidth(), webView.getHeight());
      }
      catch (Exception e) {
        defaultPosition = new b_2(0, 0, webView.getWidth(), webView.getHeight());
      }
    }
  }

  /**
   * Only runs on the main thread, and does nothing unless expandWebView completed, because it
   * clears container when it aborts. The WebView is removed from index 0, where expand put it, and
   * goes back into its saved slot sized to defaultPosition. Clearing placeholderView and container
   * at the end makes a second call a no-op.
   */
  private void restoreFromExpanded() {
    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
      return;
    }

    if (this.container == null) {
      return;
    }

    WebView view = host.getWebView();
    ViewGroup rootContent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
    rootContent.removeViewAt(0);
    container.removeView(placeholderFrame);
    container.addView(view, placeholderIndex, new ViewGroup.LayoutParams(defaultPosition.c(), defaultPosition.b()));
    // Because the WebView was just removed, the appended activity layout lands back at index 0.
    rootContent.addView(placeholderView, placeholderLayoutParams);
    placeholderView = null;
    container = null;
    host.setExpanded(false);
    host.notifyStateChanged();
  }

  /**
   * Reverses wrapForResize and relies on the fields it set, so it must only be called while
   * resized, as close and expand do.
   */
  private void restoreFromResized() {

    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
      return;
    }

    WebView view = host.getWebView();
    ViewGroup rootContent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
    rootContent.removeView(fullscreenFrame);
    fullscreenFrame.removeView(view);
    fullscreenFrame.removeView(this.mainRoot);

    // Put the view back into its original parent.
    viewParent.removeView(placeholderWrapper);
    viewParent.addView(view, viewIndex, viewLayoutParams);

    // Restore the main root.
    rootContent.addView(this.mainRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    fullscreenFrame = null;
    placeholderWrapper = null;

    rootContent.requestLayout();
    rootContent.invalidate();
    host.notifyStateChanged();
  }


  /**
   * Captures the WebView's slot and its on-screen position, then leaves a same-size wrapper in
   * that slot. The activity layout goes into a new full-screen frame with the WebView added after
   * it, so the WebView draws on top. The frame replaces the layout in the content root, which lets
   * resizeWebView place the WebView anywhere over the screen.
   */
  private void wrapForResize() {
    WebView view = host.getWebView();
    ViewGroup rootContent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
    this.mainRoot = (ViewGroup) rootContent.getChildAt(0);
    viewParent = (ViewGroup) view.getParent();
    viewLayoutParams = view.getLayoutParams();

    // Find the index to place a new view.
    int childCount = viewParent.getChildCount();
    int viewIndex = 0;
    for (; viewIndex < childCount; viewIndex++) {
      if (viewParent.getChildAt(viewIndex) == view) {
          break;
      }
    }
    this.viewIndex = viewIndex;
    DeviceInfo2 deviceInfo2 = DeviceInfo2.from(host.getContext());
    Activity activity = (Activity) rootContent.getContext();

    int x = getViewX(view);
    int y = getViewY(view);
    // Margins inside fullscreenFrame are measured below the status bar unless the activity is
    // fullscreen, so the raw y is reduced by that height.
    if (!deviceInfo2.isFullscreen(activity)) {
        y = y - deviceInfo2.getStatusBarHeight(activity);
    }

    rootContent.removeView(this.mainRoot);
    viewParent.removeView(view);
    this.placeholderWrapper = new FrameLayout(view.getContext());
    viewParent.addView(placeholderWrapper, viewIndex, new FrameLayout.LayoutParams (view.getWidth(), view.getHeight()));
    this.fullscreenFrame = new FrameLayout(view.getContext());
    this.fullscreenFrame.addView(this.mainRoot);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
    layoutParams.leftMargin = x;
    layoutParams.topMargin = y;
    this.fullscreenFrame.addView(view, layoutParams);
    view.startAnimation(createFadeInAnimation());
    rootContent.addView(this.fullscreenFrame);
    rootContent.requestLayout();
    rootContent.invalidate();
  }

  /**
   * Uses px * 160 / densityDpi rounded down; e.g. 300 px at 480 dpi gives 100 dp.
   */
  public int pxToDp(int px) {
    DisplayMetrics displayMetrics = DeviceInfo2.from(host.getContext()).getDisplayMetrics();
    int dp = (int) Math.floor((float) px * DisplayMetrics.DENSITY_MEDIUM / displayMetrics.densityDpi);
    return dp;
  }

  public int convertDpToPx(int dp) {
    return 0;
  }

  /**
   * On the main thread, RESIZED and EXPANDED are undone and return to DEFAULT, DEFAULT becomes
   * HIDDEN, and HIDDEN is left unchanged. The default position is then dropped and rotation is
   * freed.
   */
  @JavascriptInterface
  public void close() {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (state == ViewState.RESIZED) {
          Logger.logError("Are we undo resize here?");
          restoreFromResized();
          state = ViewState.DEFAULT;
        }
        else if (state == ViewState.EXPANDED) {
          restoreFromExpanded();
          state = ViewState.DEFAULT;
        }
        else if (state == ViewState.DEFAULT) {
          state = ViewState.HIDDEN;
        }
        // Locks the same monitor as the synchronized position getters, which can run on the
        // JavaScript thread.
        synchronized (MraidBridge.this) {
          defaultPosition = null;
        }
        requestOrientation("none");
      }
    });
  }

  @JavascriptInterface
  public void collapse() {
    close();
  }

  /**
   * The JSON is parsed by the builders from the mraid package and the resulting intent is started;
   * any parse or launch failure is reported under "createCalendarEvent".
   */
  @JavascriptInterface
  public void createCalendarEvent(final String eventJsonString) {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        try {
          e event = new e.b_2().a(new JSONObject(eventJsonString));
          Intent eventIntent = new CalendarEventIntent.c_2().a(event);
          host.getContext().startActivity(eventIntent);
        }
        catch (Exception e) {
          host.reportError(e.getMessage(), "createCalendarEvent");
          Logger.logError("MRAID-2.0: parse calendar exception " + e.getMessage());
        }
      }
    });
  }

  /**
   * With no properties, expandWebView receives -1 for both dimensions, so the WebView fills the
   * content area.
   */
  @JavascriptInterface
  public void expand() {
    this.expand(null);
  }

  /**
   * The default position is captured before any change so it records the inline spot. An ad that
   * is already expanded is left as is. A resized ad is first restored, because expandWebView needs
   * the WebView back in its AdContainer.
   */
  @JavascriptInterface
  public void expand(final String props) {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        a_2 expandDimens;
        try {
          ensureDefaultPosition();
          if (state == ViewState.EXPANDED) {
            return;
          }
          if (state == ViewState.RESIZED) {
            restoreFromResized();
          }

          if (props != null) {
            expandDimens = new a_2.b_2().a(new JSONObject(props));
          } else {
            expandDimens = new a_2(-1, -1);
          }
          expandWebView(expandDimens);
          state = ViewState.EXPANDED;
          host.setExpanded(true);
        }
        catch (Exception e) {
          host.reportError(e.getMessage(), "expand");
          Logger.logError("MRAID-2.0: expanded ad failed " + e.getMessage());
        }
      }
    });
  }

  /**
   * Current pixel rect, scaled to dp and returned as a JSON string.
   */
  @JavascriptInterface
  public synchronized String getCurrentPosition() {
    b_2 currentRect = getCurrentRect();
    return new JSONObject(scaleRectToDensity(currentRect).a()).toString();
  }

  /**
   * Captures the default position if none is cached yet, then returns it in dp as JSON.
   */
  @JavascriptInterface
  public synchronized String getDefaultPosition() {
    ensureDefaultPosition();
    return new JSONObject(scaleRectToDensity(defaultPosition).a()).toString();
  }

  /**
   * Maximum expand area in dp, as JSON.
   */
  @JavascriptInterface
  public String getMaxSize() {
    return new JSONObject(scaleSizeToDensity(computeMaxSize()).a()).toString();
  }

  @JavascriptInterface
  public String getScreenSize() {
    return new JSONObject(scaleSizeToDensity(computeScreenSize()).a()).toString();
  }

  @JavascriptInterface
  public String getVersion() {
    return "2.0";
  }

  /**
   * No-op when the host has no activity; the orientation to lock comes from DeviceInfo2.
   */
  @JavascriptInterface
  public void lockOrientation() {
    DeviceInfo2 deviceInfo2 = DeviceInfo2.from(host.getContext());
    Activity activity = (Activity) host.getActivity();
    if (activity != null) {
      activity.setRequestedOrientation(deviceInfo2.getLockedOrientation(activity));
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the host context may not be an Activity. A failure,
   * such as no app that handles the video, is reported under "playVideo".
   */
  @JavascriptInterface
  public void playVideo(final String url) {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        try {
          Intent videoIntent = new Intent(Intent.ACTION_VIEW);
          videoIntent.setDataAndType(Uri.parse(url), "video/*");
          videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          host.getContext().startActivity(videoIntent);
        } catch (Exception e) {
          host.reportError(e.getMessage(), "playVideo");
        }
      }
    });
  }

  /**
   * Any value other than "portrait", "landscape" or "none" is ignored. The sensor variants let the
   * device flip within the chosen orientation, and "none" allows free rotation.
   */
  @JavascriptInterface
  public void requestOrientation(String orientation) {
    if (orientation.equals("portrait") || orientation.equals("landscape") || orientation.equals("none")) {
      Activity activity = (Activity) host.getActivity();
      if (activity != null) {
        activity.setRequestedOrientation(orientation.equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT :
            orientation.equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR);
      }
    }
  }

  /**
   * Properties are parsed before wrapping, so malformed JSON leaves the view tree untouched.
   * Wrapping happens only from DEFAULT; a second resize reuses the existing full-screen frame.
   * Expanded ads ignore resize.
   */
  @JavascriptInterface
  public void resize(final String props) {
    ThreadUtil.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        try {
          ensureDefaultPosition();
          if (state == ViewState.EXPANDED) {
            return;
          }

          j resizeParams = new j.b_2().a(new JSONObject(props));
          if (state == ViewState.DEFAULT) {
            wrapForResize();
          }

          state = ViewState.RESIZED;
          resizeWebView(defaultPosition, resizeParams);
        }
        catch (Exception e) {
          host.reportError(e.getMessage(), "resize");
          Logger.logError("MRAID-2.0: resize failed + " + e.getMessage());
        }
      }
    });
  }

  /**
   * Fetching and decoding run on a new thread because Android forbids network access on the main
   * thread. An image that cannot be decoded becomes an IOException and is reported under
   * "storePicture".
   */
  @JavascriptInterface
  public void storePicture(final String url) {

    Thread task = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          // Check whether we are working with a local file or not
          Bitmap bitmap;
          if (MraidBridge.this.isImageFile(url)) {
            bitmap = BitmapFactory.decodeFile(url);
          } else {
            InputStream in = new URL(url).openStream();
            try {
              bitmap = BitmapFactory.decodeStream(in);
            } finally {
              // Closing in finally releases the connection even when decoding throws.
              in.close();
            }
          }
          if (bitmap == null) {
            throw new IOException("Unable to decode image " + url);
          }
          promptSaveImage(url, bitmap);
        } catch (Exception e) {
          host.reportError(e.getMessage(), "storePicture");
          Logger.logError("MRAID-2.0: storePicture(" + url + ") failed due to exception: " + e.getMessage());
        }
      }

    });
    task.start();
  }

  /**
   * Unknown feature names return false.
   */
  @JavascriptInterface
  public boolean supports(String param) {
    DeviceInfo2 deviceInfo2 = DeviceInfo2.from(host.getContext());

    if (param.equals(Feature.SMS.toString())) {
      return deviceInfo2.supportsSms();
    } else if (param.equals(Feature.TEL.toString())) {
      return deviceInfo2.supportsTel();
    } else if (param.equals(Feature.CALENDAR.toString())) {
      return deviceInfo2.supportsCalendar();
    } else if (param.equals(Feature.INLINE_VIDEO.toString())) {
      return deviceInfo2.supportsInlineVideo();
    } else if (param.equals(Feature.STORE_PICTURE.toString())) {
      return deviceInfo2.supportsStorePicture();
    }
    return false;
  }

  /**
   * Toasts must be shown from the main thread.
   */
  @JavascriptInterface
  public void toast(final String message) {
    ThreadUtil.runOnMainThread(new Runnable() {

      @Override
      public void run() {
        Toast.makeText(host.getContext(), message, Toast.LENGTH_SHORT).show();
      }

    });
  }
}
