/*
 * Runs one turn-based reversi game screen against a remote game server: it loads the game named by
 * the gameID intent extra, draws the 64-square board from the game's board string, lets the
 * signed-in player preview and confirm a move, animates the flips, and submits the move, a pass, a
 * resignation or a finished game. Each server reply is parsed into the shared game field on the
 * main-looper handler, and refreshGame then redraws names, counters, bricks and move markers and
 * decides what comes next. While the opponent is to move, a Timer reloads the game and fetches
 * message counts every 10 or 20 seconds. The busy flag, together with the enable and disable
 * helpers for the back, menu and chat buttons, blocks input during network calls and animations.
 * After a submit, non-premium users may see a takeover ad before the screen closes or returns to
 * polling.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.IntCache;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.ads.AdConfig;
import com.ralnovio.reversiworld.ads.AdTakeoverScreenListener;
import com.ralnovio.reversiworld.ads.AdInterstitialBase;
import com.ralnovio.reversiworld.ads.AdManager;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.DateUtils;
import com.ralnovio.reversiworld.utils.DrawableCache;
import com.ralnovio.reversiworld.utils.LocalStore;
import com.ralnovio.reversiworld.utils.SoundPlayer;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.view.BoardLayout;
import com.ralnovio.reversiworld.view.GameParser;
import com.ralnovio.reversiworld.view.GameState;
import com.ralnovio.reversiworld.view.ReversiBoard;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onDestroy nulls most view and state fields, and several posted runnables and ad callbacks check
 * isFinishing before they touch them.
 */
public class ReversiGameActivity extends Activity {
    
    private static final String LOG_TAG = "ReversiGameActivity";
    
    /**
     * Key for the game id in the incoming intent, in the saved-instance bundle and in the intent
     * that opens the chat screen. initGame reads it with a default of -1 and closes the screen
     * when that default comes back.
     */
    public static final String GAME_ID_EXTRA = "gameID";

    /**
     * Ids under which loadSounds registers the raw sounds with SoundPlayer; playSound plays a
     * sound by the same id.
     */
    private static final int SOUND_ELEVATOR_ID = 1;
    private static final int SOUND_POP_ID = 4;
    
    /**
     * Root container of the board screen; saveScoreboardImage captures its root view.
     */
    private RelativeLayout gameBoardLayout;
    /**
     * Holds the brick and possible-move ImageViews, which refreshBrickViews and showPossibleMoves
     * add and remove on every redraw.
     */
    private RelativeLayout boardBricksLayout;
    private ImageView gameBoardBgView;
    private ImageView logoView;
    private ImageView gameBgView;
    private ImageView blackBgView;
    private TextView playerOneView;
    private TextView blackTitleView;
    private ImageView blackBrickView;
    private TextView blackBrickCounterView;
    private ImageView whiteBgView;
    private TextView playerTwoView;
    private TextView whiteTitleView;
    private ImageView whiteBrickView;
    private TextView whiteBrickCounterView;
    /**
     * Animated marker placed over the square of the last move; tapping it slides in the
     * previous-board card.
     */
    private ImageView lastDrawView;
    private ImageView backButton;
    private ImageView menuButton;
    private ImageView chatButton;
    private TextView chatCounterView;
    private TextView gameInfoText;
    private ImageView gameInfoBgView;
    
    /**
     * Sizes and places every view from the screen width, height, density and tablet flag; onCreate
     * creates it before initGame, which is the first code to use it.
     */
    private BoardLayout boardHelper;
    
    /**
     * Card that shows the position before the last move. previousBoardShown is set before the show
     * animation starts and cleared before the hide animation starts, so repeated taps during a
     * slide are ignored.
     */
    private RelativeLayout previousBoardLayout;
    private boolean previousBoardShown = false;
    
    /**
     * Main-looper handler that brings server replies onto the UI thread and runs the delayed
     * submit and transition steps.
     */
    Handler handler = null;
    private DisplayMetrics displayMetrics = null;
    /**
     * Container the takeover ad attaches to; bindViews looks it up only when premiumApp is false,
     * so it stays null for premium users.
     */
    private RelativeLayout adBanner;
    /**
     * When true, the next loadAd resets and reinitialises the AdManager and then clears it. It
     * starts true and is set again after an ad round ends with the screen still open.
     */
    private boolean needAd = true;

    /**
     * Input gate: set while a move is being previewed, confirmed, animated or submitted, and
     * cleared when the board is ready again. Back, cell taps, last-draw taps, the previous-board
     * card and updateChatButton all check it.
     */
    protected boolean busy = false;
    /**
     * Mirrors onPause and onResume so the poll task skips its ticks while the screen is in the
     * background.
     */
    private boolean paused = false;
    
    private SoundPlayer soundPlayer = null;
    
    /*
     * the game
     */
    GameState game;
    /**
     * Both are non-null only while polling for the opponent's move. scheduleGames creates them,
     * and refreshGame and onDestroy cancel and null them.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    
    /**
     * Rebuilt by refreshBrickViews as exactly 64 entries in board-string order, with null for
     * empty squares, so a square index can be passed straight to get().
     */
    private ArrayList<ImageView> brickViews = new ArrayList<ImageView>();
    /**
     * Rebuilt by showPossibleMoves as 64 entries holding a clickable marker at each legal square
     * and null elsewhere; it stays empty when no move is possible.
     */
    private ArrayList<ImageView> possibleMoveViews = new ArrayList<ImageView>();
    private String email;
    private int gameId;
    /**
     * Square of the last previewing tap; a second tap on the same square confirms the move. It
     * starts at -1, which no tag can match, so the first tap can only preview.
     */
    private int selectedSquare = -1;
    
    /**
     * Fixed wait added after the flip stagger before the move is submitted; see the cell
     * listener's delayed submit for the total.
     */
    private final int BASE_DELAY_MS = 100;
    // I will keep increasing this during the frames below
    private int animationDelayMs = 0;
    
    
    /**
     * Ten frames from initGame, shown 50 ms each in a looping animation, so one cycle lasts 500
     * ms, on the last-move marker and on the previous-board card.
     */
    private Drawable[] opponentFrames;
    /**
     * Eleven flip frames; buildForwardFrames plays them first to last and buildReverseFrames last
     * to first, 20 ms each as animateFlips calls them, so one flip lasts 220 ms.
     */
    private Drawable[] brickFrames;
    
