/*
 * Builds the settings screen's views in code from one palette, three typefaces and a display
 * density. A SettingsKit holds the context, the palette, the fonts and an optional onChange
 * callback, and each factory method returns a freshly styled row, button, field, choice group,
 * slider, stepper or card. Nested ViewGroups (flow, columns, adaptive row, segmented) do their own
 * measuring and layout and share the static helpers near the end that place children in rows of
 * equal-width cells. Custom drawables paint the switch, the slider, check marks and stroked icons,
 * which come from SVG path strings parsed once per string and cached. Edits made through choices,
 * ranges and steppers go to the control's own listener first and then to changed(), which runs
 * onChange.
 */
package dev.soldafen.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps no per-screen state except onChange, so every factory call returns new views and one kit
 * can build any number of rows that share its context and palette.
 */
final class SettingsKit {
    /**
     * Tone codes. note() tells apart only TONE_WARN and TONE_DANGER and gives every other value
     * the info colours. setPillTone tells apart only TONE_OK, TONE_ACCENT and TONE_DANGER and
     * gives every other value the neutral colours.
     */
    static final int TONE_INFO = 0;
    static final int TONE_WARN = 1;
    static final int TONE_DANGER = 2;
    static final int TONE_OK = 3;
    static final int TONE_NEUTRAL = 4;
    static final int TONE_ACCENT = 5;

    /**
     * Codes for actionRow: ACTION_DANGER gives danger text, ACTION_LINK gives accent text and a
     * trailing "external" icon, and any other value gives normal text with a trailing "right"
     * icon.
     */
    static final int ACTION_NORMAL = 0;
    static final int ACTION_DANGER = 1;
    static final int ACTION_LINK = 2;

    /**
     * Kinds for button(): BUTTON_PRIMARY fills with the accent, BUTTON_DANGER with the soft danger
     * colour, and any other value with surface2.
     */
    static final int BUTTON_NORMAL = 0;
    static final int BUTTON_PRIMARY = 1;
    static final int BUTTON_DANGER = 2;

    /**
     * Codes for modeDrawable: VISUAL_SOLID and VISUAL_BLUR each have their own branch, and every
     * other value, VISUAL_ALBUM included, falls through to the fixed diagonal gradient.
     */
    static final int VISUAL_ALBUM = 0;
    static final int VISUAL_BLUR = 1;
    static final int VISUAL_SOLID = 3;

    /**
     * Set as the tag of every container that group() returns; nothing in this class reads it back.
     */
    static final String GROUP_TAG = "settings-kit-group";

    /**
     * All sizes below are in dp and go through dp() or the density where they are used.
     */
    private static final float ROW_MIN_HEIGHT = 56f;
    private static final float ROW_PADDING = 16f;
    private static final float RADIUS_CARD = 16f;
    private static final float RADIUS_CONTROL = 16f;
    private static final float RADIUS_CHIP = 12f;
    private static final float SWITCH_WIDTH = 50f;
    private static final float SWITCH_HEIGHT = 30f;
    private static final float SWITCH_THUMB = 20f;
    private static final float SWITCH_THUMB_START = 14f;
    /**
     * Pressed thumb diameter; divided by SWITCH_THUMB it gives the press scale, 22.5 / 20 = 1.125
     * before rounding to pixels.
     */
    private static final float SWITCH_THUMB_PRESSED = 22.5f;
    private static final float SLIDER_HEIGHT = 26f;

    /**
     * A Range calls onValue with commit false for each value it passes through and with commit
     * true once the value settles: at drag end, after a tap or key step, or after typed input is
     * accepted.
     */
    interface RangeListener {
        void onValue(int value, boolean commit);
    }

    /**
     * Called only when the user picks an option other than the selected one, with that option's
     * value string.
     */
    interface ChoiceListener {
        void onChoice(String value);
    }

    /**
     * One entry of a segmented or card choice. Choice.select matches options by value with equals,
     * so each value must be non-null and should be unique among its siblings.
     */
    static final class Option {
        final String value;
        final String label;
        final String description;
        /**
         * Shown as a start icon in segmented items; when it is an SvgIcon its colour follows the
         * selection.
         */
        Drawable icon;
        /**
         * Added as the first child of the card built for this option, and Android lets a view have
         * only one parent, so an Option with a visual can go into cards() only once.
         */
        View visual;

        Option(String value, String label) {
            this(value, label, null);
        }

        Option(String value, String label, String description) {
            this.value = value;
            this.label = label;
            this.description = description;
        }

        /**
         * Setters return this so an option can be built and given an icon in one expression.
         */
        Option icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        Option visual(View visual) {
            this.visual = visual;
            return this;
        }
    }

    /**
     * Used to create every view and to read the density and font scale.
     */
    final Context context;
    final SettingsPalette p;
    final Typeface regular;
    final Typeface semi;
    final Typeface bold;
    /**
     * Optional callback run by changed() after any user edit made through this kit's controls;
     * null means nothing runs.
     */
    Runnable onChange;

    /**
     * Loads the three typefaces once here so every view built afterwards shares the same Typeface
     * objects.
     */
    SettingsKit(Context context, SettingsPalette palette) {
        this.context = context;
        this.p = palette;
        regular = AppFonts.regular(context);
        semi = AppFonts.semiBold(context);
        bold = AppFonts.bold(context);
    }

