/*
 * Utilities for shrinking images and carrying metadata over: bounds-only decoding to read
 * dimensions, a power-of-two sample size, a scale matrix, EXIF orientation to degrees, and copying
 * GPS tags from a source JPEG's metadata into an Apache Commons Imaging output set. The constants
 * hold fixed EXIF values, among them version bytes, component order, 72 dpi resolution and the
 * device make and model; the three create methods wrap some of them as fields. The metadata and
 * dimension readers catch their exceptions and report failure as null, false or a skipped tag
 * instead of throwing.
 */
package com.tormelor.android.imagereduce.util;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.AbstractFieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.json.JSONObject;

public class ImageUtils {

    /**
     * Version strings are kept as their ASCII bytes because the EXIF fields built below store them
     * as UNDEFINED byte arrays.
     */
    public static final byte[] exifVersion = toAsciiBytes("0220"),
        flashpixVersion = toAsciiBytes("0100"), componentsConfiguration = {
        1, 2, 3, 0
    };
    public static final RationalNumber xResolution = RationalNumber.valueOf(72.0d),yResolution = RationalNumber
            .valueOf(72.0d);
    // The device's maker and model, written into every output's EXIF
    public static final String EXIF_MAKE = Build.MANUFACTURER, EXIF_MODEL = Build.MODEL;
    // Tags carried over from the source image
    public static final List<TagInfo> copiedTags = Collections.unmodifiableList(Arrays.asList(
        GpsTagConstants.GPS_TAG_GPS_VERSION_ID, GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, GpsTagConstants.GPS_TAG_GPS_LATITUDE, GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, GpsTagConstants.GPS_TAG_GPS_LONGITUDE, GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, GpsTagConstants.GPS_TAG_GPS_ALTITUDE, GpsTagConstants.GPS_TAG_GPS_TIME_STAMP, GpsTagConstants.GPS_TAG_GPS_STATUS,
        GpsTagConstants.GPS_TAG_GPS_MAP_DATUM, GpsTagConstants.GPS_TAG_GPS_DATE_STAMP
    ));

    /**
     * Maps EXIF orientation codes to rotation: 3 gives 180, 6 and 7 give 90, 5 and 8 give 270, and
     * any other value, including 1, gives 0. The mirrored codes 5 and 7 get only a rotation;
     * nothing here reports the flip.
     */
    public static int orientationToDegrees(int orientation) {
        int degrees;
        switch (orientation) {
            case 3:
                degrees = 180;
                break;
            case 5:
            case 8:
                degrees = 270;
                break;
            case 6:
                degrees = 90;
                break;
            case 7:
                degrees = 90;
                break;
            default:
                degrees = 0;
                break;
        }
        return degrees;
    }

    /**
     * Doubles a power-of-two factor until the long side divided by it is no more than the larger
     * requested side. Long side 4000 with request 1000×800: 2 gives 2000, 4 gives 1000, so 4. A
     * long side below the request returns 1, but one exactly equal still returns 2, since the loop
     * runs once. A request of 0 keeps doubling until the factor exceeds the long side.
     */
    public static int inSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int size = 1;

        int maxSize = Math.max(reqWidth, reqHeight);
        int longSide = Math.max(width, height);
        int maxSide = longSide;
        if (maxSide >= maxSize) {
            do {
                size *= 2;
                maxSide = (int) Math.floor((float) longSide / size);
            } while (maxSide > maxSize);
        }

