package id.norlavan.jaipongoffline;

/**
 * Attribute sets of the app's own views, for obtainStyledAttributes.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        // Indexes: 0 adjustAxis, 1 heightRatio, 2 referenceView, 3 widthRatio.
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
