/*
 * Loads drawable resources by entry name from the app's drawable folder and keeps them in one
 * process-wide LRU memory cache weighed against a sixth of the maximum heap. The string constants
 * are those entry names, passed to getDrawable by callers such as BitmapCache and RankingRowViews
 * for the user icon. The first getDrawable for a name resolves it through Resources.getIdentifier
 * and stores the result, and later calls return that same object until it is evicted or clearCache
 * runs. roundCorners stands apart: it returns a copy of a bitmap with transparent rounded corners.
 */
package com.ralnovio.reversiworld.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

import com.ralnovio.reversiworld.AppConstants;

/**
 * Each constant must match a drawable resource entry name exactly, since getDrawable builds the
 * lookup from it unchanged; a name with no matching resource makes getDrawable return null.
 */
public final class DrawableCache {
    public static final String chatBackground = "chatbackground";
    public static final String background = "background";

    public static final String square = "square";
    public static final String whiteBrick = "white_brick";
    public static final String blackBrick = "black_brick";
    public static final String settingsAccount = "settings_account";
    public static final String settingsUpgrade = "settings_upgrade";
    public static final String settingsFriends = "settings_friends";
    public static final String settingsOther = "settings_other";
    public static final String buttonBack = "button_back";
    public static final String buttonBackDown = "button_back_down";
    public static final String buttonChat = "button_chat";
    public static final String buttonChatDown = "button_chat_down";
    public static final String gradient = "gradient";
    public static final String menuBg = "menu_bg";
    public static final String whiteFaded = "white_faded";
    public static final String blackFaded = "black_faded";
    public static final String chatBubbleLeft = "chat_bubble_left";
    public static final String chatBubbleRight = "chat_bubble_right";
    public static final String chatBubbleLeftNine = "chat_bubble_left_nine";
    public static final String chatBubbleRightNine = "chat_bubble_right_nine";
    public static final String topMenuPlay = "buttons_topmenu_play";
    public static final String topMenuRankings = "buttons_topmenu_rankings";
    public static final String topMenuSettings = "buttons_topmenu_settings";
    public static final String topMenuUpgrade = "buttons_topmenu_upgrade";
    public static final String plus = "plus";
    public static final String buttonMenu = "button_menu";
    public static final String buttonMenuDown = "button_menu_down";
    public static final String lock = "lock";
    public static final String scoreboardShadow = "scoreboard_shadow";
    public static final String logo = "logo480x225";
    public static final String gameboard = "gameboard";
    public static final String messageIndicator = "message_indicator";
    public static final String possibleDraw = "possible_draw";
    public static final String possibleDrawDown = "possible_draw_down";
    public static final String possibleDrawTop = "possible_draw_top";
    public static final String possibleDrawTopDown = "possible_draw_top_down";
    public static final String blackBrickScore = "black_brick_score";
    public static final String whiteBrickScore = "white_brick_score";
    public static final String invitePlayer = "invite_player";
    public static final String randomPlayer = "random_player";
    public static final String world = "world";
    /**
     * Serves as the fallback avatar in BitmapCache.setAvatarInList and in both RankingRowViews row
     * builders.
     */
    public static final String userIcon = "user";
    public static final String tableMoreArrow = "table_more_arrow";
    public static final String trophy = "trophy";
    public static final String userInfo = "user_info";
    public static final String moreGames = "more_games";
    public static final String notificationOne = "notification_one";
    public static final String newStar = "newstar";
    public static final String infoIcon = "info_icon";
    public static final String help = "help";
    public static final String facebookIcon = "facebook_icon";
    public static final String facebookSmallerIcon = "facebook_smaller_icon";
    public static final String twitter = "twitter";
    public static final String websiteLogo = "yatzyworldcom";
    public static final String blockedUser = "blocked_user";
    public static final String check = "check";
    public static final String checkSquare = "check_square";
    public static final String game_logo = "game_logo";
    public static final String arrowLeft = "arrow_left";
    public static final String arrowRight = "arrow_right";
    public static final String arrowLeftRed = "arrow_left_red";
    public static final String arrowRightRed = "arrow_right_red";
    public static final String arrowLeftHeld = "arrow_left_held";
    public static final String arrowRightHeld = "arrow_right_held";
    public static final String arrowLeftRedHeld = "arrow_left_red_held";
    public static final String arrowRightRedHeld = "arrow_right_red_held";
    /**
     * brick0 to brick10 and brickAlt1 to brickAlt5 name different entries, such as brick_1 against
     * brick1, so the two sets cannot stand in for each other.
     */
    public static final String brick0 = "brick_0";
    public static final String brick1 = "brick_1";
    public static final String brick2 = "brick_2";
    public static final String brick3 = "brick_3";
    public static final String brick4 = "brick_4";
    public static final String brick5 = "brick_5";
    public static final String brick6 = "brick_6";
    public static final String brick7 = "brick_7";
    public static final String brick8 = "brick_8";
    public static final String brick9 = "brick_9";
    public static final String brick10 = "brick_10";
    public static final String brickAlt1 = "brick1";
    public static final String brickAlt2 = "brick2";
    public static final String brickAlt3 = "brick3";
    public static final String brickAlt4 = "brick4";
    public static final String brickAlt5 = "brick5";
    public static final String newGame1 = "newgame_1";
    public static final String newGame2 = "newgame_2";
    public static final String newGame3 = "newgame_3";
    public static final String newGame4 = "newgame_4";
    public static final String newGame5 = "newgame_5";
    public static final String newGame6 = "newgame_6";
    public static final String newGame7 = "newgame_7";
    public static final String findPlayer = "find_player";
    public static final String opponentMove1 = "opponentmove1";
    public static final String opponentMove2 = "opponentmove2";
    public static final String opponentMove3 = "opponentmove3";
    public static final String opponentMove4 = "opponentmove4";
    public static final String opponentMove5 = "opponentmove5";
    public static final String opponentMove6 = "opponentmove6";
    public static final String opponentMove7 = "opponentmove7";
    public static final String opponentMove8 = "opponentmove8";
    public static final String opponentMove9 = "opponentmove9";
    public static final String opponentMove10 = "opponentmove10";

