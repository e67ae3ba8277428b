/*
 * Shows a video on a TextureView inside a black FrameLayout, overlaid with header, footer, play
 * button and buffering spinner views that initiate builds through VideoLayoutCreator and then
 * looks up by fixed numeric ids. Surface creation and destruction, touches and button clicks go
 * out through VideoViewCallbacks, while the owner drives the view with play, pause, stop,
 * setBuffering, updatePlayerState and onProgressChanged. Control visibility combines the
 * VideoControlPanel flags with the buffering state, and the footer and play button slide or fade
 * away three seconds after play or after the last tap. setVideoControlPanel must come before
 * initiate, and initiate and setMediaPlayer before the sizing and state methods, because those
 * methods dereference the fields these calls set.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

public class WsVideoView extends FrameLayout {

    /****************************************************/
    /*                    Variables                     */
    /****************************************************/

    private static final int VIDEO_VIEW_ID = 234523;
    /**
     * Delay in milliseconds before the controls auto-hide; play uses it as a postDelayed delay,
     * and onProgressChanged uses it as the idle threshold after scaling playback seconds to
     * milliseconds.
     */
    private static final long HIDE_CONTROLLERS_MILLISEC = 3000;
    /**
     * Package-visible header bar, looked up last in initiate and shown or hidden only by
     * manageControlsContainerVisibility.
     */
    RelativeLayout topControlBar;
    private RelativeLayout bottomBar;
    private TextView providerText;
    private ProgressBar spinner;
    /**
     * Receives every click, touch and surface event and is dereferenced without a null check, so
     * setListener must be called before any of those events can fire.
     */
    private VideoViewCallbacks videoViewCallbacks;
    private TextView progressText;
    private LinearLayout bottomBarMaster;
    private ImageView playButton;
    private AdAnimationController adAnimationController;
    /**
     * True while the footer and play button are slid or faded out by animateHideControlls;
     * animateShowControlls clears it, and click handling reads it to decide which way to toggle.
     */
    private boolean controllersHidden = false;
    /**
     * Blocks starting a show or hide while one is running; a delayed task clears it once the slide
     * animation's duration has passed.
     */
    private boolean animatingControls;
    private CustomProgressBar customProgressBar;
    private TextView closableTextView;
    /**
     * Countdown length compared with the playback progress passed to onProgressChanged; at zero
     * the countdown text is never shown.
     */
    private int closeDelay = 0;
    private CloseDialogListener dialogCloseListener;

    /**
     * Last state pushed in through updatePlayerState; a tap on the play button uses it to choose
     * between the pause and play callbacks.
     */
    private PlayerState playerState;

    /**
     * Position and size captured by setContainerFullscreen so that setContainerStandardSize can
     * restore them; they stay zero until the first switch to fullscreen, which
     * setVideoHeightMatchParent checks.
     */
    private float storedTranslationY;
    private float storedTranslationX;
    private int storedWidth;
    private int storedHeight;
    private ViewGroup.LayoutParams storedLayoutParams;
    /**
     * Master switch set by toggleControlsVisiblity; while false, the animated show and hide paths
     * do nothing and the close button is not brought back after the countdown.
     */
    private boolean controlsVisible = true;
    private Context context;
    private double videoWidth;
    private double videoHeight;
    /**
     * Starts true, so the controls cannot auto-hide and the play button stays hidden until
     * setBuffering(false) is called.
     */
    private boolean isBuffering = true;
    private AvMediaPlayer media;
    private ImageView closeButton;
    private ImageView expandButton;
    private ImageView providerIcon;
    private TextureView textureView;
    /**
     * Lets the delayed hide posted by play run only if no hide has happened since;
     * animateHideControlls clears it.
     */
    private boolean shouldAnimateAfterPlay = true;
    /**
     * Frame position and size as fractions of the web view size; updateFrameSize(Map, boolean)
     * stores them and updateFrameSize() scales them to pixels.
     */
    private double videoX;
    private double videoY;
    private int webViewheight;
    private int webViewWidth;
    private double resizedHeight;
    private double resizedWidth;
    private String providerIconString;
    private String providerTextString;
    private Surface surface;
    /**
     * Playback position in milliseconds at the last tap on the view or play button, read from the
     * media player; the idle check in onProgressChanged measures from it.
     */
    private int userLastInteractionTime = 0;
    private VideoTouchListener touchListener;
    private VideoControlPanel videoControlPanel;

    /**********************************************/
    /*               Constructors                 */
    /**********************************************/

    public WsVideoView(Context context, int webViewheight,
                       int webViewWidth) {
        // Only stores the web view size and creates the touch listener; no child views exist until
        // initiate is called.
        super(context);
        this.context = context;
        this.webViewheight = webViewheight;
        this.webViewWidth = webViewWidth;
        touchListener = new VideoTouchListener();
    }

    /** *****************************************************/
    /*                  Inheriting methods                  */
    /** ****************************************************/

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /***************************************************/
    /*                  Public methods                 */
    /***************************************************/

    public void setVideoHeight(int videoHeight) {
        // Read only by setVideoHeightMatchParent, which uses a non-zero value as a fixed height
        // instead of filling the parent.
        this.videoHeight = videoHeight;
    }

    public void setVideoHeightMatchParent(boolean link) {
        // Restore the stored size if there is one and matching the parent is not forced,
        // otherwise fill the parent (using the video height if one was set)
        if ((storedWidth != 0 || storedHeight != 0) && !link) {
            this.setContainerStandardSize();
        } else {
            // The lookup returns this view itself, because initiate gives it VIDEO_VIEW_ID; the
            // new params are RelativeLayout params, matching the cast in updateFrameSize.
            FrameLayout v = (FrameLayout) findViewById(VIDEO_VIEW_ID);
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (videoHeight != 0)
                params.height = (int) videoHeight;
            v.setLayoutParams(params);
        }
    }

    public void setVideoControlPanel(VideoControlPanel videoControlPanel) {
        this.videoControlPanel = videoControlPanel;
    }

    public void setDialogCloseListener(CloseDialogListener listener) {
        dialogCloseListener = listener;
    }

    public void updateVideoViewOnMediaCompleted() {
        playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
    }

    /**
     * Saves the current params, measured size and translation before filling the parent; pair each
     * call with setContainerStandardSize, since a second call in a row would save the fullscreen
     * values instead.
     */
    public void setContainerFullscreen() {
        storedLayoutParams = getLayoutParams();
        storedHeight = getHeight();
        storedWidth = getWidth();
        storedTranslationX = getTranslationX();
        storedTranslationY = getTranslationY();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        // The offset is cleared so the fullscreen view covers the parent from its origin.
        setTranslationX(0);
        setTranslationY(0);
    }

    public void setContainerStandardSize() {
        // Needs an earlier setContainerFullscreen, because storedLayoutParams is null until then;
        // only width and height are copied onto the current params, then the video is refitted to
        // the saved pixel size.
        ViewGroup.LayoutParams params = getLayoutParams();
        // Make sure we set it back to where it was before
        params.height = storedLayoutParams.height;
        params.width = storedLayoutParams.width;
        setLayoutParams(params);
        setTranslationY(storedTranslationY);
        setTranslationX(storedTranslationX);
        updateVideoSize(storedWidth, storedHeight);
    }

    public void setFullscreenStatus(boolean fullscreen) {
        expandButton.setImageBitmap(ImageUtils.getImageBitMapData(
                (fullscreen) ? "newminimizeicon" : "newexpandicon"));
    }

    public void play() {
        // The no-argument Handler binds to the calling thread's looper, so play must run on a
        // looper thread such as the UI thread.
        Handler handler = new Handler();
        playButton.setImageBitmap(ImageUtils.getImageBitMapData("newpauseicon"));
        shouldAnimateAfterPlay = true;
        // After three seconds the controls hide, unless a hide already ran in the meantime and
        // cleared shouldAnimateAfterPlay; animateHideControlls still refuses while buffering.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (shouldAnimateAfterPlay)
                    animateHideControlls();
            }
        }, HIDE_CONTROLLERS_MILLISEC);
    }

    public void stop() {
        // Brings the controls back so playback can be restarted; animateShowControlls does nothing
        // if they are already shown.
        animateShowControlls();
        playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
        invalidate();
    }

    public void pause() {
        playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
    }

    public void setClosableDelay(int closeDelay) {
        this.closeDelay = closeDelay;
    }

    public void updateVideoSize(int width, int height) {
        // Returns unchanged until the media player exists, then fits the TextureView inside width
        // x height while keeping the video's aspect ratio. Example: a 1920x1080 video (ratio 1.78)
        // in a 1000x1000 box (ratio 1.0) takes the width branch with scale 1000/1920 ≈ 0.52,
        // giving 1000x562; the gravity set in initiate centers the result.
        MediaPlayer mediaPlayer = media.getMediaPlayer();
        if (mediaPlayer == null)
            return;

        float vWidth = mediaPlayer.getVideoWidth(); // original video width
        float vHeight = mediaPlayer.getVideoHeight(); // original video height

        float initialRatio = vWidth / vHeight; // original video aspect ratio
        float targetRatio = (float) width / (float) height; // new video aspect ratio

        ViewGroup.LayoutParams textureViewLayoutParams = textureView.getLayoutParams();

        // Equal ratios take the height branch, which then fills both dimensions exactly.
        if (initialRatio > targetRatio) {
            // If original video aspect ratio is bigger than the new video aspect ratio, resize it by width
            float scale = (float) width / vWidth;
            textureViewLayoutParams.width = (int) (vWidth * scale);
            textureViewLayoutParams.height = (int) (vHeight * scale);

        } else {
            // If original video aspect ratio is smaller than the new video aspect ratio, resize it by height
            float scale = (float) height / vHeight;
            textureViewLayoutParams.width = (int) (vWidth * scale);
            textureViewLayoutParams.height = (int) (vHeight * scale);
        }

        textureView.setLayoutParams(textureViewLayoutParams);

    }

    public void toggleControlsVisiblity(boolean visible) {
        // This call determines if the controls should be visible or not, but
        // it also will toggle it automatically
        controlsVisible = visible;
        if (visible) {
            bottomBarMaster.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            closableTextView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            // Reapplies the current buffering state, so the spinner and play button match it even
            // though the play button was just made visible.
            setBuffering(isBuffering);
        } else {
            // Hide everything but the player
            bottomBarMaster.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            closableTextView.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }
    }

    public void showProviderIcon(boolean show) {
        providerIcon.setVisibility((show) ? VISIBLE : GONE);
    }

    public void showProviderText(boolean show) {
        providerText.setVisibility((show) ? VISIBLE : GONE);
    }

    public void animateShowControlls() {
        // Only animate if we are not showing controllers, and should
        if (controllersHidden && controlsVisible && !animatingControls) {
            controllersHidden = false;
            animatingControls = true;

            // The footer slides from one bar height below its place back to zero offset; the play
            // button fades in only when canShowPlayPauseButton allows it.
            Map<String, String> args = new HashMap<String, String>();
            args.put("fromYDelta", String.valueOf(bottomBar.getHeight()));
            args.put("toYDelta", String.valueOf(0));
            Animation slide = adAnimationController.getAnimation("verticalSlide", args);
            Animation fade = adAnimationController.getAnimation("fadeIn", null);

            bottomBarMaster.startAnimation(slide);
            if (canShowPlayPauseButton()) {
                playButton.startAnimation(fade);
                playButton.setVisibility(View.VISIBLE);
            }

            // Clearing the flag only after the slide's duration blocks any new show or hide until
            // the animation ends.
            Handler uiThreadHandler = new Handler();
            uiThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatingControls = false;
                }
            }, slide.getDuration());
        }
    }

    public void animateHideControlls() {
        // Only go in here if we are not currently hiding the controls, but the
        // permission is given to so
        if (!controllersHidden && controlsVisible && !animatingControls && !isBuffering) {
            animatingControls = true;
            controllersHidden = true;
            // Clearing this cancels the pending hide posted by play, since the controls are
            // already going away.
            shouldAnimateAfterPlay = false;

            Map<String, String> args = new HashMap<String, String>();
            args.put("fromYDelta", String.valueOf(0));
            args.put("toYDelta", String.valueOf(bottomBar.getHeight()));
            Animation slide = adAnimationController.getAnimation("verticalSlide", args);
            Animation fade = adAnimationController.getAnimation("fadeOut", null);

            bottomBarMaster.startAnimation(slide);
            if (canShowPlayPauseButton()) {
                playButton.startAnimation(fade);
            }

            // At 300 ms the play button is removed once its fade has had time to run; at the end
            // of the slide the lock is released and the button is removed again. Both tasks
            // re-check controllersHidden, so a show that happens in between keeps the button.
            Handler uiThreadHandler = new Handler();
            uiThreadHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // If the user has tapped in the meantime, dont hide the
                    // play button
                    if (controllersHidden) {
                        playButton.setVisibility(View.GONE);
                    }
                }
            }, 300);

            uiThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatingControls = false;
                    if (controllersHidden) {
                        playButton.setVisibility(View.GONE);
                    }
                }
            }, slide.getDuration());

        }
    }

    /** *************************************************/
    /*                Interface methods                 */
    /** ************************************************/

    public void setTitle(String title) {
        // Stored so that initiate can apply it when the text view does not exist yet.
        providerTextString = title;
        if (providerText != null) {
            providerText.setText(title);
        }
    }

    public void onServicePrepared(MediaPlayer mp) {
        // Fits the texture to the view's current size, and gives the progress bar MediaPlayer's
        // total duration in milliseconds; the pause icon is shown only if the state was already
        // PLAYING.
        updateVideoSize(this.getWidth(), this.getHeight());
        this.customProgressBar.setDuration(mp.getDuration());
        if (playerState == PlayerState.PLAYING)
            playButton.setImageBitmap(ImageUtils.getImageBitMapData("newpauseicon"));
    }

    public void onServiceInitiated(MediaPlayer mp) {

    }

    public void updateFrameSize(Map<String, Number> animParams, boolean useExport) {
        // All four keys must be present, or get returns null and the doubleValue call throws; with
        // useExport true the values are only stored, and a later updateFrameSize() applies them.
        this.resizedWidth = animParams.get("width").doubleValue();
        this.resizedHeight = animParams.get("height").doubleValue();
        this.videoX = animParams.get("x").doubleValue();
        this.videoY = animParams.get("y").doubleValue();
        if (!useExport)
            updateFrameSize();
    }

    public void updateFrameSize() {
        // Casts to RelativeLayout params, so the parent must be a RelativeLayout. Fractions scale
        // by the web view size: a width of 0.5 on a 1080-wide web view gives 540 px, and an x of
        // 0.25 gives a 270 px translation.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        int height = (int) (this.resizedHeight * webViewheight);
        int width = (int) (this.resizedWidth * webViewWidth);
        params.height = height;
        params.width = width;
        this.setLayoutParams(params);
        this.setTranslationY((int) (videoY * webViewheight));
        this.setTranslationX((int) (videoX * webViewWidth));
        updateVideoSize(width, height);
    }

    public void setProvicerIcon(String url) {
        this.providerIconString = url;
        // url must not be null; the image is fetched now only if the icon view already exists,
        // otherwise initiate fetches the stored URL later.
        if (providerIcon != null && !providerIconString.equalsIgnoreCase(""))
            ProviderImageGetter.fetchAndSetImage(providerIcon, providerIconString);
    }

    public void updatePlayerState(final PlayerState playerState) {
        // Only records the state; the icons are changed by play, pause, stop and the prepare
        // callback, not here.
        this.playerState = playerState;

    }

    public void setListener(VideoViewCallbacks listener) {
        this.videoViewCallbacks = listener;
    }

    public void setBuffering(boolean state) {
        // While buffering, the play button is hidden whatever the panel flags say, and the spinner
        // follows canShowBufferIndicator. After buffering ends, the play button comes back only if
        // the controls are allowed and not auto-hidden.
        isBuffering = state;
        if (isBuffering) {
            manageBufferingIndicatorVisibility();
            playButton.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.GONE);
            if (controlsVisible && !controllersHidden)
                managePlayPauseButtonVisibility();
        }
    }

    public void setMediaPlayer(AvMediaPlayer avMediaPlayer) {
        media = avMediaPlayer;

    }

    public void onProgressChanged(double progress) {
        // progress is in seconds, as the idle check below multiplies it by 1000. Example:
        // closeDelay 5 and progress 2.4 leave 2.6, so the close button is hidden and the text
        // reads "Closable in: 2".
        double countdownDouble = closeDelay - progress;

        int visibility = closableTextView.getVisibility();

        if (countdownDouble > 0) {
            if (visibility != View.VISIBLE)
                closableTextView.setVisibility(View.VISIBLE);
            if (closeButton.getVisibility() == View.VISIBLE)
                closeButton.setVisibility(View.GONE);
            closableTextView.setText("Closable in: " + (int) (closeDelay - progress));
        } else {

            if (visibility == View.VISIBLE)
                closableTextView.setVisibility(View.GONE);
            // After the countdown the close button comes back only if controls are allowed to be
            // visible and the control panel shows the close button.
            if (closeButton.getVisibility() != View.VISIBLE && controlsVisible && videoControlPanel.showCloseButton)
                closeButton.setVisibility(View.VISIBLE);
        }

        // Example: a last tap at 4000 ms and progress 7.2 s give 3200 ms of idle time, past the
        // 3000 ms limit, so a hide is attempted; animateHideControlls ignores repeated calls once
        // the controls are hidden.
        double timeSinceLastUserInteraction = (progress * 1000) - userLastInteractionTime;
        if (timeSinceLastUserInteraction >= HIDE_CONTROLLERS_MILLISEC) {
            animateHideControlls();
        }

        customProgressBar.setProgress(progress);
        // Only minutes and seconds are printed: 3725.7 s gives 1 hour, a remainder of 125, 2
        // minutes and 5 seconds, shown as " 2:05" with the hour count left out.
        int hours = (int) progress / 3600;
        int remainder = (int) progress - hours * 3600;
        int minutes = remainder / 60;
        remainder = remainder - minutes * 60;
        int seconds = remainder;
        progressText.setText(String.format("%2d:%02d", minutes, seconds));
    }

    /**************************************************/
    /*                  Inner classes                 */
    /**************************************************/

    private class ButtonHandler implements OnClickListener {

        /**
         * One listener serves this view and its buttons, dispatching on the ids the layout creator
         * assigned and initiate looked up.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A tap on the video area resets the idle timer and toggles the controls.
                case VIDEO_VIEW_ID:
                    updateUserInteractionTime();
                    if (controllersHidden) {
                        animateShowControlls();
                    } else {
                        animateHideControlls();
                    }
                    break;
                // Play button: while playing, a tap shows hidden controls but does not hide
                // visible ones, then asks the owner to pause. The listed stopped-like states ask
                // to play, and any other state, including null before the first update, only
                // toggles the controls.
                case 2344651:
                    updateUserInteractionTime();
                    if (controllersHidden) {
                        animateShowControlls();
                    } else if (playerState != PlayerState.PLAYING) {
                        animateHideControlls();
                    }
                    if (playerState == PlayerState.PLAYING) {
                        videoViewCallbacks.pauseClicked();
                    } else if (playerState == PlayerState.PAUSED || playerState == PlayerState.STOPPED
                            || playerState == PlayerState.PREPARED || playerState == PlayerState.FINISHED) {
                        videoViewCallbacks.playClicked();
                    }
                    break;
                case 2344652:
                    videoViewCallbacks.closeClicked();
                    // Besides notifying the owner, the close tap resets the play icon and sets the
                    // time label to " 0:00".
                    playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
                    progressText.setText(String.format("%2d:%02d", 0, 0));
                    break;
                case 2344655:
                    videoViewCallbacks.expandButtonClicked();
                    break;
                case 234465348:
                    // There is no break here, so a provider text click also reports
                    // providerIconClicked.
                    Log.e("TAG", "Provider text clicked");
                case 234465347:
                    videoViewCallbacks.providerIconClicked();
                    break;
            }
        }
    }

    private void updateUserInteractionTime() {
        // Keeps the previous time when no media player exists yet.
        if (media != null && media.getMediaPlayer() != null)
            userLastInteractionTime = media.getMediaPlayer().getCurrentPosition();
    }

    public void initiate() {
        // Can be called again: it removes all children and builds a fresh TextureView and set of
        // controls. videoControlPanel must already be set, because respectAllControlsVisibility at
        // the end reads its flags.
        removeAllViews();
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setClickable(true);
        setId(VIDEO_VIEW_ID);

        // Width fills the parent and height wraps, until updateVideoSize replaces both with fitted
        // pixel sizes; center gravity keeps the texture in the middle.
        LayoutParams textureViewLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        textureViewLayoutParams.gravity = Gravity.CENTER;

        adAnimationController = new AdAnimationController();

        if (textureView != null)
            textureView.destroyDrawingCache();
        textureView = new TextureView(context);
        textureView.setLayoutParams(textureViewLayoutParams);
        // The surface listener hands each new Surface to the owner, which is how playback gets its
        // output target.
        textureView.setSurfaceTextureListener(new TextureListener());
        textureView.setOnTouchListener(touchListener);
        addView(textureView);

        // Get the layouts and add them to the view
        VideoLayoutCreator creator = new VideoLayoutCreator();
        // The addView order sets the drawing order: texture at the bottom, then header, footer,
        // play button and spinner on top.
        addView(creator.createHeaderLayout(context));
        addView(creator.createFooterLayout(context));
        addView(creator.createPlayButton(context));
        addView(creator.createBufferLoading(context));

        progressText = (TextView) findViewById(2344653);
        playButton = (ImageView) findViewById(2344651);
        // Stays hidden until respectAllControlsVisibility and setBuffering decide.
        playButton.setVisibility(View.GONE);

        ButtonHandler onClickListener = new ButtonHandler();

        // The texture's touch listener returns false, so a tap on the video still reaches this
        // listener under VIDEO_VIEW_ID.
        this.setOnClickListener(onClickListener);
        playButton.setOnClickListener(onClickListener);

        this.customProgressBar = (CustomProgressBar) findViewById(2344657);

        bottomBar = (RelativeLayout) findViewById(2344656);
        closableTextView = (TextView) findViewById(24344652);

        bottomBarMaster = (LinearLayout) findViewById(2344659);
        providerIcon = (ImageView) findViewById(234465347);
        providerIcon.setOnClickListener(onClickListener);

        providerText = (TextView) findViewById(234465348);
        providerText.setOnClickListener(onClickListener);
        providerText.setText(providerTextString);

        spinner = (ProgressBar) findViewById(234465349);

        if (providerTextString != null)
            providerText.setText(providerTextString);

        progressText.setOnClickListener(onClickListener);

        closeButton = (ImageView) findViewById(2344652);
        closeButton.setOnClickListener(onClickListener);

        expandButton = (ImageView) findViewById(2344655);
        expandButton.setOnClickListener(onClickListener);

        // Raises this view above its siblings in the parent.
        bringToFront();

        if (providerIconString != null && !providerIconString.equalsIgnoreCase(""))
            ProviderImageGetter.fetchAndSetImage(providerIcon, providerIconString);

        topControlBar = (RelativeLayout) findViewById(2344658);
        // Applies every VideoControlPanel flag once all the views exist.
        respectAllControlsVisibility();
    }

    private void respectAllControlsVisibility() {
        manageBufferingIndicatorVisibility();
        manageCloseButtonVisibiliy();
        manageControlsContainerVisibility();
        manageFullscreenButtonVisibility();
        managePlayPauseButtonVisibility();
        manageProgressBarVisibility();
        manageVideoTimeLabelVisibility();
    }

    public void manageBufferingIndicatorVisibility() {
        spinner.setVisibility((canShowBufferIndicator()) ? VISIBLE : GONE);
    }

    public void manageCloseButtonVisibiliy() {
        closeButton.setVisibility((videoControlPanel.showCloseButton) ? VISIBLE : GONE);
    }

    public void manageControlsContainerVisibility() {
        // When the container is shown, the dependent pieces re-check their own flags; when it is
        // hidden, they all go regardless of their flags. The close button, expand button and time
        // label are left untouched here.
        if (videoControlPanel.showControlsContainer) {
            topControlBar.setVisibility(VISIBLE);
            bottomBarMaster.setVisibility(VISIBLE);
            bottomBar.setVisibility(VISIBLE);
            managePlayPauseButtonVisibility();
            manageBufferingIndicatorVisibility();
            manageProgressBarVisibility();
        } else {
            topControlBar.setVisibility(GONE);
            bottomBarMaster.setVisibility(GONE);
            bottomBar.setVisibility(GONE);
            playButton.setVisibility(GONE);
            spinner.setVisibility(GONE);
            customProgressBar.setVisibility(GONE);
        }

    }

    public void manageFullscreenButtonVisibility() {
        expandButton.setVisibility((videoControlPanel.showFullscreenButton) ? VISIBLE : GONE);
    }

    public void managePlayPauseButtonVisibility() {
        playButton.setVisibility((canShowPlayPauseButton()) ? VISIBLE : GONE);
    }

    public void manageProgressBarVisibility() {
        customProgressBar.setVisibility((canShowProgressBar()) ? VISIBLE : GONE);
    }

    public void manageVideoTimeLabelVisibility() {
        progressText.setVisibility((videoControlPanel.showVideoTimeLabel) ? VISIBLE : GONE);
    }

    private boolean canShowProgressBar() {
        return videoControlPanel.showProgressBar && videoControlPanel.showControlsContainer;
    }

    private boolean canShowPlayPauseButton() {
        // The play button needs its flag, the container and no buffering, while the spinner needs
        // buffering, so these checks never show both at once.
        return videoControlPanel.showPlayPauseButton && videoControlPanel.showControlsContainer && !isBuffering;
    }

    private boolean canShowBufferIndicator() {
        return videoControlPanel.showBufferingIndicator && videoControlPanel.showControlsContainer && isBuffering;
    }

    public interface VideoViewCallbacks {
        void playClicked();

        void pauseClicked();

        void closeClicked();

        void expandButtonClicked();

        void videoTouched(float xPosition, float yPosition);

        void surfaceCreated(Surface surface);

        void surfaceDestroyed(SurfaceTexture surface);

        void providerIconClicked();
    }

    public interface CloseDialogListener {
        void onDialogClosed();

        void onTextureCreated();
    }

    private class VideoTouchListener implements OnTouchListener {

        /**
         * Sends positions as fractions of the texture view's size; a touch at x 270 on a 1080-wide
         * view sends 0.25. Returning false leaves the event unconsumed, so the click handling on
         * this view still runs.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Send the position back to the ad

            float xPosition = event.getX();
            float yPosition = event.getY();

            videoViewCallbacks.videoTouched(xPosition / v.getWidth(), yPosition / v.getHeight());

            return false;
        }
    }

    @SuppressLint("NewApi")
    private class TextureListener implements TextureView.SurfaceTextureListener {

        @SuppressLint("NewApi")
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Each new SurfaceTexture is wrapped in a new Surface, for example after initiate
            // rebuilds the texture view. The owner receives it to draw video, then the dialog
            // listener, if one is set, is told the texture is ready.
            surface = new Surface(surfaceTexture);
            videoViewCallbacks.surfaceCreated(surface);
            if (dialogCloseListener != null)
                dialogCloseListener.onTextureCreated();

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            videoViewCallbacks.surfaceDestroyed(surface);
            // Returning false tells TextureView not to release the SurfaceTexture itself, leaving
            // that to whoever handles surfaceDestroyed.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
