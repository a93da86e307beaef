/*
 * Stand-in for com.savegame.SavesRestoringPortable, outside code of which the game shows only the
 * call made before the activity is created (see README). It has nothing to restore here.
 */
package com.savegame;

import android.content.Context;

public class SavesRestoringPortable {
    public static void DoSmth(Context context) {
    }
}
