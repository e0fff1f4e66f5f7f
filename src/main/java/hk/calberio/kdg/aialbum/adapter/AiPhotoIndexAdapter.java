package hk.calberio.kdg.aialbum.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.AlbumConfig;
import hk.calberio.kdg.aialbum.AlbumDetailActivity;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.config.GlideHelper;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiPhotoIndexAdapter extends BaseAdapter {
    public AiPhotoIndexAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_ai_photo_index, null);
        }
        JSONObject item = data.optJSONObject(position);
        JSONArray albums=item.optJSONArray("albums");
        String[] names=AlbumConfig.indexTypeNames;
        TextView typeTv=convertView.findViewById(R.id.type_tv);
        if(item.optInt("type")!=0){
            typeTv.setText(names[item.optInt("type")-1]);
        }else{
            typeTv.setText("");
        }
        NoScrollGridView gridView=convertView.findViewById(R.id.gridView);
        gridView.setAdapter(new android.widget.BaseAdapter() {
           
            @Override
            public int getCount() {
                return albums==null?0:albums.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View converView, ViewGroup viewGroup) {
                View gridItem=converView;
                if(gridItem==null){
                    gridItem=View.inflate(context,R.layout.item_ai_photo_index_grid,null);
                }
                JSONObject album=albums.optJSONObject(i);
                ImageView imageView=gridItem.findViewById(R.id.imageView);
                int cardWidth=(DisplayUtils.getScreenWidth(context)- DensityUtils.dp2px(context,16))/2;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cardWidth, cardWidth);
                imageView.setLayoutParams(layoutParams);
                GlideHelper.loadRoundedImage(imageView,album.optString("cover"),null,4);
                TextView dotTv=gridItem.findViewById(R.id.dot_tv);
                int moreNum = album.optInt("notReadCount");
                if (moreNum <= 0) {
                    dotTv.setVisibility(View.GONE);
                } else {
                    dotTv.setBackground(ShapeDrawables.createStrokedDrawable(context, 20, Color.parseColor("#F36292"), Color.WHITE, 4));
                    dotTv.setText(moreNum + "");
                }
                TextView nameTv=gridItem.findViewById(R.id.name_tv);
                TextView descTv=gridItem.findViewById(R.id.desc_tv);
                nameTv.setText(album.optString("name")+"("+album.optInt("count")+context.getString(R.string.album_photos_unit)+")");
                descTv.setText(album.optString("selectObjectDes"));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(context,AlbumDetailActivity.class);
                        intent.putExtra("album",album.toString());
                        try {
                            album.put("notReadCount",0);
                            dotTv.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        context.startActivity(intent);
                    }
                });
                return  gridItem;
            }
        });
        return convertView;
    }
}
