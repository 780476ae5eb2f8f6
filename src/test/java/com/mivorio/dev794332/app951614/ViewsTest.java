/*
 * Robolectric tests that check three things: how AspectRatioImageView sizes a 200×100 image from a
 * measure spec, a width ratio and an optional sizer ancestor; that DetachingRecyclerView drops its
 * adapter once it leaves its window; and that the manifest registers exactly one Glide module.
 * JUnit makes a new instance for each test, so each test builds its views on its own set-up
 * activity and measures them directly.
 */
package com.mivorio.dev794332.app951614;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Passes adjust, widthRatio and sizerView as raw strings, as a layout file would. It then
     * gives the view a 2:1 image of 200×100 pixels, and the expected sizes below follow from that
     * shape.
     */
    private AspectRatioImageView imageView(String adjust, String widthRatio, String sizerView) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.sizerView, sizerView)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewHeightFollowsWidth() {
        // The view has no parent, so no ancestor carries the content id. With the width fixed at
        // 300 and the height free, the 2:1 image gives 300 / 2 = 150.
        AspectRatioImageView view = imageView("height", "1", "@android:id/content");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsWithinSizerAncestor() {
        FrameLayout sizer = new FrameLayout(activity);
        sizer.setId(android.R.id.content);
        sizer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // The sizer's layout params make it 400×400, and it is never measured itself. The expected
        // 200×100 is half of that 400 width, with a height of 200 / 2 for the 2:1 image, which
        // fits inside the 300 at-most bounds.
        AspectRatioImageView view = imageView("height|width", "0.5", "@android:id/content");
        sizer.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutSizerAncestorMeasures() {
        // The test treats the title id as matching no ancestor. It expects 150, the same as with
        // ratio 1, so the 0.5 ratio must not apply here.
        AspectRatioImageView view = imageView("height", "0.5", "@android:id/title");
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // With zero items, no holder is ever created, so the null from onCreateViewHolder is never
        // used.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // The root is the activity's content view, so adding the recycler attaches it to the
        // window and removing it detaches it. The adapter is expected to be null only after that
        // detach.
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideLoadsGlideConfigurationFromManifest() {
        // ManifestParser reads the application's meta-data entries whose value is GlideModule and
        // instantiates each named class.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
