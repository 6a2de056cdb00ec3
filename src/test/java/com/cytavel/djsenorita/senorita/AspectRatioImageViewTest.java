/*
 * Checks under Robolectric how AspectRatioImageView measures a 100x50 drawable when its width and
 * height both adjust. With an ancestor of the named id, the ancestor's measured size times the
 * ratio caps the result. With no such ancestor, the given measure spec is the only limit.
 */
package com.cytavel.djsenorita.senorita;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view that adjusts both sides, with the given ancestor id and ratios, showing a 100x50 drawable. */
    private AspectRatioImageView view(int parentId, String ratio) {
        // Builds the attributes as a layout file would supply them; both ratios get the same
        // value, so the cap scales width and height alike.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/" + context.getResources().getResourceEntryName(parentId))
                .addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresToTheDrawableRatioCappedByTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.screens);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Measured before the view is measured, so the ancestor's 200x200 is already known when
        // the view looks it up.
        ancestor.measure(exactly(200), exactly(200));
        AspectRatioImageView view = view(R.id.screens, "0.5");
        // addView sets the parent the view walks up through to find the id.
        ancestor.addView(view);

        view.measure(exactly(300), exactly(300));
        // The ancestor's 200x200 at ratio 0.5 caps the limits at 100x100: 100x50.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void measuresWithoutACapWhereNoAncestorHasTheId() {
        // In a window, the walk up ends at the window's root, which is no View.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AspectRatioImageView view = view(R.id.screens, "0.5");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);

        view.measure(exactly(300), exactly(300));
        // Without a cap the 300 width is kept, and the drawable's 2:1 shape gives a height of 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
