/*
 * A video player view that inflates its own controls and turns taps, swipes, seek bar drags and
 * button clicks into commands on the media player shared through PlayerManager. The int field
 * state decides which panels and icons are shown. setDataSource stores the url and title and sets
 * state to CURRENT_STATE_COMPLETED, which is the state a start click needs before it creates a
 * fresh surface, makes this view PlayerManager's currentPlayer, resets the player and prepares the
 * url. After that, the PlayerCallback methods move state along and start two static timers that
 * are shared by every instance: one hides the controls after 2500 ms, the other refreshes the
 * progress every 300 ms. Horizontal swipes seek, and vertical swipes change the music volume or
 * the window brightness.
 */
package com.ZenlaVex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import ws.teltaza.R;

/**
 * Registers itself in initViews as the click, touch and seek bar listener, and in
 * createSurfaceView as the SurfaceHolder callback, so one object receives every event.
 */
public class MyVideoPlayer extends FrameLayout implements SurfaceHolder.Callback,
        View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        PlayerManager.PlayerCallback {

    /**
     * Value 3 is not used. A start or thumb click only begins preparing from COMPLETED or ERROR,
     * so COMPLETED also means "ready to start".
     */
    public static final int CURRENT_STATE_IDLE = 0;
    public static final int CURRENT_STATE_PAUSING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_COMPLETED = 4;
    public static final int CURRENT_STATE_ERROR = 5;

    /**
     * Both timers are static, so every instance shares them. Starting a timer in one player
     * cancels any timer another player had started.
     */
    private static Timer hideTimer;
    private static Timer progressTimer;
    /**
     * Read only in initViews, so it affects only players that are constructed after
     * setThumbImageViewScalType is called.
     */
    private static ImageView.ScaleType thumbScaleType = null;

    // UI Controls
    public ImageView playButton;
    ImageView previousButton;
    ImageView nextButton;
    ProgressBar loadingBar;
    ProgressBar bottomProgressBar;
    public ImageView fullscreenButton;
    SeekBar seekBar;
    TextView currentTimeText;
    TextView totalTimeText;
    FrameLayout bottomControl;
    TextView titleText;
    ImageView backButton;
    public ImageView thumbImage;
    RelativeLayout parentLayout;
    LinearLayout playContainer;
    FrameLayout titleContainer;
    FrameLayout lockLayout;
    TextView durationText;
    ImageView durationIcon;
    FrameLayout forwardLayout;
    FrameLayout titleLayout;
    ImageView coverImage;
    VerticalSeekBar volumeSeekBar;
    FrameLayout volumeLayout;
    VerticalSeekBar brightnessSeekBar;

    // State
    boolean locked = false;
    /**
     * Set by setDataSourceWithTitle. When it is false, setTitleVisibility keeps the title
     * container invisible whatever it is asked to do.
     */
    private boolean showTitle = false;
    /**
     * Zero means the default enlarge drawable is used in setDataSourceWithTitle.
     */
    int enlargeDrawableRes = 0;
    /**
     * Starts at -1, which matches no constant. Until setDataSource runs, start clicks do nothing
     * unless the url is empty, which shows a toast.
     */
    public int state = -1;
    /**
     * True while a finger is down on the seek bar. setProgressUi then leaves both bars alone, so
     * the 300 ms refresh cannot pull the thumb away from the drag.
     */
    private boolean seeking = false;
    /**
     * Used to hide the lock button after 2000 ms. scheduleLockHide and the unlock click clear
     * every pending post on it, not just hideLockRunnable.
     */
    Handler handler = new Handler();

    Runnable hideLockRunnable = new Runnable() {
        @Override
        public void run() {
            lockLayout.setVisibility(GONE);
        }
    };

    /**
     * Filled in by the TextureView listener. Touches are not forwarded while either value is below
     * 1, which also keeps the swipe maths from dividing by zero.
     */
    int surfaceWidth = 0;
    int surfaceHeight = 0;
    boolean gesturesEnabled = true;
    /**
     * Fed by the touch target set up in initViews. A gesture arrives as onGestureStart, then any
     * number of onGestureMove calls, then onGestureEnd; the fields below carry values between
     * those calls.
     */
    GestureListener gestureListener = new GestureListener() {
        // -1 means no seek is pending. onGestureEnd seeks only when seekTarget is 0 or more, and
        // vertical moves reset it to -1.
        float seekOffset = -1;
        float seekTarget = -1;
        // brightnessProgress stays -1 until the first brightness drag. After that, later gestures
        // start from it instead of reading the window attributes again.
        int maxVolume, startVolume, startBrightness = -1 , maxBrightness, brightnessProgress = -1;
        // Set only when a horizontal gesture paused a playing player, so onGestureEnd resumes only
        // what it paused.
        private boolean wasPlaying = false;
        // The first move of a volume or brightness gesture changes the value without showing its
        // overlay; the overlay appears from the second move.
        private boolean brightnessStarted = false;
        private boolean volumeStarted = false;

        @Override
        public void onTap() {
            toggleControls();
        }

        @Override
        public void onGestureStart(GestureDirection direction) {
            if (locked) return;
            if (!gesturesEnabled) return;

            // Horizontal gestures pause playback first. If the player throws, the exception is
            // swallowed and the gesture goes on without pausing. state stays PLAYING, which
            // onGestureMove needs.
            if (direction == GestureDirection.LEFT || direction == GestureDirection.RIGHT) {
                try {
                    if (PlayerManager.getInstance().mediaPlayer.isPlaying()) {
                        PlayerManager.getInstance().mediaPlayer.pause();
                        wasPlaying = true;
                        showPausedControls();
                    }
                } catch (Exception e) {
                }
            } else {
                // Vertical gestures are set up only while playing.
                if (state != CURRENT_STATE_PLAYING) return;
                maxBrightness = 100;
                if (window != null) {
                    // The brightness is read from the activity's window but written to window. A
                    // window that follows the system reports a negative screenBrightness, which
                    // falls through to the system setting below.
                    startBrightness = brightnessProgress != -1 ? brightnessProgress : (int) (activity.getWindow().getAttributes().screenBrightness * 100);
                    if (startBrightness < 0) {
                        try {
                            // The system setting's 0 to 255 range is scaled to 0 to 100, for
                            // example 128 becomes 50. A missing setting returns -1, which integer
                            // division turns into 0. The value is then written to the window so
                            // later moves start from an explicit override.
                            startBrightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1) * 100 / 255;
                            WindowManager.LayoutParams lp = window.getAttributes();
                            lp.screenBrightness = startBrightness / 100f;
                            window.setAttributes(lp);
                        } catch (Exception e) {
                            startBrightness = (int) (activity.getWindow().getAttributes().screenBrightness * 100);
                        }
                    }
                    brightnessSeekBar.setProgress(startBrightness);
                }

                // Volume is shown as a percentage of the stream maximum, for example 7 of 15 shows
                // 46.
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                volumeSeekBar.setProgress(startVolume * 100 / maxVolume);
            }
        }

        @Override
        public void onGestureMove(GestureDirection direction, float delta) {
            if (locked) return;
            // Moves are ignored unless state is PLAYING. A gesture-paused player still counts as
            // playing here.
            if (state != CURRENT_STATE_PLAYING) return;

            if (direction == GestureDirection.LEFT || direction == GestureDirection.RIGHT) {
                if (forwardLayout.getVisibility() != VISIBLE) forwardLayout.setVisibility(VISIBLE);
                if (PlayerManager.getInstance().mediaPlayer.getDuration() <= 60000) {
                    // A full-width swipe covers the whole clip when getDuration() is 60000 ms or
                    // less, otherwise 60000 ms. For example, on a 1080 px surface a 540 px swipe
                    // moves 30000 ms.
                    seekOffset = delta * PlayerManager.getInstance().mediaPlayer.getDuration() / surfaceWidth;
                } else {
                    seekOffset = delta * 60000 / surfaceWidth;
                }
                // Negated for LEFT so leftward swipes seek backward.
                if (direction == GestureDirection.LEFT) seekOffset *= -1;

                // The target is clamped to the range 0 to getDuration() milliseconds.
                seekTarget = PlayerManager.getInstance().mediaPlayer.getCurrentPosition() + seekOffset;
                if (seekTarget < 0) seekTarget = 0;
                else if (seekTarget > PlayerManager.getInstance().mediaPlayer.getDuration()) seekTarget = PlayerManager.getInstance().mediaPlayer.getDuration();

                // Recomputed after clamping so the label shows the real jump. For example, at 5000
                // ms a swipe of -8000 ms clamps to 0 and shows -5000 ms.
                seekOffset = seekTarget - PlayerManager.getInstance().mediaPlayer.getCurrentPosition();

                String text = TimeFormatter.formatTime((long) seekTarget, false) + " /"
                        + (direction == GestureDirection.LEFT ? "-" : "+") + TimeFormatter.formatTime((long) Math.abs(seekOffset), false);
                durationIcon.setImageResource(direction == GestureDirection.LEFT ? R.drawable.jc_backward_icon : R.drawable.jc_forward_icon);
                durationText.setText(text);
            } else {
                // A vertical move clears the seek target so that onGestureEnd does not seek.
                seekTarget = -1;
                // Right half (or no window to dim) adjusts the volume, left half the brightness
                if (x >= surfaceWidth / 2 || window == null) {
                    // Half the surface height covers the whole volume range. For example, with
                    // maxVolume 15 and surfaceHeight 1000, a 250 px drag gives 7.5, truncated to 7
                    // steps. A DOWN drag lowers the volume.
                    float percent = delta * maxVolume / (surfaceHeight / 2f);
                    if (direction == GestureDirection.DOWN) percent *= -1;

                    int newVolume = startVolume + (int) percent;
                    if (newVolume < 0) newVolume = 0;
                    else if (newVolume > maxVolume) newVolume = maxVolume;

                    volumeSeekBar.setProgress(newVolume * 100 / maxVolume);
                    // Flags of 0 change the volume without the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                    if (!volumeStarted) {
                        volumeStarted = true;
                        return;
                    }
                    if (volumeLayout.getVisibility() == VISIBLE) return;
                    volumeLayout.setVisibility(VISIBLE);
                } else {
                    // Half the surface height covers 0 to 100 brightness. For example, a 100 px
                    // drag on a 1000 px surface adds 20.
                    float percent = delta * maxBrightness / (surfaceHeight / 2f);
                    if (direction == GestureDirection.DOWN) percent *= -1;

                    int newBrightness = startBrightness + (int) percent;
                    if (newBrightness < 0) newBrightness = 0;
                    else if (newBrightness > maxBrightness) newBrightness = maxBrightness;

                    // maxBrightness is fixed at 100, so brightnessProgress equals newBrightness.
                    // It is kept so the next gesture starts from here.
                    brightnessProgress = newBrightness * 100 / maxBrightness;
                    brightnessSeekBar.setProgress(brightnessProgress);

                    WindowManager.LayoutParams lp = window.getAttributes();
                    // The window expects brightness from 0 to 1, so 40 becomes 0.4.
                    lp.screenBrightness = (float) newBrightness / 100;
                    window.setAttributes(lp);
                    if (!brightnessStarted) {
                        brightnessStarted = true;
                        return;
                    }
                    if (titleLayout.getVisibility() == VISIBLE) return;
                    titleLayout.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        public void onGestureEnd() {
            // While locked, the overlays and the per-gesture flags are left as they are.
            if (locked) return;
            forwardLayout.setVisibility(GONE);
            volumeLayout.setVisibility(GONE);
            titleLayout.setVisibility(GONE);
            durationIcon.setImageResource(android.R.color.transparent);
            // The seek happens before start so that playback resumes at the chosen position.
            if (wasPlaying) {
                if (seekTarget >= 0) seekTo((int) seekTarget);
                PlayerManager.getInstance().mediaPlayer.start();
            }
            // These flags are reset so each gesture starts fresh.
            wasPlaying = false;
            brightnessStarted = false;
            volumeStarted = false;
        }
    };

    /**
     * Set by setWindow. While it is null, the brightness branch is skipped and every vertical drag
     * changes the volume.
     */
    private Window window;
    TextureView textureView;
    private AudioManager audioManager;
    PlayerListener listener;
    /**
     * activity, url and title are kept so that error and retry paths can call setDataSource again
     * with the same values.
     */
    Activity activity;
    private String url;
    private String title;
    /**
     * Only onError, showControls and hideControls check this flag. Other listener calls test only
     * listener for null.
     */
    boolean hasListener = false;
    private View.OnTouchListener seekbarTouchListener;
    /**
     * Both are created again on every start click by createSurfaceView, and they are null before
     * the first start.
     */
    SurfaceHolder surfaceHolder;
    PlayerSurfaceView surfaceView;

    public MyVideoPlayer(Context context) {
        super(context);
        initViews(context);
    }

    public MyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The icon follows state alone: pause while playing, error icon on error, play otherwise.
     */
    private void showPlayPauseIcon() {
        if (state == CURRENT_STATE_PLAYING) {
            playButton.setImageResource(R.drawable.click_video_pause_selector);
        } else if (state == CURRENT_STATE_ERROR) {
            playButton.setImageResource(R.drawable.click_video_error_selector);
        } else {
            playButton.setImageResource(R.drawable.click_video_play_selector);
        }
    }

    /**
     * Progress is a percentage of duration. For example, 45000 of 180000 ms gives 25. A duration
     * of 0 is treated as 1 to avoid dividing by zero, and player exceptions are swallowed.
     */
    private void updateProgressFromPlayer() {
        try {
            int position = PlayerManager.getInstance().mediaPlayer.getCurrentPosition();
            int duration = PlayerManager.getInstance().mediaPlayer.getDuration();

            int progress = position * 100 / (duration == 0 ? 1 : duration);
            setProgressUi(progress, position, duration);
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from surfaceCreated when this view is PlayerManager's lastPlayer. From PAUSING it
     * starts the player and posts a pause, so state ends as PAUSING once the posted task runs.
     * From PLAYING it just starts. Other states do nothing.
     */
    private void togglePlayback() {
        if (state == CURRENT_STATE_PAUSING) {
            PlayerManager.getInstance().mediaPlayer.start();
            state = CURRENT_STATE_PLAYING;

            // Starts playback, then pauses again on the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity)getContext()).runOnUiThread(new Runnable() { @Override public void run() {
                        PlayerManager.getInstance().mediaPlayer.pause();
                        state = CURRENT_STATE_PAUSING;
                    }});
                }
            }).start();

            surfaceView.requestLayout();
        } else if (state == CURRENT_STATE_PLAYING) {
            PlayerManager.getInstance().mediaPlayer.start();
        }
    }

    /**
     * The time texts always update, even while the user is dragging.
     */
    private void setProgressUi(int progress, int position, int duration) {
        if (!seeking) {
            seekBar.setProgress(progress);
            bottomProgressBar.setProgress(progress);
        }
        currentTimeText.setText(TimeFormatter.formatMillis(position));
        totalTimeText.setText(TimeFormatter.formatMillis(duration));
    }

    /**
     * Fits the video inside the view while keeping its aspect ratio, and centres it. For example,
     * a 1920x1080 video in a 1080x1920 view has a ratio of 0.5625, giving a 1080x607 frame offset
     * by (1920-607)/2 = 656 px vertically.
     */
    private void adjustVideoTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        double aspectRatio = (double) videoHeight / videoWidth;
        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            newWidth = (int) (viewHeight / aspectRatio);
            newHeight = viewHeight;
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }

    /**
     * Binds every view field, so it must run before any other method. All three constructors call
     * it.
     */
    private void initViews(Context context) {
        View.inflate(context, R.layout.video_control_view, this);

        playButton = findViewById(R.id.start);
        previousButton = findViewById(R.id.bt_previous);
        nextButton = findViewById(R.id.bt_next);
        loadingBar =  findViewById(R.id.loading);
        bottomProgressBar =  findViewById(R.id.bottom_progressbar);
        fullscreenButton =  findViewById(R.id.fullscreen);
        seekBar =  findViewById(R.id.progress);
        currentTimeText =  findViewById(R.id.current);
        totalTimeText =  findViewById(R.id.total);
        bottomControl =  findViewById(R.id.bottom_control);
        titleText =  findViewById(R.id.title);
        backButton =  findViewById(R.id.back);
        thumbImage =  findViewById(R.id.thumb);
        parentLayout = findViewById(R.id.parentview);
        playContainer = findViewById(R.id.play_container);
        titleContainer = findViewById(R.id.title_container);
        lockLayout = findViewById(R.id.lock);
        coverImage = findViewById(R.id.cover);
        volumeSeekBar = findViewById(R.id.verticalSeekBar);
        volumeLayout = findViewById(R.id.layout_volume);
        brightnessSeekBar = findViewById(R.id.brightnessSeekBar);
        durationText = findViewById(R.id.durationInfo);
        durationIcon = findViewById(R.id.iv_duration);
        forwardLayout = findViewById(R.id.layout_forward);
        titleLayout = findViewById(R.id.layout_brightness);

        textureView = findViewById(R.id.textureView);
        // Records the texture size for gestures and refits the video when the size changes. The
        // refit is skipped silently if the player throws.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                surfaceHeight = height;
                surfaceWidth = width;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                surfaceHeight = height;
                surfaceWidth = width;
                try {
                    adjustVideoTransform(width, height, PlayerManager.getInstance().mediaPlayer.getVideoWidth(), PlayerManager.getInstance().mediaPlayer.getVideoHeight());
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        // Gesture input comes from this overlay view. onTouch returns false so the event still
        // reaches other handlers.
        View touchTarget =  findViewById(R.id.test);
        touchTarget.setClickable(true);
        touchTarget.setFocusable(true);
        touchTarget.setFocusableInTouchMode(true);
        touchTarget.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (surfaceWidth < 1 || surfaceHeight < 1) return false;
                gestureListener.onTouch(view, event);
                return false;
            }
        });

        // Clicks all go to onClick, which tells them apart by view id. The seek bar is also
        // watched for touch so drags can pause the timers.
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        thumbImage.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        bottomControl.setOnClickListener(this);
        parentLayout.setOnClickListener(this);
        lockLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        seekBar.setOnTouchListener(this);

        if (thumbScaleType != null) thumbImage.setScaleType(thumbScaleType);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Cancels any earlier hide task, then after 2500 ms hides the panels except the thin bottom
     * bar, unless playback has completed. It then calls showControls, which applies the immersive
     * flags and reports onControlsShown. The work is posted to the UI thread because Timer runs on
     * its own thread, and it is skipped when the context is not an Activity.
     */
    private void startHideTimer() {
        cancelHideTimer();
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getContext() == null || !(getContext() instanceof Activity)) return;

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == CURRENT_STATE_COMPLETED) return;

                        bottomControl.setVisibility(View.INVISIBLE);
                        bottomProgressBar.setVisibility(View.VISIBLE);
                        setTitleVisibility(View.INVISIBLE);
                        lockLayout.setVisibility(View.INVISIBLE);
                        playContainer.setVisibility(View.INVISIBLE);
                        showControls();
                    }
                });
            }
        }, 2500);
    }

    private void cancelHideTimer() {
        if (hideTimer != null) hideTimer.cancel();
    }

    /**
     * Cycles the panels for the current state. While locked, only the lock button toggles. When
     * the bottom panel is visible, a tap hides the panels; otherwise it shows the panels for the
     * state and then calls hideControls. COMPLETED and the initial state do nothing.
     */
    private void toggleControls() {
        if (locked) {
            toggleLockVisibility();
            return;
        }
        if (state == CURRENT_STATE_IDLE) {
            if (bottomControl.getVisibility() == VISIBLE) {
                hideAllControls();
                showControls();
                return;
            }
            showLoadingControls();
        } else if (state == CURRENT_STATE_PLAYING) {
            if (bottomControl.getVisibility() == VISIBLE) {
                showPausedControls();
                showControls();
                return;
            }
            showPlayingControls();
        } else if (state == CURRENT_STATE_PAUSING) {
            if (bottomControl.getVisibility() == VISIBLE) {
                hidePanelsShowProgress();
                showControls();
                return;
            }
            showControlsIfNotError();
        } else {
            // An error tap reloads the same source back to the ready state. It does not start
            // playback; the play button must be pressed again.
            if (state == CURRENT_STATE_ERROR) {
                setDataSource(url, title, activity);
            }
            return;
        }
        hideControls();
    }

    /**
     * Ready-to-start layout: title, lock and play button visible, bottom panel and spinner hidden.
     */
    private void showIdleState() {
        setTitleVisibility(VISIBLE);
        bottomControl.setVisibility(INVISIBLE);
        lockLayout.setVisibility(View.VISIBLE);
        playContainer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        setThumbVisibility(View.VISIBLE);
        bottomProgressBar.setVisibility(View.INVISIBLE);
        showPlayPauseIcon();
    }

    /**
     * Shows the title, the bottom panel and the spinner while the player prepares.
     */
    private void showLoadingControls() {
        if (locked) {
            toggleLockVisibility();
            return;
        }
        setTitleVisibility(VISIBLE);
        bottomControl.setVisibility(VISIBLE);
        lockLayout.setVisibility(View.INVISIBLE);
        playContainer.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        setThumbVisibility(View.INVISIBLE);
        bottomProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing in the error state so the error icon stays visible.
     */
    private void hideAllControls() {
        if (state == CURRENT_STATE_ERROR) return;

        setTitleVisibility(View.INVISIBLE);
        bottomControl.setVisibility(View.INVISIBLE);
        playContainer.setVisibility(View.INVISIBLE);
        lockLayout.setVisibility(View.INVISIBLE);
        setThumbVisibility(View.INVISIBLE);
        bottomProgressBar.setVisibility(View.INVISIBLE);
    }

    private void showPlayingControls() {
        if (locked) {
            toggleLockVisibility();
            return;
        }
        setTitleVisibility(VISIBLE);
        bottomControl.setVisibility(View.VISIBLE);
        lockLayout.setVisibility(View.VISIBLE);
        playContainer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        setThumbVisibility(View.INVISIBLE);
        bottomProgressBar.setVisibility(View.INVISIBLE);
        showPlayPauseIcon();
    }

    /**
     * Negative percentages are ignored, and zero clears the buffered bar.
     */
    private void setProgressBuffered(int percent) {
        if (percent >= 0) {
            seekBar.setSecondaryProgress(percent);
            bottomProgressBar.setSecondaryProgress(percent);
        }
    }

    public static void setThumbImageViewScalType(ImageView.ScaleType scaleType) {
        thumbScaleType = scaleType;
    }

    private void setThumbVisibility(int visibility) {
    }

    /**
     * When titles are off, the title container is forced invisible whatever visibility is asked
     * for.
     */
    private void setTitleVisibility(int visibility) {
        if (showTitle) titleContainer.setVisibility(visibility);
        else titleContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides every panel, leaving only the thin bottom progress bar.
     */
    private void showPausedControls() {
        if (state == CURRENT_STATE_ERROR) return;
        hideAllAndShowProgress();
        bottomProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Full control layout for paused playback. Skipped in the error state, and only toggles the
     * lock button while locked.
     */
    private void showControlsIfNotError() {
        if (state == CURRENT_STATE_ERROR) return;
        if (locked) {
            toggleLockVisibility();
            return;
        }
        setTitleVisibility(VISIBLE);
        bottomControl.setVisibility(View.VISIBLE);
        lockLayout.setVisibility(View.VISIBLE);
        playContainer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        setThumbVisibility(View.INVISIBLE);
        bottomProgressBar.setVisibility(View.INVISIBLE);
        showPlayPauseIcon();
    }

    private void hidePanelsShowProgress() {
        if (state == CURRENT_STATE_ERROR) return;
        hideAllAndShowProgress();
        bottomProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hides everything, including the bottom bar, which its callers show again straight after.
     */
    private void hideAllAndShowProgress() {
        if (state == CURRENT_STATE_ERROR) return;
        setTitleVisibility(View.INVISIBLE);
        bottomControl.setVisibility(View.INVISIBLE);
        lockLayout.setVisibility(View.INVISIBLE);
        playContainer.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        setThumbVisibility(View.INVISIBLE);
        bottomProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Keeps the lock and the play container visible so the error icon set by showPlayPauseIcon can
     * be tapped.
     */
    private void showErrorControls() {
        setTitleVisibility(View.INVISIBLE);
        bottomControl.setVisibility(View.INVISIBLE);
        lockLayout.setVisibility(View.VISIBLE);
        playContainer.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        setThumbVisibility(View.INVISIBLE);
        bottomProgressBar.setVisibility(View.INVISIBLE);
        showPlayPauseIcon();
    }

    /**
     * Runs immediately and then every 300 ms on a timer thread, posting to the UI thread. It
     * updates the progress only while state is PLAYING.
     */
    private void startProgressUpdates() {
        cancelProgressUpdates();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getContext() == null || !(getContext() instanceof Activity)) return;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state != CURRENT_STATE_PLAYING) return;
                        updateProgressFromPlayer();
                    }
                });
            }
        }, 0, 300);
    }

    private void cancelProgressUpdates() {
        if (progressTimer != null) progressTimer.cancel();
    }

    /**
     * Attaches the surface and hides the thumbnail and cover. If that throws, it releases
     * everything, reloads the same source and clicks start again. Otherwise it starts playback,
     * shows the playing controls without the lock and play button, and starts both timers.
     */
    @Override
    public void onPrepared() {
        try {
            PlayerManager.getInstance().mediaPlayer.setDisplay(surfaceHolder);
            thumbImage.setVisibility(GONE);
            coverImage.setVisibility(GONE);
        } catch (Exception e) {
            release();
            setDataSource(url, title, activity);
            retryPlay();
            return;
        }
        PlayerManager.getInstance().mediaPlayer.start();
        state = CURRENT_STATE_PLAYING;
        showPlayingControls();
        lockLayout.setVisibility(View.INVISIBLE);
        playContainer.setVisibility(View.INVISIBLE);
        startHideTimer();
        startProgressUpdates();
    }

    @Override
    public void onBufferingUpdate(int percent) {
        setProgressBuffered(percent);
    }

    /**
     * Type -38 triggers a reload and retry instead of the error state. Any other type sets ERROR,
     * which releases the shared player, and is reported to the listener.
     */
    @Override
    public void onError(int type, int code) {
        if (type == -38) {
            setDataSource(url, title, activity);
            retryPlay();
        } else {
            setState(CURRENT_STATE_ERROR);
            if (hasListener && listener != null)
                listener.onPlayerError(type, code);
        }
    }

    /**
     * Supplying a window enables the brightness branch of vertical gestures.
     */
    public void setWindow(Window window) {
        this.window = window;
        gesturesEnabled = true;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        listener = playerListener;
        hasListener = true;
    }

    public void setDataSource(String url, String title, Activity activity) {
        setDataSourceWithTitle(url, title, true, activity);
    }

    /**
     * Resets this view to the ready state for a new source. URLs containing ".mp3" hide the
     * fullscreen button. If this view currently owns the shared player, it is stopped, and any
     * exception from that is ignored.
     */
    public void setDataSourceWithTitle(String url, String title, boolean showTitle, Activity activity) {
        this.activity = activity;
        this.showTitle = showTitle;
        this.url = url;
        this.title = title;
        state = CURRENT_STATE_COMPLETED;
        if (enlargeDrawableRes == 0) {
            fullscreenButton.setImageResource(R.drawable.enlarge_video);
        } else {
            fullscreenButton.setImageResource(enlargeDrawableRes);
        }
        backButton.setVisibility(GONE);
        if (!TextUtils.isEmpty(url) && url.contains(".mp3")) fullscreenButton.setVisibility(GONE);
        titleText.setText(title);
        showIdleState();
        try {
            if (PlayerManager.getInstance().currentPlayer == this) PlayerManager.getInstance().mediaPlayer.stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns to the ready layout and stops both timers and the keep-screen-on flag. onNext is
     * called only when auto-play is asked for and a listener is set; release() passes false.
     */
    @Override
    public void onCompletion(boolean shouldAutoPlayNext) {
        state = CURRENT_STATE_COMPLETED;
        cancelProgressUpdates();
        cancelHideTimer();
        setKeepScreenOn(false);
        showIdleState();
        hideControls();
        if (shouldAutoPlayNext && listener != null)
            listener.onNext();
    }

    @Override
    public void onBufferingEnd() {
        loadingBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Seeks the player to the given position in milliseconds.
     */
    public void seekTo(int ms) {
        // Only IllegalStateException is swallowed; other exceptions propagate to the caller.
        try {
            PlayerManager.getInstance().mediaPlayer.seekTo(ms);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Uses the video size cached in PlayerManager. The surface is fixed to that size only when
     * both sides are non-zero, but the texture transform is refitted either way.
     */
    @Override
    public void onVideoSizeChanged() {
        int viewWidth = surfaceWidth;
        int viewHeight = surfaceHeight;
        int videoWidth = PlayerManager.getInstance().videoWidth;
        int videoHeight = PlayerManager.getInstance().videoHeight;
        if (videoWidth != 0 && videoHeight != 0) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
            surfaceView.requestLayout();
        }
        adjustVideoTransform(viewWidth, viewHeight, videoWidth, videoHeight);
    }

    /**
     * Removes the previous surface view, if it is the first child, so that at most one exists. The
     * new one is added at index 0, drawn beneath the other children, and reports back through
     * surfaceCreated.
     */
    void createSurfaceView() {
        if (parentLayout.getChildAt(0) instanceof PlayerSurfaceView) parentLayout.removeViewAt(0);
        surfaceView = new PlayerSurfaceView(getContext());
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceView.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        parentLayout.addView(surfaceView, 0, params);
    }

    /**
     * Flips the lock button and, if it is now visible, schedules it to hide after 2000 ms.
     */
    public void toggleLockVisibility() {
        lockLayout.setVisibility(lockLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
        scheduleLockHide();
    }

    /**
     * Hiding clears every pending post on handler, not only the lock hide.
     */
    public void scheduleLockHide() {
        if (lockLayout.getVisibility() == VISIBLE)
            handler.postDelayed(hideLockRunnable, 2000);
        else handler.removeCallbacksAndMessages(null);
    }

    /**
     * On KitKat and later, hides the status and navigation bars in immersive mode, then reports
     * onControlsShown.
     */
    public void showControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        if (hasListener && listener != null)
            listener.onControlsShown();
    }

    public MediaPlayer getMediaPlayer() {
        return PlayerManager.getInstance().getMediaPlayer();
    }

    /**
     * Keeps the layout flags but drops the hide flags, so the system bars come back. Nothing
     * happens while locked.
     */
    public void hideControls() {
        if (locked) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (hasListener && listener != null)
            listener.onControlsHidden();
    }

    /**
     * Hides the lock and play container, then clicks the start view, which normally reaches
     * onClick. With an activity, the click is posted on the UI thread after 20 ms; without one, it
     * happens at once.
     */
    public void retryPlay() {
        if (lockLayout != null) lockLayout.setVisibility(INVISIBLE);
        if (playContainer != null) playContainer.setVisibility(INVISIBLE);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            findViewById(R.id.start).performClick();
                        }
                    }, 20);
                }
            });
        } else {
            findViewById(R.id.start).performClick();
        }
    }

    /**
     * Sets PAUSING before pausing so the controls show the play icon. If pausing throws,
     * onError(0, 111) puts the view in the error state.
     */
    public void pause() {
        state = CURRENT_STATE_PAUSING;
        try {
            showControlsIfNotError();
            PlayerManager.getInstance().mediaPlayer.pause();
        } catch (Exception e) {
            onError(0, 111);
        }
        setKeepScreenOn(false);
        cancelHideTimer();
    }

    /**
     * Finishes whichever player currently owns the shared player without auto-next, stops both
     * timers, leaves the full paused panels shown, then stops and releases the shared player.
     * Every exception is swallowed.
     */
    public void release() {
        try {
            if (PlayerManager.getInstance().currentPlayer != null) PlayerManager.getInstance().currentPlayer.onCompletion(false);
            showPausedControls();
            cancelHideTimer();
            cancelProgressUpdates();
            showControlsIfNotError();
            if (PlayerManager.getInstance().mediaPlayer == null) return;
            PlayerManager.getInstance().mediaPlayer.stop();
            PlayerManager.getInstance().mediaPlayer.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads only state, so it stays true during a gesture pause and a seek bar drag.
     */
    public boolean isPlaying() {
        return state == CURRENT_STATE_PLAYING;
    }

    /**
     * Dispatches by view id. Any exception in a branch is swallowed, so a failed click leaves the
     * state as far as it got.
     */
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.start || id == R.id.thumb) {
                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(getContext(), "video url error", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The thumbnail starts playback only from the ready state, while the play button
                // also pauses and resumes.
                if (id == R.id.thumb && state != CURRENT_STATE_COMPLETED) return;
                // Starts from scratch: a new surface, this view as PlayerManager's currentPlayer,
                // a reset player, state IDLE and zeroed progress. The bottom panel and title are
                // hidden again so only the spinner shows while preparing.
                if ((state == CURRENT_STATE_COMPLETED || state == CURRENT_STATE_ERROR)) {
                    createSurfaceView();
                    PlayerManager.getInstance().currentPlayer = this;
                    PlayerManager.getInstance().resetMediaPlayer();
                    state = CURRENT_STATE_IDLE;
                    showLoadingControls();
                    bottomControl.setVisibility(INVISIBLE);
                    titleContainer.setVisibility(INVISIBLE);
                    setProgressUi(0, 0, 0);
                    setProgressBuffered(0);
                    PlayerManager.getInstance().prepare(getContext(), url);
                    surfaceView.requestLayout();
                    setKeepScreenOn(true);
                } else if (state == CURRENT_STATE_PLAYING) {
                    state = CURRENT_STATE_PAUSING;
                    try {
                        showControlsIfNotError();
                        PlayerManager.getInstance().mediaPlayer.pause();
                    } catch (Exception e) {
                        onError(0, 111);
                    }
                    setKeepScreenOn(false);
                    cancelHideTimer();
                } else if (state == CURRENT_STATE_PAUSING) {
                    state = CURRENT_STATE_PLAYING;
                    showPlayingControls();
                    PlayerManager.getInstance().mediaPlayer.start();
                    setKeepScreenOn(true);
                    startHideTimer();
                }
            } else if (id == R.id.fullscreen) {
                if (activity == null) return;
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    fullscreenButton.setImageResource(R.drawable.shrink_video);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPausedControls();
                            showControls();
                        }
                    }, 200);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fullscreenButton.setImageResource(R.drawable.enlarge_video);
                }
            } else if (id == R.id.bt_next) {
                if (listener != null) listener.onNext();
            } else if (id == R.id.bt_previous) {
                if (listener != null) listener.onPrevious();
            } else if (id == R.id.lock) {
                ImageView unlock =  findViewById(R.id.iv_lock);
                // Locking runs toggleControls before setting locked so the panels toggle normally
                // once. Unlocking clears the flag and pending lock hides first, so toggleControls
                // acts normally.
                if (!locked) {
                    unlock.setImageResource(R.drawable.lock_white);
                    toggleControls();
                    locked = true;
                } else {
                    unlock.setImageResource(R.drawable.unlock_white);
                    locked = false;
                    handler.removeCallbacksAndMessages(null);
                    toggleControls();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Only pauses the player; state is left as it was, and onStopTrackingTouch restarts playback.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        try {
            PlayerManager.getInstance().mediaPlayer.pause();
        } catch (Exception ignored) {
        }
    }

    /**
     * Skipped in the ready state. If seeking throws, the same url is prepared again.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        try {
            if (state == CURRENT_STATE_COMPLETED) return;
            // Seek bar progress is a percentage of duration. For example, 40 with a 90000 ms clip
            // seeks to 36000 ms. Playback always resumes, a paused player as playing.
            int time = seekBar.getProgress() * PlayerManager.getInstance().mediaPlayer.getDuration() / 100;
            PlayerManager.getInstance().mediaPlayer.seekTo(time);
            if (!PlayerManager.getInstance().mediaPlayer.isPlaying()) PlayerManager.getInstance().mediaPlayer.start();
            if (state == CURRENT_STATE_PAUSING) {
                setState(CURRENT_STATE_PLAYING);
                setKeepScreenOn(true);
            }
            // The spinner shown after a seek stays until onBufferingEnd or another layout method
            // hides it.
            loadingBar.setVisibility(View.VISIBLE);
            lockLayout.setVisibility(View.INVISIBLE);
            playContainer.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            PlayerManager.getInstance().prepare(activity, url);
        }
    }

    /**
     * Stops both timers while a finger is down on the seek bar and restarts them when it lifts.
     * Returns false so the seek bar still handles the drag.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                seeking = true;
                cancelHideTimer();
                cancelProgressUpdates();
                break;
            case MotionEvent.ACTION_UP:
                seeking = false;
                startHideTimer();
                startProgressUpdates();
                break;
            default:
                break;
        }

        // Forwards the event to any listener set by setSeekbarOnTouchListener.
        if (seekbarTouchListener != null) seekbarTouchListener.onTouch(v, event);
        return false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    /**
     * Outside the ready state, both timers start. Only the player recorded as PlayerManager's
     * lastPlayer reattaches the display and resumes through togglePlayback.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (state != CURRENT_STATE_COMPLETED) {
            startHideTimer();
            startProgressUpdates();
        }
        if (PlayerManager.getInstance().lastPlayer != this) return;
        PlayerManager.getInstance().mediaPlayer.setDisplay(surfaceHolder);
        togglePlayback();
        startHideTimer();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void setSeekbarOnTouchListener(View.OnTouchListener listener) {
        seekbarTouchListener = listener;
    }

    /**
     * A null listener restores this view as the start and thumb click handler.
     */
    @Deprecated
    public void setStartListener(View.OnClickListener listener) {
        if (listener != null) {
            playButton.setOnClickListener(listener);
            thumbImage.setOnClickListener(listener);
        } else {
            playButton.setOnClickListener(this);
            thumbImage.setOnClickListener(this);
        }
    }

    /**
     * Public state change with the matching layout. IDLE also zeroes the progress, COMPLETED stops
     * the timers, and ERROR releases the shared player before showing the error icon.
     */
    public void setState(int newState) {
        state = newState;
        if (state == CURRENT_STATE_IDLE) {
            showLoadingControls();
            setProgressUi(0, 0, 0);
            setProgressBuffered(0);
        } else if (state == CURRENT_STATE_PLAYING) {
            showPlayingControls();
        } else if (state == CURRENT_STATE_PAUSING) {
            showControlsIfNotError();
        } else if (state == CURRENT_STATE_COMPLETED) {
            showIdleState();
            cancelHideTimer();
            cancelProgressUpdates();
        } else if (state == CURRENT_STATE_ERROR) {
            PlayerManager.getInstance().mediaPlayer.release();
            showErrorControls();
        }
    }

    /**
     * Callbacks for the hosting screen. next and previous come from the buttons or auto-play, and
     * the shown and hidden calls track the system bar changes.
     */
    public interface PlayerListener {
        void onControlsShown();
        void onPlayerError(int type, int code);
        void onControlsHidden();
        void onNext();
        void onPrevious();
    }
}
