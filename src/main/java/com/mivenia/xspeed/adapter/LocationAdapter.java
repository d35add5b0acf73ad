/*
 * Backs a list of server locations, where each row shows a flag that FlagUtil looks up by country,
 * the location name and a VIP or free tag. The constructor asks Config.initSavedLocation for the
 * starting selection. getView paints the row whose id matches that selection in black and every
 * other row in grey. Tapping a row makes it the selection and passes it to the LocationListener,
 * which must be non-null because it is called unchecked. The adapter calls no notifyDataSetChanged
 * itself, so the new highlight shows on the next redraw.
 */
package com.mivenia.xspeed.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivenia.xspeed.R;
import com.mivenia.xspeed.model.Config;
import com.mivenia.xspeed.model.LocationVo;
import com.mivenia.xspeed.utils.FlagUtil;
import com.mivenia.xspeed.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationAdapter extends BaseAdapter {

    private LocationListener listener;
    private Map<String, Drawable> signalMap = new ConcurrentHashMap<>();

    private long downTime = 0;

    private Context context;
    private LayoutInflater inflater;
    private List<LocationVo> locations;
    private Config config;
    /**
     * The selected location, matched by id rather than by reference in getView. It may be null,
     * and then no row is highlighted, since equals(null) is false.
     */
    private LocationVo currentLocation;//保存的地址

    private ViewHolder vh;


    public LocationAdapter(Context context, List<LocationVo> locations, LocationListener listener) {
        this.context = context;
        this.locations = locations;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        config = Config.get(context);
        // Resolved once here from the list given at construction. After that it changes only when
        // a row is tapped.
        this.currentLocation = config.initSavedLocation(locations);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LogUtil.d("设置试图");
        if (view == null) {
            view = inflater.inflate(R.layout.location_item, null);
        }
        // The holder is stored as the view's tag on first inflation, so findViewById runs once per
        // row view rather than on every bind.
        vh = (ViewHolder) view.getTag();
        if (vh == null) {
            view.setTag(vh = new ViewHolder());
            vh.imgFlag = (ImageView) view.findViewById(R.id.imgFlag);
            vh.textName = (TextView) view.findViewById(R.id.textName);
            vh.itemWrap = view.findViewById(R.id.itemWrap);
            vh.isVip = (TextView) view.findViewById(R.id.isVip);
        }
        final LocationVo locationVo = locations.get(position);
        vh.imgFlag.setImageDrawable(FlagUtil.get(locationVo.getCountry()));
        vh.textName.setText(locationVo.getName());
        vh.isVip.setText(locationVo.getVip() ? R.string.vip : R.string.free);
        // Replaced on each bind so that a recycled row reports the location now at this position,
        // not the one it showed before.
        vh.itemWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentLocation = locationVo;
                listener.onLocationChanged(locationVo);
            }
        });
        // With no selection the id is null and no row matches. locationVo.getId must be non-null
        // here, or the equals call throws.
        String locationId = this.currentLocation!=null?this.currentLocation.getId() : null;
        // Both colours are set on every bind because a recycled row may still carry the other
        // colour.
        if (locationVo.getId().equals(locationId)) {
            vh.textName.setTextColor(context.getResources().getColor(R.color.black));
            vh.isVip.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            vh.textName.setTextColor(context.getResources().getColor(R.color.grey));
            vh.isVip.setTextColor(context.getResources().getColor(R.color.grey));
        }
        return view;
    }
    /**
     * Cached child views of one row, kept in that row's tag.
     */
    private class ViewHolder {
        ImageView imgFlag;
        TextView textName;
        View itemWrap;
        TextView textSpeed;
        TextView isVip;
    }
}
