/*
 * Stand-in for Google Play Games (sign-in, leaderboards, achievements), which no registry serves,
 * as the game's IGameCenter provider. The service's leaderboards (per category, each player's best
 * score) and achievements (per player) are held here, shared by all providers like the service's
 * own data; each provider is one local player with its own signed-in state. The provider is
 * connected between initialize and release (the activity's resume and pause); gcQueryAuth signs
 * the local player in. It answers the engine through NativeInterface.nativeGameCenterAuthCallback
 * and NativeInterfaceHelper.onGameCenterRank; the "show" screens are dialogs listing the data.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lanmenix.RSEngine.IGameCenter;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.RSEngine.NativeInterfaceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameCenterProvider implements IGameCenter {
    private static final String TAG = "GameCenterProvider";

    // category -> player -> best score
    private static final Map<String, Map<String, Long>> leaderboards = new HashMap<String, Map<String, Long>>();
    // player -> achievement id -> percentage
    private static final Map<String, Map<String, Integer>> achievements = new HashMap<String, Map<String, Integer>>();

    private final String playerName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;
    private volatile boolean signedIn = false;

    /** playerName: the local player, signed in by gcQueryAuth. */
    public GameCenterProvider(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public void initialize(Activity activity) {
        connected = true;
    }

    @Override
    public void release(Activity activity) {
        connected = false;
    }

    /** Signs the local player in; answers on the main looper (false while not connected). */
    @Override
    public void gcQueryAuth(Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    Log.i(TAG, "gcQueryAuth: not connected");
                    NativeInterface.nativeGameCenterAuthCallback(false, null, null);
                    return;
                }
                signedIn = true;
                NativeInterface.nativeGameCenterAuthCallback(true, playerName, null);
            }
        });
    }

    @Override
    public boolean isAuth(Activity activity) {
        return connected && signedIn;
    }

    /** Keeps the player's best score in the category; ignored unless signed in. */
    @Override
    public void submitScore(Activity activity, long score, String category) {
        if (!isAuth(activity)) {
            Log.i(TAG, "submitScore: not signed in");
            return;
        }
        synchronized (leaderboards) {
            Map<String, Long> board = leaderboards.get(category);
            if (board == null) {
                board = new HashMap<String, Long>();
                leaderboards.put(category, board);
            }
            Long best = board.get(playerName);
            if (best == null || score > best) {
                board.put(playerName, score);
            }
        }
    }

    /**
     * Answers the player's best score in the category and its rank (1 = highest; 1 + the players
     * with a higher best score); fails when not signed in or without a score there.
     */
    @Override
    public void requestRank(Activity activity, String category) {
        if (!isAuth(activity)) {
            NativeInterfaceHelper.onGameCenterRank(false, category, null, 0, 0);
            return;
        }
        Long best;
        int rank = 1;
        synchronized (leaderboards) {
            Map<String, Long> board = leaderboards.get(category);
            best = (board == null) ? null : board.get(playerName);
            if (best != null) {
                for (Long other : board.values()) {
                    if (other > best) {
                        rank++;
                    }
                }
            }
        }
        if (best == null) {
            NativeInterfaceHelper.onGameCenterRank(false, category, playerName, 0, 0);
        } else {
            NativeInterfaceHelper.onGameCenterRank(true, category, playerName, best, rank);
        }
    }

    /**
     * Keeps the player's highest percentage of the achievement; at its first 100% a banner (toast)
     * shows if asked for. Ignored unless signed in.
     */
    @Override
    public void submitAchievement(final Activity activity, int percentage, final String achievementId, boolean showsCompletionBanner) {
        if (!isAuth(activity)) {
            Log.i(TAG, "submitAchievement: not signed in");
            return;
        }
        boolean completed;
        synchronized (achievements) {
            Map<String, Integer> mine = achievements.get(playerName);
            if (mine == null) {
                mine = new LinkedHashMap<String, Integer>();
                achievements.put(playerName, mine);
            }
            Integer before = mine.get(achievementId);
            if (before == null || percentage > before) {
                mine.put(achievementId, percentage);
            }
            completed = percentage >= 100 && (before == null || before < 100);
        }
        if (completed && showsCompletionBanner && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Achievement unlocked: " + achievementId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Shows the player's achievements ("id: n%" lines); nothing unless signed in. */
    @Override
    public void showAchievements(Activity activity) {
        if (!isAuth(activity) || activity == null) {
            Log.i(TAG, "showAchievements: not signed in");
            return;
        }
        StringBuilder text = new StringBuilder();
        synchronized (achievements) {
            Map<String, Integer> mine = achievements.get(playerName);
            if (mine != null) {
                for (Map.Entry<String, Integer> e : mine.entrySet()) {
                    text.append(e.getKey()).append(": ").append(e.getValue()).append("%\n");
                }
            }
        }
        showDialog(activity, "Achievements", text.toString().trim());
    }

    /** Shows the category's leaderboard ("rank. player score" lines, highest first); nothing unless signed in. */
    @Override
    public void showScores(Activity activity, String category) {
        if (!isAuth(activity) || activity == null) {
            Log.i(TAG, "showScores: not signed in");
            return;
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>();
        synchronized (leaderboards) {
            Map<String, Long> board = leaderboards.get(category);
            if (board != null) {
                entries.addAll(new HashMap<String, Long>(board).entrySet());
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        StringBuilder text = new StringBuilder();
        int rank = 0;
        long previous = 0;
        for (int i = 0; i < entries.size(); i++) {
            long score = entries.get(i).getValue();
            if (i == 0 || score != previous) {
                rank = i + 1;
            }
            previous = score;
            text.append(rank).append(". ").append(entries.get(i).getKey()).append(' ').append(score).append('\n');
        }
        showDialog(activity, category, text.toString().trim());
    }

    private static void showDialog(final Activity activity, final String title, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
