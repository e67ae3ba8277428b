/*
 * Runs the lobby screen. It polls the server for the signed-in user's game list and parses the
 * line-based reply into your-turn, their-turn, finished, invitation, sent-invitation and
 * random-request groups, then rebuilds one LinearLayout per group. A Timer started in onResume and
 * cancelled in onPause ticks every 20 seconds and posts to the main thread. Each tick may also
 * refresh configuration and chat counts, or, for installs without premiumApp, reuse the reply that
 * refreshGameList stored. Row taps and context menus record the touched PlayerEntry in
 * selectedGame and selectedGameId, which onContextItemSelected acts on through GameService and
 * AccountService calls that refresh the list when they answer. Non-premium installs also swap the
 * AdController banner and the wbgBanner between two containers.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.bellemex.AdSpace;
import com.ralnovio.reversiworld.IntCache;
import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.UserStats;
import com.ralnovio.reversiworld.AppConstants;
import com.ralnovio.reversiworld.ads.AdBannerBase;
import com.ralnovio.reversiworld.ads.AdBannerListener;
import com.ralnovio.reversiworld.ads.AdController;
import com.ralnovio.reversiworld.ads.WbgBannerAd;
import com.ralnovio.reversiworld.api.AccountService;
import com.ralnovio.reversiworld.api.GameService;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.AppUtils;
import com.ralnovio.reversiworld.utils.BitmapCache;
import com.ralnovio.reversiworld.utils.ConfigStore;
import com.ralnovio.reversiworld.utils.DateUtils;
import com.ralnovio.reversiworld.utils.DrawableCache;
import com.ralnovio.reversiworld.utils.ImageLoader;
import com.ralnovio.reversiworld.utils.LocalStore;
import com.ralnovio.reversiworld.utils.LocationHelper;
import com.ralnovio.reversiworld.utils.SoundPlayer;
import com.ralnovio.reversiworld.utils.ViewSizer;
import com.ralnovio.reversiworld.view.NewestFirstComparator;
import com.ralnovio.reversiworld.view.PlayerEntry;
import com.ralnovio.reversiworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lobby screen listing the user's games, invitations and random game requests,
 * refreshed periodically from the server.
 */
