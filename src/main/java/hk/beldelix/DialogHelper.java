/*
 * Builds and shows the app's pop-up dialogs: a server-driven notice, a version-range prompt that
 * opens a link or exits the app, a prompt that opens registration, a web page or a QR scanner, two
 * consent prompts for a social feature, and a login prompt. Each public method inflates its own
 * layout into a new Dialog with R.style.AwardDialog, wires click handlers that dismiss, start
 * activities or forward to a DialogClickListener, then shows the dialog and sizes its window. No
 * state is kept between calls. Most methods cast the Context to Activity, so callers must pass an
 * Activity.
 */
package hk.beldelix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.AppConfig;
import hk.welrolor.TaskParams;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper with no fields; every call builds a fresh Dialog and a fresh view tree.
 */
public class DialogHelper {

    /**
     * Handler for buttons the helper does not dismiss itself; it receives the dialog so the caller
     * decides whether and when to close it.
     */
    public interface DialogClickListener {

        void onClick(Dialog dialog, View view);
    }

    /**
     * Shows a notice whose text comes from "content" and whose header image comes from "coverUrl";
     * missing keys read as empty strings through optString. Any exception while building,
     * including the Activity cast failing, is printed and no dialog is shown.
     */
    public static void showMaintenanceDialog(Context context, JSONObject jsonObject) {
        try {
            final Dialog dialog = new Dialog(context, R.style.AwardDialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            final View addBabyView = inflater.inflate(R.layout.dialog_app_maintenance, null);
            dialog.setContentView(addBabyView);
            // Outside taps and the back key are both disabled, so the action button and the close
            // icon below are the only ways to dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            View contentLayout = addBabyView.findViewById(R.id.maintenance_content_layout);
            contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));

            TextView contentTv = addBabyView.findViewById(R.id.maintenance_content_tv);
            contentTv.setText(jsonObject.optString("content"));


            RoundCornerImageView topImg = addBabyView.findViewById(R.id.maintenance_top_img);
            // Only the two top corners are rounded, with the same 8 dp radius the content card
            // background uses.
            topImg.setRounds(DensityUtils.dpToPx(context, 8.0F));
            topImg.setLeftUp(true);
            topImg.setRightUp(true);
            ImageLoaderHelper.displayDefault(jsonObject.optString("coverUrl"), topImg);

            TextView updateTv = addBabyView.findViewById(R.id.maintenance_tv);
            updateTv.setBackground(ShapeDrawables.createColorGradient(new int[]{0xFF68CEFF, 0xFF4C92F2},ShapeDrawables.buildCornerRadii(context, 50, ShapeDrawables.CornerStyle.ALL)));
            updateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            ImageView closeImg = addBabyView.findViewById(R.id.maintenance_close_img);
            closeImg.setVisibility(View.VISIBLE);
            closeImg.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#80ffffff"), 50));
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // The show is deferred 500 ms on a Handler bound to the calling thread's Looper, so
            // this must run on a thread with a Looper, normally the main thread. The finishing
            // check is made now, not when the Runnable fires.
            if (!((Activity) context).isFinishing()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.show();
                    }
                }, 500);
            }

            // Window width is 330 dp converted to pixels, centred; it is applied right away,
            // before the delayed show.
            AndroidUtils.setDialogWindowParams(dialog, context, DensityUtils.dpToPx(context, 330.0F), Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the first entry of "versions" whose range contains the installed version code and uses
     * its text, link and "must" flag. If the entry's "must" is true, the dialog cannot be
     * cancelled and the close icon exits the app. Exceptions while building are printed and no
     * dialog appears.
     */
    public static void showUpdateDialog(Context context, JSONObject jsonObject) {
        try {
            final Dialog dialog = new Dialog(context, R.style.AwardDialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            final View addBabyView = inflater.inflate(R.layout.dialog_app_update, null);
            dialog.setContentView(addBabyView);
            // These two calls only set a starting value; both are overwritten from the chosen
            // version entry further down.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            View contentLayout = addBabyView.findViewById(R.id.update_content_layout);
            contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));

            RoundCornerImageView topImg = addBabyView.findViewById(R.id.update_top_img);
            topImg.setRounds(DensityUtils.dpToPx(context, 8.0F));
            topImg.setLeftUp(true);
            topImg.setRightUp(true);
            ImageLoaderHelper.displayDefault(jsonObject.optString("coverUrl"), topImg);

            TextView updateTv = addBabyView.findViewById(R.id.update_tv);
            updateTv.setBackground(ShapeDrawables.createColorGradient(new int[]{0xFFEF9420, 0xFFE88406},ShapeDrawables.buildCornerRadii(context, 50, ShapeDrawables.CornerStyle.ALL)));


            String linkUrl = "";
            String contentStr = null;
            boolean isMust = false;
            // Example: with version code 42 and entries {1..40}, {41..50, must=true}, {30..60},
            // the second entry is taken and the third is ignored because matched is already true.
            // With no match, contentStr stays null, linkUrl stays empty and the dialog is
            // cancelable.
            JSONArray jsonArray = jsonObject.optJSONArray("versions");
            int versionCode = AndroidUtils.getVersionCode(context);
            boolean matched = false;
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!matched) {
                        // An element that is not an object gives null here, the next call throws,
                        // and the outer catch prints it, so no dialog is shown.
                        JSONObject versionEntry = jsonArray.optJSONObject(i);
                        // A missing bound reads as 0 through optInt. An entry without
                        // "androidMaxVersion" therefore matches only version code 0.
                        int androidMinVersion = versionEntry.optInt("androidMinVersion");
                        int androidMaxVersion = versionEntry.optInt("androidMaxVersion");
                        if(versionCode>=androidMinVersion&&versionCode<=androidMaxVersion){
                            isMust = versionEntry.optBoolean("must");
                            contentStr = versionEntry.optString("content");
                            linkUrl = versionEntry.optString("link");
                            matched = true;
                        }
                    }
                }
            }
            // Effectively final copies are required because the anonymous listeners capture these
            // values and the originals are reassigned inside the loop.
            String finalLinkUrl = linkUrl;
            updateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog stays open after the link is opened. If starting the viewer
                    // fails, for example on an empty link, the exception is printed and nothing
                    // else happens.
                    try{
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(finalLinkUrl));
                        context.startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            // A required update blocks both outside taps and the back key, leaving the close icon,
            // which then exits the app.
            dialog.setCanceledOnTouchOutside(!isMust);
            dialog.setCancelable(!isMust);

            TextView contentTv = addBabyView.findViewById(R.id.update_content_tv);
            contentTv.setText(contentStr);



            boolean finalIsMust = isMust;
            ImageView closeImg = addBabyView.findViewById(R.id.update_close_img);
            closeImg.setVisibility(View.VISIBLE);
            closeImg.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#80ffffff"), 50));
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!finalIsMust){
                        dialog.dismiss();
                    }else{
                        CalberioApp.getInstance().exitApp();
                    }
                }
            });

            if (!((Activity) context).isFinishing()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.show();
                    }
                }, 500);
            }

            AndroidUtils.setDialogWindowParams(dialog, context, DensityUtils.dpToPx(context, 330.0F), Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable prompt immediately, without a finishing check. None of the three action
     * buttons dismisses it, so it stays open behind the activity each one starts.
     */
    public static void showOpenSchoolDialog(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View addBabyView = inflater.inflate(R.layout.dialog_open_school, null);
        TextView contentTv = addBabyView.findViewById(R.id.tv_school_explain);
        // LinkMovementMethod makes any link spans in the explanation text respond to taps.
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.setContentView(addBabyView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Window width is 260 dp in pixels, applied after show().
        AndroidUtils.setDialogWindowParams(dialog, context, DensityUtils.dpToPx(context, 260.0F), Gravity.CENTER);


        View closeView = addBabyView.findViewById(R.id.img_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        //已申请关联关系
        View relView = addBabyView.findViewById(R.id.tv_relation);
        relView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ParentRegisterActivity.class);
                // The extras "type_tag" and "title" are read by ParentRegisterActivity; the value
                // 5 is passed through unchanged.
                intent.putExtra("type_tag",5);
                intent.putExtra("title",context.getString(R.string.bind_add_child_account));
                context.startActivity(intent);
            }
        });

        //加入/申请开通
        View applyView = addBabyView.findViewById(R.id.tv_apply);
        applyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url","https://school.example/html/teacher_apply.html");
                ((Activity) context).startActivity(intent);
            }
        });

        View qrView = addBabyView.findViewById(R.id.tv_qr_code);
        qrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP removes any activities above an existing capture activity in the task
                // instead of stacking a second one.
                Intent intent = new Intent(context, MipcaActivityCapture.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getNotice", true);
                ((Activity) context).startActivityForResult(intent,1005);
            }
        });
        qrView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a cancelable message dialog and returns it so the caller can dismiss it later. The
     * confirm button and the close icon only forward to their listeners and never dismiss on their
     * own. With a null listener, that button does nothing, and only an outside tap or the back key
     * closes the dialog.
     */
    public static Dialog showOpenSocialDialog(final Context context, String msg, final boolean showOpenCommunity, final DialogClickListener listener,final DialogClickListener closeListener) {
        final Dialog dialog = new Dialog(context, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View addBabyView = inflater.inflate(R.layout.dialog_open_social, null);

        TextView textView = (TextView) addBabyView.findViewById(R.id.textView2);
        textView.setText(msg);

        TextView certainButton = (TextView) addBabyView.findViewById(R.id.certain_button);
        certainButton.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#E99D3D"), 3));

        TextView termsTv = (TextView) addBabyView.findViewById(R.id.terms_tv);
        // setFlags replaces the whole flag set, which clears anti-aliasing. That is why it is
        // turned back on in the next call.
        termsTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsTv.getPaint().setAntiAlias(true);
        addBabyView.findViewById(R.id.terms_tv).setOnClickListener(view -> onTermsClick(context, view));

        // The same button is labelled either as the community-opening action or as a plain
        // confirm; its click behaviour is identical either way.
        if(showOpenCommunity) {
            certainButton.setText(R.string.daily_open_community);
        }else {
            certainButton.setText(R.string.confirm);
        }
        dialog.setContentView(addBabyView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Window width is 280 dp in pixels, centred, applied after show().
        AndroidUtils.setDialogWindowParams(dialog, context, DensityUtils.dpToPx(context, 280.0F), Gravity.CENTER);

        addBabyView.findViewById(R.id.img_close).setOnClickListener(view -> notifyClose(closeListener, dialog, view));

        addBabyView.findViewById(R.id.certain_button).setOnClickListener(view -> notifyConfirm(listener, dialog, view));

        return dialog;
    }

    /**
     * Forwards a confirm click only when a listener was supplied; a null listener turns the click
     * into a no-op.
     */
    private static void notifyConfirm(DialogClickListener listener, Dialog dialog, View view) {
        if (listener != null) {
            listener.onClick(dialog, view);
        }
    }

    /**
     * Same null-guarded forwarding as notifyConfirm, used for the close icon's listener.
     */
    private static void notifyClose(DialogClickListener listener, Dialog dialog, View view) {
        if (listener != null) {
            listener.onClick(dialog, view);
        }
    }

    /**
     * Opens the terms page in WebViewActivity, choosing AppConfig.systemUrl for a Chinese locale
     * and systemEnUrl otherwise, with the terms string as title.
     */
    private static void onTermsClick(Context context, View view) {
        Intent intent = new Intent(context, WebViewActivity.class);
        if (TaskParams.isChineseLocale(context)) {
            intent.putExtra("url", AppConfig.systemUrl);
        } else {
            intent.putExtra("url", AppConfig.systemEnUrl);
        }
        intent.putExtra("title", context.getString(R.string.daily_terms));
        context.startActivity(intent);
    }


    /**
     * Full-screen consent dialog. The confirm button reaches the listener only when the checkbox
     * is ticked. The close icon dismisses directly, and the separate close button only forwards to
     * closeListener. Neither listener call dismisses the dialog.
     */
    public static void showOpenSocialNewDialog(final Context context, final DialogClickListener listener,final DialogClickListener closeListener) {
        final Dialog dialog = new Dialog(context, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View addBabyView = inflater.inflate(R.layout.dialog_open_social_new, null);

        TextView textView = (TextView) addBabyView.findViewById(R.id.textView2);
        // Five string resources are joined into HTML. The empty paragraph tags add vertical gaps
        // before the two coloured segments, and Html.fromHtml turns the font tags into colour
        // spans.
        textView.setText(Html.fromHtml(context.getString(R.string.daily_open_disable_1)
                +"<p></p><font color='#E99D3D'>"
                +context.getString(R.string.daily_open_disable_2)+"</font>"
                +context.getString(R.string.daily_open_disable_3)
                +"<p></p><font color='#E99D3D'>"
                +context.getString(R.string.community_push_content1)+"</font>"
                +context.getString(R.string.community_push_content2)));
        // ScrollingMovementMethod lets the text scroll inside the TextView when it is taller than
        // the view.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        View certainButton = addBabyView.findViewById(R.id.certain_button);
        View closeButton = addBabyView.findViewById(R.id.close_button);
        certainButton.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#E99D3D"), 6));
        closeButton.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EEEEEE"), 6));

        CheckBox checkBox = addBabyView.findViewById(R.id.check_box);
        TextView termsTv = addBabyView.findViewById(R.id.terms_tv);
        termsTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsTv.getPaint().setAntiAlias(true);

        android.view.View bg = addBabyView.findViewById(R.id.bg_image);
        // The background keeps a fixed aspect ratio from the screen width. For example, 1080 px
        // wide gives a height of (int)(1080 × 0.87) = 939 px, since the cast truncates 939.6.
        int width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
        bg.setLayoutParams(new RelativeLayout.LayoutParams(width, (int)(width*0.87)));

        int userType = TaskParams.getInstance(context).getUserType();
        // For user types 1 and 2 the close button is hidden. Those users can still leave through
        // the close icon, an outside tap or the back key.
        if(userType==1||userType==2){
            closeButton.setVisibility(View.GONE);
        }

        // Opens the terms page with the same locale-based URL choice and title as onTermsClick.
        addBabyView.findViewById(R.id.terms_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                if (TaskParams.isChineseLocale(context)) {
                    intent.putExtra("url", AppConfig.systemUrl);
                } else {
                    intent.putExtra("url", AppConfig.systemEnUrl);
                }
                intent.putExtra("title", context.getString(R.string.daily_terms));
                context.startActivity(intent);
            }
        });
        dialog.setContentView(addBabyView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The window background is made fully transparent and the layout is set to -1 by -1
        // (MATCH_PARENT both ways), so the dialog fills the screen rather than a centred box.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.getWindow().setLayout(-1,-1);

        // This dismisses without calling closeListener; only the close button below reaches it.
        addBabyView.findViewById(R.id.img_close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        addBabyView.findViewById(R.id.certain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unticked checkbox shows a toast and leaves the dialog open; the listener is
                // called only once the box is ticked.
                if (!checkBox.isChecked()) {
                    ToastUtils.showToastMessage(context.getString(R.string.daily_open_tc_check));
                } else {
                    if (listener != null) {
                        listener.onClick(dialog, view);
                    }
                }
            }
        });

        addBabyView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeListener != null) {
                    closeListener.onClick(dialog,view);
                }
            }
        });
    }

    /**
     * Shows a login prompt. The login button opens LoginActivity, the other two buttons dismiss,
     * and the given dismiss listener runs on every way the dialog closes.
     */
    public static void showVisitorDialog(final Context context,DialogInterface.OnDismissListener listener) {
        final Dialog dialog = new Dialog(context, R.style.AwardDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View addBabyView = inflater.inflate(R.layout.dialog_desc_visitor, null);

        dialog.setContentView(addBabyView);
        dialog.setCanceledOnTouchOutside(true);
        // When the Activity is finishing, the dialog is not shown, but its buttons and dismiss
        // listener are still set up on the unshown dialog.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
        addBabyView.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, LoginActivity.class));
                // The dismiss is delayed 500 ms after LoginActivity is started, on a Handler bound
                // to the main thread's Looper, where click callbacks run.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                }, 500);
            }
        });

        addBabyView.findViewById(R.id.igone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dismiss
                dialog.dismiss();
            }
        });

        //关闭弹框
        addBabyView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        // The listener is attached after show() but before any click can be handled. It therefore
        // fires for button dismissals, the delayed dismiss after login, outside taps and the back
        // key.
        dialog.setOnDismissListener(listener);
        // Window width is 320 dp in pixels, centred.
        AndroidUtils.setDialogWindowParams(dialog, context, DensityUtils.dpToPx(context, 320.0F), Gravity.CENTER);
    }
}
