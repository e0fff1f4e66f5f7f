/*
 * Shows a fixed, non-scrolling grid of shortcut tiles built from two parallel lists, one of titles
 * and one of image resource ids, and routes taps by tile position. Tiles 0 and 1 open the same
 * goods list screen with a different sort value. Tile 2 opens a merchant list and tile 3 the goods
 * category screen. Taps on any later tile do nothing.
 */
package hk.calberio.kdg.community.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.ActivityListActivity;
import hk.calberio.kdg.community.merchants.GoodsClassActivity;
import hk.calberio.kdg.community.merchants.GoodsListActivity;

import java.util.ArrayList;

public class CommunityGoodsGrid extends ViewHolder {

    public CommunityGoodsGrid(Context context, int res) {
        super(context, R.layout.listcell_community_item_goods);
    }

    /**
     * The titles list decides the tile count, so images must hold at least as many entries as
     * titles or getView throws IndexOutOfBoundsException.
     */
    public void bindGoods(final ArrayList<String> titles, final ArrayList<Integer> images) {
        NoScrollGridView gridView = (NoScrollGridView) itemView.findViewById(R.id.noscroll_grid);

        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A recycled tile is rebound with the title and image for its current
                    // position.
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_community_goods_item, null);
                }
                TextView name = (TextView) convertView.findViewById(R.id.tab_name);
                ImageView img = (ImageView) convertView.findViewById(R.id.tab_img);
                name.setText(titles.get(position));
                img.setImageResource(images.get(position));
                return convertView;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, GoodsListActivity.class);
                switch (position) {
                    case 0:
                        // The list title is the tile title followed by a string resource; only the
                        // sort extra ("hot" here, "new" for tile 1) differs between the first two
                        // tiles.
                        intent.putExtra("title", titles.get(position) + context.getString(R.string.community_goods_en_null));
                        intent.putExtra("sort", "hot");
                        context.startActivity(intent);
                        break;
                    case 1:
                        intent.putExtra("title", titles.get(position) + context.getString(R.string.community_goods_en_null));
                        intent.putExtra("sort", "new");
                        context.startActivity(intent);
                        break;
                    case 2:
                        // Opens the activity list in merchants mode, titled with the shop-list
                        // string.
                        Intent intentMessage = ActivityListActivity.newIntent(context, context.getString(R.string.community_shop_list), ActivityListActivity.CateType.Merchants);
                        context.startActivity(intentMessage);
                        break;
                    case 3:
                        Intent intentAllGoods = new Intent(context, GoodsClassActivity.class);
                        context.startActivity(intentAllGoods);
                        break;
                }
            }
        });

    }


}
