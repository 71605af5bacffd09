/*
 * Measures AspectRatioImageView under Robolectric, with attributes built in code. adjustAxis
 * chooses which sides follow the drawable's aspect ratio, and referenceView with widthRatio caps
 * the size against an ancestor. A drawable without an intrinsic size must measure like a plain
 * ImageView. Each case gives a drawable of known size and specs from exactly or atMost, then
 * compares "WxH" strings so that a failure shows both sides.
 */
package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bothAxesFitInsideThePaddedSpace() {
        AspectRatioImageView view = view("width|height", null, null);
        view.setImageDrawable(sized(100, 50));
        // Padding lies outside the scaled content: 100x50 times 2.8 is 280x140, plus 20 on each
        // axis gives 300x160; 1.6 gives 160x80, plus 20 gives 180x100.
        view.setPadding(10, 10, 10, 10);
        // Content space 280x580: width limits, factor 2.8.
        assertSize(300, 160, view, atMost(300), atMost(600));
        // Content space 380x80: height limits, factor 1.6.
        assertSize(180, 100, view, atMost(400), atMost(100));
    }

    @Test
    public void oneAxisFollowsTheOther() {
        AspectRatioImageView width = view("width", null, null);
        width.setImageDrawable(sized(100, 50));
        // Width fixed at 300 with a 2:1 drawable gives height 150, well within the 1000 limit;
        // likewise height fixed at 200 gives width 400.
        assertSize(300, 150, width, exactly(300), atMost(1000));

        AspectRatioImageView height = view("height", null, null);
        height.setImageDrawable(sized(100, 50));
        assertSize(400, 200, height, atMost(1000), exactly(200));
    }

    @Test
    public void referenceAncestorCapsTheSize() {
        AspectRatioImageView capped = view("width|height", "@android:id/content", "0.5");
        capped.setImageDrawable(sized(100, 50));
        // The ancestor is 400 wide, so ratio 0.5 caps the width at 200, and the 2:1 drawable makes
        // the height 100.
        inside(capped, 400, 300);
        // 400 * 0.5 caps the width at 200.
        assertSize(200, 100, capped, atMost(300), atMost(600));

        // With both ratios at 1 there is no cap.
        AspectRatioImageView uncapped = view("width|height", "@android:id/content", null);
        uncapped.setImageDrawable(sized(100, 50));
        // The ancestor is only 200 wide, yet the view still takes the full 300 the spec allows.
        inside(uncapped, 200, 300);
        assertSize(300, 150, uncapped, atMost(300), atMost(600));
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresLikeAnImageView() {
        for (String axis : new String[] {"width|height", "width", "height"}) {
            AspectRatioImageView view = view(axis, null, null);
            // A ColorDrawable reports no intrinsic size, so there is no ratio to keep, and for
            // each adjustAxis value the view must match an ImageView measured with the same specs.
            view.setImageDrawable(new ColorDrawable(0xFF000000));
            ImageView plain = new ImageView(context);
            plain.setImageDrawable(new ColorDrawable(0xFF000000));
            plain.measure(exactly(300), atMost(600));
            assertSize(plain.getMeasuredWidth(), plain.getMeasuredHeight(), view, exactly(300), atMost(600));
        }
    }

    private AspectRatioImageView view(String axis, String referenceView, String widthRatio) {
        // Values are given as strings, as in layout XML; a null reference view or ratio leaves
        // that attribute unset.
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustAxis, axis);
        if (referenceView != null) attrs.addAttribute(R.attr.referenceView, referenceView);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        return new AspectRatioImageView(context, attrs.build());
    }

    // Puts the view in a frame inside an android.R.id.content ancestor of the given fixed size.
    private void inside(AspectRatioImageView view, int width, int height) {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // The extra frame puts the reference two levels above the view rather than as its direct
        // parent.
        FrameLayout frame = new FrameLayout(context);
        reference.addView(frame);
        frame.addView(view);
    }

    private static Drawable sized(int width, int height) {
        // ShapeDrawable takes a hand-set intrinsic size, which gives each test a known ratio such
        // as 2:1.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    private static void assertSize(int width, int height, AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
