/*
 * Holds static helpers for the effect screens. They convert dip to pixels by screen density and
 * read a boolean from the app's private preference file. They register and unregister the two
 * broadcast receivers that close a panel, and build the list of equalizer preset names that
 * pickers show. Each receiver registration has to be paired with the matching unregister call on
 * the same context.
 */
package com.almero.app.musicfx.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import com.almero.app.musicfx.R;
import com.almero.app.musicfx.common.Global;

import java.util.ArrayList;

public class Utils {

	public static float getPixel(Context context, float dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Multiplies by the display density and rounds half up. For example, 10 dip at density
		// 2.75 gives 27.5, which becomes 28.
		return Math.round(dip * scale);
	}

	public static int getPixel(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		return Math.round(dip * scale);
	}
	
	public static boolean getPreference(Context context,String type, boolean defValue){
		if(context!=null){
			SharedPreferences preference = context.getSharedPreferences("audioFxSettingPreference", Context.MODE_PRIVATE);
			// With a null context no preference is read and the given default comes back
			// unchanged.
			defValue = preference.getBoolean(type, defValue);
		}
		return defValue;	
	}	
	
	public static void registerListFinishReceiver(Context context, BroadcastReceiver listFinishListener) {
	    IntentFilter intentFilter = new IntentFilter();
	    // Both finish actions pass this filter, but the receiver decides which of them it acts on;
	    // with a null context nothing is registered.
	    intentFilter.addAction("com.almero.app.music.action.FINISH_LIST_ALL");
	    intentFilter.addAction("com.almero.app.music.action.FINISH_LIST_SEARCH_RESULT");
	    if (context != null) context.registerReceiver(listFinishListener, intentFilter);
    }	
	
	public static void registerUnMountReceiver(Context context, BroadcastReceiver unMountListener) {
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
	    // Eject broadcasts carry a file: URI, and a filter that names no data scheme never matches
	    // an intent that has data, so this line is what lets the receiver fire.
	    intentFilter.addDataScheme("file");
	    if(context !=null)  context.registerReceiver(unMountListener, intentFilter);
    }	

	
	public static void unregisterUnMountReceiver(Context context, BroadcastReceiver unMountListener){
		// unregisterReceiver throws if this receiver was not registered on this context, so calls
		// must follow a successful register.
		if(context!=null) context.unregisterReceiver(unMountListener);
	}	
	
	public static void unregisterListFinishReceiver(Context context, BroadcastReceiver listFinishListener){
		if(context!=null) context.unregisterReceiver(listFinishListener);
	}

	public static void setHapticFeedBack(View view,int type) {
		if(view!=null) 
			view.isHapticFeedbackEnabled();
	}	
	
	public static ArrayList<String> getEqualizerText(Context context, boolean isEnableUnSet, boolean isEnableUserPreset) {
		
		// Positions in the list depend on the flags: the unset entry, when enabled, is index 0 and
		// shifts every preset by one, and the user preset, when enabled, is always last.
		ArrayList<String> sprItems = new ArrayList<String>();
		
		if(isEnableUnSet)
			sprItems.add(context.getString(R.string.TitleUnSet));
		
		// The unknown solution uses a fixed list of ten hard-coded names that are not localized.
		if(Global.getSolution() != Global.UNKNOWN){
			// When this is false, the Grunge and Urban entries are left out. That cuts the
			// localized presets from 22 to 20 and moves each one after Grunge up one place; Jazz,
			// for example, goes from index 10 to 9 without the unset entry.
			boolean isEqualizerOver = Global.isEQOverQSound();
			MLog.d("getEqualizerText isEqualizerOver=" + isEqualizerOver);
			
			sprItems.add(context.getString(R.string.presetEqualizerTitleBassEnhance));
			sprItems.add(context.getString(R.string.presetEqualizerTitleMidEnhance));
			sprItems.add(context.getString(R.string.presetEqualizerTitleTrebleEnhance));
			sprItems.add(context.getString(R.string.presetEqualizerTitleAcoustic));
			sprItems.add(context.getString(R.string.presetEqualizerTitleBlues));
			sprItems.add(context.getString(R.string.presetEqualizerTitleClassical));
			sprItems.add(context.getString(R.string.presetEqualizerTitleCountry));
			sprItems.add(context.getString(R.string.presetEqualizerTitleDance));
			sprItems.add(context.getString(R.string.presetEqualizerTitleDisco));
			if(isEqualizerOver)
			sprItems.add(context.getString(R.string.presetEqualizerTitleGrunge));
			sprItems.add(context.getString(R.string.presetEqualizerTitleJazz));
			sprItems.add(context.getString(R.string.presetEqualizerTitleLive));
			sprItems.add(context.getString(R.string.presetEqualizerTitleMetal));
			sprItems.add(context.getString(R.string.presetEqualizerTitlePop));
			sprItems.add(context.getString(R.string.presetEqualizerTitleRap));
			sprItems.add(context.getString(R.string.presetEqualizerTitleReggae));
			sprItems.add(context.getString(R.string.presetEqualizerTitleRock));
			sprItems.add(context.getString(R.string.presetEqualizerTitleRockRoll));
			sprItems.add(context.getString(R.string.presetEqualizerTitleSpeechVocal));
			sprItems.add(context.getString(R.string.presetEqualizerTitleSwing));
			sprItems.add(context.getString(R.string.presetEqualizerTitleTechno));
			if(isEqualizerOver)
			sprItems.add(context.getString(R.string.presetEqualizerTitleUrban));
			
        }
		else{
			sprItems.add("Normal");
			sprItems.add("Classical");
			sprItems.add("Dance");
			sprItems.add("Flat");
			sprItems.add("Folk");
			sprItems.add("Heavy Metal");
			sprItems.add("Hip Hop");
			sprItems.add("Jazz");
			sprItems.add("Pop");
			sprItems.add("Rock");

		}
		// With both flags true and the larger preset set, the list has 1 + 22 + 1 = 24 entries.
		if(isEnableUserPreset)
			sprItems.add(context.getString(R.string.TitleUserPreset));
		
		return sprItems;

	}	
	
	/**
	 * Copies the list that getEqualizerText just built, in the same order, into an array; clearing
	 * afterwards touches only that temporary list.
	 */
	public static String[] getEqualizerTextStrArray(Context context, boolean isEnableUnSet, boolean isEnableUserPreset) {
		ArrayList<String> sprItems = getEqualizerText(context, isEnableUnSet, isEnableUserPreset);
		
		String[] presetItems = new String[sprItems.size()];
		
		for(int i=0; i < sprItems.size(); i++)
		presetItems[i] = sprItems.get(i);
		sprItems.clear();
		
		return presetItems;

	}
}
