/*
 * Hosts one content container (frameLayout) and a drawer on the END side, and swaps fragments in
 * that container in response to drawer taps, search, intent extras, app links and results from
 * dialog activities. Most show methods follow the same steps: return if the requested screen is
 * already visible, clear the back stack with popBackStack, then commit one named back stack entry.
 * Intent extras only set pending flags in handleIntentExtras, and onPostResume acts on those flags
 * once the activity has resumed. The header (back button, menu icon, title) is refreshed by
 * updateMenuIcon after each resume and each setSectionHeader call. The drawer's own views are
 * looked up and wired only once, on the navigation view's first layout pass in onLayoutChange.
 */
package com.dravedex.guias.alpelupe

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.navigation.NavigationView
import com.dravedex.guias.alpelupe.data.LocationTask
import com.dravedex.guias.alpelupe.data.entity.AppInfo
import com.dravedex.guias.alpelupe.data.entity.Article
import com.dravedex.guias.alpelupe.model.ListItemFragment
import com.dravedex.guias.alpelupe.util.App
import com.dravedex.guias.alpelupe.util.AppInitializer
import com.dravedex.guias.alpelupe.util.AppState
import com.dravedex.guias.alpelupe.util.Dialogs
import com.dravedex.guias.alpelupe.util.FontUtil
import com.dravedex.guias.alpelupe.util.Prefs
import com.dravedex.guias.alpelupe.util.SessionUtil
import com.dravedex.guias.alpelupe.util.Views
import com.dravedex.guias.guadalajara.R
import java.util.Locale

/**
 * Actividad principal con navegación por menú hamburguesa.
 */
class ActivityMain : AppCompatActivity(), FragmentManager.OnBackStackChangedListener, View.OnClickListener, View.OnLayoutChangeListener, TextView.OnEditorActionListener, LocationTask.LocationTaskListener {
    private val tag: String= ActivityMain::class.java.getSimpleName()
    private var savedBackStackCount = 0
    /**
     * True while the articles list was opened as favorites. showFavoritesFragment sets it, and
     * showExploreFragment and performSearch clear it. Those methods read it to tell whether the
     * visible FragmentArticulos is already the screen being asked for.
     */
    private var favoritesMode: Boolean = false
    private var backLayout: RelativeLayout? = null
    private var backIcon: ImageView? = null
    private var sectionIcon: ImageView? = null
    /**
     * Assigned in initViews from FontUtil.applyFont. Filled by onTitleChanged and
     * setSectionHeader.
     */
    private var titleView: TextView? = null
    private var menuIcon: ImageView? = null
    /**
     * Null until onLayoutChange runs. hideSearchViews, showSearchViews and performSearch
     * dereference it with !!, so they need the drawer to have been laid out once.
     */
    private var searchEdit: EditText? = null
    private var searchIcon: ImageView? = null

    /**
     * The four pending flags are set by handleIntentExtras and consumed by onPostResume. Each flag
     * is cleared before its action, so the action runs once per intent.
     */
    private var pendingCodeScreen: Boolean = false
    private var pendingHomeScreen: Boolean = false
    private var openMapOnResume = false
    private var openCategoryOnResume = false

    /**
     * True when the activity was launched with the "acercade" extra. In that mode only the about
     * screen is shown, the location task is not started, the drawer search views are hidden and
     * back finishes the activity.
     */
    private var aboutOnly = false

