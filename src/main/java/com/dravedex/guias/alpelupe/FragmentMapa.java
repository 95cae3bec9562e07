/*
 * Shows the guide's places as markers on a Google map, with filters by category, tag and
 * favorites, a list search, and an optional route for one article. The arguments read in onCreate
 * set the mode: a selected article and its route, info-center mode, the clear-filter button (which
 * also turns on tag mode when article tags exist), initial tags and an article id filter.
 * setupViews wires the buttons, adds the SupportMapFragment and asks for location; onMapReady then
 * runs reloadMarkers, loadCenterPlace, populateMarkers, drawRoute and restoreLastMarker in that
 * order. Each filter change resets cameraBounds and repeats the same chain, ending in
 * moveCameraToSelection.
 */
package com.dravedex.guias.alpelupe;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dravedex.guias.alpelupe.adapter.ArticleAdapter;
import com.dravedex.guias.alpelupe.data.entity.AppInfo;
import com.dravedex.guias.alpelupe.data.entity.Article;
import com.dravedex.guias.alpelupe.data.entity.Category;
import com.dravedex.guias.alpelupe.data.entity.RoutePoint;
import com.dravedex.guias.alpelupe.data.entity.Tag;
import com.dravedex.guias.alpelupe.model.ListItemFragment;
import com.dravedex.guias.alpelupe.util.AnimUtil;
import com.dravedex.guias.alpelupe.util.AppState;
import com.dravedex.guias.alpelupe.util.DisplayUtil;
import com.dravedex.guias.alpelupe.util.FontUtil;
import com.dravedex.guias.alpelupe.util.PermissionHelper;
import com.dravedex.guias.alpelupe.util.PermissionItem;
import com.dravedex.guias.alpelupe.util.Prefs;
import com.dravedex.guias.guadalajara.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fragmento donde de mostrar el mapa
 */
public class FragmentMapa extends FragmentBackHandler implements ListItemFragment, OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapClickListener {

    /**
     * Child fragment that holds the map; added in setupViews and answering through onMapReady.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady; drawRoute and enableMyLocation check it before use.
     */
    private GoogleMap googleMap;
    /**
     * Toolbar for the selected marker, slid in by showToolbar and back out by hideToolbar.
     */
    private LinearLayout toolbarLayout;

    private EditText searchEditText;
    private ListView resultsList;
    /**
     * Search panel holding searchEditText and resultsList; hidden at start and toggled by the
     * search icon.
     */
    private RelativeLayout searchLayout;

    /**
     * Marker of selectedArticle from the last populateMarkers pass, or null when that article has
     * no coordinates.
     */
    private Marker selectedMarker = null;
    /**
     * Articles that get markers; null until reloadMarkers first runs in onMapReady.
     */
    private ArrayList<Article> markerArticles = null;
    /**
     * Weak keys let entries go once a Marker is no longer referenced. populateMarkers also clears
     * the map on each refresh.
     */
    private WeakHashMap<Marker, Article> articleByMarker = new WeakHashMap<>();
    private ArrayList<Category> categories;
    /**
     * Category ids, each queried on its own in reloadMarkers; never null after setupViews.
     */
    private ArrayList<Integer> selectedCategoryIds;
    /**
     * Tag ids for tag mode; null only between onCreate and setupViews, which fills it.
     */
    private ArrayList<Integer> selectedTagIds;
    /**
     * Tag list exactly as passed in the arguments, read by selectArticle and showMapBackDialog.
     */
    private ArrayList<Integer> initialTagIds;
    /**
     * Maps an article id to its marker and is rebuilt by populateMarkers; selectArticle uses it to
     * tell whether an article is on the map.
     */
    private Map<Long, Marker> markersByArticleId;
    /**
     * Marker whose toolbar is open. Null means the toolbar is hidden. It is cleared only at the
     * end of the hide animation.
     */
    private Marker infoMarker = null;
    /**
     * Marker of the current guide's own place, recreated on each populateMarkers pass.
     */
    private Marker centerMarker = null;
    /**
     * The current guide's AppInfo, set by loadCenterPlace in onMapReady.
     */
    private AppInfo centerPlace;

    private PermissionHelper permissionHelper;
    private PermissionItem locationPermission;
    /**
     * Article passed as "articulo" and loaded in onCreate; stays null when none was passed.
     */
    private Article selectedArticle = null;
    /**
     * Set from "infoCenter" and cleared by moveCameraToSelection after its single use.
     */
    private Boolean infoCenterMode = false;
    /**
     * Whether the filter dialog opens on the first show; setupViews narrows it and onShow reads
     * it.
     */
    private boolean applyDefaultFilters = true;
    /**
     * Toggled by the favorites button; adds a favorites condition to every marker query.
     */
    private boolean favoritesOnly = false;

    /**
     * Gathers every point the next fit must cover; replaced before each rebuild so old points drop
     * out.
     */
    private LatLngBounds.Builder cameraBounds = new LatLngBounds.Builder();
    /**
     * True until the first camera change, or until restoreLastMarker sets its own zoom.
     */
    private boolean cameraNeedsInit = true;

    /**
     * True when selectedArticle has route text; keeps that article on the map and can leave the
     * center place out of the fit.
     */
    private boolean selectedHasRoute = false;
    /**
     * Route in stored order; the first point gets the start marker and the last point the end
     * marker.
     */
    private List<LatLng> routePoints = null;

    /**
     * Heights measured in setupViews for the collapse animation in filterSearchResults.
     */
    private int searchHeaderHeight = 0;
    private int searchHeaderHalfHeight = 0;
    private int topImageHeight = 0;
    private int topImageHalfHeight = 0;

    private View searchHeaderView;
    private View searchTitleView;
    private View topImageView;
    private ArticleAdapter resultsAdapter;
    /**
     * Rows of the search list: the marker articles plus their child articles.
     */
    private ArrayList<Article> visibleArticles;

