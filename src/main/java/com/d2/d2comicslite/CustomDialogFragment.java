/*
 * Shows a confirm dialog with a title, a message, confirm and close buttons, and up to two server
 * banners under them. A newInstance factory stores the listener, texts and banner flag in fields.
 * onCreateDialog inflates the layout, sizes the banners, wires the buttons and, if bannerShow is
 * set, calls doLoadBanner. That request's onSuccess callback parses the response into bannerItems,
 * and onComplete inflates one view per banner into banner_container and starts each image
 * download. Tapping a button or a banner reports to the listener and dismisses the dialog.
 * apiThread is the shared request handle: a new load replaces it, and onDestroyView stops it.
 */
package com.d2.d2comicslite;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogFragment extends DialogFragment {
    private static final String TAG = CustomDialogFragment.class.getSimpleName();

    String title, message;
    /**
     * When true, onCreateDialog starts the banner request. Every factory except the four-argument
     * one sets it to true.
     */
    boolean bannerShow;
    int banner_height;
    int banner_height2;
    int banner_width;

    D2Thread apiThread = null;
    LinearLayout banner_container = null;
    /**
     * Filled by the request's onSuccess and read by its onComplete; each item already carries the
     * pixel size computed in onCreateDialog.
     */
    List<BannerItem> bannerItems;

    private static final String ARG_DIALOG_MAIN_MSG = "dialog_main_msg";
    private CustomDialogFragmentListener listener;
    private String mMainMsg;

    /**
     * Each factory sets fields directly on the new instance instead of using an arguments Bundle;
     * the listener may be left null, and then button taps only dismiss.
     */
    public static CustomDialogFragment newInstance(CustomDialogFragmentListener listener) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.listener = listener;
        fragment.bannerShow = true;
        return fragment;
    }

    public static CustomDialogFragment newInstance(String message, CustomDialogFragmentListener listener) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.listener = listener;
        fragment.message = message;
        fragment.bannerShow = true;
        return fragment;
    }

    /**
     * Only this factory lets the caller turn banners off and supply a title.
     */
    public static CustomDialogFragment newInstance(boolean bunnerShow, String title, String message, CustomDialogFragmentListener listener) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.listener = listener;
        fragment.title = title;
        fragment.message = message;
        fragment.bannerShow = bunnerShow;
        return fragment;
    }

    public static CustomDialogFragment newInstance() {
        CustomDialogFragment fragment = new CustomDialogFragment();
        fragment.bannerShow = true;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mMainMsg is filled only when a caller has set an arguments Bundle; the factories above
        // set none.
        if (getArguments() != null) {
            mMainMsg = getArguments().getString(ARG_DIALOG_MAIN_MSG);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Stops any pending banner request and clears the handle before the dialog's views go
        // away.
        if (apiThread != null) {
            apiThread.doStop();
            apiThread = null;
        }
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_buy_content, null);

        builder.setView(v);

        Dialog dialog = builder.create();
        // A transparent window background lets the inflated layout draw its own background without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap outside does not close the dialog; only the two buttons, a banner or a back press
        // do. A back press calls no listener method.
        dialog.setCanceledOnTouchOutside(false);

        banner_container = (LinearLayout) v.findViewById(R.id.banner_container);

        bannerItems = new ArrayList<BannerItem>();

        int screenWidth = ((D2App)getContext().getApplicationContext()).screenWidth;

        // Banners are 235dp wide, converted to pixels, with the height a fixed fraction of the
        // width. For example, a width of 470 px gives 470 × 0.34325397 ≈ 161.3, which truncates to
        // 161 px.
        banner_width = (int) D2Util.dipToPixels(getContext(), (float) 235);
        D2Util.debug("" + banner_width);
        banner_height = (int) (banner_width * 0.34325397f);
        banner_height2 = (int) (banner_width * 0.34325397f);


        final TextView check = (TextView) v.findViewById(R.id.check);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPositive();
                dismiss();
            }
        });

        final TextView close = (TextView) v.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onNegative();
                dismiss();
            }
        });

        TextView txt = (TextView) v.findViewById(R.id.buy_dialog_message);
        // A null or empty message leaves the text blank, and a null or empty title falls back to
        // "확인" below.
        if(message==null || message.isEmpty()){
            txt.setText("");
        }else {
            txt.setText("" + message);
        }

        TextView title = (TextView) v.findViewById(R.id.buy_dialog_title);
        if(this.title==null || this.title.isEmpty()){
            title.setText("확인");
        }else {
            title.setText("" + this.title);
        }


        bannerItems.clear();
        banner_container.removeAllViews();

        if(bannerShow){
            // The arguments passed here are fixed; the request's requestType parameter comes from
            // D2App, not from the first argument.
            doLoadBanner("1", 64, 1);
        }


        return dialog;
    }

    /**
     * Builds and starts one GET request for banner data. Its callbacks first fill bannerItems,
     * then render them, or show an alert on failure.
     */
    public void doLoadBanner(final String request_type, int comics_idx, int episode_idx) {
        // Stops the previous request first, so only one request at a time can add banners to the
        // dialog.
        if (apiThread != null)
            apiThread.doStop();

        String str_is_adult = "false";

        boolean use_cipher = true;
        apiThread = new D2Thread(getContext(), new Handler(), use_cipher, D2Thread.HttpMethod.GET, "/api/ComicsList/ViewerBannerPopup", true);
        apiThread.addParameter("requestType", ((D2App)getActivity().getApplicationContext()).requestType);
        apiThread.addParameter("comicsIdx", comics_idx + "");
        apiThread.addParameter("episodeIdx", episode_idx + "");
        // The isAdult parameter is always sent as "false".
        apiThread.addParameter("isAdult", str_is_adult);

        apiThread.setListener(new D2Thread.OnD2APIListener() {
            @Override
            public void onNetworkCheck(String errorMessage) {

            }

            @Override
            public void onSuccess(int statusCode, String responseString, String response, HttpResponse _res) {
                // JSON 파싱
                try {
                    // A null body is skipped, which leaves bannerItems empty, so onComplete then
                    // adds no views.
                    if (response != null) {
                        JSONArray res = new JSONArray(response);

                        for (int i = 0; i < res.length(); i++) {
                            // Only entries 0 and 1 are kept; for a five-element array, the loop
                            // breaks at i = 2.
                            if (i > 1)
                                break;

                            JSONObject json = res.getJSONObject(i);

                            BannerItem banner = new BannerItem();

                            if (!json.isNull("LINKURL"))
                                banner.url = json.optString("LINKURL");

                            // A missing or null key leaves the banner field at its default. A
                            // value such as "12a" fails parseInt, and the error is ignored, so the
                            // field also keeps its default.
                            if (!json.isNull("LINK_COMICIDX")) {
                                try {
                                    banner.index = Integer.parseInt(json.optString("LINK_COMICIDX"));
                                } catch (NumberFormatException e) {
                                }
                            }

                            if (!json.isNull("LINK_EPISODEIDX")) {
                                try {
                                    banner.episodeId = Integer.parseInt(json.optString("LINK_EPISODEIDX"));
                                } catch (NumberFormatException e) {
                                }
                            }

                            if (!json.isNull("IMAGEPATH"))
                                banner.imageUrl = json.optString("IMAGEPATH");

                            // Falls back to "A" when bannerType is absent.
                            banner.bannerType = json.optString("bannerType", "A");

                            banner.width = banner_width;
                            banner.height = banner_height;

                            bannerItems.add(banner);
                        }
                    }

                } catch (JSONException e) {
                    //Exception
                    ((D2App) getContext().getApplicationContext()).showAlert(getContext(), "json Exception", e.toString());
                }
            }

            @Override
            public void onFail(int statusCode, String responseString, String response) {
                // For example, status 500 with responseString "Server Error" and body "x" shows
                // "(500)Server Error\nx"; a null body drops the second line.
                String msg = responseString;
                if (response != null)
                    msg += "\n" + response;

                //error message
                ((D2App) getContext().getApplicationContext()).showAlert(getContext(), "에러", "(" + statusCode + ")" + msg);
            }

            @Override
            public void onComplete(boolean error, String message) {
                // If the fragment is no longer attached, getContext() returns null, so the
                // callback returns before it inflates any views or shows an alert.
                if (getContext() == null)
                    return;

                if (error == false) {
                    LayoutInflater inflater;
                    // One params object serves every banner view, because they all use the same
                    // 10dp top margin and horizontal centring.
                    final LinearLayout.LayoutParams layoutParamsp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsp.setMargins(0, (int) D2Util.dipToPixels(getContext(), 10), 0, 0);
                    layoutParamsp.gravity = Gravity.CENTER_HORIZONTAL;

                    for(int i = 0; i< bannerItems.size(); i++) {
                        BannerItem banner = bannerItems.get(i);

                        // A banner without an image URL gets no view, but it stays in bannerItems.
                        if (banner.imageUrl == null)
                            continue;

                        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View v = inflater.inflate(R.layout.view_banner_item, null);
                        v.setLayoutParams(layoutParamsp);

                        final ImageView image = (ImageView) v.findViewById(R.id.tail_banner);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(banner.width, banner.height);
                        image.setLayoutParams(lp);

                        // The BannerItem is stored as the view's tag, so the shared click handler
                        // can recover which banner was tapped.
                        image.setTag(banner);
                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BannerItem banner = (BannerItem) v.getTag();

                                // With no listener, a banner tap does nothing and the dialog stays
                                // open.
                                if (listener != null && banner != null) {
                                    listener.onDialogBanner(banner);
                                    dismiss();
                                }
                            }
                        });

                        banner_container.addView(v);

                        {
                            String imageUrl = banner.imageUrl;

                            DownloadManager.doDownload2(new Handler(), imageUrl, image, image.getWidth(), image.getHeight(), false);
                        }
                    }
                } else {
                    //error message
                    ((D2App) getContext().getApplicationContext()).showAlert(getContext(), "Exception", message);
                }
            }
        });
        apiThread.start();
    }

    /**
     * onPositive follows the confirm tap, onNegative follows the close tap, and onDialogBanner
     * follows a banner tap; the dialog dismisses after each one.
     */
    public interface CustomDialogFragmentListener {
        void onPositive();

        void onNegative();
        void onDialogBanner(BannerItem banner);
    }
}