public class GamesActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
	private static final String LOG_TAG = "GamesActivity";
	/**
	 * Format for the opponent's title text in each row; it appends two spaces after the title.
	 */
	private static final String NAME_FORMAT = "%s  ";
	/**
	 * Key under which the elevator sound is loaded and later played; playElevatorSound reloads it
	 * under the same key if soundPlayer has been dropped.
	 */
	private static final int SOUND_ELEVATOR_ID = 1;
	/**
	 * Hosts the AdController banner that slides up when loaded; it stays null in premium installs
	 * because onCreate assigns it only otherwise.
	 */
	private FrameLayout bannerContainer=null; // container of the banner
	private FrameLayout wbgBannerContainer=null; // WBG banner view holder container
	/**
	 * Recreated by startGameListTimer on each start, since a cancelled java.util.Timer cannot
	 * schedule new tasks; cancelled and cleared in onPause and onDestroy.
	 */
	private Timer refreshTimer;
	private ImageLoader avatarLoader=null;
	/**
	 * Receives load results from avatarLoader and redraws the matching rows; it is created at
	 * field initialization, so it exists before onCreate builds the loader.
	 */
	private final AvatarLoadListener avatarListener=new AvatarLoadListener();
	/**
	 * True from construction until the first timer tick finishes its work, so only that tick asks
	 * fetchGameList for a first load.
	 */
	private boolean firstLoad=true;
	private WbgBannerAd wbgBanner=null; // WBG banner
	/**
	 * Built once by initBannerListener and handed to AdController; its events drive bannerPlaying
	 * and the visibility of both banner containers.
	 */
	private AdBannerListener bannerListener=null; // WBG banner listener, manages ad load events
	private LayoutInflater inflater;
    /**
     * Written by the invitation dialog's item list and read by its OK button.
     */
    private int pendingMenuChoice;
	/**
	 * Game id captured when a context menu opens; a menu action sets it to -1 after using it, and
	 * actions run only while it is above 0.
	 */
	private int selectedGameId;
	/**
	 * Row entry captured together with selectedGameId by the context menu listeners;
	 * opponent-based menu actions read it and then clear it to null.
	 */
	private PlayerEntry selectedGame;
	private int selectedGameResult;
	/**
	 * Set in onPause and onStop and cleared in onResume; the refresh task checks it on the timer
	 * thread and again on the main thread, skipping the tick while it is true.
	 */
	private boolean paused=false;
	/**
	 * True from onMediaStarted until the banner closes or fails; while true, the back key closes
	 * the banner instead of leaving the screen.
	 */
	private boolean bannerPlaying=false;
	/**
	 * The current polling task, kept so onPause and startGameListTimer can cancel it before a new
	 * one is scheduled.
	 */
	private TimerTask refreshTask;
	// user game lists
	private ArrayList<PlayerEntry> theirTurnGames= new ArrayList<>();
	/**
	 * These lists only stage parsed entries inside populateGameLists, which empties them at its
	 * end; each rendered row keeps its entry as its view tag instead.
	 */
	private ArrayList<PlayerEntry> yourTurnGames= new ArrayList<>();
	private ArrayList<PlayerEntry> finishedGames = new ArrayList<>();
	private ArrayList<PlayerEntry> invitationGames= new ArrayList<>();
	private ArrayList<PlayerEntry> sentInvitationGames= new ArrayList<>();
	/**
	 * Holds inflated row views rather than entries, one for each RAND section whose first
	 * character is 1.
	 */
	private ArrayList<View> randomRequestViews= new ArrayList<>();
	/**
	 * Size of the your-turn list when the sound last played, compared on each rebuild to decide
	 * whether to play it again.
	 */
	private int yourTurnCount;
	/**
	 * Sum of your-turn and their-turn games from the last parse; checkGameLimit compares it with
	 * the account's limit, and it stays 0 until the first list arrives.
	 */
	private int activeGameCount;
	// click listeners
	private final MyTurnMenuListener myTurnMenuListener = new MyTurnMenuListener();
	/**
	 * Each listener instance is shared by all rows of its group and reads the row's PlayerEntry
	 * from the view tag.
	 */
	private final TheirTurnMenuListener theirTurnMenuListener=new TheirTurnMenuListener();
	private final FinishedGameMenuListener finishedMenuListener=new FinishedGameMenuListener();
	private final InvitationClickListener invitationClickListener=new InvitationClickListener();
	private final GameClickListener gameClickListener=new GameClickListener();
	// UI objects
	private ImageView userStatsBackground;
    private ImageView statisticsIcon;
    private BackButton backButton;
	private BackButton newGameButton;
	private TextView startNewGameText;
	private TextView gameInvitationsHeader;
	private TextView yourTurnHeader;
	private TextView theirTurnHeader;
	private TextView finishedGamesHeader;
	private TextView mySentInvitationHeader;
	private TextView requestedRandomHeader;
	private TextView currentTitle;
	private TextView levelProgressLabel;
	private TextView levelProgressText;
	private ImageView messageCounterIcon;
	private ProgressBar levelProgressBar;
	private LinearLayout	invitationList;
	private LinearLayout	yourTurnList;
	private LinearLayout	theirTurnList;
	private LinearLayout	finishedList;
	private LinearLayout	requestedRandomList;
	private LinearLayout	sentInvitationList;
	private UserStats playerLevel; // users stats
    /**
     * Both mainHandler and updateHandler post to the main looper; network callbacks use
     * mainHandler to touch views, and the avatar listener uses updateHandler.
     */
    private Handler mainHandler;
	private Handler	updateHandler;
	private SoundPlayer soundPlayer;
	// pull to refresh
	private SwipeRefreshLayout swipeRefreshLayout;
	// text shown while a pull to refresh is running
	private TextView refreshText;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppConstants.LOGGING_ENABLED){
			Log.d(LOG_TAG,"onCreate");
		}
        mainHandler = new Handler(Looper.getMainLooper());
        updateHandler=new Handler(Looper.getMainLooper());
		setContentView(R.layout.games);
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		refreshText=(TextView) findViewById(R.id.refreshTextView);
		// configure UI elements
		inflater   = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userStatsBackground = (ImageView) findViewById(R.id.userStatbg);
		// Tapping the stats strip hides the banner and opens the signed-in user's own profile,
		// using the stored email and nickname.
		userStatsBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideBanner();
				openUserStats(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), 
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nickname", ""));
			}
		});
		statisticsIcon=(ImageView) findViewById(R.id.statistics);
		statisticsIcon.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "table_more_arrow"));
		// The arrow is sized to 20 dp converted with the display density; at density 3.0 it is 60
		// by 60 pixels.
		ViewSizer.setFixedSize(statisticsIcon, (int)(AppUtils.getDisplayMetrics(GamesActivity.this).density*20),
				(int)(AppUtils.getDisplayMetrics(GamesActivity.this).density*20));
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.setBackListener(this);
        newGameButton = (BackButton) findViewById(R.id.newgame);
        // Starting a new game is refused once the active-game limit is reached; checkGameLimit
        // shows its own alert in that case.
        newGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!checkGameLimit()){
					return;
				}
				hideBanner();
				startActivity(new Intent("com.ralnovio.reversiworld.activity.NEW_GAME"));
			}
		});
		messageCounterIcon=(ImageView) findViewById(R.id.messageCounter);
		currentTitle=(TextView) findViewById(R.id.current_title);
		levelProgressLabel=(TextView) findViewById(R.id.level_progress_label);
		levelProgressText=(TextView) findViewById(R.id.level_progress);
		levelProgressBar=(ProgressBar) findViewById(R.id.progressBar1);
		startNewGameText=(TextView) findViewById(R.id.start_new_game);
		// The hint appears only after a list load finds nothing to show.
		startNewGameText.setVisibility(View.GONE);
		//headers
		gameInvitationsHeader=(TextView) findViewById(R.id.gameInvitationsHeader);
		yourTurnHeader=(TextView) findViewById(R.id.yourTurnHeader);
		// game lists
		invitationList=(LinearLayout) findViewById(R.id.gameInvitation);
		yourTurnList=(LinearLayout) findViewById(R.id.gameYourTurn);
		theirTurnList=(LinearLayout) findViewById(R.id.gameTheirTurn);
		finishedList=(LinearLayout) findViewById(R.id.gameFinished);
		requestedRandomList=(LinearLayout) findViewById(R.id.gameRequestedRandom);
		sentInvitationList=(LinearLayout) findViewById(R.id.gameMySentInvitation);
		theirTurnHeader=(TextView) findViewById(R.id.theirTurnHeader);
		finishedGamesHeader=(TextView) findViewById(R.id.finishedGamesHeader);
		mySentInvitationHeader=(TextView) findViewById(R.id.mySentInvitationHeader);
		requestedRandomHeader=(TextView) findViewById(R.id.requestedRandomHeader);
		// Avatars requested in createGameView come back through avatarListener, which redraws rows
		// in the containers found above.
		avatarLoader=new ImageLoader(this, avatarListener);

		final ScrollView scrollView=(ScrollView) findViewById(R.id.scrolllist);

		// scroll to the bottom of the list
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// Posting defers the scroll until the ScrollView has been laid out; in onCreate it
				// has no measured content to scroll through yet.
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
		// purchased apps do not need banners
		if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)){
			// initAds relies on both containers assigned here.
			bannerContainer=(FrameLayout) findViewById(R.id.banner);
			wbgBannerContainer=(FrameLayout) findViewById(R.id.wbgbanner);
			initAds();
		}
		// The sound is loaded once here; playElevatorSound plays it when the your-turn count
		// changes and rebuilds the player if onDestroy has cleared it.
		soundPlayer = new SoundPlayer();
		soundPlayer.initialize(getBaseContext());
		soundPlayer.loadSound(SOUND_ELEVATOR_ID, R.raw.elevator);
		firstLoad=true;
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Banner views are detached before the ad objects are destroyed, and the timer is stopped
		// so no further tick runs after teardown.
		if(bannerContainer!=null){
			bannerContainer.removeAllViews();
			bannerContainer = null; 
		}
		if(wbgBannerContainer!=null){
			wbgBannerContainer.removeAllViews();
		}
		if(wbgBanner!=null){
			wbgBanner.destroy();
			wbgBanner=null;
		}
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer=null;
		}
		if(AppConstants.LOGGING_ENABLED){
			Log.d(LOG_TAG,"onDestroy");
		}
		// Empties the shared BitmapCache and DrawableCache and recycles the views under R.id.root
		// before the references below are dropped.
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		AppUtils.recycleViews(findViewById(R.id.root));
		// populateGameLists recreates any staging list it finds null, but these view containers
		// are not recreated once nulled.
		requestedRandomList.removeAllViews();
		requestedRandomList=null;
		finishedList.removeAllViews();
		finishedList=null;
		invitationList.removeAllViews();
		invitationList=null;
		theirTurnList.removeAllViews();
		theirTurnList=null;
		yourTurnList.removeAllViews();
		yourTurnList=null;
		sentInvitationList.removeAllViews();
		sentInvitationList=null;
		theirTurnGames=null;
		yourTurnGames=null;
		finishedGames=null;
		invitationGames=null;
		randomRequestViews=null;
		sentInvitationGames=null;
		backButton = null;
		newGameButton = null;
		statisticsIcon=null;
		startNewGameText=null;
		gameInvitationsHeader=null;
		yourTurnHeader=null;
		theirTurnHeader=null;
		finishedGamesHeader=null;
		mySentInvitationHeader=null;
		requestedRandomHeader=null;
		currentTitle=null;
		levelProgressLabel=null;
		levelProgressText=null;
		levelProgressBar=null;
		invitationList=null;
		yourTurnList=null;
		theirTurnList=null;
		finishedList=null;
		messageCounterIcon=null;
		soundPlayer=null;
		swipeRefreshLayout = null;
		refreshText=null;
		super.onDestroy();
	}
	@Override
	public void onPause() {
		// Raised first so a tick already queued on the main thread returns before fetching.
		paused=true;
		if(wbgBanner!=null){
			wbgBanner.pause();
		}
		if(AppConstants.LOGGING_ENABLED){
			Log.d(LOG_TAG,"onPause");
		}
		// Both the task and the timer are cancelled; onResume starts fresh ones through
		// startGameListTimer.
		if(refreshTask!=null){
			refreshTask.cancel();
			refreshTask=null;
		}
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer.purge();
		}
		refreshTimer=null;
		super.onPause();
	}
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// forward to the ad SDK
		if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)){
			AdSpace.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	@Override
	public void onResume() {
		// Cleared early so the tick scheduled by startGameListTimer below is not skipped; it is
		// cleared again just before super.onResume.
		paused=false;
		Log.d(LOG_TAG,"onResume");
		// resume paused ads
		if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)){
			AdController.getInstance().resumeAds();
		}
		// account settings missing, activity is finishing
		if(!checkAccountVerification()){
			// Hides the window while the finish called inside checkAccountVerification takes
			// effect.
			setVisible(false);
		}else{
			if(!isFinishing()){
				// purchased apps do not need banners
				if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)){
					// Brings back or creates the wbgBanner and lets AdController show its ads,
					// then restarts polling, whose first tick runs at once.
					resumeBannerAd();
					AdController.getInstance().showAds(this);	
				}
				startGameListTimer();
			}
		}
		paused=false;
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// A back press while banner media plays only closes that banner; the next press hides the
		// banner container and leaves the screen.
		if(bannerPlaying){
			if(wbgBanner!=null){
				wbgBanner.close();
			}
			bannerPlaying=false;
		}else{	
			hideBanner();
			super.onBackPressed();
		}
		
	}
	@Override
	public void onStop(){
		super.onStop();
		paused=true;
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Menu ids come from the three context menus built by the row listeners, which store the
		// touched game first. Each branch clears its selection after use, so an action never
		// reruns on a stale row.
		switch (item.getItemId()) {
			case R.id.accept_game_invitation:
			// The check above 0 skips ids already consumed (-1) and the field's default of 0
			// before any menu has opened.
			if (selectedGameId > 0) {
				acceptInvitation(selectedGameId);
				selectedGameId=-1;
			}
			return true;
			case R.id.reject_game_invitation:
			if (selectedGameId > 0) {
				rejectInvitation(selectedGameId);
				selectedGameId=-1;
			}
			return true;
			case R.id.delete_game:
				if (selectedGameId > 0) {
					deleteGame(selectedGameId);
					selectedGameId=-1;
				}
				return true;
			case R.id.user_achievements:
			if (selectedGame != null) {
				openUserStats(selectedGame.getOpponentKey(), selectedGame.getOpponentName());
				selectedGame=null;
			}
	 		return true;
			case R.id.add_friend:
				if (selectedGame != null) {
					addFriend(selectedGame.getOpponentKey());
					selectedGame=null;
				}
				return true;
			case R.id.block_user:
				if (selectedGame != null) {
					confirmBlockUser(selectedGame.getOpponentName(), selectedGame.getOpponentKey());
					selectedGame=null;
				}
				return true;
			case R.id.invite_to_rematch:
				if (selectedGame != null) {
					inviteToRematch(selectedGame.getOpponentKey());
					selectedGame=null;
				}
				return true;
			case R.id.pair_statistics:
				if (selectedGame != null) {
					// Pair statistics opens only when the pair_statistics preference is set;
					// otherwise a dialog offers the store page for that feature.
					if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("pair_statistics", false)){		
						Intent intent=new Intent("com.ralnovio.reversiworld.activity.PAIR_STATISTICS");
						intent.putExtra("USER_EMAIL",PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));
						intent.putExtra("USER_NICKNAME", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("nickname", ""));
						intent.putExtra("opponentEmail", selectedGame.getOpponentKey());
						intent.putExtra("opponentName", selectedGame.getOpponentName());
						startActivity(intent);
					}else{
						AlertDialog.Builder builder=new AlertDialog.Builder(GamesActivity.this);
						builder.setIcon(R.mipmap.ic_launcher);
						builder.setTitle(getString(R.string.pair_statistics));
						builder.setMessage(getString(R.string.to_enable_this_feature_must_purchase));
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(getString(R.string.visit_store),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										Intent intent=new Intent("com.ralnovio.reversiworld.activity.MAINSTORE");
										intent.putExtra("FROM_ACTIVITY", "GamesActivity");
										intent.putExtra("purchaseitem", "com.ralnovio.reversiworld.android.pairstats");
										startActivity(intent);
									}
								});
						builder.show();
					}
					selectedGame=null;
				}
			default:
			break;
		}
		return false;
	}
	/**
	 * Builds one row for a PlayerEntry. The invitation flag picks the sent-invitation layout and,
	 * for status 99, the invitation_to_player wording; false is used for every other group.
	 */
	private View createGameView(final PlayerEntry game, final boolean invitation) {
		View view = inflater.inflate(invitation? R.layout.sent_invitation_layout: R.layout.gamelayout, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.playerimage);
		ViewGroup.LayoutParams layoutParams=imageView.getLayoutParams();
		DisplayMetrics displayMetrics=AppUtils.getDisplayMetrics(this);
		// The avatar side is 60 dp scaled by screen size: 1.2 on extra-large screens, 1.1 on large
		// ones, else 1. At density 2.0 on a large screen that is (int)(60*2.0*1.1) = 132 pixels.
		double factor=1;
		if(AppUtils.isXLargeScreen(getApplicationContext())){
			factor = 1.2;
		}else if(AppUtils.isLargeScreen(getApplicationContext())){
			factor = 1.1;
		}
		layoutParams.height=(int) ((60*displayMetrics.density)*factor);
		layoutParams.width=(int) ((60*displayMetrics.density)*factor);
		imageView.setLayoutParams(layoutParams);
		// If no bitmap is ready yet, the placeholder is shown. AvatarLoadListener swaps in the
		// real image once it loads.
		Bitmap bitmap=avatarLoader.loadImage(game.getOpponentKey());
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
		}else{
			imageView.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "user"));
		}
		// handle to texts components
		TextView header = (TextView) view.findViewById(R.id.game_with_player);
		TextView status = (TextView) view.findViewById(R.id.game_status);
		TextView title  = (TextView) view.findViewById(R.id.userTitle);
		TextView time   = (TextView) view.findViewById(R.id.game_time);
		// set texts
		title.setText(String.format(NAME_FORMAT, game.getOpponentTitle()));
		time.setText(DateUtils.formatDate(game.getCreatedAt()));
		String gameWith;
		// Status 99 marks an invitation; the flag decides whether the text reads as sent to the
		// opponent or received from them.
		if(game.getStatus()==99){
			String opponentName=game.getOpponentName();
			if(invitation){
				gameWith=String.format(getString(R.string.invitation_to_player),opponentName);
			}else{
				gameWith=String.format(getString(R.string.invitation_from_player),opponentName);	
			}
		}else{
			// For other statuses the header names whichever side is not the signed-in user: if the
			// entry's player key equals the stored email, the opponent's name is shown, otherwise
			// the player's.
			String playerName;
			if(game.getPlayerKey().equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email",""))){
				playerName = game.getOpponentName();
			} else {
				playerName = game.getPlayerName();
			}
			gameWith=String.format(getString(R.string.game_with_player),playerName);	
		}
		header.setText(gameWith);
		status.setText(game.getDetail());
		// The chat badge shows when chat is enabled and IntCache holds more than zero unread
		// messages for this opponent; fetchServerMessages fills those counts, so the badge follows
		// on the next rebuild.
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("chat", false)){
			if(IntCache.getInstance().get(game.getOpponentKey())>0){
					ImageView messageIndicator = (ImageView)view.findViewById(R.id.message);
					messageIndicator.setImageDrawable(DrawableCache.getInstance().getDrawable(this, "message_indicator"));
					messageIndicator.setVisibility(View.VISIBLE);
			}
		}
		// The tag carries the entry to the click and context listeners and to
		// refreshAvatarsInList, which all cast it back to PlayerEntry.
		view.setTag(game);
		return view;
	}

	/**
	 * Accepting adds an active game, so the limit for starting a new game is checked first;
	 * rejectInvitation has no such check.
	 */
	private void acceptInvitation(final int gameId) {
		// limit the game count
		if(!checkGameLimit()){
			return;
		}
		// The server's reply text arrives in onResponse, and onError is left empty. Every reply
		// triggers a full list refresh.
		GameService.acceptInvitation(this,
			PreferenceManager.getDefaultSharedPreferences(this).getString("email",""),
				PreferenceManager.getDefaultSharedPreferences(this).getString("password",""),
			String.valueOf(gameId),
			new ResponseCallback() {
				@Override
				public void onResponse(String response) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							refreshGameList(true);
						}
					});
				}
				@Override
				public void onError(ServerError error) {}
			}
		);
	}
	/**
	 * Maps the dialog index to an action in the order of the items built by
	 * InvitationClickListener; any other index does nothing.
	 */
	private void handleInvitationChoice(final int choice, final PlayerEntry entry) {
		switch(choice) {
		case 0: acceptInvitation(entry.getGameId()); break;
		case 1: rejectInvitation(entry.getGameId()); break;
		case 2: confirmBlockUser(entry.getOpponentName(),entry.getOpponentKey()); break;
		case 3: openUserStats(entry.getOpponentKey(), entry.getOpponentName()); break;
		}
	}

	private void refreshAvatarsInList(LinearLayout layout, String opponentKey) {
		// Null once onDestroy has cleared the list fields, and then there is nothing to redraw.
		if (layout == null) {
			return;
		}

		DisplayMetrics displayMetrics = AppUtils.getDisplayMetrics(GamesActivity.this);
		// Every row for this opponent in the list gets the image.
		for (int i = 0; i<layout.getChildCount(); i++) {
			View currentView = layout.getChildAt(i);
			// Rows without a tag are skipped; every row built by createGameView has one.
			PlayerEntry player = (PlayerEntry) currentView.getTag();
			if (player != null) {
				if (!player.getOpponentKey().equals(opponentKey)) {
					continue;
				}
				ImageView imageView = (ImageView) currentView.findViewById(R.id.playerimage);
				if (imageView != null) {
					// The size is recomputed with the same screen factors as createGameView.
					ViewGroup.LayoutParams layoutParams=imageView.getLayoutParams();
					double factor=1;
					if(AppUtils.isXLargeScreen(this)){
						factor = 1.2;
					}else if(AppUtils.isLargeScreen(getApplicationContext())){
						factor = 1.1;
					}
					layoutParams.height=(int) ((60*displayMetrics.density)*factor);
					layoutParams.width=(int) ((60*displayMetrics.density)*factor);
					imageView.setLayoutParams(layoutParams);
					// reload image from cache only
					Bitmap bitmap=BitmapCache.getInstance().getFromCache(AppUtils.toCacheKey(opponentKey));
					if(bitmap!=null){
						imageView.setImageBitmap(bitmap);
					}else{
						imageView.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "user"));
					}
					// invalidate redraws the new image, and requestLayout applies the size just
					// set.
					currentView.invalidate();
					currentView.requestLayout();
				}
			}
		}
	}
	private void addFriend(final String opponent) {
		// No callback is passed, so neither a result message nor a list refresh follows.
		AccountService.addFriend(this,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
				opponent);
	}
	private void confirmBlockUser(final String opponentName, final String opponentKey) {
		// Nothing is sent until the user confirms with OK; cancel just closes the dialog.
		String blockPlayerMessage=String.format(getString(R.string.are_you_sure_you_want_to_block_player),opponentName);
		AlertDialog.Builder alert= new AlertDialog.Builder(GamesActivity.this);
		AlertDialog dialog;
		alert.setTitle(R.string.blocking_user);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setMessage(blockPlayerMessage);
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				blockUser(opponentName, opponentKey);
			}
		});
		dialog=alert.create();
		dialog.show();
	}
	/**
	 * Fetches all the game information from the server.
	 * @param firstLoad true if this is our first fetch
     */
	private void refreshGameList(final boolean firstLoad) {
		// The firstLoad parameter shadows the field of the same name: the timer passes the field,
		// while action callbacks pass true. Errors are ignored, so the current rows stay until the
		// next successful reply.
		AccountService.fetchGameList(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("email",""),
				firstLoad,
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false),
				new ResponseCallback() {
					@Override
					public void onError(final ServerError error) {
						// not using it here, no interest
					}
					@Override
					public void onResponse(final String response) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// drop if activity is done
								if(isFinishing()){
									return;
								}
								// Stored under gameList before parsing; startGameListTimer reads
								// this copy back while gameupdate_time is less than 5 minutes old.
								LocalStore store=new LocalStore();
								store.save(getApplicationContext(), "gameList", response, false);
								String[] lines = response.split("\\n");
								if (lines.length > 0) {
									populateGameLists(lines);
								}
								// gameupdate_time marks this fetch and starts the 5-minute window
								// in which free installs reuse the stored copy.
								SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = defPreference.edit();
								editor.putLong("gameupdate_time", System.currentTimeMillis());
								editor.commit();
								((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
							}
						});
					}
				}
		);
	}
	/**
	 * Parses reply lines and rebuilds every list. Each line starts with a four-letter type and a
	 * separator, and its payload begins at the sixth character. GAME rows are grouped by status,
	 * STAT updates the level panel, SENT adds a sent invitation and RAND adds random request rows.
	 * Any exception, such as a non-empty line shorter than four characters, ends both parsing and
	 * the view rebuild, and the catch only logs it.
	 */
	private void populateGameLists(final String[] items) {
		PlayerEntry player=null;
		String payload=null;
		String[] sections=null;
		// reset the lists before filling them again
		if(theirTurnGames==null){
			// A list set to null by onDestroy is recreated here rather than cleared.
			theirTurnGames= new ArrayList<>();
		}else{
			theirTurnGames.clear();
		}
		if(yourTurnGames==null){
			yourTurnGames= new ArrayList<>();
		}else{
			yourTurnGames.clear();
		}
		if(finishedGames==null){
			finishedGames=new  ArrayList<>();
		}else{
			finishedGames.clear();
		}
		if(invitationGames==null){
			invitationGames= new ArrayList<>();
		}else{
			invitationGames.clear();
		}
		if(randomRequestViews==null){
			randomRequestViews= new ArrayList<>();
		}else{
			randomRequestViews.clear();
		}
		if(sentInvitationGames==null){
			sentInvitationGames= new ArrayList<>();
		}else{
			sentInvitationGames.clear();
		}
		try{
			for (int i = 0; i < items.length; i++) {
				if(items[i].equals("")){
					continue;
				}
				String type = items[i].substring(0,4);
				// short lines keep the previous payload
				if(items[i].length()>5){
					payload = items[i].substring(5);
				}
				if (type.equals("GAME")) {
					player = new PlayerEntry(payload);
					// Only statuses 1, 2 and 99 are kept; a GAME line with any other status is
					// parsed and dropped.
					if (player.getStatus() == 1) {
						// my turn
						if (player.getPlayerKey().equals(PreferenceManager.getDefaultSharedPreferences(this).getString("email",""))) {
							yourTurnGames.add(player);
						} else {
							theirTurnGames.add(player);
						}
					} else if (player.getStatus() == 2) { 
						// finished
						finishedGames.add(player);
					} else if (player.getStatus() == 99) { // invitation
						invitationGames.add(player);
					}
				} else if (type.equals("STAT")) {
					updateLevelProgress(payload);
				} else if (type.equals("SENT")) {
						player = new PlayerEntry(payload);
						// sent invitations
						sentInvitationGames.add(player); 
				} else if (type.equals("RAND")) {
					// Each |-separated section counts as a pending request when its first
					// character is 1; a payload of 1a|0b|1c adds two rows.
					sections = payload.split("\\|");
					for(String item:sections){
						if(item.substring(0,1).equals("1")){
							randomRequestViews.add(createRandomGameView());		
						}
					}
				}
			}
			// drop if activity is done
			if(isFinishing()){
				return;
			}
			// Counted before sorting and before any view work, so checkGameLimit sees the new
			// total even if building the rows fails.
			activeGameCount = yourTurnGames.size() + theirTurnGames.size();
			Collections.sort(invitationGames, new NewestFirstComparator());
			Collections.sort(yourTurnGames, new NewestFirstComparator());
			Collections.sort(theirTurnGames, new NewestFirstComparator());
			Collections.sort(sentInvitationGames, new NewestFirstComparator());
			Collections.sort(finishedGames, new NewestFirstComparator());
			DisplayMetrics metrics = ViewSizer.getScreenMetrics(this);
			// One LayoutParams object, fixed to the screen width in pixels, is shared by every row
			// added below.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.width = metrics.widthPixels;
			// All containers are emptied before any group is rebuilt, so a group that is now empty
			// shows no leftover rows.
			invitationList.removeAllViews();
			yourTurnList.removeAllViews();
			theirTurnList.removeAllViews();
			finishedList.removeAllViews();
			sentInvitationList.removeAllViews();
			requestedRandomList.removeAllViews();
			// Set when any group except random requests gets a row; with only random requests
			// present, the start-new-game hint still shows.
			boolean populated=false;
			if (invitationGames.isEmpty()) {
				invitationList.setVisibility(View.GONE);
				gameInvitationsHeader.setVisibility(View.GONE);
			} else {
				populated=true;
				invitationList.setVisibility(View.VISIBLE);
				gameInvitationsHeader.setVisibility(View.VISIBLE);
				gameInvitationsHeader.setText(String.format("%1$s (%2$d)",getString(R.string.game_invitation),invitationGames.size()));
				for (int i = 0; i < invitationGames.size(); i++) {
					// Received invitations are built with invitation false, so their rows use the
					// regular game layout and the invitation_from_player wording; a tap opens the
					// accept/reject dialog.
					View view = createGameView(invitationGames.get(i), false);
					view.setOnClickListener(invitationClickListener);
					invitationList.addView(view, layoutParams);
					invitationList.requestFocus();
				}
			}
			if (yourTurnGames.isEmpty()) {
				yourTurnCount=0;
				yourTurnList.setVisibility(View.GONE);
				yourTurnHeader.setVisibility(View.GONE);
			} else {
				populated=true;
				yourTurnList.setVisibility(View.VISIBLE);
				yourTurnHeader.setVisibility(View.VISIBLE);
				yourTurnHeader.setText(String.format("%1$s (%2$d)",getString(R.string.your_turn),yourTurnGames.size()));
				for (int i = 0; i < yourTurnGames.size(); i++) {
					View view = createGameView(yourTurnGames.get(i), false);
					view.setOnClickListener(gameClickListener);
					view.setOnCreateContextMenuListener(myTurnMenuListener);
					yourTurnList.addView(view, layoutParams);
					yourTurnList.requestFocus();
				}
				// An empty list resets yourTurnCount to 0, so going from 2 games to 0 and back to
				// 2 plays the sound, as does going from 2 to 3.
				if(yourTurnCount!=yourTurnGames.size() && yourTurnGames.size()>0){
					yourTurnCount=yourTurnGames.size();
					playElevatorSound();		    		
				}
			}
			if (theirTurnGames.isEmpty()) {
				theirTurnList.setVisibility(View.GONE);
				theirTurnHeader.setVisibility(View.GONE);
			} else {
				populated=true;
				theirTurnList.setVisibility(View.VISIBLE);
				theirTurnHeader.setVisibility(View.VISIBLE);
				theirTurnHeader.setText(String.format("%1$s (%2$d)",getString(R.string.their_turn),theirTurnGames.size()));
				for (int i = 0; i < theirTurnGames.size(); i++) {
					View view = createGameView(theirTurnGames.get(i), false);
					view.setOnClickListener(gameClickListener);
					view.setOnCreateContextMenuListener(theirTurnMenuListener);
					theirTurnList.addView(view, layoutParams);
					theirTurnList.requestFocus();
				}
			}
			if (finishedGames.isEmpty()) {
				finishedList.setVisibility(View.GONE);
				finishedGamesHeader.setVisibility(View.GONE);
			} else {
				populated=true;
				finishedList.setVisibility(View.VISIBLE);
				finishedGamesHeader.setVisibility(View.VISIBLE);
				finishedGamesHeader.setText(String.format("%1$s (%2$d)",getString(R.string.finished_games),finishedGames.size()));
				for (int i = 0; i < finishedGames.size(); i++) {
					View view = createGameView(finishedGames.get(i), false);
					view.setOnClickListener(gameClickListener);
					view.setOnCreateContextMenuListener(finishedMenuListener);
					finishedList.addView(view, layoutParams);
					finishedList.requestFocus();
				}
			}
			if (randomRequestViews.isEmpty()) {
				requestedRandomList.setVisibility(View.GONE);
				requestedRandomHeader.setVisibility(View.GONE);
			} else {
				// Random request rows were inflated during parsing and get no click or context
				// listener.
				requestedRandomList.setVisibility(View.VISIBLE);
				requestedRandomHeader.setVisibility(View.VISIBLE);
				requestedRandomHeader.setText(String.format("%1$s (%2$d)",getString(R.string.requested_random_games),randomRequestViews.size()));
				for (int i = 0; i < randomRequestViews.size(); i++) {
					requestedRandomList.addView(randomRequestViews.get(i), layoutParams);
					requestedRandomList.requestFocus();
				}
			}
			if (sentInvitationGames.isEmpty()) {
				sentInvitationList.setVisibility(View.GONE);
				mySentInvitationHeader.setVisibility(View.GONE);
			} else {
				populated=true;
				sentInvitationList.setVisibility(View.VISIBLE);
				mySentInvitationHeader.setVisibility(View.VISIBLE);
				mySentInvitationHeader.setText(String.format("%1$s (%2$d)",getString(R.string.sent_invitation),sentInvitationGames.size()));
				for (int i = 0; i < sentInvitationGames.size(); i++) {
					// Sent invitations use the sent-invitation layout and get no click or context
					// listener.
					View view = createGameView(sentInvitationGames.get(i), true);
					sentInvitationList.addView(view, layoutParams);
					sentInvitationList.requestFocus();
				}
			}
			if(!populated){
				startNewGameText.setVisibility(View.VISIBLE);
				startNewGameText.setText(getString(R.string.start_new_game));
			}else{
				startNewGameText.setVisibility(View.GONE);
			}
		}catch(Exception e){
			if(AppConstants.LOGGING_ENABLED){
				e.printStackTrace();
			}
 		}
		// final cleanup
		theirTurnGames.clear();
		yourTurnGames.clear();
		finishedGames.clear();
		invitationGames.clear();
		randomRequestViews.clear();
		sentInvitationGames.clear();
	}
	private void initBannerListener() {
		// Built only once; later calls keep the same instance, which initAds hands to
		// AdController.
		if(bannerListener==null){
			if(AppConstants.LOGGING_ENABLED){
				Log.d(LOG_TAG,"New WBGBannerListener");
			}
			bannerListener=new AdBannerListener() {
				private boolean bannerLoaded=false;
				
				/**
				 * Called when the banner is closed.
				 */
				@Override
				public void onClose() {
					if(AppConstants.LOGGING_ENABLED){
						Log.d(LOG_TAG,"WBGBannerListener.onClose");
					}
					bannerLoaded=false;
					if(AppConstants.LOGGING_ENABLED){
						Log.d(LOG_TAG,"loadBanner onClose");
					}
					// On close the AdController banner slides away and the wbgBanner takes its
					// place again; the AdController banner is then cleared and requested anew for
					// the next cycle.
					hideBanner();
					// bring the WBG banner back
					resumeBannerAd();
					// reload the banner
					AdController.getInstance().clearBanner();
					AdController.getInstance().loadBanner(GamesActivity.this);
					bannerPlaying=false;
				}
				@Override
				public void onFailedLoad(final String reason){
					if(AppConstants.LOGGING_ENABLED){
						Log.d(LOG_TAG,"WBGBannerListener.onFailedLoad");
					}
					// A failed load leaves the wbgBanner as the visible ad.
					bannerPlaying=false;
					hideBanner();
					resumeBannerAd();
				}
				@Override
				public void onLoaded(final AdBannerBase banner) {
					if(AppConstants.LOGGING_ENABLED){
						Log.d(LOG_TAG,"WBGBannerListener.onLoaded");
					}
					bannerLoaded=true;
					try{
						// only show one ad, no need to have double
						pauseBannerAd();
						bannerPlaying=false;
						// add the banner to the container and slide it up
						banner.setAdViewToRoot(bannerContainer);
						// The loaded banner is placed in bannerContainer and slid up in front of
						// the content; if any step throws, the failure is only logged.
						bannerContainer.setVisibility(View.VISIBLE);
						bannerContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.banner_move_up));
						bannerContainer.bringToFront();
					}catch(Exception e){
						if(AppConstants.LOGGING_ENABLED){
							e.printStackTrace();
						}
						if(AppConstants.LOGGING_ENABLED){
							Log.d(LOG_TAG,"loadBanner onLoaded krash");
						}
						bannerLoaded=false;
					}
				}
				@Override
				public void onLoading(){
					if(AppConstants.LOGGING_ENABLED){
						Log.d(LOG_TAG,"WBGBannerListener.onLoading");
					}
				}
				
				@Override
				public void onMediaStarted() {
					// Marks media as running so onBackPressed closes the banner first.
					bannerPlaying=true;
					if(AppConstants.LOGGING_ENABLED){
						Log.d(LOG_TAG,"WBGBannerListener.onMediaStarted");
					}
				}
				
			};
		}
	}
	private void rejectInvitation(final int gameId) {
		// Any reply, whatever its text, triggers a full refresh, and errors are ignored.
		GameService.rejectInvitation(
				this, 
				PreferenceManager.getDefaultSharedPreferences(this).getString("email",""),
				PreferenceManager.getDefaultSharedPreferences(this).getString("password",""),
				String.valueOf(gameId),
				new ResponseCallback() {
					@Override
					public void onResponse(final String response) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								refreshGameList(true);
								
							}
						});
					}
					@Override
					public void onError(ServerError error) {}
				}
				);
	}
	/*
	 * Shows the player's level and progress from a STAT line.
	 * */
	private void updateLevelProgress(final String userStats) {
		// drop if activity is done
		if(isFinishing()){
			// Level data from a STAT line is applied only while the screen is alive.
			return;
		}
		playerLevel = new UserStats(userStats);
		String levelLabel="";
		int currentLevel=playerLevel.getLevel();
		float points=playerLevel.getTotalScore();
		float levelTotalValue=0;
		float levelCurrentValue=0;
		// Each level has a fixed bar maximum and a points offset, and the bar shows the total
		// score minus the offset. For example, level 2 with a score of 500 gives max 699 and
		// progress 200, a ratio of about 0.286 shown as 29%.
		switch(currentLevel){
		case 1:
			levelTotalValue=299;
			levelCurrentValue=points-0;
			break;
		case 2:
			levelTotalValue=699;
			levelCurrentValue=points-300;    	 
			break;
		case 3:
			levelTotalValue=999;
			levelCurrentValue=points-1000; 
			break; 
		case 4:
			levelTotalValue=2999;
			levelCurrentValue=points-2000; 
			break;
		case 5:
			levelTotalValue=4999;
			levelCurrentValue=points-5000;
			break;
		}
		// show the new app badge next to the back button
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("android_new_app", 0)==1){
			messageCounterIcon.setImageDrawable(DrawableCache.getInstance().getDrawable(getApplicationContext(), "notification_one"));
			DisplayMetrics displayMetrics=AppUtils.getDisplayMetrics(GamesActivity.this);
			RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) messageCounterIcon.getLayoutParams();
			// The margins place the 30 dp badge relative to the back button's current edges; at
			// density 2.0 it is 60 by 60 pixels, starting 20 pixels left of the button's right
			// edge and 10 above its top.
			layoutParams.setMargins((int)(backButton.getRight()-(10*displayMetrics.density)), (int)(backButton.getTop()-(5*displayMetrics.density)), (int)(backButton.getRight()+(30*displayMetrics.density)), (int)(backButton.getTop()+(30*displayMetrics.density)));
			layoutParams.width=(int) (30*displayMetrics.density);
			layoutParams.height=(int) (30*displayMetrics.density);
			messageCounterIcon.setLayoutParams(layoutParams);
			messageCounterIcon.requestLayout();
			messageCounterIcon.setVisibility(View.VISIBLE);
		}else{
			messageCounterIcon.setVisibility(View.INVISIBLE);
		}
		currentTitle.setText(String.format(getString(R.string.current_title_format), currentLevel, playerLevel.getCurrentTitle()));
		// The bar is driven by the raw values, while the text below shows their ratio.
		levelProgressBar.setMax((int)levelTotalValue);
		float  percentage    = levelCurrentValue / levelTotalValue;
		levelProgressBar.setProgress((int)levelCurrentValue);
		levelLabel=String.format(getString(R.string.level_progress_label_format), currentLevel);
		levelProgressLabel.setText(levelLabel);
		// Level 6 is the last: the label reads no more levels, the text shows total points, and
		// the bar is filled and then hidden.
		if(currentLevel==6){
			levelProgressLabel.setText(getString(R.string.no_more_levels));
			levelProgressText.setText(String.format(getString(R.string.points), (int)points));
			levelProgressBar.setMax(100);
			levelProgressBar.setProgress(100);
			levelProgressBar.setVisibility(ProgressBar.INVISIBLE);
		}else{
			levelProgressText.setText(String.format("%.0f%%", percentage * 100));
		}
	}
	private void blockUser(final String opponentName, final String opponentKey) {
		AccountService.blockUser(this,
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
			opponentKey,
			new ResponseCallback() {
				@Override
				public void onResponse(final String response) {
					// Checked on the network callback and again on the main thread, since the
					// activity can finish between the two.
					if(isFinishing()){
						return;
					}
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// drop if activity is done
							if(isFinishing()){
								return;
							}
							// Reply codes: 3 means no such player, 1 or 2 success followed by a
							// list refresh, and 4 a refusal because active games exist; any other
							// reply shows nothing.
							if (response.equals("3")) {
								String title = GamesActivity.this.getString(R.string.no_such_player);
								String body = String.format(getString(R.string.player_is_not_register), opponentName);
								AppUtils.showAlert(GamesActivity.this, title, body);
							} else if (response.equals("2") || response.equals("1")) {
								String title=getString(R.string.succeeded);
								String body=String.format(getString(R.string.player_has_been_added_to_your_blocklist),
										opponentName);
								AppUtils.showAlert(GamesActivity.this,title,body);
								refreshGameList(true);
							} else if(response.equals("4")){
								String title = GamesActivity.this.getString(R.string.active_games_present);
								String body = GamesActivity.this.getString(R.string.you_cannot_block_active_games);
								AppUtils.showAlert(GamesActivity.this, title, body);
							}
						}
					});
				}
				@Override
				public void onError(ServerError error) {}
			}
		);
	}
	private void deleteGame(final int gameId) {
		// The list is refreshed after any reply; errors are ignored and trigger no refresh.
		GameService.deleteGame(this,
			PreferenceManager.getDefaultSharedPreferences(this).getString("email",""),
				PreferenceManager.getDefaultSharedPreferences(this).getString("password",""),
			String.valueOf(gameId),
			new ResponseCallback() {
				@Override
				public void onResponse(final String response) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							refreshGameList(true);
						}
					});
				}
				@Override
				public void onError(ServerError error) {}
			}
		);
	}
	private void inviteToRematch(final String opponentEmail) {
		// Reply 1 shows a toast, 2 an unknown-player alert and 4 the game-limit alert; other
		// replies show nothing, and the list is not refreshed.
		GameService.sendInvitation(this,
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
			opponentEmail,
				new ResponseCallback() {
					@Override
					public void onError(ServerError error) {}
					@Override
					public void onResponse(final String response) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// drop if activity is done
								if(isFinishing()){
									return;
								}
								String message;
								String title;
								if (response.equals("1")) {
									AppUtils.showToast(getApplicationContext(), getString(R.string.game_invitation_was_sent));
								} else if (response.equals("2")) {
									title = "Unknown Player";
									message = "Could not find information about the other player.";
									AppUtils.showAlert(GamesActivity.this, title, message);
								} else if (response.equals("4")) {
									title = GamesActivity.this.getString(R.string.invite);
									message = GamesActivity.this.getString(R.string.you_cannot_start_anymore_games);
									AppUtils.showAlert(GamesActivity.this, title, message);
								}
							}
						});
					}
				}
		);
	}
	private View createRandomGameView() {
		// Random request rows only get their avatar sized like game rows; no tag, image or
		// listener is set on them.
		View view = inflater.inflate(R.layout.request_randomgame_layout, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.playerimage);
		ViewGroup.LayoutParams layoutParams=imageView.getLayoutParams();
		DisplayMetrics displayMetrics=AppUtils.getDisplayMetrics(GamesActivity.this);
		double factor=1;
		if(AppUtils.isXLargeScreen(getApplicationContext())){
			factor = 1.2;
		}else if(AppUtils.isLargeScreen(getApplicationContext())){
			factor = 1.1;
		}
		layoutParams.height=(int) ((60*displayMetrics.density)*factor);
		layoutParams.width=(int) ((60*displayMetrics.density)*factor);
		imageView.setLayoutParams(layoutParams);
		return view;
	}
	private void openUserStats(final String email, final String nickname) {
		// The stats screen opens through an implicit action string with email and nickname as
		// extras; both the own-profile tap and the context menu use it.
		Intent intent=new Intent("com.ralnovio.reversiworld.activity.USER_STATS");
		intent.putExtra("USER_EMAIL", email);
		intent.putExtra("USER_NICKNAME", nickname);
		startActivity(intent);
	}
	private boolean checkAccountVerification() {
		// we have missing settings this shall always be set
		if(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email","").equals("") || PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("password","").equals("")){
			// Missing credentials end the screen and return false, and onResume then hides the
			// window.
			finish();
			return false;
		}
		// Otherwise a server check runs at most once per account_verification_min minutes, 15 by
		// default; with the default and a last check 20 minutes ago, a new one starts.
		int checkIn=PreferenceManager.getDefaultSharedPreferences(this).getInt("account_verification_min",15);
		long lastVerification=PreferenceManager.getDefaultSharedPreferences(this).getLong("last_account_verification",0L);
		if(DateUtils.hasMinutesPassed(lastVerification, checkIn)){
			SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if(AppConstants.LOGGING_ENABLED){
				Log.d(LOG_TAG,"checkAppValidation");
				Log.d(LOG_TAG,"account_verification_min: "+checkIn);
				Log.d(LOG_TAG,"last_account_verification: "+lastVerification);
			}
			SharedPreferences.Editor editor = defPreference.edit();
			// The time is stored before the request is sent, so an unanswered or failing check is
			// not retried until the interval passes again.
			editor.putLong("last_account_verification", System.currentTimeMillis());
			editor.commit();
			AccountService.verifyAccount(this,
				PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("email",""),
				PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("password",""),
				new ResponseCallback() {
					@Override
					public void onError(ServerError error) {}
					@Override
					public void onResponse(final String response) {
						if(mainHandler==null){
							finish();
						}else{
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// A reply of exactly two |-separated fields refreshes the
									// stored email, lowercased, and the nickname; any other reply
									// finishes the activity.
									String[] values=response.split("\\|");
									// verified, store keys
									if(values.length==2){
										SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
										SharedPreferences.Editor editor = defPreference.edit();
										editor.putString("email", values[0].toLowerCase());
										editor.putString("nickname", values[1]);
										editor.commit();
									}else{
										finish();
									}
								}
							});
						}
					}
				}
			);
		}
		// True is returned while the check is still running; a rejection finishes the screen later
		// from the callback.
		return true;
	}
	/**
	 * Local game limit of 20, 50 or 100 active games.
	 *
	 * @return true if game count is ok and false if not allowed more games
	 */
	private boolean checkGameLimit() {
		// The last matching rule wins: 20 by default, 50 with premiumApp, and 100 for unlimited
		// accounts or hundredgames. For example, with premiumApp set, neither 100 rule matching
		// and activeGameCount at 50, the alert shows and false is returned.
		int limit=20;
		// premium allows 50
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)){
			limit=50;
		}
		// 100 membership
		if(AppUtils.isUnlimitedAccount(PreferenceManager.getDefaultSharedPreferences(this).getString("email",""))){
			limit=100;
		}
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hundredgames", false)){
			limit=100;
		}
		if(activeGameCount>=limit){
			StringBuilder builder = new StringBuilder();
			builder.append(String.format(getString(R.string.we_are_sorry), limit));
			// The free-version sentence is appended only when neither premiumApp nor hundredgames
			// is set.
			if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)){
				if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("hundredgames", false)){
					builder.append(" ");
					builder.append(getString(R.string._in_the_free_version));
				}
			}
			String title = getString(R.string.reversi_world);
			String body = builder.toString();
			AppUtils.showAlert(GamesActivity.this, title, body);
			return false;
		}
		return true;
	}

	/** having wbg banners */
	private void initBannerAd() {
			// Creates the wbgBanner inside its container but keeps the container invisible; a
			// later resumeBannerAd call makes it visible.
			wbgBanner = new WbgBannerAd(this);
			wbgBanner.setAdViewToRoot(wbgBannerContainer);
			wbgBannerContainer.setVisibility(View.INVISIBLE);
	}
	private void fetchServerMessages() {
		// Errors are ignored; the reply is read line by line on the main thread and updates chat
		// counts and the update notice.
		AccountService.fetchMessages(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString("email",""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("allow_http", false),
				new ResponseCallback() {
					@Override
					public void onError(final ServerError error) {
						// not using it here, no interest
					}
					@Override
					public void onResponse(final String response) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								try{
									int messageCount;
									String opponentKey;
									String version;
									String[] data;
									String[] lines = response.split("\\n");
									for (int i = 0; i < lines.length; i++) {
										// Each line is read as a seven-letter type, one separator
										// character, then the info; an exception on any line ends
										// the loop, since the try encloses the whole loop.
										String type = lines[i].substring(0,7);
										String info = lines[i].substring(8);
										if (type.equals("MESSAGE")) {
											data = info.split("\\|");
											// MESSAGE info holds the opponent key and unread
											// count; the count goes into IntCache only when chat
											// is enabled, and createGameView reads it on the next
											// rebuild.
											if(data.length==2){
												opponentKey=data[0];
												messageCount=Integer.parseInt(data[1]);
												if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("chat", false)){
													IntCache.getInstance().put(opponentKey, messageCount);
												}
											}
										} else if (type.equals("VERSION")) {
											data = info.split("\\|");
											if(AppConstants.LOGGING_ENABLED){
												Log.d(LOG_TAG,"response: "+info);
											}
											if(data.length==2){
												version=data[1];
												PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
												// A negative comparison means the installed
												// versionName is older than the server's version,
												// which shows the update notice.
												if(AppUtils.compareVersions(pInfo.versionName, version)<0) {
													AppUtils.showUpdateNotice(GamesActivity.this,getString(R.string.you_need_to_download_an_update));
												}
											}
										}
									}
								}catch(StringIndexOutOfBoundsException e) {
									if(AppConstants.LOGGING_ENABLED){
										e.printStackTrace();
									}
								}catch(Exception e2){
									if(AppConstants.LOGGING_ENABLED){
										e2.printStackTrace();
									}
								}
							}
						});
					}
				}
		);
	}
	private void hideBanner(){
		// purchased apps should not call this
		if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)){
			// Premium installs have no banner containers, so there is nothing to animate.
			return;
		}
		// The container slides down and becomes invisible only when the animation ends; its views
		// stay attached.
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.banner_move_down);
		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(final Animation animation) {
				// hide the container once it has slid down
				bannerContainer.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {}
			@Override
			public void onAnimationStart(final Animation animation) {}
		});
		bannerContainer.startAnimation(anim);
	}
	// only called for apps that are not premium
	private void initAds(){
		// A loading dialog covers setup; if showing it fails, setup still continues.
		ProgressDialog progress=new ProgressDialog(this);
		try{
			progress.setMessage(getString(R.string.loading));
			progress.show();
		}catch(Exception e){
			if(AppConstants.LOGGING_ENABLED){
				e.printStackTrace();
			}
		}
		// initiate the banners
		resumeBannerAd();
		// The resumeBannerAd call above ran while wbgBanner was still null, so it created the
		// banner with its container hidden. Any exception in the steps below closes the dialog and
		// shows the connection error.
		try {
			// MobileAds is initialized with an empty completion listener, and the banner load
			// below is requested without waiting for it.
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});
			LocationHelper.getInstance().startLocating(this, 0);
			// banner callbacks, then load the ads
			initBannerListener();
			AdController.getInstance().setBannerListener(bannerListener);
			AdController.getInstance().loadBanner(this);
			// we loaded ads
			try{
				if(progress.isShowing()){
					progress.dismiss();
				}
			}catch(Exception e1){
				if(AppConstants.LOGGING_ENABLED){
					e1.printStackTrace();
				}
			}
		}catch(Exception e){
			if(AppConstants.LOGGING_ENABLED){
				e.printStackTrace();
			}
			// destroy progress
			try{
				if(progress.isShowing()){
					progress.dismiss();
				}
			}catch(Exception e1){
				if(AppConstants.LOGGING_ENABLED){
					e1.printStackTrace();
				}
			}
			AppUtils.showConnectionError(this);
		}
	}
	private void pauseBannerAd() {
		// Only the wbgBanner is paused and hidden; the AdController banner's onLoaded calls this
		// so the two do not show together.
		if(wbgBanner!=null){
			Log.d(LOG_TAG,"Pause wbgBanner");
			wbgBanner.pause();
			wbgBannerContainer.setVisibility(View.INVISIBLE);
		}
	}
	private void playElevatorSound() {
		// play only if the sound setting is on
		if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sound", false)){
			// The sound preference defaults to false, so nothing plays until it is enabled.
			return;
		}
		try {
			// soundPlayer is null after onDestroy, so it is rebuilt on demand; an OutOfMemoryError
			// or any exception while loading or playing is swallowed.
			if (soundPlayer == null) {
				soundPlayer = new SoundPlayer();
				soundPlayer.initialize(getBaseContext());
				soundPlayer.loadSound(SOUND_ELEVATOR_ID, R.raw.elevator);
			}
			soundPlayer.playSound(SOUND_ELEVATOR_ID);
		} catch (OutOfMemoryError ignored) {} catch (Exception ignored) {}
	}
	/** WBG banner ads */
	private void resumeBannerAd() {
		// An existing wbgBanner is resumed and slid up into view; without one, initBannerAd
		// creates it hidden, so the first call never shows it.
		if(wbgBanner != null){
			Log.d(LOG_TAG,"Resume wbgBanner");
			wbgBanner.resume();
			wbgBannerContainer.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.banner_move_up));
			wbgBannerContainer.setVisibility(View.VISIBLE);
		}else{
			initBannerAd();
		}
	}
	private void checkConfiguration() {
		// check settings each 60 minutes by default
		int checkIn=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("config_refresh_min",60);
		long lastDownload=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("latestConfigurationDownload",0L);
		// Returns early until config_refresh_min minutes have passed since
		// latestConfigurationDownload; this method does not write that time itself.
		if(!DateUtils.hasMinutesPassed(lastDownload, checkIn)){
			return;
		}
		AccountService.fetchConfiguration(this,
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
					new ResponseCallback() {
						@Override
						public void onError(final ServerError error) {
							// A failed configuration fetch finishes the activity.
							finish();
						}
						@Override
						public void onResponse(final String response) {
							if(mainHandler==null){
								finish();
								return;
							}
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(isFinishing()){
										return;
									}
									boolean banned=false;
									// ConfigStore saves the reply before the blocked flag and the
									// banned version list are read back from the default
									// preferences.
									ConfigStore.saveConfig(getApplicationContext(),response);
									SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									SharedPreferences.Editor editor = store.edit();
									// This account have been banned
									if(store.getBoolean("blocked",false)){
										// A blocked account loses all stored preferences,
										// credentials included, and is sent to the login screen.
										editor.clear();
										editor.commit();
										startActivity(new Intent("com.ralnovio.reversiworld.activity.LOGIN"));
										finish();
										return;
									}
									// is_banned_version is reset to false first, so a version no
									// longer on the list stops being flagged.
									editor.putBoolean("is_banned_version",banned);
									String bannedList=store.getString("banned_version_list","");
									// Entries are "|"-separated and compared part by part for
									// equality. For example, an installed "2.5" matches a listed
									// "2.5.0" but not "2.50". Empty entries are skipped.
									String[] values= bannedList.split("\\|");
									//applying values
									if(values.length>0){
										try {
											PackageInfo pInfo=getPackageManager().getPackageInfo(getPackageName(), 0);
											for(String value:values){
												if(!value.equals("")){
													if(AppUtils.compareVersions(pInfo.versionName, value)==0){
														banned=true;
														editor.putBoolean("is_banned_version", banned);
														break;
													}
												}
											}
										} catch (PackageManager.NameNotFoundException e) {
											if(AppConstants.LOGGING_ENABLED){
												e.printStackTrace();
											}
											AppUtils.showErrorDialog(GamesActivity.this,getString(R.string.reversi_world),"An error have occurded while loading data. Please try later.");
											return;
										}
									}
									editor.commit();
									// this version is banned
									if(store.getBoolean("is_banned_version",false)){
										AppUtils.showAlertMessage(GamesActivity.this,getString(R.string.you_need_to_download_an_update));
									}
								}
							});
						}
					});
	}
	/**
	 * Polls the game list every 20 seconds.
	 */
	private void startGameListTimer(){
		// Cancels any previous task and timer before scheduling, so repeated calls from onResume
		// and onRefresh keep a single poller.
		if(refreshTask!=null){
			refreshTask.cancel();
			refreshTask=null;
		}
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer.purge();
		}
		refreshTimer=null;
		refreshTimer = new Timer();
		// The Handler binds to the calling thread's looper, the main thread for onResume and
		// onRefresh, so the tick body runs there while the TimerTask itself runs on the timer
		// thread.
		final Handler handler = new Handler();
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				// paused is checked on the timer thread and again after the post, since the screen
				// can pause in between.
				if(paused){
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						try{
							if(paused){
								return;
							}	
							// shutdown the update
							if(isFinishing()){
								refreshTask.cancel();
								return;
							}
							// Premium apps always fetch configuration, messages and the game list.
							// Free apps reuse the cached list while gameupdate_time is within the
							// window of 5 minutes.
							if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp",false)){
								// always do a full game list update
								checkConfiguration();
								// Configuration, messages and the list are requested in parallel;
								// each callback posts its own work to the main thread.
								fetchServerMessages();
								refreshGameList(firstLoad);		
							}else{
								if(!DateUtils.hasMinutesPassed(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("gameupdate_time", 0L),5)){
									if(AppConstants.LOGGING_ENABLED){
										System.out.println("Reuse old gamelist.");
									}
									LocalStore store=new LocalStore();
									String items=store.load(getApplicationContext(), "gameList");
									// items is null when nothing was stored under gameList, and a
									// full fetch runs as for premium installs.
									if(items==null){//not having any data at all
										if(AppConstants.LOGGING_ENABLED){
											System.out.println("Did not have any old list.");
										}
										checkConfiguration();
										fetchServerMessages();
										refreshGameList(firstLoad);
									}else{// have a local copy stored
										String[] values=items.split("\\n");
										if(values.length>0){
											populateGameLists(values);
										}
									}
								}else{
									if(AppConstants.LOGGING_ENABLED){
										System.out.println("Load new gamelist.");
									}
									fetchServerMessages();
									refreshGameList(firstLoad);
								}
							}
							// Reached after either path, so only the first tick after onCreate
							// passes firstLoad as true.
							firstLoad=false;
						}catch(Exception e){}
					}
				});			
			}
		};
		// The first tick runs at once and then every 20000 ms; with scheduleAtFixedRate, ticks
		// delayed on the timer thread run in quick succession to keep the rate.
		refreshTimer.scheduleAtFixedRate(refreshTask, 0, 20000L);
	}
	// listeners
	private class FinishedGameMenuListener implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuinfo) {
			// Stores the touched row's entry in selectedGameId, selectedGameResult and
			// selectedGame before inflating the finished-game menu; onContextItemSelected reads
			// them.
			MenuInflater inflater = getMenuInflater();
			PlayerEntry player = (PlayerEntry)v.getTag();
			selectedGameId=player.getGameId();
			selectedGameResult=player.getResult();
			selectedGame=player;
			menu.setHeaderTitle(String.format(getString(R.string.finished_game_against_player), player.getOpponentName()));
			inflater.inflate(R.menu.gameoverview_finished_context, menu);
		}
	}

	private class TheirTurnMenuListener implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuinfo) {
			// Works like the finished-game listener, but uses the their-turn menu and the
			// active-game title.
			MenuInflater inflater = getMenuInflater();
			PlayerEntry player = (PlayerEntry)v.getTag();
			selectedGameId=player.getGameId();
			selectedGame=player;
			menu.setHeaderTitle(String.format(getString(R.string.active_game_against_player), player.getOpponentName()));
			inflater.inflate(R.menu.gameoverview_theirturn_context, menu);
		}
	}

	private class MyTurnMenuListener implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuinfo) {
			// Works like the their-turn listener, but inflates the your-turn menu.
			MenuInflater inflater = getMenuInflater();
			PlayerEntry player = (PlayerEntry)v.getTag();
			selectedGameId=player.getGameId();
			selectedGame=player;
			menu.setHeaderTitle(String.format(getString(R.string.active_game_against_player), player.getOpponentName()));
			inflater.inflate(R.menu.gameoverview_myturn_context, menu);
		}
	}

	private class GameClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the game screen for the tapped row, passing its id as gameID.
			PlayerEntry game=(PlayerEntry)v.getTag();
			Intent intent=new Intent("com.ralnovio.reversiworld.activity.REVERSIGAME");
			intent.putExtra("gameID", game.getGameId());
			startActivity(intent);
		}
	}

	private class InvitationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final PlayerEntry invitation = (PlayerEntry) v.getTag();
			// Reset to 0 to match the preselected first item, so OK without a new selection
			// accepts the invitation.
			pendingMenuChoice=0;
			AlertDialog.Builder builder=new AlertDialog.Builder(GamesActivity.this);
			builder.setTitle(R.string.game_invitation);
			builder.setIcon(R.drawable.ic_launcher);
			CharSequence[] items=new CharSequence[4];
			items[0]=getString(R.string.accept_invitation);
			items[1]=getString(R.string.reject_invitation);
			items[2]=getString(R.string.block_user);
			items[3]=getString(R.string.view_user_profile);
			// Picking an item only records its index; nothing runs until OK.
			builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					pendingMenuChoice = which;
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 // The entry is captured from the tapped row, so the action applies to that
					 // invitation even if the lists are rebuilt while the dialog is open.
					 handleInvitationChoice(pendingMenuChoice, invitation);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	private class AvatarLoadListener implements ImageLoader.ImageLoadListener {
		@Override
		public void onImageFailed(final String key) {}

		@Override
		public void onImageLoaded(final String key) {
			// Failed loads change nothing, so the placeholder from createGameView stays.
			// Successful loads are posted to the main thread, and every list except random
			// requests is searched for rows of the loaded opponent.
			updateHandler.post(new Runnable() {
				@Override
				public void run() {
					// drop if activity is done
					if(isFinishing()){
						return;
					}
					refreshAvatarsInList(sentInvitationList, key);
					refreshAvatarsInList(invitationList, key);
					refreshAvatarsInList(yourTurnList, key);
					refreshAvatarsInList(theirTurnList, key);
					refreshAvatarsInList(finishedList, key);
				}
			});
		}
	}
	/**
	 * Called when the user pulls the list down to refresh.
     */
	@Override
    public void onRefresh() {
		// A pull starts a refresh only when lasttime_gamelist_updated is 10 minutes old. Otherwise
		// the spinner just runs until the delayed reset below.
		long lastUpdate=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("lasttime_gamelist_updated", 0L);
		// The refresh text shows on every pull, whether or not a refresh starts.
		refreshText.setVisibility(View.VISIBLE);
		// check out if I shall do the update
		if(DateUtils.hasMinutesPassed(lastUpdate, 10)){
			// Restarting the timer makes its first tick run at once, which fetches or reuses the
			// stored list by the usual tick rules.
			startGameListTimer();
			SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = defPreference.edit();
			editor.putLong("lasttime_gamelist_updated", System.currentTimeMillis());
			editor.commit();
		}
		Handler refreshHandler=new Handler();
		// After 3000 ms the spinner stops and the text hides, whether or not the fetch has
		// returned.
		refreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()){
					return;
				}
				swipeRefreshLayout.setRefreshing(false);
				refreshText.setVisibility(View.GONE);
			}
		}, 3000);
	}
}