    /**
     * Current takeover ad or null. loadAd creates it, showAdOrContinue shows it, and the close,
     * error and checkDelay paths destroy it and reset the AdManager.
     */
    private AdInterstitialBase adTakeover = null;
    /**
     * The one listener given to every takeover that loadAd creates; onDestroy nulls it.
     */
    private AdSplashListener adListener = new AdSplashListener();
    /**
     * Lets the cell listener call loadAd only on the first confirmed move of this screen.
     */
    private boolean firstMoveDone = false;
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The platform calls this after onCreate, so the game id that initGame read from the
        // intent is replaced by the saved value; the load started in onCreate has already used the
        // intent value.
        this.gameId = savedInstanceState.getInt(GAME_ID_EXTRA);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves gameId so onRestoreInstanceState can put it back after the activity is recreated.
        outState.putInt(GAME_ID_EXTRA, this.gameId);
    }
    
    /**
     * Set by showGameOverDialog.
     */
    private boolean gameOver = false;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    public void onRestart() {
        super.onRestart();
    }
    
    @Override
    public void onBackPressed() {
        // Back is ignored while busy, so the screen cannot close in the middle of a move or a
        // submit.
        if (!busy) {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On API levels below 7 a first back-key press, with a repeat count of 0, is sent to
        // onBackPressed here; VERSION.SDK holds the level as a string, hence the parse.
        // super.onKeyDown still runs afterwards for every key.
        if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() < 7) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                if (!busy) {
                    onBackPressed();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // When not busy, HOME and BACK key-ups are consumed, and BACK goes through onBackPressed.
        // While busy, every key-up returns false and gets the platform's default handling.
        if (!busy) {
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
        }
        return false;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, and the paused flag is set afterwards so the next
        // poll tick does nothing.
        if (adTakeover != null) {
            adTakeover.pause();
        }

        super.onPause();
        paused = true;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // After super.onResume the chat badge is refreshed from IntCache, which pollMessages
        // fills. game is null until the first load succeeds, hence the check.
        if (adTakeover != null) {
            adTakeover.resume();
        }
        super.onResume();
        paused = false;
        
        if (game != null) {
            // update the number of unanswered chats
            updateChatCounter();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // delete brick views
        for (ImageView possibleMove : possibleMoveViews) {
            if (possibleMove != null) {
                boardBricksLayout.removeView(possibleMove);
            }
        }
        possibleMoveViews.clear();

        for (ImageView brickView : brickViews) {
            if (brickView != null) {
                boardBricksLayout.removeView(brickView);
            }
        }
        brickViews.clear();
        
        // free our polling timer facility
        if (pollTask != null) {
            // TimerTask and Timer both run off the UI thread. Cancelling both stops further ticks,
            // and purge drops cancelled tasks from the timer's queue.
            pollTask.cancel();
            pollTask = null;
        }
        
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        // Empties the shared drawable cache that supplies every image on this screen.
        DrawableCache.getInstance().clearCache();

        AppUtils.clearViews(boardBricksLayout);
        AppUtils.clearViews(gameBoardLayout);
        
        // Ad objects exist only for non-premium users, so only they get the destroy and reset;
        // adTakeover is nulled in both cases.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("premiumApp", false)) {
            if (adTakeover != null) {
                adTakeover.destroy();
            }
            AdManager.getInstance().reset();
        }
        adTakeover = null;
        
        if (adBanner != null) {
            adBanner.removeAllViews();
            adBanner = null;
        }
        
        // The listener fields hold anonymous classes that refer to this activity, and nulling them
        // releases those references.
        adListener = null;
        cellClickListener = null;
        
        // The buttons are bound together, and not at all when onCreate finished early.
        if (backButton != null) {
            backButton.setOnClickListener(null);
            backButton.setOnTouchListener(null);

            chatButton.setOnClickListener(null);
            chatButton.setOnTouchListener(null);

            menuButton.setOnClickListener(null);
            menuButton.setOnTouchListener(null);
        }

        blackBgView = null;
        blackTitleView = null;
        blackBrickView = null;
        blackBrickCounterView = null;
        whiteBgView = null;
        whiteTitleView = null;
        whiteBrickView = null;
        whiteBrickCounterView = null;
        
        gameBoardBgView = null;
        brickFrames = null;
        opponentFrames = null;
        lastDrawView = null;
        
        game = null;
        gameBoardLayout = null;
        chatCounterView = null;
        boardBricksLayout = null;
        playerOneView = null;
        playerTwoView = null;
        gameBoardBgView = null;
        logoView = null;
        gameInfoText = null;
        gameInfoBgView = null;
        handler = null;
        brickViews = null;
        possibleMoveViews = null;
        
        // Frees the sounds loaded by loadSounds; playSound would create a new player if it were
        // called while this field is null.
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onAttachedToWindow()
     */
    @Override
    public void onAttachedToWindow() {
        // Below API 11, and only when not busy, the window type is set to TYPE_KEYGUARD_DIALOG,
        // which on those platforms lets the activity see the HOME key that onKeyUp handles. An
        // IllegalArgumentException thrown for this type is caught and only logged.
        if (!busy) {
            try {
                if (Build.VERSION.SDK_INT < 11) {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                }
            } catch(java.lang.IllegalArgumentException e) {
                if (AppConstants.LOGGING_ENABLED) {
                    e.printStackTrace();
                }
            }
        }
        super.onAttachedToWindow();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the handler and boardHelper must exist before initGame, because the load
        // callback posts to the handler and loadButtonImages and refreshBrickViews place views
        // through boardHelper.
        super.onCreate(savedInstanceState);
        
        handler = new Handler(Looper.getMainLooper());

        // get display metrics
        displayMetrics = ViewSizer.getDisplayMetrics(this);
        boardHelper = new BoardLayout(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.density,
                AppUtils.isTablet(getApplicationContext()));
        
        // load sounds
        loadSounds();
        
        // init the game state
        initGame();
    }
        
    /**
     * Fills the previous-board card from game.getPreviousBoard(): a caption naming who moved last
     * and where, the board image, and one view for each black, white or empty square. It only
     * builds the content; the last-draw click handler starts the slide-in and makes the card
     * visible.
     */
    private void showPreviousBoard() {
        if (busy) {
            return;
        }

        // A separate 64-slot list, so the live board's brickViews are left untouched.
        ArrayList<ImageView> brickViewsLocal = new ArrayList<ImageView>();
        
        String boardState = game.getPreviousBoard();

        // remove views
        AppUtils.clearViews(previousBoardLayout);
        
        // Together with the clearViews call above, this empties anything left from an earlier
        // showing of the card.
        previousBoardLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);
        View previousBoardView = inflater.inflate(R.layout.previousboard, null);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Tapping the card slides it down by the screen height plus 10 px over 500 ms, then hides
        // and empties it in onAnimationEnd. The flag is flipped before the slide starts, so a
        // second tap during the slide returns early.
        previousBoardLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!previousBoardShown) {
                    return;
                }
                previousBoardShown = !previousBoardShown;
                Animation hideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                        getScreenHeight() + 10.0f);
                hideAnimation.setDuration(500);
                hideAnimation.setFillAfter(false);
                previousBoardLayout.startAnimation(hideAnimation);

                hideAnimation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // hide the board card
                        previousBoardLayout.setVisibility(View.INVISIBLE);
                        AppUtils.clearViews(previousBoardLayout);
                        
                        previousBoardLayout.removeAllViews();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            }

        });

        TextView previousText = (TextView) previousBoardView
                .findViewById(R.id.previous_text);
        String lastMoverName;
        String lastMoverColor;

        // When it is now this player's turn, the last move was the opponent's, so the caption
        // takes the opponent's nickname and the color opposite to this player's; otherwise it
        // names this player with their own color. Example: player color "1" with side to move "1"
        // gives the opponent's nickname and the white label.
        if (game.getPlayerColor(email).equals(game.getSideToMove())) {

            if (game.getPlayerColor(email).equals("1")) {
                lastMoverColor = getString(R.string.white);
            } else {
                lastMoverColor = getString(R.string.black);
            }
            lastMoverName = game.getOpponentNickname(email);
        } else {
            if (game.getPlayerColor(email).equals("1")) {
                lastMoverColor = getString(R.string.black);
            } else {
                lastMoverColor = getString(R.string.white);
            }
            lastMoverName = game.getNickname(email);
        }
       
        // The last square is a 0–63 index; ReversiBoard converts it to row and column for the
        // caption's format arguments.
        int previousSquare = game.getLastSquare();

        int previousSquareRow = ReversiBoard.row(previousSquare);
        int previousSquareCol = ReversiBoard.column(previousSquare);

        previousText.setText(String.format(
                getString(R.string.the_board_looked_like_this_before),
                lastMoverName,
                lastMoverColor,
                previousSquareRow,
                previousSquareCol
                ));
        
        ImageView boardBgView = (ImageView) previousBoardView.findViewById(R.id.bg_board);
        boardBgView.setImageDrawable(DrawableCache.getInstance().getDrawable(
                getApplicationContext(), "gameboard"));
        
        boardHelper.layoutBoardBackground(boardBgView);
        
        // A fresh looping animation from the ten opponent frames at 50 ms each, shown behind the
        // empty square of the last move.
        AnimationDrawable opponentSelectAnimation = new AnimationDrawable();
        for (int k = 0; k < opponentFrames.length; k++) {
            opponentSelectAnimation.addFrame(opponentFrames[k], 50);
        }

        // Walks all 64 characters. "1" and "2" get brick images, "0" gets a view that carries the
        // animation only when it is the last-move square, and any other character adds null so
        // each list index stays equal to its square number.
        for(int k=0;k<64;k++){
            // we want to set up a view with these specs
            
            ImageView myImage;
            
            String square = boardState.substring(k, k + 1);

            if (square.equals("1") || square.equals("2") || square.equals("0")){
                myImage = new ImageView(getApplicationContext());
                myImage.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)
                );
                
                myImage.setTag(k);

                // check to see if it's a black or a white square!
                // set the proper background
                if (square.equals("1")) {
                    // black square
                    myImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "black_brick"));
                } else if (square.equals("2")) {
                    // white square
                    myImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "white_brick"));
                } else if (square.equals("0")) {
                    // On the board as it was before the move, the square that was then played is
                    // still empty, so the marker goes on a "0" square.
                    if (k == game.getLastSquare()) {
                        // the empty square of the last draw
                        myImage.setBackgroundDrawable(opponentSelectAnimation);
                    }
                }
                
                // store the last square here
                brickViewsLocal.add(myImage);

            } else {
            
                // you have to put this here or else there is no way
                // of knowing whether a square is filled or not

                brickViewsLocal.add(null);
            }
        }
        
        // The animation is started only after every frame has been added; with oneShot false it
        // loops.
        opponentSelectAnimation.setOneShot(false);
        opponentSelectAnimation.start();

        // Each non-null view gets its position from its index in the list before it is added to
        // the card.
        boardHelper.layoutSquares(brickViewsLocal);
        
        previousBoardLayout.setBackgroundColor(Color.BLACK);

        // add the main view
        previousBoardLayout.addView(previousBoardView, params);
   
        // finally add the brick views
        for(ImageView brickView : brickViewsLocal) {
            if (brickView != null) {
                previousBoardLayout.addView(brickView);
            }
        }

        // The card is laid out again and raised above the live board, so the slide-in covers it.
        previousBoardLayout.requestLayout();
        previousBoardLayout.bringToFront();
    }

    /**
     * 
     * @param displayAfter
     */
    private void loadGame(final boolean displayAfter) {
        // Shows loading text, locks the three buttons and requests this game; GameLoadCallback
        // parses the reply on the UI thread and calls refreshGame with displayAfter as its
        // fromPolling argument, and refreshGame's branches unlock the buttons again. initGame
        // passes true and the poll task passes needAd, so the first load runs refreshGame as a
        // polling load: no sound, and polling starts if the opponent is to move.
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(LOG_TAG, "loadGame");
        }
        
        this.gameInfoText.setText("Loading Game...");
        this.gameInfoText.setSelected(true);
        
        disableBackButton();
        disableChatButton();
        disableMenuButton();
              
        // displayAfter is also passed to GameService itself, apart from the callback's refresh
        // flag.
        GameService.loadGame(this, email, String.valueOf(gameId),
                displayAfter,
                new GameLoadCallback(this, displayAfter));
    }

    /**
     * Fetches account updates for the stored email, using the allow_http preference, and handles
     * the reply on the UI thread. Each reply line is a 7-character command, one separator
     * character and the details.
     */
    private void pollMessages() {
        AccountService.fetchUpdates(this, 
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("email", ""),
                PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("allow_http", false),
                new ResponseCallback() {
                    // Errors are ignored; the next poll tick fetches again.
                    @Override
                    public void onError(final ServerError error) {
                    }
 
                    @Override
                    public void onResponse(final String response) {
                        handler.post(new Runnable() {
                            public void run() {
                                // do different things with the lines retrieved
                                String[] lines = response.split("\\n");
                                for(int k=0;k<lines.length;k++) {
                                    // Lines shorter than 8 characters have no room for the command
                                    // and separator and are skipped. An 8-character line passes
                                    // with empty details.
                                    if (lines[k].length() < 8) {
                                        continue;
                                    }
                                    String command = lines[k].substring(0, 7);
                                    String details = lines[k].substring(8);
                                    // MESSAGE details are "id|count". Example: "MESSAGE x|3"
                                    // splits into x and 3, and with the chat preference on, 3 is
                                    // stored under x for updateChatCounter.
                                    if (command.equals("MESSAGE")) {
                                        String[] moreDetails = details.split("\\|");
                                        if (moreDetails.length == 2) {
                                            String email = moreDetails[0];
                                            int messageCount = Integer.parseInt(moreDetails[1]);
                                            
                                            // update the unanswered messages counter
                                            if (PreferenceManager
                                                    .getDefaultSharedPreferences(getApplicationContext())
                                                    .getBoolean("chat", false)) {
                                                
                                                IntCache.getInstance().put(email, messageCount);
                                            }
                                        }
                                    } else if (command.equals("VERSION")) {
                                        // Exceptions from the package lookup, the split or the
                                        // version comparison are caught and only logged, so the
                                        // loop goes on to the remaining lines.
                                        try {
                                            String[] moreDetails = details.split("\\|");
                                            if (AppConstants.LOGGING_ENABLED) {
                                                Log.d(LOG_TAG, "response: " + details);
                                            }
                                            // VERSION details need exactly two "|" fields; the
                                            // second is the version compared with the installed
                                            // versionName.
                                            if (moreDetails.length == 2) {
                                                // For example, an installed 1.9 against a server
                                                // 1.10 gives 1.9 < 1.10, and the update dialog is
                                                // shown.
                                                String currentVersion =
                                                    getPackageManager().getPackageInfo(
                                                        getPackageName(), 0).versionName;
                                                final String newVersion = moreDetails[1];
                                                if (AppUtils.compareVersions(currentVersion, newVersion) < 0) {
                                                    AppUtils.showUpdateDialog(ReversiGameActivity.this,
                                                        getString(R.string.you_need_to_download_an_update));
                                                }
                                            }
                                        } catch(Exception e) {
                                            if (AppConstants.LOGGING_ENABLED) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
         });
    }

    
    /**
     * 
     * @param fromPolling
     */
    private void refreshGame(boolean fromPolling) {
        // Redraws the screen from game and decides what comes next. With status 1 it either
        // prepares this player's turn (stop polling, show legal moves, unlock) or, for the
        // opponent's turn, starts polling or returns early depending on fromPolling. Any other
        // status takes the finished branch: polling stops and a final dialog may appear.
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(LOG_TAG, "checkGameTurn");
        }

        // get the current state
        playerOneView.setText(game.getPlayerOneName());
        blackTitleView.setText(String.format("%1$s ", game.getBlackTitle()));
        playerTwoView.setText(game.getPlayerTwoName());
        whiteTitleView.setText(String.format("%1$s ", game.getWhiteTitle()));
        
        // Side to move "1" is player one, black; the side to move is shown in black text and the
        // other side in dark gray.
        if (game.getSideToMove().equals("1")) {
            // black is the current player
            playerOneView.setTextColor(Color.BLACK);
            blackTitleView.setTextColor(Color.BLACK);
            playerTwoView.setTextColor(Color.DKGRAY);
            whiteTitleView.setTextColor(Color.DKGRAY);
        } else {
            playerOneView.setTextColor(Color.DKGRAY);
            blackTitleView.setTextColor(Color.DKGRAY);
            playerTwoView.setTextColor(Color.BLACK);
            whiteTitleView.setTextColor(Color.BLACK);
        }
        
        // remove all bricks from views, first
        AppUtils.clearViews(boardBricksLayout);
        
        // The brick layout was cleared just above, so refreshBrickViews adds the bricks of the new
        // position to an empty layout.
        refreshBrickViews();
        
        // A redraw also closes an open previous-board card with the same 500 ms slide, because the
        // card shows the position before the old last move.
        if (previousBoardShown) {
            previousBoardShown = !previousBoardShown;
            Animation hideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getScreenHeight() + 10.0f);
            hideAnimation.setDuration(500);
            hideAnimation.setFillAfter(false);
            hideAnimation.setFillEnabled(false);
            hideAnimation.setAnimationListener(new AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    // hide the board card
                    previousBoardLayout.setVisibility(View.INVISIBLE);
                    AppUtils.clearViews(previousBoardLayout);
                    
                    previousBoardLayout.removeAllViews();
                }
            });
            previousBoardLayout.startAnimation(hideAnimation);
        }
        
        if (game.getStatus() == 1) {
            // This player is to move. loadAd first gets fromPolling, which resets and
            // reinitialises the ad manager when true; the later loadAd(false) only creates a
            // takeover if none exists.
            if (game.getPlayerColor(email).equals(game.getSideToMove())) {
                // refresh ad from polling, if needed
                loadAd(fromPolling);

                // stop polling
                if (pollTask != null) {
                    // Polling stops because this reply already says it is this player's turn.
                    pollTask.cancel();
                    pollTask = null;
                }

                if (pollTimer != null) {
                    pollTimer.cancel();
                    pollTimer.purge();
                    pollTimer = null;
                }
                
                // show possible moves
                showPossibleMoves();

                // Sound plays only when fromPolling is false. The poll task passes needAd as this
                // argument, so a polled load can reach here with false after an ad round has
                // cleared needAd.
                if (!fromPolling) {
                    // play sound
                    playSound();
                }

                // it's our current turn
                gameInfoText.setText(getString(R.string.its_your_turn, game.getStatusMessage()));
                gameInfoText.setSelected(true);
                
                // Unlocks input; showPossibleMoves already cleared busy unless it showed the pass
                // dialog.
                busy = false;
                
                loadAd(false);
            } else {
                gameInfoText.setText(getString(R.string.not_your_turn));
                gameInfoText.setSelected(true);

                // For the opponent's turn after a load with fromPolling false, such as
                // refreshGame(false) from a submit or pass reply, the method stops here with the
                // buttons still locked. The caller's delayed runnable then decides whether to
                // unlock and poll. With fromPolling true, execution continues to scheduleGames,
                // which creates a timer only if none is running.
                if (!fromPolling) {
                    // the buttons stay disabled here
                    showLastDraw();
                    return;
                }

                // we have to schedule the game again
                scheduleGames();
            } 
            
            // Unlocks the back, chat and menu buttons for both turn cases that reach this point,
            // then refreshes the last-move marker.
            updateChatCounter();
            enableBackButton();
            updateChatButton();
            enableMenuButton();
            
            // show the last draw
            showLastDraw();
        } else {
            // cancel the current poll
            if (pollTask != null) {
                // The game is no longer in the running status, so polling stops.
                pollTask.cancel();
                pollTask = null;
            }

            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }

            // A final dialog appears only for games whose date is less than two days back, so
            // reopening an older finished game shows just the status text. A status message
            // containing the resigned text picks the resign dialog.
            gameInfoText.setText(game.getStatusMessage());
            gameInfoText.setSelected(true);
            
            // show either the resign or the gameover dialog
            if (DateUtils.daysSince(game.getDate()) < 2) {
                if (game.getStatusMessage().contains(getString(R.string.resigned_from_game))) {
                    showResignDialog();
                } else {
                    showGameOverDialog();
                }
            }
            
            updateChatCounter();
            enableBackButton();
            updateChatButton();
            enableMenuButton();
        }
    }


    /**
     * 
     * @return
     */
    private float getScreenHeight() {
        // Reads the current display height in pixels on each call; the previous-board card uses it
        // as the distance of its slide.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
    
    private void loadSounds() {
        // Creates a SoundPlayer and registers both raw sounds under their ids; playSound calls
        // this again when the field is null.
        soundPlayer = new SoundPlayer();
        soundPlayer.initialize(getBaseContext());
        
        soundPlayer.loadSound(SOUND_ELEVATOR_ID, R.raw.elevator);
        soundPlayer.loadSound(SOUND_POP_ID, R.raw.pop);
    }
    
    private void playSound() {
        // Plays only when the "sound" preference is on, which is off by default. Any exception
        // from loading or playing is swallowed, so sound problems never stop a turn.
        if (PreferenceManager.getDefaultSharedPreferences(
            getApplicationContext()).getBoolean("sound", false)) {
            try {
                if (soundPlayer == null) {
                    loadSounds();
                }
                soundPlayer.playSound(SOUND_ELEVATOR_ID);
            } catch(Exception e) {
                // ignore
            }
        }
    }

    /**
     * Rebuilds brickViews from game.getBoard(): old views are detached, each "1" (black) or "2"
     * (white) character gets a new view tagged with its square, and every other character gets a
     * null slot. The counts of each color go to the score counters. Example: a board with three
     * "1"s and two "2"s shows 3 and 2.
     */
    private void refreshBrickViews() {
        // Flush the bricks from the views
        String boardState = game.getBoard();
        
        for(ImageView brickView : brickViews) {
            if (brickView != null) {
                boardBricksLayout.removeView(brickView);
            }
        }
        brickViews.clear();
        
        int blackBricks = 0;
        int whiteBricks = 0;
        
        // The loop reads exactly 64 characters, so the board string must be at least that long;
        // substring throws if it is shorter.
        for (int k = 0; k < 64; k++) {
            // we want to set up a view with these specs
            
            ImageView myImage;
            
            String square = boardState.substring(k, k + 1);

            if (square.equals("1") || square.equals("2")) {
                myImage = new ImageView(getApplicationContext());
                myImage.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
                
                myImage.setTag(k);
                
                // check to see if it's a black or a white square!
                // set the proper background
                if (square.equals("1")) {
                    // black square
                    myImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "black_brick"));
                    blackBricks++;
                } else {
                    // white square
                    myImage.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "white_brick"));
                    whiteBricks++;
                }
                
                // store the last square here
                brickViews.add(myImage);
            } else {
                // you have to put this here or else there is no way
                // of knowing whether a square is filled or not
                brickViews.add(null);
            }
        }
        
        blackBrickCounterView.setText("" + blackBricks);
        whiteBrickCounterView.setText("" + whiteBricks);
        
        // Views are placed by their list index, and only then are the non-null ones added to the
        // layout.
        boardHelper.layoutSquares(brickViews);
        
        // finally add the brick views
        for(ImageView brickView : brickViews) {
            if (brickView != null) {
                boardBricksLayout.addView(brickView);
            }
        }
    }

    /**
     * reset the brick images to the current board
     */
    private void refreshBrickImages() {
        // Undoes the faded preview of dimOpponentSquares: each brick's tag is its square, and the
        // current board character there picks the black image for "1" and the white image for
        // anything else.
        for (ImageView brickView : brickViews) {
            if (brickView != null) {
                int square = (Integer) brickView.getTag();
                String backgroundImage;
                if (game.getBoard().substring(square, square + 1).equals("1")) {
                    backgroundImage = "black_brick";
                } else {
                    backgroundImage = "white_brick";
                }
                brickView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), backgroundImage));
            }
        }
    }

    /**
     * reset the possible move images to their normal state
     */
    private void refreshPossibleImages() {
        // Resets markers after highlightSquare. Tags 0–7, the first eight squares of the board
        // string, use the top variant of the marker image.
        for (ImageView possibleMove : possibleMoveViews) {
            if (possibleMove != null) {
                String backgroundImage;
                if (((Integer) possibleMove.getTag()).intValue() < 8) {
                    backgroundImage = "possible_draw_top";
                } else {
                    backgroundImage = "possible_draw";
                }
                possibleMove.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), backgroundImage));
            }
        }
    }

    private void loadButtonImages() {
        // Sets the images of the fixed views, then has boardHelper size and place each of them.
        // This needs bindViews to have run first and is called once, from initGame.
        backButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_back"));

        menuButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_menu"));

        logoView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "game_logo"));

        gameBoardBgView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "gameboard"));

        chatButton.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "button_chat"));

        whiteBrickView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "white_brick_score"));
        
        blackBrickView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "black_brick_score"));
        
        // apply the layout helper
        boardHelper.layoutMenuButton(menuButton);
        boardHelper.layoutBackButton(backButton);
        boardHelper.layoutChatButton(chatButton);
        boardHelper.layoutLogo(logoView);
        boardHelper.layoutChatCounter(chatCounterView);
        boardHelper.layoutBlackBackground(blackBgView);
        boardHelper.layoutPlayerOneName(playerOneView);
        boardHelper.layoutBlackTitle(blackTitleView);
        boardHelper.layoutBlackBrick(blackBrickView);
        boardHelper.layoutBlackBrickCounter(blackBrickCounterView);
        boardHelper.layoutWhiteBackground(whiteBgView);
        boardHelper.layoutPlayerTwoName(playerTwoView);
        boardHelper.layoutWhiteTitle(whiteTitleView);
        boardHelper.layoutWhiteBrick(whiteBrickView);
        boardHelper.layoutWhiteBrickCounter(whiteBrickCounterView);
        boardHelper.layoutGameInfoBackground(gameInfoBgView);
        boardHelper.layoutGameInfoText(gameInfoText);
        boardHelper.layoutBoardBackground(gameBoardBgView);
        
        gameBgView.setBackgroundColor(Color.BLACK);
    }

    private void disableBackButton() {
        // Clears both clickable and enabled and shows the pressed image as the disabled look. The
        // touch listener checks isEnabled, so it cannot switch the image back while the button is
        // disabled.
        backButton.setClickable(false);
        backButton.setEnabled(false);
        backButton.setImageDrawable(
            DrawableCache.getInstance().getDrawable(
                getApplicationContext(), "button_back_down"));
    }
    
    /**
     * Restores the normal image and accepts clicks again; every path that unlocks the screen calls
     * it.
     */
    private void enableBackButton() {
        backButton.setClickable(true);
        backButton.setEnabled(true);
        backButton.setImageDrawable(
            DrawableCache.getInstance().getDrawable(
                getApplicationContext(), "button_back"));
    }

    /**
     * Same disable pattern as the back button, for the menu button.
     */
    private void disableMenuButton() {
        menuButton.setClickable(false);
        menuButton.setEnabled(false);
        menuButton.setImageDrawable(
            DrawableCache.getInstance().getDrawable(
                getApplicationContext(), "button_menu_down"));
    }
    
    /**
     * Same enable pattern as the back button, for the menu button.
     */
    private void enableMenuButton() {
        menuButton.setClickable(true);
        menuButton.setEnabled(true);
        menuButton.setImageDrawable(
            DrawableCache.getInstance().getDrawable(
                getApplicationContext(), "button_menu"));
    }

    /**
     * Handles taps on possible-move markers with a two-tap confirm. A first tap previews: flips
     * come from ReversiBoard.getFlips, the affected bricks turn faded, the marker is highlighted
     * and selectedSquare is set. A second tap on the same square applies the move, animates it and
     * submits after a delay. An empty flip list brings up the pass dialog instead.
     */
    private View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (busy) {
                return;
            }

            // Locks input for the whole handling; the preview path unlocks again at the end, and
            // the confirm and pass paths leave it locked until the server reply.
            busy = true;
            
            disableBackButton();
            disableChatButton();
            disableMenuButton();
            
            final String playerColor = game.getPlayerColor(email);

            // The tag is the square number 0–63 that showPossibleMoves set.
            final int index = (Integer) v.getTag();
            
            ReversiBoard board = new ReversiBoard(game.getBoard());

            ArrayList<String> changedBricks = board.getFlips(index,
                        Integer.parseInt(game.getPlayerColor(email)));

            // Images are reset before dimming, so the faded bricks and highlight of an earlier
            // preview do not stay on screen.
            refreshBrickImages();
            refreshPossibleImages();
            
            dimOpponentSquares(changedBricks, index, playerColor);


            // On a confirming tap every other marker is hidden, so only the chosen square stays
            // visible while the move plays out.
            if (selectedSquare == index) {
                for(ImageView possibleMove : possibleMoveViews) {
                    if (possibleMove != null) {
                        if (!possibleMove.getTag().equals(index)) {
                            possibleMove.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            // getFlips found nothing for this square, so a pass dialog appears. It cannot be
            // cancelled, and busy and the locked buttons stay that way until the pass reply.
            if (changedBricks.isEmpty()) {
                // we have to pass to the other player
                new AlertDialog.Builder(ReversiGameActivity.this)
                    .setTitle(R.string.your_turn)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(R.string.its_your_turn_need_to_pass)
                    .setPositiveButton(R.string.pass,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                   final DialogInterface dialog,
                                   final int whichButton) {
                                // The pass records the last move color as "B" for color "1" and
                                // "W" otherwise before the request is sent.
                                game.setLastMoveColor(playerColor
                                    .equals("1") ? "B" : "W");

                                submitPass();
                            }
                        }
                    )
                    .show();
                return;
            }
            
            // Second and later taps also highlight; the loop below decides between preview and
            // confirm.
            highlightSquare(index);
            
            for(ImageView possibleMove : possibleMoveViews) {
                if (possibleMove != null) {
                    if (possibleMove.getTag().equals(index)) {
                        if (selectedSquare == index) {
                            // The first confirmed move of this screen also prepares a takeover ad
                            // with loadAd(false).
                            if (!firstMoveDone) {
                                firstMoveDone = true;
                                loadAd(false);
                            }
                            
                            // The move square and the board before the move are stored on game, so
                            // the last-draw marker and the previous-board card work before the
                            // server reply arrives.
                            game.setLastSquare(index);
                            game.setPreviousBoard(game.getBoard());

                            String backgroundImage;
                            // The placed brick image follows whether this player is player one
                            // (black); the marker view itself becomes the new brick.
                            if (game.getPlayerOneId().equals(email)) {
                                backgroundImage = "black_brick";
                            } else {
                                backgroundImage = "white_brick";
                            }

                            possibleMove.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), backgroundImage));

                            // then, flip these bricks
                            changedBricks = board.applyMove(index,
                                    Integer.parseInt(game.getPlayerColor(email)));

                            // applyMove changed the local board and returned the flipped squares;
                            // game now gets the mover's color letter and the new board string,
                            // which the submit sends.
                            game.setLastMoveColor(playerColor
                                    .equals("1") ? "B" : "W");
                            game.setBoard(board.getBoard());

                            // The board before the move, which animateFlips compares against to
                            // skip squares that already had the mover's color.
                            String boardState = game.getPreviousBoard();
                            animateFlips(index, changedBricks, boardState,
                                playerColor);

                            // clear the list of changes
                            changedBricks.clear();

                            // The submit waits for the flip stagger, BASE_DELAY_MS and one more
                            // second. Example: three animated flips leave animationDelayMs at 300,
                            // so the submit runs 300 + 100 + 1000 = 1400 ms after the tap, well
                            // after the last flip, which starts at 200 ms and lasts 220 ms, has
                            // ended.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    busy = true;
                                    
                                    disableBackButton();
                                    disableChatButton();
                                    disableMenuButton();

                                    // A positive getMovesLeft sends a normal move; zero sends the
                                    // finished-game request, which also carries both scores.
                                    if (game.getMovesLeft() > 0) {
                                        submitDraw();
                                    } else {
                                        submitFinishedGame();
                                    }
                                }
                            }, animationDelayMs + BASE_DELAY_MS + 1000);

                            // Returns with busy still set; the reply handlers and their delayed
                            // steps unlock later.
                            return;
                        } else {
                            // A first tap on this square; the next tap on the same square confirms
                            // it.
                            selectedSquare = index;
                        }

                    }
                }
            }
            
            // Preview path: input is unlocked so the player can confirm this square or preview
            // another one.
            changedBricks.clear();
            
            busy = false;
            
            enableBackButton();
            updateChatButton();
            enableMenuButton();
        }
    };

    /**
     * Closes the screen when either the stored email or the stored password is empty. finish()
     * does not stop the calling method, so initGame checks the false result and skips the setup.
     */
    private boolean checkCredentials() {
        if (PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("email", "")
                .equals("")
                || PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()).getString(
                        "password", "").equals("")) {
            finish();
            return false;
        }
        return true;
    }

    /**
     * Starts a Timer whose task posts to the UI thread a message poll and a game reload with
     * needAd as the flag. The interval is 10 s for emails AppUtils.isFastPolling accepts and 20 s
     * for all others.
     */
    private void scheduleGames() {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(LOG_TAG, "scheduleGames");
        }

        // A timer is created only while pollTimer is null, so repeated calls keep a single timer
        // running.
        if (!email.equals(game.getSideToMove()) && pollTimer == null) {

            pollTimer = new Timer();
            // new Handler() binds to the looper of the thread that calls scheduleGames, and the
            // posted poll runs on that looper.
            final Handler uiHandler = new Handler();
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }

            pollTask = new TimerTask() {
                @Override
                public void run() {
                    // The paused check happens twice: on the timer thread, to skip posting, and
                    // again on the handler, in case the screen paused in between.
                    if (paused) {
                        return;
                    }

                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (paused) {
                                return;
                            }

                            // Once the activity is finishing, the task cancels itself instead of
                            // polling.
                            if (isFinishing()) {
                                pollTask.cancel();
                                return;
                            }

                            // poll messages
                            pollMessages();

                            // refresh the game
                            loadGame(needAd);
                        }
                    });
                }
            };

            long pollInterval;

            if (AppUtils.isFastPolling(email)) {
                pollInterval = 10000;
            } else {
                pollInterval = 20000;
            }

            // With a 20 s interval the first reload comes 20 s after scheduling, and then every 20
            // s.
            pollTimer.scheduleAtFixedRate(pollTask, pollInterval, pollInterval);
        }
    }

    /**
     * Preview of a move: each flipped square except the placed one shows the opponent's color
     * faded, white_faded when the mover is color "1" and black_faded otherwise. The entries arrive
     * as decimal strings.
     */
    protected void dimOpponentSquares(ArrayList<String> changed, int index, String playerColor) {
        for(String changedIndex : changed) {
            int changedIndexInt = Integer.parseInt(changedIndex);
            ImageView brickView = brickViews.get(changedIndexInt);

            // check to make sure we're within a valid range
            if (brickView == null ||
                changedIndexInt < 0 ||
                changedIndexInt > 64 ||
                changedIndexInt == index) {
                continue;
            }

            if (brickView != null) {
                if (playerColor.equals("1")) {
                    brickView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "white_faded"));
                } else {
                    brickView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "black_faded"));
                }
            }
        }
    }
    
    /**
     * show the possible moves
     */
    private void showPossibleMoves() {
        // Computes this player's legal squares with ReversiBoard and rebuilds possibleMoveViews.
        // With none, a pass dialog that cannot be cancelled is the only way on and busy is left
        // unchanged; otherwise a clickable marker goes on each legal square and busy is cleared.
        ReversiBoard board = new ReversiBoard(game.getBoard());
        ArrayList<Integer> possibleMoves = board
                .getPossibleMoves(game.getPlayerColor(email));

        // Markers from the previous turn are removed first, so only the new position's moves can
        // be tapped.
        for(ImageView possibleMove : possibleMoveViews) {
            if (possibleMove != null) {
                boardBricksLayout.removeView(possibleMove);
            }
        }
        possibleMoveViews.clear();

        if (possibleMoves.isEmpty()) {
            // it's our current turn
            gameInfoText.setText(getString(R.string.its_your_turn_need_to_pass));
            gameInfoText.setSelected(true);

            new AlertDialog.Builder(ReversiGameActivity.this)
                .setTitle(R.string.your_turn)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(R.string.its_your_turn_need_to_pass)
                .setPositiveButton(R.string.pass,
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                               final DialogInterface dialog,
                               final int whichButton) {
                            game.setLastMoveColor(
                                game.getPlayerColor(email).equals(
                                    "1") ? "B" : "W");
                            
                            submitPass();
                        }
                    })
                .show();
        } else {
            // k runs over every square, and each legal square gets its marker at index k. Example:
            // legal moves 19 and 26 give markers at indices 19 and 26 and nulls at the other 62.
            for(int k=0; k<64; k++) {
                boolean isPossibleMove = false;
                for(Integer j : possibleMoves) {
                    int jInt = j.intValue();
                    if (jInt == k) {
                        isPossibleMove = true;
                        break;
                    }
                }

                if (isPossibleMove) {
                    final ImageView moveView = new ImageView(
                        getApplicationContext());
                    moveView.setLayoutParams(new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                    moveView.setTag(k);
                    
                    // Every marker shares the one cellClickListener, which reads the square number
                    // from the tag.
                    moveView.setOnClickListener(cellClickListener);

                    // Squares 0–7, the first eight characters, use the top variant of the marker
                    // image, matching refreshPossibleImages.
                    if (k < 8) {
                        moveView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "possible_draw_top"));
                    } else {
                        moveView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "possible_draw"));
                    }

                    possibleMoveViews.add(moveView);
                } else {
                    // this means no possible moves here
                    possibleMoveViews.add(null);
                }
            }

            boardHelper.layoutSquares(possibleMoveViews);
            
            // now add them to the view
            for(ImageView possibleMove : possibleMoveViews) {
                if (possibleMove != null) {
                    boardBricksLayout.addView(possibleMove);
                }
            }

            // The board is ready for taps; busy may still be set from the tap that led to this
            // refresh.
            busy = false;
        }
    }
    
    private void submitFinishedGame(){
          // Sends the final position, the last square and both scores. A parsed reply removes the
          // stored copy of the game, redraws names, colors and bricks, unlocks the buttons and
          // shows the game-over dialog. An error or a null parse result closes the screen.
          GameService.submitFinishedGame(this, 
              PreferenceManager
                  .getDefaultSharedPreferences(getApplicationContext())
                      .getString("email", ""),
              PreferenceManager.getDefaultSharedPreferences(
                  getApplicationContext()).getString(
                  "password", ""),
              game.getGameId(), game.getSideToMove(),
              game.getPlayerOneName(), game.getPlayerOneId(),
              game.getPlayerTwoName(), game.getPlayerTwoId(),
              game.getBoard(),
              game.getLastSquare(),
              game.getBlackScore(), game.getWhiteScore(),
              new ResponseCallback() {
                    @Override
                    public void onError(final ServerError error) {
                        ReversiGameActivity.this.finish();
                    }

                    @Override
                    public void onResponse(final String response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The parsed reply replaces game entirely, so later reads see the
                                // server's final state.
                                game = GameParser.parse(response);

                                if (game == null) {
                                    ReversiGameActivity.this.finish();
                                } else {
                                    // open for business again
                                    busy = false;

                                    removeStoredGame();

                                    // reset the score
                                    playerOneView.setText(game.getPlayerOneName());
                                    blackTitleView.setText(String.format("%1$s ", game.getBlackTitle()));
                                    playerTwoView.setText(game.getPlayerTwoName());
                                    whiteTitleView.setText(String.format("%1$s ", game.getWhiteTitle()));

                                    if (game.getSideToMove().equals("1")) {
                                        // highlight the first player
                                        playerOneView.setTextColor(Color.BLACK);
                                        blackTitleView.setTextColor(Color.BLACK);
                                        playerTwoView.setTextColor(Color.DKGRAY);
                                        whiteTitleView.setTextColor(Color.DKGRAY);
                                    } else {
                                        // highlight the second player
                                        playerOneView.setTextColor(Color.DKGRAY);
                                        blackTitleView.setTextColor(Color.DKGRAY);
                                        playerTwoView.setTextColor(Color.BLACK);
                                        whiteTitleView.setTextColor(Color.BLACK);
                                    }

                                    // redraw the bricks
                                    AppUtils.clearViews(boardBricksLayout);
                                    
                                    refreshBrickViews();

                                    updateChatButton();
                                    enableBackButton();
                                    enableMenuButton();
                                    
                                    showGameOverDialog();
                                }
                            }});
                    }});
    }

    /**
     * Shows the unanswered-message count that pollMessages cached for the opponent's id. With the
     * chat preference off the badge is left as it is. Example: a count of 3 fills the chat_counter
     * format with 3 and shows the badge, while 0 hides it.
     */
    private void updateChatCounter() {
        // onDestroy nulls the view, so a late call does nothing.
        if (chatCounterView == null) {
            return;
        }

        if (PreferenceManager.getDefaultSharedPreferences(
            getApplicationContext()).getBoolean("chat", false)) {

            int messageCounter = IntCache.getInstance().get(game.getOpponentId(email));
            if (messageCounter > 0) {
                chatCounterView.setText(String.format(
                    getString(R.string.chat_counter), messageCounter));
                chatCounterView.setVisibility(View.VISIBLE);
            } else {
                chatCounterView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    
    private void disableChatButton() {
        // Same disable pattern as the back button, for the chat button.
        chatButton.setClickable(false);
        chatButton.setEnabled(false);
              
        chatButton.setImageDrawable(
            DrawableCache.getInstance().getDrawable(
                getApplicationContext(), "button_chat_down"));
    }
    
    /**
     * Acts only when not busy: guest accounts get a disabled chat button and other accounts an
     * enabled one. Called after each unlock.
     */
    private void updateChatButton() {
        if (!busy) {
            if (AppUtils.isGuest(PreferenceManager.getDefaultSharedPreferences(
                getBaseContext()).getString("email", ""))) {
                chatButton.setClickable(false);
                chatButton.setEnabled(false);
                chatButton.setImageDrawable(
                    DrawableCache.getInstance().getDrawable(
                        getApplicationContext(), "button_chat_down"));
            } else {
                chatButton.setClickable(true);
                chatButton.setEnabled(true);
                chatButton.setImageDrawable(
                    DrawableCache.getInstance().getDrawable(
                        getApplicationContext(), "button_chat"));
            }
        }
    }
    
    /**
     * Opens the chat screen when the chat preference is on and a game is loaded; with chat off an
     * alert explains that it is disabled.
     */
    private void openChat() {
        if (PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("chat", false)) {

            // make sure we have all the data here
            if (game != null) {
                // start chat room
                Intent intent = new Intent(
                        "com.ralnovio.reversiworld.activity.CHAT");
                // Extras: the game id, the action of this screen, this player's id (player one's
                // id for color "1", player two's otherwise), the opponent's id under both
                // messageToID and messageToEmail, and the opponent's nickname.
                intent.putExtra(ReversiGameActivity.GAME_ID_EXTRA, gameId);
                intent.putExtra("FROM_ACTIVITY",
                        "com.ralnovio.reversiworld.activity.REVERSIGAME");
                intent.putExtra("messageFromID", String
                        .valueOf(game.getPlayerColor(email).equals("1") ? game.getPlayerOneId()
                                : game.getPlayerTwoId()));
                intent.putExtra("messageToID", String.valueOf(game.getOpponentId(email)));
                intent.putExtra("messageToEmail", game.getOpponentId(email));
                intent.putExtra("messageToNickname", game.getOpponentNickname(email));
                startActivity(intent);
            }
        } else {
            AppUtils
                    .showAlert(
                            this,
                            getString(R.string.chat_is_disabled),
                            getString(R.string.chat_is_disabled_info));
        }
    }    
    
    /**
     * Sends the new board and the last square. A parsed reply removes the stored copy and calls
     * refreshGame(false), which returns early with the buttons locked when the opponent is now to
     * move. After the transition delay, the premium preferences decide between staying and
     * leaving, and other users go through showAdOrContinue. An error or a null parse result closes
     * the screen.
     */
    private void submitDraw() {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(LOG_TAG, "submitDraw");
        }

        GameService.submitDraw(this, 
                PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                        .getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString(
                    "password", ""),
                game.getGameId(), game.getSideToMove(),
                game.getPlayerOneName(), game.getPlayerOneId(),
                game.getPlayerTwoName(), game.getPlayerTwoId(),
                game.getBoard(),
                game.getLastSquare(),
                new ResponseCallback() {
                    @Override
                    public void onError(final ServerError error) {
                        finish();
                    }

                    @Override
                    public void onResponse(final String response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                game = GameParser
                                        .parse(response);

                                if (game == null) {
                                    ReversiGameActivity.this.finish();
                                } else {
                                    // removeStoredGame removes the locally stored copy of this
                                    // game, keyed "currentGame" plus gameId.
                                    removeStoredGame();
                                    refreshGame(false);
                                    
                                    // The (int) cast applies to the preference value before the
                                    // multiply, so only whole seconds count: the default 2.0 gives
                                    // 2000 ms, and 2.5 would also give 2000 ms.
                                    int transitionMs = (int) PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                            .getFloat("android_transition_sec", 2.0F) * 1000;

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Premium users with premiumAppGameListAfterSubmit
                                            // stay on the board, unlocked, and poll for the
                                            // opponent; other premium users leave at once.
                                            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                .getBoolean("premiumApp", false)) {

                                                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                    .getBoolean("premiumAppGameListAfterSubmit", false)) {
                                                    // open for business again
                                                    busy = false;

                                                    updateChatCounter();

                                                    enableBackButton();
                                                    updateChatButton();
                                                    enableMenuButton();

                                                    scheduleGames();
                                                } else {
                                                    // close this activity
                                                    ReversiGameActivity.this.finish();
                                                }
                                            } else {
                                                // show the full screen ad here, then return to game list
                                                showAdOrContinue();
                                            }
                                        }}, transitionMs);
                                }
                            }});
                }});
    }

    /**
     * Does anything only for non-premium users. When displayAfter or needAd is set, the ad manager
     * is reset and initialised and needAd is cleared; then a takeover is created if none exists,
     * or the existing one gets adListener again.
     */
    private void loadAd(boolean displayAfter){
    	if (! PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("premiumApp", false)) {
    		if(AppConstants.LOGGING_ENABLED){
    			Log.d(LOG_TAG, "loadAd");
    		}
	    	if (displayAfter == true || needAd == true) {
        			AdManager.getInstance().reset();
					AdManager.getInstance().init(this);
					needAd = false;
					}

				// An exception while creating the takeover is caught and only logged, leaving
				// adTakeover null, so showAdOrContinue falls through to checkDelay.
				if (adTakeover == null) {
					try {
						if (needAd) {
							AdManager.getInstance().init(this);
						}
						adTakeover = AdManager.getInstance().createTakeover(this, adListener,
								displayAfter);
						
						if (adTakeover != null){
							adTakeover.setAdListener(adListener);
						}
					} catch (Exception e) {
						if (AppConstants.LOGGING_ENABLED) {
							e.printStackTrace();
						}
					}
				} else {
					if (AppConstants.LOGGING_ENABLED) {
						Log.d(LOG_TAG, "has a wbgAdTakeover");
					}
					adTakeover.setAdListener(adListener);
				}
        }
    }

    /**
     * show the loaded takeover ad if it is ready, otherwise continue with checkDelay
     */
    private void showAdOrContinue() {
        // A ready takeover is attached to adBanner and shown, and AdSplashListener's onClose or
        // onError continues the flow. A takeover that is not ready is destroyed and the manager
        // reset. With none, loadAd(false) tries once to create one and the same ready check
        // follows. Every path that shows no ad ends in checkDelay.
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(LOG_TAG, "checkStayInGameOrDelay");
        }

        if (adTakeover != null) {
            if (AppConstants.LOGGING_ENABLED) {
                Log.d(LOG_TAG, "1. Has a takeover");
            }
            // isReady is checked at once; a takeover still loading counts as not ready and is
            // thrown away.
            if (adTakeover.isReady()) {
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(LOG_TAG, "is ready to show");
                }
                adTakeover.attachTo(adBanner, this);
                adTakeover.show();
                AdConfig.isTimeToShowDelay(getBaseContext());
                return;
            }
            if (adTakeover != null) {
                AdManager.getInstance().reset();
                adTakeover.destroy();
                adTakeover = null;
            }
        } else {
            loadAd(false);
            if (adTakeover != null) {
                if (AppConstants.LOGGING_ENABLED) {
                    Log.d(LOG_TAG, "2. Has a takeover");
                }
                if (adTakeover.isReady()) {
                    if (AppConstants.LOGGING_ENABLED) {
                        Log.d(LOG_TAG, "is ready to show");
                    }
                    AppUtils.showInfo(getBaseContext(), "Ad is ready to show");
                    adTakeover.attachTo(adBanner, this);
                    adTakeover.show();
                    AdConfig.isTimeToShowDelay(getBaseContext());
                    return;
                }
                AdManager.getInstance().reset();
                adTakeover.destroy();
                adTakeover = null;
            }
        }
        // Reached when no takeover was shown.
        checkDelay();
    }
    
    /**
     * May open the splash ad screen when AdConfig says it is time. Then, by default, it destroys
     * any takeover and finishes. With premiumAppGameListAfterSubmit it destroys the takeover,
     * unlocks and resumes polling after the transition delay, and sets needAd so the next load
     * refreshes the ad manager.
     */
    private void checkDelay() {
        if (AppConstants.LOGGING_ENABLED) {
            Log.d(LOG_TAG, "checkDelay");
        }
       
        // The splash screen is started without a result, and the steps below run whether or not it
        // opened.
        if (AdConfig.isTimeToShowDelay(getBaseContext())) {
            //display an ad
            startActivity(new Intent("com.ralnovio.reversiworld.activity.ADSPLASH"));
        } 
        
        if(!PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean("premiumAppGameListAfterSubmit", false)) {
            // close this activity
        	if(adTakeover != null){
    	   		 AdManager.getInstance().reset();
	    	       	adTakeover.destroy();
					adTakeover = null;
    	   	 }
            this.finish();
        } else {
        	if(adTakeover != null){
    	   		 AdManager.getInstance().reset();
	    	       	adTakeover.destroy();
					adTakeover = null;
    	   	 }
 
            // Same conversion as after a submit: the default 2.0 seconds becomes 2000 ms before
            // the screen unlocks.
            int transitionMs = (int) PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getFloat("android_transition_sec", 2.0F) * 1000;
            
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    // open for business again
                    busy = false;
                    
                    updateChatCounter();
                    enableBackButton();
                    updateChatButton();
                    enableMenuButton();
                    
                    scheduleGames();
                }
            }, transitionMs);
            
            needAd = true;
        }
    }
    
    
    /**
     * 
     * @param index
     */
    private void highlightSquare(int index) {
        // Swaps the marker on the given square to its pressed image, with the top variant for
        // squares 0–7; refreshPossibleImages swaps it back.
        for(ImageView possibleMove : possibleMoveViews) {
            if (possibleMove != null) {
                int tag = (Integer) possibleMove.getTag();
                if (tag == index) {
                    // set the image to a highlight square
                    if (index < 8) {
                        possibleMove.setImageDrawable(
                            DrawableCache.getInstance().getDrawable(
                                getApplicationContext(), "possible_draw_top_down"));
                    } else {
                        possibleMove.setImageDrawable(
                            DrawableCache.getInstance().getDrawable(
                                getApplicationContext(), "possible_draw_down"));
                    }
                }
            }
        }
    }
    
    /**
     * Shows the pressed image on ACTION_DOWN and the normal image on ACTION_UP, only while the
     * button is enabled, so a disabled button keeps its disabled look. findViewById on the touched
     * view finds the view itself, since it carries that id.
     */
    private View.OnTouchListener backButtonTouchListener = new View.OnTouchListener() {
        public boolean onTouch(final View v, final MotionEvent event) {
            if (backButton.isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v.findViewById(R.id.back)).setImageDrawable(
                        DrawableCache.getInstance().getDrawable(
                            getApplicationContext(), "button_back_down"));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v.findViewById(R.id.back)).setImageDrawable(
                        DrawableCache.getInstance().getDrawable(
                            getApplicationContext(), "button_back"));
                }
            }

            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
    };

    private View.OnTouchListener chatButtonTouchListener = new View.OnTouchListener() {
        public boolean onTouch(final View v, final MotionEvent event) {
            if (chatButton.isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v.findViewById(R.id.chat)).setImageDrawable(
                        DrawableCache.getInstance().getDrawable(
                            getApplicationContext(), "button_chat_down"));

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v.findViewById(R.id.chat)).setImageDrawable(
                        DrawableCache.getInstance().getDrawable(
                            getApplicationContext(), "button_chat"));
                }
            }
            
            return false;
        }
    };
    
    private View.OnTouchListener menuButtonTouchListener = new View.OnTouchListener() {
        public boolean onTouch(final View v, final MotionEvent event) {
            if (menuButton.isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v.findViewById(R.id.menu)).setImageDrawable(
                        DrawableCache.getInstance().getDrawable(
                            getApplicationContext(), "button_menu_down"));

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v.findViewById(R.id.menu)).setImageDrawable(
                        DrawableCache.getInstance().getDrawable(
                            getApplicationContext(), "button_menu"));
                }
            }
            
            return false;
        }
    };

    /**
     * Validates the credentials, the gameID extra and the stored email, closing the screen on any
     * failure. Then it binds views, loads the animation frames, wires the three buttons, places
     * the fixed views and starts the first load. Any exception during setup closes the screen.
     */
    private void initGame() {
        if (isFinishing()) {
            return;
        }

        if (!checkCredentials()) {
            // checkCredentials has already called finish(), and the window is hidden so no empty
            // board flashes before it closes.
            setVisible(false);
        } else {
            // try to load the game
            Bundle extras = getIntent().getExtras();
            try {
                if (extras == null) {
                    ReversiGameActivity.this.finish();
                    return;
                }

                // -1 marks a missing extra, which closes the screen.
                gameId = extras.getInt(GAME_ID_EXTRA, -1);
                if (gameId == -1) {
                    ReversiGameActivity.this.finish();
                    return;
                }

                // The email is lowercased here, and the game lookups such as getPlayerColor and
                // getOpponentId use this form; the server requests read the raw preference again.
                email = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()).getString(
                        "email", "").toLowerCase();
                if (email.equals("")) {
                    ReversiGameActivity.this.finish();
                    return;
                }

                // bind views
                bindViews();

                // set the frames
                opponentFrames = new Drawable[] {
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove1"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove2"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove3"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove4"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove5"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove6"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove7"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove8"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove9"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "opponentmove10"), };

                // Unlike the ten opponent frames above, these eleven flip frames are built into
                // one-shot animations for each flipped brick.
                brickFrames = new Drawable[] {
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_0"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_1"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_2"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_3"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_4"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_5"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_6"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_7"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_8"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_9"),
                        DrawableCache.getInstance().getDrawable(getApplicationContext(),
                                "brick_10"), };

                // setup listeners
                enableBackButton();

                // The menu is enabled directly, while chat depends on guest status;
                // enableBackButton above also set the back button's image.
                menuButton.setEnabled(true);
                if (AppUtils.isGuest(PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext()).getString(
                                "email", ""))) {
                    chatButton.setEnabled(false);
                    chatButton.setImageDrawable(
                        DrawableCache.getInstance().getDrawable(
                            getApplicationContext(), "button_chat_down"));
                } else {
                    chatButton.setEnabled(true);
                }
                
                // The back button closes the screen directly; taps while it is disabled never
                // reach this.
                backButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        ReversiGameActivity.this.finish();
                    }

                });

                backButton.setOnTouchListener(backButtonTouchListener);

                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChat();
                    }
                });
                chatButton.setOnTouchListener(chatButtonTouchListener);

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGameMenu();
                    }
                });
                menuButton.setOnTouchListener(menuButtonTouchListener);

                // load bitmaps
                loadButtonImages();

                // Only after images and positions are set are the fixed views made visible, and
                // then the first load starts.
                showAllViews();

                // load the current game
                loadGame(true);
            } catch (Exception e) {
                if (AppConstants.LOGGING_ENABLED) {
                    e.printStackTrace();
                }

                ReversiGameActivity.this.finish();
            }
        }
    }

    private void showAllViews() {
        // Makes every fixed view and the brick layout visible; lastDrawView and the previous-board
        // card are not touched here.
        gameBgView.setVisibility(View.VISIBLE);
        blackBgView.setVisibility(View.VISIBLE);
        playerOneView.setVisibility(View.VISIBLE);
        blackBrickView.setVisibility(View.VISIBLE);
        blackBrickCounterView.setVisibility(View.VISIBLE);
        blackTitleView.setVisibility(View.VISIBLE);

        whiteBgView.setVisibility(View.VISIBLE);
        playerTwoView.setVisibility(View.VISIBLE);
        whiteBrickView.setVisibility(View.VISIBLE);
        whiteBrickCounterView.setVisibility(View.VISIBLE);
        whiteTitleView.setVisibility(View.VISIBLE);

        backButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        chatButton.setVisibility(View.VISIBLE);
        
        gameBoardBgView.setVisibility(View.VISIBLE);
        logoView.setVisibility(View.VISIBLE);
        
        gameInfoBgView.setVisibility(View.VISIBLE);
        gameInfoText.setVisibility(View.VISIBLE);
        
        boardBricksLayout.setVisibility(View.VISIBLE);
    }

    private void removeStoredGame() {
        LocalStore store = new LocalStore();
        store.remove(getApplicationContext(), "currentGame" + gameId);
    }    
    
    
    /**
     * Shows the result with a single-choice list. The chosen row is kept in pendingChoice and
     * acted on only when OK is pressed: 0 saves an image, 1 sends a rematch invite, and 2 exists
     * only in debug builds and does nothing. Cancel, or OK with no row picked, leaves
     * pendingChoice at -1 and does nothing.
     */
    private void showGameOverDialog() {
        gameOver = true;
        
        pendingChoice = -1;
        
        gameInfoText.setText(R.string.gameover);
        gameInfoText.setSelected(true);

        // Format arguments in order: result text, player one's name, black score, player two's
        // name, white score.
        String message = String.format(
                getString(R.string.this_game_is_finished),
                game.getResultText(), game.getPlayerOneName(),
                game.getBlackScore(),
                game.getPlayerTwoName(), game.getWhiteScore());

        String[] playChoices;
        if (AppConstants.DEBUG_MODE) {
            playChoices = new String[]{
                getString(R.string.save_scoreboard_as_image),
                getString(R.string.invite_to_rematch),
                getString(R.string.share_result_on_facebook)
            };
        } else {
            playChoices = new String[]{
                getString(R.string.save_scoreboard_as_image),
                getString(R.string.invite_to_rematch),
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.gameover);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.message_selection, null);
        ((TextView)v.findViewById(R.id.message)).setText(message);
        ListView listView = (ListView)v.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_list_item_single_choice,
                playChoices));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                // A tap only records the row; nothing runs until OK.
                pendingChoice = position;
            }});

        builder.setView(v);
        
        builder.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                        final int whichButton) {

                    switch(pendingChoice) {
                    case 0:
                        saveScoreboardImage();
                        break;
                    case 1:
                        // invite to a rematch
                        inviteOpponent();
                        break;
                    case 2:
                        if (AppConstants.DEBUG_MODE) {
                            doNothing();
                        }
                    }
                    
                    pendingChoice = -1;
                }
            });
        builder.setNegativeButton(R.string.cancel, null);
        
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same list and OK flow as the game-over dialog, with two choices and the status message as
     * the text.
     */
    private void showResignDialog() {
        pendingChoice = -1;

        String[] playChoices = new String[]{
            getString(R.string.save_scoreboard_as_image),
            getString(R.string.invite_to_rematch)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.gameover);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.message_selection, null);
        ((TextView)v.findViewById(R.id.message)).setText(game.getStatusMessage());
        ListView listView = (ListView)v.findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_list_item_single_choice,
                playChoices));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                pendingChoice = position;
            }});

        builder.setView(v);

        builder.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                        final int whichButton) {

                    switch(pendingChoice) {
                    case 0:
                        saveScoreboardImage();
                        break;
                    case 1:
                        // invite to a rematch
                        inviteOpponent();
                        break;
                    }

                    pendingChoice = -1;
                }
            });
        builder.setNegativeButton(R.string.cancel, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * show the last draw marker; clicking it shows the previous board
     */
    private void showLastDraw() {
        // Shows the looping marker over the last move and makes it open the previous-board card.
        // Last squares outside 0–99 leave the marker unchanged.
        if (game == null) {
            return;
        }

        int previousSquare = game.getLastSquare();

        if ((previousSquare >= 0) && (previousSquare <= 99)) {

            // A new animation is built on each call, so every marker shows its own running copy of
            // the frames.
            AnimationDrawable opponentSelectAnimation = new AnimationDrawable();
            for (int k = 0; k < opponentFrames.length; k++) {
                opponentSelectAnimation.addFrame(opponentFrames[k], 50);
            }
            opponentSelectAnimation.setOneShot(false);
            
            lastDrawView.setBackgroundDrawable(opponentSelectAnimation);
            opponentSelectAnimation.start();
            
            lastDrawView.setVisibility(View.VISIBLE);
            lastDrawView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    
                    if (previousBoardShown) {
                        return;
                    }
                    
                    // The flag is set before the card is built, and later taps return early until
                    // the card's own click hides it.
                    previousBoardShown = !previousBoardShown;

                    showPreviousBoard();

                    // The card slides up from one screen height below to its place over 500 ms;
                    // fillAfter keeps it at the end position.
                    Animation showAnimation = new TranslateAnimation(0.0f, 0.0f,
                            getScreenHeight(), 0.0f);
                    showAnimation.setDuration(500);
                    showAnimation.setFillAfter(true);
                    previousBoardLayout.startAnimation(showAnimation);
                    previousBoardLayout.setVisibility(View.VISIBLE);
                }
            });

            // boardHelper places the marker over the square at this index.
            boardHelper.layoutLastDraw(lastDrawView, previousSquare);
        }
    }    
    
    /**
     * Animates the bricks flipped by a move. Each brick is staggered by a delay growing from 0, and
     * animationDelayMs is left advanced for the caller's submit timer.
     */
    protected void animateFlips(final int placedSquare, ArrayList<String> changedBricks,
            String boardState, String playerColor) {
        // The stagger counter restarts for each move.
        animationDelayMs = 0;
        for (String changedIndex : changedBricks) {
            int square = Integer.parseInt(changedIndex);

            // Entries outside 0–63 are skipped; every skip here or below leaves animationDelayMs
            // unchanged.
            if (square < 0 || square > 63) {
                continue;
            }

            // The placed square already shows the mover's brick from the cell listener.
            if (square == placedSquare) {
                // the brick is already set
                continue;
            }

            if (!boardState.substring(square, square + 1).equals(changedIndex)) {
                final AnimationDrawable brickFlip;
                final ImageView brickView;

                // A mover with color "1" gets forward frames and one with any other color gets
                // reverse frames; a square already showing the mover's color in boardState is
                // skipped.
                if (playerColor.equals("1")) {
                    if (boardState.substring(square, square + 1).equals("1")) {
                        // a flip isn't really needed...the brick is already black
                        continue;
                    }
                    brickFlip = buildForwardFrames(20);
                    brickView = brickViews.get(square);
                    if (brickView == null) {
                        continue;
                    }

                    brickView.setImageDrawable(brickFlip);

                    // The start is posted on the brick's own view with the current stagger, so the
                    // flips ripple one after another. Example: two flips start at 0 ms and 100 ms,
                    // and animationDelayMs ends at 200.
                    brickView.postDelayed(new Runnable() {
                        public void run() {
                            brickFlip.start();
                        }
                    }, animationDelayMs);
                } else {
                    if (boardState.substring(square, square + 1).equals("2"))
                    {
                        // a flip isn't needed...we already have a white brick
                        continue;
                    }
                    brickFlip = buildReverseFrames(20);
                    brickView = brickViews.get(square);

                    if(brickView == null) {
                        continue;
                    }
                    
                    brickView.setImageDrawable(brickFlip);

                    brickView.postDelayed(new Runnable() {
                        public void run() {
                            brickFlip.start();
                        }
                    }, animationDelayMs);
                }
                // Each animated brick adds 100 ms, so the next one starts later.
                animationDelayMs += 100;
            }
        }
    }

    /**
     * One-shot animation of all flip frames at the given delay, stopping on the last frame; with
     * 20 ms and eleven frames a flip lasts 220 ms.
     */
    private AnimationDrawable buildForwardFrames(int delay) {
        AnimationDrawable brickFlip = new AnimationDrawable();
        for (int j = 0; j < brickFrames.length; j++) {
            brickFlip.addFrame(brickFrames[j], delay);
        }
        brickFlip.setOneShot(true);
        return brickFlip;
    }
    
    /**
     * Same frames from last to first: j runs from length down to 1, and j - 1 indexes 10 down to
     * 0.
     */
    private AnimationDrawable buildReverseFrames(int delay) {
        AnimationDrawable brickFlip = new AnimationDrawable();
        for (int j = brickFrames.length; j > 0; j--) {
            brickFlip.addFrame(brickFrames[j-1], delay);
        }
        brickFlip.setOneShot(true);
        return brickFlip;
    }
    
    private void submitPass() {
        // Sends a pass with both scores. The reply flow matches submitDraw, except that an
        // exception from the parser also closes the screen.
        GameService.submitPass(this, 
            PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                    .getString("email", ""),
            PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("password",
                ""), game.getGameId(), game.getSideToMove(),
            game.getPlayerOneName(), game.getPlayerOneId(),
            game.getPlayerTwoName(), game.getPlayerTwoId(),
            game.getBlackScore(),
            game.getWhiteScore(),
            new ResponseCallback() {
                @Override
                public void onError(final ServerError error) {
                    ReversiGameActivity.this.finish();
                }

                    @Override
                    public void onResponse(final String response) {
                        handler.post(new Runnable() {
                            @Override
                                public void run() {
                                    try {
                                        game = GameParser.parse(response);
                                    } catch (Exception e) {
                                        ReversiGameActivity.this.finish();
                                        return;
                                    }

                                    if (game == null) {
                                        ReversiGameActivity.this.finish();
                                    } else {
                                        removeStoredGame();
                                        refreshGame(false);
                                        
                                        // Same whole-second conversion as after a submit: the
                                        // default 2.0 gives 2000 ms.
                                        int transitionMs = (int) PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                   .getFloat("android_transition_sec", 2.0F) * 1000;

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                    .getBoolean("premiumApp", false)) {
                                                    if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                                        .getBoolean("premiumAppGameListAfterSubmit", false)) {
                                                            // open for business again
                                                            busy = false;
                                                            
                                                            updateChatCounter();
                                                            enableBackButton();
                                                            updateChatButton();
                                                            enableMenuButton();
                                                            
                                                            scheduleGames();
                                                    } else {
                                                        // close this activity
                                                        ReversiGameActivity.this.finish();
                                                    }
                                                } else {
                                                    // show the full screen ad here, then return to game list
                                                    showAdOrContinue();
                                                }
                                            }}, transitionMs);
                                    }
                                }});
                            }});
    }

    /**
     * Row picked in whichever list dialog is open; -1 means none. Each dialog resets it when it
     * opens and after OK.
     */
    private int pendingChoice = -1;

    private void showGameMenu() {
        // Reset before the null check, so an earlier dialog's choice cannot carry over.
        pendingChoice = -1;
        
        if (game == null) {
            return;
        }
        
        String chatTitle = getString(R.string.chat_with_opponent);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.game_menu);
        builder.setIcon(R.drawable.ic_launcher);
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("chat", false)) {
            chatTitle = getString(R.string.chat_with_opponent);
        }
        // A game with status 1 gets four rows with resign last. A finished game gets three rows,
        // or four in debug builds, where the fourth does nothing.
        if (game.getStatus() == 1) {
            builder.setSingleChoiceItems(new CharSequence[] {
                getString(R.string.add_to_friends_list),
                getString(R.string.save_scoreboard_as_image),
                chatTitle,
                getString(R.string.resign_from_game)
                }, -1, new DialogInterface.OnClickListener() {

                @Override
                    public void onClick(DialogInterface dialog, int which) {
                    pendingChoice = which;
                }});
        } else {
            if (AppConstants.DEBUG_MODE) {
                builder.setSingleChoiceItems(new CharSequence[] {
                    getString(R.string.add_to_friends_list),
                    getString(R.string.save_scoreboard_as_image),
                    chatTitle,
                    getString(R.string.share_result_on_facebook)
                }, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingChoice = which;
                        
                    }});
            } else {
                builder.setSingleChoiceItems(new CharSequence[] {
                        getString(R.string.add_to_friends_list),
                        getString(R.string.save_scoreboard_as_image),
                        chatTitle
                    }, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingChoice = which;
                    }});                    
            }
        }

        builder.setPositiveButton(R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(pendingChoice) {
                    case 0:
                        addFriend();
                        break;
                    case 1:
                        saveScoreboardImage();
                        break;
                    case 2:
                        openChat();
                        break;
                    case 3:
                        // Row 3 resigns only while the game is running, and only after a second
                        // confirmation.
                        if (game.getStatus() == 1) {
                            new AlertDialog.Builder(ReversiGameActivity.this)
                                .setTitle(R.string.really_resign)
                                .setIcon(R.drawable.ic_launcher)
                                .setMessage(R.string.you_will_be_punished)
                                .setPositiveButton(R.string.resign,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                               DialogInterface dialog,
                                               int whichButton) {
                                            resign();
                                        }
                                    })
                                .setNegativeButton(R.string.cancel,
                                    null
                                    ).show();
                        } else {
                            if (AppConstants.DEBUG_MODE) {
                                // share score on facebook
                                doNothing();                            
                            }

                        }
                    }
                    pendingChoice = -1;
                }});
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * do nothing
     */
    private void doNothing() {
    }

    /**
     * add a user to our friends list
     */
    private void addFriend() {
        // Asks the server to add the opponent as a friend; any reply shows a confirmation alert
        // and errors are ignored.
        AccountService.addFriend(this, 
                PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                    .getString("email", ""),
        PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("password",
                ""), game.getOpponentId(email),
                new ResponseCallback() {
                    @Override
                    public void onError(final ServerError error) {
                    }
    
                    @Override
                    public void onResponse(final String response) {
                        handler.post(new Runnable() {
                            @Override
                                public void run() {
                                AppUtils.showAlert(ReversiGameActivity.this,
                                    "Add Friend",
                                    game.getOpponentNickname(email) + " was added to your friends list.");
                            }});
    
                    }});
    }

    /**
     * resign - submit the resign
     */
    private void resign() {
        // AppUtils.canResign decides whether another resignation is allowed today; when it
        // refuses, an alert is shown instead.
        if (AppUtils.canResign(this)) {
            // The resignation is recorded before the request, so it counts even if the request
            // fails. Either reply closes the screen.
            AppUtils.recordResign(getApplicationContext());
            GameService.resignGame(this, 
                    PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                            .getString("email", ""),
                    PreferenceManager.getDefaultSharedPreferences(
                            getApplicationContext()).getString(
                            "password", ""), game.getGameId(),
                    game.getPlayerOneName(), game.getPlayerOneId(),
                    game.getPlayerTwoName(), game.getPlayerTwoId(),
                    game.getBlackScore(), game.getWhiteScore(),
                    new ResponseCallback() {
                        @Override
                        public void onError(final ServerError error) {
                            ReversiGameActivity.this.finish();
                        }
    
                        @Override
                        public void onResponse(final String response) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // go back to the front screen
                                    ReversiGameActivity.this.finish();
                                }
                            });
                        }
                    });
        } else {
            AppUtils.showAlert(this, getString(R.string.reversi_world),
                    getString(R.string.only_three_resigns_per_day));
        }    
    }

    /**
     * save the scoreboard as an image and tell the user about the result
     */
    private void saveScoreboardImage() {
        // Captures the screen's root view under the game id and reports success or failure in a
        // toast.
        int messageId;
        if (AppUtils.saveScreenshot(getApplicationContext(), gameBoardLayout.getRootView(), game.getGameId())) {
            messageId = R.string.the_scoreboard_was_saved;
        } else {
            messageId = R.string.an_error_occured;
        }
        AppUtils.showToast(getApplicationContext(), getString(messageId));
    }

    /**
     * invite the opponent to a rematch
     */
    private void inviteOpponent() {
        // Sends a rematch invite to the opponent. "4" shows the alert that no more games can be
        // started, "2" an unknown-player alert, and "1" a sent toast, after which the screen
        // closes. Errors and any other reply are ignored.
        GameService.sendInvite(this,
                PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
                game.getOpponentId(email),
                new ResponseCallback() {
                    @Override
                    public void onError(final ServerError error) {
                    }

                    @Override
                    public void onResponse(final String response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                // The reply is compared as an exact string, so surrounding
                                // whitespace would match none of the codes.
                                if (response.equals("4")) {
                                    AppUtils.showAlert(ReversiGameActivity.this,
                                            getString(R.string.invite),
                                            getString(R.string.you_cannot_start_anymore_games));
                                } else if (response.equals("2")) {
                                    AppUtils.showAlert(ReversiGameActivity.this,
                                            "Unknown Player",
                                            "Could not find information about the other player.");
                                } else if (response.equals("1")) {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.game_invitation_was_sent),
                                            Toast.LENGTH_SHORT).show();
                                    ReversiGameActivity.this.finish();
                                }
                            }
                        });
                    }
                });
    }


    /**
     * 
     * @param message
     */
    private void sendCommand(String message) {
        // Sends a raw command string with the stored credentials and no reply callback.
        GameService.sendCommand(this, 
                PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                        .getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString("password",
                    ""), message);
    }
    
    /**
     * Receives takeover events. onLoaded only logs. onError hides the banner and either unlocks
     * and resumes polling or closes the screen, depending on premiumAppGameListAfterSubmit.
     * onClose does the same after one second and also destroys the takeover and resets the
     * manager.
     */
    private class AdSplashListener implements AdTakeoverScreenListener {
        @Override
        public void onLoaded(AdInterstitialBase adTakeover) {
            // Every callback returns early once the activity is finishing, so a closing screen is
            // not unlocked or polled again.
            if (isFinishing()) {
                return;
            }

            if (AppConstants.LOGGING_ENABLED) {
                Log.d(LOG_TAG, "AdSplashListener.onLoaded");
            }
        }

        @Override
        public void onError(String error) {
            if (isFinishing()) {
                return;
            }

            // The banner is hidden through the handler, so the view change runs on the main
            // looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    adBanner.setVisibility(View.GONE);
                }
            });
            
            // The unlock and polling steps run directly in this callback, without the handler.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("premiumAppGameListAfterSubmit", false)) {
                // open for business again
                busy = false;
                needAd = true;
                
                updateChatCounter();
                enableBackButton();
                updateChatButton();
                enableMenuButton();
                
                scheduleGames();
            } else {
                // close this activity
                ReversiGameActivity.this.finish();
            }
        }

        @Override
        public void onClose() {
            if (isFinishing()) {
                return;
            }

            // The one-second delay runs before the banner is hidden and the takeover destroyed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    adBanner.setVisibility(View.GONE);
                    
                    if(adTakeover != null) {
                        adTakeover.destroy();
                    }
                    adTakeover = null;
                    
                    if (AppConstants.LOGGING_ENABLED) {
                        Log.d(LOG_TAG, "AdSplashListener.onClose");
                    }
                    
                    // Resetting the manager together with setting needAd makes the next loadAd
                    // build a fresh ad setup.
                    AdManager.getInstance().reset();
                    
                    if (PreferenceManager
                            .getDefaultSharedPreferences(
                                    getApplicationContext()).getBoolean(
                                    "premiumAppGameListAfterSubmit", false)) {
                        // open for business again
                        busy = false;

                        updateChatCounter();
                        enableBackButton();
                        updateChatButton();
                        enableMenuButton();

                        scheduleGames();
                        
                        needAd = true;
                    } else {
                        // close this activity
                        ReversiGameActivity.this.finish();
                    } 
                }
            }, 1000);
        }
    }
    
    
    /**
     * bind views in a single function call
     */
    private void bindViews() {
        // Inflates the layout and looks up every fixed view; initGame calls it before anything
        // that touches those views.
        setContentView(R.layout.reversigame);

        // setup views
        gameBoardLayout = (RelativeLayout) findViewById(R.id.gameBoard);
        boardBricksLayout = (RelativeLayout) findViewById(R.id.gameBoardBricks);
        gameBoardBgView = (ImageView) findViewById(R.id.gameBoardBg);
        logoView = (ImageView) findViewById(R.id.logoBoard);
        gameBgView = (ImageView) findViewById(R.id.gameBg);
        
        // player one, black
        blackBgView = (ImageView) findViewById(R.id.blackBg);
        playerOneView = (TextView) findViewById(R.id.playerone);       
        blackTitleView = (TextView) findViewById(R.id.blackTitle);
        blackBrickView = (ImageView) findViewById(R.id.blackBrick);
        blackBrickCounterView = (TextView) findViewById(R.id.blackBrickCounter);
        
        // player two, white
        whiteBgView = (ImageView) findViewById(R.id.whiteBg);
        playerTwoView = (TextView) findViewById(R.id.playertwo);
        whiteTitleView = (TextView) findViewById(R.id.whiteTitle);
        whiteBrickView = (ImageView) findViewById(R.id.whiteBrick);
        whiteBrickCounterView = (TextView) findViewById(R.id.whiteBrickCounter);
        
        lastDrawView = (ImageView) findViewById(R.id.lastDraw);
        
        backButton = (ImageView) findViewById(R.id.back);
        menuButton = (ImageView) findViewById(R.id.menu);
        chatButton = (ImageView) findViewById(R.id.chat);
        
        chatCounterView = (TextView) findViewById(R.id.chatCounter);
        
        gameInfoText = (TextView) findViewById(R.id.gameinfo);
        gameInfoBgView = (ImageView) findViewById(R.id.gameinfoBg);
        
        previousBoardLayout = (RelativeLayout) findViewById(R.id.previousGameBoard);
        
        // adBanner is looked up and set to fill its parent only for non-premium users; premium
        // users keep it null.
        if (!PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getBoolean("premiumApp",
                false)) {
            adBanner = (RelativeLayout) findViewById(R.id.banner);
            LayoutParams bannerParams = new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            adBanner.setLayoutParams(bannerParams);
            adBanner.requestLayout();
        }
    }    

    /**
     * Static class that holds the activity and the refresh flag in fields. onError does nothing,
     * so a failed load leaves the loading text and the locked buttons in place.
     */
    static class GameLoadCallback implements ResponseCallback {
        final ReversiGameActivity activity;
        final boolean refresh;

        GameLoadCallback(final ReversiGameActivity activity, final boolean refresh) {
            this.activity = activity;
            this.refresh = refresh;
        }

        @Override
        public void onError(ServerError serverError) {
        }

        /**
         * The server's game text arrives through onResponse. Parsing is posted to the activity's
         * handler, and if posting fails, even with OutOfMemoryError, the activity closes.
         */
        @Override
        public void onResponse(final String response) {
            // Both OutOfMemoryError and other exceptions from building or posting the runnable
            // close the screen.
            try {
                activity.handler.post(new GameLoadRunnable(this, response));
            } catch (final OutOfMemoryError e) {
                activity.finish();
            } catch (final Exception e) {
                activity.finish();
            }
        }

        /**
         * Runs on the main looper: it does nothing once the activity is finishing, replaces
         * activity.game with the parsed reply, closes the screen on a parse exception or a null
         * result, and otherwise calls refreshGame with the stored flag.
         */
        static class GameLoadRunnable implements Runnable {
                final GameLoadCallback callback;
                final String response;

                GameLoadRunnable(final GameLoadCallback callback, final String response) {
                    this.callback = callback;
                    this.response = response;
                }

                @Override
                public void run() {
                    // Skipped when the activity is finishing, so refreshGame never runs for a
                    // screen that is closing.
                    if (callback.activity.isFinishing()) {
                        return;
                    }
                    try {
                        callback.activity.game = GameParser.parse(response);
                    } catch (final Exception ex) {
                        callback.activity.finish();
                        return;
                    }

                    if (callback.activity.game == null) {
                        callback.activity.finish();
                        return;
                    }

                    // The stored flag becomes refreshGame's fromPolling argument, so the first
                    // load and polled loads take the polling branches.
                    callback.activity.refreshGame(callback.refresh);
                }
            }
    }
}
