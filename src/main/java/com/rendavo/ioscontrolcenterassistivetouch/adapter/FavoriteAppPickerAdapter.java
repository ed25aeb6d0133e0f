/*
 * RecyclerView adapter whose items are action keys. Each row shows the icon and title DeviceHelper
 * gives for a TouchAction built from the key. A tap turns the key into a TouchAction passed to the
 * FavoriteListener, except "MY_APPLICATION", which first opens an AppPickerDialog and reports only
 * after a package is picked.
 */
package com.rendavo.ioscontrolcenterassistivetouch.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.AppPickerDialog;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.FavoriteDialog;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;

import java.util.List;

public class FavoriteAppPickerAdapter extends RecyclerView.Adapter<FavoriteAppPickerAdapter.FavoriteAppPickerViewHolder> {

    private Context context;
    private List<String> items;
    private FavoriteDialog.FavoriteListener listener;

    /**
     * items hold action keys, not package names, and are kept by reference.
     */
    public FavoriteAppPickerAdapter(Context context, List<String> items,  FavoriteDialog.FavoriteListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteAppPickerViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public FavoriteAppPickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_favorite_app_a, parent, false);
        return new FavoriteAppPickerViewHolder(v);
    }

    class FavoriteAppPickerViewHolder extends RecyclerView.ViewHolder {
        ImageView logoView;
        TextView nameView;
        public FavoriteAppPickerViewHolder(@NonNull View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.img_logo);
            nameView = itemView.findViewById(R.id.txt_name);
        }

        public void bind(final String actionKey ) {
            // Zero means the action has no icon, and logoView is then cleared.
            if (DeviceHelper.getControlIcon(new TouchAction(actionKey) ) != 0){
                // getControlIcon is called again with a fresh TouchAction; the non-zero value
                // checked above is the drawable resource id loaded here.
                Drawable icon = ContextCompat.getDrawable(context, DeviceHelper.getControlIcon(new TouchAction(actionKey)) );
                logoView.setImageDrawable(icon);
            } else {
                logoView.setImageDrawable(null);
            }
            nameView.setText(DeviceHelper.getControlTitle(new TouchAction(actionKey)));
            // The switch runs when the row is tapped, not at bind time, and uses the actionKey
            // this bind captured.
            itemView.setOnClickListener(v -> {
                switch (actionKey){
                    case "NONE":
                        listener.onFavoriteSelected(new TouchAction("NONE")) ;
                        break;
                    case "MY_APPLICATION":
                        // The cast requires the adapter to have been built with an Activity
                        // context; any other Context throws ClassCastException on this tap.
                        AppPickerDialog picker = new AppPickerDialog((Activity) context);
                        picker.setListener(pickedPackage -> {
                            // The picked package becomes the TouchAction's second argument, and
                            // the dialog is dismissed only after the listener has run.
                            listener.onFavoriteSelected(new TouchAction("MY_APPLICATION", pickedPackage));
                            picker.dismiss();
                        });
                        picker.show();
                        break;
                    default:
                        listener.onFavoriteSelected(new TouchAction(actionKey));
                }
            });
        }
    }
}
