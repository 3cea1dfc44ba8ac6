/*
 * Background task that runs each source image through a GPU filter chain, saves it as JPEG with
 * rewritten EXIF data, and reports the outcome to the filtering activity. The constructor turns a
 * filter id into a filter group and stores the chosen filter in preferences. doInBackground calls
 * reduceImages. For each URI, it reads the source metadata, decodes and filters the bitmap into a
 * temporary file, copies that file to the destination with new metadata, and deletes the temporary
 * file. The result bundle holds a code that showResult turns into sharing or an error dialog on
 * the UI thread. onCancelled deletes the files in progress.
 */
package com.tormelor.android.imagereduce.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.ReducedImage;
import com.tormelor.android.imagereduce.util.FileUtils;
import com.tormelor.android.imagereduce.util.ImageUtils;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.DcfTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

@SuppressLint("SimpleDateFormat")
public class ImageReduceTask extends AsyncTask<Bundle, Integer, Bundle> {

	/**
	 * Weak so the task does not keep the context alive; once it is cleared, the helpers below
	 * return null or their fallback.
	 */
	private final WeakReference<Context> contextRef;
    private String dstDir;
    /**
     * Paths for the image being processed right now; onCancelled deletes both of them.
     */
    private String dstPath, tmpPath;
    /**
     * dstPaths and dstOrientations grow together, one entry per finished image, so index i in each
     * describes the same file.
     */
    private ArrayList<String> dstPaths, tmpPaths;
    private ArrayList<Integer> dstOrientations;
    private GPUImageFilter filter;
    /**
     * Set from the check_lowmemory preference; when true, bitmaps decode as RGB_565 (2 bytes per
     * pixel) instead of ARGB_8888 (4 bytes).
     */
    private boolean lowMemory;
    final FilteringActivity activity;
    
    /**
     * Builds the whole filter group and saves the filter choice before execution, so
     * doInBackground only has to apply a filter that is ready.
     */
    public ImageReduceTask(FilteringActivity activity, Context context, String dstDir, int filterId) {
        this.activity = activity;
        contextRef = new WeakReference<>(context);
        this.dstDir = dstDir;
        // Ids from 256 on mean the base filter plus the toycam filter, e.g. 259 gives filter 3 with
        // toycam and 256 no filter with toycam.
        boolean isToycamFilter = filterId >= 256;
		if(isToycamFilter) filterId -= 256;
		
		// An id outside the filterNames array is caught, and the saved name keeps its initial
		// value.
		String filterName = "";
		try {
			filterName = FilteringActivity.filterNames[filterId];
		} catch(Exception e) {
			// Nothing to do
		}
		
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()
		);
		// Read once here, so a preference change affects only tasks created afterwards.
		lowMemory = defaultPreferences.getBoolean("check_lowmemory", false);
		SharedPreferences.Editor editor = defaultPreferences.edit();
		editor.putString("filter_name", filterName);
		editor.putBoolean("filter_toycam", isToycamFilter);
		// commit writes synchronously, so the filter name and toycam flag are stored before the
		// constructor returns.
		editor.commit();
		
