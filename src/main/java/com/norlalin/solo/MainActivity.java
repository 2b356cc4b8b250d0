/*
 * Builds the whole settings screen in code and keeps it in step with the stored wallpaper
 * settings, a live preview surface and the tilt sensor. onCreate lays out a preview SurfaceView
 * under a gradient scrim, a title block, a segmented appearance selector, two horizontal rows of
 * thumbnail tiles and the action buttons, then starts an initial task on a fresh launch. Tiles are
 * tracked by source id in shared maps, so selection, lock badges, enabling and thumbnail reloads
 * all walk those maps. Lifecycle and surface callbacks both funnel into updateSensorState, which
 * runs the renderer and sensor only while the activity is resumed and the surface exists. Stored
 * preference changes come back through onSharedPreferenceChanged to refresh the selection and
 * thumbnails.
 */
package com.norlalin.solo;

import app.wallpaper.ClickHandler;
import app.wallpaper.DialogBuilder;
import app.wallpaper.ImportTask;
import app.wallpaper.InsetsPaddingListener;
import app.wallpaper.LicenseActivation;
import app.wallpaper.LicenseManager;
import app.wallpaper.LicenseTask;
import app.wallpaper.LocaleContextWrapper;
import app.wallpaper.PermissionClickListener;
import app.wallpaper.RenderTask;
import app.wallpaper.ResultConsumer;
import app.wallpaper.EnabledUpdater;
import app.wallpaper.ParallaxEntry;
import app.wallpaper.ScrollToSelected;
import app.wallpaper.SelectionClickListener;
import app.wallpaper.SurfaceApplier;
import app.wallpaper.ThumbnailTask;
import app.wallpaper.TiltSensorListener;
import app.wallpaper.AppUpdater;
import app.wallpaper.UpdateRunnable;
import app.wallpaper.TiltCallback;
import app.wallpaper.WallpaperAppearance;
import app.wallpaper.WallpaperEntry;
import app.wallpaper.WallpaperRenderer;
import app.wallpaper.WallpaperRepository;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.LocaleManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solo.app.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own surface callback and preference listener; the preference listener is registered
 * near the end of onCreate and unregistered first in onDestroy.
 */
