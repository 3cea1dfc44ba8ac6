/*
 * Groups context-bound helpers for the app's resize presets and output images. Presets live as a
 * JSON array under the action_items preference, each entry carrying a negative name id, x, y and a
 * quality level; actionLabel turns those ids into labels and qualityForLevel turns levels into
 * quality values. addQwxgaPreset and addSquarePresets are one-time migrations guarded by boolean
 * flags in the same preferences. insertImage registers a written JPEG in MediaStore and returns
 * its content URI, and setActivityEnabled switches an activity component on or off.
 */
package com.tormelor.android.imagereduce.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.app.SettingActivity;

import java.io.File;

import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PresetStore {
   /**
    * Supplies the content resolver, string resources, package manager and preferences used by
    * every method except qualityForLevel.
    */
   private Context context;

   public PresetStore(Context context) {
      this.context = context;
   }

   /**
    * Level 1 gives 85, 2 gives 95 and 3 gives 100; 0 and any other level give 75, so the built-in
    * presets, all at level 2, use 95.
    */
   public static int qualityForLevel(int qualityLevel) {
      int quality = 75;
      switch(qualityLevel) {
      case 1:
         quality = 85;
         break;
      case 2:
         quality = 95;
         break;
      case 3:
         quality = 100;
         break;
      default:
         quality = 75;
      }

      return quality;
   }

   public Uri insertImage(String outputFile, int orientation) {
      Uri ret = null;

      try {
         File file = new File(outputFile);
         ContentResolver resolver = this.context.getContentResolver();
         // When GPS data is found its latitude and longitude are added, which is why the capacity
         // grows from 7 to 9 to fit the seven fields put below.
         TiffImageMetadata.GpsInfo location = ImageUtils.readGpsInfo(file);
         ContentValues v;
         if(location != null) {
            v = new ContentValues(9);
            v.put("latitude", location.getLatitudeAsDegreesNorth());
            v.put("longitude", location.getLongitudeAsDegreesEast());
         } else {
            v = new ContentValues(7);
         }

         String name = file.getName();
         long dateNow = System.currentTimeMillis();
         v.put("title", FileUtils.getBaseName(name));
         v.put("_display_name", name);
         // datetaken is the insert time in milliseconds, not a time read from the file.
         v.put("datetaken", dateNow);
         v.put("mime_type", "image/jpeg");
         v.put("orientation", ImageUtils.orientationToDegrees(orientation));
         v.put("_data", file.getPath());
         v.put("_size", file.length());
         resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
         // The row just inserted is looked up again by its _data path to learn the id MediaStore
         // assigned.
         Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{outputFile}, null);

         try {
            c.moveToFirst();
            ret = Uri.parse("content://media/external/images/media/" + c.getInt(c.getColumnIndex("_id")));
         } finally {
            if(c != null) {
               c.close();
            }

         }
      } catch (Exception ex) {
      }

      return ret;
   }

   public String actionLabel(String name) {
      try {
         // A name that is not an integer throws here and is returned unchanged, as is any number
         // outside -13 to -1; for example "-6" becomes the action_full_hd string.
         int id = Integer.parseInt(name);
         switch(id) {
         case -13:
            name = this.context.getString(R.string.action_qwxga);
            break;
         case -12:
            name = this.context.getString(R.string.action_square_full_hd);
            break;
         case -11:
            name = this.context.getString(R.string.action_square_smart_phone);
            break;
         case -10:
            name = this.context.getString(R.string.action_square_iphone);
            break;
         case -9:
            name = this.context.getString(R.string.action_square_keitai);
            break;
         case -8:
            name = this.context.getString(R.string.action_xga);
            break;
         case -7:
            name = this.context.getString(R.string.action_svga);
            break;
         case -6:
            name = this.context.getString(R.string.action_full_hd);
            break;
         case -5:
            name = this.context.getString(R.string.action_smart_phone);
            break;
         case -4:
            name = this.context.getString(R.string.action_iphone_wide);
            break;
         case -3:
            name = this.context.getString(R.string.action_iphone);
            break;
         case -2:
            name = this.context.getString(R.string.action_keitai_wide);
            break;
         case -1:
            name = this.context.getString(R.string.action_keitai);
         }
      } catch (Exception ex) {
      }

      return name;
   }

   public void addQwxgaPreset() {
      SharedPreferences prefs = this.getPreferences();
      // The flag makes this run once; it is committed in the same edit as the list, so if anything
      // throws first, nothing is saved and the next call tries again.
      boolean qwxga = prefs.getBoolean("action_qwxga", false);

      try {
         if(!qwxga) {
            String items = prefs.getString("action_items", "");
            SharedPreferences.Editor editor;
            JSONArray jsonActionStore;
            // With nothing stored yet only the flag is set; the default list passed below already
            // contains a -13 entry.
            if(items.isEmpty()) {
               editor = prefs.edit();
               editor.putBoolean("action_qwxga", true);
               editor.commit();
            } else {
               jsonActionStore = SettingActivity.getJsonArrayPref(prefs, "action_items", "[{\"name\":-1,\"x\":640,\"y\":480,\"quality\":2},{\"name\":-2,\"x\":854,\"y\":480,\"quality\":2},{\"name\":-3,\"x\":960,\"y\":640,\"quality\":2},{\"name\":-4,\"x\":1136,\"y\":640,\"quality\":2},{\"name\":-5,\"x\":1280,\"y\":720,\"quality\":2},{\"name\":-6,\"x\":1920,\"y\":1080,\"quality\":2},{\"name\":-13,\"x\":2048,\"y\":1152,\"quality\":2},{\"name\":-7,\"x\":800,\"y\":600,\"quality\":2},{\"name\":-8,\"x\":1024,\"y\":768,\"quality\":2},{\"name\":-9,\"x\":480,\"y\":480,\"quality\":2},{\"name\":-10,\"x\":640,\"y\":640,\"quality\":2},{\"name\":-11,\"x\":720,\"y\":720,\"quality\":2},{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}]");
               // The new entry is appended after the stored presets.
               jsonActionStore.put(new JSONObject(new JSONTokener("{\"name\":-13,\"x\":2048,\"y\":1152,\"quality\":2}")));
               editor = prefs.edit();
               editor.putString("action_items", jsonActionStore.toString());
               editor.putBoolean("action_qwxga", true);
               editor.commit();
            }
         }
      } catch (Exception ex) {
      }

   }

   /**
    * DONT_KILL_APP keeps the running app alive while the component changes state.
    */
   public void setActivityEnabled(Class activityClass, boolean enabled) {
      // The component is resolved within this app's package from context, and the enabled state
      // set here persists across restarts.
      ComponentName component = new ComponentName(this.context, activityClass);
      PackageManager pm = this.context.getPackageManager();
      if(enabled) {
         pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
      } else {
         pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      }

   }

   public void addSquarePresets() {
      SharedPreferences prefs = this.getPreferences();
      // Same once-only pattern as addQwxgaPreset, keyed by action_square and saved in the same
      // commit as the list.
      boolean square = prefs.getBoolean("action_square", false);

      try {
         if(!square) {
            String items = prefs.getString("action_items", "");
            SharedPreferences.Editor editor;
            JSONArray jsonActionStore;
            if(items.isEmpty()) {
               editor = prefs.edit();
               editor.putBoolean("action_square", true);
               editor.commit();
            } else {
               jsonActionStore = SettingActivity.getJsonArrayPref(prefs, "action_items", "[{\"name\":-1,\"x\":640,\"y\":480,\"quality\":2},{\"name\":-2,\"x\":854,\"y\":480,\"quality\":2},{\"name\":-3,\"x\":960,\"y\":640,\"quality\":2},{\"name\":-4,\"x\":1136,\"y\":640,\"quality\":2},{\"name\":-5,\"x\":1280,\"y\":720,\"quality\":2},{\"name\":-6,\"x\":1920,\"y\":1080,\"quality\":2},{\"name\":-13,\"x\":2048,\"y\":1152,\"quality\":2},{\"name\":-7,\"x\":800,\"y\":600,\"quality\":2},{\"name\":-8,\"x\":1024,\"y\":768,\"quality\":2},{\"name\":-9,\"x\":480,\"y\":480,\"quality\":2},{\"name\":-10,\"x\":640,\"y\":640,\"quality\":2},{\"name\":-11,\"x\":720,\"y\":720,\"quality\":2},{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}]");
               // The four square presets, -9 through -12, are appended in that order, so a stored
               // list of 6 entries becomes 10.
               jsonActionStore.put(new JSONObject(new JSONTokener("{\"name\":-9,\"x\":480,\"y\":480,\"quality\":2}")));
               jsonActionStore.put(new JSONObject(new JSONTokener("{\"name\":-10,\"x\":640,\"y\":640,\"quality\":2}")));
               jsonActionStore.put(new JSONObject(new JSONTokener("{\"name\":-11,\"x\":720,\"y\":720,\"quality\":2}")));
               jsonActionStore.put(new JSONObject(new JSONTokener("{\"name\":-12,\"x\":1080,\"y\":1080,\"quality\":2}")));
               editor = prefs.edit();
               editor.putString("action_items", jsonActionStore.toString());
               editor.putBoolean("action_square", true);
               editor.commit();
            }
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Every preference read and write in this class goes through the app's default shared
    * preferences for the held context.
    */
   public SharedPreferences getPreferences() {
      return PreferenceManager.getDefaultSharedPreferences(this.context);
   }
}
