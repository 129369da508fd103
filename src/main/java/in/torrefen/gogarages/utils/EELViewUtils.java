/*
 * Switches one parent ViewGroup among four states: content, loading, empty and error. The
 * constructor inflates the loading, empty and error include layouts, hides them, applies default
 * texts and appends them to the parent. Setters then change the texts, images and button listeners
 * on those overlays. The show methods set the visibility of all four views so that one is shown,
 * while setEmptyView hides them all. The content view is never added or removed here; only its
 * visibility is changed.
 */
package in.torrefen.gogarages.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.torrefen.gogarages.R;

/**
 * Use this class to initialise the include layout for Empty, Error and Loading layouts in activities
 * Create this class object in the Activity where you have used the includes
 * This class can also be used with Fragments where you have used the includes by passing the parent layout and content layout.
 */

public class EELViewUtils {

    /**
     * Taken from the parent layout, so inflation and string lookups use the parent's context.
     */
    Context mContext;
    ViewGroup mMainLayout;
    View mContentLayout;
    /**
     * Overlay roots created once in init and reused; every show method sets the visibility of each
     * of them.
     */
    View vLoading, vEmpty, vError;

    TextView tvLoadingText1, tvLoadingText2;
    ImageView ivEmptyImage, ivErrorIcon;
    TextView tvEmptyTitle, tvEmptySubtitle, tvErrorText1, tvErrorText2;
    Button btnEmptyButton, btnErrorButton;

    /**
     * Last text given to each setter; the one-argument button overloads reuse sEmptyButton and
     * sErrorButton.
     */
    String sLoadingText1, sLoadingText2, sEmptyTitle, sEmptySubtitle, sEmptyButton, sErrorText1, sErrorText2, sErrorButton;

    /**
     * Each construction adds three more children to mainLayout, so building a second instance for
     * the same parent leaves duplicate overlays in it.
     */
    public EELViewUtils(ViewGroup mainLayout, View contentLayout) {
        mContext = mainLayout.getContext();
        this.mMainLayout = mainLayout;
        this.mContentLayout = contentLayout;
        init();
    }

    private void init() {
        // Passing mMainLayout with attachToRoot false gives each view layout params for that
        // parent's type without attaching it; attaching happens only at the end of init.
        vLoading = LayoutInflater.from(mContext).inflate(R.layout.include_loading, mMainLayout, false);
        vEmpty = LayoutInflater.from(mContext).inflate(R.layout.include_empty, mMainLayout, false);
        vError = LayoutInflater.from(mContext).inflate(R.layout.include_error, mMainLayout, false);

        /* hide all layouts */
        vLoading.setVisibility(View.GONE);
        vEmpty.setVisibility(View.GONE);
        vError.setVisibility(View.GONE);

        /* initialise the views in include layouts */
        tvLoadingText1 = vLoading.findViewById(R.id.tvLoadingText1);
        tvLoadingText2 = vLoading.findViewById(R.id.tvLoadingText2);

        // findViewById returns null when an include layout lacks the id, and every setter checks
        // for null, so a missing view is skipped rather than causing a crash.
        ivEmptyImage = vEmpty.findViewById(R.id.ivEmptyImage);
        tvEmptyTitle = vEmpty.findViewById(R.id.tvEmptyTitle);
        tvEmptySubtitle = vEmpty.findViewById(R.id.tvEmptySubtitle);
        btnEmptyButton = vEmpty.findViewById(R.id.btnEmptyButton);

        ivErrorIcon = vError.findViewById(R.id.ivErrorIcon);
        tvErrorText1 = vError.findViewById(R.id.tvErrorText1);
        tvErrorText2 = vError.findViewById(R.id.tvErrorText2);
        btnErrorButton = vError.findViewById(R.id.btnErrorButton);

        // Only four defaults come from resources; sLoadingText2, sEmptyButton, sErrorText1 and
        // sErrorText2 are still null, so the calls below hide those views at start, and the
        // empty-state button stays GONE until it is given text.
        sLoadingText1 = mContext.getString(R.string.loading);
        sEmptyTitle = mContext.getString(R.string.no_data_title);
        sEmptySubtitle = mContext.getString(R.string.no_data_msg);
        sErrorButton = mContext.getString(R.string.retry);


        setLoadingText1(sLoadingText1);
        setLoadingText2(sLoadingText2);
        setEmptyTitle(sEmptyTitle);
        setEmptySubtitle(sEmptySubtitle);
        setEmptyButtonText(sEmptyButton, null);
        setErrorText1(sErrorText1);
        setErrorText2(sErrorText2);
        // The error button shows the retry text from the start, but with a null listener, so taps
        // do nothing until a listener is supplied.
        setErrorButtonText(sErrorButton, null);

        // Added after the parent's existing children, so in a stacking parent such as FrameLayout
        // they draw above the content.
        mMainLayout.addView(vLoading);
        mMainLayout.addView(vEmpty);
        mMainLayout.addView(vError);
    }

    /**
     * Null or empty text hides the line with GONE so it takes no space; any other text makes it
     * visible and shows it. The text is stored even when the line is hidden.
     */
    public void setLoadingText1(String text) {
        this.sLoadingText1 = text;
        if (tvLoadingText1 != null) {
            if (TextUtils.isEmpty(text))
                tvLoadingText1.setVisibility(View.GONE);
            else {
                tvLoadingText1.setVisibility(View.VISIBLE);
                tvLoadingText1.setText(sLoadingText1);
            }
        }
    }