    private RelativeLayout favoritesFilterLayout;
    private TextView favoritesText;
    private ImageView favoritesIcon;
    private ImageView mapTypeButton;
    /**
     * True only until the first onShow.
     */
    private boolean firstResume = true;
    /**
     * From "showClearFilters"; also shows the back-to-app button, hides the favorites button,
     * hides the center marker and, together with filterByTags, turns on tag mode.
     */
    private boolean clearFiltersVisible = false;
    /**
     * True when matching tags exist; tag mode also needs clearFiltersVisible.
     */
    private boolean filterByTags = false;
    /**
     * Article ids that the tag-mode queries are limited to; null means no limit.
     */
    private ArrayList<Integer> articleFilterIds;

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance(long articulo, boolean infoCenter, ArrayList<Integer> selectedCategories, boolean showClearFilters, ArrayList<Integer> tagsFiltro, ArrayList<Integer> articleFilter) {
        Fragment fragment = new FragmentMapa();
        Bundle args = new Bundle();
        // An id of 0 means no article; onCreate loads one only for ids above 0.
        args.putLong("articulo", articulo);
        args.putBoolean("infoCenter", infoCenter);
        args.putBoolean("showClearFilters", showClearFilters);

        // Null lists are left out of the bundle, so onCreate reads them back as null.
        if (selectedCategories != null) {
            args.putIntegerArrayList("selectedCategories", selectedCategories);
        }
        if (tagsFiltro != null) {
            args.putIntegerArrayList("tagsFiltro", tagsFiltro);
        }
        if (articleFilter != null) {
            args.putIntegerArrayList("articleFilter", articleFilter);
        }

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle built by newInstance.
        Bundle args = getArguments();

        // 0 means no article was passed. A route is loaded only when the article has routeText.
        long articleId = args.getLong("articulo", 0L);
        if (articleId > 0L) {
            Article article = Article.query("a.articulo=" + articleId).get(0);
            selectedArticle = article;
            selectedHasRoute = article != null && !TextUtils.isEmpty(article.routeText);
            // Fills routePoints now; the drawing waits until the map exists.
            loadRoutePoints();
        }

        infoCenterMode = args.getBoolean("infoCenter", false);
        clearFiltersVisible = args.getBoolean("showClearFilters", false);

        // Without the clear-filter button, tag filtering depends on global tags (id_articulo=0).
        // With it, it depends on tags attached to articles.
        filterByTags = Tag.query(!clearFiltersVisible ? "id_articulo=0" : "id_articulo>0").size() > 0;

        // An empty tag list means no filter and becomes null. initialTagIds keeps the list as
        // passed, for showMapBackDialog.
        ArrayList<Integer> tagsFilter = args.getIntegerArrayList("tagsFiltro");
        // A copy, so dialog edits to selectedTagIds never change initialTagIds. Example: [] gives
        // selectedTagIds null and initialTagIds [].
        selectedTagIds = tagsFilter == null ? null : new ArrayList<>(tagsFilter);
        initialTagIds = tagsFilter;
        if (tagsFilter != null && tagsFilter.size() == 0) {
            selectedTagIds = null;
        }

        ArrayList<Integer> articleFilter = args.getIntegerArrayList("articleFilter");
        articleFilterIds = articleFilter;
        if (articleFilter != null && articleFilter.size() == 0) {
            // An empty article filter is treated as no filter.
            articleFilterIds = null;
        }

        // Categories passed in turn off the filter dialog that would otherwise open on first show.
        ArrayList<Integer> categoriesArg = args.getIntegerArrayList("selectedCategories");
        if (categoriesArg != null && categoriesArg.size() > 0) {
            selectedCategoryIds = categoriesArg;
            applyDefaultFilters = false;
        }

        // Filled by populateMarkers once the map is ready.
        markersByArticleId = new HashMap<>();

        // Request code 103 must match the case in onRequestPermissionsResult.
        locationPermission = new PermissionItem(103, Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.permission_access_fine_title,
                R.string.permission_access_fine_txt,
                R.string.permission_access_fine_never_popup, false);
        ArrayList<PermissionItem> permissions = new ArrayList<>(Arrays.asList(locationPermission));
        // The helper works on the single location item; shouldOpenSettings and markRequested below
        // read and update it.
        permissionHelper = new PermissionHelper(requireActivity(), permissions);
    }