        return size;
    }

    /**
     * The count passed is the array length, so the field holds the whole constant; the two
     * builders below follow the same pattern.
     */
    public static TiffOutputField createExifVersionField() {
        return new TiffOutputField(ExifTagConstants.EXIF_TAG_EXIF_VERSION, AbstractFieldType.UNDEFINED, exifVersion.length, exifVersion);
    }

    public static TiffOutputField createComponentsField(){
        return new TiffOutputField(ExifTagConstants.EXIF_TAG_COMPONENTS_CONFIGURATION, AbstractFieldType.UNDEFINED, componentsConfiguration.length,componentsConfiguration);
    }

    public static TiffOutputField createFlashpixField() {
        return new TiffOutputField(ExifTagConstants.EXIF_TAG_FLASHPIX_VERSION, AbstractFieldType.UNDEFINED,
                flashpixVersion.length, flashpixVersion);
    }

    /**
     * Null when the file cannot be read, is not JPEG metadata so the cast fails, lacks EXIF, or
     * has no GPS data, since every exception is caught.
     */
    public static TiffImageMetadata.GpsInfo readGpsInfo(File destinationFile) {
        TiffImageMetadata.GpsInfo metadata = null;
        try {
            metadata = ((JpegImageMetadata)Imaging.getMetadata(destinationFile)).getExif().getGpsInfo();
        } catch(Exception exception) { }
        return metadata;
    }

    /**
     * Looks each copiedTags entry up in the source EXIF and adds it to the output GPS directory
     * with the Java type that tag takes: byte array, string, rational array, single rational or
     * single byte. The directory is fetched or created on first use. Each add has its own catch,
     * so a bad value skips only that tag, while a failure in the lookup or directory creation ends
     * the whole copy through the outer catch.
     */
    public static void copyExifTags(JpegImageMetadata imageMetadata, TiffOutputSet outputSet) {
        try {
            TiffOutputDirectory directory = null;
            for (int i = 0; i < copiedTags.size(); i++) {
                TiffField field = imageMetadata.findExifValue(copiedTags.get(i));
                if (field != null) {
                    if (directory == null) {
                        directory = outputSet.getOrCreateGpsDirectory();
                    }
                    if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_VERSION_ID.tag) {
                        try {
                            directory.add(GpsTagConstants.GPS_TAG_GPS_VERSION_ID, (byte[]) field.getValue());
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF.tag) {
                        try {
                            directory.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, field.getStringValue());
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_LATITUDE.tag) {
                        try {
                            RationalNumber[] lat = (RationalNumber[]) field.getValue();
                            directory.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE, lat);
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF.tag) {
                        try {
                            directory.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, field.getStringValue());
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_LONGITUDE.tag) {
                        try {
                            RationalNumber[] lon = (RationalNumber[]) field.getValue();
                            directory.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE, lon);
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF.tag) {
                        try {
                            // Altitude ref is read as a byte array and only its first byte is
                            // written.
                            directory.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, field.getByteArrayValue()[0]);
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_ALTITUDE.tag) {
                        try {
                            RationalNumber alt = (RationalNumber) field.getValue();
                            directory.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE, alt);
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_TIME_STAMP.tag) {
                        try {
                            RationalNumber[] stamp = (RationalNumber[]) field.getValue();
                            directory.add(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP, stamp);
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_STATUS.tag) {
                        try {
                            directory.add(GpsTagConstants.GPS_TAG_GPS_STATUS, field.getStringValue());
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_MAP_DATUM.tag) {
                        try {
                            directory.add(GpsTagConstants.GPS_TAG_GPS_MAP_DATUM, field.getStringValue());
                        } catch (Exception e) {
                        }
                    } else if (field.getTag() == GpsTagConstants.GPS_TAG_GPS_DATE_STAMP.tag) {
                        try {
                            directory.add(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP, field.getStringValue());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Only the version ID gets a default, so the output receives a GPS directory
                    // holding 2, 2, 0, 0 even when the source has no GPS tags at all.
                    if (copiedTags.get(i).tag == GpsTagConstants.GPS_TAG_GPS_VERSION_ID.tag) {
                        if (directory == null) {
                            directory = outputSet.getOrCreateGpsDirectory();
                        }
                        try {
                            byte[] version = {2, 2, 0, 0};
                            directory.add(GpsTagConstants.GPS_TAG_GPS_VERSION_ID, version);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stores the long side as x and the short side as y, each capped at 2048. A missing or
     * non-integer x or y leaves the object unchanged, since the exception is swallowed.
     */
    public static void clampSizeJson(JSONObject sizeInfo) {
        try{
            int width = sizeInfo.getInt("x");
            int height = sizeInfo.getInt("y");
            if (width < height){int tmp = width;width = height;height = tmp;}
            if (width > 2048) {
                width = 2048;
            }
            if (height > 2048) {
                height = 2048;
            }
            sizeInfo.put("x", width);
            sizeInfo.put("y", height);
        } catch (Exception e) {
        }
    }

    /**
     * Decodes bounds only, so no pixels are loaded. dims needs at least two slots and gets width
     * then height as stored, not swapped. A null path or missing file returns false; a file that
     * exists but cannot be decoded leaves outWidth and outHeight at -1 and still returns true.
     */
    public static boolean readFileDimensions(String inFilePath, int[] dims) {
        if (inFilePath == null) {
            return false;
        }

        boolean result = false;
        File inFile = new File(inFilePath);
        if (inFile.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(inFilePath, options);
                dims[0] = options.outWidth;
                dims[1] = options.outHeight;
                result = true;
            } catch(Exception ex) {
                return false;
            }
        }
        return result;
    }

    /**
     * Same bounds-only decode through a ContentResolver stream, but the result is ordered long
     * side first: a 3000×4000 image gives {4000, 3000}. The stream is closed in finally and any
     * exception returns false.
     */
    public static boolean readDimensions(ContentResolver cr,  Uri inUri, int[] dims) {
        if (inUri == null) {
            return false;
        }

        InputStream ins = null;
        boolean result = false;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            ins = cr.openInputStream(inUri);
            BitmapFactory.decodeStream(ins, null, options);
            dims[0] = options.outWidth;
            dims[1] = options.outHeight;
            if (dims[0] < dims[1]) {
                dims[0] = dims[1];
                // outWidth still holds the original width, which is now the short side.
                dims[1] = options.outWidth;
            }
            result = true;
        } catch(Exception ex) {
            return false;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * US-ASCII is a charset every Java platform must support; on a failure anyway the result is an
     * empty array, giving zero-length fields.
     */
    public static byte[] toAsciiBytes(String in)
    {
        try
        {
            return in.getBytes("US-ASCII");
        }
        catch(Exception e)
        {
            return new byte[0];
        }
    }


    /**
     * Scales a sw×sh source toward dw×dh. Aspect ratios within 0.02 of each other scale x and y
     * separately to fill the target exactly, stretching slightly; otherwise the larger factor goes
     * on both axes, keeping proportions so the image covers the target and overflows on one axis.
     */
    public static Matrix scaleMatrix(int sw, int sh, int dw, int dh) {
        float sx = (float)dw / (float)sw;
        float sy = (float)dh / (float)sh;

        float srcAspect = (float)sw / (float)sh;
        float dstAspect = (float)dw / (float)dh;
        float aspectDiff = Math.abs(srcAspect - dstAspect);

        Matrix matrix = new Matrix();
        if (aspectDiff < 0.02f) {
            // アスペクト比変わらない
            matrix.postScale(sx, sy);
        } else {
            // 400×300 into 200×200: sx 0.5, sy 0.667, aspects 1.33 against 1.0, so both axes use
            // 0.667, giving 267×200.
            if (sx >= sy) {
                matrix.postScale(sx, sx);
            } else {
                matrix.postScale(sy, sy);
            }
        }
        return matrix;
    }

}
