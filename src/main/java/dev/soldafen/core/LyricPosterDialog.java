/*
 * Builds and shows a bottom-sheet dialog that turns chosen lyric lines into a poster image,
 * previews it, and saves or shares it. show drops blank lines and maps currentIndex to a default
 * line. It then builds two tabs: a lyrics tab for picking up to MAX_SELECTED_LINES lines, and a
 * style tab that edits one shared LyricPosterRenderer.Options object. Every selection or style
 * change runs refreshRef[0], which renders a fresh preview bitmap and recycles the previous one;
 * the dismiss listener frees the last one. The save and share buttons pass the index-sorted
 * selection to exportPoster, which re-renders it, writes it to the gallery and, for share, sends
 * the saved image through a chooser.
 */
package dev.soldafen.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Theme-styled tabbed bottom sheet for sharing a lyric poster built from selected lyric lines, with
 * style/layout controls on a "Style &amp; Layout" tab.
 *
 * <p>Single responsibility: own the dialog UI, line selection, preview bitmap lifecycle, and save/share
 * actions. Pixel work is delegated to {@link LyricPosterRenderer} and the widgets come from
 * {@link SettingsKit}.
 */
final class LyricPosterDialog {
    /**
     * Upper bound on selected lines. The row tap handler enforces it and both counters display it,
     * but the limit toast spells out 6 in its text, so the two must change together.
     */
    private static final int MAX_SELECTED_LINES = 6;

    /**
     * Not instantiable; all entry points are static.
     */
    private LyricPosterDialog() {}

