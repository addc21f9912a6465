/*
 * Lays out settings controls in a horizontal row that switches to a vertical stack when its
 * visible children would not fit side by side. onMeasure estimates each child's natural width,
 * picks the orientation, then rewrites every child's layout params from a saved snapshot before
 * LinearLayout measures them, so the row can switch back and forth between measure passes.
 */
package dev.soldafen.core;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.IdentityHashMap;

final class SettingsControlRow extends LinearLayout {
    /** Each child's original horizontal layout params, restored when the row fits again. */
    private final IdentityHashMap<View, LinearLayout.LayoutParams> horizontalParams =
            new IdentityHashMap<View, LinearLayout.LayoutParams>();

    SettingsControlRow(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int naturalWidth = 0;
        int visibleCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The snapshot is a copy taken the first time a child is seen, so later edits to the
            // live params never alter it.
            if (!horizontalParams.containsKey(child)) {
                horizontalParams.put(child,
                        new LinearLayout.LayoutParams((LinearLayout.LayoutParams) child.getLayoutParams()));
            }
            if (child.getVisibility() == GONE) {
                continue;
            }
            LinearLayout.LayoutParams params = horizontalParams.get(child);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed declared width raises
            // this value.
            int contentWidth = Math.max(child.getMinimumWidth(), params.width);
            if (!(child instanceof TextView)) {
                contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
            }
            // Text width is taken from the longest unwrapped line plus compound padding, which
            // ignores any wrapping the TextView would apply.
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                String[] lines = text.getText().toString().split("\n");
                for (String line : lines) {
                    int lineWidth = (int) Math.ceil(text.getPaint().measureText(line))
                            + text.getCompoundPaddingLeft() + text.getCompoundPaddingRight();
                    contentWidth = Math.max(contentWidth, lineWidth);
                }
            }
            // Each child counts as at least SettingsAppearance.dp(…, 48) and at most
            // SettingsAppearance.dp(…, 200) wide, so one long label cannot force stacking by
            // itself beyond that cap.
            contentWidth = Math.max(SettingsAppearance.dp(getContext(), 48),
                    Math.min(contentWidth, SettingsAppearance.dp(getContext(), 200)));
            naturalWidth += contentWidth + params.leftMargin + params.rightMargin;
            visibleCount++;
        }
        // Stack the children vertically when they don't fit side by side.
        boolean stack = visibleCount > 1
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && naturalWidth > availableWidth;
        setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int visibleIndex = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LinearLayout.LayoutParams base = horizontalParams.get(child);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) child.getLayoutParams();
            // Every child, GONE ones included, is reset from its snapshot on each pass, so leaving
            // stacked mode restores the original widths, weights and margins.
            params.width = stack ? LayoutParams.MATCH_PARENT : base.width;
            params.height = stack ? LayoutParams.WRAP_CONTENT : base.height;
            params.weight = stack ? 0f : base.weight;
            params.leftMargin = stack ? 0 : base.leftMargin;
            params.rightMargin = stack ? 0 : base.rightMargin;
            // Stacked children after the first visible one get an 8 dp gap above them; the first
            // keeps its original top margin.
            params.topMargin = stack && visibleIndex > 0 ? SettingsAppearance.dp(getContext(), 8)
                    : base.topMargin;
            if (child.getVisibility() != GONE) {
                visibleIndex++;
            }
        }
        // Delegating last lets LinearLayout measure with the orientation and params chosen above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