    /**
     * Rounds to the nearest pixel, so at density 2.75 dp(16) is 44, and at density 0.75 dp(1) is 1
     * but dp(0.5) is 0; callers that need a visible hairline wrap this in Math.max(1, ...).
     */
    int dp(float v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The user's system text-size factor, 1.0 at the default setting.
     */
    float fontScale() {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * The field is read once into a local so the null check and the call see the same object even
     * if onChange is swapped in between.
     */
    void changed() {
        Runnable r = onChange;
        if (r != null) {
            r.run();
        }
    }

    /**
     * radius is in dp and is converted here, so callers pass values such as RADIUS_CARD directly.
     */
    GradientDrawable rect(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    /**
     * The stroke is drawn only when width is positive and is at least one pixel wide, so group()
     * and card(), which pass 0, get no outline at all.
     */
    GradientDrawable rect(int color, float radius, int stroke, float width) {
        GradientDrawable d = rect(color, radius);
        if (width > 0) {
            d.setStroke(Math.max(1, dp(width)), stroke);
        }
        return d;
    }

    /**
     * Unlike rect(), size is already in pixels; it becomes the drawable's intrinsic size.
     */
    GradientDrawable oval(int color, int size) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setSize(size, size);
        return d;
    }

    /**
     * Wraps content in a ripple using the palette's ripple colour; the white rounded rect is the
     * mask, so the ripple is cut to the same corner radius as the content.
     */
    Drawable pressable(Drawable content, float radius) {
        return new RippleDrawable(ColorStateList.valueOf(p.ripple), content, rect(Color.WHITE, radius));
    }

    /**
     * The name goes through iconPath, so a key of ICONS gives its path and any other string is
     * parsed as raw path data. Names listed in MIRRORED are flipped in right-to-left layouts.
     */
    SvgIcon icon(String name, int color, float size) {
        SvgIcon icon = new SvgIcon(iconPath(name), color, dp(size), 1.7f);
        icon.setAutoMirrored(MIRRORED.containsKey(name));
        return icon;
    }

    /**
     * ColorStateList uses the first spec that matches, so disabled is tested before checked and
     * the empty spec catches everything else; a disabled, checked control therefore gets the
     * disabled colour.
     */
    static ColorStateList states(int disabled, int checked, int normal) {
        return new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_checked}, new int[0]},
                new int[]{disabled, checked, normal});
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte, clamping alpha to 0..255;
     * withAlpha(0xFF112233, 128) gives 0x80112233, and an alpha of 300 is treated as 255.
     */
    static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    /**
     * Size is in sp. Font padding is turned off so text boxes hug the glyphs, and start alignment
     * makes text follow the layout direction.
     */
    TextView text(CharSequence value, float sizeSp, int color, Typeface font) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setTypeface(font);
        // Without this, each TextView adds extra space above and below its glyphs, which would
        // change the row spacings tuned in this class.
        view.setIncludeFontPadding(false);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return view;
    }

    /**
     * Marked as an accessibility heading through heading().
     */
    TextView largeTitle(String value) {
        TextView title = text(value, 28, p.text, semi);
        title.setLetterSpacing(-0.02f);
        title.setLineSpacing(dp(2), 1f);
        title.setPaddingRelative(dp(12), dp(6), dp(12), dp(14));
        heading(title);
        return title;
    }

    /**
     * Restyles largeTitle with a fixed brand name, weight 600 from AppFonts.brand, and tighter top
     * padding.
     */
    TextView brandTitle() {
        TextView title = largeTitle("Soldafen");
        title.setTextSize(30f);
        title.setLetterSpacing(-0.025f);
        title.setPaddingRelative(dp(12), dp(2), dp(12), dp(14));
        title.setTypeface(AppFonts.brand(context, 600));
        // Forces left-to-right direction so the name keeps its reading order inside right-to-left
        // layouts.
        title.setTextDirection(View.TEXT_DIRECTION_LTR);
        return title;
    }

    /**
     * Title and optional summary stacked, with start and end padding of 14dp; the title is an
     * accessibility heading.
     */
    LinearLayout sectionHeader(String value, String description) {
        LinearLayout header = vertical();
        header.setPaddingRelative(dp(14), 0, dp(14), dp(8));

        TextView title = text(value, 13, p.text3, semi);
        title.setLineSpacing(dp(2), 1f);
        heading(title);
        header.addView(title, matchWrap());

        // Null, empty and whitespace-only descriptions are all skipped, so no empty second line is
        // added.
        if (description != null && !description.trim().isEmpty()) {
            TextView summary = text(description, 12.5f, p.text4, regular);
            summary.setLineSpacing(dp(3), 1f);
            header.addView(summary, topMargin(matchWrap(), dp(3)));
        }
        return header;
    }

    /**
     * Same style as a section title, without the heading flag and without a description.
     */
    TextView groupLabel(String value) {
        TextView label = text(value, 13, p.text3, semi);
        label.setPaddingRelative(dp(14), 0, dp(14), dp(8));
        return label;
    }

    /**
     * Text style for row titles used by stackRow and inlineRow.
     */
    TextView rowLabel(String value) {
        TextView label = text(value, 16, p.text, semi);
        label.setLineSpacing(dp(2), 1f);
        return label;
    }

    /**
     * Secondary text style for the line under a row title.
     */
    TextView rowDescription(String value) {
        TextView label = text(value, 13, p.text3, regular);
        label.setLineSpacing(dp(3), 1f);
        return label;
    }

    /**
     * setAccessibilityHeading exists only from API 28, so older devices get no heading flag and
     * nothing else changes.
     */
    static void heading(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setAccessibilityHeading(true);
        }
    }

    /**
     * Builds one CharSequence with the label, a newline and the description, so a single TextView,
     * Switch or Button can show both lines. The description gets its own colour, size and font,
     * while the view's own text settings apply to the label.
     */
    CharSequence labelWithDescription(String label, String description, float labelSize,
            float descriptionSize) {
        // A blank description returns the label unchanged as a plain String, with no spans and no
        // trailing newline.
        if (description == null || description.trim().isEmpty()) {
            return label;
        }
        SpannableString value = new SpannableString(label + "\n" + description);
        // The spans start after the label and the newline; for label "Sync" this is index 5.
        int start = label.length() + 1;
        value.setSpan(new ForegroundColorSpan(p.text3), start, value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size is relative to the view's text size, so with label size 16 and description size
        // 13 the factor is 0.8125 and the description draws at 13sp.
        value.setSpan(new RelativeSizeSpan(descriptionSize / labelSize), start, value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        value.setSpan(new FontSpan(regular), start, value.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    /**
     * Vertical LinearLayout with no padding or background; most composite views in this class
     * start from this.
     */
    LinearLayout vertical() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Horizontal LinearLayout whose children are vertically centred.
     */
    LinearLayout horizontal() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Rounded card container for a block of rows. Clipping to the outline keeps ripples and
     * backgrounds of the children inside the rounded corners.
     */
    LinearLayout group() {
        LinearLayout group = vertical();
        group.setTag(GROUP_TAG);
        group.setBackground(rect(p.card, RADIUS_CARD, Color.TRANSPARENT, 0));
        // The outline comes from the rounded GradientDrawable background, so clipping follows
        // RADIUS_CARD.
        group.setClipToOutline(true);
        group.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        return group;
    }

    /**
     * Same rounded background and clipping as group(), but without the tag or the divider setting.
     */
    LinearLayout card() {
        LinearLayout card = vertical();
        card.setBackground(rect(p.card, RADIUS_CARD, Color.TRANSPARENT, 0));
        card.setClipToOutline(true);
        return card;
    }

    /**
     * Shrinks the view to 98% on touch down and returns it to full size on up or cancel. The
     * listener always returns false, so the view's own touch handling, clicks and ripple still
     * run.
     */
    static void attachPressSink(View view) {
        view.setOnTouchListener((target, event) -> {
            // Disabled views get no scaling.
            if (!target.isEnabled()) {
                return false;
            }
            int action = event.getActionMasked();
            // The press animation is shorter (90 ms) than the release animation (180 ms), so the
            // view settles back more slowly than it sinks.
            if (action == MotionEvent.ACTION_DOWN) {
                target.animate().scaleX(0.98f).scaleY(0.98f).setDuration(90)
                        .setInterpolator(new DecelerateInterpolator()).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                target.animate().scaleX(1f).scaleY(1f).setDuration(180)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
            return false;
        });
    }

    /**
     * Gaps are given in dp and converted to pixels once here.
     */
    FlowLayout flow(float horizontalGap, float verticalGap) {
        return new FlowLayout(context, dp(horizontalGap), dp(verticalGap));
    }

    /**
     * Lines are 1dp thick, inset 16dp on the leading edge, and drawn only between children, never
     * above the first or below the last.
     */
    LinearLayout dividedList() {
        LinearLayout list = vertical();
        list.setDividerDrawable(new InsetLine(p.divider, dp(1), dp(16)));
        list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return list;
    }

    ColumnsLayout columns(int maxColumns, float minColumnWidth, float gap) {
        // Larger font scales widen the minimum column, up to double.
        float scale = Math.max(1f, Math.min(2f, fontScale()));
        // With density 2 and minColumnWidth 120, dp() gives 240 px; at font scale 1.3 the minimum
        // becomes 312 px, and a font scale of 0.85 is raised to 1 so smaller text never narrows
        // columns.
        return new ColumnsLayout(context, maxColumns, Math.round(dp(minColumnWidth) * scale), dp(gap));
    }

    /**
     * Places children one after another on a line and starts a new line when the next child would
     * not fit; each line is as tall as its tallest child, and children are centred vertically in
     * it.
     */
    static final class FlowLayout extends ViewGroup {
        private final int horizontalGap;
        private final int verticalGap;

        FlowLayout(Context context, int horizontalGap, int verticalGap) {
            super(context);
            this.horizontalGap = horizontalGap;
            this.verticalGap = verticalGap;
        }

        /**
         * The line breaking done here must match onLayout exactly, because onLayout places
         * children using the widths measured here.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With an UNSPECIFIED width, the line width becomes Integer.MAX_VALUE >> 2, large
            // enough that no child wraps and small enough that adding gaps and widths cannot
            // overflow an int.
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int maxWidth = mode == MeasureSpec.UNSPECIFIED
                    ? Integer.MAX_VALUE >> 2
                    : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                            - getPaddingRight());
            int lineWidth = 0;
            int lineHeight = 0;
            int usedWidth = 0;
            int usedHeight = 0;
            boolean hasChild = false;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                hasChild = true;
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // A child with a fixed pixel width gets exactly that width, cut to the line width.
                // MATCH_PARENT and WRAP_CONTENT are negative, so both are measured with AT_MOST
                // the line width.
                boolean fixedWidth = params != null && params.width >= 0;
                int boundedWidth = fixedWidth
                        ? Math.min(maxWidth, params.width)
                        : maxWidth;
                // The height is exact only for a fixed pixel height; otherwise the child picks its
                // own height.
                child.measure(
                        fixedWidth
                                ? MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(boundedWidth, MeasureSpec.AT_MOST),
                        params != null && params.height >= 0
                                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                if (lineWidth > 0 && lineWidth + horizontalGap + childWidth > maxWidth) {
                    usedWidth = Math.max(usedWidth, lineWidth);
                    usedHeight += lineHeight + verticalGap;
                    lineWidth = 0;
                    lineHeight = 0;
                }
                // The gap goes only between children on the same line, never before the first one.
                if (lineWidth > 0) {
                    lineWidth += horizontalGap;
                }
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            // Closes the last line. With no visible child the content height stays 0 and only the
            // padding counts.
            if (hasChild) {
                usedWidth = Math.max(usedWidth, lineWidth);
                usedHeight += lineHeight;
            }
            // EXACTLY keeps the given width. Otherwise the widest line plus padding is used, and
            // AT_MOST then caps it at the given size.
            int resolvedWidth = mode == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(widthMeasureSpec)
                    : usedWidth + getPaddingLeft() + getPaddingRight();
            if (mode == MeasureSpec.AT_MOST) {
                resolvedWidth = Math.min(resolvedWidth, MeasureSpec.getSize(widthMeasureSpec));
            }
            setMeasuredDimension(resolvedWidth,
                    resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(),
                            heightMeasureSpec));
        }

        /**
         * Repeats the line breaking from onMeasure against the laid-out width and places each
         * line's children from the start edge.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            // Uses the actual width, not the measure spec, so if the parent lays this view out at
            // a different width than it measured, the lines may break differently.
            int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int y = getPaddingTop();
            int index = 0;
            while (index < getChildCount()) {
                int lineStart = index;
                int lineWidth = 0;
                int lineHeight = 0;
                while (index < getChildCount()) {
                    View child = getChildAt(index);
                    if (child.getVisibility() == GONE) {
                        index++;
                        continue;
                    }
                    int childWidth = child.getMeasuredWidth();
                    // The same rule as in onMeasure: the gap counts only when the line already
                    // holds a child.
                    int nextWidth = lineWidth + (lineWidth > 0 ? horizontalGap : 0) + childWidth;
                    if (lineWidth > 0 && nextWidth > contentWidth) {
                        break;
                    }
                    lineWidth = nextWidth;
                    lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
                    index++;
                }
                int x = 0;
                for (int childIndex = lineStart; childIndex < index; childIndex++) {
                    View child = getChildAt(childIndex);
                    if (child.getVisibility() == GONE) {
                        continue;
                    }
                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();
                    // x counts from the start edge; in right-to-left layouts it is mirrored from
                    // the right padding, so the first child sits at the right.
                    int childLeft = rtl ? width - getPaddingRight() - x - childWidth : getPaddingLeft() + x;
                    // Centres shorter children within their line; a 40 px child on a 48 px line is
                    // moved 4 px down.
                    int childTop = y + (lineHeight - childHeight) / 2;
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                    x += childWidth + horizontalGap;
                }
                // A gap is added after every line, including the last, but this only moves y after
                // the final child has been placed.
                y += lineHeight + verticalGap;
                if (index == lineStart) {
                    index++;
                }
            }
        }
    }

    /**
     * Puts children in a grid of equal-width cells, using the most columns, up to maxColumns,
     * whose width still reaches minColumnWidth. The column count chosen in onMeasure is stored and
     * used by onLayout, so layout relies on a measure pass having run first.
     */
    static final class ColumnsLayout extends ViewGroup {
        private final int maxColumns;
        private final int minColumnWidth;
        private final int gap;
        /**
         * Written only by onMeasure; it starts at 1 so a layout without a measure still forms a
         * single column.
         */
        private int columns = 1;

        ColumnsLayout(Context context, int maxColumns, int minColumnWidth, int gap) {
            super(context);
            this.maxColumns = Math.max(1, maxColumns);
            this.minColumnWidth = minColumnWidth;
            this.gap = gap;
        }

        /**
         * Children are measured at exact column width, and every cell in a row is stretched to
         * that row's height by measureRows.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            List<View> visibleChildren = visibleChildren(this);
            // With an UNSPECIFIED width, asks for just enough room for maxColumns columns at their
            // minimum width plus gaps and padding.
            int availableWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? (minColumnWidth * maxColumns + gap * (maxColumns - 1) + getPaddingLeft()
                            + getPaddingRight())
                    : MeasureSpec.getSize(widthMeasureSpec);
            int contentWidth = Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight());
            // Starts from the most columns and removes one at a time until the columns are wide
            // enough. With content 700, gap 16, max 3 and min 240: three give (700 − 32) / 3 = 222
            // < 240, two give (700 − 16) / 2 = 342, so two columns.
            columns = maxColumns;
            while (columns > 1) {
                int width = (contentWidth - gap * (columns - 1)) / columns;
                if (width >= minColumnWidth) {
                    break;
                }
                columns--;
            }
            // A single column is kept even when it is narrower than minColumnWidth. Math.max
            // guards against a negative width when padding and gaps exceed the space.
            int columnWidth = Math.max(0, (contentWidth - gap * (columns - 1)) / columns);
            int usedHeight = measureRows(visibleChildren, columns, columnWidth, gap);
            // Always reports the full available width, so the grid fills its parent rather than
            // wrapping its columns.
            setMeasuredDimension(availableWidth,
                    resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(),
                            heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            layoutRows(this, visibleChildren(this), columns, gap);
        }
    }

    /**
     * Divider drawable for dividedList: a bar of the given thickness across the top of its bounds,
     * shortened by the inset on the leading side. LinearLayout uses getIntrinsicHeight as the
     * divider's height.
     */
    static final class InsetLine extends Drawable {
        private final Paint paint = new Paint();
        private final int thickness;
        private final int inset;

        /**
         * The thickness is at least 1 px and the inset at least 0, so a rounded-down dp value
         * still draws a visible line.
         */
        InsetLine(int color, int thickness, int inset) {
            paint.setColor(color);
            this.thickness = Math.max(1, thickness);
            this.inset = Math.max(0, inset);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // The inset sits on the leading edge only.
            int left = bounds.left + (rtl ? 0 : inset);
            int right = bounds.right - (rtl ? inset : 0);
            // If the inset uses up the whole width, nothing is drawn.
            if (right <= left) {
                return;
            }
            canvas.drawRect(left, bounds.top, right, bounds.top + thickness, paint);
        }

        @Override
        public int getIntrinsicHeight() {
            return thickness;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        /**
         * -1 means no intrinsic width, so the divider is stretched to the width of the
         * LinearLayout.
         */
        @Override
        public int getIntrinsicWidth() {
            return -1;
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Changes only the typeface of a text range. As a MetricAffectingSpan it applies while text is
     * measured as well as drawn, so line widths and wrapping use the same font as the glyphs.
     */
    static final class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    /**
     * Label on top, optional description, then the control at full width with 12dp above it. It is
     * used where the control is too wide to sit beside the label.
     */
    LinearLayout stackRow(String label, String description, View control) {
        LinearLayout row = vertical();
        row.setPaddingRelative(dp(ROW_PADDING), dp(14), dp(ROW_PADDING), dp(14));
        TextView labelView = rowLabel(label);
        row.addView(labelView, matchWrap());
        if (description != null && !description.trim().isEmpty()) {
            row.addView(rowDescription(description), topMargin(matchWrap(), dp(4)));
        }
        if (control != null) {
            // setLabelFor needs an id, so the control gets a generated one if it has none; any id
            // it already has is kept.
            if (control.getId() == View.NO_ID) {
                control.setId(View.generateViewId());
            }
            // Links the label to the control so accessibility services can announce the label text
            // for the control.
            labelView.setLabelFor(control.getId());
            row.addView(control, topMargin(matchWrap(), dp(12)));
        }
        return row;
    }

    /**
     * Lays out a label block (child 0) and one or more controls (the other children) on one line,
     * with the controls at the end. When the controls leave the label less than minMain pixels,
     * the label goes on its own full-width line and the controls go on the line below, aligned to
     * the end. The stacked flag is set in onMeasure and read by onLayout.
     */
    static final class AdaptiveRow extends ViewGroup {
        private final int minMain;
        private final int gap;
        /**
         * The result of the last measure pass; onLayout places children by it.
         */
        private boolean stacked;

        AdaptiveRow(Context context, int minMain, int gap) {
            super(context);
            this.minMain = minMain;
            this.gap = gap;
        }

        /**
         * The controls are measured first at their own width; the label then gets exactly what
         * remains, so a long label wraps rather than pushing the controls out.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
            // With an UNSPECIFIED width, a large sentinel is used so the label is never stacked
            // for lack of room.
            int availableWidth = unbounded ? Integer.MAX_VALUE >> 2 : MeasureSpec.getSize(widthMeasureSpec);
            int contentWidth = Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight());
            int otherHeight = 0;
            int otherWidth = 0;
            int otherCount = 0;
            for (int index = 1; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                // Each control may take up to the full content width and picks its own height.
                child.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                otherWidth += (otherCount > 0 ? gap : 0) + child.getMeasuredWidth();
                otherHeight = Math.max(otherHeight, child.getMeasuredHeight());
                otherCount++;
            }
            View first = getChildCount() > 0 ? getChildAt(0) : null;
            // The label's share of the width: with content 328, one control of 52 and gap 14, it
            // is 328 − 66 = 262. A minMain of 150 keeps them side by side, while at content 200
            // the label would get only 134 and the row stacks.
            int firstAvailable = contentWidth - (otherCount > 0 ? gap + otherWidth : 0);
            // Put the label above the controls when they leave it too little room.
            stacked = otherCount > 0 && firstAvailable < minMain;
            // In both modes the controls' tallest height is part of the total; the label height is
            // then added or taken as a maximum.
            int usedHeight = otherHeight;
            if (first != null && first.getVisibility() != GONE) {
                // Side by side, the label is given exactly its share, and the row is as tall as
                // the taller of the label and the controls.
                if (!stacked) {
                    first.measure(MeasureSpec.makeMeasureSpec(Math.max(0, firstAvailable),
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,
                            MeasureSpec.UNSPECIFIED));
                    usedHeight = Math.max(usedHeight, first.getMeasuredHeight());
                } else {
                    first.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // Stacked, the label spans the full content width, and its height plus one gap
                    // is added above the controls' line.
                    usedHeight += first.getMeasuredHeight() + gap;
                }
            }
            int firstWidth = first != null ? first.getMeasuredWidth() : 0;
            // Only with an unbounded width does the row report its content width; otherwise it
            // fills the width it was offered.
            int resolvedWidth = unbounded
                    ? Math.min(availableWidth, firstWidth + otherWidth + gap
                            + getPaddingLeft() + getPaddingRight())
                    : availableWidth;
            // getSuggestedMinimumHeight includes the setMinimumHeight value, so inlineRow's 56dp
            // floor applies even for short labels.
            setMeasuredDimension(resolvedWidth,
                    resolveSize(Math.max(getSuggestedMinimumHeight(),
                            usedHeight + getPaddingTop() + getPaddingBottom()),
                            heightMeasureSpec));
        }

        /**
         * Recomputes the controls' combined width from their measured sizes. Side by side, every
         * child is centred in the full content height; stacked, the label sits at the top and the
         * controls are centred in a line of their own height below it.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int width = right - left;
            int y = getPaddingTop();
            int height = bottom - top - getPaddingTop() - getPaddingBottom();
            View first = getChildCount() > 0 ? getChildAt(0) : null;
            int otherWidth = 0;
            int otherHeight = 0;
            int otherCount = 0;
            // This must skip the same GONE children and add the same gaps as onMeasure, or the
            // controls would shift away from the end edge.
            for (int index = 1; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                otherWidth += (otherCount > 0 ? gap : 0) + child.getMeasuredWidth();
                otherHeight = Math.max(otherHeight, child.getMeasuredHeight());
                otherCount++;
            }
            // slotX is the controls' start offset from the content's start edge.
            int slotX = 0;
            if (first != null && first.getVisibility() != GONE) {
                int childWidth = first.getMeasuredWidth();
                int childHeight = first.getMeasuredHeight();
                // Side by side, the label is centred vertically; stacked, it starts at the top
                // padding.
                int childY = stacked ? y : y + (height - childHeight) / 2;
                // The label always starts at the start edge: the left padding in left-to-right
                // layouts, the right padding in right-to-left ones.
                int childLeft = rtl ? width - getPaddingRight() - childWidth : getPaddingLeft();
                first.layout(childLeft, childY, childLeft + childWidth, childY + childHeight);
                if (stacked) {
                    y += childHeight + gap;
                    // Stacked, the control group is pushed to the end edge; in a 360 px row with
                    // 16 px padding on each side and controls 52 px wide, slotX = 328 − 52 = 276.
                    slotX = width - getPaddingLeft() - getPaddingRight() - otherWidth;
                } else {
                    // Side by side, the label was measured to exactly its share, so starting the
                    // controls one gap after it puts them flush with the end edge.
                    slotX = childWidth + gap;
                }
            }
            // On the second line the controls centre within their own height, not the whole row's
            // height.
            if (stacked) {
                height = otherHeight;
            }
            for (int index = 1; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // The same start-based offset is mirrored for right-to-left layouts, so the
                // controls keep their order reading from the start edge.
                int childLeft = rtl ? width - getPaddingRight() - slotX - childWidth
                        : getPaddingLeft() + slotX;
                // Side by side, y is still the top padding; stacked, it is below the label and the
                // gap.
                int childY = y + (height - childHeight) / 2;
                child.layout(childLeft, childY, childLeft + childWidth, childY + childHeight);
                slotX += childWidth + gap;
            }
        }
    }

    /**
     * Label and optional description on the start side, control on the end side, falling back to
     * stacking below 150dp of label width. The label block is added first because AdaptiveRow
     * treats child 0 as the label.
     */
    AdaptiveRow inlineRow(String label, String description, View control) {
        // minMain and gap are converted to pixels here, because AdaptiveRow works only in pixels.
        AdaptiveRow row = new AdaptiveRow(context, dp(150), dp(14));
        row.setPaddingRelative(dp(ROW_PADDING), dp(12), dp(ROW_PADDING), dp(12));
        row.setMinimumHeight(dp(ROW_MIN_HEIGHT));

        // The labels are wrapped in one vertical layout so AdaptiveRow sees them as a single
        // child.
        LinearLayout labels = vertical();
        TextView labelView = rowLabel(label);
        labels.addView(labelView, matchWrap());
        if (description != null && !description.trim().isEmpty()) {
            labels.addView(rowDescription(description), topMargin(matchWrap(), dp(4)));
        }
        row.addView(labels);

        // Without a control the row holds only the label, and AdaptiveRow never stacks it.
        if (control != null) {
            if (control.getId() == View.NO_ID) {
                control.setId(View.generateViewId());
            }
            labelView.setLabelFor(control.getId());
            row.addView(control);
        }
        return row;
    }

    /**
     * The whole row is a Switch, so tapping anywhere on the label toggles it. The description is
     * folded into the switch's text by labelWithDescription, with a size ratio of 13 / 16.
     */
    Switch toggle(String label, String description) {
        Switch toggle = new MiuixSwitch(context, p);
        // The sizes passed here must match the text size set on the next lines, or the description
        // would not come out at 13sp.
        toggle.setText(labelWithDescription(label, description, 16, 13));
        toggle.setTextColor(p.text);
        toggle.setTextSize(16);
        toggle.setTypeface(semi);
        toggle.setLineSpacing(dp(3), 1f);
        toggle.setPaddingRelative(dp(ROW_PADDING), dp(13), dp(ROW_PADDING), dp(13));
        toggle.setMinHeight(dp(ROW_MIN_HEIGHT));
        toggle.setMinimumHeight(dp(ROW_MIN_HEIGHT));
        // A transparent ripple with no corner radius, so the press feedback fills the whole row.
        toggle.setBackground(pressable(rect(Color.TRANSPARENT, 0), 0));
        return toggle;
    }

    /**
     * A bare switch with no text padding, used where the label is a separate view, as in
     * inlineRow.
     */
    Switch switchToggle() {
        return new MiuixSwitch(context, p, false);
    }

    /**
     * Styles stock Switch widgets with tinted thumb and track. MiuixSwitch is skipped because it
     * paints its own thumb and track and keeps its own sizes.
     */
    void styleSwitch(Switch toggle) {
        if (toggle instanceof MiuixSwitch) {
            return;
        }
        toggle.setShowText(false);
        toggle.setSplitTrack(false);
        toggle.setSwitchMinWidth(dp(44));
        toggle.setSwitchPadding(dp(ROW_PADDING));
        // Thumb: text4 at 60% alpha (153 / 255) when disabled, accent when checked, text3
        // otherwise.
        toggle.setThumbTintList(states(withAlpha(p.text4, 153), p.accent, p.text3));
        // Track: line2 when disabled, half-alpha accent (128) when checked, and a fixed colour
        // chosen by palette.dark otherwise.
        toggle.setTrackTintList(states(p.line2, withAlpha(p.accent, 128),
                p.dark ? 0xFF3C3C43 : 0xFFD4D4D9));
        toggle.setSingleLine(false);
        toggle.setMaxLines(Integer.MAX_VALUE);
        toggle.setEllipsize(null);
        toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        toggle.setMinHeight(dp(SWITCH_HEIGHT + 18));
        toggle.setMinimumHeight(dp(SWITCH_HEIGHT + 18));
        toggle.setMinimumWidth(dp(48));
    }

    /**
     * Switch that hides the platform thumb and track and draws its own rounded track and round
     * thumb in onDraw, after the text. position runs from 0 (off) to 1 (on) and animates on each
     * change; thumbScale grows the thumb while it is pressed. All sizes are turned into pixels
     * once, in the constructor.
     */
    static final class MiuixSwitch extends Switch {
        private final SettingsPalette palette;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF track = new RectF();
        private final float stroke;
        private final int fullTrackWidth;
        private final int fullTrackHeight;
        private final int restThumbRadius;
        private final float thumbStart;
        private final float thumbTravel;
        private final int pressedThumbRadius;
        /**
         * The animated switch state; it can briefly go past 0 or 1 during the overshoot, and
         * onDraw clamps it.
         */
        private float position;
        /**
         * The factor applied to the thumb radius, 1 at rest and about 1.125 while pressed.
         */
        private float thumbScale = 1f;
        private ValueAnimator animator;
        private ValueAnimator thumbAnimator;

        MiuixSwitch(Context context, SettingsPalette palette) {
            this(context, palette, true);
        }

        /**
         * withText adds 12dp between the text and the track; switchToggle passes false because it
         * has no text.
         */
        MiuixSwitch(Context context, SettingsPalette palette, boolean withText) {
            super(context);
            // Outline width: 0.8dp, but never less than 1 px.
            stroke = Math.max(1f, context.getResources().getDisplayMetrics().density * 0.8f);
            this.palette = palette;
            float density = context.getResources().getDisplayMetrics().density;
            fullTrackWidth = Math.round(SWITCH_WIDTH * density);
            fullTrackHeight = Math.round(SWITCH_HEIGHT * density);
            // Used as the thumb radius: half the thumb diameter, so 10dp rounded to pixels.
            restThumbRadius = Math.round((SWITCH_THUMB * density) / 2f);
            // At density 1 the off thumb centre is 14dp from the track's left edge and the on
            // centre is 14 + 22 = 36dp, which is also 14dp from the right edge of the 50dp track.
            thumbStart = SWITCH_THUMB_START * density;
            thumbTravel = 22f * density;
            // Pressed radius, 11.25dp rounded to pixels.
            pressedThumbRadius = Math.round((SWITCH_THUMB_PRESSED * density) / 2f);
            setShowText(false);
            setSplitTrack(false);
            setSwitchMinWidth(fullTrackWidth);
            // The blank drawables below still give the platform switch its size, so the text
            // leaves room for the painted track.
            setSwitchPadding(withText ? Math.round(12f * density) : 0);
            // The stock thumb and track are blank; onDraw paints the switch.
            setThumbDrawable(blankShape(GradientDrawable.OVAL, Math.round(SWITCH_THUMB * density),
                    Math.round(SWITCH_THUMB * density)));
            setTrackDrawable(blankShape(GradientDrawable.RECTANGLE, fullTrackWidth,
                    fullTrackHeight));
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            setSingleLine(false);
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
            // At least 48dp wide for a usable touch target, or the track width if that is larger.
            setMinimumWidth(Math.max(Math.round(48f * density), fullTrackWidth));
            setMinimumHeight(Math.round(48f * density));
            // Starts at the current checked state without animation.
            position = isChecked() ? 1f : 0f;
        }

        /**
         * A transparent shape of the given size; it is never visible and only tells the base
         * Switch how much room to reserve. Width and height are at least 1 px.
         */
        private static Drawable blankShape(int shape, int width, int height) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(shape);
            drawable.setColor(Color.TRANSPARENT);
            drawable.setCornerRadius(height / 2f);
            drawable.setSize(Math.max(1, width), Math.max(1, height));
            return drawable;
        }

        /**
         * Clicks reach here through the platform toggle, so taps and programmatic changes animate
         * the same way. Setting the state it already has starts no animation.
         */
        @Override
        public void setChecked(boolean checked) {
            // Read before super.setChecked, which changes the state.
            boolean changed = isChecked() != checked;
            super.setChecked(checked);
            if (changed) {
                animateTo(checked ? 1f : 0f);
            }
        }

        /**
         * Cancels any running animation and starts from the current position, so a quick second
         * toggle reverses from mid-travel instead of jumping.
         */
        private void animateTo(float target) {
            if (animator != null) {
                animator.cancel();
            }
            // When detached, or when system animator scale is zero, the switch jumps straight to
            // the target and redraws.
            if (!isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
                position = target;
                invalidate();
                return;
            }
            // Takes 260 ms with a mild overshoot (tension 0.75), so position briefly passes the
            // target before settling.
            animator = ValueAnimator.ofFloat(position, target);
            animator.setDuration(260);
            // The overshoot can push position past 0 or 1; onDraw clamps it for the thumb and
            // blend clamps it for the colour.
            animator.setInterpolator(new OvershootInterpolator(0.75f));
            animator.addUpdateListener(a -> {
                position = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        /**
         * Drops any running animation and snaps position to the checked state, so a switch
         * attached again shows its final state instead of a frame left mid-travel.
         */
        @Override
        protected void onDetachedFromWindow() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            // Must run after the cancel, because cancelling could otherwise leave the last
            // animated value in place.
            position = isChecked() ? 1f : 0f;
            super.onDetachedFromWindow();
        }

        /**
         * Plays a tick only when the click actually flipped the state and the switch is enabled.
         */
        @Override
        public boolean performClick() {
            boolean wasChecked = isChecked();
            boolean performed = super.performClick();
            // Compares before and after the click, so a click listener that resets the state also
            // suppresses the tick.
            if (isChecked() != wasChecked && isEnabled()) {
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            }
            return performed;
        }

        /**
         * Starts the thumb grow or shrink, then hands the event to Switch for clicks and dragging;
         * the result of Switch is returned unchanged.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setThumbPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setThumbPressed(false);
                    break;
            }
            // ACTION_MOVE and other actions only pass through, so the thumb stays enlarged until
            // up or cancel.
            return super.onTouchEvent(event);
        }

        /**
         * Animates thumbScale over 120 ms from its current value, so a quick press and release
         * reverses smoothly.
         */
        private void setThumbPressed(boolean pressed) {
            // At density 3 the pressed radius is round(33.75) = 34 and the rest radius round(30) =
            // 30, giving 34 / 30 ≈ 1.133; max(1, ...) guards against division by zero.
            float target = pressed ? (float) pressedThumbRadius / Math.max(1, restThumbRadius) : 1f;
            if (thumbAnimator != null) {
                thumbAnimator.cancel();
            }
            thumbAnimator = ValueAnimator.ofFloat(thumbScale, target);
            thumbAnimator.setDuration(120);
            thumbAnimator.addUpdateListener(a -> {
                thumbScale = (float) a.getAnimatedValue();
                invalidate();
            });
            thumbAnimator.start();
        }

        /**
         * Draws the track at the end side of the view, right in left-to-right and left in
         * right-to-left, centred vertically, then draws the thumb on it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Draws the text and the blank platform drawables first, so the painted track and
            // thumb end up on top.
            super.onDraw(canvas);

            int left = getPaddingStart();
            int right = getWidth() - getPaddingEnd();
            int drawWidth = right - left;
            if (drawWidth <= 0 || getHeight() <= 0) {
                return;
            }
            // The track shrinks to fit a view narrower or shorter than 50x30dp, and the thumb
            // scales with it below.
            int trackWidth = Math.min(fullTrackWidth, drawWidth);
            int trackHeight = Math.min(fullTrackHeight, getHeight());
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // The track is placed against the end padding in left-to-right and against the start
            // padding in right-to-left.
            int x = rtl ? left : right - trackWidth;
            int y = Math.round((getHeight() - trackHeight) / 2f);
            track.set(x, y, x + trackWidth, y + trackHeight);
            float radius = trackHeight / 2f;

            paint.setStyle(Paint.Style.FILL);
            // The fill colour fades from switchOff to accent as position runs from 0 to 1.
            paint.setColor(blend(palette.switchOff, palette.accent, position));
            paint.setAlpha(paint.getAlpha() * (isEnabled() ? 255 : 96) / 255);
            canvas.drawRoundRect(track, radius, radius, paint);
            // Only when palette.bg is 0, a hairline outline in text colour at alpha 31 is drawn
            // over the track.
            if (palette.bg == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(SettingsKit.withAlpha(palette.text, 31));
                canvas.drawRoundRect(track, radius, radius, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            // When the track has been shrunk, thumb geometry scales by the smaller axis ratio; a
            // 24dp-high view gives a 24 / 30 = 0.8 scale.
            float scaleX = (float) trackWidth / fullTrackWidth;
            float scaleY = (float) trackHeight / fullTrackHeight;
            float scale = Math.min(scaleX, scaleY);
            // The thumb radius is also capped so the thumb plus half the outline stays inside the
            // track.
            float thumbRadius = Math.max(0f, Math.min(restThumbRadius * thumbScale * scale,
                    Math.min(track.width(), track.height()) / 2f - stroke / 2f));
            // Clamping removes the overshoot from the thumb's travel.
            float progress = Math.max(0f, Math.min(1f, position));
            // In right-to-left the progress is reversed, so the off thumb sits at the right end.
            if (rtl) {
                progress = 1f - progress;
            }
            // At density 1, scale 1 and position 0.5, the centre is track.left + 14 + 11 = 25, the
            // middle of a 50 px track.
            float centerX = track.left + (thumbStart + thumbTravel * progress) * scale;
            // The centre is clamped between these limits so the thumb never pokes past the rounded
            // ends.
            float minX = track.left + thumbRadius + stroke / 2f;
            float maxX = track.right - thumbRadius - stroke / 2f;
            canvas.drawCircle(Math.max(minX, Math.min(maxX, centerX)), track.centerY(),
                    thumbRadius, paint);
        }

        /**
         * Mixes two ARGB colours channel by channel, with ratio clamped to 0..1; halfway between
         * 0xFF000000 and 0xFFFFFFFF each channel is round(127.5) = 128, giving 0xFF808080.
         */
        private static int blend(int from, int to, float ratio) {
            float clamped = Math.max(0f, Math.min(1f, ratio));
            // Alpha is blended too, so colours of different opacity fade smoothly between each
            // other.
            int alpha = Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * clamped);
            int red = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * clamped);
            int green = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * clamped);
            int blue = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * clamped);
            return Color.argb(alpha, red, green, blue);
        }
    }

    /**
     * A full-width row built as a Button, with start-aligned text that may wrap and a trailing
     * 16dp icon. The text colour and icon depend on the tone, and the row has no fill, only a
     * ripple.
     */
    Button actionRow(String label, String description, int tone) {
        Button button = new Button(context);
        button.setAllCaps(false);
        // Removing the state list animator and elevation keeps the platform button from lifting or
        // casting a shadow on press.
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setText(description == null || description.trim().isEmpty()
                ? label
                : labelWithDescription(label, description, 16, 13));
        button.setTextSize(16);
        button.setTypeface(semi);
        button.setLineSpacing(dp(2), 1f);
        // Any value other than ACTION_DANGER or ACTION_LINK gives normal text colour.
        button.setTextColor(tone == ACTION_DANGER ? p.danger
                : tone == ACTION_LINK ? p.accentText : p.text);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        button.setSingleLine(false);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        button.setPaddingRelative(dp(ROW_PADDING), dp(15), dp(ROW_PADDING), dp(15));
        button.setMinHeight(dp(ROW_MIN_HEIGHT));
        button.setMinimumHeight(dp(ROW_MIN_HEIGHT));
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setCompoundDrawablePadding(dp(12));
        // The icon is set as the end compound drawable, so it sits after the text and swaps sides
        // in right-to-left.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                icon(tone == ACTION_LINK ? "external" : "right", p.text4, 16), null);
        button.setBackground(pressable(rect(Color.TRANSPARENT, 0), 0));
        return button;
    }

    /**
     * A rounded filled button. Its text and optional start icon share one colour chosen by kind,
     * and the press scaling comes from attachPressSink.
     */
    Button button(String label, int kind, String iconName) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(semi);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(false);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        button.setPaddingRelative(dp(16), dp(12), dp(16), dp(12));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        int color;
        GradientDrawable background;
        // Any kind other than BUTTON_PRIMARY or BUTTON_DANGER is drawn as a normal button.
        if (kind == BUTTON_PRIMARY) {
            color = p.accentInk;
            background = rect(p.accent, RADIUS_CONTROL);
        } else if (kind == BUTTON_DANGER) {
            color = p.danger;
            background = rect(p.dangerSoft, RADIUS_CONTROL);
        } else {
            color = p.text;
            background = rect(p.surface2, RADIUS_CONTROL);
        }
        button.setTextColor(color);
        // The ripple mask uses the same RADIUS_CONTROL, so the press effect keeps the rounded
        // shape.
        button.setBackground(pressable(background, RADIUS_CONTROL));
        // With a null name no icon is set and no icon padding is added.
        if (iconName != null) {
            button.setCompoundDrawablePadding(dp(8));
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    icon(iconName, color, 17), null, null, null);
        }
        // Scaling is added on top of the ripple; because the touch listener returns false, the
        // button's own click handling still runs.
        attachPressSink(button);
        return button;
    }

    /**
     * A dropdown-style button with start-aligned text and a trailing "down" icon. It opens nothing
     * by itself; the caller attaches the click behaviour.
     */
    Button picker(String label) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setText(label);
        button.setTextSize(15.5f);
        button.setTypeface(semi);
        button.setTextColor(p.text);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        button.setSingleLine(false);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        button.setPaddingRelative(dp(14), dp(12), dp(14), dp(12));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setMinimumWidth(dp(48));
        button.setCompoundDrawablePadding(dp(10));
        // The trailing icon is always text4, whatever colour the text is.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                icon("down", p.text4, 18), null);
        button.setBackground(pressable(rect(p.surface2, RADIUS_CHIP), RADIUS_CHIP));
        return button;
    }

    /**
     * A 48dp minimum touch target with no padding, so the icon is centred. The size is the icon's
     * size in dp.
     */
    ImageButton iconButton(String iconName, String description, float size) {
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(icon(iconName, p.text, size));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(description);
        // A 24dp corner radius turns the ripple into a circle at the 48dp minimum size.
        button.setBackground(pressable(rect(Color.TRANSPARENT, 24), 24));
        button.setPadding(0, 0, 0, 0);
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setFocusable(true);
        return button;
    }

    /**
     * A text field with palette colours and a focus outline. It is single-line unless multiline,
     * which allows 2 to 4 visible lines; secret adds the password variation so the text is masked.
     */
    EditText field(String hint, boolean multiline, boolean secret) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setHintTextColor(p.text4);
        input.setTextColor(p.text);
        input.setTextSize(15.5f);
        input.setTypeface(regular);
        input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        input.setGravity(multiline ? Gravity.TOP | Gravity.START : Gravity.START | Gravity.CENTER_VERTICAL);
        input.setSingleLine(!multiline);
        // NO_SUGGESTIONS is set on every field, so keyboards should not offer word completions.
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (multiline) {
            type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            // These line limits apply only to multiline fields; single-line fields get
            // setSingleLine(true) instead.
            input.setMinLines(2);
            input.setMaxLines(4);
        }
        if (secret) {
            // The password variation is combined into the same class bits; secretField later swaps
            // these variation bits to show or mask the text.
            type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        input.setInputType(type);
        input.setBackground(fieldBackground());
        input.setPaddingRelative(dp(14), dp(12), dp(14), dp(12));
        // Multiline fields get a 76dp minimum height so both minimum lines fit.
        input.setMinHeight(dp(multiline ? 76 : 48));
        input.setMinimumHeight(dp(multiline ? 76 : 48));
        input.setMinWidth(dp(48));
        input.setMinimumWidth(dp(48));
        return input;
    }

    /**
     * The focused field gets a 1.8dp accent outline, and all other states get the same fill with
     * no outline.
     */
    Drawable fieldBackground() {
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable takes the first matching state, so the focused entry must come before
        // the catch-all empty state.
        state.addState(new int[]{android.R.attr.state_focused},
                rect(p.surface, 14, p.accent, 1.8f));
        state.addState(new int[0], rect(p.surface, 14));
        return state;
    }

    /**
     * Puts a reveal button beside a password field. Each tap swaps the field between masked and
     * visible password and updates the icon and description to match. The field takes all
     * remaining width.
     */
    View secretField(EditText input, String showDescription, String hideDescription) {
        LinearLayout row = horizontal();
        // A zero width with weight 1 makes the field fill the space left by the 48dp button.
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton reveal = iconButton("eye", showDescription, 20);
        reveal.setImageDrawable(icon("eye", p.text3, 20));
        // The current input type is read on each tap, so the button stays in step even if other
        // code changed the variation.
        reveal.setOnClickListener(view -> {
            int type = input.getInputType();
            // hidden is true when the text is masked; a field made with field(..., true) starts
            // masked, so the first tap reveals it.
            boolean hidden = (type & InputType.TYPE_MASK_VARIATION)
                    == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // setInputType can move the cursor, so the selection end is saved before and put back
            // after, capped at the text length.
            int selection = input.getSelectionEnd();
            input.setInputType((type & ~InputType.TYPE_MASK_VARIATION)
                    | (hidden ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // setInputType may change the typeface for password variations, so the regular font is
            // set again.
            input.setTypeface(regular);
            // getSelectionEnd returns -1 when the field has no selection, and in that case the
            // cursor is left alone.
            if (selection >= 0) {
                input.setSelection(Math.min(selection, input.length()));
            }
            // Once revealed, the icon and description switch to hiding; once masked, to showing.
            reveal.setImageDrawable(icon(hidden ? "eyeOff" : "eye", p.text3, 20));
            reveal.setContentDescription(hidden ? hideDescription : showDescription);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        params.setMarginStart(dp(6));
        row.addView(reveal, params);
        return row;
    }

    /**
     * A rounded message box with an 18dp badge and wrapping text, both tinted in the tone's
     * colour.
     */
    LinearLayout note(CharSequence value, int tone) {
        LinearLayout view = horizontal();
        view.setGravity(Gravity.CENTER_VERTICAL);
        int bg = p.infoSoft;
        int fg = p.info;
        // Only TONE_WARN and TONE_DANGER change the colours; every other value keeps the info
        // pair.
        if (tone == TONE_WARN) {
            bg = p.warnSoft;
            fg = p.warn;
        } else if (tone == TONE_DANGER) {
            bg = p.dangerSoft;
            fg = p.danger;
        }
        view.setBackground(rect(bg, RADIUS_CONTROL));
        view.setPaddingRelative(dp(ROW_PADDING), dp(14), dp(ROW_PADDING), dp(14));

        ImageView badge = new ImageView(context);
        // The badge shows "info" only for TONE_INFO; every other tone, including TONE_OK, shows
        // "warn".
        badge.setImageDrawable(icon(tone == TONE_INFO ? "info" : "warn", fg, 18));
        view.addView(badge, new LinearLayout.LayoutParams(dp(18), dp(18)));

        TextView message = text(value, 14, fg, semi);
        message.setLineSpacing(dp(3), 1f);
        // A zero width with weight 1 lets the message take the width after the badge and wrap
        // inside it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(dp(12));
        view.addView(message, params);
        return view;
    }

    /**
     * Restyles the caller's TextView and puts it after a 6dp dot. The view gets a parent here, so
     * it must not already have one.
     */
    LinearLayout statusLine(TextView message) {
        LinearLayout status = horizontal();
        status.setPaddingRelative(dp(ROW_PADDING), dp(14), dp(ROW_PADDING), dp(14));
        status.setMinimumHeight(dp(48));
        View dot = new View(context);
        dot.setBackground(oval(p.text4, dp(6)));
        status.addView(dot, new LinearLayout.LayoutParams(dp(6), dp(6)));
        // This overrides any colour, size or typeface the caller set earlier, while the text
        // itself is kept.
        message.setTextColor(p.text2);
        message.setTextSize(14);
        message.setTypeface(regular);
        message.setLineSpacing(dp(3), 1f);
        message.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(dp(12));
        status.addView(message, params);
        return status;
    }

    /**
     * A small single-line label in a rounded box coloured by tone; setPillTone can recolour it
     * later.
     */
    TextView pill(String value, int tone) {
        TextView pill = text(value, 12, p.text2, semi);
        pill.setGravity(Gravity.CENTER);
        pill.setSingleLine(true);
        pill.setPaddingRelative(dp(7), dp(4), dp(7), dp(4));
        setPillTone(pill, tone);
        return pill;
    }

    /**
     * Replaces both the text colour and the background on every call, so calling it again with a
     * different tone fully recolours an existing pill.
     */
    void setPillTone(TextView pill, int tone) {
        int fg = p.text2;
        int bg = p.surface3;
        if (tone == TONE_OK) {
            fg = p.ok;
            bg = p.okSoft;
        } else if (tone == TONE_ACCENT) {
            fg = p.accentText;
            bg = p.accentSoft;
        } else if (tone == TONE_DANGER) {
            fg = p.danger;
            bg = p.dangerSoft;
        }
        pill.setTextColor(fg);
        // Pills use a fixed 4dp corner radius, tighter than the chip radius.
        pill.setBackground(rect(bg, 4));
    }

    /**
     * size is already in pixels. The spacer fills the width and uses a fixed height both as its
     * minimum and in its layout params.
     */
    View spacer(int size) {
        View view = new View(context);
        view.setMinimumHeight(size);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                size));
        return view;
    }

    /**
     * Adds 20dp to whatever start padding the view already has, so calling it twice indents by
     * 40dp.
     */
    void indent(View view) {
        view.setPaddingRelative(view.getPaddingStart() + dp(20), view.getPaddingTop(),
                view.getPaddingEnd(), view.getPaddingBottom());
    }

    /**
     * Puts the items of a segmented choice in equal-width cells, choosing the number of columns
     * from an estimate of each item's narrowest width. The column count found in onMeasure is
     * stored for onLayout.
     */
    static final class SegmentedLayout extends ViewGroup {
        private final int gap;
        /**
         * Written by onMeasure and read by onLayout.
         */
        private int columns = 1;

        SegmentedLayout(Context context, int gap) {
            super(context);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            List<View> visibleChildren = visibleChildren(this);
            // At least 1 so the width divisions below never divide by zero when every child is
            // GONE.
            int count = Math.max(1, visibleChildren.size());
            boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
            // The widest item minimum decides the intrinsic width, because every cell gets the
            // same width.
            int minimumItemWidth = 0;
            for (View child : visibleChildren) {
                minimumItemWidth = Math.max(minimumItemWidth, minimumWidth(child));
            }
            // With an UNSPECIFIED width, asks for one row of cells each as wide as the widest item
            // minimum.
            int availableWidth = unbounded
                    ? minimumItemWidth * count + gap * (count - 1) + getPaddingLeft() + getPaddingRight()
                    : MeasureSpec.getSize(widthMeasureSpec);
            int contentWidth = Math.max(0, availableWidth - getPaddingLeft() - getPaddingRight());
            // One row if every item fits, else two columns for an even count of four or more, else one.
            columns = count;
            // With 4 items of minimum 90, content 300 and gap 3: one row gives (300 − 9) / 4 = 72
            // < 90, two columns give (300 − 3) / 2 = 148 ≥ 90, so two columns. With 5 items the
            // same widths fall back to one column.
            if (!fits(visibleChildren, contentWidth, columns)) {
                columns = count >= 4 && count % 2 == 0 && fits(visibleChildren, contentWidth, 2)
                        ? 2 : 1;
            }
            // Every cell in the grid gets this width; Math.max keeps it from going negative when
            // gaps exceed the space.
            int width = Math.max(0, (contentWidth - gap * (columns - 1)) / columns);
            // measureRows also stretches each cell to the height of its row, so a wrapped label
            // makes its whole row taller.
            int usedHeight = measureRows(visibleChildren, columns, width, gap);
            setMeasuredDimension(availableWidth,
                    resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(),
                            heightMeasureSpec));
        }

        /**
         * True only when every child's minimum width fits the equal share for count columns.
         */
        private boolean fits(List<View> children, int contentWidth, int count) {
            // Integer division rounds down, so a share that comes out at 89.7 px counts as 89.
            int width = (contentWidth - gap * (count - 1)) / count;
            for (View child : children) {
                if (minimumWidth(child) > width) {
                    return false;
                }
            }
            return true;
        }

        /**
         * For text items, the minimum is the width of the longest single word plus the start icon,
         * its padding and the view's padding, so an item is never squeezed enough to break inside
         * a word. Other views are measured without limits and use their full width.
         */
        private static int minimumWidth(View view) {
            if (view instanceof TextView) {
                TextView label = (TextView) view;
                int longestWord = 0;
                // Splits on runs of whitespace; a one-word label counts its whole width.
                for (String word : label.getText().toString().split("\\s+")) {
                    longestWord = Math.max(longestWord,
                            (int) Math.ceil(label.getPaint().measureText(word)));
                }
                // Only the start compound drawable counts, which is where segmented() and
                // paintSegment place option icons.
                Drawable icon = label.getCompoundDrawablesRelative()[0];
                int iconWidth = icon == null ? 0 : icon.getIntrinsicWidth()
                        + label.getCompoundDrawablePadding();
                // The width is measured with the label's current paint, so its text size and
                // typeface must already be set.
                return longestWord + iconWidth + label.getPaddingStart() + label.getPaddingEnd();
            }
            // Measuring here replaces earlier measurements of the view, but measureRows measures
            // it again with the final cell size afterwards.
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return view.getMeasuredWidth();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            layoutRows(this, visibleChildren(this), columns, gap);
        }
    }

    /**
     * The result of segmented() or cards(): the container, the options and one item view per
     * option in the same order, so items.get(i) belongs to options.get(i). An inner class so
     * select can call the kit's paint methods.
     */
    final class Choice {
        final ViewGroup view;
        final List<Option> options;
        /**
         * Filled by the factory in option order, and select depends on that pairing by index.
         */
        final List<View> items = new ArrayList<>();
        final boolean cards;
        /**
         * The value last passed to select; it may match no option, and then no item is shown as
         * selected.
         */
        String selected;

        Choice(ViewGroup view, List<Option> options, boolean cards) {
            this.view = view;
            this.options = options;
            this.cards = cards;
        }

        /**
         * Sets the selected state of each item and repaints it, cards through paintCard and
         * segments through paintSegment. It never calls the listener or changed(), so it is safe
         * to use when restoring a saved value.
         */
        void select(String value) {
            selected = value;
            for (int i = 0; i < items.size(); i++) {
                View item = items.get(i);
                // Uses equals on each option's value, so a null value argument selects nothing,
                // while a null option value would throw.
                boolean on = options.get(i).value.equals(value);
                item.setSelected(on);
                if (cards) {
                    paintCard(item, options.get(i), on);
                } else {
                    paintSegment((TextView) item, options.get(i), on);
                }
            }
        }

        /**
         * Enables or disables every item and dims the whole container to 45% when disabled; the
         * selection is not changed.
         */
        void setEnabled(boolean enabled) {
            for (View item : items) {
                item.setEnabled(enabled);
            }
            view.setAlpha(enabled ? 1f : 0.45f);
        }
    }

    /**
     * Builds a segmented control with one centred text item per option inside a rounded track. A
     * tap on an item other than the selected one selects it, calls the listener, then calls
     * changed(); the selection passed in is applied without calling either.
     */
    Choice segmented(List<Option> options, String selected, ChoiceListener listener) {
        // A 3dp gap between items matches the 3dp padding inside the track.
        SegmentedLayout layout = new SegmentedLayout(context, dp(3));
        layout.setBackground(rect(p.surface2, RADIUS_CHIP));
        layout.setPadding(dp(3), dp(3), dp(3), dp(3));
        // The false flag makes select repaint items with paintSegment; the layout holds TextViews
        // only.
        Choice choice = new Choice(layout, options, false);
        for (Option option : options) {
            TextView item = text(option.label, 14, p.text3, semi);
            item.setGravity(Gravity.CENTER);
            item.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            item.setPaddingRelative(dp(10), dp(9), dp(10), dp(9));
            item.setMinHeight(dp(44));
            item.setMinimumHeight(dp(44));
            item.setLineSpacing(dp(2), 1f);
            // The label is also the content description, so screen readers announce the option
            // name.
            item.setContentDescription(option.label);
            item.setFocusable(true);
            item.setClickable(true);
            item.setCompoundDrawablePadding(dp(6));
            // radioRole makes each item announce itself as a checkable radio button, checked when
            // the item is selected.
            radioRole(item);
            // Each lambda keeps its own option, so clicks map straight to values without looking
            // up indexes.
            item.setOnClickListener(view -> {
                // A tap on the option already selected does nothing, so listeners fire only on
                // real changes.
                if (option.value.equals(choice.selected)) {
                    return;
                }
                choice.select(option.value);
                if (listener != null) {
                    listener.onChoice(option.value);
                }
                // changed() runs after the listener, so onChange sees state the listener has
                // already updated.
                changed();
            });
            choice.items.add(item);
            layout.addView(item);
        }
        // Paints the initial state; any icons are attached during this first paint.
        choice.select(selected);
        return choice;
    }

    /**
     * Marks the selected segment with a filled background and the others with a transparent one,
     * and recolours text and SvgIcon icons. The 9dp corner radius (16 − 7) fits inside the 12dp
     * track minus its 3dp padding.
     */
    private void paintSegment(TextView item, Option option, boolean on) {
        // The selected fill is surface3 when palette.bg is 0 or the palette is dark, and card
        // otherwise.
        int active = p.bg == 0 || p.dark ? p.surface3 : p.card;
        int idle = Color.TRANSPARENT;
        item.setTextColor(on ? p.text : p.text3);
        // Both states get a ripple, so tapping an unselected segment still shows press feedback.
        item.setBackground(on
                ? pressable(rect(active, RADIUS_CONTROL - 7), RADIUS_CONTROL - 7)
                : pressable(rect(idle, RADIUS_CONTROL - 7), RADIUS_CONTROL - 7));
        Drawable icon = option.icon;
        // Only SvgIcon icons can be recoloured; other drawables keep their own colours.
        if (icon instanceof SvgIcon) {
            ((SvgIcon) icon).setColor(on ? p.text : p.text3);
        }
        // The icon is set again on every repaint, so a drawable changed in place shows its new
        // colour.
        if (icon != null) {
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
    }

    /**
     * Builds option cards in a ColumnsLayout with at most the given number of columns, each at
     * least 120dp wide. Each card holds an optional visual, a header row with label and check
     * mark, and an optional description, in that order, which paintCard relies on.
     */
    Choice cards(List<Option> options, String selected, int columns, ChoiceListener listener) {
        // The 120dp minimum also grows with the font scale, up to double, through columns().
        ColumnsLayout grid = columns(columns, 120, 8);
        Choice choice = new Choice(grid, options, true);
        for (Option option : options) {
            LinearLayout card = vertical();
            card.setPaddingRelative(dp(12), dp(11), dp(12), dp(11));
            card.setMinimumHeight(dp(48));
            card.setFocusable(true);
            card.setClickable(true);
            // Label and description are joined into one content description, such as "Album,
            // Colours from cover art", so the card reads as one item.
            card.setContentDescription(option.description == null ? option.label
                    : option.label + ", " + option.description);
            radioRole(card);

            // The visual goes first so paintCard can find the header at index 1 instead of 0.
            if (option.visual != null) {
                LinearLayout.LayoutParams visualParams = matchWrap();
                visualParams.bottomMargin = dp(9);
                card.addView(option.visual, visualParams);
            }

            LinearLayout top = horizontal();
            top.setGravity(Gravity.TOP);
            TextView label = text(option.label, 15, p.text, semi);
            label.setLineSpacing(dp(2), 1f);
            top.addView(label, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Left empty here; paintCard gives it a CheckMark that matches the selection.
            ImageView check = new ImageView(context);
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                    dp(18), dp(18));
            checkParams.setMarginStart(dp(8));
            top.addView(check, checkParams);
            card.addView(top, matchWrap());

            if (option.description != null && !option.description.trim().isEmpty()) {
                TextView description = text(option.description, 12.5f, p.text3, regular);
                description.setLineSpacing(dp(2), 1f);
                card.addView(description, topMargin(matchWrap(), dp(5)));
            }

            // Same rule as segments: tapping the selected card does nothing, otherwise select,
            // then listener, then changed().
            card.setOnClickListener(view -> {
                if (option.value.equals(choice.selected)) {
                    return;
                }
                choice.select(option.value);
                if (listener != null) {
                    listener.onChoice(option.value);
                }
                changed();
            });
            choice.items.add(card);
            grid.addView(card);
        }
        // Paints every card once, so all check marks get a drawable even when nothing is selected.
        choice.select(selected);
        return choice;
    }

    /**
     * Repaints one card for its selection state: an accent-outlined soft fill when selected, a
     * plain surface2 fill otherwise. It also swaps the check mark and recolours an SvgIcon visual,
     * using the child order set up in cards().
     */
    private void paintCard(View view, Option option, boolean on) {
        view.setBackground(on
                ? pressable(rect(p.accentSoft, RADIUS_CONTROL - 2, p.accent, 1.8f), RADIUS_CONTROL - 2)
                : pressable(rect(p.surface2, RADIUS_CONTROL - 2), RADIUS_CONTROL - 2));
        LinearLayout card = (LinearLayout) view;
        // The header row is the second child when a visual is present, the first child otherwise.
        int topIndex = option.visual == null ? 0 : 1;
        LinearLayout header = (LinearLayout) card.getChildAt(topIndex);
        ImageView check = (ImageView) header.getChildAt(1);
        // A new CheckMark replaces the old one each time, because a CheckMark's on state cannot be
        // changed after it is built.
        check.setImageDrawable(new CheckMark(on, p, dp(18)));
        // Only an ImageView visual holding an SvgIcon is recoloured, as armVisual produces; other
        // visuals keep their look.
        if (option.visual instanceof ImageView && ((ImageView) option.visual).getDrawable() instanceof SvgIcon) {
            ((SvgIcon) ((ImageView) option.visual).getDrawable())
                    .setColor(on ? p.accentText : p.text2);
        }
    }

    /**
     * Makes accessibility services treat the view as a radio button whose checked state is the
     * view's selected state, which Choice.select keeps current.
     */
    private static void radioRole(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Only the announced class name changes; the view keeps its own type and click
                // handling.
                info.setClassName(RadioButton.class.getName());
                info.setCheckable(true);
                // Read each time the node info is built, so it follows later select calls without
                // any extra update.
                info.setChecked(host.isSelected());
            }
        });
    }

    /**
     * A toggle chip built as a CheckBox with no box graphic, so tapping flips its checked state
     * and the background and text colours follow it.
     */
    CheckBox chip(String label, Drawable icon) {
        CheckBox chip = new CheckBox(context);
        // With no button drawable, the text and optional icon fill the chip and the state shows
        // only through colour.
        chip.setButtonDrawable(null);
        chip.setText(label);
        chip.setTextSize(14);
        chip.setTypeface(semi);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(false);
        chip.setPaddingRelative(dp(12), dp(9), dp(13), dp(9));
        chip.setMinHeight(dp(48));
        chip.setMinimumHeight(dp(48));
        chip.setMinWidth(dp(48));
        chip.setMinimumWidth(dp(48));
        // Replaced again by paintChip below; the primary and normal styles differ only in the
        // checked text colour.
        chip.setTextColor(states(p.text4, p.text, p.text3));
        if (icon != null) {
            chip.setCompoundDrawablePadding(dp(7));
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
        // Starts in the normal, non-primary style.
        paintChip(chip, false);
        return chip;
    }

    /**
     * Replaces the chip's background and text colours for the primary or normal style. The icon
     * colour is taken from the checked state at the moment of the call, so it does not follow
     * later toggles unless this method runs again.
     */
    void paintChip(CheckBox chip, boolean primary) {
        StateListDrawable background = new StateListDrawable();
        if (primary) {
            background.addState(new int[]{android.R.attr.state_checked},
                    rect(p.accent, RADIUS_CHIP));
        } else {
            background.addState(new int[]{android.R.attr.state_checked},
                    rect(p.surface3, RADIUS_CHIP, p.line3, 1));
        }
        // The empty state must come last, because StateListDrawable picks the first match and the
        // checked entries must win over it.
        background.addState(new int[0], rect(Color.TRANSPARENT, RADIUS_CHIP, p.line2, 1));
        // setBackground can apply the padding of the new drawable, so the current padding is saved
        // here and restored after.
        int start = chip.getPaddingStart();
        int top = chip.getPaddingTop();
        int end = chip.getPaddingEnd();
        int bottom = chip.getPaddingBottom();
        // The 4dp top and bottom inset makes the visible pill shorter than the 48dp touch height,
        // so neighbouring chips appear spaced apart while keeping their full touch area.
        chip.setBackground(new InsetDrawable(pressable(background, RADIUS_CHIP), 0, dp(4), 0, dp(4)));
        chip.setPaddingRelative(start, top, end, bottom);
        // Disabled text is text4, checked text is accentInk for primary chips or text otherwise,
        // and unchecked text is text3.
        chip.setTextColor(states(p.text4, primary ? p.accentInk : p.text, p.text3));
        // Only the start compound drawable is recoloured, which is where chip() puts its icon.
        Drawable icon = chip.getCompoundDrawablesRelative()[0];
        if (icon instanceof SvgIcon) {
            ((SvgIcon) icon).setColor(chip.isChecked() ? (primary ? p.accentInk : p.text) : p.text3);
        }
    }

    /**
     * A non-interactive chip-shaped label: filled with the accent when primary, otherwise outlined
     * in line2. An SvgIcon icon is recoloured to match.
     */
    TextView tag(String label, Drawable icon, boolean primary) {
        TextView chip = text(label, 13.5f, primary ? p.accentInk : p.text2, semi);
        chip.setGravity(Gravity.CENTER);
        chip.setPaddingRelative(dp(10), dp(8), dp(11), dp(8));
        chip.setMinHeight(dp(36));
        chip.setBackground(primary
                ? rect(p.accent, RADIUS_CHIP)
                : rect(Color.TRANSPARENT, RADIUS_CHIP, p.line2, 1));
        if (icon != null) {
            if (icon instanceof SvgIcon) {
                ((SvgIcon) icon).setColor(primary ? p.accentInk : p.text3);
            }
            chip.setCompoundDrawablePadding(dp(6));
            chip.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
        return chip;
    }

    /**
     * A square colour mark with 2dp corners; size is in dp and sets the intrinsic size.
     */
    Drawable layerMark(int color, float size) {
        GradientDrawable mark = rect(color, 2);
        mark.setSize(dp(size), dp(size));
        return mark;
    }

    /**
     * A round colour swatch with a hairline outline in line3, at least 1 px wide, so light colours
     * stay visible on light backgrounds.
     */
    Drawable swatchMark(int color, float size) {
        GradientDrawable mark = oval(color, dp(size));
        mark.setStroke(Math.max(1, dp(1)), p.line3);
        return mark;
    }

    /**
     * A decorative preview block for a mode option; it is hidden from accessibility because the
     * card's content description already names the option.
     */
    View modeVisual(int visual, int color) {
        View view = new View(context);
        view.setBackground(modeDrawable(visual, color));
        view.setMinimumHeight(dp(52));
        // Keeps screen readers from stopping on an element that has no text.
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * VISUAL_SOLID is a rounded fill in the given colour. VISUAL_BLUR stacks a fixed base and two
     * radial gradients centred at 30%/40% and 75%/65% of the bounds, each fading to transparent
     * over 72dp. Every other value gets a fixed four-stop diagonal gradient; only the solid branch
     * uses color.
     */
    Drawable modeDrawable(int visual, int color) {
        if (visual == VISUAL_SOLID) {
            return rect(color, 8);
        }
        // The three layers of the LayerDrawable all share the 8dp corner radius and draw in order,
        // base first.
        if (visual == VISUAL_BLUR) {
            GradientDrawable base = rect(0xFF182026, 8);
            GradientDrawable glow = rect(Color.TRANSPARENT, 8);
            glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            glow.setColors(new int[]{0xCCC8925A, 0x00C8925A});
            glow.setGradientCenter(0.30f, 0.40f);
            glow.setGradientRadius(dp(72));
            GradientDrawable shadow = rect(Color.TRANSPARENT, 8);
            shadow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            shadow.setColors(new int[]{0xD94D8480, 0x004D8480});
            shadow.setGradientCenter(0.75f, 0.65f);
            shadow.setGradientRadius(dp(72));
            return new LayerDrawable(new Drawable[]{base, glow, shadow});
        }
        // Fixed colours running from top-left to bottom-right; the color argument is ignored on
        // this branch.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFC8925A, 0xFF8C8160, 0xFF4D7472, 0xFF1E2A31});
        gradient.setCornerRadius(dp(8));
        return gradient;
    }

    /**
     * A decorative icon tile. arm goes through iconPath, so it can be a key such as "arm.s" or raw
     * path data; the icon is drawn with a thicker 2.2 stroke and is never mirrored.
     */
    ImageView armVisual(String arm) {
        ImageView view = new ImageView(context);
        // Built directly instead of through icon(), so the stroke width differs and MIRRORED is
        // not checked.
        view.setImageDrawable(new SvgIcon(iconPath(arm), p.text2, dp(30), 2.2f));
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setBackground(rect(p.surface2, 8));
        view.setMinimumHeight(dp(44));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * divisor controls how the Range's values are displayed and parsed, not the slider steps.
     */
    Range range(int min, int max, int step, int divisor, String unit, String description) {
        return new Range(min, max, step, divisor, unit, description);
    }

    /**
     * Makes a SeekBar draw through MiuixSliderDrawable, which paints track, fill and knob from the
     * progress level. The platform thumb is made invisible and all padding removed, so the drawn
     * track spans the full width of the bar.
     */
    static void styleMiuixSeekBar(SeekBar seekBar, SettingsPalette palette, int height) {
        seekBar.setProgressDrawable(new MiuixSliderDrawable(palette, height));
        // A transparent thumb still takes touches like the stock one, so dragging works while only
        // the custom knob is visible.
        seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        seekBar.setThumbOffset(0);
        seekBar.setSplitTrack(false);
        // Padding would shift the touch-to-progress mapping away from the drawn track, so it is
        // set to zero.
        seekBar.setPaddingRelative(0, 0, 0, 0);
    }

    /**
     * A slider with an editable number box beside it. The SeekBar counts steps from 0, and the
     * value is min + progress × step. The box shows the value divided by divisor, so with divisor
     * 100 the value 125 reads "1.25". Drags, taps, key steps and typed input all report through
     * listener.
     */
    final class Range {
        final int min;
        final int max;
        final int step;
        /**
         * At least 1; values above 1 make the box show and accept decimals.
         */
        final int divisor;
        final LinearLayout view;
        final SeekBar seekBar;
        final LinearLayout valueBox;
        final EditText input;
        final TextView unitView;
        /**
         * Optional; set by the caller after construction. Without it, slider moves update only the
         * text box.
         */
        RangeListener listener;
        /**
         * True while setValue moves the SeekBar, so onProgressChanged does not report a change the
         * code made itself.
         */
        private boolean updating;
        /**
         * True between start and stop of a touch drag; during a drag only commit=false values are
         * sent until the finger lifts.
         */
        private boolean dragging;

        /**
         * step and divisor are raised to at least 1 so the divisions below cannot fail.
         */
        Range(int min, int max, int step, int divisor, String unit, String description) {
            this.min = min;
            this.max = max;
            // From here on the methods use this.step; the raw parameter could be 0.
            this.step = Math.max(1, step);
            this.divisor = Math.max(1, divisor);

            view = horizontal();

            seekBar = new SeekBar(context);
            // The SeekBar's max is the number of steps: min 0, max 100, step 5 gives 20. When the
            // range is not a multiple of step the top value falls short: 0 to 10 in steps of 3
            // gives max 3, so the highest value is 9.
            seekBar.setMax(Math.max(1, (max - min) / this.step));
            styleMiuixSeekBar(seekBar, p, dp(SLIDER_HEIGHT));
            seekBar.setContentDescription(description);
            seekBar.setMinimumHeight(dp(48));
            // A zero width with weight 1 lets the slider take all width not used by the number
            // box.
            view.addView(seekBar, new LinearLayout.LayoutParams(0,
                    dp(48), 1));

            valueBox = horizontal();
            input = new EditText(context);
            input.setBackground(null);
            input.setTextColor(p.text3);
            input.setTextSize(14);
            input.setTypeface(semi);
            input.setSingleLine(true);
            input.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            input.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            // Decimal entry is allowed only when divisor is above 1, because integer values need
            // no fraction.
            input.setInputType(this.divisor > 1
                    ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    : InputType.TYPE_CLASS_NUMBER);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setSelectAllOnFocus(true);
            input.setContentDescription(description);
            input.setMinWidth(dp(52));
            input.setMinimumWidth(dp(52));
            input.setMinHeight(dp(48));
            input.setMinimumHeight(dp(48));
            // A null or empty unit hides the unit text and removes the small gap before it.
            boolean hasUnit = unit != null && !unit.isEmpty();
            input.setPaddingRelative(0, 0, hasUnit ? dp(2) : 0, 0);
            valueBox.addView(input, wrap());
            unitView = text(hasUnit ? unit : "", 13.5f, p.text4, regular);
            unitView.setPaddingRelative(0, 0, dp(2), 0);
            // The unit is hidden from accessibility; the box's content description is read
            // instead.
            unitView.setVisibility(hasUnit ? View.VISIBLE : View.GONE);
            unitView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            valueBox.addView(unitView, wrap());
            LinearLayout.LayoutParams valueBoxParams = wrap();
            valueBoxParams.setMarginStart(dp(12));
            view.addView(valueBox, valueBoxParams);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int stepProgress, boolean user) {
                    // setValue sets this flag around its own setProgress, so programmatic moves
                    // never reach the listener.
                    if (updating) {
                        return;
                    }
                    // The step progress becomes a value; with min 10 and step 5, progress 3 gives
                    // 25.
                    int value = Range.this.min + stepProgress * Range.this.step;
                    // While the user is typing in the box, the box keeps what they typed until it
                    // is committed.
                    if (!input.hasFocus()) {
                        input.setText(format(value));
                    }
                    // Only user changes reach the listener, and changed() runs here only when a
                    // listener is set.
                    if (user && listener != null) {
                        // Ticks play for each step while dragging only on sliders with 20 steps or
                        // fewer, so fine-grained sliders do not buzz constantly.
                        if (dragging && bar.getMax() <= 20) {
                            bar.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        }
                        listener.onValue(value, false);
                        // A tap or key step is final at once, so the commit call follows right
                        // away; during a drag the commit waits for onStopTrackingTouch.
                        if (!dragging) {
                            listener.onValue(value, true);
                        }
                        changed();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    dragging = true;
                    // Touching the slider while typing first commits the typed value.
                    if (input.hasFocus()) {
                        input.clearFocus();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    dragging = false;
                    if (listener != null) {
                        listener.onValue(value(), true);
                    }
                    changed();
                }
            });

            // Done or a hardware Enter press commits the typed text.
            input.setOnEditorActionListener((view, actionId, event) -> {
                // Enter is acted on only on key down, so one press does not commit twice.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    commitInput();
                }
                // Returning false leaves the platform's default handling of the action, such as
                // closing the keyboard on Done, to run.
                return false;
            });
            // The box turns accent-coloured while focused. Losing focus commits the text, which
            // covers tapping elsewhere as well as the slider's onStartTrackingTouch.
            input.setOnFocusChangeListener((view, focused) -> {
                input.setTextColor(focused ? p.accentText : p.text3);
                if (!focused) {
                    commitInput();
                }
            });

            // The box starts at min, matching the SeekBar's initial progress of 0; callers set the
            // real value with setValue.
            input.setText(format(min));
        }

        /**
         * Derived from the SeekBar, which holds the only stored copy of the value.
         */
        int value() {
            return min + seekBar.getProgress() * step;
        }

        /**
         * Moves the slider to the nearest valid value without telling the listener or calling
         * changed(); use it to show stored settings.
         */
        void setValue(int value) {
            int clamped = snap(value);
            // Guards the SeekBar callback, which fires from setProgress even when the change comes
            // from code.
            updating = true;
            seekBar.setProgress((clamped - min) / step);
            // If the user is typing, the box is left alone, and their text is committed when they
            // finish.
            if (!input.hasFocus()) {
                input.setText(format(clamped));
            }
            updating = false;
        }

        /**
         * Turns both the slider and the box on or off and dims the whole row to 45% when off.
         */
        void setEnabled(boolean enabled) {
            seekBar.setEnabled(enabled);
            input.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.45f);
        }

        /**
         * With divisor 1 the value prints as a plain integer. Otherwise it prints with two
         * decimals and drops trailing zeros and a trailing dot: 125 / 100 gives "1.25", 150 / 100
         * "1.5", 200 / 100 "2".
         */
        String format(int value) {
            if (divisor == 1) {
                return String.valueOf(value);
            }
            // Locale.ROOT always uses a dot as the decimal separator, which commitInput then
            // parses. With divisor 1000, 1234 shows as "1.23", so only two decimals are ever
            // shown.
            String formatted = String.format(Locale.ROOT, "%.2f",
                    (float) value / divisor);
            // The dot check keeps zeros in whole numbers; trimming stops after the dot is removed.
            while (formatted.contains(".") && (formatted.endsWith("0") || formatted.endsWith("."))) {
                formatted = formatted.substring(0, formatted.length() - 1);
            }
            return formatted;
        }

        /**
         * Clamps to min..max, then rounds to the nearest step from min. With min 0 and step 5, 12
         * gives round(2.4) × 5 = 10 and 13 gives round(2.6) × 5 = 15. The last step at or below
         * max is the highest, so 0 to 11 with step 3 snaps 11 to 9.
         */
        int snap(int value) {
            int bounded = Math.max(min, Math.min(max, value));
            // bounded − min is never negative after the clamp, so Math.round always rounds halves
            // up here.
            return min + Math.min(Math.round((bounded - min) / (float) step), (max - min) / step) * step;
        }

        /**
         * Parses the box, accepting a comma as the decimal point, and multiplies by divisor. The
         * result is snapped, shown in the slider, and rewritten in canonical form. The listener
         * gets both calls only when the value differs from the current one.
         */
        private void commitInput() {
            // With divisor 100, "1,234" becomes "1.234", then 123.4, rounded to 123 and snapped to
            // the step.
            String source = input.getText().toString().trim().replace(',', '.');
            float rawValue;
            try {
                rawValue = Float.parseFloat(source) * divisor;
            } catch (NumberFormatException ignored) {
                // Text that does not parse is replaced by the current value, and no listener call
                // is made.
                input.setText(format(value()));
                return;
            }
            // Out-of-range input is clamped by snap, so typing 500 on a 0..100 slider commits 100.
            int value = snap(Math.round(rawValue));
            // Compared before setValue changes the slider, so the check sees the old value.
            boolean changed = value != value();
            setValue(value);
            String formatted = format(value);
            // setValue does not touch the box while it has focus, so the canonical text is written
            // here; the check avoids needless edits when the box already shows it.
            if (!formatted.contentEquals(input.getText())) {
                input.setText(formatted);
            }
            // Typed input sends commit=false then commit=true back to back, so listeners that act
            // only on commits see one call.
            if (changed && listener != null) {
                listener.onValue(value, false);
                listener.onValue(value, true);
                SettingsKit.this.changed();
            }
        }
    }

    /**
     * Progress drawable for the SeekBar. The SeekBar's level, 0 to 10000, sets how far the accent
     * fill runs. The track is drawn first, then the fill and a white knob clipped to the track's
     * rounded shape.
     */
    static final class MiuixSliderDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF trackRect = new RectF();
        private final RectF fillRect = new RectF();
        private final Path clipPath = new Path();
        private final SettingsPalette palette;
        private final int barHeight;
        /**
         * Stored apart from the paint because each draw resets the paint colour, which also resets
         * the paint's alpha.
         */
        private int alpha = 255;

        /**
         * The bar is at least 8 px thick, whatever height is passed in.
         */
        MiuixSliderDrawable(SettingsPalette palette, int height) {
            this.palette = palette;
            barHeight = Math.max(8, height);
        }

        /**
         * SeekBar reports progress through the level, so each change triggers a redraw.
         */
        @Override
        protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The bar is drawn no taller than the bounds and centred vertically in them.
            float height = Math.min(barHeight, bounds.height());
            float radius = height / 2f;
            float top = bounds.exactCenterY() - radius;
            float bottom = top + height;
            trackRect.set(bounds.left, top, bounds.right, bottom);
            // The track colour depends only on palette.bg and palette.dark.
            int trackColor = palette.bg != 0 && !palette.dark ? 0x12000000 : 0x26FFFFFF;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(trackColor);
            // The drawable alpha scales the track's own alpha, so a faint track stays faint when
            // dimmed.
            if (alpha < 255) {
                paint.setAlpha(Math.round(paint.getAlpha() * (alpha / 255f)));
            }
            canvas.drawRoundRect(trackRect, radius, radius, paint);

            // The level becomes a fraction in 0..1; level 5000 on a 300 px track 26 px high gives
            // travel 274 and a knob centre at left + 13 + 137 = 150.
            float level = Math.max(0f, Math.min(1f, getLevel() / 10000f));
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // The knob centre travels between the rounded ends of the track.
            float travel = Math.max(0f, trackRect.width() - height);
            // In right-to-left the knob starts at the right end and moves left as the level rises.
            float knobX = rtl
                    ? trackRect.right - radius - travel * level
                    : trackRect.left + radius + travel * level;
            // The fill runs from the start end to one radius past the knob centre, so the knob
            // sits inside the fill's rounded end.
            if (rtl) {
                fillRect.set(knobX - radius, top, trackRect.right, bottom);
            } else {
                fillRect.set(trackRect.left, top, knobX + radius, bottom);
            }
            // The clip path is rebuilt each draw because the bounds can change between draws.
            clipPath.reset();
            clipPath.addRoundRect(trackRect, radius, radius, Path.Direction.CW);
            int save = canvas.save();
            // The clip keeps the fill and the knob within the track's rounded ends.
            canvas.clipPath(clipPath);
            paint.setColor(palette.accent);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(fillRect, radius, radius, paint);
            // The knob radius is 54% of the bar's half-height, at least 2 px; a 26 px bar gives 13
            // × 0.54 = 7.02 px.
            float knobRadius = Math.max(2f, radius * 0.54f);
            paint.setColor(Color.WHITE);
            // The knob alpha is 235 out of 255, scaled by the drawable alpha.
            paint.setAlpha(Math.round(alpha / 255f * 235f));
            canvas.drawCircle(knobX, trackRect.centerY(), knobRadius, paint);
            canvas.restoreToCount(save);
        }

        @Override
        public int getIntrinsicHeight() {
            return barHeight;
        }

        /**
         * Clamped to 0..255 and kept for the next draw instead of being set on the shared paint.
         */
        @Override
        public void setAlpha(int alpha) {
            this.alpha = Math.max(0, Math.min(255, alpha));
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A minus and plus pair around the caller's EditText, which becomes a centred integer field.
     * Only the buttons clamp to min..max; typed text is not checked here.
     */
    LinearLayout stepper(EditText input, int min, int max, int step, String description) {
        LinearLayout view = horizontal();
        view.setBackground(rect(p.surface2, 14));
        // The button descriptions add the step to the given description, so description "Offset"
        // and step 50 give "Offset -50" and "Offset +50".
        ImageButton minus = iconButton("minus", description + " -" + step, 18);
        ImageButton plus = iconButton("plus", description + " +" + step, 18);
        // The EditText loses its own background so only the stepper's rounded surface shows.
        input.setBackground(null);
        input.setGravity(Gravity.CENTER);
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        input.setTextSize(15.5f);
        input.setTypeface(semi);
        input.setTextColor(p.text);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setContentDescription(description);
        input.setMinWidth(dp(72));
        input.setMinimumWidth(dp(72));
        input.setMinHeight(dp(48));
        input.setMinimumHeight(dp(48));
        input.setPadding(dp(6), 0, dp(6), 0);
        // Both buttons call bump with the range captured here, so later changes to min or max
        // would need new listeners.
        minus.setOnClickListener(clicked -> bump(input, -step, min, max));
        plus.setOnClickListener(clicked -> bump(input, step, min, max));
        view.addView(minus, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Thin vertical separators, 1 px or more wide and 24dp tall, between each button and the
        // field.
        view.addView(divider(true), new LinearLayout.LayoutParams(Math.max(1, dp(1)),
                dp(24)));
        view.addView(input, wrap());
        view.addView(divider(true), new LinearLayout.LayoutParams(Math.max(1, dp(1)),
                dp(24)));
        view.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return view;
    }

    /**
     * Adds delta to the field's integer, clamps to min..max, writes it back, moves the cursor to
     * the end, then calls changed(). changed() runs even when the value is already at a limit and
     * does not move.
     */
    private void bump(EditText input, int delta, int min, int max) {
        int value;
        try {
            value = Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            // Empty or non-numeric text counts as min, so with min 0 and step 1, plus gives 1 and
            // minus stays at 0.
            value = min;
        }
        // Clamping happens after adding the delta, so a field at 98 with max 100 and step 5 goes
        // to 100.
        value = Math.max(min, Math.min(max, value + delta));
        input.setText(String.valueOf(value));
        // Keeps the cursor after the digits so further typing adds to the number.
        input.setSelection(input.length());
        changed();
    }

    /**
     * A plain view in line2; its size comes entirely from the layout params the caller gives it.
     */
    View divider(boolean vertical) {
        View view = new View(context);
        view.setBackgroundColor(p.line2);
        return view;
    }

    /**
     * A tappable menu row: optional 22dp start icon, title and optional one-line summary, and a
     * trailing chevron. It has a 56dp minimum height, or 66dp when there is a summary.
     */
    LinearLayout homeItem(String iconName, String title, String summary) {
        LinearLayout item = horizontal();
        // The end padding is 2dp smaller, so the trailing chevron sits slightly nearer the edge.
        item.setPaddingRelative(dp(ROW_PADDING), dp(15), dp(ROW_PADDING) - dp(2), dp(15));
        // A null or empty summary keeps the shorter minimum height.
        item.setMinimumHeight(dp(summary == null || summary.isEmpty() ? ROW_MIN_HEIGHT : 66));
        item.setFocusable(true);
        item.setClickable(true);
        item.setBackground(pressable(rect(Color.TRANSPARENT, 0), 0));

        if (iconName != null && !iconName.isEmpty()) {
            ImageView icon = new ImageView(context);
            // A lighter 1.85 stroke than the default 1.7 is set right after creation.
            SvgIcon drawable = icon(iconName, p.text, 22);
            drawable.setStrokeWidth(1.85f);
            icon.setImageDrawable(drawable);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(24), dp(24));
            iconParams.setMarginEnd(dp(14));
            item.addView(icon, iconParams);
        }

        LinearLayout texts = vertical();
        TextView titleView = text(title, 16, p.text, semi);
        titleView.setLineSpacing(dp(2), 1f);
        texts.addView(titleView, matchWrap());
        if (summary != null && !summary.isEmpty()) {
            TextView sub = text(summary, 13, p.text3, regular);
            // The summary stays on one line and is cut with an ellipsis, so every row keeps the
            // same height.
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(sub, topMargin(matchWrap(), dp(3)));
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginEnd(dp(8));
        item.addView(texts, textParams);

        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(icon("right", p.text4, 16));
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(arrow, new LinearLayout.LayoutParams(dp(16), dp(16)));
        return item;
    }

    /**
     * A tappable status card. The title, a summary of up to two lines and a chevron are drawn over
     * a large faded watermark icon in the bottom end corner. The ready flag switches the
     * background to okSoft, the text to fixed high-contrast colours, and the watermark to a tinted
     * ok colour.
     */
    FrameLayout heroStatusCard(String iconName, String title, String summary, boolean ready) {
        FrameLayout card = new FrameLayout(context);
        int background = ready ? p.okSoft : p.card;
        // When ready, title and detail colours depend only on palette.dark; otherwise palette text
        // colours are used.
        int heading = ready ? (p.dark ? 0xFFF2F2F2 : 0xFF111111) : p.text;
        int detail = ready ? (p.dark ? 0xCCF2F2F2 : 0xB3111111) : p.text3;
        // Watermark alpha is 85 or 122 when ready, for dark or light palettes, and 51 when not
        // ready.
        int iconColor = withAlpha(ready ? p.ok : p.text4,
                ready ? (p.dark ? 85 : 122) : 51);

        card.setBackground(pressable(rect(background, RADIUS_CONTROL), RADIUS_CONTROL));
        // Clipping cuts the watermark where its offset pushes it past the card's rounded edge.
        card.setClipToOutline(true);
        card.setClickable(true);
        card.setFocusable(true);
        card.setMinimumHeight(dp(84));

        ImageView icon = new ImageView(context);
        SvgIcon watermark = icon(iconName, iconColor, 88);
        watermark.setStrokeWidth(1.5f);
        icon.setImageDrawable(watermark);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The watermark is shifted 16dp right and 20dp down, so part of it is clipped off.
        icon.setTranslationX(dp(16));
        icon.setTranslationY(dp(20));
        card.addView(icon, new FrameLayout.LayoutParams(dp(88), dp(88),
                Gravity.BOTTOM | Gravity.END));

        LinearLayout content = horizontal();
        content.setPaddingRelative(dp(18), dp(16), dp(14), dp(16));
        LinearLayout texts = vertical();
        TextView titleView = text(title, 19, heading, semi);
        titleView.setLineSpacing(dp(2), 1f);
        texts.addView(titleView, matchWrap());
        if (summary != null && !summary.isEmpty()) {
            TextView sub = text(summary, 13.5f, detail, regular);
            sub.setLineSpacing(dp(2), 1f);
            sub.setMaxLines(2);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(sub, topMargin(matchWrap(), dp(4)));
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginEnd(dp(12));
        content.addView(texts, textParams);
        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(icon("right", ready ? detail : p.text4, 16));
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(arrow, new LinearLayout.LayoutParams(dp(16), dp(16)));
        // The content is added after the watermark, so the text draws on top of it.
        card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // The whole card gets the press scale, on top of its ripple.
        attachPressSink(card);
        return card;
    }

    /**
     * A tappable search hit with an icon, a title of up to two lines (which may carry highlight
     * spans), a trail line below, and a chevron.
     */
    LinearLayout searchResult(String iconName, CharSequence title, String trail) {
        LinearLayout row = horizontal();
        row.setPaddingRelative(dp(ROW_PADDING), dp(13), dp(ROW_PADDING), dp(13));
        row.setMinimumHeight(dp(58));
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(pressable(rect(Color.TRANSPARENT, 0), 0));
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(icon(iconName, p.text2, 20));
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        LinearLayout texts = vertical();
        TextView titleView = text(title, 15.5f, p.text, semi);
        titleView.setLineSpacing(dp(2), 1f);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView, matchWrap());
        // The trail line is added even when it is empty, which keeps all results the same shape.
        TextView sub = text(trail, 12.5f, p.text3, regular);
        sub.setLineSpacing(dp(2), 1f);
        texts.addView(sub, topMargin(matchWrap(), dp(3)));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(dp(14));
        textParams.setMarginEnd(dp(8));
        row.addView(texts, textParams);
        ImageView arrow = new ImageView(context);
        arrow.setImageDrawable(icon("right", p.text4, 16));
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow, new LinearLayout.LayoutParams(dp(16), dp(16)));
        return row;
    }

    /**
     * Marks the first case-insensitive match of query in value with accent colour and the
     * semi-bold font. An empty or null query, or no match, returns value with no spans.
     */
    CharSequence highlight(String value, String query) {
        SpannableString spannable = new SpannableString(value);
        if (query == null || query.isEmpty()) {
            return spannable;
        }
        // Both strings are lowered with Locale.ROOT, so matching does not depend on the device
        // language.
        String lower = value.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        int start = lower.indexOf(lowerQuery);
        if (start >= 0) {
            // For value "Lyrics Delay" and query "del", the match starts at 7 and the span covers
            // 7..10. The end is capped at value length because lowering can change string length.
            int end = Math.min(value.length(), start + query.length());
            spannable.setSpan(new ForegroundColorSpan(p.accentText), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new FontSpan(semi), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * The selection mark on option cards. When on, it draws a filled accent circle with a check
     * path in accentInk; when off, it draws a ring in line3. on is fixed at construction, so
     * paintCard replaces the whole drawable when the selection changes.
     */
    static final class CheckMark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean on;
        private final int size;
        private final SettingsPalette palette;
        /**
         * Parsed through SvgIcon's shared cache, so every CheckMark reuses one Path.
         */
        private final Path check = SvgIcon.parsed("m6.5 12.5 3.6 3.6 7.4-8.2");

        CheckMark(boolean on, SettingsPalette palette, int size) {
            this.on = on;
            this.palette = palette;
            this.size = size;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // For an 18dp mark at density 2 the bounds are 36 px, giving radius 18.
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            // The ring is a ninth of the radius thick, at least 1 px; at radius 18 that is 2 px.
            float stroke = Math.max(1f, radius / 9f);
            paint.setStyle(Paint.Style.FILL);
            if (on) {
                paint.setColor(palette.accent);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
                int save = canvas.save();
                // The check path is laid out in a 24-unit box, so a 36 px mark scales it by 1.5.
                float glyphScale = (2f * radius) / 24f;
                canvas.translate(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius);
                canvas.scale(glyphScale, glyphScale);
                paint.setStyle(Paint.Style.STROKE);
                // The stroke width is in path units and is scaled with the canvas, so 2.6 becomes
                // 3.9 px at a 1.5 scale.
                paint.setStrokeWidth(2.6f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(palette.accentInk);
                canvas.drawPath(check, paint);
                canvas.restoreToCount(save);
            } else {
                // The ring's radius is reduced by half the stroke, so the outer edge of the stroke
                // stays inside the bounds.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(palette.line3);
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                        radius - stroke / 2f, paint);
            }
        }

        /**
         * Its intrinsic size is square, set in pixels by the caller.
         */
        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        /**
         * Alpha and colour filter go straight to the shared paint; the on branch then sets
         * colours, which reset the paint's alpha.
         */
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws one stroked path given in a 24x24 unit box, scaled to fit its bounds, with round caps
     * and joins. Paths are cached by their string and shared between icons, so they are treated as
     * read-only.
     */
    static final class SvgIcon extends Drawable {
        /**
         * Static and never cleared, so each different path string is parsed once per process.
         */
        private static final Map<String, Path> CACHE = new HashMap<>();

        private final Path path;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The intrinsic width and height in pixels.
         */
        private final int size;
        private boolean mirrored;

        /**
         * strokeWidth is in path units and is scaled with the path when drawn.
         */
        SvgIcon(String pathData, int color, int size, float strokeWidth) {
            this.path = parsed(pathData);
            this.size = size;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
        }

        /**
         * Synchronized because CACHE is a plain HashMap shared by every caller. Malformed data is
         * cached too, holding whatever PathParser parsed.
         */
        static synchronized Path parsed(String pathData) {
            Path cached = CACHE.get(pathData);
            if (cached == null) {
                cached = PathParser.parse(pathData);
                CACHE.put(pathData, cached);
            }
            return cached;
        }

        /**
         * Redraws only when the colour actually changes, so repainting items with the same colour
         * costs nothing.
         */
        void setColor(int color) {
            if (paint.getColor() != color) {
                paint.setColor(color);
                invalidateSelf();
            }
        }

        /**
         * In path units: 1.85 on a 24dp icon at density 2 draws about 3.7 px wide.
         */
        void setStrokeWidth(float width) {
            paint.setStrokeWidth(width);
            invalidateSelf();
        }

        /**
         * A 20dp icon at density 3 has 60 px bounds and a scale of 2.5.
         */
        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Empty bounds draw nothing.
            if (bounds.isEmpty()) {
                return;
            }
            // Path data is drawn on a 24x24 viewport centred in the bounds.
            float scale = Math.min(bounds.width(), bounds.height()) / 24f;
            int save = canvas.save();
            canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
            // Mirroring flips around the bounds' centre before scaling, so the icon stays in
            // place.
            if (mirrored && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                canvas.scale(-1f, 1f);
            }
            // The scale is applied after the translation to the centre, and the path is then
            // shifted by half the 24-unit box so its middle lands on that centre.
            canvas.scale(scale, scale);
            canvas.translate(-12f, -12f);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(save);
        }

        /**
         * Returning mirrored asks for a redraw only when the icon actually flips with direction.
         */
        @Override
        public boolean onLayoutDirectionChanged(int layoutDirection) {
            invalidateSelf();
            return mirrored;
        }

        /**
         * Kept in this class's own field, which draw and onLayoutDirectionChanged both read.
         */
        @Override
        public void setAutoMirrored(boolean mirrored) {
            this.mirrored = mirrored;
        }

        @Override
        public boolean isAutoMirrored() {
            return mirrored;
        }

        /**
         * Square, in the pixel size given at construction.
         */
        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // Parses SVG path data into a Path; malformed data yields what was parsed so far.
    static final class PathParser {
        /**
         * The path text and the read position, which moves forward as tokens are consumed.
         */
        private final String data;
        private int index;

        /**
         * A null string is treated as empty and yields an empty Path.
         */
        private PathParser(String data) {
            this.data = data == null ? "" : data;
        }

        /**
         * Any RuntimeException stops parsing, including a missing number, a missing arc flag, or
         * reading past the end in flag(); segments added before the failure stay in the Path.
         */
        static Path parse(String data) {
            Path path = new Path();
            try {
                new PathParser(data).run(path);
            } catch (RuntimeException ignored) {
            }
            return path;
        }

        /**
         * Reads commands one at a time and tracks the current point, the start of the current
         * subpath and the last control point, so it can handle relative coordinates, closing a
         * subpath and smooth curves. A number with no command letter before it repeats the
         * previous command.
         */
        private void run(Path target) {
            char command = 0;
            float x = 0;
            float y = 0;
            float startX = 0;
            float startY = 0;
            float controlX = 0;
            float controlY = 0;
            // The uppercase form of the last command, used to tell whether a smooth curve follows
            // a curve of the same family.
            char previous = 0;
            // Each pass reads one command or one repeat of the current one and ends when the text
            // runs out.
            while (true) {
                skipSeparators();
                if (index >= data.length()) {
                    return;
                }
                char token = data.charAt(index);
                // A letter switches the command; otherwise the number that follows reuses the
                // current command.
                if (isCommand(token)) {
                    command = token;
                    index++;
                } else if (command == 0) {
                    return;
                }
                // Lowercase commands are relative to the current point, so their coordinates are
                // offsets from it.
                boolean relative = Character.isLowerCase(command);
                char normalized = Character.toUpperCase(command);
                float baseX = relative ? x : 0;
                float baseY = relative ? y : 0;
                switch (normalized) {
                    case 'M': {
                        x = baseX + number();
                        y = baseY + number();
                        target.moveTo(x, y);
                        startX = x;
                        startY = y;
                        // Further coordinate pairs after a move are implicit line-tos.
                        command = relative ? 'l' : 'L';
                        break;
                    }
                    case 'L': {
                        x = baseX + number();
                        y = baseY + number();
                        target.lineTo(x, y);
                        break;
                    }
                    case 'H': {
                        x = baseX + number();
                        target.lineTo(x, y);
                        break;
                    }
                    case 'V': {
                        y = baseY + number();
                        target.lineTo(x, y);
                        break;
                    }
                    // Both control points and the end point use the same base, as the SVG path
                    // format requires for cubic curves.
                    case 'C': {
                        float firstControlX = baseX + number();
                        float firstControlY = baseY + number();
                        controlX = baseX + number();
                        controlY = baseY + number();
                        x = baseX + number();
                        y = baseY + number();
                        target.cubicTo(firstControlX, firstControlY, controlX, controlY, x, y);
                        break;
                    }
                    case 'S': {
                        // After a C or S, the first control point reflects the previous second
                        // control point through the current point. A previous control at (10,4)
                        // with the current point at (12,6) gives (14,8). After any other command
                        // it is the current point.
                        float firstControlX = previous == 'C' || previous == 'S' ? x * 2 - controlX : x;
                        float firstControlY = previous == 'C' || previous == 'S' ? y * 2 - controlY : y;
                        controlX = baseX + number();
                        controlY = baseY + number();
                        x = baseX + number();
                        y = baseY + number();
                        target.cubicTo(firstControlX, firstControlY, controlX, controlY, x, y);
                        break;
                    }
                    case 'Q': {
                        controlX = baseX + number();
                        controlY = baseY + number();
                        x = baseX + number();
                        y = baseY + number();
                        target.quadTo(controlX, controlY, x, y);
                        break;
                    }
                    case 'T': {
                        // T reflects the previous quadratic control point in the same way, but
                        // only after Q or T.
                        if (previous == 'Q' || previous == 'T') {
                            controlX = x * 2 - controlX;
                            controlY = y * 2 - controlY;
                        } else {
                            controlX = x;
                            controlY = y;
                        }
                        x = baseX + number();
                        y = baseY + number();
                        target.quadTo(controlX, controlY, x, y);
                        break;
                    }
                    case 'A': {
                        // Radii and rotation are never offsets, even for a lowercase a; only the
                        // end point is relative.
                        float rx = number();
                        float ry = number();
                        float rotation = number();
                        boolean largeArc = flag();
                        boolean sweep = flag();
                        float nextX = baseX + number();
                        float nextY = baseY + number();
                        arc(target, x, y, rx, ry, rotation, largeArc, sweep, nextX, nextY);
                        x = nextX;
                        y = nextY;
                        break;
                    }
                    // Returns the current point to the subpath's start, so relative commands after
                    // the close start from there.
                    case 'Z': {
                        target.close();
                        x = startX;
                        y = startY;
                        // Resetting the command means a bare number after a close ends parsing
                        // instead of repeating the close.
                        command = 0;
                        break;
                    }
                }
                // Stored uppercase, so a lowercase c followed by s still counts as a smooth
                // continuation.
                previous = normalized;
            }
        }

        // Converts an SVG elliptical arc to cubic Bezier segments of at most a quarter turn each.
        private static void arc(Path path, float x1, float y1, float radiusX, float radiusY,
                float rotationDegrees, boolean largeArc, boolean clockwise, float x2,
                float y2) {
            // An arc whose end equals its start draws nothing, and a zero radius draws a straight
            // line, as the SVG arc rules say.
            if (x1 == x2 && y1 == y2) {
                return;
            }
            double rx = Math.abs(radiusX);
            double ry = Math.abs(radiusY);
            if (rx == 0 || ry == 0) {
                path.lineTo(x2, y2);
                return;
            }
            // Moves the start point into a frame centred on the chord's midpoint and rotated by
            // the ellipse rotation, where the centre is easier to solve.
            double angle = Math.toRadians(rotationDegrees % 360f);
            double cosAngle = Math.cos(angle);
            double sinAngle = Math.sin(angle);
            double dx = (x1 - x2) / 2;
            double dy = (y1 - y2) / 2;
            double x1Prime = cosAngle * dx + sinAngle * dy;
            double y1Prime = -sinAngle * dx + cosAngle * dy;
            double radiiCheck = (x1Prime * x1Prime) / (rx * rx)
                    + (y1Prime * y1Prime) / (ry * ry);
            // Radii too small to join the points are scaled up just enough; a unit circle between
            // points 4 apart has x1Prime 2, a check value of 4, and radii scaled by 2.
            if (radiiCheck > 1) {
                double scale = Math.sqrt(radiiCheck);
                rx *= scale;
                ry *= scale;
            }

            // The centre offset comes from the ellipse equation; rounding can make the numerator
            // slightly negative, so it is clamped to 0, and a zero denominator gives a zero
            // factor.
            double numerator = rx * rx * ry * ry - rx * rx * y1Prime * y1Prime
                    - ry * ry * x1Prime * x1Prime;
            double denominator = rx * rx * y1Prime * y1Prime + ry * ry * x1Prime * x1Prime;
            double factor = denominator == 0 ? 0 : Math.sqrt(Math.max(0, numerator / denominator));
            // The flags pick which of the two possible centres is used.
            if (largeArc == clockwise) {
                factor = -factor;
            }
            // The centre in the rotated frame, then rotated back and moved to the midpoint to get
            // cx, cy.
            double cxPrime = factor * rx * y1Prime / ry;
            double cyPrime = factor * -ry * x1Prime / rx;
            double cx = cosAngle * cxPrime - sinAngle * cyPrime + (x1 + x2) / 2;
            double cy = sinAngle * cxPrime + cosAngle * cyPrime + (y1 + y2) / 2;
            // theta is the start angle measured from the x axis, and delta is the sweep from start
            // to end on the unit circle.
            double axisX = 1;
            double axisY = 0;
            double startUnitX = (x1Prime - cxPrime) / rx;
            double startUnitY = (y1Prime - cyPrime) / ry;
            double endUnitX = (-x1Prime - cxPrime) / rx;
            double endUnitY = (-y1Prime - cyPrime) / ry;
            // Angles are measured on a circle with the radii divided out, so an ellipse becomes a
            // unit circle.
            double theta = vectorAngle(axisX, axisY, startUnitX, startUnitY);
            double delta = vectorAngle(startUnitX, startUnitY, endUnitX, endUnitY);
            // The sweep sign is forced to match the direction flag, adding or removing a full turn
            // when it points the wrong way.
            if (!clockwise && delta > 0) {
                delta -= Math.PI * 2;
            } else if (clockwise && delta < 0) {
                delta += Math.PI * 2;
            }

            // Cubic curves follow a circle closely only up to about a quarter turn, so the sweep
            // is cut into pieces of at most 90°: 200° becomes ceil(2.22) = 3 pieces of about
            // 66.7°.
            int segments = Math.max(1, (int) Math.ceil(Math.abs(delta) / (Math.PI / 2)));
            double step = delta / segments;
            // 4/3 · tan(step/4) is the usual length of a cubic handle for a circular arc of this
            // angle.
            double handle = (4.0 / 3.0) * Math.tan(step / 4);
            double previousX = x1;
            double previousY = y1;
            for (int segment = 0; segment < segments; segment++) {
                double cosStart = Math.cos(theta);
                double sinStart = Math.sin(theta);
                theta += step;
                double cosEnd = Math.cos(theta);
                double sinEnd = Math.sin(theta);
                double endPointX = cx + cosAngle * rx * cosEnd - sinAngle * ry * sinEnd;
                double endPointY = cy + sinAngle * rx * cosEnd + cosAngle * ry * sinEnd;
                double firstX = -rx * sinStart;
                double firstY = ry * cosStart;
                double secondX = -rx * sinEnd;
                double secondY = ry * cosEnd;
                // Each control point is the previous end point moved along the ellipse tangent,
                // rotated back by the ellipse rotation and scaled by the handle length.
                double control1X = previousX + handle * (cosAngle * firstX - sinAngle * firstY);
                double control1Y = previousY + handle * (sinAngle * firstX + cosAngle * firstY);
                double control2X = endPointX - handle
                        * (cosAngle * secondX - sinAngle * secondY);
                double control2Y = endPointY - handle
                        * (sinAngle * secondX + cosAngle * secondY);
                // The last piece ends exactly on the requested end point, so floating-point drift
                // does not open a gap before the next command.
                if (segment == segments - 1) {
                    endPointX = x2;
                    endPointY = y2;
                }
                path.cubicTo((float) control1X, (float) control1Y,
                        (float) control2X, (float) control2Y, (float) endPointX, (float) endPointY);
                previousX = endPointX;
                previousY = endPointY;
            }
        }

        /**
         * Signed angle from u to v: acos of the cosine, clamped to -1..1 against rounding, with
         * the sign of the 2D cross product. A zero-length vector gives angle 0.
         */
        private static double vectorAngle(double ux, double uy, double vx, double vy) {
            double magnitude = Math.sqrt(ux * ux + uy * uy) * Math.sqrt(vx * vx + vy * vy);
            double cosine = magnitude == 0 ? 1 : (ux * vx + uy * vy) / magnitude;
            cosine = Math.max(-1, Math.min(1, cosine));
            double value = Math.acos(cosine);
            return ux * vy - uy * vx < 0 ? -value : value;
        }

        /**
         * Reads one number: an optional sign, digits with at most one dot, and an exponent only
         * when digits follow it. Compact text is split at a second dot or a sign, so "1.5.5" reads
         * as 1.5 then .5, and "2-3" as 2 then -3.
         */
        private float number() {
            skipSeparators();
            int start = index;
            // A leading sign is part of the number, which is how a minus sign with no separator
            // starts a new value.
            if (index < data.length() && (data.charAt(index) == '-' || data.charAt(index) == '+')) {
                index++;
            }
            boolean digits = false;
            boolean decimal = false;
            while (index < data.length()) {
                char value = data.charAt(index);
                if (value >= '0' && value <= '9') {
                    digits = true;
                    index++;
                } else if (value == '.' && !decimal) {
                    // A second dot ends the number, so it starts the next value.
                    decimal = true;
                    index++;
                } else if ((value == 'e' || value == 'E') && digits) {
                    // The exponent is taken only when it has digits; a bare 'e' is left unread and
                    // the number ends before it.
                    int exponent = index + 1;
                    if (exponent < data.length() && (data.charAt(exponent) == '-'
                            || data.charAt(exponent) == '+')) {
                        exponent++;
                    }
                    if (exponent < data.length() && Character.isDigit(data.charAt(exponent))) {
                        index = exponent;
                        while (index < data.length() && Character.isDigit(data.charAt(index))) {
                            index++;
                        }
                    }
                    break;
                } else {
                    break;
                }
            }
            // No digit at all, as after a lone sign or dot, throws, and parse stops there.
            if (!digits) {
                throw new IllegalArgumentException("Number expected at " + start);
            }
            // Float.parseFloat gets exactly the characters scanned, sign and exponent included.
            return Float.parseFloat(data.substring(start, index));
        }

        /**
         * Reads one arc flag character, 0 or 1, with no separator needed after it, so "011" gives
         * flags 0 and 1 and then the number 1.
         */
        private boolean flag() {
            skipSeparators();
            // At the end of the text charAt throws StringIndexOutOfBoundsException, which parse
            // catches.
            char value = data.charAt(index);
            if (value != '0' && value != '1') {
                throw new IllegalArgumentException("Arc flag expected at " + index);
            }
            index++;
            return value == '1';
        }

        /**
         * Whitespace and commas are interchangeable separators, and any number of them may appear
         * between tokens.
         */
        private void skipSeparators() {
            while (index < data.length()
                    && (Character.isWhitespace(data.charAt(index)) || data.charAt(index) == ',')) {
                index++;
            }
        }

        /**
         * Only these letters are commands, so 'e' inside a number is never taken as one.
         */
        private static boolean isCommand(char value) {
            return "MmLlHhVvCcSsQqTtAaZz".indexOf(value) >= 0;
        }
    }

    /**
     * Icon names mapped to path data in the 24-unit box that SvgIcon draws in.
     */
    private static final Map<String, String> ICONS = new HashMap<>();
    /**
     * Only the keys matter: icon() checks containsKey, so any name listed here flips in
     * right-to-left layouts.
     */
    private static final Map<String, Boolean> MIRRORED = new HashMap<>();

    static {
        // Keys are the names passed to icon() and iconPath(); the "menu." and "arm." keys are
        // looked up by name in the same way.
        ICONS.put("search", "M11 4a7 7 0 1 0 0 14 7 7 0 0 0 0-14Zm9 16-4.35-4.35");
        ICONS.put("close", "M6 6l12 12M18 6 6 18");
        ICONS.put("right", "m9 6 6 6-6 6");
        ICONS.put("left", "m15 6-6 6 6 6");
        ICONS.put("down", "m6 9 6 6 6-6");
        ICONS.put("up", "m6 15 6-6 6 6");
        ICONS.put("arrowLeft", "M19 12H5m6-6-6 6 6 6");
        ICONS.put("reset", "M4 12a8 8 0 1 0 2.4-5.7M4 4v4h4");
        ICONS.put("check", "m5 12.5 4.5 4.5L19 7.5");
        ICONS.put("eye", "M2.5 12S6 5.5 12 5.5 21.5 12 21.5 12 18 18.5 12 18.5 2.5 12 2.5 12ZM12 9.2a2.8 2.8 0 1 0 0 5.6 2.8 2.8 0 0 0 0-5.6Z");
        ICONS.put("eyeOff", "M3 3l18 18M10.6 5.6c.5-.1.9-.1 1.4-.1 6 0 9.5 6.5 9.5 6.5a15.6 15.6 0 0 1-2.9 3.7M6.3 6.6A15.4 15.4 0 0 0 2.5 12S6 18.5 12 18.5a9 9 0 0 0 4.4-1.1M10 10.1a2.8 2.8 0 0 0 3.9 3.9");
        ICONS.put("info", "M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18Zm0 5v.01M11 11.5h1v5h1");
        ICONS.put("warn", "M12 9v4m0 3.5v.01M10.3 3.9 1.9 18a2 2 0 0 0 1.7 3h16.8a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0Z");
        ICONS.put("sun", "M12 3v1.5M12 19.5V21M4.6 4.6l1.1 1.1M18.3 18.3l1.1 1.1M3 12h1.5M19.5 12H21M4.6 19.4l1.1-1.1M18.3 5.7l1.1-1.1M12 7.5a4.5 4.5 0 1 0 0 9 4.5 4.5 0 0 0 0-9Z");
        ICONS.put("moon", "M20.5 13.2A8.5 8.5 0 1 1 10.8 3.5a6.6 6.6 0 0 0 9.7 9.7Z");
        ICONS.put("alignLeft", "M4 6h16M4 10h10M4 14h16M4 18h10");
        ICONS.put("alignCenter", "M4 6h16M7 10h10M4 14h16M7 18h10");
        ICONS.put("alignRight", "M4 6h16M10 10h10M4 14h16M10 18h10");
        ICONS.put("plus", "M12 5v14M5 12h14");
        ICONS.put("minus", "M5 12h14");
        ICONS.put("trash", "M4 7h16M10 11v6M14 11v6M6 7l1 13h10l1-13M9 7V4h6v3");
        ICONS.put("external", "M14 4h6v6M20 4l-9 9M18 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1h5");
        ICONS.put("copy", "M9 9h10v10H9zM5 15V5h10");
        ICONS.put("landscape", "M3.5 7h17v10h-17z");
        ICONS.put("portrait", "M8 3.5h8v17H8z");
        ICONS.put("square", "M5.5 5.5h13v13h-13z");
        ICONS.put("grip", "M9 6.5h.01M15 6.5h.01M9 12h.01M15 12h.01M9 17.5h.01M15 17.5h.01");
        ICONS.put("karaoke", "M12 14a4 4 0 0 0 4-4V5a4 4 0 1 0-8 0v5a4 4 0 0 0 4 4Zm-7-4a7 7 0 0 0 14 0M12 17v4M9 21h6");
        ICONS.put("synced", "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20Zm0-15v5l3 2");
        ICONS.put("plain", "M5 6h14M5 12h14M5 18h9");
        ICONS.put("translate", "M4 5h8M8 3v2M6 5c0 4 2 7 6 9M11 5c-.4 3.4-2.2 6.2-5.5 8M14 21l3.5-9L21 21M15.5 18h4");
        ICONS.put("pronunciation", "M11 5 6 9H3v6h3l5 4V5ZM15.5 8.5a5 5 0 0 1 0 7M18.5 5.5a9 9 0 0 1 0 13");
        ICONS.put("menu.general", "M4 7h10M18 7h2M4 17h2M10 17h10M14 4v6M6 14v6");
        ICONS.put("menu.current_track", "M9 18V5.5l11-2V16M6.5 20.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5ZM17.5 18.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5Z");
        ICONS.put("menu.providers", "M9 18V5.5l11-2V16M6.5 20.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5ZM17.5 18.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5Z");
        ICONS.put("menu.ai", "M12 3l1.2 3.8L17 8l-3.8 1.2L12 13l-1.2-3.8L7 8l3.8-1.2L12 3ZM5 14l.8 2.2L8 17l-2.2.8L5 20l-.8-2.2L2 17l2.2-.8L5 14Zm13-1 1 3 3 1-3 1-1 3-1-3-3-1 3-1 1-3Z");
        ICONS.put("menu.appearance", "M12 3a9 9 0 0 0 0 18h1.4a2.1 2.1 0 0 0 0-4.2h-1a1.7 1.7 0 0 1 0-3.4H15a6 6 0 0 0 0-12h-3ZM7.5 9h.01M9.5 6h.01M15 6.5h.01M17 10h.01");
        ICONS.put("menu.lyrics", "M5 7h8M5 12h6M5 17h8M16 8l4 4-4 4V8Z");
        ICONS.put("menu.player", "M8 3H3v5M16 3h5v5M8 21H3v-5M16 21h5v-5");
        ICONS.put("menu.system", "M4 7h6M14 7h6M4 17h10M18 17h2M10 4v6M14 14v6");
        ICONS.put("menu.enhance", "M12 3l1.2 3.8L17 8l-3.8 1.2L12 13l-1.2-3.8L7 8l3.8-1.2L12 3ZM5 14l.8 2.2L8 17l-2.2.8L5 20l-.8-2.2L2 17l2.2-.8L5 14Z");
        ICONS.put("menu.style", "M4 6h16M7 10h10M4 14h16M7 18h10");
        ICONS.put("menu.background", "M4 5h16v14H4zM4 14l5-4 5 4 3-2 3 3");
        ICONS.put("menu.screen", "M3.5 6h17v10h-17zM9 20h6");
        ICONS.put("menu.vinyl", "M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18Zm0-6.5a2.5 2.5 0 1 0 0-5 2.5 2.5 0 0 0 0 5Z");
        ICONS.put("menu.data", "M4 7c0-1.7 3.6-3 8-3s8 1.3 8 3-3.6 3-8 3-8-1.3-8-3Zm0 0v10c0 1.7 3.6 3 8 3s8-1.3 8-3V7");
        ICONS.put("menu.credits", "M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18Zm0 5v.01M11 11.5h1v5h1");
        ICONS.put("arm.s", "M18 4c1.5 4 .5 8-3 11l-4 4");
        ICONS.put("arm.straight", "M18 4 9 18");
        ICONS.put("arm.j", "M18 4v9c0 3-2 5-5 6");
        ICONS.put("arm.linear", "M4 6h16M12 6v10");

        // Only the three horizontal-direction names are mirrored; the other icons keep their
        // orientation in right-to-left.
        MIRRORED.put("right", Boolean.TRUE);
        MIRRORED.put("left", Boolean.TRUE);
        MIRRORED.put("arrowLeft", Boolean.TRUE);
    }

    /**
     * Unknown names are returned unchanged and parsed as raw path data, so a misspelt key that
     * does not begin with a command letter produces an empty path and an icon that draws nothing.
     */
    static String iconPath(String name) {
        String value = ICONS.get(name);
        return value == null ? name : value;
    }

    /**
     * Returns the non-GONE children in child order; INVISIBLE children are kept and still take up
     * their cells.
     */
    private static List<View> visibleChildren(ViewGroup parent) {
        List<View> views = new ArrayList<>();
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            // GONE children take no cell at all, so later children move up to fill the space.
            if (child.getVisibility() != View.GONE) {
                views.add(child);
            }
        }
        return views;
    }

    // Measures children in rows of the given column count; every cell in a row gets the row's height.
    private static int measureRows(List<View> children, int columns, int width, int gap) {
        // The total height of all rows, with a gap between rows and none after the last.
        int height = 0;
        // Five children in two columns make rows {0,1}, {2,3} and {4}; the last row's single child
        // still gets one column's width.
        for (int start = 0; start < children.size(); start += columns) {
            int end = Math.min(children.size(), start + columns);
            int rowHeight = 0;
            for (int index = start; index < end; index++) {
                View child = children.get(index);
                child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // The second pass re-measures each cell at the row's height so every cell in a row
            // ends up the same height.
            for (int index = start; index < end; index++) {
                children.get(index).measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY));
            }
            // The gap is added before every row except the first.
            height += rowHeight + (start > 0 ? gap : 0);
        }
        return height;
    }

    /**
     * Places children in rows using their measured sizes, starting each row at the start edge and
     * stepping down by the row's height plus gap. It must be given the same column count as the
     * measuring pass.
     */
    private static void layoutRows(ViewGroup parent, List<View> children, int columns, int gap) {
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Right-to-left placement counts from the parent's full width minus its right padding.
        int right = parent.getWidth();
        int y = parent.getPaddingTop();
        for (int start = 0; start < children.size(); start += columns) {
            int end = Math.min(children.size(), start + columns);
            int rowHeight = 0;
            int x = 0;
            for (int index = start; index < end; index++) {
                View child = children.get(index);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                // Cells run from the start edge: left to right normally and right to left in
                // right-to-left layouts.
                int left = rtl ? right - parent.getPaddingRight() - x - width
                        : parent.getPaddingLeft() + x;
                child.layout(left, y, left + width, y + height);
                x += width + gap;
                rowHeight = Math.max(rowHeight, height);
            }
            // After each row, y moves down by the tallest cell in it plus the gap.
            y += rowHeight + gap;
        }
    }

    /**
     * MATCH_PARENT width and WRAP_CONTENT height, as raw -1 and -2.
     */
    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    /**
     * WRAP_CONTENT in both directions.
     */
    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(-2, -2);
    }

    /**
     * Changes the given params in place and returns the same object, so it can wrap matchWrap()
     * inside an addView call.
     */
    static LinearLayout.LayoutParams topMargin(LinearLayout.LayoutParams params, int margin) {
        params.topMargin = margin;
        return params;
    }
}
