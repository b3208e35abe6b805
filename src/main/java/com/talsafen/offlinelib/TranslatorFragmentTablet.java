/*
 * Tablet variant of the translator screen. It places the source-language, target-language and
 * topic spinners and a swap button in a custom action bar view, and routes fullscreen, swipe and
 * orientation handling through that bar. The inherited spinner and swap-button fields are filled
 * by createCustomView, so the custom view must be inflated before anything reads them; both
 * onInitUI and RebuildActionBar call it first. Fullscreen state is not stored in a field but read
 * from whether the action bar is showing. On an orientation change the whole layout is
 * re-inflated, the bar rebuilt and initialization rerun, and then fullscreen, the current history
 * item and the FAB are restored.
 */
package com.talsafen.offlinelib;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.Slid;

public class TranslatorFragmentTablet extends TranslatorFragment {

    /**
     * Returns false when the action bar has no custom view, or when its custom view lacks the
     * input-direction spinner.
     */
    private boolean isActionBarCustomViewExist() {

        View customView = getActionBar().getCustomView();
        if (customView == null)
            return false;

        View spinTopic = customView.findViewById(R.id.spinnerInDir);
        if ( spinTopic == null )
            return false;

        return true;
    }

    /**
     * Rebuilds the custom bar, re-enables spinner listeners and refreshes the menu. A background
     * thread then calls getConnector and, once it returns, posts updateDirsAndTopics to the UI
     * thread, so the spinners are filled only after the connector is obtained. If getConnector
     * throws, the exception is caught and the spinners are left unfilled.
     */
    private void RebuildActionBar( boolean updateParams ) {
        createCustomView();
        setEnableSpinnersListener( true );
        invalidateOptionsMenu();
        new Thread(new Runnable() {
            public void run() {
                try {
                    getConnector();
                    runOnUiThread( //write to activities UI-thread message queue
                            new Runnable(){
                                @Override
                                public void run() {
                                    updateDirsAndTopics();
                                }});
                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Clears the fragment's root view group and inflates the main layout into it, so the resources
     * for the current orientation are applied. Views looked up before this call are no longer part
     * of the screen.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        inflater.inflate(R.layout.main, viewGroup);
    }

    private void createCustomView() {

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setDisplayShowTitleEnabled( false );
        LayoutInflater inflator = (LayoutInflater)getSystemService( "layout_inflater" );

        View actionBarView = inflator.inflate(R.layout.dir_toolbar_content, null );

        actionBar.setDisplayShowCustomEnabled( false );
        actionBar.setDisplayShowCustomEnabled( true );
        actionBar.setCustomView( actionBarView );

        // Layout params exist only after setCustomView attaches the view. Widening them to
        // MATCH_PARENT lets the spinner row fill the bar.
        Toolbar pp = (Toolbar) actionBarView.getParent();

        ViewGroup.LayoutParams lp = actionBarView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        actionBarView.setLayoutParams(lp);

        // These getters search the custom view set just above and attach click listeners, so they
        // must run after setCustomView. The inherited fields then refer to the widgets of the
        // current bar.
        spinnerInDir = getSpinnerInDir();
        spinnerOutDir = getSpinnerOutDir();
        spinnerTpl = getSpinnerTopics();
        ibSwap = getSwapButton();
    }

    /**
     * Landscape fullscreen hides the action bar, the source layout and the FAB, then pins the
     * result layout to the parent's left edge with zero margins. Hiding the bar is also what makes
     * isTrgFullScreen report true.
     */
    private void setTrgFullScreenLand( boolean fullScreen ) {

        View layoutSrc = findViewById( R.id.layoutSrc );
        View layoutFab = findViewById( R.id.layoutFab );

        if( fullScreen ) {
            getActionBar().hide();
            layoutSrc.setVisibility( View.GONE );
            layoutFab.setVisibility( View.GONE );

        } else {
            getActionBar().show();
            layoutSrc.setVisibility( View.VISIBLE );
            layoutFab.setVisibility( View.VISIBLE );
        }

        View layoutRes = findViewById(R.id.layoutResult );

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)layoutRes.getLayoutParams();
        if( fullScreen ) {
            rp.setMargins(0, 0, 0, 0);
            rp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
            layoutRes.setLayoutParams(rp);
        } else {
            // An anchor of 0 removes the rule. The margins zeroed on entry are not restored in
            // this method.
            rp.addRule( RelativeLayout.ALIGN_PARENT_LEFT, 0 );
            layoutRes.setLayoutParams(rp);
        }
    }

    /**
     * Portrait counterpart of the landscape method. It differs only in aligning the result layout
     * to the parent's top edge.
     */
    private void setTrgFullScreenPort( boolean fullScreen) {
        View layoutSrc = findViewById( R.id.layoutSrc );
        View layoutFab = findViewById( R.id.layoutFab );

        if( fullScreen ) {
            getActionBar().hide();
            layoutSrc.setVisibility( View.GONE );
            layoutFab.setVisibility( View.GONE );

        } else {
            getActionBar().show();
            layoutSrc.setVisibility( View.VISIBLE );
            layoutFab.setVisibility( View.VISIBLE );
        }

        View layoutRes = findViewById(R.id.layoutResult );

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)layoutRes.getLayoutParams();
        if( fullScreen ) {
            rp.setMargins(0, 0, 0, 0);
            rp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
            layoutRes.setLayoutParams(rp);
        } else {
            rp.addRule( RelativeLayout.ALIGN_PARENT_TOP, 0 );
            layoutRes.setLayoutParams(rp);
        }
    }


    /**
     * The closed spinner uses the action-bar item layout, while drop-down rows use the platform's
     * simple spinner item.
     */
    @Override
    protected ToolbarSpinnerAdapter CreateSrcSpinnerAdapter() {
        ToolbarSpinnerAdapter adapter = new ToolbarSpinnerAdapter( getActivity(), R.layout.toolbar_spinner_item_actionbar );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_item );
        return adapter;
    }

    @Override
    protected ToolbarSpinnerAdapter CreateTopicsSpinnerAdapter(){
        // Uses the topics adapter subclass with the platform simple item for the closed view; no
        // drop-down resource is set here.
        ToolbarSpinnerAdapter adapter = new ToolbarTopicsSpinnerAdapter( getActivity(), android.R.layout.simple_spinner_item );
        return adapter;
    }


    @Override
    protected ToolbarSpinnerAdapter CreateTrgSpinnerAdapter(){
        // Configured the same way as the source adapter, so both direction spinners look alike.
        ToolbarSpinnerAdapter adapter = new ToolbarSpinnerAdapter( getActivity(), R.layout.toolbar_spinner_item_actionbar );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_item );
        return adapter;
    }

