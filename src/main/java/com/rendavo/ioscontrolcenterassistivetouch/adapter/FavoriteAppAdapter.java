/*
 * RecyclerView adapter that shows package names as rows with each app's icon and label, looked up
 * through a single AppUtils. It reports a tapped row's package name to the AppPickListener.
 */
package com.rendavo.ioscontrolcenterassistivetouch.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.AppPickerDialog;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;

import java.util.List;

public class FavoriteAppAdapter extends RecyclerView.Adapter<FavoriteAppAdapter.FavoriteAppViewHolder> {

    private Context context;
    /**
     * The caller's list is kept by reference, not copied, so later changes to it appear only once
     * the adapter is notified.
     */
    private List<String> items;
    private AppPickerDialog.AppPickListener listener;
    private AppUtils appInfo;

    public FavoriteAppAdapter(Context context, List<String> items,  AppPickerDialog.AppPickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        // Created once per adapter and reused by every bind, rather than once per row.
        this.appInfo = new AppUtils(context);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteAppViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public FavoriteAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_favorite_app, parent, false);
        return new FavoriteAppViewHolder(v);
    }

    class FavoriteAppViewHolder extends RecyclerView.ViewHolder {
        ImageView logoView;
        TextView nameView;
        public FavoriteAppViewHolder(@NonNull View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.img_logo);
            nameView = itemView.findViewById(R.id.txt_name);
        }

        /**
         * The click listener is set again on every bind because holders are recycled. Each new
         * listener captures the current packageName, so a reused row never reports the app it
         * showed before.
         */
        public void bind(final String packageName ) {
            Drawable icon = appInfo.getAppIcon(packageName);
            String name = appInfo.getAppLabel(packageName);
            logoView.setImageDrawable( icon );
            nameView.setText(name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAppSelected(packageName);
                }
            });
        }
    }
}