    @Override
    protected void setupViews() {
        // Every button found below routes to onClick, which switches on the view id.
        rootView.findViewById(R.id.ivMapSearch).setOnClickListener(this);

        favoritesFilterLayout = rootView.findViewById(R.id.llFiltroFavoritos);

        rootView.findViewById(R.id.rlFiltro).setOnClickListener(this);

        View rlRemoveFilter = rootView.findViewById(R.id.rlBorrarFiltro);
        rlRemoveFilter.setOnClickListener(this);
        // The clear-filter button and the favorites button are never shown together.
        rlRemoveFilter.setVisibility(clearFiltersVisible ? VISIBLE : GONE);

        if (articleFilterIds != null) {
            // Maps limited to given articles hide the favorites filter.
            favoritesFilterLayout.setVisibility(GONE);
        }

        View rlFavs = rootView.findViewById(R.id.rlFavoritos);
        rlFavs.setOnClickListener(this);
        rlFavs.setVisibility(clearFiltersVisible ? GONE : VISIBLE);
        favoritesText = rootView.findViewById(R.id.tvFavoritos);
        favoritesIcon = rootView.findViewById(R.id.ivFavoritos);

        mapTypeButton = rootView.findViewById(R.id.ivMap);
        // The type is stored as a long. The button shows the icon of the other type, which a tap
        // switches to.
        int currentMapType = (int) Prefs.getLong("map.tipo", GoogleMap.MAP_TYPE_NORMAL);
        mapTypeButton.setImageResource(currentMapType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.b_mapa_tierra : R.drawable.b_mapa_mapa);
        mapTypeButton.setOnClickListener(this);

        View llBackApp = rootView.findViewById(R.id.llBackApp);
        if (!clearFiltersVisible) {
            // The back-to-app button appears only in clear-filter mode.
            llBackApp.setVisibility(GONE);
        }
        llBackApp.setOnClickListener(this);

        toolbarLayout = rootView.findViewById(R.id.llToolbar);

        rootView.findViewById(R.id.ivNavigate).setOnClickListener(this);
        rootView.findViewById(R.id.ivShowMap).setOnClickListener(this);

        // Default filters stay on only when no categories were passed, no info-center mode was
        // asked for and no article was selected.
        if (applyDefaultFilters) {
            applyDefaultFilters = !infoCenterMode && selectedArticle == null;
        }

        // rellenar categorías
        categories = Category.query("padre=1");

        // An empty list makes the category loop in reloadMarkers add nothing.
        if (selectedCategoryIds == null) {
            selectedCategoryIds = new ArrayList<>();
        }

        if (selectedTagIds == null) {
            // Without passed tags, the last selection saved by onActivityResult is used. Failing
            // that, all tags with defaultFlag 1 are used.
            ArrayList<Integer> cachedTagsFilterIds = Prefs.getIntegerList("APP_MAP_TAG_FILTER");
            // A saved list counts only when it is non-empty, so saving an empty tag selection
            // falls back to the defaults next time.
            if (cachedTagsFilterIds.size() > 0) {
                selectedTagIds = cachedTagsFilterIds;
            } else {
                selectedTagIds = new ArrayList<>();
                for (Tag tag : Tag.all()) {
                    if (tag.defaultFlag == 1) {
                        selectedTagIds.add((int) tag.tagId);
                    }
                }
            }
        }

        // recuperar el mapa
        GoogleMapOptions options = new GoogleMapOptions();
        // The map type comes from the same pref as the button icon above, so the two agree.
        options.compassEnabled(true)
                .useViewLifecycleInFragment(true)
                .mapToolbarEnabled(false)
                .mapType(currentMapType)
                .rotateGesturesEnabled(true)
                .scrollGesturesEnabled(true)
                .scrollGesturesEnabledDuringRotateOrZoom(true)
                .tiltGesturesEnabled(true)
                .zoomControlsEnabled(true)
                .zoomGesturesEnabled(true);

        mapFragment = SupportMapFragment.newInstance(options);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.add(R.id.flMapa, mapFragment);
        transaction.commit();

        // onMapReady runs later; everything that needs googleMap waits for it.
        mapFragment.getMapAsync(this);

        // Without the grant, the helper decides between the settings dialog and a new request.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the helper says the system will no longer show the prompt, the user is sent to
            // the app's settings instead.
            if (permissionHelper.shouldOpenSettings(locationPermission)) {
                showPermissionDialog(locationPermission);
            } else {
                requestLocationPermission();
            }
        } else {
            // enableMyLocation does nothing while googleMap is null; onMapReady repeats the
            // permission check and enables location itself.
            enableMyLocation();
        }

        searchLayout = rootView.findViewById(R.id.rlMapSearch);
        searchLayout.setVisibility(GONE);

        searchEditText = rootView.findViewById(R.id.etMapSearch);
        resultsList = rootView.findViewById(R.id.lvMapResults);
        resultsList.setOnItemClickListener((parent, view, position, id) -> onSearchResultClick(parent, view, position, id));

        searchHeaderView = rootView.findViewById(R.id.llSearchHeader);
        searchTitleView = rootView.findViewById(R.id.titleSearchList);
        topImageView = rootView.findViewById(R.id.ivTop);

        // markerArticles is null on first creation, so the list starts empty; a view rebuilt from
        // the back stack starts from the last markers.
        visibleArticles = new ArrayList<>(markerArticles != null ? markerArticles : new ArrayList<>());
        appendChildArticles();

        resultsAdapter = new ArticleAdapter(getContext(), visibleArticles);

        resultsList.setAdapter(resultsAdapter);

        // A tap on the panel itself closes it.
        searchLayout.setOnClickListener(view -> {
            onPopupLayoutClick(view);
        });

        // measure(0, 0) uses an unspecified spec, so the height is the wrapped height before
        // layout.
        searchHeaderView.measure(0, 0);
        searchHeaderHeight = searchHeaderView.getMeasuredHeight();
        // Half of the wrapped height: a 200 px header animates down to 100 px.
        searchHeaderHalfHeight = (int) (searchHeaderHeight * 0.5);

