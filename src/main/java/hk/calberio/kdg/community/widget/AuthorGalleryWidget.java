/*
 * Fills a horizontal author gallery row from a JSON array of author objects. Each cell shows the
 * author's name, resume, head image and a follow button, and the button's look follows the entry's
 * "followed" field. Tapping a cell opens that author's merchant page. Tapping the follow button
 * either asks a logged-out user to log in, or flips the flag in the shared array, sends a follow
 * request and redraws. A "more" link appears only when there are eight or more authors.
 */
package hk.calberio.kdg.community.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.GalleryAlign;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class AuthorGalleryWidget extends ViewHolder {

    public AuthorGalleryWidget(Context context, int res) {
        // A res of 0 selects the default horizontal community layout; any other value is used as
        // the layout resource.
        super(context, res == 0 ? R.layout.listcell_community_horizon : res);
    }

    /**
     * Returns at once for a null array, leaving whatever adapter and listeners the gallery already
     * had.
     */
    public void bindAuthors(final JSONArray authors, final int position) {
        if (authors == null) {
            return;
        }
        final GalleryAlign gallery = (GalleryAlign) itemView.findViewById(R.id.gallery);
        // Alignment is queued with post, so it runs on a later pass of the UI thread rather than
        // inside this bind call.
        gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.alignChild(itemView, DensityUtils.dipToPx(context, 165.0f), DensityUtils.dipToPx(context, 5.0f));
            }
        });
        gallery.setAdapter(new BaseAdapter(context) {
            @Override
            public int getCount() {
                return authors == null ? 0 : authors.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are reused, so every view inside is reset below for the current entry,
                // including the follow click listener.
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.listcell_community_author_gallery, null);
                }
                final JSONObject obj = authors.optJSONObject(position);
                if (obj != null) {
                    TextView name = (TextView) convertView.findViewById(R.id.tv_name);
                    TextView desp = (TextView) convertView.findViewById(R.id.tv_resume);
                    ImageView img = (ImageView) convertView.findViewById(R.id.img_head);
                    final TextView followTV = (TextView) convertView.findViewById(R.id.follow_tv);
                    final ImageView followImg = (ImageView) convertView.findViewById(R.id.follow_img);
                    final View followBtn = (LinearLayout) convertView.findViewById(R.id.follow_btn);

                    name.setText(obj.optString("name"));
                    desp.setText(obj.optString("resume"));
                    ImageLoaderHelper.displayByType(obj.optString("head_img"), img, 3);

                    // Only the string "1" (case ignored) counts as followed. That case shows
                    // accent-colored text on an outlined background. Any other or missing value
                    // shows white text on a filled rounded background in the same accent color.
                    if (obj.optString("followed").equalsIgnoreCase("1")) {
                        followImg.setImageResource(R.drawable.icon_follow_mer_on);
                        followTV.setText(R.string.community_followed);
                        followTV.setTextColor(Color.parseColor("#E99D3D"));
                        Drawable drawable = ShapeDrawables.createStrokedDrawable(context, 50, 0, Color.parseColor("#E99D3D"), 1);
                        followBtn.setBackground(drawable);
                    } else {
                        followImg.setImageResource(R.drawable.icon_follow_mer_off);
                        followTV.setText(R.string.community_follow);
                        followTV.setTextColor(Color.WHITE);
                        Drawable drawable = ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#E99D3D"), 50);
                        followBtn.setBackground(drawable);
                    }
                    followBtn.setTag(obj.optString("name"));
                    followBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // user type 0: not logged in, ask to log in first
                            if (TaskParams.getInstance(context).getUserType() == 0) {
                                showLoginDialog();
                            } else {
                                try {
                                    // Toggles the entry in the shared array: "1" becomes "2" and
                                    // anything else becomes "1". notifyDataSetChanged then re-runs
                                    // getView, so the button picks up its new style at once. A
                                    // JSONException from put is only printed.
                                    authors.optJSONObject(position).put("followed", obj.optString("followed").equalsIgnoreCase("1") ? "2" : "1");
                                    followAuthor(obj.optString("id"));
                                    notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                }

                return convertView;
            }
        });

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Passes the tapped author's name and id; pos indexes the same array the adapter
                // draws from.
                Intent intentMessage = new Intent(context, CommunityMerchantsActivity.class);
                intentMessage.putExtra("name", authors.optJSONObject(pos).optString("name"));
                intentMessage.putExtra("id", authors.optJSONObject(pos).optString("id"));
                context.startActivity(intentMessage);
            }
        });
        TextView moreBtn = (TextView) itemView.findViewById(R.id.btn_more);
        // With exactly eight authors the link shows; with seven or fewer it is invisible but still
        // takes its space in the layout.
        if (authors == null || authors.length() < 8) {
            moreBtn.setVisibility(View.INVISIBLE);
        }else{
            moreBtn.setVisibility(View.VISIBLE);
        }
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentMessage = ActivityListActivity.newIntent(context, context.getString(R.string.community_new_author), ActivityListActivity.CateType.AuthorNew);
                context.startActivity(intentMessage);
            }
        });

    }

    protected void showLoginDialog() {

        // Builds a prompt with a login button that opens LoginActivity and a close button; both
        // buttons dismiss it, and so does a touch outside.
        final Dialog dialog = new Dialog(context, R.style.AwardDialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        layout.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Window parameters are applied after show, passing a 320dp width value and centered
        // gravity.
        AndroidUtils.setDialogWindowParams(dialog, context, DensityUtils.dipToPx(context, 320), Gravity.CENTER);

    }

    private void followAuthor(String authorId) {
        // The request is built from the author id and run with no callback. The list's follow flag
        // was already flipped by the caller and is not updated from any reply.
        HashMap<String, Object> hashMap = TaskParams.dailyFavSubmitUserParams(authorId);
        TaskParams.getInstance(context).executeTask(hashMap, null);
    }
}