    @Override
    protected void ToggleTrgFullScreen( boolean fullScreen ) {
        super.ToggleTrgFullScreen( fullScreen );
    }

    @Override
    protected int getSourceViewBgColor() {
        return R.color.translation_fragment_background;
    }

    /**
     * Finds the spinner in the current custom view and makes the arrow image next to it open the
     * spinner via performClick. A custom view must already be set, which createCustomView
     * guarantees. A new listener is attached on every call.
     */
    @Override
    protected Spinner getSpinnerInDir() {
        final Spinner spn = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinnerInDir);
        ImageView iv = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerInDir);
        if( iv != null ) {
            iv.setOnClickListener(new View.OnClickListener()  {
                public void onClick(View v) {
                    spn.performClick();
                }
            });
        }
        return spn;
    }

    @Override
    protected Spinner getSpinnerOutDir() {
        // Same pattern as the input spinner, using the output spinner and its arrow image.
        final Spinner spn = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinnerOutDir);
        ImageView iv = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerOutDir);
        if( iv != null )
            iv.setOnClickListener(new View.OnClickListener()  {
                public void onClick(View v) { spn.performClick(); }});
        return spn;
    }

    protected Spinner getSpinnerTopics(){
        // Same lookup for the topic spinner, which is reached only through createCustomView here.
        final Spinner spn = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinnerTpl);
        ImageView iv = (ImageView) getActionBar().getCustomView().findViewById(R.id.buttonSpinerTpl);
        if( iv != null )
            iv.setOnClickListener(new View.OnClickListener()  {
                public void onClick(View v) { spn.performClick(); }});
        return spn;
    }

    @Override
    protected ImageButton getSwapButton() {

        // Clicks on the swap button are delegated to onSwapDirection. The method returns null when
        // the custom view has no swap button.
        ImageButton ibut = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageSwap);
        if(ibut != null)
        ibut.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View view) {onSwapDirection( view ); } } );
        return ibut;
    }

    @Override
    protected int getTargetViewBgColor() {
        return R.color.translation_fragment_edittext_background;
    }

    /**
     * On tablets, highlighting the source means showing or hiding the FAB.
     */
    @Override protected  void        highlightSource( Boolean isHighlight ) {
        showFAB( isHighlight );
    }

    /**
     * The history buffer is cleared immediately. The result card then slides out to the left over
     * 500 ms, and the text fields are cleared only when the animation ends, so the text stays
     * visible during the slide.
     */
    @Override   protected void      onSwipeLeft() {

        clearHistoryBuf();
        View shView = findViewById(R.id.cvTrg);

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.out_left );
        anim.setDuration(500);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearTextFields( true );
            }
        });

        shView.startAnimation(anim);
    }

    /**
     * Does nothing when there is no next history element. Otherwise the card slides out to the
     * right, the element is shown when that animation ends, and the card then slides in from the
     * left. The inner listener takes no action.
     */
    @Override   protected void      onSwipeRight() {
        final HistoryElement he = getNextHistoryElement();
        if( he == null )
            return;

        final View shView = findViewById(R.id.cvTrg);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.out_right );
        anim.setDuration(500);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showHistoryItem( he, -1 );

                Animation lanim = AnimationUtils.loadAnimation(getContext(), R.anim.in_left );
                lanim.setDuration(500);

                lanim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });

                shView.startAnimation(lanim);
            }
        });

        shView.startAnimation(anim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public void onHiddenChanged( boolean hidden ) {
        super.onHiddenChanged( hidden );
    }

    @Override
    public void onAppConnected() {

    }

    @Override
    protected void onSetActiveCard(ActiveCard card) {

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onInitUI( Bundle savedInstanceState) {
        // If the data-location check fails, initialization stops there. The dialog listener
        // retries onInitUI with no saved state when a button is pressed.
        if( !( (PMTProjActivityBase) getActivity()).checkDataLocation( new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onInitUI( null );
                    }}) ) return;
        // The custom view is created before the parent initializes, so the spinner fields are set
        // when it uses them. updateActionBar(true) then rebuilds the bar again and starts the
        // background spinner load.
        createCustomView();
        super.onInitUI( savedInstanceState );
        updateActionBar(true);
        updateSpinners();
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setActionMode(ActionMode actionMode) {
    }

    @Override
    protected void setTrgFullScreen( boolean fullScreen ) {
        // trg fullscreen to different views
        int orientation = getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, takes the landscape path.
        boolean isPorrtarint = ( orientation == Configuration.ORIENTATION_PORTRAIT );
        if( isPorrtarint ) {
            setTrgFullScreenPort( fullScreen );
        } else {
            setTrgFullScreenLand(fullScreen);
        }

        ImageView iv = (ImageView) findViewById(R.id.ibShowTrans);
        // The show-translation icon switches between its collapse and show images to match the new
        // state.
        iv.setImageResource(fullScreen ? R.drawable.result_collapse : R.drawable.result_show);
    }

    @Override
    protected boolean    isTrgFullScreen() {
        // Fullscreen is inferred only from the action bar being hidden, so hiding the bar for any
        // other reason would also read as fullscreen.
        return !getActionBar().isShowing();
    }

    @Override protected void startTutorial() {
        ((PMTProjActivityBase)getActivity()).startTutorial();
    }

    protected boolean isNeedWebViewScroll() {
        return true;
    }

    @Override
    public void updateActionBar( boolean updateToDefault ) {
        // A false argument defers to the parent's handling. A true argument rebuilds the tablet
        // custom bar and reloads directions and topics.
        if(!updateToDefault) {
            super.updateActionBar(updateToDefault);
            return;
        }

        RebuildActionBar( true );
    }

    protected void  updateSpinners() {
        // Applies the translator toolbar colour to the spinner backgrounds and the active text
        // colour to their labels, then switches the swap image to its active icon if present.
        int color = R.color.tb_color_translator;
        int actColor = R.color.dir_toolbar_active_text_color;
        setSpinnersBgColor(color);
        setSpinnersTextColor(actColor);
        ImageView iv = (ImageView) getActionBar().getCustomView().findViewById(R.id.imageSwap);
        if( iv != null )
            iv.setImageResource(R.drawable.reverse2_active);
    }

    protected void      updatePhoto( int nLangId ) {
        // The photo button is shown only when photo input is supported in general and for the
        // given language. Nothing happens when the button is absent.
        if( ibPhoto != null )
            ibPhoto.setVisibility(isPhotoSupported() && isPhotoLangSupported( Slid.FromId( nLangId ) ) ? View.VISIBLE : View.GONE);
    }

    public void  setOrientationBtn()
    {
        // Does nothing when the fragment is hidden or the data-location check fails.
        if( !isVisible() ) return;
        if( !((PMTProjActivityBase) getActivity()).checkDataLocation() ) return;

        // State is captured before re-inflation discards the current views. A history element is
        // kept only when both the edit text and the target HTML are non-empty.
        HistoryElement curHe =  getEditText().length() > 0 && !getTargetHtm().isEmpty() ? getCurHistoryElement( ) : null;
        boolean isFabShow = findViewById(R.id.layoutFab).getVisibility() == View.VISIBLE;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup viewGroup = (ViewGroup) getView();
        populateViewForOrientation(inflater, viewGroup);
        RebuildActionBar( false );
        onInitUI( null );

        // RebuildActionBar does not show the bar, so a bar hidden by fullscreen stays hidden.
        // Re-applying fullscreen here restores the layout changes on the newly inflated views.
        if( isTrgFullScreen() ) {
            setTrgFullScreen( true );
        }
        if( curHe != null ) {
            showHistoryItem( curHe, -1);
        }
        // Restores the FAB visibility captured before re-inflation, overriding whatever onInitUI
        // set.
        showFAB( isFabShow );
    }


}
