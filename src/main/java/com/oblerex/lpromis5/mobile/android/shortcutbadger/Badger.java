package com.oblerex.lpromis5.mobile.android.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

/**
 * Interface used to do executeBadge
 */
public interface Badger {
	/**
	 * Implementations report failure by throwing ShortcutBadgeException rather than returning a
	 * status.
	 */
	void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

	List<String> getSupportLaunchers();
}
