/*
 * Reduces one or more images on a background thread and reports the outcome through a
 * ReduceCallback. runReduction reads the options from the first Bundle, sets the current output
 * and temporary paths for each image, and calls reduceImage. reduceImage decodes a subsampled
 * bitmap, scales, rotates or square-crops it, writes a JPEG to the temporary file, then rewrites
 * it with a new EXIF set into the output file. The current paths and the lists of finished outputs
 * are fields shared by runReduction, reduceImage and onCancelled, which deletes them all on
 * cancellation. The outcome travels as an integer code in a Bundle that deliverResult turns into
 * callback calls on the UI thread.
 */
package com.tormelor.android.imagereduce.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.tormelor.android.imagereduce.R;
import com.tormelor.android.imagereduce.result.ReducedImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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

/**
 * Suppresses the lint check on SimpleDateFormat, which reduceImage builds with a fixed EXIF date
 * pattern and the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class ReduceTask
  extends AsyncTask<Bundle, Integer, Bundle>
{
  /**
   * Held weakly, so the task does not keep the context or callback reachable; every use reads it
   * again and skips the work when it has been collected.
   */
  private final WeakReference<Context> contextRef;
  private final WeakReference<ReduceCallback> callbackRef;
  /**
   * Directory for outputs, temporary files and log reports; when null, runReduction returns code 2
   * before touching any image.
   */
  private String dstDir;
  /**
   * Output and temporary paths of the image being reduced; runReduction sets them before each
   * reduceImage call, and onCancelled deletes whatever they hold.
   */
  private String dstPath;
  private String tempPath;
  /**
   * Output paths, temporary paths and written orientations of the images finished so far, in input
   * order; runReduction creates them, so they are null until it starts.
   */
  private ArrayList<String> dstPaths;
  private ArrayList<String> tempPaths;
  private ArrayList<Integer> dstOrientations;
  private boolean sameName;

  public ReduceTask(Context context, String dstDir, ReduceCallback callback)
  {
    contextRef = new WeakReference<>(context);
    callbackRef = new WeakReference<>(callback);
    this.dstDir = dstDir;
  }

  /**
   * Appends the rotation or mirror for an EXIF orientation code, read from cropRegion.getHeight(),
   * after the existing scale; code 1 and any unknown value leave the matrix as is. For example,
   * code 6 appends a 90 degree turn, and code 5 a horizontal mirror followed by 270 degrees. The
   * same Matrix is changed and returned.
   */
  private Matrix applyOrientation(Matrix scale, CropRegion cropRegion)
  {
    switch(cropRegion.getHeight())
    {
      case 8:
        scale.postRotate(270.0F);
        break;

      case 3:
        scale.postRotate(180.0F);
        break;

      case 6:
        scale.postRotate(90.0F);
        break;

      case 2:
        scale.postScale(-1.0F, 1.0F);
        break;

      case 4:
        scale.postScale(1.0F, -1.0F);
        break;

      case 5:
        scale.postScale(-1.0F, 1.0F);
        scale.postRotate(270.0F);
        break;

      case 7:
        scale.postScale(-1.0F, 1.0F);
        scale.postRotate(90.0F);
        break;
    }
    return scale;
  }

  /**
   * Builds the matrix for a whole-image resize: ImageUtils.scaleMatrix from the bitmap size and
   * target size, then the orientation turn unless keepOrientation is set, in which case the pixels
   * stay as stored.
   */
  private Matrix buildTransform(CropRegion cropRegion, Bitmap image, boolean keepOrientation)
  {


    Matrix matrix = ImageUtils.scaleMatrix(image.getWidth(), image.getHeight(), cropRegion.getX(), cropRegion.getY());
    if (!keepOrientation)
    {
      matrix = applyOrientation(matrix, cropRegion);
      return matrix;
    }

    return matrix;

  }

  private String buildJpgPath()
  {
    return FileUtils.timestampedPathDefault(dstDir, ".jpg");
  }

  private String buildIndexedJpgPath(int index)
  {
    return FileUtils.timestampedPath(dstDir, index, ".jpg");
  }

  private String outputPathForUri(Uri imageUri)
  {
    return indexedOutputPathForUri(imageUri, 0);
  }

  /**
   * Names the output after the source file when its path resolves, letting
   * FileUtils.uniqueFilePath pick the name; otherwise uses a timestamped name, indexed only when
   * index is above zero, so index 0 gets the unindexed form.
   */
  private String indexedOutputPathForUri(Uri imageUri, int index)
  {
    String srcPath = resolveFilePath(imageUri);
    if (srcPath != null)
    {
      return FileUtils.uniqueFilePath(srcPath, dstDir, ".jpg");
    }
    return index > 0 ? buildIndexedJpgPath(index) : buildJpgPath();
  }

  /**
   * Best-effort delete: the result of File.delete and any exception are ignored, so the file may
   * remain.
   */
  private void deleteIfExists(File file)
  {
    if (file.exists())
    {
      try
      {
        file.delete();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Gives the source file's modification time, or the current time when no file path resolves;
   * File.lastModified returns 0 for a missing file, and that 0 is used as is.
   */
  private long sourceLastModified(Uri imageUri)
  {
    String srcPath = resolveFilePath(imageUri);
    if (srcPath != null)
    {
      try
      {
        return new File(srcPath).lastModified();
      }
      catch (Exception ignored)
      {
      }
    }
    return System.currentTimeMillis();
  }

  /**
   * Scales so that the bitmap's shorter side becomes the target X, for square crops. For example,
   * a 3000x2000 bitmap with target 1024 gets scale 1024 / 2000 = 0.512, so the 2000x2000 crop
   * comes out 1024x1024. The orientation turn is appended unless keepOrientation is set.
   */
  private Matrix buildScaleMatrix(CropRegion cropRegion, Bitmap image, boolean keepOrientation)
  {

    int minSide = Math.min(image.getWidth(), image.getHeight());
    float scale = (float) cropRegion.getX() / (float) minSide;
    Matrix matrix = new Matrix();

    matrix.postScale(scale, scale);
    return !keepOrientation ? applyOrientation(matrix, cropRegion) : matrix;
  }

  /**
   * Temporary names mirror the JPEG ones in dstDir with a .tmp suffix and hold the compressed JPEG
   * until its EXIF is rewritten.
   */
  private String buildTmpPath()
  {
    return FileUtils.timestampedPathDefault(dstDir, ".tmp");
  }

  private String buildIndexedTmpPath(int index)
  {
    return FileUtils.timestampedPath(dstDir, index, ".tmp");
  }

  /**
   * Maps a URI to a file path: a file URI gives its path directly, any other is queried through
   * the content resolver for its "_data" column. Returns null when the context is gone, the query
   * gives no usable row, or any exception occurs.
   */
  private String resolveFilePath(Uri imageUri)
  {
    String resolvedPath = null;
    if (imageUri.getScheme().equals("file"))
    {
      resolvedPath = imageUri.getPath();
    }
    else
    {
      Context context = this.contextRef.get();
      try
      {
        if(context !=  null){
          Cursor cursor = context.getContentResolver().query(imageUri, new String[] { "_data" }, null, null, null);
          try{
            cursor.moveToFirst();
            resolvedPath = Uri.fromFile(new File(cursor.getString(0))).getPath();
          }
          finally{
            if(cursor != null){
              cursor.close();
            }
          }
        }
      }
      catch (Exception ignored) {}
    }
    return resolvedPath;
  }

  /**
   * Opens a fresh stream on each call, since reduceImage reads the source three times; returns
   * null once the context has been collected.
   */
  private InputStream openStream(Uri imageUri) throws IOException
  {
    Context context = this.contextRef.get();
    return context != null ? context.getContentResolver().openInputStream(imageUri) : null;
  }

  /**
   * Reduces one image from imageUri into dstPath by way of tempPath. Returns a new region whose X
   * and Y are the output size, width is the quality used and height is the orientation tag
   * written, or null when cancelled. Exceptions from decoding, transforming or writing reach the
   * caller.
   */
  private CropRegion reduceImage(CropRegion cropRegion, Uri imageUri, int position, boolean keepOrientation, boolean keepDatetime, boolean keepGps, boolean lowMemory) throws Exception {
    String oldDatetimeOriginal = null;
    String oldDatetimeDigitized = null;
    Bitmap bitmap = null;
    // Works on a copy, so the caller's region keeps the requested target size.
    CropRegion result = new CropRegion(this, cropRegion.getX(), cropRegion.getY(), cropRegion.getWidth(), cropRegion.getHeight());
    TiffOutputSet exifData = new TiffOutputSet(TiffConstants.DEFAULT_TIFF_BYTE_ORDER);
    File dstFile = new File(this.dstPath);
    File tempFile = new File(this.tempPath);
    // Orientation defaults to 1, the upright code, when the source has no orientation tag.
    result.setHeight(1);
    long lastModified = this.sourceLastModified(imageUri);
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    try {
      // Defaults the original date to the source file time, so a file without a date tag still
      // gets one when dates are kept.
      oldDatetimeOriginal = dateFormat.format(new Date(lastModified));
    } catch (Exception exception) {
    }

    // First read, metadata only. A non-JPEG source makes the cast throw and a null stream makes
    // the read throw; either is logged to dstDir and the defaults above stay.
    InputStream stream = null;
    try {
      stream = this.openStream(imageUri);
      ImageMetadata metadata = Imaging.getMetadata(stream, null);
      JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
      if(jpegMetadata != null) {

        TiffField orientationField = jpegMetadata.findExifValue(TiffTagConstants.TIFF_TAG_ORIENTATION);
        if(orientationField != null) {
          result.setHeight(orientationField.getIntValue());
        }

        // Dates are read only when keepDatetime is set, and only in that case are they written
        // back.
        if(keepDatetime) {
          TiffField originalField = jpegMetadata.findExifValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
          if(originalField != null) {
            oldDatetimeOriginal = originalField.getStringValue();
          }

          TiffField digitizedField = jpegMetadata.findExifValue(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
          if(digitizedField != null) {
            oldDatetimeDigitized = digitizedField.getStringValue();
          }
        }

        // Copies tags from the source into the new EXIF set; a failure is logged and the reduction
        // continues without them.
        if(keepGps) {
          try {
            ImageUtils.copyExifTags(jpegMetadata, exifData);
          } catch (Exception copyError) {
            FileUtils.appendLogReport(this.dstDir, copyError);
          }
        }
      }
    } catch (Exception readError) {
      FileUtils.appendLogReport(this.dstDir, readError);
    } finally {
      // stream is null when opening failed or the context was gone; the resulting close exception
      // is ignored.
      try {
        stream.close();
      } catch (Exception ignored) {

      }
    }

    Bitmap scaled = null;
    FileOutputStream fileOutputStream = null;
    BufferedOutputStream bufferedOutputStream = null;

    // Second read decodes only the bounds, giving the source size without allocating pixels.
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      InputStream boundsStream = this.openStream(imageUri);

      try {
        BitmapFactory.decodeStream(boundsStream, null, options);
      } finally {
        try {
          boundsStream.close();
        } catch (Exception exception) {

        }
      }

      int outWidth = options.outWidth;
      int outHeight = options.outHeight;
      // Target 1600x1200 with a 3000x4000 source becomes 1200x1600, so the longer target side
      // follows the longer source side; longestSide then holds 4000.
      int longestSide = outWidth;
      if(outWidth < outHeight) {
        // portrait source: swap the target dimensions
        longestSide = outHeight;
        int targetX = result.getX();
        result.setX(result.getY());
        result.setY(targetX);
      }

      // Subsampling is requested only when the longest side exceeds 2048 pixels; smaller sources
      // decode at full size and are resized by the matrix alone.
      if(longestSide > 2048) {
        options.inSampleSize = ImageUtils.inSampleSize(outWidth, outHeight, result.getX(), result.getY());
      } else {
        options.inSampleSize = 1;
      }

      options.inJustDecodeBounds = false;
      // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving the decoded bitmap's
      // memory and dropping alpha.
      if(lowMemory) {
        options.inPreferredConfig = Bitmap.Config.RGB_565;
      } else {
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      }

      // Third read decodes the pixels with the chosen sample size and config.
      InputStream decodeStream = this.openStream(imageUri);

      try {
        bitmap = BitmapFactory.decodeStream(decodeStream, null, options);
      } finally {
        try {
          decodeStream.close();
        } catch (Exception exception) {

        }
      }

      // Cancellation is checked between the costly steps; a null return makes runReduction stop
      // with code 2.
      if(this.isCancelled()) {
        return null;
      }

      Matrix matrix;
      if(result.getX() == result.getY() && bitmap.getWidth() != bitmap.getHeight()) {
        // square target from a non-square image: crop along the longer side
        matrix = this.buildScaleMatrix(result, bitmap, keepOrientation);
        int minSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float offset;
        // Position 0 starts the crop at the top or left edge; a negative position, which
        // runReduction passes as -1 when none is given, centres it below.
        if(position == 0) {
          offset = 0.0F;
        } else {
          // The position is in source pixels and the bitmap is subsampled. For example, position
          // 400 with inSampleSize 2 gives offset 200. It is kept within the long side less the
          // short side, so that the window at the far end crops the square at the far end.
          offset = Math.min((float) position / options.inSampleSize,
              Math.max(bitmap.getWidth(), bitmap.getHeight()) - minSide);
        }
        if(bitmap.getWidth() > bitmap.getHeight()) {
          if(position >= 0) {
            scaled = Bitmap.createBitmap(bitmap, (int) offset, 0, minSide, minSide, matrix, true);
          } else {
            // Centred crop: a 3000x2000 bitmap starts at x = (3000 - 2000) / 2 = 500.
            scaled = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - minSide) / 2, 0, minSide, minSide, matrix, true);
          }
        } else if(position >= 0) {
          scaled = Bitmap.createBitmap(bitmap, 0, (int) offset, minSide, minSide, matrix, true);
        } else {
          scaled = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - minSide) / 2, minSide, minSide, matrix, true);
        }
      } else {
        // Otherwise the whole bitmap is transformed without cropping.
        matrix = this.buildTransform(result, bitmap, keepOrientation);
        scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      }

      if(this.isCancelled()) {
        return null;
      }
      // The region's X and Y now hold the real output size, written later as EXIF width and
      // length.
      result.setX(scaled.getWidth());
      result.setY(scaled.getHeight());
      if(this.isCancelled()) {
        return null;
      }
      // The JPEG goes to the temporary file first; the output file is created only by the EXIF
      // rewrite below.
      fileOutputStream = new FileOutputStream(tempFile);
      bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
      // Quality comes from the region's width, which runReduction fills from the "quality" option.
      scaled.compress(Bitmap.CompressFormat.JPEG, result.getWidth(), bufferedOutputStream);
      bufferedOutputStream.flush();
    } finally {
      // Both bitmaps are recycled and both streams closed whether or not the steps above
      // succeeded.
      if(bitmap != null) {
        try {
          bitmap.recycle();
        } catch (Exception ignored) {
        }
      }
      if(bufferedOutputStream != null) {
        try {
          bufferedOutputStream.close();
        } catch (Exception ignored) {
        }
      }
      if(fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (Exception ignored) {
        }
      }
      if(scaled != null) {
        try {
          scaled.recycle();
        } catch (Exception ignored) {
        }
      }
    }

    // A cancellation during compression removes the partial temporary file before returning.
    if(this.isCancelled()) {
      if(tempFile.exists()) {
        deleteIfExists(tempFile);
      }
      return null;
    }

    OutputStream exifOutput = null;

    try {
      // Without keepOrientation the turn is already in the pixels, so the tag is reset to 1; with
      // it, the source's code is written and the pixels are left as stored.
      if(!keepOrientation) {
        result.setHeight(1);
      }
      // The root and EXIF directories may already hold tags copied under keepGps; the new fields
      // are added to them.
      TiffOutputDirectory rootDirectory = exifData.getOrCreateRootDirectory();
      rootDirectory.add(TiffTagConstants.TIFF_TAG_MAKE, ImageUtils.EXIF_MAKE);
      rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, ImageUtils.EXIF_MODEL);
      rootDirectory.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) TiffTagConstants.RESOLUTION_UNIT_VALUE_INCHES);
      rootDirectory.add(TiffTagConstants.TIFF_TAG_YCBCR_POSITIONING, (short) 1);
      rootDirectory.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) result.getHeight());
      // With keepDatetime the source's original date, or its file time, becomes DateTime;
      // otherwise the current time is used.
      if(keepDatetime && oldDatetimeOriginal != null) {
        rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, oldDatetimeOriginal);
      } else {
        rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, dateFormat.format(new Date()));
      }
      TiffOutputDirectory exifDirectory = exifData.getOrCreateExifDirectory();
      exifDirectory.add(ImageUtils.createExifVersionField());
      exifDirectory.add(ImageUtils.createFlashpixField());
      exifDirectory.add(ImageUtils.createComponentsField());
      exifDirectory.add(DcfTagConstants.EXIF_TAG_COLOR_SPACE, (short) DcfTagConstants.COLOR_SPACE_VALUE_SRGB);
      exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, (short) result.getX());
      exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, (short) result.getY());
      if(keepDatetime) {
        if(oldDatetimeOriginal != null) {
          exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, oldDatetimeOriginal);
        }
        if(oldDatetimeDigitized != null) {
          exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, oldDatetimeDigitized);
        }
      }
      // ExifRewriter copies the JPEG from the temporary file into the output with the new EXIF
      // set, leaving the compressed image data unchanged.
      exifOutput = new FileOutputStream(dstFile);
      exifOutput = new BufferedOutputStream(exifOutput);
      (new ExifRewriter()).updateExifMetadataLossless(tempFile, exifOutput, exifData);
      exifOutput.close();
      // Nulling it after a successful close keeps the finally block from closing it again.
      exifOutput = null;
      if(keepDatetime) {
        try {
          // Gives the output the source's modification time, matching the kept dates.
          dstFile.setLastModified(lastModified);
        } catch (Exception ignored) {
        }
      }
    } finally {
      if(exifOutput != null) {
        try {
          exifOutput.close();
        } catch (IOException ignored) {
        }
      }
      // The temporary file is removed on every path, including a failed rewrite.
      deleteIfExists(tempFile);
    }

    return result;

  }
  /**
   * Runs the whole batch and packs the outcome under "result": 1 for one image, 3 for several, 0
   * for an error, -1 for memory exhaustion and 2 for cancellation or a missing dstDir. It stops at
   * the first failing image, leaving earlier outputs on disk. With an empty URI list the loop is
   * skipped, dstPath is still null and the code is 0.
   */
  protected Bundle runReduction(Bundle... dataBundle)
  {
    Bundle result = new Bundle();
    if (this.dstDir == null)
    {
      result.putInt("result", 2);
      return result;
    }

    Bundle bundle = dataBundle[0];
    ArrayList<Uri> imageUris = bundle.getParcelableArrayList("com.example.android.imagereduce.SRC_URIS");
    ArrayList<Integer> positions = bundle.getIntegerArrayList("com.example.android.imagereduce.POSITIONS");
    boolean keepOrientation = bundle.getBoolean("orientation");
    boolean keepDatetime = bundle.getBoolean("datetime");
    boolean keepGps = bundle.getBoolean("gps");
    this.sameName = bundle.getBoolean("samename");
    boolean lowMemory = bundle.getBoolean("lowmemory");
    this.dstPaths = new ArrayList<>();
    this.tempPaths = new ArrayList<>();
    this.dstOrientations = new ArrayList<>();

    // The region starts with target X and Y, the quality in its width slot and orientation 1 in
    // its height slot.
    int x = bundle.getInt("x");
    int y = bundle.getInt("y");
    int quality = bundle.getInt("quality");
    CropRegion cropRegion = new CropRegion(this, x, y, quality, 1);
    for (int i = 0; i < imageUris.size(); i++) {
      Uri imageUri = imageUris.get(i);
      // -1 asks reduceImage for a centred square crop; it stays -1 when positions is missing or
      // shorter than the URI list.
      int position = -1;
      if (positions != null) {
        try {
          position = positions.get(i);
        } catch (Exception e) {
        }
      }
      // For several images the region is rebuilt each time, because reduceImage returns one
      // holding the previous output size and orientation; file names carry the loop index so they
      // differ.
      if (imageUris.size() > 1) {
        x = bundle.getInt("x");
        y = bundle.getInt("y");
        quality = bundle.getInt("quality");
        cropRegion = new CropRegion(this, x, y, quality, 1);
        if (this.sameName) {
          this.dstPath = outputPathForUri(imageUri);
        } else {
          this.dstPath = buildIndexedJpgPath(i);
        }
        this.tempPath = buildIndexedTmpPath(i);
      } else {
        // A single image gets unindexed names.
        if (this.sameName) {
          this.dstPath = outputPathForUri(imageUri);
        } else {
          this.dstPath = buildJpgPath();
        }
        this.tempPath = buildTmpPath();
      }
      try {
        // An OutOfMemoryError triggers a collection and one retry; a second one logs the first
        // error and ends with code -1.
        try {
          cropRegion = reduceImage(cropRegion, imageUri, position, keepOrientation, keepDatetime, keepGps, lowMemory);
        } catch (OutOfMemoryError oomError) {
          System.gc();
          try {
            cropRegion = reduceImage(cropRegion, imageUri, position, keepOrientation, keepDatetime, keepGps, lowMemory);
          } catch (OutOfMemoryError retryError) {
            FileUtils.appendLogReport(this.dstDir, oomError);
            result.putInt("result", -1);
            return result;
          }
        }
      } catch (Exception reduceError) {
        // Any other exception is logged and ends the batch with code 0.
        FileUtils.appendLogReport(this.dstDir, reduceError);
        result.putInt("result", 0);
        return result;
      }

      // A null region means reduceImage saw cancellation.
      if (cropRegion == null) {
        result.putInt("result", 2);
        return result;
      }

      // Recorded only after success, so onCancelled can delete every finished output.
      this.dstPaths.add(this.dstPath);
      this.tempPaths.add(this.tempPath);
      this.dstOrientations.add(cropRegion.getHeight());
      // Reports the zero-based index of the image just finished.
      publishProgress(i);
      System.gc();
    }
    if (imageUris.size() > 1) {
      if (this.dstPaths.size() > 0) {
        result.putInt("result", 3);
        // The two lists go out in input order, index i of one matching index i of the other.
        result.putStringArrayList("dstPaths", this.dstPaths);
        result.putIntegerArrayList("dstOrientations", this.dstOrientations);
      } else {
        result.putInt("result", 0);
      }
    } else if (this.dstPath != null) {
      result.putInt("result", 1);
      result.putString("dstPath", this.dstPath);
      // The orientation is the tag written, which is 1 unless orientation was kept.
      result.putInt("dstOrientation", cropRegion.getHeight());
    } else {
      result.putInt("result", 0);
    }
    return result;
  }

  /**
   * Runs on the UI thread after a normal finish: hides progress, then maps the code to a callback.
   * Code 2 shows nothing, -1 shows the out-of-memory message, and 0 or any other unlisted code
   * shows the general error. Nothing happens once the callback is collected, and no error appears
   * once the context is.
   */
  protected void deliverResult(Bundle reductionResult)
  {
    ReduceCallback callback = this.callbackRef.get();
    if (callback != null)
    {
      callback.dismissProgress();
      int resultCode = reductionResult.getInt("result");
      switch (resultCode)
      {
      case 1:
        callback.onSingleResult(reductionResult.getString("dstPath"), reductionResult.getInt("dstOrientation"));
        break;
      case 3:
        // Rebuilds the pairs from the parallel lists, which runReduction fills together.
        ArrayList<String> pathAr = reductionResult.getStringArrayList("dstPaths");
        ArrayList<Integer> orientationAr = reductionResult.getIntegerArrayList("dstOrientations");
        ArrayList<ReducedImage> list = new ArrayList<>();
        for (int i = 0; i < pathAr.size(); i++) {
          list.add(new ReducedImage(pathAr.get(i), orientationAr.get(i)));
        }
        callback.onMultipleResults(list);
        break;
      case -1:
        Context outOfMemoryContext = this.contextRef.get();
        if (outOfMemoryContext != null)
        {
          Bundle errorBundle = new Bundle();
          errorBundle.putString("title", outOfMemoryContext.getString(R.string.error));
          errorBundle.putString("message", outOfMemoryContext.getString(R.string.reduce_out_of_memory));
          callback.showError(errorBundle);
        }
        break;
      case 2:
        break;
        default:
          Context errorContext = this.contextRef.get();
          if (errorContext != null)
          {
            Bundle errorBundle = new Bundle();
            errorBundle.putString("title", errorContext.getString(R.string.error));
            errorBundle.putString("message", errorContext.getString(R.string.reduce_error));
            callback.showError(errorBundle);
          }
          break;
      }
    }
  }

  /**
   * Forwards the first progress value, the index of the image just finished.
   */
  protected void reportProgress(Integer[] progress)
  {
    ReduceCallback callback = this.callbackRef.get();
    if (callback != null) {
      callback.showProgress(progress[0]);
    }
  }

  /**
   * Runs on AsyncTask's worker thread with the Bundles passed to execute.
   */
  @Override
  protected Bundle doInBackground(Bundle... dataBundle)
  {
    return runReduction(dataBundle);
  }

  /**
   * Called on the UI thread instead of onPostExecute after cancel. Deletes the current output and
   * temporary file and every recorded one, so a cancelled batch leaves none of its outputs; new
   * File(null) throws when no path was set yet, and that is ignored.
   */
  @Override
  protected void onCancelled()
  {
    try
    {
      deleteIfExists(new File(this.dstPath));
    } catch (Exception ignored){}
    try
    {
      deleteIfExists(new File(this.tempPath));
    } catch (Exception ignored){}

    if (this.dstPaths != null) {
      for (String dstPath : this.dstPaths) {
        try {
          deleteIfExists(new File(dstPath));
        } catch (Exception ignored) {}
      }
    }

    if (this.tempPaths != null)
    {
      for (String tempPath : this.tempPaths) {
        try {
          deleteIfExists(new File(tempPath));
        } catch (Exception ignored) {}
      }
    }

    ReduceCallback callback = this.callbackRef.get();
    if (callback != null)
      callback.dismissProgress();
  }

  /**
   * Runs on the UI thread with the Bundle from doInBackground.
   */
  @Override
  protected void onPostExecute(Bundle values)
  {
    deliverResult(values);
  }

  /**
   * Runs on the UI thread for each publishProgress call.
   */
  @Override
  protected void onProgressUpdate(Integer... values)
  {
    reportProgress(values);
  }
}
