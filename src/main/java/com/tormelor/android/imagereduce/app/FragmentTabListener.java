/*
 * Action bar tab listener that creates one fragment per tab lazily and attaches or detaches it as
 * the tab is selected or left. The constructor looks up a fragment left over under the same tag
 * and detaches it, so that onTabSelected later attaches that instance instead of adding a second
 * one. New fragments receive the destination directory and a directory flag as arguments.
 */
package com.tormelor.android.imagereduce.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.tormelor.android.imagereduce.util.StorageDirs;

public class FragmentTabListener implements ActionBar.TabListener {

	final HomeActivity homeActivity;
	
	private Fragment fragment;
    private final Activity activity;
    private final String tag;
    private final Class fragmentClass;

    public FragmentTabListener(HomeActivity homeactivity, Activity activity, String tag, Class fragmentClass) {
        this.homeActivity = homeactivity;
    	this.activity = activity;
        this.tag = tag;
        this.fragmentClass = fragmentClass;
        this.fragment = this.activity.getFragmentManager().findFragmentByTag(this.tag);
        if(fragment != null && !fragment.isDetached()) {
            FragmentTransaction transaction = this.activity.getFragmentManager().beginTransaction();
            transaction.detach(fragment);
            transaction.commit();
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
    	if(fragment == null) {
            fragment = Fragment.instantiate(activity, fragmentClass.getName());
            Bundle args = new Bundle();
            args.putString("com.example.android.imagereduce.DESTINATION_DIRECTORY", StorageDirs.getDestinationDirCreated(activity));
            // The flag is 1 only for the tab tagged "gallery"; every other tag gets 0.
            if(tag.equals("gallery"))
            	args.putInt("com.example.android.imagereduce.DIRECTORY", 1);
            else
            	args.putInt("com.example.android.imagereduce.DIRECTORY", 0);
            fragment.setArguments(args);
            // Added into the activity's content view under the tab tag, which is the tag the
            // constructor's findFragmentByTag searches for.
            transaction.add(android.R.id.content, fragment, tag);
        } else {
        	transaction.attach(fragment);
        }
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        if(fragment != null) {
        	// An image list fragment has finishSelection called on it before it is detached; other
        	// fragment types are only detached.
        	if(fragment instanceof ImageListFragment)
        		((ImageListFragment) this.fragment).finishSelection();
            transaction.detach(fragment);
        }
    }
    
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    	// Nothing to do
    }
}