public final class MainActivity extends Activity
        implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    public WallpaperRepository settings;
    public WallpaperRenderer renderer;
    public TiltSensorListener sensorController;
    public DialogBuilder licenseLauncher;
    /**
     * Both executors are single-threaded, so imports run one after another and thumbnail loads run
     * one after another.
     */
    public final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
    // LinkedHashMap keeps insertion order for thumbnail iteration and scrolling to a tile
    public final LinkedHashMap tileViews = new LinkedHashMap();
    /**
     * Holds only the lock badges of tiles created with locked set, keyed by tile id, so
     * updateLockOverlays toggles just those views.
     */
    public final LinkedHashMap lockOverlays = new LinkedHashMap();
    /**
     * Preset thumbnail views keyed by preset name; refreshThumbnails reloads exactly these when
     * the appearance setting changes.
     */
    public final LinkedHashMap thumbnails = new LinkedHashMap();
    /**
     * Maps each WallpaperAppearance to the generated id of its radio button, because
     * RadioGroup.check selects a child by view id.
     */
    public final LinkedHashMap appearanceIds = new LinkedHashMap();
    public HorizontalScrollView presetScroll, builtinScroll;
    public RadioGroup parallaxGroup;
    public LinearLayout presetRow, builtinRow;
    public TextView angleView, statusView, currentLabel, tiltBlurLabel;
    public Button chooseImageButton;
    public Button applyButton;
    public ImageView importedView;
    /**
     * The renderer runs only while both resumed and surfaceReady are true; sensorEnabled
     * additionally gates the tilt sensor.
     */
    public boolean surfaceReady, resumed, sensorEnabled = true;
    public long lastFrameTime;
    /**
     * True from the moment an import task is queued; both places that queue one check it first, so
     * a second request is dropped rather than queued behind the first.
     */
    public boolean importing;
    public int retryCount;

    /**
     * Thumbnail id meaning the id has no parallax config; loadThumbnail never skips a reload for
     * it.
     */
    public static final int UNSET = 0;

    @Override
    public void attachBaseContext(Context context) {
        // On API 33 and above, moves a language choice kept in the older "language" preferences
        // into the system per-app locale. The stored tag is applied only when no app locale is set
        // yet, so a choice already made in system settings wins, and the key is removed either way
        // so this runs once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences legacy =
                    context.getSharedPreferences("language", Context.MODE_PRIVATE);
            if (legacy.contains("selected")) {
                LocaleManager mgr = context.getSystemService(LocaleManager.class);
                if (mgr.getApplicationLocales().isEmpty()) {
                    mgr.setApplicationLocales(LocaleList.forLanguageTags(
                            legacy.getString("selected", "")));
                }
                legacy.edit().remove("selected").apply();
            }
        }
        // The wrapped context goes to the superclass so resources for this activity resolve with
        // the chosen locale from the start.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars; the window insets are delivered to the
        // listener set on root near the end of onCreate.
        getWindow().setDecorFitsSystemWindows(false);
        settings = new WallpaperRepository(this);
        renderer = new WallpaperRenderer(this, new ResultConsumer(this, 0), false);
        sensorController = new TiltSensorListener(this, getDisplay(), new TiltCallback(this, 2));
        licenseLauncher = new DialogBuilder(this, importExecutor);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(8, 11, 16));
        SurfaceView surfaceView = new SurfaceView(this);
        // Registers the activity for size changes and destruction of the surface, which drive the
        // renderer and sensor state.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xaa080b10, 0x00080b10, 0xf2080b10}));
        root.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout topBlock = new LinearLayout(this);
        topBlock.setOrientation(LinearLayout.VERTICAL);
        topBlock.setPadding(dp(26), dp(20), dp(26), dp(16));
        TextView title = createTextView(getString(R.string.app_name), 40, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button languageButton = createButton(R.string.language_short, false);
        languageButton.setContentDescription(getString(R.string.language));
        languageButton.setMinHeight(dp(48));
        // Both the TextView and the View minimum are set so the button measures at least 48dp tall
        // either way.
        languageButton.setMinimumHeight(dp(48));
        languageButton.setOnClickListener(new ClickHandler(this, 2));
        titleRow.addView(languageButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topBlock.addView(titleRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topBlock.addView(createTextView(getString(R.string.tagline), 16, 0xdde9ecf2));
        angleView = createTextView(getString(R.string.angle_format, 0f), 13, 0xc9e9ecf2);
        LinearLayout.LayoutParams angleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        angleParams.topMargin = dp(12);
        topBlock.addView(angleView, angleParams);
        root.addView(topBlock, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, dp(14), 0, dp(16));
        statusView = createTextView("", 14, 0xffe3e8f2);
        statusView.setVisibility(View.GONE);
        statusView.setGravity(Gravity.CENTER);
        panel.addView(statusView);

        // Parallax style: a segmented selector beside the section label.
        LinearLayout parallaxRow = new LinearLayout(this);
        parallaxRow.setGravity(Gravity.CENTER_VERTICAL);
        parallaxRow.setPadding(dp(26), 0, dp(24), 0);
        TextView sectionLabel = createSectionHeader(R.string.row_parallax);
        sectionLabel.setPadding(0, 0, dp(8), 0);
        parallaxRow.addView(sectionLabel, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        RadioGroup appearanceGroup = new RadioGroup(this);
        appearanceGroup.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable appearanceGroupBg = new GradientDrawable();
        appearanceGroupBg.setColor(0xd02b3039);
        appearanceGroupBg.setCornerRadius(dp(20));
        appearanceGroup.setBackground(new InsetDrawable(appearanceGroupBg, 0, dp(8), 0, dp(8)));
        appearanceGroup.setPaddingRelative(dp(4), appearanceGroup.getPaddingTop(), dp(4),
                appearanceGroup.getPaddingBottom());
        // One radio button per appearance value, with the default radio circle removed so only the
        // checked background and text colour show the choice.
        for (WallpaperAppearance appearance : WallpaperAppearance.values()) {
            RadioButton button = new RadioButton(this);
            // A generated id is needed because RadioGroup tracks its checked child by view id and
            // appearanceIds stores that id.
            button.setId(View.generateViewId());
            button.setText(appearance.titleRes);
            button.setTextSize(12f);
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(dp(48));
            button.setMinWidth(dp(48));
            button.setPadding(dp(8), 0, dp(8), 0);
            // The first matching state set wins, so checked text is dark and every other state
            // falls through to the light colour of the empty set.
            button.setTextColor(new ColorStateList(
                    new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
                    new int[] {0xff10151d, 0xffe9ecf2}));
            StateListDrawable selectedBg = new StateListDrawable();
            GradientDrawable selectedShape = new GradientDrawable();
            selectedShape.setCornerRadius(dp(20));
            selectedShape.setColor(0xfff2f5fa);
            // Only the checked state has a drawable, so unchecked buttons draw nothing over the
            // group's rounded fill.
            selectedBg.addState(new int[] {android.R.attr.state_checked}, selectedShape);
            button.setBackground(new InsetDrawable(selectedBg, 0, dp(8), 0, dp(8)));
            button.setOnClickListener(new SelectionClickListener(this, appearance, 0));
            appearanceIds.put(appearance, button.getId());
            appearanceGroup.addView(button, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Reflects the stored appearance at start; refreshThumbnails repeats this whenever the
        // preference changes.
        appearanceGroup.check((Integer) appearanceIds.get(settings.getAppearance()));
        parallaxGroup = appearanceGroup;
        parallaxRow.addView(appearanceGroup, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams parallaxRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parallaxRowParams.topMargin = dp(0);
        panel.addView(parallaxRow, parallaxRowParams);

        presetScroll = new HorizontalScrollView(this);
        presetScroll.setHorizontalScrollBarEnabled(false);
        // With clipping to padding off, tiles scroll through the 24dp side padding of the row
        // instead of being cut at its edge.
        presetScroll.setClipToPadding(false);
        presetScroll.setFillViewport(false);
        presetRow = new LinearLayout(this);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        presetRow.setPadding(dp(24), 0, dp(24), 0);
        presetScroll.addView(presetRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(96)));
        LinearLayout.LayoutParams presetParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96));
        presetParams.bottomMargin = dp(8);
        panel.addView(presetScroll, presetParams);

        tiltBlurLabel = createSectionHeader(R.string.row_tilt_blur);
        LinearLayout.LayoutParams tiltLabelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tiltLabelParams.topMargin = dp(0);
        panel.addView(tiltBlurLabel, tiltLabelParams);

        builtinScroll = new HorizontalScrollView(this);
        builtinScroll.setHorizontalScrollBarEnabled(false);
        builtinScroll.setClipToPadding(false);
        builtinScroll.setFillViewport(false);
        builtinRow = new LinearLayout(this);
        builtinRow.setOrientation(LinearLayout.HORIZONTAL);
        builtinRow.setPadding(dp(24), 0, dp(24), 0);
        builtinScroll.addView(builtinRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(96)));
        LinearLayout.LayoutParams builtinParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96));
        builtinParams.bottomMargin = dp(4);
        panel.addView(builtinScroll, builtinParams);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(24), 0, dp(24), 0);
        panel.addView(controls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Filled now and set again after layout, and replaced by the active text in onResume when
        // this package's wallpaper is live.
        currentLabel = createTextView(settings.getSourceLabel().toString(), 12, 0xbbdde3ef);
        currentLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        currentParams.topMargin = dp(6);
        currentParams.bottomMargin = dp(10);
        controls.addView(currentLabel, currentParams);

        chooseImageButton = createButton(R.string.choose_image, false);
        chooseImageButton.setOnClickListener(new ClickHandler(this, 3));
        controls.addView(chooseImageButton, buttonParams());

        applyButton = createButton(R.string.apply_wallpaper, true);
        applyButton.setOnClickListener(new ClickHandler(this, 0));
        controls.addView(applyButton, buttonParams());

        Button licenseButton = createButton(R.string.license_title, false);
        licenseButton.setOnClickListener(new ClickHandler(this, 1));
        controls.addView(licenseButton, buttonParams());

        // Preset screen configurations go into presetRow in array order, each appended at the
        // current child count; only the last one has no end margin, and every non-circular preset
        // gets a lock badge.
        for (int i = 0; i < WallpaperRepository.PARALLAXES.length; i++) {
            ParallaxEntry config = WallpaperRepository.PARALLAXES[i];
            boolean last = i == WallpaperRepository.PARALLAXES.length - 1;
            ImageView thumbnail = addTile(
                    presetRow, config.name, presetRow.getChildCount(), !last, !config.circular);
            thumbnails.put(config.name, thumbnail);
        }
        // Queues a load for every preset just recorded in thumbnails and also checks the stored
        // appearance button.
        refreshThumbnails();
        // The imported tile is added before the built-in ones at index 0 of builtinRow, so it
        // stays first when the built-in tiles are appended after it.
        if (settings.hasImportedImage()) {
            showImported();
        }
        // Built-in schemes are read by fixed index, so WALLPAPERS must hold at least 18 entries;
        // the 18th tile gets no end margin and none are locked.
        for (int i = 0; i < 18; i++) {
            WallpaperEntry scheme = WallpaperRepository.WALLPAPERS[i];
            boolean last = i == 17;
            ImageView thumbnail = addTile(
                    builtinRow, scheme.name, builtinRow.getChildCount(), !last, false);
            loadThumbnail(scheme.name, thumbnail);
        }
        // Badges and selection need every tile to exist, so these run after both rows are filled;
        // true scrolls the selected tile into view.
        updateLockOverlays();
        updateSelection(true);
        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this, topBlock, panel, controls, parallaxRow));
        setContentView(root);
        // Registered only after every view it touches exists, since its callbacks update the label
        // and tiles.
        settings.prefs.registerOnSharedPreferenceChangeListener(this);
        currentLabel.setText(settings.getSourceLabel());
        // When the listener has no sensor, a status message is shown in the panel.
        if (sensorController.sensor == null) {
            showStatus(R.string.sensor_missing);
        }
        // Only a fresh launch starts the initial task; a recreated activity skips it. The
        // importing flag is set and controls are disabled before the task is queued.
        if (savedInstanceState == null) {
            LicenseTask task = new LicenseTask(settings, 3);
            if (importing) {
                return;
            }
            importing = true;
            // Passing true disables the choose and apply buttons and dims every tile.
            setControlsEnabled(true);
            showStatus(R.string.loading);
            importExecutor.execute(new ImportTask(this, task, true));
        }
    }

    /**
     * Creates the imported tile once and reuses it afterwards; every call refreshes its
     * accessibility description and queues a new thumbnail load.
     */
    public void showImported() {
        if (importedView == null) {
            importedView = addTile(builtinRow, "imported", 0, true, false);
        }
        ((FrameLayout) tileViews.get("imported")).setContentDescription(settings.getSourceName("imported"));
        loadThumbnail("imported", importedView);
    }

    /**
     * Wraps an ImageView in a focusable FrameLayout whose stroke changes when selected, optionally
     * adds a lock badge in the top end corner, inserts the tile into row at insertAt and records
     * it in tileViews under id. A later tile with the same id replaces the earlier map entries
     * while both views stay in the row. Returns the image so the caller can load a thumbnail into
     * it.
     */
    public ImageView addTile(
            LinearLayout row, String id, int insertAt, boolean withMargin, boolean locked) {
        FrameLayout tile = new FrameLayout(this);
        int inset = dp(3);
        tile.setPadding(inset, inset, inset, inset);
        tile.setFocusable(true);
        tile.setContentDescription(settings.getSourceName(id));
        StateListDrawable background = new StateListDrawable();
        // The selected state must be added before the empty state set, which matches every state
        // and would otherwise always win.
        background.addState(new int[] {android.R.attr.state_selected}, createTileBackground(true));
        background.addState(new int[] {}, createTileBackground(false));
        tile.setBackground(background);
        tile.setOnClickListener(new SelectionClickListener(this, id, 1));

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable placeholder = new GradientDrawable();
        placeholder.setColor(0xff202630);
        placeholder.setCornerRadius(dp(11));
        image.setBackground(placeholder);
        // Clipping to the outline makes the image follow the placeholder's rounded corners.
        image.setClipToOutline(true);
        tile.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (locked) {
            FrameLayout badge = new FrameLayout(this);
            GradientDrawable badgeBackground = new GradientDrawable();
            badgeBackground.setColor(0xb80a0e16);
            badgeBackground.setCornerRadius(dp(9));
            badgeBackground.setStroke(dp(1), 0x38ffffff);
            badge.setBackground(badgeBackground);
            ImageView lockIcon = new ImageView(this);
            lockIcon.setImageResource(R.drawable.ic_lock);
            lockIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            badge.addView(lockIcon, new FrameLayout.LayoutParams(dp(11), dp(11), Gravity.CENTER));
            FrameLayout.LayoutParams badgeParams =
                    new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP | Gravity.END);
            badgeParams.setMargins(dp(4), dp(4), dp(4), dp(4));
            tile.addView(badge, badgeParams);
            lockOverlays.put(id, badge);
        }

        // Fixed 64 by 92 dp tiles fit inside the 96dp-tall rows.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(dp(64), dp(92));
        if (withMargin) {
            params.setMarginEnd(dp(8));
        }
        row.addView(tile, insertAt, params);
        tileViews.put(id, tile);
        return image;
    }

    public GradientDrawable createTileBackground(boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(dp(14));
        // Selected tiles get a 3dp bright stroke and the rest a 1dp faint one; the fill stays
        // transparent so the image shows inside the stroke.
        background.setStroke(dp(selected ? 3 : 1), selected ? 0xfff2f5fa : 0x42ffffff);
        return background;
    }

    public TextView createSectionHeader(int labelRes) {
        TextView header = createTextView(getString(labelRes), 11, 0xcce9ecf2);
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setLetterSpacing(0.06f);
        header.setPadding(dp(26), 0, dp(26), dp(4));
        return header;
    }

    /**
     * Accent buttons get dark text on a light fill; the others get white text on a translucent
     * fill with a thin outline.
     */
    public Button createButton(int labelRes, boolean accent) {
        Button button = new Button(this);
        button.setText(labelRes);
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setTextColor(accent ? 0xff10151d : 0xffffffff);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(accent ? 0xfff2f5fa : 0xd02b3039);
        shape.setCornerRadius(dp(26));
        if (!accent) {
            shape.setStroke(dp(1), 0x40ffffff);
        }
        button.setBackground(shape);
        button.setMinHeight(dp(48));
        button.setPadding(dp(18), dp(10), dp(18), dp(10));
        return button;
    }

    public LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.topMargin = dp(8);
        return params;
    }

    public TextView createTextView(String value, int size, int color) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(color);
        return textView;
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(3) is 8.25
     * rounded to 8 and dp(48) is 132.
     */
    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Only preset ids carry a thumbnail id; other ids use UNSET. The thumbnail id is stored in the
     * view tag before the job is queued, so a repeat call with the same non-UNSET id returns
     * early: tag 5 then id 5 skips, while id 3 queues a new load. Ids with UNSET always reload.
     */
    public void loadThumbnail(String id, ImageView target) {
        ParallaxEntry config = WallpaperRepository.findParallax(id);
        int thumbRes = config == null ? UNSET : settings.getParallaxLayers(config).thumbRes;
        if (thumbRes != UNSET && Integer.valueOf(thumbRes).equals(target.getTag())) {
            return;
        }
        target.setTag(thumbRes);
        thumbnailExecutor.execute(new ThumbnailTask(this, thumbRes, id, target));
    }

    public void refreshThumbnails() {
        parallaxGroup.check((Integer) appearanceIds.get(settings.getAppearance()));
        for (Object raw : thumbnails.entrySet()) {
            Map.Entry entry = (Map.Entry) raw;
            loadThumbnail((String) entry.getKey(), (ImageView) entry.getValue());
        }
    }

    public void updateLockOverlays() {
        // Badges are hidden when the license is active and shown otherwise.
        boolean unlocked = new LicenseManager(this).isActive();
        for (Object badge : lockOverlays.values()) {
            ((View) badge).setVisibility(unlocked ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The flag is inverse: true disables the choose and apply buttons and every tile and dims
     * tiles to 0.55 alpha, false enables them at full alpha. The language and license buttons are
     * not touched here.
     */
    public void setControlsEnabled(boolean enabled) {
        chooseImageButton.setEnabled(!enabled);
        applyButton.setEnabled(!enabled);
        for (Object tileObject : tileViews.values()) {
            FrameLayout tile = (FrameLayout) tileObject;
            tile.setEnabled(!enabled);
            tile.setAlpha(enabled ? 0.55f : 1.0f);
        }
    }

    /**
     * A resource id of 0 hides the status line and clears its text; any other id shows that
     * string.
     */
    public void showStatus(int messageRes) {
        if (messageRes == 0) {
            statusView.setVisibility(View.GONE);
            statusView.setText("");
            return;
        }
        statusView.setText(getString(messageRes));
        statusView.setVisibility(View.VISIBLE);
    }

    public void showPermissionDialog() {
        // When SET_WALLPAPER is not granted the positive button uses the allow label, otherwise
        // the settings label; the same flag is passed to the click listener.
        boolean isDenied = checkSelfPermission(Manifest.permission.SET_WALLPAPER)
                != PackageManager.PERMISSION_GRANTED;
        new AlertDialog.Builder(this)
                .setTitle(R.string.wallpaper_permission_title)
                .setMessage(R.string.wallpaper_permission_message)
                .setPositiveButton(isDenied
                                ? R.string.wallpaper_permission_allow
                                : R.string.wallpaper_permission_settings,
                        new PermissionClickListener(this, isDenied))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks the system live wallpaper picker to preselect SoloWallpaperService. A SecurityException
     * leads to the permission dialog, and a device with no activity for the action gets a status
     * message instead of a crash.
     */
    public void openLiveWallpaper() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, SoloWallpaperService.class));
        try {
            startActivity(intent);
        } catch (SecurityException e) {
            showPermissionDialog();
        } catch (ActivityNotFoundException e) {
            showStatus(R.string.apply_unavailable);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted result for request code 11 retries opening the picker; a denial or an
        // empty result array does nothing.
        if (requestCode == 11 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openLiveWallpaper();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Ignores other request codes, cancelled picks and results without a data URI.
        if (requestCode != 10 || resultCode != RESULT_OK
                || resultData == null || resultData.getData() == null) {
            return;
        }
        // The task is built first but queued only when no import is running, so a pick made during
        // an import is dropped.
        LicenseActivation task = new LicenseActivation(this, resultData.getData());
        if (!importing) {
            importing = true;
            setControlsEnabled(true);
            showStatus(R.string.loading);
            importExecutor.execute(new ImportTask(this, task, false));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        updateSensorState();
        // Listen for finished downloads while in the foreground.
        AppUpdater downloader = (AppUpdater) licenseLauncher.contentOrUpdater;
        // A downloader may be absent; when present it is marked resumed and starts listening for
        // completed downloads.
        if (downloader != null) {
            downloader.resumed = true;
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 a runtime-registered receiver must state its export flag; it is exported
            // because the completion broadcast comes from the system download service, and the
            // permission string limits who may send it.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Context.RECEIVER_EXPORTED : 0;
            downloader.activity.registerReceiver(downloader.downloadReceiver, filter,
                    "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS", null, flags);
            downloader.checkForUpdate();
        }
        ((ExecutorService) licenseLauncher.dialogOrExecutor).execute(new UpdateRunnable(downloader, 0));
        // The license may have changed while the activity was away, so badges are refreshed on
        // every resume.
        updateLockOverlays();
        Context appContext = settings.appContext;
        // If the active live wallpaper belongs to this package and no import is running, the label
        // shows the active text in place of the source label.
        WallpaperInfo active = WallpaperManager.getInstance(appContext).getWallpaperInfo();
        if (active != null && active.getPackageName().equals(appContext.getPackageName())
                && !importing) {
            currentLabel.setText(R.string.wallpaper_active);
        }
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume; unregistering a receiver that was never
        // registered throws, so both sides must see the same downloader. Its dialog is dismissed
        // so no window outlives the paused activity.
        AppUpdater downloader = (AppUpdater) licenseLauncher.contentOrUpdater;
        if (downloader != null) {
            downloader.resumed = false;
            downloader.activity.unregisterReceiver(downloader.downloadReceiver);
            Dialog dialog = downloader.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        // Clearing resumed before updateSensorState stops the renderer and sensor while paused.
        resumed = false;
        updateSensorState();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The listener goes first so no callback touches views during teardown.
        // importExecutor.shutdown lets a queued import finish, while thumbnailExecutor.shutdownNow
        // drops pending thumbnail jobs and interrupts the running one.
        settings.prefs.unregisterOnSharedPreferenceChangeListener(this);
        sensorController.stop();
        renderer.release();
        importExecutor.shutdown();
        thumbnailExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceReady = true;
        // The surface and its size are posted to the renderer's handler rather than used on the UI
        // thread.
        renderer.renderHandler.post(new SurfaceApplier(renderer, holder.getSurface(), width, height));
        updateSensorState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared first so updateSensorState posts a stopped state before the
        // destruction task.
        surfaceReady = false;
        updateSensorState();
        renderer.renderHandler.post(new RenderTask(renderer, 1));
    }

    public void updateSensorState() {
        // Called from both lifecycle and surface callbacks; for example, resumed with no surface
        // yet posts a stopped state and stops the sensor. The state is posted to the renderer on
        // every call, even when unchanged.
        boolean shouldRun = resumed && surfaceReady;
        renderer.renderHandler.post(new EnabledUpdater(renderer, shouldRun));
        if (shouldRun && sensorEnabled) {
            sensorController.start();
            return;
        }
        sensorController.stop();
    }

    /**
     * Marks the tile whose id equals the stored selection and unmarks all others, then refreshes
     * the label. When scrolling, preset ids use presetScroll and all others builtinScroll;
     * posting waits until layout so the tile has its final position. An id with no tile skips
     * scrolling.
     */
    public void updateSelection(boolean scrollIntoView) {
        String selectedId = settings.getSelectedSource();
        for (Object entryObject : tileViews.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            ((FrameLayout) entry.getValue()).setSelected(((String) entry.getKey()).equals(selectedId));
        }
        currentLabel.setText(settings.getSourceLabel());
        if (scrollIntoView) {
            FrameLayout tile = (FrameLayout) tileViews.get(selectedId);
            HorizontalScrollView scroll = WallpaperRepository.findParallax(selectedId) != null
                    ? presetScroll : builtinScroll;
            if (tile != null) {
                scroll.post(new ScrollToSelected(this, scroll, tile));
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A new image revision updates selection and label without scrolling; an appearance change
        // reloads the preset thumbnails and re-checks the radio button.
        if ("image_revision".equals(key)) {
            updateSelection(false);
        }
        if ("appearance".equals(key)) {
            refreshThumbnails();
        }
    }
}
