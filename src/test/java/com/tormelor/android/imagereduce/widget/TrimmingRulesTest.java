/*
 * Checks two parts of the cropping flow under Robolectric: how CropItemList tracks which pictures
 * already have a ratio, and how CenterTrimmingView places, clamps and reports its window once
 * fitted over a picture. The list test fills positions out of order and then lets
 * applyRatioToCurrent close the gap. The view tests share fitted(), which builds an image view and
 * a trimming view side by side in one parent, so both are given the same 400x300 layout.
 */
package com.tormelor.android.imagereduce.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tormelor.android.imagereduce.host.Host;
import com.tormelor.android.imagereduce.result.CropItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrimmingRulesTest {

    @Test
    public void progressIsTheLeadingRunOfChosenPositions() {
        CropItemList list = new CropItemList();
        list.setUris(new ArrayList<>(Arrays.asList(Uri.parse("a:1"), Uri.parse("a:2"), Uri.parse("a:3"), Uri.parse("a:4"))));
        list.get(0).setRatio(10);
        // A ratio of -1 still counts as chosen: it stays in the leading run and in getRatioList.
        // Index 2 is left unset while index 3 has 30, so the gap ends the run: next index 2, and
        // only the first two ratios are listed.
        list.get(1).setRatio(-1);
        list.get(3).setRatio(30);

        assertEquals(2, list.getNextIndex());
        assertFalse(list.isAllCropped());
        assertFalse(list.isOnLastPending());
        assertEquals(Arrays.asList(10, -1), list.getRatioList());

        // The 20.7 goes into the gap at index 2 as 20, not 21, so the fraction is dropped. With
        // the gap filled, the 30 at index 3 joins the run and all four count as cropped.
        list.applyRatioToCurrent(20.7f);
        assertTrue(list.isAllCropped());
        assertEquals(Arrays.asList(10, -1, 20, 30), list.getRatioList());
        // Once every position is chosen, a further ratio adds no fifth entry.
        list.applyRatioToCurrent(99);
        assertEquals(4, list.getRatioList().size());
    }

    /** A trimming view fitted to an 800x400 drawable in a 400x300 image view, for a 1600x800 picture. */
    private CenterTrimmingView fitted() {
        Context context = RuntimeEnvironment.getApplication();
        RelativeLayout parent = new RelativeLayout(context);
        ImageView image = new ImageView(context);
        // FIT_CENTER scales the 800x400 drawable by min(400/800, 300/400) = 0.5 to 400x200, the
        // size the tests below expect the trimming view to report.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(Bitmap.createBitmap(800, 400, Bitmap.Config.RGB_565));
        CenterTrimmingView view = new CenterTrimmingView(context);
        parent.addView(image, new RelativeLayout.LayoutParams(400, 300));
        parent.addView(view, new RelativeLayout.LayoutParams(400, 300));
        Host.layout(parent, 400, 300);
        view.fitToImage(image, 1600, 800);
        Host.layout(parent, 400, 300);
        return view;
    }

    @Test
    public void windowIsCentredAndKeptInsideTheLongSide() {
        CenterTrimmingView view = fitted();
        assertEquals(400, view.viewWidth);
        assertEquals(200, view.viewHeight);
        // These numbers match a window as wide as the 200 short side, centred on the 400 long
        // side: (400 - 200) / 2 = 100, and the furthest it can go is 400 - 200 = 200.
        assertEquals(100f, view.position, 0.01f);

        view.position = 350;
        view.clampPosition();
        assertEquals(200f, view.position, 0.01f);
        view.position = -5;
        view.clampPosition();
        assertEquals(0f, view.position, 0.01f);
    }

    @Test
    public void positionIsReportedInPicturePixels() {
        CenterTrimmingView view = fitted();
        // The 1600-wide picture is shown 400 wide, a factor of 4: view position 100 reports 400,
        // and setPosition(600) stores 150.
        assertEquals(400f, view.getPosition(), 0.01f);
        view.setPosition(600);
        assertEquals(150f, view.position, 0.01f);
        assertEquals(600f, view.getPosition(), 0.01f);
        // Reports 0 rather than 0.5 × 4 = 2.
        view.position = 0.5f;
        assertEquals(0f, view.getPosition(), 0.01f);
        // A position of -1 is handed back as -1, neither clamped to 0 nor scaled.
        view.setPosition(-1);
        assertEquals(-1f, view.getPosition(), 0.01f);
    }
}