        // Halved like the header to give the collapsed image height.
        topImageHeight = topImageView.getMeasuredHeight();
        topImageHalfHeight = (int) (topImageHeight * 0.5);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Only onTextChanged acts, so each keystroke reruns the filter.
                FragmentMapa.this.filterSearchResults(text);
            }
        });
    }

    /**
     * Whether the search header is currently collapsed. This keeps each animation from running
     * twice.
     */
    private boolean searchCollapsed = false;

    /**
     * Adds to visibleArticles the articles whose codigo_app_padre matches the appCode of any
     * article already there, so the search also finds children that have no marker.
     */
    private void appendChildArticles() {
        if (visibleArticles.size() > 0) {
            String parentCodes = "0,";
            for (Article art : visibleArticles) {
                if (art.appCode != null && !art.appCode.isEmpty()) {
                    parentCodes += art.appCode + ",";
                }
            }

            // The list always starts with 0, so the IN clause is never empty. For codes 12 and 40
            // the string is "0,12,40," and the last comma is cut, giving "a.codigo_app_padre IN
            // (0,12,40)".
            String condition = "a.codigo_app_padre IN (" + parentCodes.substring(0, parentCodes.length() - 1) + ")";
            ArrayList<Article> childArticles = Article.query(condition);
            // Children go to the search list only; markerArticles is not touched.
            visibleArticles.addAll(childArticles);
        }
    }

    /**
     * Returns true when it handled the selection, either by opening the children dialog or by
     * moving the camera to a marker.
     */
    private boolean selectArticle(Article article) {
        // Articles without a marker of their own are resolved through findChildArticle. A map
        // opened without tag filters shows the children dialog instead of moving the camera.
        if (article == null || !markersByArticleId.containsKey(article.id)) {
            if (article != null && markersByArticleId.containsKey(article.id)) {
                return false;
            }

            // findChildArticle reloads the article and returns the first article with the same
            // codigo_app, or null.
            article = findChildArticle(article);
            if (article == null) {
                return false;
            }

            // Example: initialTagIds null or [] opens the children of the resolved article in
            // ActivityDialogMarker.
            if (initialTagIds == null || initialTagIds.size() <= 0) { // showChildrenDialog
                return showChildrenDialog(article);
            }

            // With tag filters the resolved parent may have no marker on the map.
            if (!markersByArticleId.containsKey(article.id)) {
                return false;
            }
        }

        // Returns true so the caller reports the click as handled.
        searchLayout.setVisibility(GONE);
        // moveCameraToMarker also shows the info window and resets the stored last article.
        moveCameraToMarker(markersByArticleId.get(article.id));

        return true;
    }

    /**
     * Builds the map padding, which has only a top inset.
     */
    private Rect computeMapPadding(boolean showButtons) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayUtil.applyStatusBarPadding(activity);
        }
        // Twice the status bar height is used as top padding. A 24 px status bar gives 48 px.
        int statusBarHeight = DisplayUtil.statusBarHeight(activity) * 2;
        // Rect takes left, top, right and bottom, so only the top is padded.
        return new Rect(0, statusBarHeight, 0, 0);
    }

    /**
     * Three cases: a selected article without a route is centred on its marker; info-center mode
     * centres on the center place, once only; otherwise the camera fits cameraBounds with 32 dp of
     * padding.
     */
    private void moveCameraToSelection() {
        if (selectedArticle != null && selectedMarker != null) {
            // onMarkerClick sets infoMarker to this marker and slides in the toolbar, so
            // infoMarker below is the selected marker.
            onMarkerClick(selectedMarker);
            // With a route the code falls through, so the camera frames the whole route instead.
            if (!selectedHasRoute) {
                infoMarker.showInfoWindow();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude))
                        .zoom(15f)
                        .bearing(0f)
                        .tilt(0f)
                        .build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                return;
            }
        }

        if (infoCenterMode) {
            // centerMarker has no article, so selectArticle finds nothing; the call only shows the
            // toolbar and makes the center marker the info marker.
            onMarkerClick(centerMarker);
            centerMarker.showInfoWindow();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(centerPlace.latitude, centerPlace.longitude))
                    .zoom(15f)
                    .bearing(0f)
                    .tilt(0f)
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // Cleared so later refreshes fit the bounds instead of returning to the center place.
            infoCenterMode = false;
            return;
        }

        // At least one point must have been included since cameraBounds was last reset, or build()
        // throws IllegalStateException.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraBounds.build(), DisplayUtil.toPx(activity, 32)));

    }

    private void clearFilters() {

        // Reachable only while the clear-filter button is visible, so this matches the list
        // openCategoryFilter edits. The list is emptied in place, and the map refreshes only when
        // the dialog returns OK.
        ArrayList<Integer> filterIds = filterByTags ? selectedTagIds : selectedCategoryIds;
        filterIds.clear();
        openCategoryFilter();

    }

    /**
     * Explains the permission and offers either the app's settings screen or the cancel path.
     */
    private void showPermissionDialog(PermissionItem item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setMessage(item.getMessage());
        // Not cancelable, so the user must choose one of the two buttons.
        builder.setCancelable(false);

        // yes
        builder.setPositiveButton(
                R.string.permission_button_setting_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings was chosen, so the helper's denied flag and the item are reset
                        // before the app is left.
                        permissionHelper.setDeniedFlag(false);
                        item.setHandled(true);
                        dialog.dismiss();

                        // Acceder a la configuración de la aplicación
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI for this app opens its own details screen.
                        Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

        // no
        builder.setNegativeButton(
                R.string.permission_button_setting_cancel,
                (dialog, which) -> onPermissionDialogCancel(item, dialog, which));
        builder.show();

    }

    /**
     * Fills a marker's info window from its article, or from centerPlace for the center marker.
     */
    private class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoView;

        MarkerInfoAdapter() {
            // Inflated once with no parent; getInfoContents refills this same view.
            this.infoView = activity.getLayoutInflater().inflate(R.layout.marker_custom_info_contents, null);

            FontUtil.setFont(infoView, R.id.tvTitle, "HelveticaNeueLTStdBd.otf");
            FontUtil.setFont(infoView, R.id.tvCategoria, "HelveticaNeueLTStdMd.otf");
            FontUtil.setFont(infoView, R.id.tvDescripcion, "HelveticaNeueLTStdRoman.otf");
        }

        /**
         * Returning null keeps the default window frame and uses getInfoContents for the inside.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // A single view is reused for every marker and filled again each time it is shown.
            renderInfoContents(marker, infoView);
            return infoView;
        }

        private void renderInfoContents(Marker marker, View contentView) {
            if (marker.equals(centerMarker)) {
                centerPlace.bindInfo(contentView);
                return;
            }

            // Looks up the article that this populateMarkers pass stored for the marker.
            Article article = articleByMarker.get(marker);
            if (article != null) {
                article.bindInfo(contentView);
            }
        }
    }

    private void filterSearchResults(CharSequence s) {
        // From the fourth character on, the header and top image shrink to half height and the
        // list is filtered. Shorter text restores them and shows the full list.
        if (s.length() > 3) {
            if (!searchCollapsed) {
                AnimUtil.animateHeight(searchHeaderView, searchHeaderHeight, searchHeaderHalfHeight);
                AnimUtil.animateHeight(topImageView, topImageHeight, topImageHalfHeight);
                searchTitleView.setVisibility(GONE);
                searchCollapsed = true;
            }
            // Filtering runs through the adapter's Filter on the text typed so far.
            resultsAdapter.getFilter().filter(s);
        } else {
            if (searchCollapsed) {
                AnimUtil.animateHeight(searchHeaderView, searchHeaderHalfHeight, searchHeaderHeight);
                AnimUtil.animateHeight(topImageView, topImageHalfHeight, topImageHeight);
                searchTitleView.setVisibility(VISIBLE);
                searchCollapsed = false;
            }

            // An empty filter brings back every row.
            resultsAdapter.getFilter().filter("");
        }
        resultsAdapter.notifyDataSetChanged();
    }

    private void drawRoute() {
        if (routePoints != null && googleMap != null) {
            for (LatLng coords : routePoints) {
                // Route points join cameraBounds so the next fit frames the route.
                cameraBounds.include(coords);
            }

            // The start and end markers share one MarkerOptions. The second call changes icon and
            // position only after the start marker has been added.
            googleMap.addPolyline(new PolylineOptions()
                    .addAll(routePoints)
                    .width(10.f)
                    .color(ContextCompat.getColor(activity, R.color.code_on)));

            // The anchor .5, 1 puts the bottom centre of each icon on its point.
            MarkerOptions markerOptions = new MarkerOptions()
                    .anchor(.5f, 1f)
                    .draggable(false)
                    .flat(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.im_route_start))
                    .position(new LatLng(routePoints.get(0).latitude, routePoints.get(0).longitude))
                    .visible(true);

            googleMap.addMarker(markerOptions);

            googleMap.addMarker(markerOptions
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.im_route_end))
                    .position(new LatLng(routePoints.get(routePoints.size() - 1).latitude, routePoints.get(routePoints.size() - 1).longitude)));
        }
    }

    /**
     * Flips favorites-only mode and rebuilds the map; always returns true.
     */
    private boolean toggleFavorites() {
        favoritesOnly = !favoritesOnly;
        favoritesText.setText(favoritesOnly ? R.string.map_favoritos_no : R.string.map_favoritos_si);

        favoritesIcon.setVisibility(favoritesOnly ? GONE : VISIBLE);

        // The same reset and ordering as after a filter change: clear the bounds, then reload,
        // populate, draw, and fit the camera last.
        cameraBounds = new LatLngBounds.Builder();

        reloadMarkers();
        // The center place is left out of the fit only for a route in clear-filter mode.
        populateMarkers(!selectedHasRoute || !clearFiltersVisible);
        drawRoute();
        moveCameraToSelection();

        return true;
    }

    /**
     * Opens the tag dialog in tag mode and the category dialog otherwise, pre-ticked with the
     * current selection.
     */
    private boolean openCategoryFilter() {
        boolean isTagFilter = false;

        // filterByTags alone is not enough: without the clear-filter button, categories are
        // edited.
        if (filterByTags && clearFiltersVisible) {
            isTagFilter = true;
        }

        ArrayList<Integer> filterIds = isTagFilter ? selectedTagIds : selectedCategoryIds;

        Intent intent = isTagFilter ? ActivityDialogTags.newIntent(activity, filterIds) : ActivityDialogCategoriaSel.newIntent(activity, filterIds);
        // Request code 3 is read back in onActivityResult.
        startActivityForResult(intent, 3);

        return true;
    }

    /**
     * Rebuilds markerArticles from the current filters and favorites mode, then rebuilds the
     * search list and its adapter. The markers themselves are drawn by populateMarkers, which
     * callers run next.
     */
    private void reloadMarkers() {
        markerArticles = new ArrayList<>();
        markerArticles.clear();

        // Category mode: one query per selected category. It keeps only articles with a non-zero
        // latitude or longitude, and, with favoritesOnly, those found in the favorites join.
        for (Integer categoryId : selectedCategoryIds) {
            String filterString = "(a.latitud<>0 || a.longitud<>0)" + (favoritesOnly ? " AND f.articulo is not null" : "");
            // Each category adds its matches, so before sorting the list follows the order of
            // selectedCategoryIds.
            markerArticles.addAll(Article.byCategory(categoryId, filterString));
        }

        // In tag mode, the category results are discarded whenever tags are selected. The list is
        // then rebuilt per tag.
        if (filterByTags && selectedTagIds != null && clearFiltersVisible) {
            if (selectedTagIds.size() > 0) {
                markerArticles.clear();
            }
        }

        // Tag mode needs both flags. Each tag adds geolocated child articles (codigo_app_padre>0)
        // carrying that tag, limited to the app's categories, visible=0 and, if given,
        // articleFilterIds.
        if (filterByTags && selectedTagIds != null && clearFiltersVisible) {
            if (selectedTagIds != null && selectedTagIds.size() > 0) {
                for (int tag : selectedTagIds) {
                    String filterString = "(a.latitud<>0 || a.longitud<>0) AND a.codigo_app_padre>0";
                    String articleTagIdsString = "";

                    // Tag rows with id_articulo>0 link this tag to articles, and their article ids
                    // build the IN list. Articles 21 and 34 give "21,34".
                    ArrayList<Tag> tagArticles = Tag.query("tag_id=" + tag + " AND id_articulo>0");
                    for (Tag tagArticle : tagArticles) {
                        articleTagIdsString += tagArticle.articleId + ",";
                    }

                    // With no tagged articles the list becomes "0", so the IN clause stays
                    // well-formed.
                    articleTagIdsString = articleTagIdsString.length() > 0 ? articleTagIdsString.substring(0, articleTagIdsString.length() - 1) : "0";

                    if (!articleTagIdsString.isEmpty()) {
                        filterString = "(a.latitud<>0 || a.longitud<>0) AND a.codigo_app_padre>0 AND a.articulo IN (" + articleTagIdsString + ")";
                    }

                    filterString += (favoritesOnly ? " AND f.articulo is not null" : "");

                    // The app's categories are read again for each tag.
                    List<Integer> activeCategories = AppInfo.getInstance().getCategoryIds();
                    String categoryIdsString = "0,";

                    for (Integer id : activeCategories) {
                        categoryIdsString += id + ",";
                    }

                    // The "0," prefix keeps the IN list from being empty. Categories 5 and 9 give
                    // "0,5,9".
                    categoryIdsString = categoryIdsString.substring(0, categoryIdsString.length() - 1);

                    if (categoryIdsString.length() > 0) {
                        filterString += " AND a.categoria IN (" + categoryIdsString + ")";
                    }

                    filterString += " AND a.visible=0";

                    String articleIdsString = "0,";

                    if (articleFilterIds != null && articleFilterIds.size() > 0) {
                        for (Integer id : articleFilterIds) {
                            articleIdsString += id + ",";
                        }

                        // The trailing comma is cut. Ids 3 and 8 give "0,3,8".
                        articleIdsString = articleIdsString.substring(0, articleIdsString.length() - 1);
                        if (!articleIdsString.isEmpty()) {
                            filterString += " AND a.articulo IN (" + articleIdsString + ")";
                        }
                    }

                    // byCategories gets both the category list and the built condition.
                    markerArticles.addAll(Article.byCategories(activeCategories, filterString));
                }
            } else {
                // An empty tag selection replaces the list with the result of this query instead
                // of the category results.
                markerArticles = new ArrayList<>();
                markerArticles.addAll(Article.query("a.articulo < 0"));
            }
        }

        // An article with a route is always added so its marker and route stay on the map whatever
        // the filter.
        if (selectedHasRoute) {
            selectedArticle.children = null;
            // Added after the filters, so it joins the list even when the filters matched nothing.
            markerArticles.add(selectedArticle);
        }

        // Sorting by title orders the marker list and the search results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // List.sort is available only from API 24. On older devices the list keeps query
            // order.
            markerArticles.sort((a, b) -> (a.title.compareTo(b.title)));
        }

        // visibleArticles is replaced, so a new adapter is built. The old one still holds the
        // previous list.
        visibleArticles = new ArrayList<>(markerArticles);
        // Children are added to the search list only.
        appendChildArticles();

        resultsAdapter = new ArticleAdapter(getContext(), visibleArticles);

        resultsList.setAdapter(resultsAdapter);
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the current guide's AppInfo as the center place; onMapReady calls it before
     * populateMarkers.
     */
    private void loadCenterPlace() {
        centerPlace = AppInfo.getInstance();
    }

    /**
     * Redraws every marker from markerArticles, adds their points to cameraBounds and rebuilds
     * both lookups. moveCameraToCenter decides whether the center place joins the fit.
     */
    private void populateMarkers(boolean moveCameraToCenter) {
        // Both lookups and the selected marker are emptied before markers are recreated, so they
        // only ever hold markers from this pass.
        articleByMarker.clear();
        // googleMap.clear also removes the route, so callers run drawRoute after this.
        googleMap.clear();
        markersByArticleId.clear();
        selectedMarker = null;

        for (Article article : markerArticles) {
            // Articles at exactly 0 latitude or 0 longitude get no marker and don't enter the
            // bounds.
            if (article.latitude != 0 && article.longitude != 0) {
                Marker marker = article.createMarker(activity, googleMap);
                if (selectedArticle != null) {
                    if (selectedArticle.id == article.id) {
                        // Matched by id, so the selected article's marker is the one drawn from
                        // this list.
                        selectedMarker = marker;
                    }
                }

                markersByArticleId.put(article.id, marker);
                articleByMarker.put(marker, article);
                cameraBounds.include(new LatLng(article.latitude, article.longitude));
            }
        }

        // The selected article gets a marker even when the current filter left it out, as long as
        // it has coordinates.
        if (selectedMarker == null && selectedArticle != null) {
            if (selectedArticle.latitude != 0 && selectedArticle.longitude != 0) {
                selectedMarker = selectedArticle.createMarker(activity, googleMap);
                articleByMarker.put(selectedMarker, selectedArticle);
                markersByArticleId.put(selectedArticle.id, selectedMarker);

                cameraBounds.include(new LatLng(selectedArticle.latitude, selectedArticle.longitude));
            }
        }

        centerPlace.infoCache = null;
        // Added on every pass after the clear above, so exactly one center marker exists.
        centerMarker = centerPlace.addCenterMarker(activity, googleMap);

        if (clearFiltersVisible) {
            // Hidden, but it is still the centerMarker that clicks and info windows compare
            // against.
            centerMarker.setVisible(false);
        }

        // The center place widens the fit only when requested. This lets a route with the
        // clear-filter button frame just the route and markers.
        if (moveCameraToCenter) {
            cameraBounds.include(new LatLng(centerPlace.latitude, centerPlace.longitude));
        }

        // A new adapter for each pass; it reads centerMarker and articleByMarker as they are now.
        googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());


    }

    /**
     * Loads the article by id and returns the first article whose codigo_app equals its codigoApp;
     * a null input or an empty result gives null.
     */
    private Article findChildArticle(Article article) {
        if (article != null) {
            ArrayList<Article> parentList = Article.query("a.articulo=" + article.id);
            if (parentList.size() > 0) {
                ArrayList<Article> mainList = Article.query("a.codigo_app=" + parentList.get(0).codigoApp);
                if (mainList.size() > 0) {
                    return mainList.get(0);
                }
            }
        }

        return null;
    }

    /**
     * Reads the selected article's route points into routePoints; onCreate calls it only when
     * selectedArticle is set.
     */
    private void loadRoutePoints() {
        if (!TextUtils.isEmpty(selectedArticle.routeText)) {
            // Points keep the order byArticle returns, which drawRoute treats as start to end.
            ArrayList<RoutePoint> points = RoutePoint.byArticle(selectedArticle.id);
            for (RoutePoint point : points) {
                // The list is created only when a point is added. A non-null routePoints therefore
                // always has at least one element, which drawRoute relies on for get(0).
                if (routePoints == null) {
                    routePoints = new ArrayList<>();
                }
                routePoints.add(new LatLng(point.latitude, point.longitude));
            }

            // When called from onCreate the map is not ready yet and drawRoute draws nothing. onMapReady
            // calls it again once googleMap is set.
            drawRoute();
        }
    }


    /**
     * Returning true tells the map the click is consumed, so its default camera move and info
     * window are skipped; false lets them run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Any new selection cancels the pending restore of the last opened article.
        Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0);

        Article article = articleByMarker.get(marker);
        if (article != null || marker.equals(centerMarker)) {
            // The slide-in runs only when no toolbar was showing.
            if (infoMarker == null) {
                showToolbar();
            }

            // Set before selectArticle, so the toolbar acts on this marker whatever selectArticle
            // decides.
            infoMarker = marker;

            // The result of selectArticle is returned as whether this handler consumed the click.
            return selectArticle(article);
        }

        // Clicks on markers without an article, such as route ends, are consumed and ignored.
        return true;
    }

    /**
     * Makes the toolbar visible, then animates it into view over 200 ms.
     */
    private void showToolbar() {
        toolbarLayout.setVisibility(VISIBLE);
        // Slides the toolbar 111 dp to the left. hideToolbar slides it back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(toolbarLayout, "translationX", DisplayUtil.toPx(activity, -111));
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(200);
        animator.start();
    }

    private void hideToolbar() {
        // Nothing to hide while no marker is selected.
        if (infoMarker == null) {
            return;
        }

        // Kept so the end of the 200 ms slide can tell whether the selection changed meanwhile.
        final Marker hiddenMarker = infoMarker;
        // Animates back to translation 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(toolbarLayout, "translationX", 0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A second hide has already ended, or a marker picked during the slide-out brings
                // the toolbar back.
                if (infoMarker == hiddenMarker) {
                    infoMarker.hideInfoWindow();
                    infoMarker = null;
                    toolbarLayout.setVisibility(GONE);
                } else if (infoMarker != null) {
                    showToolbar();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.start();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the marker toolbar. Only after that does it leave the fragment.
        if (infoMarker != null) {
            hideToolbar();
            return true;
        }
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition position) {

        // The first fit to the bounds waits for the first camera change. newLatLngBounds without a
        // size fails before the map has been laid out. The flag makes it happen only once.
        if (cameraNeedsInit) {
            moveCameraToSelection();
            cameraNeedsInit = false;
        }
    }

    /**
     * Opens an article that has an appCode in its own guide, or shows any other article in a pager
     * over the map.
     */
    private void openArticle(Article article) {
        if (article != null) {
            String appCode = article.appCode;
            if (appCode != null && !appCode.isEmpty()) {
                // The id is remembered so that restoreLastMarker can reselect this article when
                // the map is shown again after switching guides.
                Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", article.id);
                Intent intent = new Intent(getContext(), ChangeCodeActivity.class);
                intent.putExtra("APP_CODE", article.appCode);
                startActivity(intent);
            } else {
                // Without an appCode the article opens in a one-page pager.
                List<Article> articles = new ArrayList<>();
                articles.add(article);
                final Fragment pagerFragment = ArticlePagerFragment.newInstance(articles, 0, article.title);
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                // add rather than replace keeps the map fragment and its state under the pager.
                transaction.add(R.id.frameLayout, pagerFragment);
                transaction.addToBackStack("FragmentArticuloPager");
                transaction.commit();
            }
        }
    }

    /**
     * Collects the ids of the articles whose codigo_app_padre is this article's appCode and passes
     * them to ActivityDialogMarker.
     */
    private boolean showChildrenDialog(Article article) {
        if (article != null) {
            ArrayList<Article> children = Article.query("a.codigo_app_padre = " + article.appCode);
            // Returns false when there are no children, so the caller reports the click as not
            // handled.
            if (children.size() > 0) {
                ArrayList<Integer> childIds = new ArrayList<>();
                for (Article child : children) {
                    childIds.add((int) child.id);
                }
                // The marker dialog opens the parent guide itself.
                startActivityForResult(ActivityDialogMarker.newIntent(getContext(), (int) article.id, childIds), 7);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The center place's window opens FragmentNosotros on top of the map.
        if (marker.equals(centerMarker)) {
            Fragment fragment = FragmentNosotros.newInstance();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frameLayout, fragment);
            transaction.addToBackStack("FragmentNosotros");
            transaction.commit();
        } else {
            // openArticle ignores a null article, so a marker with no entry does nothing.
            openArticle(articleByMarker.get(marker));
        }
    }

    private void toggleSearchPanel() {
        searchLayout.setVisibility(searchLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
        // Rerunning the filter with the current text brings the header and the list back in line
        // with that text.
        filterSearchResults(searchEditText.getText());
    }

    /**
     * Closes the panel and selects the tapped row's article; the result of selectArticle is not
     * used.
     */
    private void onSearchResultClick(AdapterView<?> parent, View view, int position, long id) {
        if (searchLayout.getVisibility() == VISIBLE) {
            searchLayout.setVisibility(GONE);
        }

        Article article = (Article) resultsAdapter.getItem(position);
        selectArticle(article);
    }

    private void onPopupLayoutClick(View view) {
        if (searchLayout.getVisibility() == VISIBLE) {
            searchLayout.setVisibility(GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here rather than in a constructor; the base inflates it in super.onCreateView.
        layoutId = R.layout.fragment_mapa;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void enableMyLocation() {
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 103:
                // Location is turned on only when the first result is a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableMyLocation();
                }
                break;
        }
    }

    private void onPermissionDialogCancel(PermissionItem item, DialogInterface dialog, int which) {
        // The item is marked handled either way.
        item.setHandled(true);
        dialog.dismiss();


        // Declining a required permission leads to the exit prompt, request code 5.
        if (item.isRequired()) {
            startActivityForResult(ActivityDialogSalir.newIntent(requireActivity(), R.string.exit_prompt_permissions), 5);
        }
    }

    private void requestLocationPermission() {
        // Below API 23, permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The helper records the request before the system prompt is shown.
            permissionHelper.markRequested(locationPermission);

            // The request goes through the activity with the item's request code, 103.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermission.requestCode);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map, applies padding and listeners, and draws the first markers, the route
        // and any restored selection.
        this.googleMap = googleMap;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // loadCenterPlace must run before populateMarkers, which reads centerPlace.
        Rect mapPadding = computeMapPadding(false);
        // Applies the top inset from computeMapPadding.
        googleMap.setPadding(mapPadding.left, mapPadding.top, mapPadding.right, mapPadding.bottom);

        googleMap.getUiSettings().setMapToolbarEnabled(false);

        reloadMarkers();
        loadCenterPlace();

        // False only when a route is shown with the clear-filter button, so such a map fits the
        // route and markers without the center place.
        boolean moveCameraToMarkers = !(selectedHasRoute && clearFiltersVisible);
        populateMarkers(moveCameraToMarkers);
        drawRoute();

        // Listeners are set after the markers exist; the first camera change then triggers the
        // initial fit.
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);

        // Runs last because it needs markersByArticleId filled.
        restoreLastMarker();
    }

    private void restoreLastMarker() {
        // Only tag-filter maps restore the last opened article.
        if (!filterByTags) {
            return;
        }

        // The id is stored by openArticle and reset to 0 on any marker click or camera move to a
        // marker. The restore therefore happens at most once per opening.
        long articleId = Prefs.getLong("APP_LAST_MAP_ARTICLE_OPEN", 0);

        if (articleId > 0) {
            // Null when the stored article has no marker under the current filters, and then
            // nothing happens.
            Marker marker = markersByArticleId.get(articleId);
            if (marker != null) {
                selectArticle(articleByMarker.get(marker));
                // Clearing the flag stops the first camera change from replacing this zoom with
                // the fit to all markers.
                cameraNeedsInit = false;
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(marker.getPosition())
                        .zoom(14.45f)
                        .bearing(0f)
                        .tilt(0f)
                        .build();
                // Moves to the same zoom that moveCameraToMarker uses.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled dialogs change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 3 is the filter dialog started by openCategoryFilter.
                case 3:
                    if (filterByTags && clearFiltersVisible) {
                        // The tag selection is saved so setupViews can reuse it next time. The
                        // category selection is not saved.
                        selectedTagIds = data.getIntegerArrayListExtra("tagsFiltro");
                        Prefs.putIntegerList("APP_MAP_TAG_FILTER", selectedTagIds);
                    } else {
                        selectedCategoryIds = data.getIntegerArrayListExtra("categoriasFiltro");
                    }

                    // The bounds are rebuilt from scratch so markers from the previous filter
                    // don't widen the fit. The order matters: markers and route must be included
                    // before moveCameraToSelection builds the bounds.
                    cameraBounds = new LatLngBounds.Builder();
                    reloadMarkers();
                    populateMarkers(!selectedHasRoute || !clearFiltersVisible);
                    drawRoute();
                    moveCameraToSelection();
                    break;
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on the empty map closes the marker toolbar.
        hideToolbar();
    }

    private void toggleMapType() {
        int currentType = googleMap.getMapType();
        // Normal switches to hybrid, and any other type switches back to normal.
        int newType = currentType == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
        googleMap.setMapType(newType);
        // Saved so that setupViews opens the next map in this type.
        Prefs.putLong("map.tipo", newType);
        // The icon is picked from the previous type, so it shows the type the next tap switches
        // to.
        mapTypeButton.setImageResource(currentType == GoogleMap.MAP_TYPE_NORMAL ? R.drawable.b_mapa_mapa : R.drawable.b_mapa_tierra);
    }

    /**
     * Shows the marker's info window and centres the camera on it at zoom 14.45, with no tilt or
     * rotation.
     */
    private void moveCameraToMarker(Marker marker) {
        // A manual selection replaces the article that restoreLastMarker would bring back.
        Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0);

        marker.showInfoWindow();

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(marker.getPosition())
                .zoom(14.45f)
                .bearing(0f)
                .tilt(0f)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Reached from the toolbar, which is shown only while infoMarker is set.
     */
    private void openNavigation() {
        // Locale.ENGLISH keeps the decimal point. With a Spanish locale, %f would give "40,633300"
        // and break the URI. %f always prints six decimals.
        String uriString = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f",
                infoMarker.getPosition().latitude, infoMarker.getPosition().longitude);
        Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        navIntent.setPackage("com.google.android.apps.maps");
        // Without this check, startActivity would throw ActivityNotFoundException when Google Maps
        // is not installed. In that case the click does nothing.
        if (navIntent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(navIntent);
        }
    }

    private void openInMaps() {
        // In a geo URI, 0,0 plus q=lat,lng puts a pin at the coordinates. The text in parentheses
        // is shown as the pin's label.
        String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", infoMarker.getPosition().latitude, infoMarker.getPosition().longitude, infoMarker.getTitle());
        // Without an app that handles geo URIs, the tap does nothing.
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    @Override
    public void onShow() {
        // Same header as the guide's front screen: the nosotros image and no title.
        mainActivity.setSectionHeader(R.drawable.ic_menu_back_nosotros, "", true);

        // The default filter dialog opens only on the first show.
        if (firstResume && applyDefaultFilters) {
            openCategoryFilter();
        }

        // Cleared on every show, so later returns skip the dialog.
        firstResume = false;
    }

    @Override
    public void onClick(View view) {
        // Each id maps to one action; ids not listed are ignored.
        switch (view.getId()) {
            case R.id.rlFiltro:
                openCategoryFilter();
                break;
            case R.id.rlFavoritos:
                toggleFavorites();
                break;
            case R.id.rlBorrarFiltro:
                clearFilters();
                break;
            case R.id.ivNavigate:
                openNavigation();
                break;
            case R.id.ivShowMap:
                openInMaps();
                break;
            case R.id.ivMapSearch:
                toggleSearchPanel();
                break;
            case R.id.ivMap:
                toggleMapType();
                break;
            case R.id.llBackApp:
                goBack();
                break;
        }
    }

    /**
     * Chooses a map-back layout from initialTagIds and the current guide's code, and starts
     * ActivityDialogMapBack with it.
     */
    public boolean showMapBackDialog() {
        String appCode = AppInfo.getInstance().appCode;
        int dialogLayout = 0;
        // initialTagIds must not be null here. The result tells whether a back dialog was started.
        if (initialTagIds.contains(13) && appCode != null && appCode.equals("" + AppConfig.appCode)) {
            // Example: with AppConfig.appCode 0, the code "0" and tag 13 return false with no
            // dialog.
            return false;
        } else if (initialTagIds.contains(13) && appCode != null && !appCode.equals("" + AppConfig.appCode)) {
            // Tag 13 in any other guide, such as code "12", uses the municipios layout.
            dialogLayout = R.layout.dialog_mapback_municipios;
        } else if (initialTagIds.contains(14) && (appCode == null || appCode.equals("" + AppConfig.appCode))) {
            // Tag 14 in the default guide or with no code uses the comarcas layout; all other
            // cases leave dialogLayout at 0.
            dialogLayout = R.layout.dialog_mapback_comarcas;
        }

        if (dialogLayout > 0) {
            startActivity(ActivityDialogMapBack.newIntent(getContext(), mainActivity, dialogLayout));
        }

        // True only when a dialog was started.
        return dialogLayout > 0;
    }

    private void goBack() {
        // Hands the current AppState back to ActivityMain with both flags false.
        mainActivity.restoreState(AppState.current(), false, false);
    }
}
