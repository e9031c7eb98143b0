/*
 * Binds Invitation objects to invite_list rows that show a name, a phone number, a Glide-loaded
 * avatar and a text label for the invite state. getView chooses the avatar source from the stat
 * and the photo value. If a NullPointerException is thrown during binding, the row falls back to
 * the default avatar and the label is recomputed from the stat. The adapter keeps the caller's
 * list object, and each row id is simply its position.
 */
package com.altanex.altanex.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.altanex.altanex.Model.Invitation;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Db.DbContract;
import com.altanex.altanex.R;
import com.altanex.altanex.Utility.CircleTransform;

import java.util.List;

/**
 * Lists invite candidates. A stat of INVITED shows "Invited" and any other value shows "Not invited".
 */
public class InviteListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Invitation> mInviteList;

    public InviteListAdapter(Context context, List<Invitation> inviteList){
        mContext = context;
        mInviteList = inviteList;
    }

    @Override
    public int getCount() {
        return mInviteList.size();
    }

    @Override
    public Object getItem(int position) {
        return mInviteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, and convertView is never reused.
        View v = View.inflate(mContext,R.layout.invite_list,null);
        TextView tvName = v.findViewById(R.id.tv_name);
        TextView tvPhone = v.findViewById(R.id.tv_phone);
        ImageView u_Pic = v.findViewById(R.id.u_Pic);
        TextView tv_invite_stat = v.findViewById(R.id.tv_invite_stat);
        tvName.setText(mInviteList.get(position).getName());
        tvPhone.setText(mInviteList.get(position).getPhone());

        try {
            if (mInviteList.get(position).getStat() == DbContract.INVITED) {

                // For invited entries, a null photo gives the default avatar. A value without
                // "Uploads" (case-sensitive) is loaded as-is unless it is empty, and a value
                // containing it is treated as a server path.
                if (mInviteList.get(position).getPhoto() == null){
                    Glide.with(mContext).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                }
                else if (!mInviteList.get(position).getPhoto().contains("Uploads")){
                    if (!mInviteList.get(position).getPhoto().equals("")){
                        Glide.with(mContext).load(mInviteList.get(position).getPhoto()).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                    }
                    else{
                        Glide.with(mContext).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                    }
                }else{
                    // Example: "Uploads/p/7.png" becomes SERVER_URL + "/Uploads/p/7.png". No
                    // backslash rewrite is done here.
                    String imageURL = URLContract.SERVER_URL + "/" + mInviteList.get(position).getPhoto();
                    Glide.with(mContext).load(imageURL).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                }

                tv_invite_stat.setText("Invited");
            }
            else {

                // Unlike the invited branch, any non-null photo is loaded as-is, including an
                // empty string.
                if (mInviteList.get(position).getPhoto() != null){
                    Glide.with(mContext).load(mInviteList.get(position).getPhoto()).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                }else{
                    Glide.with(mContext).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                }
                tv_invite_stat.setText("Not invited");
            }

        }
        catch (NullPointerException e){
            // Any NullPointerException inside the try resets the avatar to the default and
            // reapplies the state label from the stat alone.
            Glide.with(mContext).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
            if (mInviteList.get(position).getStat() == DbContract.INVITED){
                tv_invite_stat.setText("Invited");
            }
            else{
                tv_invite_stat.setText("Not invited");
            }
            e.printStackTrace();

        }

        return v;
    }
}
