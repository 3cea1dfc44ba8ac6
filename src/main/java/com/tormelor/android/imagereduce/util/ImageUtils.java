package com.tormelor.android.imagereduce.util;

import a.a.a.a.a.k;
import a.a.a.a.b.a.b_2;
import a.a.a.a.b.b.a.c;
import a.a.a.a.b.b.a.d;
import a.a.a.a.b.b.a.i;
import a.a.a.a.b.b.c.a_2;
import a.a.a.a.b.b.d.g;
import a.a.a.a.b.b.d.j;
import a.a.a.a.b.b.h;
import a.a.a.a.f;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ImageUtils {

    /**
     * Each ASCII string gives four bytes, which the create methods pass as both count and value.
     */
    public static final byte[] exifVersion = toAsciiBytes("0220"),
        flashpixVersion = toAsciiBytes("0100"), componentsConfiguration = {
        1, 2, 3, 0
    };
    public static final k xResolution = a.a.a.a.a.l.a(72.0d),yResolution = a.a.a.a.a.l
            .a(72.0d);
    // Tags carried over from the source image
    public static final List copiedTags = Collections.unmodifiableList(Arrays.asList(new a_2[] {
        d.m_, d.n_, d.o_, d.p_, d.q_, d.r_, d.s_, d.t_, d.v_,
        d.E_, d.P_
    }));

    /**
     * Any value not listed, including 1, 2 and 4, gives 0. 5 and 8 both give 270, and 6 and 7 both
     * give 90.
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
     * Doubles until the long side divided by size no longer exceeds the larger requested side.
     * 4000x3000 for 1024x768 tries 2 (2000), then 4 (1000), and returns 4. A long side below the
     * request returns 1, while an equal one already returns 2. The result is always a power of
     * two.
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
     * The count passed is the array length, four for "0220".
     */
    public static g createExifVersionField() {
        return new g(c.ao, i.bS, exifVersion.length, exifVersion);
    }

    public static g createComponentsField(){
        return new g(c.ar, i.bS, componentsConfiguration.length,componentsConfiguration);
    }

    public static g createFlashpixField() {
        return new g(c.aK, i.bS,
                flashpixVersion.length, flashpixVersion);
    }

    /**
     * Any failure, including an unreadable file, returns null.
     */
    public static a.a.a.a.b.b.l readImageMetadata(File destinationFile) {
        a.a.a.a.b.b.l metadata = null;
        try {
            metadata = ((b_2)f.a(destinationFile)).a().c();
        } catch(Exception exception) { }
        return metadata;
    }

    /**
     * The output directory is fetched only once some tag needs writing. Each tag has its own try,
     * so a value of an unexpected type skips only that tag. The outer catch keeps whatever was
     * already written.
     */
    public static void copyExifTags(b_2 imageMetadata, j outputSet) {
        try {
            a.a.a.a.b.b.d.d directory = null;
            for (int i = 0; i < copiedTags.size(); i++) {
                h field = imageMetadata.a((a_2) copiedTags.get(i));
                if (field != null) {
                    if (directory == null) {
                        directory = outputSet.d();
                    }
                    if (field.c == d.m_.b_3) {
                        try {
                            directory.a(d.m_, (byte[]) field.d());
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.n_.b_3) {
                        try {
                            directory.a(d.n_, field.e());
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.o_.b_3) {
                        try {
                            k lat[] = (k[]) field.d();
                            directory.a(d.o_, lat);
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.p_.b_3) {
                        try {
                            directory.a(d.p_, field.e());
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.q_.b_3) {
                        try {
                            k lat[] = (k[]) field.d();
                            directory.a(d.q_, lat);
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.r_.b_3) {
                        try {
                            directory.a(d.r_, field.h());
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.s_.b_3) {
                        try {
                            k alt = (k) field.d();
                            directory.a(d.s_, alt);
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.t_.b_3) {
                        try {
                            k stamp[] = (k[]) field.d();
                            directory.a(d.t_, stamp);
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.v_.b_3) {
                        try {
                            directory.a(d.v_, field.e());
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.E_.b_3) {
                        try {
                            directory.a(d.E_, field.e());
                        } catch (Exception e) {
                        }
                    } else if (field.c == d.P_.b_3) {
                        try {
                            directory.a(d.P_, field.e());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // The first listed tag is the only one with a fallback: when the source lacks
                    // it, {2, 2, 0, 0} is written instead.
                    if (((a_2) copiedTags.get(i)).b_3 == d.m_.b_3) {
                        if (directory == null) {
                            directory = outputSet.d();
                        }
                        try {
                            byte version[] = {2, 2, 0, 0};
                            directory.a(d.m_, version);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The cap is 2048. A missing or non-integer x or y leaves the object unchanged, since the
     * exception is swallowed.
     */
    public static void clampSizeJson(JSONObject sizeInfo) {
        try{
            int width = sizeInfo.getInt("x");
            int height = sizeInfo.getInt("y");
            if (width < height){int tmp = width;width = height;height = tmp;}
            if (width > 2048) {
                sizeInfo.put("x", 2048);
            }
            if (height > 2048) {
                sizeInfo.put("y", 2048);
            }
        } catch (Exception e) {
        }
    }

    /**
     * inJustDecodeBounds fills only the size fields without allocating pixels. A null path or
     * missing file returns false and leaves dims untouched.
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
            // Swaps so dims[0] holds the longer side, unlike readFileDimensions, which keeps the
            // decoded width and height.
            if (dims[0] < dims[1]) {
                dims[0] = dims[1];
                dims[1] = options.outWidth;
            }
            result = true;
        } catch(Exception ex) {
            return false;
        }
        return result;
    }

    /**
     * Returns an empty array only if the charset lookup fails.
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
     * If the aspect ratios differ by less than 0.02, each axis scales separately. Otherwise the
     * larger factor applies to both, so the result covers the destination and overflows on one
     * side. 400x300 into 200x200 gives sx 0.5 and sy 0.667, so 0.667 is used on both, about
     * 267x200.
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
            if (sx >= sy) {
                matrix.postScale(sx, sx);
            } else {
                matrix.postScale(sy, sy);
            }
        }
        return matrix;
    }

}