    /**
     * Builds the whole dialog and shows it, or shows only a toast when no line has visible text.
     * currentIndex indexes lyrics.lines with blank lines included, so it is translated into a
     * position in the filtered posterLines list. track may be null here, because it is checked
     * before stableKey is read.
     */
    static void show(Context context, SettingsKit kit, String uiLanguage, TrackSnapshot track, Bitmap artwork, LyricsResult lyrics, int currentIndex) {
        boolean zh = isChinese(uiLanguage);
        // posterLines keeps only lines with non-blank text. Every index used later (selection,
        // rows, startPosition) refers to this filtered list, not to lyrics.lines.
        List<LyricsLine> posterLines = new ArrayList<>();
        int defaultPosition = 0;
        if (lyrics != null && lyrics.lines != null) {
            for (int i = 0; i < lyrics.lines.size(); i++) {
                LyricsLine line = lyrics.lines.get(i);
                if (line == null || line.text == null || line.text.trim().isEmpty()) {
                    continue;
                }
                if (i <= currentIndex) defaultPosition = posterLines.size();
                posterLines.add(line);
            }
        }
        // With nothing selectable, a toast replaces the dialog and nothing else is built.
        if (posterLines.isEmpty()) {
            Toast.makeText(context, zh ? "当前没有可生成海报的歌词" : "No lyrics available for poster", Toast.LENGTH_SHORT).show();
            return;
        }
        // Clamps into [0, size-1] as a guard. startPosition is also the target of Reset, the
        // fallback start for Next 3, and the row scrolled to on open.
        int startPosition = Math.max(0, Math.min(defaultPosition, posterLines.size() - 1));
        // Holds posterLines indexes. Insertion order does not reach the poster because
        // selectedLinesInOrder sorts. Every handler that clears the set refills it before
        // rendering, so the renderer always gets at least one line.
        Set<Integer> selectedLines = new LinkedHashSet<>();
        selectedLines.add(startPosition);

        // One mutable Options instance is shared by the preview render, every style control and
        // both export buttons. A change on the style tab therefore applies to the next preview and
        // the next export alike.
        LyricPosterRenderer.Options options = new LyricPosterRenderer.Options();
        // Artwork palette plus an accent color, preferring the cached track color over one picked from the artwork.
        String trackKey = track == null ? "" : track.stableKey();
        options.paletteColors = ArtworkPalette.from(artwork, trackKey);
        int liveAccent = TrackColorResolver.cached(trackKey);
        // A cached value of Color.TRANSPARENT is treated as "no cached color", which falls through
        // to picking one from the artwork.
        options.accentColor = liveAccent != Color.TRANSPARENT ? liveAccent : ArtworkColorPicker.pick(artwork, trackKey);
        // Scans the kept lines for any translation or pronunciation text. These flags decide the
        // translation default and which optional chips the style tab shows.
        boolean hasTranslation = false;
        boolean hasPronunciation = false;
        for (LyricsLine line : posterLines) {
            if (line.translationText != null && !line.translationText.trim().isEmpty()) hasTranslation = true;
            if (line.pronunciationText != null && !line.pronunciationText.trim().isEmpty()) hasPronunciation = true;
        }
        // Translation starts on whenever at least one kept line has it.
        options.showTranslation = hasTranslation;
        // Pronunciation defaults off; its chip only appears when a line carries pronunciation text.
        options.showPronunciation = false;
        options.showSpotifyBadge = true;
        options.showQuotes = true;

        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // The sheet takes 88% of the screen height; for example, a 2400px screen gives
        // round(2112.0) = 2112px.
        int dialogHeight = Math.round(screenHeight * 0.88f);
        // The preview renders at 540px; exports re-render at 1080px.
        int previewHeight = Math.max(kit.dp(190), Math.min(kit.dp(260), Math.round(dialogHeight * 0.34f)));

        // Plain Dialog with no title bar. The sheet look comes from the root background and the
        // window settings applied after setContentView.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = kit.vertical();
        root.setPadding(kit.dp(18), kit.dp(10), kit.dp(18), kit.dp(16));
        root.setBackground(kit.rect(kit.p.card, 28));
        // Decorative drag-handle bar; it has no touch handling.
        View handle = new View(context);
        handle.setBackground(kit.rect(kit.p.line3, 2));
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(kit.dp(38), kit.dp(4));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = kit.dp(10);
        root.addView(handle, handleLp);

        // Title header with a close button on the right.
        FrameLayout header = new FrameLayout(context);
        TextView title = kit.text(zh ? "分享歌词海报" : "Share Lyric Poster", 18, kit.p.text, kit.semi);
        title.setGravity(Gravity.CENTER);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        header.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ImageView close = new ImageView(context);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setBackground(kit.rect(kit.p.surface, 16));
        // Cross icon drawn by closeCrossDrawable, sized from the 13 and 2 arguments.
        close.setImageDrawable(closeCrossDrawable(kit.p.text2, kit.dp(13), kit.dp(2)));
        close.setContentDescription(zh ? "关闭" : "Close");
        // Dismissing from here still runs the dismiss listener, which frees the preview bitmap.
        close.setOnClickListener(v -> dialog.dismiss());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(kit.dp(32), kit.dp(32), Gravity.END | Gravity.CENTER_VERTICAL);
        header.addView(close, closeLp);
        root.addView(header, SettingsKit.matchWrap());

        // Preview with rounded corners.
        FrameLayout previewFrame = new FrameLayout(context);
        ImageView preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setAdjustViewBounds(true);
        // The outline is recomputed from the view's current size, so the rendered bitmap is
        // clipped to rounded corners whatever size the image ends up.
        preview.setClipToOutline(true);
        preview.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), kit.dp(16));
            }
        });
        // WRAP_CONTENT width together with adjustViewBounds lets the image view shrink to the
        // bitmap's aspect ratio and sit centered, instead of stretching across the frame.
        previewFrame.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewHeight);
        previewLp.topMargin = kit.dp(12);
        root.addView(previewFrame, previewLp);
        // One-element arrays give the lambdas below mutable slots. currentBitmap holds the bitmap
        // on screen, and refreshRef holds the render routine. Handlers test refreshRef for null
        // because they are created before render is assigned.
        Bitmap[] currentBitmap = new Bitmap[]{null};
        Runnable[] refreshRef = new Runnable[]{null};

        // Styled tab strip + content area (lyric selection / style settings).
        LinearLayout tabs = kit.horizontal();
        tabs.setBackground(kit.rect(kit.p.surface, 12));
        tabs.setPadding(kit.dp(4), kit.dp(4), kit.dp(4), kit.dp(4));
        LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(42));
        tabsLp.topMargin = kit.dp(12);
        root.addView(tabs, tabsLp);
        // The text is left empty here; refreshLines fills it because it shows the live selection
        // count.
        TextView lyricsTab = new TextView(context);
        lyricsTab.setGravity(Gravity.CENTER);
        lyricsTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        lyricsTab.setTypeface(kit.semi);
        tabs.addView(lyricsTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        TextView styleTab = new TextView(context);
        styleTab.setGravity(Gravity.CENTER);
        styleTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        styleTab.setTypeface(kit.semi);
        styleTab.setText(zh ? "海报样式" : "Style & Layout");
        tabs.addView(styleTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // Zero height with weight 1 makes the content area take whatever height remains between
        // the tab strip and the action row.
        FrameLayout content = new FrameLayout(context);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        contentLp.topMargin = kit.dp(10);
        root.addView(content, contentLp);

        // Lyrics page (line selection).
        LinearLayout lyricsPage = kit.vertical();
        LinearLayout selectionActions = kit.horizontal();
        selectionActions.setGravity(Gravity.CENTER_VERTICAL);
        // Text is filled by refreshLines along with the tab label.
        TextView hint = kit.text("", 12.5f, kit.p.text2, kit.semi);
        selectionActions.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView nextSelectionButton = miniPillButton(context, kit, zh ? "连续选3句" : "Next 3");
        selectionActions.addView(nextSelectionButton, SettingsKit.wrap());
        TextView resetSelectionButton = miniPillButton(context, kit, zh ? "仅当前句" : "Reset");
        LinearLayout.LayoutParams resetLp = SettingsKit.wrap();
        resetLp.leftMargin = kit.dp(6);
        selectionActions.addView(resetSelectionButton, resetLp);
        LinearLayout.LayoutParams actionsLp = SettingsKit.matchWrap();
        actionsLp.bottomMargin = kit.dp(8);
        lyricsPage.addView(selectionActions, actionsLp);
        // The list scrolls inside the weighted page. Padding with clipToPadding off lets rows
        // scroll under the inset edge.
        ScrollView linesScroll = new ScrollView(context);
        linesScroll.setVerticalScrollBarEnabled(true);
        linesScroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        linesScroll.setBackground(kit.rect(kit.p.surface, 16));
        linesScroll.setPadding(kit.dp(8), kit.dp(8), kit.dp(8), kit.dp(8));
        linesScroll.setClipToPadding(false);
        LinearLayout lines = kit.vertical();
        linesScroll.addView(lines, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lyricsPage.addView(linesScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Gather line views + an independent refresh routine so style changes can re-render without wiping list checkmarks.
        List<LinearLayout> lineRows = new ArrayList<>();
        List<TextView> lineTexts = new ArrayList<>();
        List<TextView> translationTexts = new ArrayList<>();
        List<TextView> lineChecks = new ArrayList<>();
        // lineRows, lineTexts, translationTexts and lineChecks are parallel lists indexed by
        // posterLines position. translationTexts holds null for lines without a second text row,
        // hence the null check.
        Runnable refreshLines = () -> {
            lyricsTab.setText(zh ? ("选择歌词 (" + selectedLines.size() + "/" + MAX_SELECTED_LINES + ")") : ("Lyrics (" + selectedLines.size() + "/" + MAX_SELECTED_LINES + ")"));
            hint.setText(zh ? ("点击多选歌词（已选 " + selectedLines.size() + " / " + MAX_SELECTED_LINES + " 句）") : ("Tap lines to include (" + selectedLines.size() + " / " + MAX_SELECTED_LINES + ")"));
            for (int i = 0; i < lineRows.size(); i++) {
                boolean selected = selectedLines.contains(i);
                lineRows.get(i).setBackground(selected ? kit.rect(kit.p.accentSoft, 12) : null);
                lineTexts.get(i).setTextColor(selected ? kit.p.accent : kit.p.text);
                lineTexts.get(i).setTypeface(selected ? kit.semi : kit.regular);
                TextView translation = translationTexts.get(i);
                if (translation != null) translation.setTextColor(selected ? kit.p.accent : kit.p.text2);
                TextView check = lineChecks.get(i);
                check.setText(selected ? "✓" : "");
                check.setBackground(selected ? kit.rect(kit.p.accent, 11) : kit.rect(Color.TRANSPARENT, 11, kit.p.line3, 1.5f));
            }
        };
        // Builds one row per posterLines entry. Each click handler captures its own position,
        // which matches the indexes stored in selectedLines.
        for (int i = 0; i < posterLines.size(); i++) {
            final int position = i;
            LyricsLine line = posterLines.get(i);
            LinearLayout row = kit.horizontal();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(kit.dp(12), kit.dp(11), kit.dp(12), kit.dp(11));
            row.setClickable(true);
            LinearLayout textColumn = kit.vertical();
            TextView lyric = kit.text(line.text.trim(), 15, kit.p.text, kit.regular);
            lyric.setMaxLines(2);
            lyric.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(lyric, SettingsKit.matchWrap());
            // The translation, when present, is shown as a single line under the lyric.
            TextView translationView = null;
            if (line.translationText != null && !line.translationText.trim().isEmpty()) {
                translationView = kit.text(line.translationText.trim(), 12.5f, kit.p.text2, kit.regular);
                translationView.setMaxLines(1);
                translationView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams translationLp = SettingsKit.matchWrap();
                translationLp.topMargin = kit.dp(2);
                textColumn.addView(translationView, translationLp);
            }
            row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView check = new TextView(context);
            check.setGravity(Gravity.CENTER);
            check.setTextColor(Color.WHITE);
            check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            check.setTypeface(kit.semi);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(kit.dp(22), kit.dp(22));
            cp.leftMargin = kit.dp(10);
            row.addView(check, cp);
            // A tap toggles the line. Tapping the only selected line leaves the selection
            // unchanged but still repaints and re-renders. A tap beyond the limit shows a toast
            // and returns before any refresh.
            row.setOnClickListener(v -> {
                if (selectedLines.contains(position)) {
                    // Always keep at least one line; never collapse to an empty (unrenderable) card.
                    if (selectedLines.size() > 1) selectedLines.remove(position);
                } else if (selectedLines.size() < MAX_SELECTED_LINES) {
                    selectedLines.add(position);
                } else {
                    Toast.makeText(context, zh ? "最多选择 6 句歌词" : "Up to 6 lines", Toast.LENGTH_SHORT).show();
                    return;
                }
                refreshLines.run();
                if (refreshRef[0] != null) refreshRef[0].run();
            });
            lineRows.add(row);
            lineTexts.add(lyric);
            translationTexts.add(translationView);
            lineChecks.add(check);
            LinearLayout.LayoutParams rp = SettingsKit.matchWrap();
            // Spacing goes only between rows, not above the first one.
            if (i > 0) rp.topMargin = kit.dp(3);
            lines.addView(row, rp);
        }

        // Replaces the selection with up to three consecutive lines, starting at the lowest
        // selected index. Example: selection {5,2} in a 4-line list becomes {2,3}, because the
        // loop stops at posterLines.size(). The isEmpty check falls back to startPosition.
        nextSelectionButton.setOnClickListener(v -> {
            int preferredStart = startPosition;
            if (!selectedLines.isEmpty()) preferredStart = Collections.min(selectedLines);
            selectedLines.clear();
            for (int i = preferredStart; i < Math.min(posterLines.size(), preferredStart + 3); i++) {
                selectedLines.add(i);
            }
            refreshLines.run();
            if (refreshRef[0] != null) refreshRef[0].run();
        });
        // Returns the selection to the single default line from open time.
        resetSelectionButton.setOnClickListener(v -> {
            selectedLines.clear();
            selectedLines.add(startPosition);
            refreshLines.run();
            if (refreshRef[0] != null) refreshRef[0].run();
        });
        // The lyrics page is added first and is the one shown at open.
        content.addView(lyricsPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Style & Layout page (hidden until the tab is selected).
        ScrollView stylePage = new ScrollView(context);
        stylePage.setVerticalScrollBarEnabled(false);
        stylePage.setVisibility(View.GONE);
        LinearLayout styleCol = kit.vertical();
        styleCol.setPadding(0, kit.dp(2), 0, kit.dp(8));
        stylePage.addView(styleCol, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addSectionLabel(styleCol, kit, zh ? "海报风格" : "Poster Style", false);
        // Each option value is a renderer constant written as a string, and the callbacks parse it
        // back with Integer.parseInt, so these values must stay integers.
        List<SettingsKit.Option> styleOptions = Arrays.asList(
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.STYLE_SOLID), zh ? "纯色" : "Solid"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.STYLE_FLUID), zh ? "流光" : "Fluid"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.STYLE_VINYL), zh ? "黑胶" : "Vinyl"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.STYLE_PAPER), zh ? "浅纸" : "Paper"));
        // The control starts on the current options.style. A change writes into the shared options
        // and re-renders the preview.
        styleCol.addView(kit.segmented(styleOptions, String.valueOf(options.style), v -> {
            options.style = Integer.parseInt(v);
            if (refreshRef[0] != null) refreshRef[0].run();
        }).view, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(6)));

        addSectionLabel(styleCol, kit, zh ? "画幅比例" : "Aspect Ratio", true);
        styleCol.addView(kit.segmented(Arrays.asList(
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.RATIO_3_4), "3:4"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.RATIO_1_1), "1:1"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.RATIO_9_16), "9:16")), String.valueOf(options.ratio), v -> {
            options.ratio = Integer.parseInt(v);
            if (refreshRef[0] != null) refreshRef[0].run();
        }).view, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(6)));

        // Alignment and size sit side by side so the two compact choices share one row.
        LinearLayout twoColRow = kit.horizontal();
        LinearLayout alignCol = kit.vertical();
        addSectionLabel(alignCol, kit, zh ? "对齐方式" : "Alignment", false);
        alignCol.addView(kit.segmented(Arrays.asList(
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.ALIGN_LEFT), zh ? "居左" : "Left"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.ALIGN_CENTER), zh ? "居中" : "Center")), String.valueOf(options.alignment), v -> {
            options.alignment = Integer.parseInt(v);
            if (refreshRef[0] != null) refreshRef[0].run();
        }).view, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(6)));
        // Weights 0.9 and 1.3 split the row roughly 41% to 59% before margins, giving the
        // three-choice size control more room than the two-choice alignment control.
        LinearLayout.LayoutParams alignLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
        alignLp.rightMargin = kit.dp(8);
        twoColRow.addView(alignCol, alignLp);

        LinearLayout sizeCol = kit.vertical();
        addSectionLabel(sizeCol, kit, zh ? "字号风格" : "Text Size", false);
        sizeCol.addView(kit.segmented(Arrays.asList(
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.SIZE_COMPACT), zh ? "紧凑" : "Small"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.SIZE_STANDARD), zh ? "标准" : "Normal"),
                new SettingsKit.Option(String.valueOf(LyricPosterRenderer.SIZE_LARGE), zh ? "醒目" : "Large")), String.valueOf(options.sizeMode), v -> {
            options.sizeMode = Integer.parseInt(v);
            if (refreshRef[0] != null) refreshRef[0].run();
        }).view, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(6)));
        twoColRow.addView(sizeCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));
        styleCol.addView(twoColRow, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(12)));

        // Single swatch row: the accent color followed by the artwork palette.
        addSectionLabel(styleCol, kit, zh ? "封面取色" : "Cover Palette", true);
        LinearLayout swatchRow = kit.horizontal();
        swatchRow.setGravity(Gravity.CENTER_VERTICAL);
        // The accent goes first, then palette colors not already present, capped at six swatches.
        // The accent therefore always has a dot, and no color appears twice.
        List<Integer> swatches = new ArrayList<>();
        swatches.add(options.accentColor);
        if (options.paletteColors != null) {
            for (int color : options.paletteColors) {
                if (!swatches.contains(color) && swatches.size() < 6) swatches.add(color);
            }
        }
        List<TextView> swatchViews = new ArrayList<>();
        for (int i = 0; i < swatches.size(); i++) {
            // Each dot captures its own color. Tapping it sets the accent, repaints all dots so
            // only one shows the check mark, and re-renders.
            final int color = swatches.get(i);
            TextView dot = new TextView(context);
            dot.setGravity(Gravity.CENTER);
            dot.setTextColor(Color.WHITE);
            dot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            dot.setTypeface(kit.semi);
            dot.setClickable(true);
            dot.setOnClickListener(v -> {
                options.accentColor = color;
                updateSwatches(kit, swatchViews, swatches, color);
                if (refreshRef[0] != null) refreshRef[0].run();
            });
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(kit.dp(36), kit.dp(36));
            if (i > 0) dlp.leftMargin = kit.dp(10);
            swatchRow.addView(dot, dlp);
            swatchViews.add(dot);
        }
        // First paint, marking the swatch that matches the starting accent.
        updateSwatches(kit, swatchViews, swatches, options.accentColor);
        styleCol.addView(swatchRow, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(8)));

        addSectionLabel(styleCol, kit, zh ? "显示元素" : "Elements", true);
        SettingsKit.FlowLayout chips = kit.flow(8, 8);
        // Each chip starts from the current option value and writes back only on a tap.
        // showArtwork keeps whatever default Options has, since show never sets it.
        chips.addView(toggleChip(context, kit, zh ? "专辑封面" : "Cover", options.showArtwork, value -> {
            options.showArtwork = value;
            if (refreshRef[0] != null) refreshRef[0].run();
        }));
        chips.addView(toggleChip(context, kit, zh ? "装饰引号" : "Quotes", options.showQuotes, value -> {
            options.showQuotes = value;
            if (refreshRef[0] != null) refreshRef[0].run();
        }));
        // Translation and pronunciation chips appear only when some kept line carries that text,
        // so their options cannot be toggled for lyrics without it.
        if (hasTranslation) {
            chips.addView(toggleChip(context, kit, zh ? "译文" : "Translation", options.showTranslation, value -> {
                options.showTranslation = value;
                if (refreshRef[0] != null) refreshRef[0].run();
            }));
        }
        if (hasPronunciation) {
            chips.addView(toggleChip(context, kit, zh ? "注音" : "Pronunciation", options.showPronunciation, value -> {
                options.showPronunciation = value;
                if (refreshRef[0] != null) refreshRef[0].run();
            }));
        }
        chips.addView(toggleChip(context, kit, zh ? "Spotify 角标" : "Spotify Badge", options.showSpotifyBadge, value -> {
            options.showSpotifyBadge = value;
            if (refreshRef[0] != null) refreshRef[0].run();
        }));
        styleCol.addView(chips, SettingsKit.topMargin(SettingsKit.matchWrap(), kit.dp(8)));

        content.addView(stylePage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // activeTab is 0 for the lyrics page and 1 for the style page. renderTabs swaps page
        // visibility and moves the card highlight and stronger text color to the active tab.
        int[] activeTab = new int[]{0};
        Runnable renderTabs = () -> {
            boolean lyricsMode = activeTab[0] == 0;
            lyricsPage.setVisibility(lyricsMode ? View.VISIBLE : View.GONE);
            stylePage.setVisibility(lyricsMode ? View.GONE : View.VISIBLE);
            lyricsTab.setBackground(lyricsMode ? kit.rect(kit.p.card, 9) : null);
            lyricsTab.setTextColor(lyricsMode ? kit.p.text : kit.p.text2);
            styleTab.setBackground(lyricsMode ? null : kit.rect(kit.p.card, 9));
            styleTab.setTextColor(lyricsMode ? kit.p.text2 : kit.p.text);
        };
        lyricsTab.setOnClickListener(v -> { activeTab[0] = 0; renderTabs.run(); });
        styleTab.setOnClickListener(v -> { activeTab[0] = 1; renderTabs.run(); });

        LinearLayout actions = kit.horizontal();
        TextView save = kit.button(zh ? "保存相册" : "Save Image", 0, null);
        TextView share = kit.button(zh ? "分享海报" : "Share Poster", 1, null);
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, kit.dp(48), 1);
        saveLp.rightMargin = kit.dp(10);
        actions.addView(save, saveLp);
        actions.addView(share, new LinearLayout.LayoutParams(0, kit.dp(48), 1));
        LinearLayout.LayoutParams actionsRowLp = SettingsKit.matchWrap();
        actionsRowLp.topMargin = kit.dp(12);
        root.addView(actions, actionsRowLp);

        // Renders the sorted selection and hands the new bitmap to the preview before recycling
        // the old one, so the view is never left pointing at a freed bitmap.
        Runnable render = () -> {
            List<LyricsLine> current = selectedLinesInOrder(posterLines, selectedLines);
            Bitmap bitmap = LyricPosterRenderer.render(context, track, artwork, current, options, 540);
            Bitmap old = currentBitmap[0];
            currentBitmap[0] = bitmap;
            preview.setImageBitmap(bitmap);
            if (old != null && !old.isRecycled()) old.recycle();
        };
        // Assigning here arms every handler's refreshRef[0] call; taps cannot arrive before the
        // dialog is shown further down.
        refreshRef[0] = render;

        // Both buttons read the selection and options at tap time. The boolean picks save-only or
        // save-then-share.
        save.setOnClickListener(v -> exportPoster(context, track, artwork, selectedLinesInOrder(posterLines, selectedLines), options, zh, false, dialog));
        share.setOnClickListener(v -> exportPoster(context, track, artwork, selectedLinesInOrder(posterLines, selectedLines), options, zh, true, dialog));

        // First paint, in order: row styles and counters, tab visibility, then the first preview.
        refreshLines.run();
        renderTabs.run();
        render.run();
        // Frees the last preview when the dialog closes by any route, including the dismiss in
        // exportPoster. Clearing the slot keeps a later call from recycling the same bitmap twice.
        dialog.setOnDismissListener(d -> {
            Bitmap old = currentBitmap[0];
            if (old != null && !old.isRecycled()) {
                old.recycle();
                currentBitmap[0] = null;
            }
        });
        // Content height is fixed to dialogHeight, matching the window layout set below.
        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight));
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded root background show as the sheet's
            // shape.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Width is the screen width minus kit.dp(16), capped at kit.dp(500), so on wide
            // screens the sheet stays a centered column.
            int width = Math.min(context.getResources().getDisplayMetrics().widthPixels - kit.dp(16), kit.dp(500));
            window.setLayout(width, dialogHeight);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // With bottom gravity, y offsets the sheet upward from the bottom edge.
            attributes.y = kit.dp(8);
            attributes.dimAmount = 0.56f;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
        // Open with the default line in the upper third of the list.
        linesScroll.post(() -> {
            // Posted so it runs after layout, when getTop and getHeight are real. Example: a row
            // top of 900 in a 600-high list scrolls to 900 − 200 = 700; rows near the top clamp to
            // 0.
            if (startPosition >= 0 && startPosition < lineRows.size()) {
                linesScroll.scrollTo(0, Math.max(0, lineRows.get(startPosition).getTop() - linesScroll.getHeight() / 3));
            }
        });
    }

    /**
     * Returns a drawable that draws an X of two round-capped diagonal strokes centered in its
     * bounds. Each stroke spans 0.72 × size, and the stroke width is at least 1.5px. Example: size
     * 39 gives a radius of 14.04, so the strokes run from center−14.04 to center+14.04. Its
     * intrinsic width and height equal size, so a CENTER-scaled ImageView draws it at that size.
     */
    private static Drawable closeCrossDrawable(int color, int size, int stroke) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(Math.max(1.5f, stroke));
            }
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float radius = size * 0.36f;
                canvas.drawLine(cx - radius, cy - radius, cx + radius, cy + radius, paint);
                canvas.drawLine(cx + radius, cy - radius, cx - radius, cy + radius, paint);
            }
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
            }
            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }
            @Override
            public int getOpacity() {
                // Reported as translucent because only the strokes are painted and the rest of the
                // bounds stays transparent.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Small accent-colored pill text button. The caller attaches the click handler.
     */
    private static TextView miniPillButton(Context context, SettingsKit kit, String label) {
        TextView button = kit.text(label, 12, kit.p.accent, kit.semi);
        button.setPadding(kit.dp(10), kit.dp(5), kit.dp(10), kit.dp(5));
        button.setBackground(kit.rect(kit.p.accentSoft, 10));
        button.setClickable(true);
        return button;
    }

    /**
     * Re-renders at 1080, saves through LyricPosterRenderer.saveToGallery, frees the large bitmap,
     * then opens a share chooser with the saved Uri or shows a saved toast. The dialog closes only
     * on success. Any exception, from rendering, saving or starting the chooser, becomes a toast
     * with its message and leaves the dialog open so the user can retry.
     */
    private static void exportPoster(Context context, TrackSnapshot track, Bitmap artwork, List<LyricsLine> lines, LyricPosterRenderer.Options options, boolean zh, boolean share, Dialog dialog) {
        try {
            Bitmap poster = LyricPosterRenderer.render(context, track, artwork, lines, options, 1080);
            Uri uri = LyricPosterRenderer.saveToGallery(context, poster, track);
            // The bitmap can be freed right away because sharing uses the saved Uri, not the
            // bitmap.
            poster.recycle();
            if (share) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the app picked in the chooser read the content Uri it receives.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, zh ? "分享歌词海报" : "Share Lyric Poster"));
            } else {
                Toast.makeText(context, zh ? "已保存到相册 Pictures/Soldafen" : "Saved to Pictures/Soldafen", Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        } catch (Exception error) {
            Toast.makeText(context, (zh ? "导出失败：" : "Export failed: ") + error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static List<LyricsLine> selectedLinesInOrder(List<LyricsLine> lines, Set<Integer> selected) {
        List<Integer> indexes = new ArrayList<>(selected);
        Collections.sort(indexes);
        List<LyricsLine> result = new ArrayList<>(indexes.size());
        for (Integer index : indexes) {
            if (index >= 0 && index < lines.size()) result.add(lines.get(index));
        }
        return result;
    }

    /**
     * An explicit UI language wins: any value starting with zh in any case, such as zh, zh-TW or
     * ZH_CN, means Chinese. Null, empty or auto falls back to the device locale's language code.
     */
    private static boolean isChinese(String language) {
        if (language != null && !language.isEmpty() && !"auto".equals(language)) {
            return language.toLowerCase(Locale.ROOT).startsWith("zh");
        }
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Adds a small secondary-colored label. separated adds top spacing between sections; the first
     * label on a page passes false.
     */
    private static void addSectionLabel(LinearLayout column, SettingsKit kit, String text, boolean separated) {
        TextView label = kit.text(text, 12.5f, kit.p.text2, kit.semi);
        LinearLayout.LayoutParams lp = SettingsKit.matchWrap();
        if (separated) lp.topMargin = kit.dp(12);
        column.addView(label, lp);
    }

    /**
     * Rebuilds every swatch background. The active dot gets a check mark and a thicker
     * text-colored ring, the others a thin line-colored ring. views and colors must have the same
     * length and order, because matching uses the index and the color value.
     */
    private static void updateSwatches(SettingsKit kit, List<TextView> views, List<Integer> colors, int selected) {
        for (int i = 0; i < views.size(); i++) {
            boolean active = colors.get(i) == selected;
            TextView view = views.get(i);
            view.setText(active ? "✓" : "");
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setSize(kit.dp(36), kit.dp(36));
            shape.setColor(colors.get(i));
            shape.setStroke(kit.dp(active ? 3 : 1), active ? kit.p.text : kit.p.line3);
            view.setBackground(shape);
        }
    }

    /** Toggle chip; the callback fires on taps only (never on programmatic state application). */
    private static TextView toggleChip(Context context, SettingsKit kit, String label, boolean checked, ToggleCallback callback) {
        // State lives in a one-element array captured by the click lambda. A tap flips it,
        // repaints the chip, then reports the new value.
        final boolean[] state = new boolean[]{checked};
        TextView chip = new TextView(context);
        chip.setText(label);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setTypeface(kit.semi);
        chip.setPadding(kit.dp(13), kit.dp(8), kit.dp(13), kit.dp(8));
        Runnable apply = () -> {
            chip.setBackground(kit.rect(state[0] ? kit.p.accentSoft : kit.p.surface, 12));
            chip.setTextColor(state[0] ? kit.p.accent : kit.p.text2);
        };
        // First paint from checked, without invoking the callback.
        apply.run();
        chip.setOnClickListener(view -> {
            state[0] = !state[0];
            apply.run();
            callback.onToggle(state[0]);
        });
        return chip;
    }

    /**
     * Receives the chip state after each tap's flip.
     */
    private interface ToggleCallback {
        void onToggle(boolean enabled);
    }
}
