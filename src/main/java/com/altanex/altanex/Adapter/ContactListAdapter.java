/*
 * Binds a list of Contact objects to ListView rows that show a name, a phone number, a
 * Glide-loaded avatar and an icon for the contact's sync state. Positions map straight to list
 * indexes, and the adapter keeps the caller's list object, so the caller's later changes to that
 * list are what the rows read. getView picks the avatar source from the photo value and the icon
 * from the stat. If a NullPointerException is thrown while binding, the row falls back to the
 * default avatar.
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
import com.altanex.altanex.Model.Contact;
import com.altanex.altanex.Constants.URLContract;
import com.altanex.altanex.Db.DbContract;
import com.altanex.altanex.R;
import com.altanex.altanex.Utility.CircleTransform;

import java.util.List;

public class ContactListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Contact> mContactList;

    public ContactListAdapter(Context context, List<Contact> contactList){
        mContext = context;
        mContactList = contactList;
    }

    @Override
    public int getCount() {
        return mContactList.size();
    }

    @Override
    public Object getItem(int position) {
        return mContactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids do not stay stable across inserts or removals.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, so each bind builds
        // fresh views. With a null root, the XML root's layout params are not applied.
        View v = View.inflate(mContext,R.layout.local_contact_list_item,null);
        TextView tvName = v.findViewById(R.id.tv_name);
        TextView tvPhone = v.findViewById(R.id.tv_phone);
        ImageView u_Pic = v.findViewById(R.id.u_Pic);
        ImageView sync = v.findViewById(R.id.sync);
        tvName.setText(mContactList.get(position).getName());
        tvPhone.setText(mContactList.get(position).getPhone());

        try {
            // SYNC_STATUS_OK gets the success sync icon. Any other value gets the pending icon.
            if (mContactList.get(position).getStat() == DbContract.SYNC_STATUS_OK) {

                //user profile pictures
                if (mContactList.get(position).getPhoto() == null || mContactList.get(position).getPhoto().isEmpty()){
                    // A null or empty photo loads the bundled unisex drawable. thumbnail(0.5f)
                    // shows a half-size version first, and DiskCacheStrategy.ALL keeps both the
                    // source image and the transformed image on disk.
                    Glide.with(mContext).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                }
                else{
                    // Any value that contains an image extension anywhere is treated as a server
                    // path. For example "u12\\me.jpg" becomes PROFILE_PIC_URL + "u12/me.jpg" after
                    // the backslash swap.
                    if (mContactList.get(position).getPhoto().contains(".png") || mContactList.get(position).getPhoto().contains(".jpg") || mContactList.get(position).getPhoto().contains(".jpeg") || mContactList.get(position).getPhoto().contains(".gif")){
                        String imageURL = URLContract.PROFILE_PIC_URL + mContactList.get(position).getPhoto();
                        imageURL = imageURL.replace("\\", "/");
                        Glide.with(mContext).load(imageURL).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                    }
                    else{
                        // Any other non-empty value is handed to Glide unchanged as its load
                        // source.
                        Glide.with(mContext).load(mContactList.get(position).getPhoto()).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                    }
                }

                sync.setImageResource(R.drawable.sync_success);
            }
            else {

                //if there is a profile picture for local contacts that is not yet updated on server
                if (mContactList.get(position).getPhoto() != null && !mContactList.get(position).getPhoto().isEmpty()){
                    // This is the same extension test as the synced branch, but the path is
                    // appended as-is, with no backslash rewrite.
                    if (mContactList.get(position).getPhoto().contains(".png") || mContactList.get(position).getPhoto().contains(".jpg") || mContactList.get(position).getPhoto().contains(".jpeg") || mContactList.get(position).getPhoto().contains(".gif")){
                        String imageURL = URLContract.PROFILE_PIC_URL + mContactList.get(position).getPhoto();
                        Glide.with(mContext).load(imageURL).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                    }
                    else{
                        Glide.with(mContext).load(mContactList.get(position).getPhoto()).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                    }
                }
                else{
                    Glide.with(mContext).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
                }
                sync.setImageResource(R.drawable.sync_contact);
            }

        }
        catch (NullPointerException e){
            // Reached when anything in the try throws NullPointerException. The avatar resets to
            // the default and the sync icon is recomputed from the stat alone, so the row still
            // shows its state.
            Glide.with(mContext).load(R.drawable.unisex).crossFade().thumbnail(0.5f).bitmapTransform(new CircleTransform(mContext)).diskCacheStrategy(DiskCacheStrategy.ALL).into(u_Pic);
            if (mContactList.get(position).getStat() == DbContract.SYNC_STATUS_OK){
                sync.setImageResource(R.drawable.sync_success);
            }
            else{
                sync.setImageResource(R.drawable.sync_contact);
            }
            e.printStackTrace();
        }

        return v;
    }
}
