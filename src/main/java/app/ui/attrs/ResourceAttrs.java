/*
 * Holds styleable index constants and the attribute id arrays they index into, in the form used to
 * read attributes from an obtained TypedArray. Each Name_attr constant is that attribute's
 * position within the array of the same prefix.
 */
package app.ui.attrs;

public final class ResourceAttrs {

    /**
     * Three indices, one for each entry of the LoadingImageView array.
     */
    public static final int LoadingImageView_circleCrop = 0x000000000;
    public static final int LoadingImageView_imageAspectRatio = 0x000000001;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0x000000002;

    /**
     * Indices 0 to 15 run without gaps, one per entry of MapAttrs. Adding or removing an attribute
     * means renumbering every constant after it and keeping the array in the same order.
     */
    public static final int MapAttrs_cameraBearing = 0;
    public static final int MapAttrs_cameraTargetLat = 1;
    public static final int MapAttrs_cameraTargetLng = 2;
    public static final int MapAttrs_cameraTilt = 3;
    public static final int MapAttrs_cameraZoom = 4;
    public static final int MapAttrs_liteMode = 5;
    public static final int MapAttrs_mapType = 6;
    public static final int MapAttrs_uiCompass = 7;
    public static final int MapAttrs_uiMapToolbar = 8;
    public static final int MapAttrs_uiRotateGestures = 9;
    public static final int MapAttrs_uiScrollGestures = 10;
    public static final int MapAttrs_uiTiltGestures = 11;
    public static final int MapAttrs_uiZoomControls = 12;
    public static final int MapAttrs_uiZoomGestures = 13;
    public static final int MapAttrs_useViewLifecycle = 14;
    public static final int MapAttrs_zOrderOnTop = 15;

    // Attribute resource ids, in the order of the index constants above
    public static final int[] LoadingImageView = {
            2130903123,
            2130903222,
            2130903223
    };

    /**
     * Sixteen ids, matching the sixteen MapAttrs_ constants one to one.
     */
    public static final int[] MapAttrs = {
            2130903108,
            2130903109,
            2130903110,
            2130903111,
            2130903112,
            2130903257,
            2130903262,
            2130903394,
            2130903395,
            2130903396,
            2130903397,
            2130903398,
            2130903399,
            2130903400,
            2130903402,
            2130903423
    };
}