    /**
     * Created and started only in the normal mode of onCreate. Cancelled and dropped in
     * onTaskFinished.
     */
    private var locationTask: LocationTask? = null
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    /**
     * Found in onLayoutChange. updateMenuIcon checks it for null because it can run before the
     * drawer's first layout.
     */
    private var menuActions: View? = null
    /**
     * Assigned in initViews. Every method that touches it therefore needs onCreate to have called
     * initViews first.
     */
    lateinit var fragmentManager: FragmentManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppInitializer.initialize(this)
        // Stored in the companion so that getContext and the density lookup in updateMenuIcon can
        // read it outside an instance.
        appContext = getApplicationContext()
        enableTranslucentStatus()
        // Must run before updateMenuIcon, which dereferences backLayout with !!.
        initViews()
        updateMenuIcon()
        // About-only launch: skips intent extras handling and the location task. The same extra
        // also sets aboutOnly in handleIntentExtras for later intents.
        if (intent.getBooleanExtra("acercade", false)) {
            aboutOnly = true
            showAboutFragment()
        } else {
            aboutOnly = false
            handleIntentExtras(getIntent())
            locationTask = LocationTask()
            // The activity is passed both as context and as the LocationTaskListener, so its
            // onTaskFinished callback releases the task.
            locationTask?.start(this, this, 0L)
        }
    }

    /**
     * Actualiza el icono del menú, las vistas de búsqueda y el botón de back
     * según el fragment visible.
     */
    fun updateMenuIcon() {
        val appInfo : AppInfo? = AppInfo.getInstance()

        val campingsFlavor = "default" == "campings"
        var cameraMenu: Boolean = false
        var magnifyIcon: Boolean = false

        // With the literals compared above, campingsFlavor is false, so this branch runs: the menu
        // icon is made visible and magnifyIcon is set, which keeps the block below from applying.
        if (!campingsFlavor) {
            menuIcon?.setVisibility(View.VISIBLE)
            magnifyIcon = true
        } else {
            menuIcon?.setPadding(0,0,0,0)
            if (appInfo != null) {
                val padre: String? = appInfo.app_padre
                if (menuActions != null) {
                    val fragmentCount: Int = supportFragmentManager.fragments.size
                    var activePage: Fragment? = null
                    if (fragmentCount > 0) {
                        activePage = supportFragmentManager.fragments.get(0)
                    }
                    val isMap: Boolean = activePage is FragmentMapa
                    val showSearch: Boolean = padre != null && !padre.isEmpty()

                    if (!showSearch || isMap) {
                        cameraMenu = true
                        hideSearchViews()
                    } else {
                        magnifyIcon = true
                        showSearchViews()
                        if (fragmentCount > 0) {
                            val page: Fragment? = supportFragmentManager.fragments.get(0)
                            if (page is FragmentMapa) {
                                magnifyIcon = false
                                cameraMenu = true
                            } else if (page is FragmentMain) {
                                cameraMenu = false
                                magnifyIcon = true
                            } else {
                                cameraMenu = false
                                magnifyIcon = false
                            }
                        } else {
                            cameraMenu = false
                            magnifyIcon = false
                        }
                    }
                }
            }

            val params: RelativeLayout.LayoutParams = menuIcon?.getLayoutParams() as RelativeLayout.LayoutParams
            if (cameraMenu) {
                val density: Float = appContext!!.getResources().getDisplayMetrics().density
                val offset: Float = 40F
                val paddingPixel: Int = (offset * density).toInt()
                menuIcon?.setVisibility(View.VISIBLE)
                menuIcon?.setImageResource(R.drawable.ic_menu_white_24dp)
                menuIcon?.setPadding(paddingPixel, 0, 0, 0)
            } else {
                if (magnifyIcon) {
                    menuIcon?.setVisibility(View.VISIBLE)
                    menuIcon?.setImageResource(R.drawable.icono_menu_lupa)
                }
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
            params.addRule(RelativeLayout.ALIGN_RIGHT)
            menuIcon?.setLayoutParams(params)
            menuIcon?.setOnClickListener(this)
        }
        // When neither icon flag was set, the menu icon is still made visible, so this method
        // never leaves it hidden.
        if (!magnifyIcon && !cameraMenu) {
            menuIcon?.setVisibility(View.VISIBLE)
        }

        // The back button is shown and rebound on every call. It is hidden again below only in one
        // case.
        backLayout!!.setVisibility(View.VISIBLE)
        backLayout!!.setOnClickListener(this)
        val fragmentCount = supportFragmentManager.fragments.size
        // When code changes are not allowed, a guide with a non-empty app_padre returns early and
        // keeps the back button. Without a parent code, the back button is hidden only while the
        // first fragment in the manager's list is FragmentMain.
        if (!BuildConfig.ALLOW_CHANGE_CODE) {
            val padre: String? = AppInfo.getInstance().app_padre
            if (!padre.isNullOrEmpty()) {
                return
            }
            var page: Fragment? = null
            // Looks at fragments[0], the first fragment in the manager's list, not at
            // findFragmentById on the container.
            if (fragmentCount > 0) {
                page = supportFragmentManager.fragments.get(0)
            }
            if (page is FragmentMain) {
                backLayout?.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Inicializa las vistas.
     */
    protected fun initViews() {
        // Must come first: every findViewById below reads the layout inflated here.
        setContentView(R.layout.activity_main)
        val rootView: View = getWindow().getDecorView()
        drawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        navigationView = findViewById(R.id.navigation_view) as NavigationView
        // Lets the drawer contents be wired on the navigation view's first layout pass.
        // onLayoutChange removes this listener after that one run.
        navigationView!!.addOnLayoutChangeListener(this)
        fragmentManager = getSupportFragmentManager()
        fragmentManager.addOnBackStackChangedListener(this)
        backLayout = findViewById(R.id.rlBack) as RelativeLayout
        backLayout!!.setOnClickListener(this)
        backIcon = findViewById(R.id.ivBack) as ImageView
        sectionIcon = findViewById(R.id.ivSection) as ImageView
        titleView = findViewById(R.id.tvTitle) as TextView
        // Replaces the view found on the line above with the result of FontUtil.applyFont for the
        // same id.
        titleView = FontUtil.applyFont(rootView, R.id.tvTitle, "Anivers.otf")
        menuIcon = findViewById(R.id.ivMenu) as ImageView
        menuIcon!!.setOnClickListener(this)
    }

    /**
     * Maneja el click de los botones.
     */
    override fun onClick(v: View) {
        // Each drawer entry first calls toggleDrawer, which closes the drawer since it is open
        // while tapped, and then navigates. tvHome passes false, so an already visible main
        // fragment is kept as it is, without its setupViews being re-run.
        when (v.getId()) {
            R.id.rlBack -> handleBackClick()
            R.id.ivMenu -> toggleDrawer()
            R.id.ivMenuLateral -> toggleDrawer()
            R.id.ivMenuSearch -> performSearch()
            R.id.tvHome -> {
                toggleDrawer()
                navigateBack(false)
            }
            R.id.tvExplora -> {
                toggleDrawer()
                showExploreFragment()
            }
            R.id.tvNosotros -> {
                toggleDrawer()
                showAboutUs()
            }
            R.id.tvFavoritos -> {
                toggleDrawer()
                showFavoritesFragment()
            }
            R.id.tvMapa -> {
                toggleDrawer()
                showMap()
            }
            R.id.tvCode -> {
                toggleDrawer()
                openCodeScreen()
            }
            R.id.tvQR -> {
                toggleDrawer()
                openQr()
            }
            R.id.tvZone -> {
                toggleDrawer()
                openZoneSelector()
            }
            R.id.tvPrivacy -> {
                toggleDrawer()
                showPrivacyDialog()
            }
            R.id.tvAcercade -> {
                toggleDrawer()
                showAboutFragment()
            }
            R.id.tvSalir -> {
                toggleDrawer()
                showExitConfirm()
            }
            else -> {}
        }
    }

    /**
     * Maneja el click de back.
     */
    private fun handleBackClick() {
        // Routes the header back button through the same chain of checks as the system back key.
        onBackPressed()
    }

    /**
     * No realiza ninguna acción.
     */
    private fun openCodeScreen() {
    }

    /**
     * Muestra el fragment de favoritos.
     */
    fun showFavoritesFragment() {
        val activeFragment = fragmentManager.findFragmentById(R.id.frameLayout)
        // Returns only when favorites is already showing. A FragmentArticulos opened by search or
        // by category is replaced.
        if (activeFragment is FragmentArticulos && favoritesMode) {
            return
        }
        favoritesMode = true
        // Clears the stack, keeping the main fragment only when it is the sole entry, so favorites
        // sits directly above main or above nothing.
        popBackStack()
        val frm = FragmentArticulos.newInstance(0, null, getString(R.string.main_favoritos), true, 0)
        val tx = fragmentManager.beginTransaction()
        tx.replace(R.id.frameLayout, frm)
        tx.addToBackStack("FragmentArticulos")
        tx.commit()
    }

    /**
     * Muestra el fragment de explora.
     */
    fun showExploreFragment() {
        val activeFragment = fragmentManager.findFragmentById(R.id.frameLayout)
        // Returns only when FragmentExplora is visible and favorites mode is off. The method then
        // clears favorites mode and the stack.
        if (activeFragment is FragmentExplora && !favoritesMode) {
            return
        }
        favoritesMode = false
        popBackStack()
        // A positive SELECTED_CATEGORY skips the explore grid and opens that category's article
        // list. This is committed with add instead of replace, so it is layered over whatever is
        // still in the container.
        val selectedCategory: Int? = BuildConfig.SELECTED_CATEGORY
        if (selectedCategory != null && selectedCategory > 0) {
            val articlesFragment = FragmentArticulos.newInstance(selectedCategory.toLong(), null, "", false, 0)
            val transaction = fragmentManager.beginTransaction()
            transaction.add(R.id.frameLayout, articlesFragment)
            transaction.addToBackStack("FragmentArticulos")
            transaction.commit()
        } else {
            val exploreFragment = FragmentExplora.newInstance()
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.frameLayout, exploreFragment)
            transaction.addToBackStack("FragmentExplora")
            transaction.commit()
        }
    }

    /**
     * Toggle del drawer.
     */
    private fun toggleDrawer() {
        // The drawer is anchored at GravityCompat.END, so each open, close and check uses that
        // edge.
        if (drawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            drawerLayout!!.closeDrawer(GravityCompat.END)
        } else if (!drawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            drawerLayout!!.openDrawer(GravityCompat.END)
        }
    }

    /**
     * Ejecuta la búsqueda.
     */
    private fun performSearch() {
        // Trimming with it <= ' ' also strips control characters, not just spaces.
        val query = searchEdit!!.text.toString().trim { it <= ' ' }
        // The trimmed query needs at least three characters. For example, "ab" shows the info
        // dialog and leaves the drawer and the stack untouched, while "abc" goes on.
        if (query.length < 3) {
            Dialogs.show(this, R.string.dlg_info_title, R.string.search_length, R.string.dlg_accept, true)
            return
        }
        // Toggles the drawer, which is expected to be open while the search field is in use, and
        // hides the keyboard before the list is shown.
        toggleDrawer()
        Views.hideKeyboard(searchEdit)
        favoritesMode = false
        popBackStack()
        // The query is formatted into the search_title string and becomes the header of the
        // results list.
        val title = getString(R.string.search_title, query)
        val frm = FragmentArticulos.newInstance(0, query, title, false, R.drawable.im_descubre)
        val tx = fragmentManager.beginTransaction()
        tx.replace(R.id.frameLayout, frm)
        tx.addToBackStack("FragmentArticulos")
        tx.commit()
    }

    /**
     * Muestra el fragment de acerca de.
     */
    fun showAboutFragment() {
        val activeFragment = fragmentManager.findFragmentById(R.id.frameLayout)
        // Returns when the about screen is already visible, so repeated taps do not stack copies.
        if (activeFragment is FragmentAcercade) {
            return
        }
        popBackStack()
        val p = FragmentAcercade.newInstance()
        val tx = fragmentManager.beginTransaction()
        tx.replace(R.id.frameLayout, p)
        tx.addToBackStack("FragmentAcercade")
        tx.commit()
    }

    /**
     * Vuelve al fragment principal.
     */
    fun navigateBack(showStartup: Boolean?) {
        // Uses avoidLast false, so an already visible main fragment is reused.
        navigateBackTo(showStartup, false)
    }

    /**
     * Vuelve al fragment principal; si ya está visible solo lo reinicia cuando se pide.
     */
    fun navigateBackTo(showStartup: Boolean?, avoidLast: Boolean) {
        // With avoidLast, the visible fragment is not inspected and the main fragment is rebuilt
        // from scratch.
        if (avoidLast) {
            showMainFragment()
        } else {
            val activePage = fragmentManager.findFragmentById(R.id.frameLayout)
            if (activePage is FragmentMain) {
                // showStartup must be non-null when the main fragment is visible. With true, its
                // setupViews is re-run instead of replacing the fragment.
                if (showStartup!!) {
                    activePage.setupViews()
                }
                return
            }
        }
        showMainFragment()
    }

    /**
     * Esconde los EditText para las búsquedas.
     */
    fun hideSearchViews() {
        // Needs onLayoutChange to have assigned all three views, because each is dereferenced with
        // !!.
        menuActions!!.setVisibility(View.GONE)
        searchIcon!!.setVisibility(View.GONE)
        searchEdit!!.setVisibility(View.GONE)
    }

    /**
     * Muestra los EditText para las busquedas.
     */
    fun showSearchViews() {
        searchIcon!!.setVisibility(View.VISIBLE)
        searchEdit!!.setVisibility(View.VISIBLE)
        menuActions!!.setVisibility(View.VISIBLE)
    }

    /**
     * Elimina los fragments, salvo que solo quede el fragment principal.
     */
    fun popBackStack() {
        // Example: when there is one entry and fragments[0] is FragmentMain, nothing is popped and
        // main stays under the next screen. In any other case, null with POP_BACK_STACK_INCLUSIVE
        // pops every entry. The pops are queued, so a transaction committed right after runs once
        // they finish.
        val backStackCount = fragmentManager.backStackEntryCount
        if (backStackCount == 1) {
            val fragment = fragmentManager.fragments.get(0)
            if (fragment is FragmentMain) {
                return
            }
        }

        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs the navigation requested by intent extras here, after the activity has resumed,
        // instead of in onCreate or onNewIntent.
        if (pendingCodeScreen) {
            pendingCodeScreen = false
            openCodeScreen()
        }
        if (pendingHomeScreen) {
            pendingHomeScreen = false
            // Home request: avoidLast true rebuilds the main fragment even if it is visible.
            navigateBackTo(true, true)
        }
        if (openMapOnResume) {
            openMapOnResume = false
            // The main fragment is rebuilt first so the map opens above it. The call with defaults
            // opens the map with filters ignored.
            navigateBackTo(false, true)
            showMapWithFilters()
        }
        if (openCategoryOnResume) {
            openCategoryOnResume = false
            // Same order as the map case: main first, then the explore screen or category list
            // above it.
            navigateBackTo(false, true)
            showExploreFragment()
        }
        // Refreshes the header for whatever fragment the steps above left in place.
        updateMenuIcon()
    }

    /**
     * Actualiza el titulo del activity.
     */
    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        // titleView is null before initViews, since the framework can report a title change early.
        if (titleView != null) {
            titleView!!.setText(title)
        }
    }

    /**
     * Maneja la acción del teclado en la búsqueda.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent): Boolean {
        // Returning true consumes the search action, so the keyboard's default handling does not
        // also run.
        if (v.getId() == R.id.etSearch && actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
            performSearch()
            return true
        }
        return false
    }

    /**
     * Maneja el evento de layout change.
     */
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Removes itself first, so the wiring below runs only on the navigation view's first
        // layout pass.
        navigationView!!.removeOnLayoutChangeListener(this)
        val rootView: View = getWindow().getDecorView()
        findViewById<View>(R.id.ivMenuLateral).setOnClickListener(this)
        findViewById<View>(R.id.rlBack).setOnClickListener(this)
        // The search views and menuActions get their values here, which is why they stay null
        // until the drawer has been laid out.
        searchEdit = findViewById(R.id.etSearch) as EditText
        // A lambda is registered instead of this activity. It repeats the check in onEditorAction
        // and ignores the KeyEvent.
        searchEdit?.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (v.getId() == R.id.etSearch && actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                this@ActivityMain.performSearch()
                handled = true
            }
            handled
        }
        // About-only mode hides the search field, the search icon and the global actions row.
        searchEdit!!.setVisibility(if (aboutOnly) View.GONE else View.VISIBLE)
        searchIcon = findViewById(R.id.ivMenuSearch) as ImageView
        searchIcon!!.setVisibility(if (aboutOnly) View.GONE else View.VISIBLE)
        menuActions = findViewById(R.id.llMenuGlobalActions) as LinearLayout
        menuActions!!.setVisibility(if (aboutOnly) View.GONE else View.VISIBLE)
        findViewById<View>(R.id.ivMenuSearch).setOnClickListener(this)
        val tvExplora: TextView = FontUtil.applyFont(rootView, R.id.tvExplora, "Anivers.otf")
        tvExplora.setOnClickListener(this)
        val tvHomeMain: TextView = FontUtil.applyFont(rootView, R.id.tvHome, "Anivers.otf")
        tvHomeMain.setOnClickListener(this)

        val tvNosotros: TextView = FontUtil.applyFont(rootView, R.id.tvNosotros, "Anivers.otf")
        tvNosotros.setOnClickListener(this)
        val tvFavoritos: TextView = FontUtil.applyFont(rootView, R.id.tvFavoritos, "Anivers.otf")
        tvFavoritos.setOnClickListener(this)
        val tvMapa: TextView = FontUtil.applyFont(rootView, R.id.tvMapa, "Anivers.otf")
        tvMapa.setOnClickListener(this)
        val tvCode: TextView = FontUtil.applyFont(rootView, R.id.tvCode, "Anivers.otf")
        // The main_code string is parsed as HTML, so markup in the resource is rendered.
        tvCode.setText(Html.fromHtml(getString(R.string.main_code)))
        tvCode.setOnClickListener(this)

        val tvQR: TextView = FontUtil.applyFont(rootView, R.id.tvQR, "Anivers.otf")
        // When code changes are not allowed, the whole QR row is hidden. Its click listener is
        // still set.
        if (!BuildConfig.ALLOW_CHANGE_CODE) {
            val rlMenuQRItem: RelativeLayout = rootView.findViewById(R.id.rlTvQR)
            rlMenuQRItem.visibility = View.GONE
        }
        tvQR.setOnClickListener(this)
        val tvZone: TextView = FontUtil.applyFont(rootView, R.id.tvZone, "Anivers.otf")
        tvZone.setOnClickListener(this)

        val tvAcercade: TextView = FontUtil.applyFont(rootView, R.id.tvAcercade, "Anivers.otf")
        tvAcercade.setOnClickListener(this)

        val tvPrivacy: TextView = FontUtil.applyFont(rootView, R.id.tvPrivacy, "Anivers.otf")
        tvPrivacy.setOnClickListener(this)
        val tvSalir: TextView = FontUtil.applyFont(rootView, R.id.tvSalir, "Anivers.otf")
        tvSalir.setOnClickListener(this)

        // A default code that is neither null nor "0" hides the zone entry. For example, "0" or a
        // null code keeps it visible.
        if (App.getDefaultCode() != null && App.getDefaultCode() != "0") {
            val zView: View = findViewById(R.id.zoneMenuEntry)
            zView.visibility = View.GONE
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An app link takes precedence over extras. Otherwise the extras only set pending flags,
        // and onPostResume acts on them after this intent is delivered.
        if (!handleAppLink(intent)) {
            handleIntentExtras(intent);
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled. Other request codes, such as 2 from openQr and 5
        // from showExitConfirm, fall through with no action.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4) {
                showMap()
                return
            }
            // Code 6 comes from the zone selector, opened by openZoneSelector or by back on the
            // main screen. Its result data must be non-null, and its APP_CODE is forwarded to
            // ActivityQR.
            if (requestCode == 6) {
                val i: Intent = Intent(this, ActivityQR::class.java)
                val extraCode: String? = data!!.getStringExtra("APP_CODE")
                i.putExtra("APP_CODE", extraCode)
                startActivity(i)
            }
        }
    }

    /**
     * The checks run in order, and the first one that applies ends the method: about-only finishes
     * the activity, an open drawer is closed, a visible FragmentBackHandler may consume the event,
     * then the root-screen logic and the default pop run.
     */
    override fun onBackPressed() {
        if (aboutOnly) {
            finish()
            return
        }
        if (drawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            drawerLayout!!.closeDrawer(GravityCompat.END)
            return
        }
        val activePage = fragmentManager.findFragmentById(R.id.frameLayout)
        if (activePage is FragmentBackHandler) {
            if (activePage.onBackPressed()) {
                return
            }
        }
        val backStackCount = fragmentManager.backStackEntryCount
        var isMainFragment = false
        // The main fragment counts as root only when it is the single back stack entry and is
        // fragments[0].
        if (backStackCount == 1 && (fragmentManager.fragments.get(0) is FragmentMain)) {
            isMainFragment = true
        }

        if (isMainFragment) {
            // A pending zone choice opens the zone selector with request code 6. Its OK result is
            // handled in onActivityResult.
            if (App.needsZoneSelection()) {
                val i = ActivityDialogZonaSel.createIntent(this)
                startActivityForResult(i, 6)
            } else {
                val padre: String? = AppInfo.getInstance().app_padre
                if (!padre.isNullOrEmpty()) {
                    if ("default" == "cuenca") {
                        val zonePadre: String? = AppInfo.getInstance().app_padre
                        val zoneNumber: String = "" + BuildConfig.ZONE_CODE.toInt()
                        if (zonePadre == zoneNumber) {
                            val categories: List<Int> = App.flashCategories()
                            val cats: ArrayList<Int> = arrayListOf(14)
                            showMapWithCategories(categories, cats)
                        } else {
                            val articlePadre: String? = AppInfo.getInstance().app_padre
                            if (articlePadre != null && articlePadre != zoneNumber) {
                                val items: List<Article> =
                                    Article.query("a.codigo_app_padre = $articlePadre")
                                val articlePadreList : ArrayList<Int> = ArrayList<Int>()
                                for (item in items) {
                                    articlePadreList.add(item.id.toInt())
                                }
                                val categories: List<Int> = App.flashCategories()
                                val cats: ArrayList<Int> = arrayListOf(13)
                                showMapWithFilters(categories, cats, articlePadreList, false)
                            } else {
                                val categories: List<Int> = App.flashCategories()
                                val cats: ArrayList<Int> = arrayListOf(13)
                                showMapWithCategories(categories, cats)
                            }
                        }
                    } else {
                        // A guide with a parent code shows the back dialog, which offers the map,
                        // the default guide or exit.
                        showBackDialog()
                    }
                } else {
                    // With no parent code, back on the main screen opens the QR scanner only when
                    // code changes are allowed. Otherwise the screen stays as it is.
                    if (BuildConfig.ALLOW_CHANGE_CODE) {
                        openQr()
                    }
                }
            }
            // Returns in every root case, so the default handling never pops the single main
            // entry.
            return
        }
        // On a map inside a guide that has a parent code, the map fragment may consume back
        // through its own dialog.
        val activePage2 = fragmentManager.fragments.get(0)
        if (activePage2 is FragmentMapa) {
            val padre: String? = AppInfo.getInstance().app_padre
            if (!padre.isNullOrEmpty()) {
                if (activePage2.showMapBackDialog()) {
                    return
                }
            }
        }
        // && binds tighter than ||. An empty stack, or a single entry that is not main, rebuilds
        // main through navigateBack. For example, favorites committed on an empty stack has one
        // entry, so back shows main instead of emptying the container. With more entries, the
        // framework pops one.
        if (backStackCount == 0 || backStackCount == 1 && !isMainFragment) {
            navigateBack(false)
        } else {
            super.onBackPressed()
        }
    }

    private fun enableTranslucentStatus() {
        // The translucent status flag exists from KITKAT on, so older releases keep the default
        // status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            window.setFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    fun openQr(code: String = "", openMap: Boolean = false, openCategory: Boolean = false) {
        // An empty code opens the scanner for result code 2. A code opens ActivityQR directly,
        // passing the open flags under the same extra names that handleIntentExtras reads, after
        // the back stack is cleared.
        if (code.isEmpty()) {
            val i = ActivityQR.createIntent(this, true)
            startActivityForResult(i, 2)
        } else {
            val qrIntent = Intent(appContext, ActivityQR::class.java)
            qrIntent.putExtra("APP_CODE", code)
            qrIntent.putExtra("APP_OPEN_MAP", openMap)
            qrIntent.putExtra("APP_OPEN_CATEGORY", openCategory)
            popBackStack();
            startActivity(qrIntent)
        }
    }

    /**
     * Reopens the guide of the given state, as openQr does with its code.
     */
    fun restoreState(state: AppState, openMap: Boolean, openCategory: Boolean) {
        openQr(state.code, openMap, openCategory)
    }

    fun openChangeCode(code: String) {
        val changeIntent = Intent(this, ChangeCodeActivity::class.java)
        changeIntent.putExtra("APP_CODE", code)
        // Starts ChangeCodeActivity with CLEAR_TOP and NEW_TASK, then finishes this instance.
        changeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(changeIntent)
        finish()
    }

    fun showExitConfirm() {
        val i = ActivityDialogSalir.createIntent(this)
        // Request code 5 has no branch in onActivityResult.
        startActivityForResult(i, 5)
    }

    fun openZoneSelector() {
        val i = ActivityDialogZonaSel.createIntent(this)
        // Shares request code 6 with the back path on the main screen, so an OK result opens
        // ActivityQR with the returned code.
        startActivityForResult(i, 6)
    }

    fun showPrivacyDialog() {
        val alertBuilder = AlertDialog.Builder(this)
        val contentView = this.getLayoutInflater().inflate(R.layout.dialog_privacy, null)
        contentView.findViewById<View>(R.id.closeButton)
        alertBuilder.setView(contentView)
        val dialog = alertBuilder.create()
        // A transparent window background lets the inflated layout's own background show as the
        // dialog's shape.
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The local listener keeps the dialog it must dismiss, since the close button is inside
        // the dialog's own content view.
        class PrivacyCloseListener constructor(dialog: AlertDialog) : View.OnClickListener {
            private var dialog: AlertDialog? = null
            init {
                this.dialog = dialog
            }
            override fun onClick(v: View?) {
                this.dialog!!.dismiss()
            }
        }
        contentView.findViewById<View>(R.id.closeButton).setOnClickListener(PrivacyCloseListener(dialog))
        dialog.show()
    }

    fun showBackDialog() {
        val alertBuilder = AlertDialog.Builder(this)
        val contentView = this.getLayoutInflater().inflate(R.layout.dialog_back_father, null)
        alertBuilder.setView(contentView)
        val dialog = alertBuilder.create()
        // Same transparent window treatment as the privacy dialog.
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        class CloseDialogListener constructor(dialog: AlertDialog) : View.OnClickListener {
            private var dialog: AlertDialog? = null
            init {
                this.dialog = dialog
            }
            override fun onClick(v: View?) {
                this.dialog!!.dismiss()
            }
        }
        contentView.findViewById<View>(R.id.closeButton).setOnClickListener(CloseDialogListener(dialog))
        // filtersIgnored keeps its default of true, so the map opens with an empty category
        // selection and no filter flag.
        contentView.findViewById<View>(R.id.llBackMap).setOnClickListener {
            dialog.dismiss()
            val cats: List<Int> = AppInfo.getInstance().flashCategories
            showMapWithFilters(cats)
        }
        contentView.findViewById<View>(R.id.llBackApp).setOnClickListener {
            dialog.dismiss()
            // Resets the stored last map article to 0 before switching to the default guide code
            // through openChangeCode, which also finishes this activity.
            Prefs.putLong("APP_LAST_MAP_ARTICLE_OPEN", 0L)
            openChangeCode(App.getDefaultCode())
        }
        contentView.findViewById<View>(R.id.llBackExit).setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.show()
    }

    /**
     * Libera la tarea cuando termina.
     */
    override fun onTaskFinished() {
        // Cancels the task and drops the reference, so a later start in onCreate creates a fresh
        // one.
        locationTask?.cancel()
        locationTask = null
    }

    /**
     * Maneja el resultado de la solicitud de permisos.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            101 -> {
                // An empty grantResults, as when the request is interrupted, does nothing. Only a
                // granted first permission opens the scanner.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openQr()
                }
            }
            // The map asks through this activity, outside the fragments' shared result queue.
            103 -> fragmentManager.findFragmentById(R.id.frameLayout)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Refresca el fragment visible cuando cambia la pila de fragments.
     */
    override fun onBackStackChanged() {
        // The last fragment in the manager's list is refreshed when it is a ListItemFragment, and
        // the back stack count at that moment is saved.
        var backStackCount = fragmentManager.backStackEntryCount
        var fragments = fragmentManager.fragments
        if (fragments.size > 0) {
            var activePage = fragments.get(fragments.size - 1)
            if (activePage is ListItemFragment) {
                activePage.refresh()
                savedBackStackCount = backStackCount
            }
        }
        // A screen uncovered by a pop never resumes, so it is shown here.
        val visible = fragmentManager.findFragmentById(R.id.frameLayout)
        if (visible is FragmentBackHandler && visible.isResumed) visible.onShow()
    }

    /**
     * Maneja un intent cuyo scheme es el de la app.
     */
    fun handleAppLink(intent: Intent): Boolean {
        var handled : Boolean = false
        var data = intent.getData()
        // Only URIs whose scheme starts with the app scheme are handled. Other intents return
        // false and go on to extras handling.
        if (data != null
                && data.getScheme().startsWith(App.getAppScheme())
        ) {
            val linkParts = data.toString().split(":")
            val linkWithoutTitle = linkParts[0] + ":" + linkParts[2];
            val urlString = linkWithoutTitle.replace(App.getAppScheme() + ":", "http://");

            handled = true;

            openLink(urlString, linkParts.get(1));
        }
        return handled
    }

    fun openLink(link: String?, title: String?) {
        // The .pdf check ignores case because the link is lowercased first. For example, ".PDF"
        // also goes to an external ACTION_VIEW handler. Other links open in a web fragment added
        // over the current screen, so back returns to that screen.
        if (link!!.lowercase(Locale.getDefault()).endsWith(".pdf")) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            startActivity(browserIntent)
        } else {
            val webFragment = FragmentWebview.newInstance(link, title)
            val transaction = getSupportFragmentManager().beginTransaction()
            transaction.add(R.id.frameLayout, webFragment)
            transaction.addToBackStack("FragmentWebview")
            transaction.commit()
        }
    }

    fun showAboutUs() {
        val activeFragment = fragmentManager.findFragmentById(R.id.frameLayout)
        // Same pattern as the about screen: return when visible, otherwise clear the stack and
        // commit one entry.
        if (activeFragment is FragmentNosotros) {
            return
        }
        popBackStack()
        val fragment = FragmentNosotros.newInstance()
        val tx = fragmentManager.beginTransaction()
        tx.replace(R.id.frameLayout, fragment)
        tx.addToBackStack("FragmentNosotros")
        tx.commit()
    }

    fun showMap() {
        // Opens the map only for user type 1, with filters ignored. Any other user type does
        // nothing.
        if (SessionUtil.getUserType(this) == 1) {
            val flashCats: List<Int> = App.flashCategories()
            showMapWithFilters(flashCats, filtersIgnored = true)
        }
    }

    fun showMapWithCategories(flashCategories: List<Int>, tagsFiltro: ArrayList<Int>) {
        // The only map entry that passes filtersIgnored false, so the given categories and tags
        // take effect.
        showMapWithFilters(flashCategories, tagsFiltro, filtersIgnored = false)
    }

    fun showMapWithFilters(flashCategories: List<Int> = ArrayList<Int>(), tagsFiltro: ArrayList<Int> = ArrayList<Int>(), articleFilter: ArrayList<Int> = ArrayList<Int>(), filtersIgnored: Boolean = true) {
        var activePage = fragmentManager.findFragmentById(R.id.frameLayout)
        val mapVisible : Boolean = activePage is FragmentMapa
        popBackStack()
        val categoriesSel : ArrayList<Int> = ArrayList<Int>()
        // When filters are ignored, both the category list and the selection stay empty, so the
        // flag passed to FragmentMapa is false.
        val catsParam: List<Int> = if (filtersIgnored) ArrayList<Int>() else flashCategories
        // When filters apply, App.flashCategories wins over the parameter. For example, App [3,5]
        // with parameter [7] gives [3,5], while an empty App list with [7] gives [7].
        if (!filtersIgnored) {
            if (App.flashCategories().size > 0) {
                categoriesSel.addAll(App.flashCategories());
            } else if (flashCategories.size > 0) {
                categoriesSel.addAll(flashCategories);
            }
        }
        val frm = FragmentMapa.newInstance(0, false, categoriesSel, catsParam.isNotEmpty(), tagsFiltro, articleFilter)
        val tx = fragmentManager.beginTransaction()
        tx.replace(R.id.frameLayout, frm)
        tx.addToBackStack("FragmentMapa")
        tx.commit()
    }

    fun showMainFragment() {
        // Resets the header: an empty title hides the title view, and updateMenuIcon runs inside
        // setSectionHeader.
        setSectionHeader(R.drawable.ic_menu_back_nosotros, "", true)
        // Clears every entry and leaves main as the single entry, which popBackStack and
        // onBackPressed treat as the root screen.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val frm = FragmentMain.newInstance()
        val tx = fragmentManager.beginTransaction()
        tx.replace(R.id.frameLayout, frm)
        tx.addToBackStack("FragmentMain")
        tx.commit()
    }

    /**
     * Actualiza el icono de la sección y el título de la cabecera.
     */
    fun setSectionHeader(iconRes: Int, title: String?, showSection: Boolean) {
        // An iconRes of 0 or less keeps the current section icon.
        if (iconRes > 0) {
            sectionIcon!!.setImageResource(iconRes)
        }
        // A null or empty title hides the title view. Any other title is parsed as HTML.
        if (TextUtils.isEmpty(title)) {
            titleView!!.setText("")
            titleView!!.setVisibility(View.GONE)
        } else {
            titleView!!.setText(Html.fromHtml(title))
            titleView!!.setVisibility(View.VISIBLE)
        }
        updateMenuIcon()
    }

    companion object Companion {
        /**
         * Static. Set in each onCreate, and getContext returns null until the first one runs.
         */
        private var appContext: Context? = null

        fun getContext(): Context? {
            return appContext
        }

        fun createIntent(context: Context, firstScreen: Boolean): Intent {
            val intent = Intent(context, ActivityMain::class.java)
            // Stored under "code", which handleIntentExtras reads: true sets pendingCodeScreen,
            // false sets pendingHomeScreen.
            intent.putExtra("code", firstScreen)
            return intent
        }
    }

    private fun handleIntentExtras(intent: Intent) {
        // Checked in order: about, map, category, then the code or home choice. The map and
        // category branches clear the other pending flags, so only one of them runs on resume.
        if (intent.getBooleanExtra("acercade", false)) {
            aboutOnly = true
            showAboutFragment()
        } else if (intent.getBooleanExtra("APP_OPEN_MAP", false)) {
            pendingCodeScreen = false
            aboutOnly = false
            pendingHomeScreen = false
            openMapOnResume = true;
            openCategoryOnResume = false;
        } else if (intent.getBooleanExtra("APP_OPEN_CATEGORY", false)) {
            pendingCodeScreen = false
            aboutOnly = false
            pendingHomeScreen = false
            openMapOnResume = false;
            openCategoryOnResume = true;
        } else {
            aboutOnly = false
            // An intent reaching this branch must carry extras, because getExtras is dereferenced
            // with !!.
            if (intent.getExtras()!!.getBoolean("code", false)) {
                pendingCodeScreen = true
            } else {
                pendingHomeScreen = true
            }
        }
    }

}
