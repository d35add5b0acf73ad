/*
 * Backs a list of payment options, where each row shows an icon that FlagUtil looks up by the
 * option's pay key, plus the payment name. Rows are recycled with a ViewHolder kept in the view's
 * tag, so child lookups happen once per row view. A tap on a row passes that row's PayConfigVo to
 * the PayConfigListener, which must be non-null because it is called unchecked. No selection is
 * tracked.
 */
package com.mivenia.xspeed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivenia.xspeed.R;
import com.mivenia.xspeed.model.PayConfigVo;
import com.mivenia.xspeed.utils.FlagUtil;
import com.mivenia.xspeed.utils.LogUtil;

import java.util.List;

public class PayConfigAdapter extends BaseAdapter {

    private PayConfigListener listener;

    private long downTime = 0;

    private Context context;
    private LayoutInflater inflater;
    private List<PayConfigVo> payConfigVos;

    private ViewHolder vh;


    public PayConfigAdapter(Context context, List<PayConfigVo> payConfigVos, PayConfigListener listener) {
        this.context = context;
        // Held by reference, and count and items are read straight from it, so edits the caller
        // makes show on the next redraw.
        this.payConfigVos = payConfigVos;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return payConfigVos.size();
    }

    @Override
    public Object getItem(int position) {
        return payConfigVos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LogUtil.d("设置试图");
        if (view == null) {
            view = inflater.inflate(R.layout.pay_config_item, null);
        }
        // The tag is empty only on a freshly inflated row. In that case the children are looked up
        // and cached.
        vh = (ViewHolder) view.getTag();
        if (vh == null) {
            view.setTag(vh = new ViewHolder());
            vh.imgFlag = (ImageView) view.findViewById(R.id.imgFlag);
            vh.textName = (TextView) view.findViewById(R.id.textName);
            vh.itemWrap = view.findViewById(R.id.itemWrap);
        }
        final PayConfigVo payConfigVo = payConfigVos.get(position);
        // Uses the same FlagUtil lookup as the location flags, keyed here by the payment's pay key
        // instead of a country.
        vh.imgFlag.setImageDrawable(FlagUtil.get(payConfigVo.getPayKey()));
        vh.textName.setText(payConfigVo.getPayment());
        // Set on every bind so that a recycled row hands the listener the option now at this
        // position.
        vh.itemWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.payConfigOnClick(payConfigVo);
            }
        });
        return view;
    }
    private class ViewHolder {
        ImageView imgFlag;
        TextView textName;
        View itemWrap;
    }
}