    public void setLoadingText2(String text) {
        this.sLoadingText2 = text;
        if (tvLoadingText2 != null) {
            if (TextUtils.isEmpty(text))
                tvLoadingText2.setVisibility(View.GONE);
            else {
                tvLoadingText2.setVisibility(View.VISIBLE);
                tvLoadingText2.setText(sLoadingText2);
            }
        }
    }

    /**
     * Makes the image visible again even if setEmptyImageVisibility(false) hid it earlier.
     */
    public void setEmptyImage(int resId) {
        if (ivEmptyImage != null) {
            ivEmptyImage.setVisibility(View.VISIBLE);
            ivEmptyImage.setImageResource(resId);
        }
    }

    public void setEmptyImageVisibility(boolean isVisible) {
        if (ivEmptyImage != null) {
            ivEmptyImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setEmptyTitle(String title) {
        this.sEmptyTitle = title;
        if (tvEmptyTitle != null) {
            if (TextUtils.isEmpty(title))
                tvEmptyTitle.setVisibility(View.GONE);
            else {
                tvEmptyTitle.setVisibility(View.VISIBLE);
                tvEmptyTitle.setText(sEmptyTitle);
            }
        }
    }

    public void setEmptySubtitle(String subtitle) {
        this.sEmptySubtitle = subtitle;
        if (tvEmptySubtitle != null) {
            if (TextUtils.isEmpty(subtitle))
                tvEmptySubtitle.setVisibility(View.GONE);
            else {
                tvEmptySubtitle.setVisibility(View.VISIBLE);
                tvEmptySubtitle.setText(sEmptySubtitle);
            }
        }

    }

    public void setErrorImageVisibility(boolean isVisible) {
        if (ivErrorIcon != null) {
            ivErrorIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setErrorText1(String text) {
        this.sErrorText1 = text;
        if (tvErrorText1 != null) {
            if (TextUtils.isEmpty(text))
                tvErrorText1.setVisibility(View.GONE);
            else {
                tvErrorText1.setVisibility(View.VISIBLE);
                tvErrorText1.setText(sErrorText1);
            }
        }
    }

    public void setErrorText2(String text) {
        this.sErrorText2 = text;
        if (tvErrorText2 != null) {
            if (TextUtils.isEmpty(text))
                tvErrorText2.setVisibility(View.GONE);
            else {
                tvErrorText2.setVisibility(View.VISIBLE);
                tvErrorText2.setText(sErrorText2);
            }
        }
    }

    /**
     * Reuses the stored text, and the listener is attached only when that text is non-empty. On a
     * fresh instance sEmptyButton is null, so this hides the button and drops the listener; the
     * two-argument form with text is needed first.
     */
    public void setEmptyButtonText(View.OnClickListener listener) {
        setEmptyButtonText(sEmptyButton, listener);
    }

    public void setEmptyButtonText(String text, View.OnClickListener listener) {
        this.sEmptyButton = text;
        if (btnEmptyButton != null) {
            if (TextUtils.isEmpty(text))
                btnEmptyButton.setVisibility(View.GONE);
            else {
                btnEmptyButton.setVisibility(View.VISIBLE);
                btnEmptyButton.setText(sEmptyButton);
                btnEmptyButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * On a fresh instance the stored text is the retry string, so this attaches the listener
     * unless the error button text was cleared earlier.
     */
    public void setErrorButtonText(View.OnClickListener listener) {
        setErrorButtonText(sErrorButton, listener);
    }

    public void setErrorButtonText(String text, View.OnClickListener listener) {
        this.sErrorButton = text;
        if (btnErrorButton != null) {
            if (TextUtils.isEmpty(text))
                btnErrorButton.setVisibility(View.GONE);
            else {
                btnErrorButton.setVisibility(View.VISIBLE);
                btnErrorButton.setText(sErrorButton);
                btnErrorButton.setOnClickListener(listener);
            }
        }
    }

    /* Main layouts for Loading, Empty, error and content */

    public void showContentView() {
        // Each show method sets all four views explicitly, so the result does not depend on the
        // previous state.
        mContentLayout.setVisibility(View.VISIBLE);
        vLoading.setVisibility(View.GONE);
        vEmpty.setVisibility(View.GONE);
        vError.setVisibility(View.GONE);
    }

    public void showLoadingView() {
        mContentLayout.setVisibility(View.GONE);
        vLoading.setVisibility(View.VISIBLE);
        vEmpty.setVisibility(View.GONE);
        vError.setVisibility(View.GONE);
    }

    public void showEmptyView() {
        mContentLayout.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
        vEmpty.setVisibility(View.VISIBLE);
        vError.setVisibility(View.GONE);
    }

    public void showErrorView() {
        mContentLayout.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
        vEmpty.setVisibility(View.GONE);
        vError.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the show methods, this also hides the content, leaving none of the four views
     * visible.
     */
    public void setEmptyView() {
        mContentLayout.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
        vEmpty.setVisibility(View.GONE);
        vError.setVisibility(View.GONE);
    }
}
