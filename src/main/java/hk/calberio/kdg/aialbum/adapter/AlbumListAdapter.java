/*
 * Binds one list row per album in the data array, reusing the recycled row view when one is given.
 * Each row shows the album's rounded cover image, its name, and a type label looked up in
 * AlbumConfig.albumTypeNames.
 */
package hk.calberio.kdg.aialbum.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.AlbumConfig;
import hk.calberio.kdg.config.GlideHelper;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class AlbumListAdapter extends BaseAdapter {

    public AlbumListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View itemView=convertView;
        if(itemView==null){
            itemView= LayoutInflater.from(context).inflate(R.layout.item_album_list,null);
        }
        JSONObject album=data.optJSONObject(position);
        TextView nameTv=itemView.findViewById(R.id.name_tv);
        TextView descTv=itemView.findViewById(R.id.desc_tv);
        ImageView imageView=itemView.findViewById(R.id.cover_img);
        GlideHelper.loadRoundedImage(imageView,album.optString("cover"),null, 4);
        nameTv.setText(album.optString("name"));
        // Type 0 and type 1 both map to index 0, and every other type shifts down by one; for
        // example, type 3 reads albumTypeNames[2]. The name table therefore needs an entry for the
        // largest type minus one.
        int type=album.optInt("type");
        switch (type){
            case 0:
                type=0;
                break;
                default:
                    type-=1;
                    break;
        }
        descTv.setText(AlbumConfig.albumTypeNames[type]);
        return itemView;
    }
}
