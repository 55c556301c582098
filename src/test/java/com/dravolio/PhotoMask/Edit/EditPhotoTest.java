/*
 * Tests the photo editor and its filter dialogs. One test drives EditPhoto's colour and tool
 * buttons and its slider on a 300x200 photo; the others call GPUImageFilterTools directly on a
 * bare activity, record each chosen filter and title through a listener, and keep the tool state
 * in a shared map. Filter parameters are read by reflection, either one named field or every
 * float, float[] and int field down to GPUImageFilter, to check that each slider position reaches
 * the filter and that a tool chosen twice keeps its filter and its value.
 */
package com.dravolio.PhotoMask.Edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravolio.PhotoMask.Edit.GPUImageFilterTools.FilterAdjuster;
import com.dravolio.PhotoMask.HostMedia;
import com.dravolio.PhotoMask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditPhotoTest {

    /**
     * Passed to showDialogTools as its store per title, so later picks in the same test see
     * earlier entries; each test instance starts with an empty map.
     */
    private final Map<String, CumulativeFiltersInfo> configured = new HashMap<>();
    private Activity activity;
    private GPUImageFilter chosen;
    private String chosenTitle;
    /**
     * Holds only the last filter and title chosen, which pick's callers read right after its
     * click.
     */
    private final GPUImageFilterTools.OnGpuImageFilterChosenListener listener = (filter, title) -> {
        chosen = filter;
        chosenTitle = title;
    };

    /** Opens the editor as the photo pager does, on a device that reports OpenGL ES 2.0. */
    public static EditPhoto open(File photo) {
        ActivityController<EditPhoto> controller = Robolectric.buildActivity(EditPhoto.class,
                new Intent().putExtra(EditPhoto.INTENT_FILE_PATH, photo.getAbsolutePath()));
        // Applied to the controller before setup, so EditPhoto already sees OpenGL ES 2.0 support
        // when it is created.
        HostMedia.reportGlEs2(controller.get());
        EditPhoto edit = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    private static void choose(Activity activity, int button, int item) {
        // Opens the dialog behind the button, clicks the item at that index, and idles the looper
        // so the choice reaches the view.
        activity.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float parameter(GPUImageFilter filter, String name) {
        return ReflectionHelpers.<Float>getField(filter, name);
    }

    /** The filter's parameter values: its float, float[] and int fields, GL locations left out. */
    private static String parameters(GPUImageFilter filter) throws IllegalAccessException {
        StringBuilder values = new StringBuilder();
        // Walks from the filter's own class up to GPUImageFilter and stops before it, so the base
        // class's fields stay out of the string.
        for (Class<?> c = filter.getClass(); c != GPUImageFilter.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (!Modifier.isStatic(field.getModifiers()) && !field.getName().endsWith("Location")
                        && (field.getType() == float.class || field.getType() == float[].class || field.getType() == int.class)) {
                    field.setAccessible(true);
                    Object value = field.get(filter);
                    values.append(field.getName()).append('=')
                            .append(value instanceof float[] ? Arrays.toString((float[]) value) : value).append(' ');
                }
        // Each field is written as name=value followed by a space, so two strings for the same
        // class compare equal only if every listed field holds the same value.
        return values.toString();
    }

    @Test
    public void colourFilterAndToolsWithTheSlider() throws Exception {
        File photo = HostMedia.writeGradientPhoto(HostMedia.cameraFolder(), "photo.jpg", 300, 200);
        EditPhoto edit = open(photo);
        GPUImageView image = edit.findViewById(R.id.gpuimage);
        TextView name = edit.findViewById(R.id.adjustment_name);
        SeekBar seekBar = edit.findViewById(R.id.seekBar);
        assertFalse(edit.isFinishing());
        // The view takes the photo's shape.
        assertEquals(1.5f, ReflectionHelpers.<Float>getField(image, "ratio"), 0.01f);

        choose(edit, R.id.adjust_color_button, 0);
        assertTrue(image.getFilter() instanceof GPUImageSepiaToneFilter);
        assertEquals("Sepia", name.getText());
        assertEquals(View.GONE, seekBar.getVisibility());

        choose(edit, R.id.adjust_select_button, 0);
        GPUImageFilter brightness = image.getFilter();
        assertTrue(brightness instanceof GPUImageBrightnessFilter);
        assertEquals("Brightness", name.getText());
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(50, seekBar.getProgress());
        seekBar.setProgress(75);
        // 75 out of 100 on a slider whose ends give -1 and 1 yields -1 + 2 * 0.75 = 0.5.
        assertEquals(0.5f, parameter(brightness, "brightness"), 1e-4f);

        choose(edit, R.id.adjust_select_button, 1);
        assertTrue(image.getFilter() instanceof GPUImageContrastFilter);
        assertEquals(50, seekBar.getProgress());
        seekBar.setProgress(20);
        assertEquals(0.4f, parameter(image.getFilter(), "contrast"), 1e-4f);
        // Brightness is read again to show that moving the contrast slider left the earlier tool's
        // filter as it was.
        assertEquals(0.5f, parameter(brightness, "brightness"), 1e-4f);

        // Back to the first tool: its filter, and the slider where it was left.
        choose(edit, R.id.adjust_select_button, 0);
        assertSame(brightness, image.getFilter());
        assertEquals(75, seekBar.getProgress());
        assertEquals(0.5f, parameter(brightness, "brightness"), 1e-4f);
    }

    /** Opens a filter dialog, picks one item, and returns how many items it offers. */
    private int pick(boolean tools, int item) {
        if (activity == null)
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (tools)
            GPUImageFilterTools.showDialogTools(activity, configured, listener);
        else
            GPUImageFilterTools.showDialogColor(activity, listener, Typeface.DEFAULT, null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(item);
        // The item count drives the loops in the next test, which stop once every index has been
        // picked.
        return dialog.getItems().length;
    }

    @Test
    public void everyChoiceIsAFilterClassOfItsOwnAndEveryToolAdjusts() throws Exception {
        // The editor swaps filters by class, so no two titles may share one.
        Set<Class<?>> classes = new HashSet<>();
        int titles = 0;
        // n starts at 1 so the first pass runs; after that it holds the real count, and titles
        // ends as the number of colour choices.
        for (int n = 1; titles < n; titles++) {
            n = pick(false, titles);
            classes.add(chosen.getClass());
        }
        // titles keeps counting through the tools, so it ends as the number of colour choices plus
        // the number of tools.
        for (int tool = 0, n = 1; tool < n; tool++, titles++) {
            n = pick(true, tool);
            classes.add(chosen.getClass());
            FilterAdjuster adjuster = new FilterAdjuster(chosen);
            adjuster.adjust(0);
            String low = parameters(chosen);
            adjuster.adjust(100);
            // The parameters at slider positions 0 and 100 must differ, or the tool would move
            // nothing; the title names the tool that fails.
            assertNotEquals(chosenTitle, low, parameters(chosen));
        }
        // A class shared by two titles would leave the set smaller than the number of titles.
        assertEquals(titles, classes.size());

        // The slider's ends are the ends of the filter's own range.
        GPUImageBrightnessFilter brightness = new GPUImageBrightnessFilter();
        new FilterAdjuster(brightness).adjust(0);
        assertEquals(-1f, parameter(brightness, "brightness"), 1e-4f);
        new FilterAdjuster(brightness).adjust(100);
        assertEquals(1f, parameter(brightness, "brightness"), 1e-4f);
        // A filter with nothing to adjust is left alone.
        new FilterAdjuster(new GPUImageGrayscaleFilter()).adjust(80);
    }

    @Test
    public void eachToolTitleKeepsOneFilterAndItsValue() throws Exception {
        // Picking tool index 2 for the first time adds one map entry under its title.
        pick(true, 2);
        GPUImageFilter first = chosen;
        CumulativeFiltersInfo entry = configured.get(chosenTitle);
        // A new tool starts at progress 50, its filter already set to that value.
        assertSame(first, entry.getFilter());
        assertEquals(50, entry.getProgress());
        // A new instance of the same class set to 50 gives the values that the new entry's filter
        // must already hold.
        GPUImageFilter fresh = first.getClass().getDeclaredConstructor().newInstance();
        new FilterAdjuster(fresh).adjust(50);
        assertEquals(parameters(fresh), parameters(first));

        // Chosen again, it is the same filter, left where the slider put it.
        entry.getFilterAdjustment().adjust(90);
        entry.setProgress(90);
        String at90 = parameters(first);
        pick(true, 2);
        assertSame(first, chosen);
        assertEquals(at90, parameters(first));
        // Choosing the same title a second time adds no entry.
        assertEquals(1, configured.size());
    }
}