		List<GPUImageFilter> filters = new LinkedList<>();
		// Maps the base id to exactly one filter: ids 1 to 20 pick a tone curve, lookup, contrast,
		// sepia or grayscale filter, and 0 or any other id gets a plain GPUImageFilter.
		switch(filterId) {
		case 1:
			filters.add(activity.createToneCurveFilter(R.raw.fi_country));
			break;
		case 2:
			filters.add(activity.createToneCurveFilter(R.raw.fi_desert));
			break;
		case 3:
			filters.add(activity.createLookupFilter());
			break;
		case 4:
			filters.add(activity.createToneCurveFilter(R.raw.fi_lighter));
			break;
		case 5:
			filters.add(activity.createToneCurveFilter(R.raw.fi_darker));
			break;
		case 6:
			filters.add(activity.createToneCurveFilter(R.raw.fi_increase_contrast));
			break;
		case 7:
			filters.add(activity.createToneCurveFilter(R.raw.fi_medium_contrast));
			break;
		case 8:
			filters.add(activity.createToneCurveFilter(R.raw.fi_strong_contrast));
			break;
		case 9:
			filters.add(new GPUImageContrastFilter(1.75f));
			break;
		case 10:
			filters.add(activity.createToneCurveFilter(R.raw.fi_crossprocess2));
			break;
		case 11:
			filters.add(activity.createToneCurveFilter(R.raw.fi_crossprocess3));
			break;
		case 12:
			filters.add(activity.createToneCurveFilter(R.raw.fi_crossprocess1));
			break;
		case 13:
			filters.add(activity.createToneCurveFilter(R.raw.fi_02));
			break;
		case 14:
			filters.add(activity.createToneCurveFilter(R.raw.fi_06));
			break;
		case 15:
			filters.add(activity.createToneCurveFilter(R.raw.fi_17));
			break;
		case 16:
			filters.add(activity.createToneCurveFilter(R.raw.fi_aqua));
			break;
		case 17:
			filters.add(activity.createToneCurveFilter(R.raw.fi_purple_green));
			break;
		case 18:
			filters.add(activity.createToneCurveFilter(R.raw.fi_yellow_red));
			break;
		case 19:
			filters.add(new GPUImageSepiaFilter());
			break;
		case 20:
			filters.add(new GPUImageGrayscaleFilter());
			break;
		default:
			filters.add(new GPUImageFilter());
			break;
		}
		// Appended last, so the toycam effect runs after the base filter inside the group.
		if(isToycamFilter) 
			filters.add(activity.createToycamFilter());
        this.filter = new GPUImageFilterGroup(filters);
    }
    
    /**
     * Returns the source file's modification time in milliseconds, or the current time when the
     * URI does not resolve to a path; an existing path for a missing file gives 0 through
     * File.lastModified.
     */
    private long getLastModified(Uri uri) {
		String path = resolvePath(uri);
		if(path != null) {
			try {
				return new File(path).lastModified();
			} catch(Exception e) {
				// Nothing to do
			}
		}
		return System.currentTimeMillis();
	}
    
    /**
     * Single-image names use the default timestamped pattern; the overload below also passes the
     * image index for batches.
     */
    private String getJpgPath() {
    	return FileUtils.timestampedPathDefault(dstDir, ".jpg");
    }
    
    private String getJpgPath(int count) {
    	return FileUtils.timestampedPath(dstDir, count, ".jpg");
    }
    
    /**
     * Deletes only an existing file; both a false return from delete and any exception are
     * ignored.
     */
    private void deleteFile(File file) {
    	if(file.exists()) {
			try {
				file.delete();
			} catch(Exception e) {
				// Nothing to do
			}
		}
    }
    
    private String getTmpPath() {
    	return FileUtils.timestampedPathDefault(dstDir, ".tmp");
    }
    
    private String getTmpPath(int count) {
    	return FileUtils.timestampedPath(dstDir, count, ".tmp");
    }
    
    /**
     * file URIs give their path directly; other schemes are looked up in the MediaStore DATA
     * column. A null or empty cursor, a missing value or a cleared context all end in the catch
     * and return null.
     */
    private String resolvePath(Uri uri) {
		String path = null;
		if(uri.getScheme().equals("file")) {
			path = uri.getPath();
		} else {
			Context context = contextRef.get();
			try {
				if(context != null) {
					Cursor cursor = context.getContentResolver()
						.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
					try {
					    cursor.moveToFirst();
					    File file = new File(cursor.getString(0));
					    return Uri.fromFile(file).getPath();
					} finally {
						if(cursor != null)
							cursor.close();
					}
				}
			} catch(Exception e) {
				// Nothing to do
			}
		}
		return path;
	}
    
    /**
     * Returns null once the context is gone; the null stream then causes an exception that
     * reduceImages catches, as an error report or as result 0.
     */
    private InputStream openStream(Uri uri) throws FileNotFoundException {
		Context context = contextRef.get();
		if(context != null) {
			return context.getContentResolver().openInputStream(uri);
		}
		return null;
	}
    
    /**
     * Returns null without a context; the call to setFilter on that null then fails, and the outer
     * catch turns it into result 0.
     */
    private GPUImage createGpuImage() {
    	Context context = contextRef.get();
    	return context != null ? new GPUImage(context) : null;
    }
    
	/**
	 * Handles the SRC_URIS list in order. The result code is 1 for one image written, 3 for a
	 * finished batch, 2 for cancelled or not started, 0 for failure and -1 for out of memory. An
	 * empty list runs no loop, leaves dstPath null and gives 0.
	 */
	protected Bundle reduceImages(Bundle... params) {
	    Bundle result = new Bundle();
	    if(dstDir != null && filter != null) {
	        Bundle options = params[0];
		    ArrayList<Uri> srcUris = options.getParcelableArrayList("com.example.android.imagereduce.SRC_URIS");
		    // JPEG quality passed to Bitmap.compress, from 0 to 100; a missing key gives 95.
		    int quality = options.getInt("quality", 95);
		    dstPaths = new ArrayList<>();
		    tmpPaths = new ArrayList<>();
		    dstOrientations = new ArrayList<>();
		    int index = 0;
		    int orientation = 1;
		
			for(Uri srcUri: srcUris) {
	            // With more than one source, names carry the index; for example, the third of five
	            // images uses index 2. A single source uses plain timestamped names.
	            if(srcUris.size() > 1) {
					dstPath = getJpgPath(index);
					tmpPath = getTmpPath(index);
				} else {
				    dstPath = getJpgPath();
				    tmpPath = getTmpPath();
				}
	
	            try {
	            	TiffOutputSet outputSet = new TiffOutputSet(TiffConstants.DEFAULT_TIFF_BYTE_ORDER);
	            	File dstFile = new File(dstPath);
	            	File tmpFile = new File(tmpPath);
	            	// Taken before anything is written, so the output can get the source's time at
	            	// the end; it also becomes the DateTime fallback when the source has no
	            	// DateTimeOriginal.
	            	long lastModified = getLastModified(srcUri);
	            	// The colon-separated date layout used by EXIF DateTime tags.
	            	SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	            	String dateTime = null;
	            	try {
	            		dateTime = format.format(new Date(lastModified));
	            	} catch(Exception e) {
	            		// Nothing to do
	            	}
	            	String dateTimeDigitized = null;
	            	// Reset for each image, so a failed metadata read never reuses the previous
	            	// image's orientation.
	            	orientation = 1;

	            	// Read orientation and dates from the source metadata and copy the rest
	            	try {
	            		InputStream in = openStream(srcUri);
	            		ImageMetadata metadata;
	            		try {
	            			metadata = Imaging.getMetadata(in, null);
	            		} finally {
	            			try {
	            				in.close();
	            			} catch(Exception e) {
	            				// Nothing to do
	            			}
	            		}
	            		// Casting null gives null, but metadata of any other type throws here; the
	            		// catch below then logs it, and the image is still written with
	            		// orientation 1 and the file-time date.
	            		JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
	            		if(jpegMetadata != null) {
	            			TiffField orientationField = jpegMetadata.findExifValue(TiffTagConstants.TIFF_TAG_ORIENTATION);
	            			if(orientationField != null) {
	            				orientation = orientationField.getIntValue();
	            			} else {
	            				orientation = 1;
	            			}
	            			TiffField dateTimeField = jpegMetadata.findExifValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
	            			if(dateTimeField != null) {
	            				dateTime = dateTimeField.getStringValue();
	            			}
	            			TiffField dateTimeDigitizedField = jpegMetadata.findExifValue(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
	            			if(dateTimeDigitizedField != null) {
	            				dateTimeDigitized = dateTimeDigitizedField.getStringValue();
	            			} else {
	            				dateTimeDigitized = null;
	            			}
	            			// Copies the source EXIF tags into the output set before the fixed
	            			// tags below are added to it.
	            			ImageUtils.copyExifTags(jpegMetadata, outputSet);
	            		} else {
	            			dateTimeDigitized = null;
	            			orientation = 1;
	            		}
	            	} catch(Exception e) {
	            		FileUtils.appendErrorReport(dstDir, e);
	            	}

	            	BufferedOutputStream out = null;
	            	FileOutputStream fout = null;
	            	Bitmap dst = null;
	            	Bitmap src = null;
	            	int width;
	            	int height;
	            	try {
	            		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	            		if(lowMemory) {
	            			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	            		} else {
	            			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            		}
	            		InputStream in = openStream(srcUri);
	            		try {
	            			src = BitmapFactory.decodeStream(in, null, decodeOptions);
	            		} finally {
	            			try {
	            				in.close();
	            			} catch(Exception e) {
	            				// Nothing to do
	            			}
	            		}
	            		// Size is read from the decoded source before filtering, because src is
	            		// recycled right after and only these numbers go into the EXIF size tags.
	            		width = src.getWidth();
	            		height = src.getHeight();
	            		GPUImage gpuImage = createGpuImage();
	            		gpuImage.setFilter(filter);
	            		// getBitmapWithFilterApplied renders into a new bitmap, so src can be
	            		// recycled at once to free its memory before compression.
	            		dst = gpuImage.getBitmapWithFilterApplied(src);
	            		if(src != null) {
	            			try {
	            				src.recycle();
	            			} catch(Exception e) {
	            				// Nothing to do
	            			}
	            			// Nulling src stops the finally block from recycling it a second time.
	            			src = null;
	            		}
	            		fout = new FileOutputStream(tmpFile, true);
	            		out = new BufferedOutputStream(fout);
	            		dst.compress(Bitmap.CompressFormat.JPEG, quality, out);
	            		out.flush();
	            	} finally {
	            		if(src != null) {
	            			try {
	            				src.recycle();
	            			} catch(Exception e) {
	            				// Nothing to do
	            			}
	            		}
	            		if(dst != null) {
	            			try {
	            				dst.recycle();
	            			} catch(Exception e) {
	            				// Nothing to do
	            			}
	            		}
	            		if(out != null) {
	            			try {
	            				out.close();
	            			} catch(Exception e) {
	            				// Nothing to do
	            			}
	            		}
	            		if(fout != null) {
	            			try {
	            				fout.close();
	            			} catch(Exception e) {
	            				// Nothing to do
	            			}
	            		}
	            	}

	            	// Write the temporary JPEG to the destination together with the new metadata
	            	OutputStream os = null;
	            	try {
	            		// The root directory gets the fixed make and model, inch resolution units,
	            		// the source orientation and the chosen DateTime.
	            		TiffOutputDirectory rootDirectory = outputSet.getOrCreateRootDirectory();
	            		rootDirectory.add(TiffTagConstants.TIFF_TAG_MAKE, ImageUtils.EXIF_MAKE);
	            		rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, ImageUtils.EXIF_MODEL);
	            		rootDirectory.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) TiffTagConstants.RESOLUTION_UNIT_VALUE_INCHES);
	            		rootDirectory.add(TiffTagConstants.TIFF_TAG_YCBCR_POSITIONING, (short) 1);
	            		// Orientation is written only as a tag; the pixels are not rotated here,
	            		// which is why it is also returned with each path.
	            		rootDirectory.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) orientation);
	            		rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, dateTime);
	            		TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
	            		exifDirectory.add(ImageUtils.createExifVersionField());
	            		exifDirectory.add(ImageUtils.createFlashpixField());
	            		exifDirectory.add(ImageUtils.createComponentsField());
	            		exifDirectory.add(DcfTagConstants.EXIF_TAG_COLOR_SPACE, (short) DcfTagConstants.COLOR_SPACE_VALUE_SRGB);
	            		exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, (short) width);
	            		exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, (short) height);
	            		// DateTimeOriginal falls back to the file time, but DateTimeDigitized has
	            		// no fallback and is left out when the source lacks it.
	            		if(dateTime != null) {
	            			exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateTime);
	            		}
	            		if(dateTimeDigitized != null) {
	            			exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, dateTimeDigitized);
	            		}
	            		os = new FileOutputStream(dstFile);
	            		os = new BufferedOutputStream(os);
	            		// Copies the compressed data from the temporary file to the destination
	            		// and replaces its EXIF block with outputSet, without re-encoding the
	            		// pixels.
	            		new ExifRewriter().updateExifMetadataLossless(tmpFile, os, outputSet);
	            		// Closed and nulled before setLastModified, so no later write changes the
	            		// stamped time and the finally block does not close the stream again.
	            		os.close();
	            		os = null;
	            		try {
	            			dstFile.setLastModified(lastModified);
	            		} catch(Exception e) {
	            			// Nothing to do
	            		}
	            	} finally {
	            		if(os != null) {
	            			try {
	            				os.close();
	            			} catch(IOException e) {
	            				// Nothing to do
	            			}
	            		}
	            		// The temporary file is deleted whether or not the rewrite succeeded.
	            		deleteFile(tmpFile);
	            	}
	            } catch(Exception e) {
	                // Any failure stops the whole batch with result 0, or -1 when memory ran out;
	                // images already written are left in place.
	                FileUtils.appendLogReport(dstDir, e);
	                result.putInt("result", 0);
	                return result;
	            } catch(OutOfMemoryError e) {
	                FileUtils.appendLogReport(dstDir, e);
	                result.putInt("result", -1);
	                return result;
	            }

	            // Recorded only after the file is fully written, so the result lists hold only
	            // completed outputs.
	            dstPaths.add(dstPath);
	            dstOrientations.add(orientation);
	            index++;
	            // Progress is the count of finished images, for example 3 after the third;
	            // updateProgress puts it on the progress dialog.
	            publishProgress(index);
	            // Cancellation is checked only after an image finishes, so the image in progress
	            // is completed before 2 is returned.
	            if(isCancelled()) {
	            	result.putInt("result", 2);
	            	return result;
	            }
	            // Hints the runtime to reclaim the recycled bitmaps before the next decode.
	            System.gc();
	        }
			// Every failure returns early, so a batch that reaches this point has one output for
			// each source and reports 3 with both lists.
			if(srcUris.size() > 1) {
				if(dstPaths.size() > 0) {
					result.putInt("result", 3);
					result.putStringArrayList("dstPaths", dstPaths);
					result.putIntegerArrayList("dstOrientations", dstOrientations);
				} else {
					result.putInt("result", 0);
				}
			} else {
			    // For one image, dstPath was set by the loop; only an empty source list reaches
			    // here with it null.
			    if(dstPath != null) {
			    	result.putInt("result", 1);
			        result.putString("dstPath", dstPath);
			        result.putInt("dstOrientation", orientation);
			    } else {
			    	result.putInt("result", 0);
			    }
			}
	    } else {
	        // Missing dstDir or filter returns 2, which showResult treats like a cancel and
	        // shows nothing.
	        result.putInt("result", 2);
	    }
	    return result;
	}
	
	/**
	 * Runs on the UI thread. It always dismisses the progress dialog first, then shares one image,
	 * shares the batch or shows an error, and does nothing for code 2.
	 */
	protected void showResult(Bundle result) {
		this.activity.dismissProgressDialog();
		switch(result.getInt("result")) {
		case 1:
			this.activity.share(result.getString("dstPath"), result.getInt("dstOrientation"));
			break;
		case 2:
			return;
		case 3:
			ArrayList<String> dstPaths = result.getStringArrayList("dstPaths");
			ArrayList<Integer> dstOrientations = result.getIntegerArrayList("dstOrientations");
			// Pairs the two parallel lists index by index into ReducedImage entries, which relies
			// on both having the same length.
			ArrayList<ReducedImage> images = new ArrayList<>();
			for(int i = 0; i < dstPaths.size(); i++) {
				images.add(new ReducedImage(dstPaths.get(i), dstOrientations.get(i)));
			}
			this.activity.shareMultiple(images);
			return;
		// Switch matching is by value, so -1 still reaches its own case below; 0 and any other
		// unlisted code show the generic reduce error.
		default:
			// No dialog is shown once the context has been collected.
			Context reduceErrContext = contextRef.get();
			if(reduceErrContext != null) {
				Bundle args = new Bundle();
				args.putString("title", reduceErrContext.getString(R.string.error));
				args.putString("message", reduceErrContext.getString(R.string.reduce_error));
				this.activity.showErrorDialog(args);
			}
			return;
		case -1:
			Context outOfMemContext = contextRef.get();
			if(outOfMemContext != null) {
				Bundle args = new Bundle();
				args.putString("title", outOfMemContext.getString(R.string.error));
				args.putString("message", outOfMemContext.getString(R.string.reduce_out_of_memory));
				this.activity.showErrorDialog(args);
			}
			return;
		}
	}

	protected void updateProgress(Integer... progress) {
		// The dialog may already be gone, and the progress value is then dropped.
		if(this.activity.progressDialog != null) {
			this.activity.progressDialog.setProgress(progress[0]);
		}
	}

	@Override
	protected Bundle doInBackground(Bundle... params) {
		return reduceImages(params);
	}
	
	/**
	 * Deletes the current paths and every listed output so a cancelled batch leaves no partial
	 * files. Paths and lists are still null when the task is cancelled before they are set.
	 */
	@Override
	protected void onCancelled() {
		// tmpPath is assigned in the same step as dstPath, so it is non-null here too.
		if(dstPath != null) {
			File dstFile = new File(dstPath);
			deleteFile(dstFile);
			
			File tmpFile = new File(tmpPath);
			deleteFile(tmpFile);
		}
		
		if(dstPaths != null) {
			for(String path: dstPaths) {
				File file = new File(path);
				deleteFile(file);
			}
			// tmpPaths is created together with dstPaths in reduceImages, so it is non-null
			// whenever dstPaths is.
			for(String path: tmpPaths) {
				File file = new File(path);
				deleteFile(file);
			}
		}
		// AsyncTask does not call onPostExecute for a cancelled task, so showResult never runs and
		// the dialog has to be dismissed here.
		this.activity.dismissProgressDialog();
	}

	@Override
	protected void onPostExecute(Bundle result) {
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}
}