    /**
     * Read once when the single instance is built; field initializers run before the constructor
     * body, so cacheSize is set when the cache is created.
     */
    final int maxCacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/6th of the available memory for this memory cache.
    final int cacheSize = maxCacheKb / 6;

    /**
     * Static yet assigned by the private constructor, which runs once from the static block, so
     * every caller shares this cache.
     */
    private static LruCache<String, Drawable> drawableCache;

    private static final DrawableCache instance;

    private static final String drawablePrefix = "drawable/";
    private static final String drawableXhdpiPrefix = "drawable-xhdpi/";
    private static final String drawableType = "drawable";
    private static final String drawableXhdpiType = "drawable-xhdpi";

    static {
        instance = new DrawableCache();
    }

    private DrawableCache() {
        drawableCache = new LruCache<String, Drawable>(
                cacheSize) {
            @Override
            protected int sizeOf(String key,
                                 Drawable value) {
                // The weight is the size in kilobytes at 4 bytes a pixel. For example, 200x100
                // gives 80000/1024 = 78. Anything under 256 pixels weighs 0 and never counts
                // against the budget.
                return value.getIntrinsicHeight()
                        * value.getIntrinsicWidth() * 4
                        / 1024;
            }
        };
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which only the inside of a rounded
     * rectangle keeps the source pixels, leaving the corners transparent; for example, radius 10
     * on a 100x100 bitmap clears a 10-pixel arc at each corner. The source bitmap is only read. A
     * null bitmap makes it return null, and a failure after the new bitmap exists returns it
     * partly drawn.
     */
    public static Bitmap roundCorners(Bitmap bitmap,
                                      int cornerRadius) {
        Bitmap clipedBitmap = null;

        try {
            // Initialize a new Bitmap to hold the rounded result
            clipedBitmap = Bitmap.createBitmap(
                    bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            // Initialize a new Canvas to draw clip bitmap
            Canvas canvas = new Canvas(clipedBitmap);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight());

            RectF rectF = new RectF(rect);

            float roundPx = cornerRadius;

            paint.setAntiAlias(true);

            // Draw a transparent Canvas
            canvas.drawARGB(0, 0, 0, 0);

            // The mask color only has to be opaque; SRC_IN keeps source pixels where the mask has
            // alpha and takes none of its color.
            int color = 0xff424242;
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx,
                    paint);

            // Order matters: the mask is drawn first in normal mode, then SRC_IN draws the source
            // only where the mask left alpha, so pixels outside the rounded rectangle stay
            // transparent.
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Exception e) {
            if (AppConstants.LOGGING_ENABLED) {
                e.printStackTrace();
            }
        }

        return clipedBitmap;
    }

    public static DrawableCache getInstance() {
        return instance;
    }

    /**
     * Returns the cached Drawable for name, or loads it on a miss. Every caller gets the same
     * object, so a change one caller makes to it, such as its bounds or alpha, is seen by the
     * others. When no resource matches, getIdentifier gives 0 and the lookup throws; null is
     * returned and nothing is cached, so each later call tries again. An OutOfMemoryError while
     * loading is handled the same way.
     */
    public Drawable getDrawable(Context context,
                                String name) {
        Drawable resource = drawableCache.get(name);
        if (resource == null) {
            try {
                // The name already carries the drawable/ type prefix, so getIdentifier resolves it
                // as a full type/entry name within the app's own package.
                resource = context.getResources()
                        .getDrawable(context.getResources()
                                .getIdentifier(
                                        drawablePrefix + name,
                                        drawableType,
                                        context.getPackageName()));
                drawableCache.put(name, resource);
            } catch (Exception ex) {
                if (AppConstants.LOGGING_ENABLED) {
                    ex.printStackTrace();
                }
            } catch (OutOfMemoryError ex) {
                if (AppConstants.LOGGING_ENABLED) {
                    ex.printStackTrace();
                }
            }
        }
        return resource;
    }

    /**
     * Drops every entry; later getDrawable calls reload from resources.
     */
    public void clearCache() {
        // Entries already handed out stay valid for the callers that hold them; only the cache's
        // references are dropped.
        drawableCache.evictAll();
    }
}
